/*
 * Sets up the emulator's device from cross/device.xml and a MIDP environment with no user
 * interface, so single classes can create images and use record stores without a MIDlet. Resources
 * come from the test class path.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The emulator's device and a memory record store, for tests of single classes (no MIDlet started). */
final class MidpTestSupport {
    private static boolean done;

    static synchronized void init() throws Exception {
        // This runs once per JVM, and the method is synchronized so that parallel callers do not
        // set up twice.
        if (done) return;
        // The context pairs a no-UI display component with the desktop display, input and font
        // classes.
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device description is read through this class's loader, so the emulator's device
        // matches the one the game tests use.
        DeviceFactory.setDevice(DeviceImpl.create(ctx, MidpTestSupport.class.getClassLoader(),
                "cross/device.xml", J2SEDevice.class));
        // Records live only in memory, so nothing survives past this JVM.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        // This is a minimal emulator: there is no launcher and no application properties, destroy
        // notifications are ignored, and every permission check returns 1.
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        MIDletBridge.setMicroEmulator(emu);
        // The store is initialised after the emulator is registered, which is the order these
        // calls come in.
        rms.init(emu);
        // done is set only after every step succeeds, so a failed setup is tried again on the next
        // call.
        done = true;
    }

    private MidpTestSupport() {}
}
