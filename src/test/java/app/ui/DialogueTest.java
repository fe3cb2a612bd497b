/*
 * Checks dialogue rules on the running game: a street encounter whose outcome depends on stamina,
 * long lines split into nine-character rows and shown two rows per page, hint boxes tied to set
 * story steps and lines, and the ending reached from the street. Each test starts from a new game
 * at the main menu. It sets static story fields directly, then drives the game only with Phone's
 * key presses and frame waits.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * 对话的规则：剧情场景的选择、提示框、结束标记。
 */
public class DialogueTest {
    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.start();
        Phone.newGame();
    }

    /** 街头事件点在第4行第10列，玩家站在它右边一格 */
    void besideTalkSpot() {
        // Both map offsets are set together, as Phone.onMap does, so the player stands one tile to
        // the right of the moved spot.
        Phone.onMap(4, 10);
        canvas.mapOffsetX = canvas.lastMapOffsetX = -80;
        canvas.playerX = 96;
    }

    @Test
    public void streetTalkSpotCatchesTiredPlayerAndFreshOneEscapes() {
        GameCanvas.storyStep = 3;
        besideTalkSpot();
        Phone.walkUntil(Phone.LEFT, 15);
        Phone.fireTo(1);
        assertEquals("（呼……总算逃掉了。）", canvas.dialog.names[1]);
        assertEquals(80, canvas.stamina);

        Phone.press(canvas.keyFire);
        Phone.waitState(14);
        besideTalkSpot();
        // Starting at 10 leaves 1 once the spot is reached. That takes the tired branch, which
        // leads to the ending (state 17) with storyStep 22.
        canvas.stamina = 10;
        Phone.walkUntil(Phone.LEFT, 15);
        assertEquals(1, canvas.stamina);
        Phone.fireTo(1);
        assertEquals("（不行，跑不动了……）", canvas.dialog.names[1]);
        Phone.press(canvas.keyFire);
        Phone.waitState(17);
        assertEquals(22, GameCanvas.storyStep);
        while (canvas.transitionTick < 8) Phone.frames(1);
        Phone.press('1');
        assertEquals("上海工人阶级在中国", canvas.endingLines[1]);
    }

    @Test
    public void linePagesNineCharactersARowTwoRowsAtATime() {
        Phone.visit(-2);
        String line = canvas.dialog.names[0];
        // 38 characters at 9 per row make rows 0-8, 9-17, 18-26, 27-35 and 36-37. Two rows per
        // page gives the pages (0,1), (2,3) and (4), so one fire shows 27-35 in the second row and
        // the next shows 36-37 alone.
        assertEquals(38, line.length());
        assertEquals(5, canvas.pageCount);
        assertEquals(line.substring(0, 9), canvas.dialogLine1);
        Phone.press(canvas.keyFire);
        assertEquals(line.substring(27, 36), canvas.dialogLine2);
        Phone.press(canvas.keyFire);
        assertEquals(line.substring(36), canvas.dialogLine1);
        Phone.press(canvas.keyFire);
        assertEquals(1, GameCanvas.dialogIndex);
        assertEquals(0, canvas.pageIndex);
    }

    @Test
    public void foreignFirmStepFiveShowsHintOnLineNine() {
        GameCanvas.storyStep = 5;
        Phone.visit(-5);
        Phone.fireTo(9);
        assertTrue(canvas.showHint);
        assertEquals("冯程程将情报交给张德发", canvas.hintText);
        Phone.press(canvas.keyFire);
        assertEquals(9, GameCanvas.dialogIndex);
        while (canvas.showHint) Phone.frames(1);
        Phone.press(canvas.keyFire);
        assertEquals(10, GameCanvas.dialogIndex);
    }

    @Test
    public void unionScenesShowTheirHintsOnTheirSilentLines() {
        GameCanvas.storyStep = 4;
        Phone.visit(-2);
        Phone.fireTo(5);
        assertTrue(canvas.showHint);
        assertEquals("蒲志高离开总工会", canvas.hintText);

        // Returning to the main menu (state 1) closes the first scene before the step-15 scene is
        // opened at the same place.
        Phone.enter(1);
        GameCanvas.storyStep = 15;
        Phone.visit(-2);
        Phone.fireTo(4);
        assertTrue(canvas.showHint);
        assertEquals("有人冲进了总工会", canvas.hintText);
    }

    @Test
    public void millStepTwelveShowsItsHintWhenTheSceneOpens() {
        Phone.allVisited();
        GameCanvas.storyStep = 12;
        Phone.visit(-3);
        assertTrue(canvas.showHint);
        assertEquals("张德发来到纱厂工会，和阿刚确认了起义的准备情况。", canvas.hintText);
        Phone.press(canvas.keyFire);
        assertEquals(0, GameCanvas.dialogIndex);
    }
}
