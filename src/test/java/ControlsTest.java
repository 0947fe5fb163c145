import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** One running animation, timed by the bank: animation 134 has 14 frames of 100 ms. */
class ControlsTest {
    static final AudioPlayer bank = new AudioPlayer();

    static {
        ResourceLoader fs = new ResourceLoader("/");
        assertTrue(bank.readMksData(fs) && bank.readMkyData(fs));
    }

    /** Creature fires on frame 13 of 134 and, like Hero, moves on once isRunning turns false. */
    @Test
    void oneShotRunsThroughItsFramesAndStopsOnTheLast() {
        Controls c = bank.createSprite();
        c.play(134, true, false);
        c.advance(250);
        assertEquals(2, c.getFrame());
        c.advance(1100);
        assertEquals(13, c.getFrame());
        assertTrue(c.isRunning());
        c.advance(50);
        assertEquals(13, c.getFrame());
        assertFalse(c.isRunning());
    }

    @Test
    void loopingWrapsAndPlayWithoutRestartKeepsItsPlace() {
        Controls c = bank.createSprite();
        c.play(134, true, true);
        c.advance(1450);
        assertEquals(0, c.getFrame());
        c.advance(100);
        c.play(134, false, true);
        assertEquals(1, c.getFrame());
        assertTrue(c.isRunning());
        c.play(134, true, false);
        assertEquals(0, c.getFrame());
        // Hero's state 2: one frame back from the start is the last frame.
        c.setIndex(c.getFrame() - 1);
        assertEquals(13, c.getFrame());
        assertTrue(c.isRunning());
    }
}
