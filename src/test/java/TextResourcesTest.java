import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped text, font and weapon resources, read through the game's own code. */
class TextResourcesTest {
    static GameCanvas canvas;

    /** A GameCanvas without its constructor (that needs every other resource), plus fileSource. */
    static GameCanvas bareCanvas() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        GameCanvas c = (GameCanvas) ((sun.misc.Unsafe) f.get(null)).allocateInstance(GameCanvas.class);
        Field fs = GameCanvas.class.getDeclaredField("fileSource");
        fs.setAccessible(true);
        fs.set(c, new ResourceLoader("/"));
        return c;
    }

    @BeforeAll
    static void setUp() throws Exception {
        Emulator.start();
        canvas = bareCanvas();
        canvas.loadLanguage("/lang2.data");
    }

    /** Lengths over 255 bytes take their high byte, so the strings after them start in place. */
    @Test
    void languageFileReadsLongStringsWhole() {
        assertTrue(canvas.getString(40).getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 255);
        assertTrue(canvas.getString(41).startsWith("每个任务"));
    }

    @Test
    void weaponTableGivesHeroItsSixSlots() throws Exception {
        canvas.loadWeaponData(186);
        try (InputStream in = canvas.getFileSource().openResource(186)) {
            assertEquals(ResourceLoader.getImageNameIndex(186), in.readAllBytes().length);
        }
        for (int i = 0; i < 6; ++i) {
            assertEquals(i, canvas.getWeapon(i).getBase());
        }
        // Slot 0: primary, always in the cycle, reloads without end.
        Meter primary = canvas.getWeapon(0);
        assertEquals(0, primary.getRank());
        while (primary.consumeOne() > 0) { }
        primary.regenerate();
        assertEquals(primary.getMax(), primary.getCurrent());
        // Slots 1-3 join the cycle only once picked up; 3 is dropped when empty.
        assertNotEquals(0, canvas.getWeapon(1).getRank());
        assertNotEquals(0, canvas.getWeapon(2).getRank());
        assertEquals(2, canvas.getWeapon(3).getRank());
        // Slot 4 counts up to its max, as Hero.useSlot does; slot 5 starts empty and grows max.
        Meter grenades = canvas.getWeapon(4);
        grenades.setValue(0);
        for (int i = 0; i < 10; ++i) {
            grenades.setValue(grenades.getSumValue() + 1);
        }
        assertEquals(grenades.getMax(), grenades.getSumValue());
        assertFalse(canvas.getWeapon(5).hasValue());
    }

    @Test
    void fontsMeasureEncodedText() {
        ResourceLoader fs = canvas.getFileSource();
        BitmapFont font = BitmapFont.load(fs, 153, 0);
        byte[] press = canvas.encodeText("PRESS 5");
        assertArrayEquals(new byte[] { 47, 49, 36, 50, 50, 10, 5 }, press);
        // Unlisted characters fall back to glyph 0 ('0'); lowercase has its own codes.
        assertArrayEquals(new byte[] { 0, 81, 127 }, canvas.encodeText("~a|"));
        int digit = font.measure(canvas.digitsOf(8), 0, 1);
        assertEquals(3 * digit + 2 * font.getSpacing(), font.measure(canvas.digitsOf(305), 0, 3));
        assertEquals(0, font.measure(press, 3, 0));
        // A minus sign (code -3) and the raw UTF-8 bytes of a Chinese label measure too.
        assertTrue(font.measure(canvas.digitsOf(-5), 0, 2) > digit);
        byte[] label = canvas.getString(68).getBytes();
        assertTrue(font.measure(label, 0, label.length) > 0);
        for (int id = 151; id <= 154; ++id) {
            BitmapFont f = BitmapFont.load(fs, id, 0);
            assertTrue(f.getHeight() > 0 && f.getLineHeight() >= f.getHeight(), "font " + id);
        }
        assertNull(BitmapFont.load(fs, 186, 0));
    }

    @Test
    void fontDrawsAtItsAnchorWithBorder() {
        BitmapFont font = BitmapFont.load(canvas.getFileSource(), 151, 1);
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 40, 20);
        byte[] seven = canvas.digitsOf(7);
        int w = font.measure(seven, 0, 1);
        font.draw(g, seven, 0, 1, 30, 10, Graphics.RIGHT | Graphics.VCENTER);
        int top = 10 - font.getHeight() / 2;
        int[] px = new int[40];
        image.getRGB(px, 0, 40, 0, top + 1, 40, 1);
        assertEquals(0xffffff, px[30 - w] & 0xffffff);
        assertEquals(0, px[30 - w - 1] & 0xffffff);
        assertEquals(0x0000ff, px[30 + 1] & 0xffffff);
        assertEquals(0x0000ff, g.getColor());
    }
}
