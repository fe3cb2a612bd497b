package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 游戏的每项功能一个测试，通过手机运行环境启动的游戏和它自己的按键处理。
 */
public class JobsTest {

    @Test
    public void launchShowsTitleAndAnyKeyOpensMenu() {
        GameCanvas canvas = Phone.start();
        assertEquals("-2 -1 ", Phone.startStates);
        Phone.enter(0);
        canvas.keyPressed(canvas.keyFire);
        Phone.waitState(1);
        assertEquals(1, GameCanvas.currentState);
    }
}
