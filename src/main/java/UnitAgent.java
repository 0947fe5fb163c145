import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 8). */
public final class UnitAgent extends Sprite {
	void paint(Graphics g) {}
	void update(int code) {}
	boolean isMovable() { return false; }
	boolean isBlocking() { return false; }
	boolean isFinished() { return false; }
	void interact(int code, int delta, Sprite sprite) {}
	boolean isCharging() { return false; }
	boolean isCollected() { return false; }
	void setAggressive(boolean b) {}
	void tickTimers() {}
}
