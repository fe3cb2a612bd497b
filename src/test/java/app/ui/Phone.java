/*
 * Starts the game once per JVM by running MicroEmulator headless in a daemon thread, with a memory
 * record store and the system class loader. It waits for the title (state 0) and then keeps the
 * shared GameCanvas in a static field that every later test reuses. The helpers play like a user:
 * they call keyPressed and keyReleased, or set fields and states directly. They then wait by
 * polling the static state fields and animFrameIndex, which the loop changes each frame, and fail
 * after a timeout. Every helper except start needs start to have run.
 */
package app.ui;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * 以手机运行环境（MicroEmulator 无界面模式）启动游戏，每个测试 JVM 只启动一次，
 * 并像玩家一样按键、等待游戏循环。
 */
class Phone {
    static GameCanvas canvas;
    /** 启动到标题画面之前依次出现的状态，和标题画面的音乐 */
    static String startStates = "", startSound;

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    /**
     * Synchronized, so callers that overlap cannot boot two runtimes.
     */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            Thread runtime = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.ui.mainMIDlet"});
                }
            });
            // A daemon thread lets the JVM exit when the tests finish while the runtime is still
            // running.
            runtime.setDaemon(true);
            runtime.start();
            long end = System.currentTimeMillis() + 20000;
            // seen starts at the same value as state, so -100 is not recorded and only later
            // changes are. Each new value is appended until state 0 ends the loop.
            int seen = -100;
            for (int state = seen; state != 0; state = GameCanvas.currentState) {
                if (state != seen) {
                    seen = state;
                    startStates += seen + " ";
                }
                if (System.currentTimeMillis() > end) fail("title not reached, states seen: " + startStates);
                sleep(5);
            }
            canvas = mainMIDlet.instance.canvas;
            startSound = canvas.currentSoundName;
        }
        return canvas;
    }

    /**
     * 游戏的各项数据如同新游戏，从标题画面按键进入主菜单。resetGame 把状态设为 -100，
     * 游戏循环见到它就会重新启动，所以先停下循环，再像 showNotify 那样新建一个。
     */
    static void newGame() throws InterruptedException {
        // gameThread is cleared and the loop joined before resetGame. This stops the old loop
        // before it can see the -100 state that resetGame sets.
        Thread loop = canvas.gameThread;
        canvas.gameThread = null;
        loop.join();
        canvas.resetGame();
        // State 1 replaces resetGame's -100, so the new loop does not restart the game.
        GameCanvas.currentState = 1;
        canvas.menuIndex = 0;
        canvas.gameThread = new Thread(canvas);
        canvas.gameThread.start();
        enter(0);
        press('1');
        waitState(1);
    }

    /** 等待游戏进入指定状态，地图和对话等到读取画面结束 */
    static void waitState(int state) {
        long end = System.currentTimeMillis() + 10000;
        // For the map (14) and the dialogue (15), the wait also lasts until stateTicks reaches 5.
        while (GameCanvas.currentState != state || (state == 14 || state == 15) && canvas.stateTicks < 5) {
            if (System.currentTimeMillis() > end) fail("state " + state + " not reached, still " + GameCanvas.currentState);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** 等待游戏循环走过 n 帧（每帧之后画面重画一次） */
    static void frames(int n) {
        long end = System.currentTimeMillis() + 10000;
        // Counts changes of animFrameIndex seen every 5 ms. Several frames between two polls count
        // as one, so at least n frames pass.
        int last = canvas.animFrameIndex;
        while (n > 0) {
            if (System.currentTimeMillis() > end) fail("game loop stopped");
            sleep(5);
            if (canvas.animFrameIndex != last) {
                last = canvas.animFrameIndex;
                n--;
            }
        }
    }

    /** 像游戏自己那样切换到一个状态 */
    static void enter(int state) {
        canvas.setState(state);
        waitState(state);
        frames(2);
        // serviceRepaints finishes any pending paint, so fields set while painting are current
        // when the caller checks them.
        canvas.serviceRepaints();
    }

    /** 进入地图，玩家在新游戏的位置（第4行第22列），街头事件点移到 row, col */
    static void onMap(int row, int col) {
        canvas.playerX = 80;
        canvas.playerY = 80;
        canvas.mapOffsetX = canvas.lastMapOffsetX = -280;
        canvas.mapOffsetY = canvas.lastMapOffsetY = 0;
        enter(14);
        // The old spot tile is cleared to 0 first, so only one spot stays on the map. Row 4,
        // column 21 is stored as 4021.
        canvas.collisionMap[GameCanvas.spotIndex / 1000][GameCanvas.spotIndex % 1000] = 0;
        GameCanvas.spotIndex = row * 1000 + col;
        canvas.collisionMap[row][col] = canvas.street;
        GameCanvas.lastTileValue = 0;
    }

    /** 打开一个地点的对话，如同玩家走到它的门口 */
    static void visit(int place) {
        GameCanvas.currentEventId = place;
        enter(15);
    }

    /** 按下并松开一个键，等游戏循环走过两帧、画面重画 */
    static void press(int keyCode) {
        // The key is released at once, so a direction key moves the player only for the frames
        // that follow.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
        canvas.serviceRepaints();
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** 在菜单里选第 index 项 */
    static void choose(int index) {
        canvas.menuIndex = index;
        press(canvas.keyFire);
    }

    /** 按 fire 翻对话，直到第 index 句 */
    static void fireTo(int index) {
        // The 60-press cap makes a line that is never reached fail the test rather than hang it.
        for (int i = 0; i < 60 && GameCanvas.dialogIndex != index; i++) {
            press(canvas.keyFire);
        }
        if (GameCanvas.dialogIndex != index) fail("dialogue line " + index + " not reached");
    }

    /** 按 fire 直到对话结束，游戏离开对话状态 */
    static void fireToEnd() {
        for (int i = 0; i < 80 && GameCanvas.currentState == 15; i++) {
            // Fire is pressed only while no hint is shown, since fire during a hint does not
            // advance the dialogue.
            if (!canvas.showHint) canvas.keyPressed(canvas.keyFire);
            frames(2);
        }
        if (GameCanvas.currentState == 15) fail("dialogue did not end");
    }

    /** 按住方向键走 n 帧 */
    static void hold(int gameAction, int n) {
        canvas.keyPressed(key(gameAction));
        frames(n);
        // After the release, one more frame runs so the last step of movement is done before the
        // caller checks it.
        canvas.keyReleased(key(gameAction));
        frames(1);
    }

    /** 按住方向键直到游戏进入 state */
    static void walkUntil(int gameAction, int state) {
        canvas.keyPressed(key(gameAction));
        waitState(state);
        canvas.keyReleased(key(gameAction));
    }

    /** 六个地点都已初次到访，如同剧情过了第1步 */
    static void allVisited() {
        for (int i = 0; i < GameCanvas.storyFlags.length; i++) GameCanvas.storyFlags[i] = 1;
    }

    /** 过一周：第七个计数的事件（外滩的普通对话）结束，周过场播完，回到地图 */
    static void weekPasses() {
        allVisited();
        // With eventCounter at 6, the dialogue at -6 is the seventh counted event. The wait then
        // covers the week transition (16) and the return to the map (14).
        GameCanvas.eventCounter = 6;
        visit(-6);
        fireToEnd();
        waitState(16);
        waitState(14);
    }
}
