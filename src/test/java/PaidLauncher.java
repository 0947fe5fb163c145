import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Main;

/**
 * Test-scope start: the billing stand-in answers paid, then the same MicroEmulator window as the
 * normal start opens with the arguments given. The system class loader makes the emulator load
 * the MIDlet's classes, OrderScreen among them, from this class path, so the answer set here holds.
 */
public final class PaidLauncher {
    public static void main(String[] args) {
        OrderScreen.paid = true;
        List<String> params = new ArrayList<>(List.of("--appclassloader", "system"));
        params.addAll(List.of(args));
        Main.main(params.toArray(new String[0]));
    }
}
