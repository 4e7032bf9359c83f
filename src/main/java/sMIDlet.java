/*
 * Ties the MIDlet lifecycle to one GameController. startApp creates the display and controller
 * once and runs the controller on its own thread, pauseApp and destroyApp forward to it, and
 * exitApp shuts the app down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class sMIDlet
extends MIDlet {
    
    private static GameController logic;
    
    public static Display display;
    
    
    
    public void startApp() {
        try {
            // startApp runs again on each resume, so the static fields ensure the display and
            // controller are created only once.
            if (display == null) {
                display = Display.getDisplay(this);
            }
            if (logic == null) {
                logic = new GameController(this);
                new Thread(logic).start();
            }
        } catch (Throwable e) {
            // Any failure during start, errors included, ends the app.
            exitApp();
        }
    }
    
    
    
    public void pauseApp() {
        if (logic != null) {
            logic.pause();
        }
    }
    
    
    
    public void destroyApp(boolean cleanup) {
        if (logic != null) {
            logic.stop();
        }
    }
    
    
    
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
        // Cleared after notifyDestroyed, so a later startApp builds a fresh controller.
        logic = null;
    }
}
