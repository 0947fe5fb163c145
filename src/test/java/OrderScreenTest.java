import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The purchase prompt of IntroScene state 14: only a paid answer, set by a test, lets the intro go on. */
class OrderScreenTest {
    private GameRun run;

    @AfterEach
    void end() {
        run.stop();
    }

    /** Runs the intro from the start until the prompt is up, and checks that the intro waits. */
    private void reachPrompt() throws InterruptedException {
        assertTrue(GameRun.waitFor(() -> run.current() instanceof Form, 30000), "no purchase prompt");
        Form prompt = (Form) run.current();
        assertTrue(((StringItem) prompt.get(0)).getText().contains("12元正式版激活"));
        Thread.sleep(100);
        Object intro = GameRun.field(run.canvas, "screen");
        assertEquals(14, GameRun.field(intro, "state"));
        assertEquals((byte) 6, GameRun.field(intro, "nextState"));
    }

    /** Confirm with the stand-in's unpaid answer ends the game. */
    @Test
    void unpaidConfirmQuits() throws InterruptedException {
        run = GameRun.start();
        reachPrompt();
        run.command("确定");
        assertTrue(GameRun.waitFor(run::destroyed, 2000), "the game did not exit");
        Thread.sleep(200);
        assertTrue(MOHApp.musicOn);
        assertFalse(GameCanvas.isRunning(run.canvas), "the game runs on after its exit");
    }

    /** A paid confirm plays the cut-scene; FIRE skips it to loading, which ends at the main menu. */
    @Test
    void paidConfirmPlaysTheCutSceneThatFireSkipsToTheMenu() throws InterruptedException {
        run = GameRun.start();
        OrderScreen.paid = true;
        reachPrompt();
        run.command("确定");
        Object intro = GameRun.field(run.canvas, "screen");
        assertTrue(GameRun.waitFor(() -> GameRun.field(intro, "state").equals(4), 5000), "no cut-scene");
        assertFalse(MOHApp.musicOn);
        // The cut-scene drops keys while it fades in.
        run.ticks(2);
        assertTrue(GameRun.waitFor(() -> !run.canvas.isFading(), 2000));
        run.press(-5);
        run.ticks(2);
        assertEquals(5, GameRun.field(intro, "state"), "FIRE did not skip the cut-scene to loading");
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, 5000), "no main menu after loading");
        assertFalse(run.destroyed());
    }
}
