/*
 * Every later call returns the same Common; being synchronized, concurrent first calls still build
 * it only once.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: starts MicroEmulator's headless device once, so lcdui images and fonts work. */
final class Emulator {
    private static Common common;

    static synchronized Common start() {
        if (common == null) {
            try {
                // Set before Headless is built, so AWT runs without a display.
                System.setProperty("java.awt.headless", "true");
                Headless headless = new Headless();
                // Headless keeps its Common in a private field named emulator, read here by
                // reflection.
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                common = (Common) field.get(headless);
                // An in-memory record store, so saves stay within the JVM and
                // GameRun.clearRecordStores can wipe them.
                List<String> params = new ArrayList<>(List.of("--rms", "memory"));
                DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
                common.initParams(params, entry, J2SEDevice.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return common;
    }

    private Emulator() {
    }
}
