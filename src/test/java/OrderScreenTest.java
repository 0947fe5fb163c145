import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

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

    /** Confirm with the stand-in's unpaid answer, and cancel even when the answer would be paid. */
    @ParameterizedTest
    @CsvSource({"确定, false", "取消, true"})
    void unpaidConfirmOrCancelQuits(String choice, boolean paid) throws InterruptedException {
        run = GameRun.start();
        OrderScreen.paid = paid;
        reachPrompt();
        run.command(choice);
        assertTrue(GameRun.waitFor(run::destroyed, 2000), "the game did not exit");
        Thread.sleep(200);
        assertTrue(MOHApp.musicOn);
        assertFalse(GameCanvas.isRunning(run.canvas), "the game runs on after its exit");
    }

    @Test
    void paidConfirmGoesOnToTheCutScene() throws InterruptedException {
        run = GameRun.start();
        OrderScreen.paid = true;
        reachPrompt();
        run.command("确定");
        Object intro = GameRun.field(run.canvas, "screen");
        assertTrue(GameRun.waitFor(() -> GameRun.field(intro, "state").equals(4), 5000), "no cut-scene");
        assertFalse(MOHApp.musicOn);
        assertFalse(run.destroyed());
    }
}
