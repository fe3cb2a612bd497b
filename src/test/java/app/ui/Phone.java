package app.ui;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * 以手机运行环境（MicroEmulator 无界面模式）启动游戏，每个测试 JVM 只启动一次。
 */
class Phone {
    static GameCanvas canvas;
    /** 启动到标题画面之前依次出现的状态 */
    static String startStates = "";

    static synchronized GameCanvas start() {
        if (canvas == null) {
            Thread runtime = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.ui.mainMIDlet"});
                }
            });
            runtime.setDaemon(true);
            runtime.start();
            long end = System.currentTimeMillis() + 20000;
            int seen = -100;
            while (GameCanvas.currentState != 0) {
                if (GameCanvas.currentState != seen) {
                    seen = GameCanvas.currentState;
                    startStates += seen + " ";
                }
                if (System.currentTimeMillis() > end) fail("title not reached, states seen: " + startStates);
                sleep(5);
            }
            canvas = mainMIDlet.instance.canvas;
        }
        return canvas;
    }

    /** 回到主菜单，游戏的各项数据如同新游戏 */
    static void newGame() {
        enter(1);
        canvas.resetGame();
        GameCanvas.currentState = 1;
    }

    /** 等待游戏进入指定状态 */
    static void waitState(int state) {
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.currentState != state) {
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

    /** 像游戏自己那样切换到一个状态，地图和对话等读取画面结束 */
    static void enter(int state) {
        canvas.setState(state);
        waitState(state);
        long end = System.currentTimeMillis() + 10000;
        while ((state == 14 || state == 15) && canvas.stateTicks < 5) {
            if (System.currentTimeMillis() > end) fail("loading not done");
            sleep(5);
        }
        frames(2);
    }

    /** 打开一个地点的对话，如同玩家走到它的门口 */
    static void visit(int place) {
        GameCanvas.currentEventId = place;
        enter(15);
    }

    /** 按下并松开一个键，等画面重画 */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** 按 fire 翻对话，直到第 index 句 */
    static void fireTo(int index) {
        for (int i = 0; i < 60 && GameCanvas.dialogIndex != index; i++) {
            press(canvas.keyFire);
        }
        if (GameCanvas.dialogIndex != index) fail("dialogue line " + index + " not reached");
    }

    /** 按住方向键直到游戏进入 state */
    static void walkUntil(int gameAction, int state) {
        canvas.keyPressed(key(gameAction));
        waitState(state);
        canvas.keyReleased(key(gameAction));
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
