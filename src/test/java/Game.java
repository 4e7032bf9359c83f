import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts sMIDlet in this JVM through the emulator's Headless runner (device cross/device.xml, the
 * properties of cross.jad, a memory record store) and drives it as a user would: keys and soft-key
 * commands go through the emulator to the GameCanvas. Surefire gives every test class a JVM of its own.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY5 = 53;
    static DisplayAccess display;
    static GameController controller;

    /** Starts the MIDlet and waits for the title screen. */
    static synchronized GameController start() throws Exception {
        if (controller == null) {
            Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--device", "cross/device.xml",
                    "sMIDlet", "--propertiesjad", "cross.jad"});
            attach();
        }
        return controller;
    }

    /** Takes the controller that sMIDlet started and waits for the title screen (state 4). */
    private static void attach() throws InterruptedException {
        waitFor(() -> get(sMIDlet.class, null, "logic") != null, 10000);
        controller = (GameController) get(sMIDlet.class, null, "logic");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitScreen(4, 30000);
    }

    /**
     * A second start on the same record store, as after the phone ran the MIDlet again. Class
     * state is fresh on a phone; here sMIDlet's display of the first run is dropped by hand.
     */
    static GameController restart() throws Exception {
        waitFor(() -> get(sMIDlet.class, null, "logic") == null, 10000);
        sMIDlet.display = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
        return controller;
    }

    /** Title screen to main menu. */
    static GameController toMainMenu() throws Exception {
        start();
        key(KEY5);
        waitScreen(5, 5000);
        return controller;
    }

    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(120);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    /** Waits for the race to start (after the countdown), then holds the key. */
    static void holdInRace(int code) throws InterruptedException {
        waitFor(() -> scene().state == 2, 15000);
        display.keyPressed(code);
    }

    static void release(int code) { display.keyReleased(code); }

    /** The soft key of the screen's OK command (select, change, next, start, save). */
    static void okCommand() throws InterruptedException { command("okCommand"); }

    /** The soft key of the screen's other command (back, menu, exit). */
    static void backCommand() throws InterruptedException { command("otherCommand"); }

    private static void command(String which) throws InterruptedException {
        Command c = (Command) get(GameCanvas.class, controller.canvas, which);
        if (c == null) throw new AssertionError("no " + which + " in state " + controller.state);
        display.commandAction(c, controller.canvas);
        Thread.sleep(200);
    }

    /** Waits until the controller is in the state and its setup has run. */
    static void waitScreen(int state, long ms) throws InterruptedException {
        waitFor(() -> controller.state == state && (Boolean) get(GameController.class, controller, "stateEntered"), ms);
        Thread.sleep(100);
    }

    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + (controller == null ? "-" : controller.state));
            }
            Thread.sleep(20);
        }
    }

    /** A private field of the controller. */
    static Object field(String name) { return get(GameController.class, controller, name); }

    static RaceScene scene() { return (RaceScene) field("race"); }

    static String title() { return (String) field("title"); }

    static String[] items() { return (String[]) field("items"); }

    static String[][] rows() { return (String[][]) field("rows"); }

    static int selected() { return (Integer) field("selectedIndex"); }

    /** Moves the cursor of a list screen to the item with this label and selects it (nextState -1: no wait). */
    static void choose(String label, int nextState) throws Exception {
        for (int i = 0; i < 10 && !label.equals(items()[selected()]); i++) key(DOWN);
        if (!label.equals(items()[selected()])) throw new AssertionError("no item " + label);
        key(FIRE);
        if (nextState >= 0) waitScreen(nextState, 10000);
    }

    /** The screen as the canvas paints it: 176x220 pixels. */
    static int[] screen() {
        Canvas c = controller.canvas;
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        display.paint(img.getGraphics());
        int[] px = new int[c.getWidth() * c.getHeight()];
        img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return px;
    }

    static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Game() {}
}
