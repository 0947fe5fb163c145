import javax.microedition.lcdui.Graphics;

/** SKELETON: to be written (issue 7). */
public final class GameScreen extends Scene {
	/**
	 * One row per mission slot: name string id, map resource id, eventTable group mask, second
	 * string id, tile image resource id.
	 */
	static final int[][] characterTable = new int[][] { { 70, 167, 0x2, 78, 3 },
			{ 71, 168, 0x4, 79, 3 }, { 72, 169, 0x8, 80, 3 }, { 73, 170, 0x10, 81, 3 },
			{ 74, 171, 0x20, 82, 3 }, { 75, 172, 0x40, 83, 3 }, { 76, 173, 0x80, 84, 3 },
			{ 77, 174, 0x100, 85, 3 } };
	int countdownField;
	int currentMenu;
	int hitCount;
	int itemsCollected;

	GameScreen(GameCanvas canvas, AudioPlayer spriteSet) { super(canvas); }
	protected void update() {}
	void enter() {}
	void exit() {}
	void reset() {}
	void paint(Graphics g) {}
	void handleKey(int keyCode) {}
	void handlePointer(int x, int y) {}

	void activate() {}
	void addFlags(byte f) {}
	void addMarker(int a, int x, int y) {}
	void addPoint(int x, int y, int kind) {}
	void addTrail(int x1, int y1, int x2, int y2) {}
	UnitAgent addUnit(int id, int x, int y, int path, int area) { return null; }
	void claimSprite(Creature c) {}
	GameCanvas getCanvas() { return canvas; }
	int getCountdown() { return -1; }
	Sprite getCursor() { return null; }
	UnitAgent[] getEnemies() { return new UnitAgent[0]; }
	Sprite getFocusSprite() { return null; }
	int getHorizontalDir() { return 0; }
	Creature getItem(int i) { return null; }
	Creature[] getItems() { return new Creature[0]; }
	int getLevel() { return 0; }
	AudioPlayer getLoader() { return canvas.getSpriteSet(); }
	Hero getPlayer() { return null; }
	GameCanvas getRandom() { return canvas; }
	int getSceneIndex() { return 0; }
	SpriteList getScenes() { return canvas.getStats(); }
	Creature getSelected() { return null; }
	Sprite getSelectedActor() { return null; }
	int getSelectedIndex() { return 0; }
	int getVerticalDir() { return 0; }
	int hitTestSide(int x, int y, Sprite s) { return 0; }
	boolean isActive() { return false; }
	boolean isAnimating() { return false; }
	boolean isIdle() { return false; }
	boolean overlapsEnemy(short x1, short y1, short x2, short y2) { return false; }
	boolean overlapsProjectile(short x1, short y1, short x2, short y2) { return false; }
	void registerSprite(Creature c) {}
	void releaseActor(int i) {}
	void releaseSprite(Creature c) {}
	void removeHitSprite(Creature c) {}
	void removeSprite(Creature c) {}
	void resetIdle() {}
	void resetScore() {}
	void setCooldown() {}
	void setCursor(int c) {}
	void setPhase(int p) {}
	void setSelectedActor(Sprite s) {}
	void setState(int s) {}
	void spawnEffect(int e) {}
	int spawnProjectile(int type, int x, int y) { return -1; }
	void updateItems(int i) {}
	void updateProjectile(int type, int x, int y) {}
	void updateStage() {}
}
