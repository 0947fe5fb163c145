import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of 256 glyphs side by side in one image strip. Glyph codes are those of
 * GameCanvas.encodeText and digitsOf; a byte is taken as unsigned, so any byte string draws.
 */
public final class BitmapFont {
	private int height;
	private int spacing;
	private int lineHeight;
	private byte[] widths = new byte[256];
	/** x of each glyph in the strip. */
	private int[] starts = new int[256];
	private Image strip;
	/** Set by flag 1: each glyph is drawn on a black box one pixel larger all round. */
	private boolean border;

	/**
	 * Resource layout: height, spacing, line height (one byte each), 256 glyph widths, then the
	 * PNG strip. Returns null on a read error.
	 */
	static BitmapFont load(ResourceLoader fs, int id, int flag) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(fs.openResource(id));
			font.height = in.read();
			font.spacing = in.read();
			font.lineHeight = in.read();
			in.readFully(font.widths);
			for (int c = 1; c < 256; ++c) {
				font.starts[c] = font.starts[c - 1] + font.widths[c - 1];
			}
			font.strip = Image.createImage(in);
			in.close();
		} catch (IOException ex) {
			return null;
		}
		font.border = flag != 0;
		return font;
	}

	/** Anchor bits as in Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM, else LEFT/TOP. */
	void draw(Graphics g, byte[] text, int start, int len, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= measure(text, start, len) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= measure(text, start, len);
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 32) != 0) {
			y -= height;
		}
		int color = g.getColor();
		for (int i = start; i < start + len; ++i) {
			int c = text[i] & 0xff;
			if (border) {
				g.setColor(0);
				g.fillRect(x - 1, y - 1, widths[c] + 2, height + 2);
			}
			// Transform 0 is Sprite.TRANS_NONE.
			g.drawRegion(strip, starts[c], 0, widths[c], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += widths[c] + spacing;
		}
		g.setColor(color);
	}

	/** Glyph widths with spacing between glyphs, none after the last: 0 for no glyphs. */
	int measure(byte[] text, int start, int len) {
		int w = len > 0 ? -spacing : 0;
		for (int i = start; i < start + len; ++i) {
			w += widths[text[i] & 0xff] + spacing;
		}
		return w;
	}

	int getSpacing() {
		return spacing;
	}

	int getHeight() {
		return height;
	}

	int getLineHeight() {
		return lineHeight;
	}
}
