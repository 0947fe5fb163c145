import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 3). */
public final class AudioPlayer {
	boolean readMksData(ResourceLoader fs) { return true; }
	boolean readMkyData(ResourceLoader fs) { return true; }
	void prepare(ResourceLoader fs) {}
	void loadSprite(ResourceLoader fs, int id) {}
	void unloadSprite(ResourceLoader fs, int id) {}
	void drawFrame(Graphics g, int anim, int frame, int x, int y) {}
	int getFrameWidth(int anim, int frame) { return 0; }
	int getFrameHeight(int anim, int frame) { return 0; }
	int getFrameX(int anim, int frame) { return 0; }
	int getFrameY(int anim, int frame) { return 0; }
	int hasFrame(int anim, int frame) { return 0; }
	int getPointX(int anim, int frame, int point) { return 0; }
	int getPointY(int anim, int frame, int point) { return 0; }
	void applyColor(Graphics g, int index) {}
	Controls createSprite() { return new Controls(); }
	void drawAnimation(Graphics g, Controls c, int x, int y) {}
	void playSound(int id) {}
	void setSoundFlags(int id, boolean a, boolean b) {}
}
