/*
 * Bridges the MIDlet lifecycle to a single GameCanvas held in static fields. The first startApp,
 * when the display has nothing current, creates the canvas, makes it current and starts it; later
 * startApp calls only call showNotify on it, and pauseApp calls hideNotify. destroyApp and exitApp
 * both stop the canvas and notify destruction.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
    public static Midlet instance;

    public static GameCanvas canvas;

    public Midlet() {
        Midlet.instance = this;
    }

    public void destroyApp(boolean unconditional) {
        Midlet.exitApp();
    }

    /**
     * Each static is cleared after use, so a second call finds both null and does nothing.
     */
    public final static void exitApp() {
        if (Midlet.canvas != null) {
            Midlet.canvas.stop();
            Midlet.canvas = null;
        }
        if (Midlet.instance != null) {
            Midlet.instance.notifyDestroyed();
            Midlet.instance = null;
        }
    }

    public void pauseApp() {
        if (Midlet.canvas != null) {
            Midlet.canvas.hideNotify();
        }
    }

    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            Midlet.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(Midlet.canvas);
            Midlet.canvas.start();
        } else {
            if (Midlet.canvas != null)
                Midlet.canvas.showNotify();
        }
    }
}
