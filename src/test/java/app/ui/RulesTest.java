/*
 * Checks the rules behind the features by setting GameCanvas fields and calling its methods,
 * private ones through reflection, then reading the fields back. The rules covered are save and
 * load, the story step at which each place's scene fires, walking limits, the wrapping of the
 * instructions text, and stamina changes from buses and home.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * 各项功能所依靠的规则：存档、剧情标记和步骤、行走、说明文字换行、体力。
 */
public class RulesTest {
    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.start();
        Phone.newGame();
    }

    /**
     * getDeclaredMethod finds a private method with no arguments, and setAccessible lets it be
     * called. An exception it throws reaches the test wrapped in InvocationTargetException.
     */
    void call(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    @Test
    public void saveWritesFortyThreeBytesThatLoadReadsBackFieldByField() throws Exception {
        GameCanvas.scriptedScene = true;
        canvas.transitionTick = 10;
        GameCanvas.weekNumber = 5;
        canvas.playerX = 88;
        canvas.playerY = 72;
        canvas.mapOffsetX = -120;
        canvas.mapOffsetY = -16;
        GameCanvas.storyStep = 7;
        GameCanvas.currentEventId = -3;
        byte[] flags = {1, 0, 1, 0, 1, 1};
        System.arraycopy(flags, 0, GameCanvas.storyFlags, 0, 6);
        // The record is 43 bytes. Load then brings the fields back and leaves the game on the main
        // menu (state 1), as asserted below.
        canvas.saveProgress();
        RecordStore store = RecordStore.openRecordStore("sht", false);
        assertEquals(43, store.getRecord(1).length);
        store.closeRecordStore();

        Phone.newGame();
        Phone.choose(1);
        assertTrue(GameCanvas.scriptedScene);
        assertEquals(10, canvas.transitionTick);
        assertEquals(4, GameCanvas.weekNumber);
        assertEquals(88, canvas.playerX);
        assertEquals(72, canvas.playerY);
        assertEquals(-120, canvas.mapOffsetX);
        assertEquals(-16, canvas.mapOffsetY);
        assertEquals(7, GameCanvas.storyStep);
        assertEquals(1, GameCanvas.currentState);
        assertEquals(-3, GameCanvas.currentEventId);
        for (int i = 0; i < 6; i++) assertEquals(flags[i], GameCanvas.storyFlags[i]);
    }

    @Test
    public void eachPlaceCallsItsSceneExactlyAtTheStepsItAdvances() throws Exception {
        int[] places = {-1, -2, -3, -4, -5, -6, -8};
        for (int p = 0; p < places.length; p++) {
            // Tries each place at steps 0-21, with every place visited so first visits do not
            // change the step. Whenever checkEventTrigger sets scriptedScene, the place must have
            // scene dialogue, and applyEventFlags must raise the step by exactly one. Without a
            // scene, the step must not change that way.
            for (int step = 0; step <= 21; step++) {
                Phone.allVisited();
                GameCanvas.scriptedScene = false;
                GameCanvas.storyStep = step;
                GameCanvas.currentEventId = places[p];
                call("checkEventTrigger");
                boolean scene = GameCanvas.scriptedScene;
                if (scene) assertNotNull(canvas.story.getSceneDialogue(places[p]));
                call("applyEventFlags");
                assertEquals("place " + places[p] + " step " + step, scene, GameCanvas.storyStep == step + 1);
            }
        }
    }

    @Test
    public void sixFirstVisitsMakeStepTwoWhicheverComesLast() {
        int[] places = {-1, -8, -3, -5, -4, -6};
        for (int p = 0; p < places.length; p++) {
            Phone.allVisited();
            // Flag p is cleared before places[p] is visited, so the order of this array pairs each
            // flag with its place. That one first visit, made last, takes step 1 to 2.
            GameCanvas.storyFlags[p] = 0;
            GameCanvas.storyStep = 1;
            Phone.visit(places[p]);
            Phone.fireToEnd();
            assertEquals(2, GameCanvas.storyStep);
        }
    }

    @Test
    public void blockedTilesMapEdgesAndScrollLimitsStopTheWalk() {
        Phone.onMap(29, 0);
        canvas.playerX = 64;
        // At x 64 the tile above is blocked, so y stays 80. At x 152 the player walks up to 16
        // while the map stays at the top (offset 0).
        Phone.hold(Phone.UP, 3);
        assertEquals(80, canvas.playerY);

        canvas.playerX = 152;
        Phone.hold(Phone.UP, 10);
        assertEquals(16, canvas.playerY);
        assertEquals(0, canvas.mapOffsetY);

        canvas.playerX = 80;
        canvas.playerY = 80;
        // The map stops scrolling at -304, and the player then walks on to x 168. Leftward, both
        // the offset and x stop at 0. Downward, the offset stops at -320 and the player reaches y
        // 168.
        Phone.hold(Phone.RIGHT, 16);
        assertEquals(-304, canvas.mapOffsetX);
        assertEquals(168, canvas.playerX);

        canvas.mapOffsetX = -8;
        canvas.playerX = 80;
        Phone.hold(Phone.LEFT, 14);
        assertEquals(0, canvas.mapOffsetX);
        assertEquals(0, canvas.playerX);

        canvas.mapOffsetX = -152;
        canvas.mapOffsetY = -312;
        canvas.playerX = 40;
        canvas.playerY = 96;
        Phone.hold(Phone.DOWN, 12);
        assertEquals(-320, canvas.mapOffsetY);
        assertEquals(168, canvas.playerY);
    }

    @Test
    public void instructionsWrapAtTheUnderscoresAndTheWidth() {
        Vector lines = canvas.wrappedLines;
        String joined = "";
        boolean brokeAtUnderscore = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every line fits scrollWidth in the game font, and at least one ends with "的世界！".
            // Joined, the lines equal introText with the underscores removed, so wrapping drops
            // only the underscores.
            assertTrue(line, GameCanvas.font.stringWidth(line) <= canvas.scrollWidth);
            brokeAtUnderscore |= line.endsWith("的世界！");
            joined += line;
        }
        assertTrue(brokeAtUnderscore);
        assertEquals(canvas.introText.replace("_", ""), joined);
    }

    @Test
    public void busHitCostsFiftyFlooredAtZeroAndAPendingHomeVisitGivesThirty() {
        // At step 1, with first visits pending, a hit at 30 falls to 0 (30-50 stops at 0). The
        // home visit it opens adds 30, so stamina ends at 30.
        GameCanvas.storyStep = 1;
        canvas.stamina = 30;
        Phone.onMap(29, 0);
        canvas.playerY = 112;
        Phone.waitState(15);
        assertEquals(30, canvas.stamina);
    }

    @Test
    public void homeRestoresThirtyStaminaUpToAHundred() {
        Phone.allVisited();
        GameCanvas.storyStep = 3;
        canvas.stamina = 50;
        // At step 3, home adds 30, so stamina goes from 50 to 80. At step 18, 90+30 stops at 100.
        Phone.visit(-1);
        Phone.fireTo(1);
        assertEquals("体力恢复30", canvas.hintText);
        assertEquals(80, canvas.stamina);

        Phone.enter(1);
        GameCanvas.storyStep = 18;
        canvas.stamina = 90;
        Phone.visit(-1);
        Phone.fireTo(1);
        assertEquals(100, canvas.stamina);
    }
}
