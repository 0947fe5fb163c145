import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds at most two tile maps.
 */
public final class SpriteList {

    private TileMap[] sprites;
    private int count;

    public SpriteList() {
        this.sprites = new TileMap[2];
        for (int i = 0; i < 2; ++i) {
            this.sprites[i] = null;
        }
        this.count = 0;
    }

    public int addSprite(int tileSize, Image sheet) {
        final int findFreeSlot = this.findFreeSlot();
        // Returns -1 when both slots are used.
        if (findFreeSlot < 0 || findFreeSlot >= 2) {
            return -1;
        }
        this.sprites[findFreeSlot] = new TileMap(tileSize, sheet);
        ++this.count;
        return findFreeSlot;
    }

    public void paintAll(final Graphics g) {
        for (int i = 0; i < this.count; ++i) {
            this.paintSprite(g, i);
        }
    }

    public void paintSprite(final Graphics g, final int n) {
        // Slots fill from the lowest free one and only clear() frees them, so indexes below count
        // are always filled.
        if (n < 0 || n >= this.count) {
            return;
        }
        this.sprites[n].paint(g);
    }

    public TileMap getSprite(final int n) {
        if (n < 0 || n >= this.count) {
            return null;
        }
        return this.sprites[n];
    }

    private int findFreeSlot() {
        for (int i = 0; i < 2; ++i) {
            if (this.sprites[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        if (this.sprites.length > 0) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i] = null;
                }
            }
        }
        // Every map reference is dropped before the collector is requested, so old maps can be
        // reclaimed before new ones are made.
        System.gc();
        this.count = 0;
    }
}
