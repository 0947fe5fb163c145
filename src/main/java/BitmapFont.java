import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 4). */
public final class BitmapFont {
	static BitmapFont load(ResourceLoader fs, int id, int flag) { return new BitmapFont(); }
	void draw(Graphics g, byte[] text, int start, int len, int x, int y, int anchor) {}
	int measure(byte[] text, int start, int len) { return 0; }
	int getSpacing() { return 0; }
	int getHeight() { return 0; }
	int getLineHeight() { return 0; }
}
