import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite bank. An animation id (0 to 699) names a list of frames, each a cell and the time
 * it shows in ms. A cell is a region of one sprite image (a resource id), its offset from the
 * point it is drawn at, and points of its own (a hand, a muzzle, the mission positions of the
 * mission-select map). A cell whose sprite image isn't loaded draws nothing.
 */
public final class AudioPlayer {
	/** Per cell: { sprite id, region x, y, width, height, offset x, y, then x, y per point }. */
	private short[][] cells;
	/** Per animation id: { cell, ms } per frame. All ids of a range share one array. */
	final short[][] anims = new short[LoaderConstants.BANK_ANIM_COUNT][];
	private final Image[] images = new Image[LoaderConstants.BANK_SPRITE_COUNT];
	private int[] colors;
	/** Kept for setAnimationLoaded, which loads images without being given a loader. */
	private ResourceLoader fs;

	boolean readMksData(ResourceLoader fs) {
		try {
			DataInputStream in = new DataInputStream(fs.openResource(LoaderConstants.BANK_CELLS));
			this.cells = new short[in.readUnsignedShort()][];
			for (int i = 0; i < this.cells.length; i++) {
				int sprite = in.readUnsignedByte();
				short[] cell = new short[7 + (in.readUnsignedByte() << 1)];
				cell[0] = (short) sprite;
				for (int j = 1; j < cell.length; j++) {
					cell[j] = in.readShort();
				}
				this.cells[i] = cell;
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	boolean readMkyData(ResourceLoader fs) {
		try {
			DataInputStream in = new DataInputStream(fs.openResource(LoaderConstants.BANK_ANIMS));
			short[][] lists = new short[in.readUnsignedByte()][];
			for (int i = 0; i < lists.length; i++) {
				lists[i] = new short[in.readUnsignedByte() << 1];
				for (int j = 0; j < lists[i].length; j++) {
					lists[i][j] = in.readShort();
				}
			}
			// Each range gives ids first..last one list; a later range overrides an earlier one,
			// so the file sets defaults for wide ranges first and single ids after.
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				int first = in.readShort();
				int last = in.readShort();
				short[] list = lists[in.readUnsignedByte()];
				for (int id = first; id <= last; id++) {
					this.anims[id] = list;
				}
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void prepare(ResourceLoader fs) {
		this.fs = fs;
		try {
			DataInputStream in = new DataInputStream(fs.openResource(LoaderConstants.BANK_COLORS));
			this.colors = new int[in.readUnsignedByte()];
			for (int i = 0; i < this.colors.length; i++) {
				this.colors[i] = in.readInt();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Error reading the sprite bank's colours");
		}
	}

	/** Loading a sprite that is already loaded keeps its image. */
	void loadSprite(ResourceLoader fs, int id) {
		if (this.images[id] == null) {
			this.images[id] = fs.loadImage(id);
		}
	}

	void unloadSprite(ResourceLoader fs, int id) {
		this.images[id] = null;
	}

	/** The cell of a frame, or null past the animation's last frame. */
	private short[] cell(int anim, int frame) {
		short[] frames = this.anims[anim];
		return frame < frames.length >> 1 ? this.cells[frames[frame << 1]] : null;
	}

	void drawFrame(Graphics g, int anim, int frame, int x, int y) {
		draw(g, anim, frame, x, y, false);
	}

	void drawAnimation(Graphics g, Controls c, int x, int y) {
		draw(g, c.getAnimId(), c.getFrame(), x, y, c.mirrored);
	}

	private void draw(Graphics g, int anim, int frame, int x, int y, boolean mirrored) {
		short[] c = cell(anim, frame);
		if (c == null || this.images[c[0]] == null) {
			return;
		}
		// A mirrored cell flips about the point it is drawn at: offset x becomes -(x + width).
		// Transforms 2 and 0 are lcdui.game.Sprite's TRANS_MIRROR and TRANS_NONE.
		int ox = mirrored ? -c[5] - c[3] : c[5];
		g.drawRegion(this.images[c[0]], c[1], c[2], c[3], c[4], mirrored ? 2 : 0, x + ox, y + c[6],
				Graphics.TOP | Graphics.LEFT);
	}

	int getFrameWidth(int anim, int frame) {
		return cell(anim, frame)[3];
	}

	int getFrameHeight(int anim, int frame) {
		return cell(anim, frame)[4];
	}

	/** The frame's left edge, from the point it is drawn at; Creature takes it as a hit box. */
	int getFrameX(int anim, int frame) {
		return cell(anim, frame)[5];
	}

	int getFrameY(int anim, int frame) {
		return cell(anim, frame)[6];
	}

	/** The number of points the frame holds, 0 also for a frame the animation doesn't have. */
	int getPointCount(int anim, int frame) {
		short[] c = cell(anim, frame);
		return c == null ? 0 : c.length - 7 >> 1;
	}

	int getPointX(int anim, int frame, int point) {
		return cell(anim, frame)[7 + (point << 1)];
	}

	int getPointY(int anim, int frame, int point) {
		return cell(anim, frame)[8 + (point << 1)];
	}

	void applyColor(Graphics g, int index) {
		g.setColor(this.colors[index]);
	}

	Controls createSprite() {
		return new Controls(this);
	}

	/**
	 * Frees the images of animation anim. Hero calls it for 216 and 142, the art of weapon slot 5
	 * (sprite 142, whose eventTable group no mission loads), when it puts that weapon away.
	 */
	void unloadAnimation(int anim) {
		hold(anim, false);
	}

	/**
	 * Loads the images of animation anim when load is set: Hero taking up weapon slot 5. Hero
	 * passes true for the second flag too, which asks nothing more of this bank.
	 */
	void setAnimationLoaded(int anim, boolean load, boolean unused) {
		hold(anim, load);
	}

	private void hold(int anim, boolean load) {
		short[] frames = this.anims[anim];
		for (int i = 0; i < frames.length; i += 2) {
			int sprite = this.cells[frames[i]][0];
			if (load) {
				loadSprite(this.fs, sprite);
			} else {
				unloadSprite(this.fs, sprite);
			}
		}
	}
}
