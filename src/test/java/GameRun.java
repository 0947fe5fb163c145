import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

/**
 * Test helper: runs the whole MIDlet in-process on MicroEmulator's headless device, started by the
 * emulator's own path (constructor, then startApp) and driven by the game's own timer. One run at
 * a time: start() ends the one before.
 */
final class GameRun {
    private static GameRun last;
    final MOHApp app;
    final GameCanvas canvas;

    private GameRun(MOHApp app) {
        this.app = app;
        this.canvas = GameCanvas.getInstance();
    }

    /** Starts a fresh MOHApp, with the static state a new JVM has. */
    static synchronized GameRun start() {
        if (last != null) {
            last.stop();
        }
        MOHApp.musicOn = true;
        MOHApp.soundEnabled = false;
        MOHApp.paused = false;
        MOHApp.flagD = false;
        OrderScreen.paid = false;
        try {
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            MIDletContext context = (MIDletContext) startMidlet.invoke(Emulator.start(), MOHApp.class, null);
            if (context == null || context.getMIDlet() == null) {
                throw new IllegalStateException("MOHApp did not start (see the emulator's log)");
            }
            last = new GameRun((MOHApp) context.getMIDlet());
            return last;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run: stops the game's timer and destroys the MIDlet unless it already ended. */
    void stop() {
        ((Timer) field(canvas, "timer")).cancel();
        if (!destroyed()) {
            app.quit();
        }
    }

    /** A key press and its release in the same frame: the game sees it for exactly one tick. */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Waits for n more game ticks (updates of the canvas); fails if the game stops ticking. */
    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Object before = field(canvas, "lastTime");
            if (!waitFor(() -> !before.equals(field(canvas, "lastTime")), 2000)) {
                throw new AssertionError("the game stopped ticking");
            }
        }
    }

    /** Polls the condition every 5 ms; false if it still fails after timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** The screen the MIDlet's display shows now. */
    Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Chooses the current screen's command of this label, as the device does for its soft key. */
    void command(String label) {
        Displayable screen = current();
        for (Object c : (Vector<?>) call(screen, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** True once the MIDlet has called notifyDestroyed. */
    boolean destroyed() {
        return (Boolean) field(app, MIDlet.class, "destroyed");
    }

    /** A field of the game, private ones included (e.g. field(canvas, "screen")). */
    static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object owner, Class<?> type, String name) {
        try {
            Method m = type.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
