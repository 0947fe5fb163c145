import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The main menu of GameMenuScreen played by keys on a started MIDlet. The tests share one run at
 * the menu; the options test restarts it, and the exit and the mission start end their runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The left soft key; the right one (-7) takes back, no and exit on these screens. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    private GameRun run;

    @BeforeAll
    void start() {
        GameRun.clearRecordStores();
        run = GameRun.startAtMenu();
    }

    @AfterAll
    void end() {
        run.stop();
        GameRun.clearRecordStores();
    }

    /** Waits for the tick that changed the screen or state to end, then for its fade to end. */
    private void settle() {
        run.ticks(2);
        assertTrue(GameRun.waitFor(() -> !run.canvas.isFading(), 2000), "the fade does not end");
    }

    /** A key for one tick, then one more tick so the screen has handled it. */
    private void press(int keyCode) {
        run.press(keyCode);
        run.ticks(2);
    }

    /** A field of the canvas's current screen. */
    private Object menu(String name) {
        return GameRun.field(GameRun.field(run.canvas, "screen"), name);
    }

    /** Moves the main menu's focus down to the item at this index and chooses it with FIRE. */
    private void choose(int item) {
        assertEquals((byte) 1, menu("state"), "not at the main menu");
        for (int moves = 0; moves < 5 && !menu("selection").equals(item); moves++) {
            press(DOWN);
        }
        assertEquals(item, menu("selection"));
        press(FIRE);
    }

    /** RIGHT turns pages up to the last and no further, LEFT turns one back. */
    private void turnPages(Object pages) {
        byte count = (Byte) GameRun.field(pages, "pageCount");
        assertTrue(count > 1, "one page only");
        assertEquals((byte) 0, GameRun.field(pages, "pageIndex"));
        for (int page = 1; page <= count; page++) {
            press(RIGHT);
            assertEquals((byte) Math.min(page, count - 1), GameRun.field(pages, "pageIndex"));
        }
        press(LEFT);
        assertEquals((byte) (count - 2), GameRun.field(pages, "pageIndex"));
    }

    /** UP and DOWN move the main menu's focus, wrapping between the first and the last item. */
    @Test
    @Order(1)
    void upAndDownMoveTheMainMenuFocusAndWrap() {
        assertEquals(0, menu("selection"));
        press(UP);
        assertEquals(4, menu("selection"));
        press(DOWN);
        assertEquals(0, menu("selection"));
        press(DOWN);
        assertEquals(1, menu("selection"));
        press(UP);
        assertEquals(0, menu("selection"));
    }

    /** Help (a topic of its list) and about turn their pages, and back leads to the main menu. */
    @Test
    @Order(2)
    void helpAndAboutTurnPagesAndBackReturnsToTheMenu() {
        choose(2);
        assertEquals(3, run.canvas.getMenuState());
        press(DOWN);
        press(FIRE);
        assertEquals(4, run.canvas.getMenuState());
        turnPages(run.canvas);
        press(RIGHT_SOFT);
        assertEquals(3, run.canvas.getMenuState());
        press(RIGHT_SOFT);
        assertEquals((byte) 1, menu("state"));

        choose(3);
        assertEquals((byte) 3, menu("state"));
        turnPages(GameRun.field(run.canvas, "screen"));
        press(CLEAR);
        assertEquals((byte) 1, menu("state"));
    }

    /** Sound off stops the menu music and keeps key sounds silent; vibrate runs when turned on. */
    @Test
    @Order(3)
    void soundPlaysAndVibrateRunsOnlyWhenEnabled() {
        SoundPlayer sound = run.canvas.getSound();
        assertTrue(sound.isPlaying(8), "no menu music");
        choose(1);
        press(DOWN);
        press(FIRE);
        assertFalse(sound.isEnabled());
        assertFalse(sound.isPlaying(8), "the menu music plays on");
        Device device = DeviceFactory.getDevice();
        Device counting = spy(device);
        DeviceFactory.setDevice(counting);
        try {
            press(DOWN);
            press(FIRE);
            verify(counting, never()).vibrate(anyInt());
            assertFalse(sound.isPlaying(7), "a key sound played with sound off");
            press(FIRE);
            verify(counting).vibrate(400);
        } finally {
            DeviceFactory.setDevice(device);
        }
        press(UP);
        press(FIRE);
        assertTrue(sound.isEnabled());
        assertTrue(sound.isPlaying(7), "no key sound with sound on");
        press(RIGHT_SOFT);
        assertEquals((byte) 1, menu("state"));
    }

    /** Vibrate and music set by keys are read back after a restart; sound is not stored. */
    @Test
    @Order(4)
    void optionsSetByKeysAreReadBackAfterARestart() {
        // Rows: back, sound, vibrate, music. RIGHT and LEFT flip a row as FIRE does.
        choose(1);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(LEFT);
        assertFalse(run.canvas.getSound().isEnabled());
        assertEquals(false, GameRun.field(run.canvas, "vibrateEnabled"));
        assertTrue(run.canvas.isMusicEnabled());
        press(RIGHT_SOFT);

        run = GameRun.startAtMenu();
        assertEquals(false, GameRun.field(run.canvas, "vibrateEnabled"));
        assertTrue(run.canvas.isMusicEnabled());
        assertTrue(run.canvas.getSound().isEnabled(), "sound is on at every start");
    }

    /** Exit, by its item or by the soft key, asks first: no returns to the menu, yes ends the MIDlet. */
    @Test
    @Order(5)
    void exitAsksAndOnlyYesEndsTheMidlet() {
        choose(4);
        assertEquals((byte) 6, menu("state"));
        press(RIGHT_SOFT);
        assertEquals((byte) 1, menu("state"));
        assertFalse(run.destroyed());
        press(RIGHT_SOFT);
        assertEquals((byte) 6, menu("state"));
        run.press(LEFT_SOFT);
        assertTrue(GameRun.waitFor(run::destroyed, 2000), "the game did not exit");
    }

    /** On a fresh record store only mission 1 is open: moving is refused and FIRE starts it. */
    @Test
    @Order(6)
    void missionSelectOffersOnlyOpenedSlotsAndFireStartsTheMission() {
        run = GameRun.startAtMenu();
        assertEquals(0, run.canvas.getMaxSlot());
        choose(0);
        assertTrue(GameRun.waitFor(() -> menu("state").equals((byte) 5), 3000), "no mission select");
        settle();
        assertEquals(0, menu("slot"));
        press(DOWN);
        assertEquals(0, menu("slot"));
        press(UP);
        assertEquals(0, menu("slot"));
        press(FIRE);
        // State 8 hands on to the mission only once its fade-out has ended.
        assertTrue(GameRun.waitFor(() -> menu("state").equals((byte) 8), 3000), "no state 8");
        run.ticks(1);
        assertTrue(GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, "the fade-out is cut short");
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameScreen, 5000), "no mission");
        assertEquals(0, menu("slot"));
    }
}
