import javax.microedition.lcdui.Graphics;

/**
 * One shot of a cut-scene: the sprites it shows, each gliding from its start to its target, and
 * the sounds it plays. It lasts duration ms. The intro's frames use no rects or links and draw every
 * sprite unmirrored in file order, so those fields and the active and repeat flags are not kept.
 */
public final class AnimationFrame {
	/** The sprite image (an eventTable id) that this frame's animations are drawn from. */
	short resourceId;
	short duration;
	// Seven shorts per sprite: animation id, x, y, target x, target y, speed, delay.
	private short[] sprites;
	private int spriteCount;
	// Two shorts per event: the sound and the frame time it plays at.
	private short[] events;
	private int eventCount;

	void setResourceId(short id) {
		this.resourceId = id;
	}

	void setDuration(short duration) {
		this.duration = duration;
	}

	void setActive(boolean b) {}

	void setRepeat(boolean b) {}

	void initRects(int n) {}

	void addRect(short x, short y, short w, short h) {}

	void initSprites(int n) {
		this.sprites = new short[n * 7];
	}

	void addSprite(short anim, short x, short y, short tx, short ty, short speed, short delay, short layer, int mirrored) {
		int k = this.spriteCount * 7;
		this.sprites[k] = anim;
		this.sprites[k + 1] = x;
		this.sprites[k + 2] = y;
		this.sprites[k + 3] = tx;
		this.sprites[k + 4] = ty;
		this.sprites[k + 5] = speed;
		this.sprites[k + 6] = delay;
		this.spriteCount++;
	}

	void initEvents(int n) {
		this.events = new short[n * 2];
	}

	/** Every event plays sound once the frame's time reaches time (the intro's only kind, 0). */
	void addEvent(int kind, short sound, short time, short c, short d, int e) {
		this.events[this.eventCount * 2] = sound;
		this.events[this.eventCount * 2 + 1] = time;
		this.eventCount++;
	}

	void initLinks(byte n) {}

	void addLink(short a, short b) {}

	/** Plays the sounds of the events whose time lies in [from, to). */
	void playEvents(SoundPlayer sound, int from, int to) {
		for (int i = 0; i < this.eventCount; i++) {
			int at = this.events[i * 2 + 1];
			if (at >= from && at < to) {
				sound.play(this.events[i * 2]);
			}
		}
	}

	/**
	 * Where sprite i is on the given axis (1 = x, 2 = y) at frame time t. It waits delay ms at its
	 * start, then moves speed pixels a second along the longer axis, the other axis in proportion,
	 * and stays at the target. Example: (0, 0) to (100, 50) at speed 100 with delay 500 is at
	 * (50, 25) when t is 1000.
	 */
	int getPosition(int i, int axis, int t) {
		int k = i * 7;
		int from = this.sprites[k + axis];
		int to = this.sprites[k + axis + 2];
		int length = Math.max(Math.abs(this.sprites[k + 3] - this.sprites[k + 1]), Math.abs(this.sprites[k + 4] - this.sprites[k + 2]));
		int moved = this.sprites[k + 5] * (t - this.sprites[k + 6]) / 1000;
		if (moved <= 0) {
			return from;
		}
		if (moved >= length) {
			return to;
		}
		return from + (to - from) * moved / length;
	}

	void draw(Graphics g, AudioPlayer bank, int x, int y, int t) {
		for (int i = 0; i < this.spriteCount; i++) {
			bank.drawFrame(g, this.sprites[i * 7], 0, x + getPosition(i, 1, t), y + getPosition(i, 2, t));
		}
	}
}
