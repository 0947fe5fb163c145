import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** The sprite bank as the game reads it, and its data against what the callers index. */
class AudioPlayerTest {
    /** Black image with one frame drawn at (x, y); the colour of row 12 at each x in xs. */
    static int[] drawn(AudioPlayer bank, Controls c, int x, int y, int... xs) {
        Image image = Image.createImage(64, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 64, 40);
        bank.drawAnimation(g, c, x, y);
        int[] px = new int[64];
        image.getRGB(px, 0, 64, 0, 12, 64, 1);
        int[] out = new int[xs.length];
        for (int i = 0; i < xs.length; i++) {
            out[i] = px[xs[i]] & 0xffffff;
        }
        return out;
    }

    /** GameCanvas reads the bank and loads the UI group; frames draw only while loaded. */
    @Test
    void framesDrawWhileTheirSpriteIsLoadedAndMirrorAboutTheAnchor() {
        GameRun run = GameRun.start();
        try {
            AudioPlayer bank = run.canvas.getSpriteSet();
            Controls c = bank.createSprite();
            // 59: the soft-key bar's left cap, 6 px right of its anchor (sprite 96, UI group).
            c.play(59, true, true);
            assertTrue(GameRun.waitFor(() -> drawn(bank, c, 20, 10, 22)[0] != 0, 5000));
            int color = drawn(bank, c, 20, 10, 22)[0];
            assertEquals(0, drawn(bank, c, 20, 10, 17)[0]);
            c.setMirrored(true);
            assertArrayEquals(new int[] { 0, color }, drawn(bank, c, 20, 10, 22, 17));
            run.canvas.releaseEvents(0x1000000);
            assertEquals(0, drawn(bank, c, 20, 10, 17)[0]);
            // Hero's slot 5: setAnimationLoaded loads the art of 216 and 142, unloadAnimation frees it.
            c.play(216, true, true);
            bank.setAnimationLoaded(216, true, true);
            assertNotEquals(0, drawn(bank, c, 30, 30, 30)[0]);
            bank.unloadAnimation(216);
            assertEquals(0, drawn(bank, c, 30, 30, 30)[0]);
        } finally {
            run.stop();
        }
    }

    @Test
    void everyAnimationHasTheFramesAndPointsItsCallersRead() {
        AudioPlayer bank = ControlsTest.bank;
        for (int id = 0; id < 700; id++) {
            assertTrue(bank.getFrameWidth(id, 0) > 0, "animation " + id);
        }
        assertTrue(bank.getFrameWidth(134, 13) > 0);
        // getPointCount counts a frame's points; a frame past the last has none.
        assertEquals(0, bank.getPointCount(405, 2));
        assertEquals(3, bank.getPointCount(363, 0));
        assertEquals(8, bank.getPointCount(155, 0));
        for (int slot = 0; slot < 8; slot++) {
            int x = bank.getPointX(155, 0, slot);
            int y = bank.getPointY(155, 0, slot);
            assertTrue(x > 0 && x < bank.getFrameWidth(155, slot), "slot " + slot);
            assertTrue(y > 0 && y < bank.getFrameHeight(155, slot), "slot " + slot);
        }
        // The hero's throw (pose 11) releases from a point on frame 2 of every direction.
        ResourceLoader fs = new ResourceLoader("/");
        for (int dir = 0; dir < 8; dir++) {
            assertNotEquals(0, bank.getPointCount(fs.readTableEntry(11, dir), 2));
        }
    }
}
