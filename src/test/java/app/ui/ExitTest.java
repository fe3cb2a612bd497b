/*
 * Choosing menu item 5 on the main menu exits the game. The test polls for up to ten seconds,
 * until the runtime no longer reports the game's MIDlet as current and the canvas has cleared
 * gameThread.
 */
package app.ui;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出游戏：MIDlet 通过运行环境销毁自己。它结束这个 JVM 里的游戏，所以单独一个测试类。
 */
public class ExitTest {

    @Test
    public void exitDestroysTheMidletThroughTheRuntime() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newGame();
        canvas.menuIndex = 5;
        canvas.keyPressed(canvas.keyFire);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == mainMIDlet.instance || canvas.gameThread != null) {
            if (System.currentTimeMillis() > end) fail("MIDlet not destroyed");
            Phone.sleep(5);
        }
    }
}
