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

    /** 按下并松开一个键 */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
