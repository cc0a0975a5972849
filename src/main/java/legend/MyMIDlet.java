/*
 * Entry point: the constructor builds the Game canvas and publishes itself in instance, startApp
 * shows that canvas, and the static shutdown ends the application through instance.
 */
package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class MyMIDlet extends MIDlet {

    private Game canvas;
    public static MyMIDlet instance;

    public MyMIDlet() {
        this.canvas = new Game();
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
