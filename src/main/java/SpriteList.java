/*
 * Holds at most two TileMaps in fixed slots, returning the slot index from addSprite, painting
 * them in slot order and dropping them all at once in clear.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteList {

    private TileMap[] maps;
    private int count;

    public SpriteList() {
        this.maps = new TileMap[2];
        for (int i = 0; i < 2; ++i) {
            this.maps[i] = null;
        }
        this.count = 0;
    }

    public int addSprite(int mapId, Image sheet) {
        final int slot = this.findFreeSlot();
        // Returns -1 once both slots are full; only clear empties slots, so they fill as 0 then 1.
        if (slot < 0 || slot >= 2) {
            return -1;
        }
        this.maps[slot] = new TileMap(mapId, sheet);
        ++this.count;
        return slot;
    }

    public void paintAll(final Graphics g) {
        for (int i = 0; i < this.count; ++i) {
            this.paintSprite(g, i);
        }
    }

    public void paintSprite(final Graphics g, final int n) {
        // Indices are checked against count, which matches the filled slots because they fill in
        // order.
        if (n < 0 || n >= this.count) {
            return;
        }
        this.maps[n].paint(g);
    }

    public TileMap getSprite(final int n) {
        if (n < 0 || n >= this.count) {
            return null;
        }
        return this.maps[n];
    }

    private int findFreeSlot() {
        for (int i = 0; i < 2; ++i) {
            if (this.maps[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        if (this.maps.length > 0) {
            for (int i = 0; i < this.maps.length; ++i) {
                if (this.maps[i] != null) {
                    this.maps[i] = null;
                }
            }
        }
        // All maps are dropped and a collection requested before count returns to 0.
        System.gc();
        this.count = 0;
    }
}
