import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 5). */
public final class AnimationGroup {
	void setIndex(int i) {}
	void initFrames(int n) {}
	void addFrame(AnimationFrame f) {}
	void setSpriteSet(AudioPlayer p) {}
	void setSound(SoundPlayer s) {}
	void setLooping(boolean b) {}
	void update(int ms) {}
	void draw(Graphics g, int x, int y) {}
	int getCenterX() { return 0; }
	int getCenterY() { return 0; }
	boolean isFinished() { return true; }
}
