/*
 * Builds the game canvas once, shows it, and keeps a static handle so exit() can end the app from
 * anywhere; a platform pause marks the canvas paused and stops its music.
 */
package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
*  游戏入口，初始化并开始游戏<br/>
* Game initial launch
*/
public class mainMIDlet extends MIDlet
{
    static mainMIDlet instance;
    GameCanvas canvas;
    boolean initialized = false;

    public mainMIDlet() {

        if(!initialized)
        {
            instance = this;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            initialized = true;
        }
    }

    public void startApp() 
    {
    }

    public void pauseApp() 
    {
        /**游戏暂停*/
        canvas.paused = true;
        canvas.stopMusic();
    }

    public void destroyApp(boolean unconditional) {
        // 结束游戏线程，run()的循环随之退出
        canvas.gameThread = null;
    }

    public static void exit() {
        // Clears the canvas thread before notifyDestroyed ends the MIDlet; instance must already
        // be set.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
