/*
 * Runs one test per game feature. Each starts from the main menu of a new game built by Phone and
 * checks GameCanvas fields: state, menu index, story step, stamina, map offsets, the track playing
 * and the save record. Static fields such as storyStep and storyFlags are set directly to jump to
 * a story point before keys drive the game. The save lives in record store "sht" in the runtime's
 * memory store, so tests that need it absent delete it first.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 游戏的每项功能一个测试（见 jobs.md），通过手机运行环境启动的游戏和它自己的按键处理。
 * 退出游戏在 ExitTest。
 */
public class JobsTest {
    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.start();
        Phone.newGame();
    }

    /**
     * Opening with create set to true makes sure the store exists, so the delete that follows has
     * a store to remove even when no save was written.
     */
    static void deleteSave() throws Exception {
        RecordStore.openRecordStore("sht", true).closeRecordStore();
        RecordStore.deleteRecordStore("sht");
    }

    /** 存档记录（游戏只存一条，id 为 1） */
    static byte[] savedRecord() throws Exception {
        // Opening with create set to false fails if no save exists, which keeps a missing save
        // from passing as an empty record.
        RecordStore store = RecordStore.openRecordStore("sht", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /**
     * Checks the Player state as well as the name, so a track that was named but then stopped does
     * not pass.
     */
    void assertPlaying(String track) {
        assertEquals(track, canvas.currentSoundName);
        assertEquals(Player.STARTED, canvas.player.getState());
    }

    @Test
    public void launchShowsSplashBoxTitleWithMusicThenAnyKeyOpensMenu() {
        // startStates collects each distinct state seen before the title (state 0): -2, then -1.
        // The title plays "menu". Returning to the title and pressing any key opens the main menu
        // (state 1).
        assertEquals("-2 -1 ", Phone.startStates);
        assertEquals("menu", Phone.startSound);
        Phone.enter(0);
        Phone.press('1');
        assertEquals(1, GameCanvas.currentState);
    }

    @Test
    public void mainMenuArrowWrapsAndThreeKeysChoose() {
        // The six items are indexed 0-5. UP from 0 wraps to 5, and DOWN twice goes 5→0→1.
        // Soft-left with index 3 opens the instructions (state 4), '5' with index 4 opens the
        // contact page (state 5), and fire with index 3 opens the instructions again. Soft-right
        // returns to the menu each time.
        Phone.press(Phone.key(Phone.UP));
        assertEquals(5, canvas.menuIndex);
        Phone.press(Phone.key(Phone.DOWN));
        Phone.press(Phone.key(Phone.DOWN));
        assertEquals(1, canvas.menuIndex);
        canvas.menuIndex = 3;
        Phone.press(canvas.keySoftLeft);
        assertEquals(4, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        canvas.menuIndex = 4;
        Phone.press('5');
        assertEquals(5, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        Phone.choose(3);
        assertEquals(4, GameCanvas.currentState);
    }

    @Test
    public void newGameShowsOpeningThenUnionDialogueAtStepZero() {
        // Item 0 starts the opening (state 11) with "gamerun" playing. A key then leads into the
        // dialogue (state 15) at place -2 with storyStep 0.
        Phone.choose(0);
        assertEquals(11, GameCanvas.currentState);
        assertPlaying("gamerun");
        Phone.press('1');
        Phone.waitState(15);
        assertEquals(-2, GameCanvas.currentEventId);
        assertEquals(0, GameCanvas.storyStep);
        assertEquals("同志你好。", canvas.dialog.names[1]);
    }

    @Test
    public void dialoguePagesLinesWithHeadAndPlaceThenOpensMap() {
        Phone.visit(-2);
        assertEquals("工会", canvas.story.getPlaceName(GameCanvas.currentEventId));
        assertNotNull(canvas.placeImage);
        // DOWN moves one page, and pageIndex counts rows, so it becomes 2.
        Phone.press(Phone.key(Phone.DOWN));
        assertEquals(2, canvas.pageIndex);
        Phone.fireTo(1);
        // The portrait shown is taken from dialog.data for the current line.
        assertEquals(canvas.dialog.data[1], canvas.portraitIndex);
        // Finishing the dialogue opens the map (state 14) and advances storyStep from 0 to 1.
        Phone.fireToEnd();
        assertEquals(14, GameCanvas.currentState);
        assertEquals(1, GameCanvas.storyStep);
    }

    @Test
    public void mapScrollsAtTheScrollLineAndBusesMove() {
        Phone.onMap(29, 0);
        int bus = canvas.busX1;
        // Holding RIGHT for 8 frames from offset -280 scrolls the map to -304 and moves the buses.
        // Walking alone changes neither stamina nor week.
        Phone.hold(Phone.RIGHT, 8);
        assertEquals(-304, canvas.mapOffsetX);
        assertTrue(canvas.playerX > 80);
        assertTrue(canvas.busX1 != bus);
        assertTrue(canvas.scrollFrame > 8);
        assertEquals(100, canvas.stamina);
        assertEquals(1, GameCanvas.weekNumber);
    }

    @Test
    public void doorOpensThePlaceDialogueScriptedWhenTheStoryCalls() {
        GameCanvas.storyStep = 1;
        Phone.onMap(29, 0);
        // Walking up from the start reaches the door of place -2. The first line then depends on
        // storyStep: step 1 and step 2 each give their own line.
        Phone.walkUntil(Phone.UP, 15);
        assertEquals(-2, GameCanvas.currentEventId);
        Phone.frames(6);
        assertEquals("负责人，您辛苦了。偶尔也休息一下吧。", canvas.dialog.names[0]);

        GameCanvas.storyStep = 2;
        Phone.onMap(29, 0);
        Phone.walkUntil(Phone.UP, 15);
        Phone.frames(6);
        assertEquals("是的。", canvas.dialog.names[1]);
    }

    @Test
    public void talkSpotOnAFreeTileCostsThirtyEastOfColumnFifteen() {
        GameCanvas.storyStep = 3;
        // Entering the map puts the spot on a street tile that is one of spawnPoints; spotIndex
        // encodes row*1000+col. Moving it to (4,21) and walking into it costs 30, taking stamina
        // from 100 to 70.
        Phone.enter(14);
        assertEquals(canvas.street, canvas.collisionMap[GameCanvas.spotIndex / 1000][GameCanvas.spotIndex % 1000]);
        assertTrue(canvas.spawnPoints.contains(new Integer(GameCanvas.spotIndex)));
        Phone.onMap(4, 21);
        Phone.walkUntil(Phone.LEFT, 15);
        assertEquals(70, canvas.stamina);
        Phone.frames(6);
        assertEquals("你，站住！我要逮捕你！", canvas.dialog.names[0]);
    }

    @Test
    public void busHitPutsPlayerAtRoadsideAndOpensHome() {
        GameCanvas.storyStep = 3;
        GameCanvas.storyFlags[0] = 1;
        Phone.onMap(29, 0);
        // playerY 112 puts the player in the bus's path. The hit takes stamina from 100 to 50 and
        // opens the home dialogue (-1) with a hint, with the player set to (80,96) and the map
        // offset to -40.
        canvas.playerY = 112;
        Phone.waitState(15);
        assertEquals(-1, GameCanvas.currentEventId);
        assertEquals(50, canvas.stamina);
        assertEquals("你被车撞了，体力减少，需要回家休息一下", canvas.hintText);
        assertEquals(80, canvas.playerX);
        assertEquals(96, canvas.playerY);
        assertEquals(-40, canvas.mapOffsetX);
    }

    @Test
    public void seventhEventPlaysWeekTransitionAndSaves() throws Exception {
        deleteSave();
        GameCanvas.storyStep = 3;
        // Ending the seventh counted event moves the week from 1 to 2, resets eventCounter to 0
        // and saves. Byte 8 of the record holds the week, and byte 32 is checked against 16.
        Phone.weekPasses();
        assertEquals(2, GameCanvas.weekNumber);
        assertEquals(0, GameCanvas.eventCounter);
        assertEquals(-80, canvas.mapOffsetX);
        byte[] record = savedRecord();
        assertEquals(2, record[8]);
        assertEquals(16, record[32]);
    }

    @Test
    public void loadResumesTheSavedGameFromBothMenus() throws Exception {
        // With no save, Load stays on the main menu (state 1).
        deleteSave();
        Phone.choose(1);
        assertEquals(1, GameCanvas.currentState);

        GameCanvas.storyStep = 5;
        GameCanvas.weekNumber = 3;
        Phone.weekPasses();
        assertEquals(4, GameCanvas.weekNumber);
        // The week transition saved step 5 and week 4, so Load from a new game brings them back on
        // the map.
        Phone.newGame();
        Phone.choose(1);
        Phone.waitState(14);
        assertEquals(5, GameCanvas.storyStep);
        assertEquals(4, GameCanvas.weekNumber);

        // Step 9 is never saved, so Load from the in-game menu brings back step 5 and "gamerun".
        GameCanvas.storyStep = 9;
        Phone.press(canvas.keySoftLeft);
        Phone.choose(1);
        Phone.waitState(14);
        assertEquals(5, GameCanvas.storyStep);
        assertPlaying("gamerun");
    }

    /** 选两次音效项：关掉再打开 */
    void assertSoundToggles(String[] items) {
        // Item 2 switches sound off, then on again. "menu" plays afterwards because both menus use
        // that track.
        Phone.choose(2);
        assertEquals("音效：关", items[2]);
        assertFalse(Player.STARTED == canvas.player.getState());
        Phone.choose(2);
        assertEquals("音效：开", items[2]);
        assertPlaying("menu");
    }

    @Test
    public void soundToggleInBothMenusStopsAndStartsTheMusic() {
        assertSoundToggles(canvas.menuItems);
        Phone.onMap(29, 0);
        // Soft-left on the map opens the in-game menu (state 12), whose labels are in
        // gameMenuItems.
        Phone.press(canvas.keySoftLeft);
        assertSoundToggles(canvas.gameMenuItems);
    }

    @Test
    public void instructionsScrollAndGoBack() {
        Phone.choose(3);
        assertEquals(4, GameCanvas.currentState);
        // Each DOWN scrolls 20 pixels. Two UPs from -20 stop at 0 rather than going to +20.
        Phone.press(Phone.key(Phone.DOWN));
        assertEquals(-20, canvas.scrollOffset);
        Phone.press(Phone.key(Phone.UP));
        Phone.press(Phone.key(Phone.UP));
        assertEquals(0, canvas.scrollOffset);
        Phone.press(canvas.keySoftRight);
        assertEquals(1, GameCanvas.currentState);
    }

    @Test
    public void contactShowsAndGoesBack() {
        Phone.choose(4);
        assertEquals(5, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        assertEquals(1, GameCanvas.currentState);
    }

    @Test
    public void inGameMenuOpensFromMapAndReturnsOrRestarts() {
        GameCanvas.storyStep = 6;
        Phone.onMap(29, 0);
        Phone.press(canvas.keySoftLeft);
        assertEquals(12, GameCanvas.currentState);
        assertPlaying("menu");
        Phone.choose(3);
        // Instructions and contact opened from the in-game menu return to state 12, not to the
        // main menu. Soft-right from state 12 resumes the map with "gamerun".
        assertEquals(4, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        Phone.choose(4);
        assertEquals(5, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        assertEquals(12, GameCanvas.currentState);
        Phone.press(canvas.keySoftRight);
        Phone.waitState(14);
        assertPlaying("gamerun");

        Phone.press(canvas.keySoftLeft);
        // spotIndex is read before the restart, so the tile of the old spot can be checked as
        // cleared to 0 after it.
        int spot = GameCanvas.spotIndex;
        Phone.choose(0);
        assertEquals(11, GameCanvas.currentState);
        assertEquals(0, GameCanvas.storyStep);
        assertEquals(0, canvas.collisionMap[spot / 1000][spot % 1000]);
    }

    @Test
    public void storyStepTwentyOneEndsWithPictureTextThenMenu() {
        GameCanvas.storyStep = 21;
        Phone.allVisited();
        // Place -6 at step 21 plays the last scene, then the ending (state 17) with "ending".
        // After the transition, a key pages the ending text and soft-left returns to the main menu
        // with storyStep 0.
        Phone.visit(-6);
        Phone.fireToEnd();
        Phone.waitState(17);
        assertPlaying("ending");
        while (canvas.transitionTick < 8) Phone.frames(1);
        assertNotNull(canvas.menuBackground);
        Phone.press('1');
        assertEquals("上海工人阶级在经历", canvas.endingLines[1]);
        Phone.press(canvas.keySoftLeft);
        assertEquals(1, GameCanvas.currentState);
        assertEquals(0, GameCanvas.storyStep);
        assertPlaying("menu");
    }

    @Test
    public void runtimePauseShowsPauseAndStopsMusicUntilAKey() {
        // A pause sent through the runtime's MIDlet access marks the canvas paused and stops the
        // music. Any key resumes both.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(canvas.paused);
        assertFalse(Player.STARTED == canvas.player.getState());
        Phone.press('1');
        assertFalse(canvas.paused);
        assertPlaying("menu");
    }
}
