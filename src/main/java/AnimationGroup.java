import javax.microedition.lcdui.Graphics;

/**
 * A cut-scene stored in a map: its frames play one after another, each for its duration in ms. A
 * looping group starts again from the first frame; any other stops on the last one and turns
 * finished. The camera follows the first sprite of the current frame.
 */
public final class AnimationGroup {
	private AnimationFrame[] frames;
	private int count;
	private int current;
	// ms spent in the current frame
	private int time;
	private boolean looping;
	private boolean finished;
	private AudioPlayer bank;
	private SoundPlayer sound;

	// The intro holds its group by reference, so the index in the map is not kept.
	void setIndex(int i) {}

	void initFrames(int n) {
		this.frames = new AnimationFrame[n];
	}

	void addFrame(AnimationFrame f) {
		this.frames[this.count++] = f;
	}

	/** Also loads the sprite images the frames draw from: a mission's, not loaded at the intro. */
	void setSpriteSet(AudioPlayer p) {
		this.bank = p;
		for (int i = 0; i < this.count; i++) {
			p.loadSprite(GameCanvas.getInstance().getFileSource(), this.frames[i].resourceId);
		}
	}

	void setSound(SoundPlayer s) {
		this.sound = s;
	}

	void setLooping(boolean b) {
		this.looping = b;
	}

	/**
	 * A frame that runs out passes to the next at time 0 (the rest of the step is dropped). Past
	 * the last one the group starts again when looping, else it stays at the end of the last.
	 */
	void update(int ms) {
		AnimationFrame frame = this.frames[this.current];
		frame.playEvents(this.sound, this.time, this.time + ms);
		this.time += ms;
		if (this.time < frame.duration) {
			return;
		}
		if (this.current + 1 < this.count) {
			this.current++;
			this.time = 0;
		} else if (this.looping) {
			this.current = 0;
			this.time = 0;
		} else {
			this.time = frame.duration;
			this.finished = true;
		}
	}

	/** (x, y) is where the map's pixel (0, 0) lies on the screen. */
	void draw(Graphics g, int x, int y) {
		this.frames[this.current].draw(g, this.bank, x, y, this.time);
	}

	int getCenterX() {
		return this.frames[this.current].getPosition(0, 1, this.time);
	}

	int getCenterY() {
		return this.frames[this.current].getPosition(0, 2, this.time);
	}

	boolean isFinished() {
		return this.finished;
	}
}
