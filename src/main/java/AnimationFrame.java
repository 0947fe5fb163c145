/** SKELETON: to be written (issue 5). */
public final class AnimationFrame {
	void setResourceId(short id) {}
	void setValue(short v) {}
	void setActive(boolean b) {}
	void setRepeat(boolean b) {}
	void initRects(int n) {}
	void addRect(short x, short y, short w, short h) {}
	void initSprites(int n) {}
	void addSprite(short anim, short x, short y, short tx, short ty, short speed, short delay, short layer, int mirrored) {}
	void initEvents(int n) {}
	void addEvent(int kind, short a, short b, short c, short d, int e) {}
	void initLinks(byte n) {}
	void addLink(short a, short b) {}
}
