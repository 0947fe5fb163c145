/**
 * One running animation of the sprite bank: its id, its frame, the time spent on that frame,
 * and whether it loops and is drawn mirrored. Frame times come from the bank.
 */
public final class Controls {
	private final AudioPlayer bank;
	private int anim;
	private int frame;
	private int time;
	private boolean loop;
	/** Read by AudioPlayer.drawAnimation. */
	boolean mirrored;

	Controls(AudioPlayer bank) {
		this.bank = bank;
	}

	/** Without restart, asking for the animation already set leaves it where it is. */
	void play(int id, boolean restart, boolean loop) {
		if (restart || id != this.anim) {
			this.anim = id;
			this.frame = 0;
			this.time = 0;
		}
		this.loop = loop;
	}

	/** Moves on by ms, past as many frames as that covers. A one-shot stays on its last frame. */
	void advance(int ms) {
		short[] frames = this.bank.anims[this.anim];
		int last = (frames.length >> 1) - 1;
		this.time += ms;
		while (this.time >= frames[(this.frame << 1) + 1] && (this.loop || this.frame < last)) {
			this.time -= frames[(this.frame << 1) + 1];
			this.frame = this.frame < last ? this.frame + 1 : 0;
		}
	}

	int getAnimId() {
		return this.anim;
	}

	int getFrame() {
		return this.frame;
	}

	/** Counts from either end: -1 is the last frame. The frame starts afresh. */
	void setIndex(int i) {
		int count = this.bank.anims[this.anim].length >> 1;
		this.frame = (i + count) % count;
		this.time = 0;
	}

	/** True while a one-shot has time left on its last frame, and always for a looping one. */
	boolean isRunning() {
		short[] frames = this.bank.anims[this.anim];
		return this.loop || this.frame < (frames.length >> 1) - 1
				|| this.time < frames[(this.frame << 1) + 1];
	}

	void setLooping(boolean loop) {
		this.loop = loop;
	}

	void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}
}
