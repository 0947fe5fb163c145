import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
        Scene.exitRequested = false;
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

    /**
     * Starts a fresh MOHApp with the billing answer paid by test code, confirms the purchase
     * prompt, skips the cut-scene with FIRE and waits until the main menu has faded in.
     */
    static GameRun startAtMenu() {
        GameRun run = start();
        OrderScreen.paid = true;
        if (!waitFor(() -> run.current() instanceof Form, 30000)) {
            throw new AssertionError("no purchase prompt");
        }
        run.command("确定");
        Object intro = field(run.canvas, "screen");
        if (!waitFor(() -> field(intro, "state").equals(4), 5000)) {
            throw new AssertionError("no cut-scene");
        }
        // Keys are dropped while a fade runs, the cut-scene's and the menu's own.
        run.ticks(2);
        waitFor(() -> !run.canvas.isFading(), 2000);
        run.press(-5);
        if (!waitFor(() -> field(run.canvas, "screen") instanceof GameMenuScreen, 10000)) {
            throw new AssertionError("no main menu");
        }
        run.ticks(2);
        waitFor(() -> !run.canvas.isFading(), 2000);
        return run;
    }

    /** Deletes every record store of the emulator's memory RMS, as on a device the game never ran on. */
    static void clearRecordStores() {
        Emulator.start();
        String[] names = RecordStore.listRecordStores();
        try {
            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        } catch (RecordStoreException e) {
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

    /**
     * Runs the action on the game's own timer thread, between two ticks, and waits for it: a tick
     * never sees it half done.
     */
    void betweenTicks(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ((Timer) field(canvas, "timer")).schedule(new TimerTask() {
            public void run() {
                try {
                    action.run();
                    done.complete(null);
                } catch (Throwable e) {
                    done.completeExceptionally(e);
                }
            }
        }, 0);
        try {
            done.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new AssertionError(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pauses and restarts the MIDlet as the emulator's window does when it is minimised and
     * restored, and waits until the display has run the notifications that startApp queued.
     */
    void hostPauseAndRestart() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(app);
        access.pauseApp();
        access.startApp();
        // A hideNotify that startApp's events queue lands behind the first callSerially.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display display = Display.getDisplay(app);
        display.callSerially(() -> display.callSerially(() -> done.complete(null)));
        done.get(5, TimeUnit.SECONDS);
    }

    /** A key press and its release in the same frame: the game sees it for exactly one tick. */
    void press(int keyCode) {
        betweenTicks(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    /** A key held down until keyUp; the device queues it between ticks too. */
    void keyDown(int keyCode) {
        betweenTicks(() -> canvas.keyPressed(keyCode));
    }

    void keyUp(int keyCode) {
        betweenTicks(() -> canvas.keyReleased(keyCode));
    }

    /** Waits for n more whole game ticks (updates of the canvas); fails if the game stops ticking. */
    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Object before = field(canvas, "lastTime");
            if (!waitFor(() -> !before.equals(field(canvas, "lastTime")), 2000)) {
                throw new AssertionError("the game stopped ticking");
            }
            // lastTime is set as a tick begins; the timer runs this once that tick has ended.
            betweenTicks(() -> { });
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

    /** Sets a field of the game, private ones included. */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
