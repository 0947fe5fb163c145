/** SKELETON: to be written (issue 3). */
public final class Controls {
	void play(int id, boolean restart, boolean loop) {}
	void advance(int ms) {}
	int getAnimId() { return 0; }
	int getFrame() { return 0; }
	int getIndex() { return 0; }
	void setIndex(int i) {}
	boolean isRunning() { return false; }
	void setLooping(boolean b) {}
	void setMirrored(boolean b) {}
}
