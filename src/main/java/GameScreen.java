import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One mission (screen 1). The map's placed sprites are 6 shorts each: type, x and y in pixels, a
 * mode, the point set of a path (clipTop, -1 none) and an area or effect index (clipRight, -1
 * none). Entity types become units, all others creatures. Each area (animation record) holds its
 * bounds in slots 0-3, and area 0 holds the hero's start in slots 4 and 5. A unit whose clipRight
 * is an area index belongs to that area, which is cleared once all such units are gone.
 */
public final class GameScreen extends Scene implements GameConstants {
	/**
	 * One row per mission slot: name string id, map resource id, eventTable group mask, second
	 * string id, tile image resource id.
	 */
	static final int[][] missionTable = new int[][] { { 70, 167, 0x2, 78, 3 },
			{ 71, 168, 0x4, 79, 3 }, { 72, 169, 0x8, 80, 3 }, { 73, 170, 0x10, 81, 3 },
			{ 74, 171, 0x20, 82, 3 }, { 75, 172, 0x40, 83, 3 }, { 76, 173, 0x80, 84, 3 },
			{ 77, 174, 0x100, 85, 3 } };
	/** Crates broken; Creature counts them. */
	int cratesBroken;
	/** Unit id of the last paratrooper, 18 or 19; Creature alternates it. */
	int dropUnitId;
	/** Hits the hero took and their total damage; Hero counts them. */
	int hitCount;
	int damageTaken;

	private final AudioPlayer loader;
	private final UnitAgent[] units = new UnitAgent[UNIT_POOL];
	/** True once a unit slot's end has been counted, so each kill counts once. */
	private final boolean[] counted = new boolean[UNIT_POOL];
	private final Creature[] items = new Creature[ITEM_POOL];
	private final Sprite[] drawList = new Sprite[1 + UNIT_POOL + ITEM_POOL];
	/** Effects to draw on the next paint, 5 ints each: kind, x1, y1, x2, y2 in map pixels. */
	private final int[] effects = new int[EFFECT_MAX * 5];
	private int effectCount;
	/** Objectives that a charge has been thrown at, so they are not offered again. */
	private final Vector removed = new Vector();
	private int slot;
	private int sceneIndex;
	private Hero hero;
	/** The creature in the hero's reach that FIRE acts on, and the unit he aims at. */
	private Creature selected;
	private UnitAgent target;
	/** A sprite the view shows instead of the hero while it plays out; play stops meanwhile. */
	private Sprite selectedActor;
	private Creature charge;
	private int keys;
	private boolean paused;
	private boolean ended;
	private boolean won;
	private int endTime;
	/** Meter base being reloaded, -1 for none. */
	private int reloading = -1;
	private int cooldown;
	private int shotDelay;
	private int shake;
	private int score;
	private int kills;
	private int total;

	GameScreen(GameCanvas canvas, AudioPlayer spriteSet) {
		super(canvas);
		this.loader = spriteSet;
		for (int i = 0; i < UNIT_POOL; ++i) {
			this.units[i] = new UnitAgent();
			this.units[i].setLevel(this);
			this.counted[i] = true;
		}
		for (int i = 0; i < ITEM_POOL; ++i) {
			this.items[i] = new Creature();
			this.items[i].setLevel(this);
		}
	}

	/** Loads the mission of the current slot and places the hero and the map's sprites. */
	protected void update() {
		this.slot = this.canvas.getCurrentSlot();
		final int[] row = missionTable[this.slot];
		this.canvas.preloadEvents(row[2]);
		this.sceneIndex = this.canvas.getStats().addSprite(row[1], this.canvas.getFileSource().loadImage(row[4]));
		final TileMap map = getMap();
		map.setViewport(0, HUD_HEIGHT, this.canvas.getWidth(), this.canvas.getHeight() - 2 * HUD_HEIGHT);
		this.selectedIndex = 0;
		this.hero = new Hero();
		this.hero.setLevel(this);
		this.hero.reset(0);
		final short[] areas = map.getAreas();
		this.hero.setPosition(areas[4] << 16, areas[5] << 16);
		this.hero.saveSlots();
		final short[] s = map.getSprites();
		for (int i = 0; i < map.getSpriteCount(); ++i) {
			final int b = i * 6;
			if (Sprite.isEntityType(s[b])) {
				final UnitAgent unit = addUnit(s[b], s[b + 1] << 16, s[b + 2] << 16, s[b + 4], s[b + 5]);
				if (unit != null) {
					unit.setMode(s[b + 3]);
				}
			} else {
				place(s[b], s[b + 1] << 16, s[b + 2] << 16, s[b + 4], s[b + 5], s[b + 3]);
			}
		}
		this.canvas.setClipRegion(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.canvas.setActions(0, ACTION_MENU);
		follow();
	}

	/**
	 * Pauses in the in-game menu; play resumes when the player closes it. The end message has no
	 * menu: it counts on to mission select once the game resumes.
	 */
	void pause() {
		if (this.ended) {
			return;
		}
		this.paused = true;
		this.canvas.openMenu(1);
	}

	/** The mission stays in its pause menu until the player closes it. */
	void resume() {
	}

	void reset() {
		this.canvas.releaseEvents(missionTable[this.slot][2]);
		this.canvas.getStats().clear();
	}

	/** One tick of play: the hero, units and creatures advance, pickups are taken, the view follows. */
	void tick(int ms) {
		if (this.paused) {
			return;
		}
		if (this.ended) {
			this.endTime -= ms;
			if (this.endTime <= 0) {
				this.canvas.setPendingScreen(0);
			}
			return;
		}
		this.cooldown -= ms;
		this.shotDelay -= ms;
		this.shake -= ms;
		this.hero.advance(ms);
		final boolean play = isAnimating();
		for (int i = 0; i < UNIT_POOL; ++i) {
			final UnitAgent unit = this.units[i];
			if (unit.isActive()) {
				if (play) {
					unit.advance(ms);
				}
			} else if (!this.counted[i]) {
				this.counted[i] = true;
				if (unit.isCollected()) {
					++this.kills;
					this.score += KILL_POINTS;
				}
			}
		}
		for (int i = 0; i < ITEM_POOL; ++i) {
			final Creature c = this.items[i];
			if (!c.isActive()) {
				continue;
			}
			// While the view shows a selected actor, only the types that play such scenes advance.
			if (!play) {
				c.updateIfActive(ms);
				continue;
			}
			c.advance(ms);
			if (c.isActive() && c.isHazard() && (this.hero.isMovable() || this.hero.isWalking()) && this.hero.collidesWith(c)) {
				this.hero.handleCommand(c.getType());
				releaseSprite(c);
			}
		}
		this.selected = findSelected();
		this.target = findTarget();
		if (this.hero.isBlocking()) {
			end(false);
		}
		follow();
	}

	/** Input of one update, keys as GameCanvas.keyToAction maps them and focus a soft-key action. */
	void handleInput(int keys, int focus) {
		this.keys = keys;
		if (this.ended) {
			return;
		}
		if (this.paused) {
			this.canvas.handleMenuKey(keys, focus);
			if (this.canvas.getMenuState() == -1) {
				this.paused = false;
				this.canvas.setActions(0, ACTION_MENU);
			}
			return;
		}
		if (focus == ACTION_MENU) {
			pause();
			return;
		}
		if (!isAnimating()) {
			return;
		}
		final int dx = getHorizontalDir();
		final int dy = getVerticalDir();
		if (this.hero.isMovable() || this.hero.isWalking()) {
			if (dx != 0 || dy != 0) {
				final byte dir = (byte) getMap().getDirection(0, 0, dx, dy);
				this.hero.update(1);
				this.hero.setFacing(dir);
				if (this.target == null) {
					this.hero.setTargetDir(dir);
				}
			} else {
				this.hero.update(0);
			}
		}
		this.hero.faceTarget(this.target);
		if ((keys & KEYS_SWITCH) != 0) {
			this.canvas.clearFlags(KEYS_SWITCH);
			this.hero.cycleSlot();
		}
		if ((keys & KEYS_FIRE) != 0 && this.cooldown <= 0 && this.shotDelay <= 0) {
			fire();
		}
	}

	/**
	 * FIRE acts on the creature in reach (a charge at an objective, a kick at a crate or an opened
	 * barrier), throws a grenade (-3) with a base-4 meter or a -20 with a base-5 one, or else
	 * shoots the aimed unit. A held FIRE keeps an automatic weapon (total -1) shooting.
	 */
	private void fire() {
		final Meter meter = this.hero.getCurrent();
		final int state = this.hero.getTargetId();
		if (state > 3) {
			return;
		}
		if (this.selected != null && state < 2) {
			this.canvas.clearFlags(KEYS_FIRE);
			if (this.selected.isAttack()) {
				this.hero.startAttack(-6, this.selected.getPosX(), this.selected.getPosY());
			} else {
				// The creature breaks when the kick (hero state 5) reaches its knock-down frames.
				this.selected.update(1);
				this.hero.update(5);
			}
			return;
		}
		if (meter.getBase() >= 4) {
			this.canvas.clearFlags(KEYS_FIRE);
			final int kind = meter.getBase() == 4 ? -3 : -20;
			if (kind == -20 && !meter.hasValue()) {
				return;
			}
			if (this.target != null) {
				this.hero.startAttack(kind, this.target.getPosX(), this.target.getPosY());
			} else {
				// 64 pixels ahead in the facing direction.
				final int[] step = { 1, 1, 0, -1, -1, -1, 0, 1 };
				final int f = this.hero.getFacing();
				this.hero.startAttack(kind, this.hero.getPosX() + (step[f] << 22), this.hero.getPosY() + (step[(f + 6) & 7] << 22));
			}
			// Hero spends a grenade as it leaves his hand; a -20 is spent here, once thrown.
			if (kind == -20 && this.hero.getTargetId() == 4) {
				meter.consumeOne();
			}
			return;
		}
		if (meter.getCurrent() <= 0 || this.hero.isDelayed()) {
			return;
		}
		if (state == 3) {
			if (meter.getTotal() != -1) {
				return;
			}
			meter.consumeOne();
			this.hero.spawnEffect(0);
		} else {
			this.hero.startSpecial();
		}
		this.shotDelay = meter.getLevel();
		if (this.target != null) {
			this.target.interact(SHOT_DAMAGE[meter.getBase()], 1, this.hero);
		}
	}

	/** The first creature touching the hero that FIRE can act on. */
	private Creature findSelected() {
		for (int i = 0; i < ITEM_POOL; ++i) {
			final Creature c = this.items[i];
			if (c.isActive() && this.hero.collidesWith(c)) {
				final int state = c.getTargetId();
				if ((c.isAttack() && state < 4 && !this.removed.contains(c)) || (c.isItem() && state == 0)
						|| (c.isPickup() && state == 6)) {
					return c;
				}
			}
		}
		return null;
	}

	/** The nearest living, moving unit on screen in range and in the hero's line of sight. */
	private UnitAgent findTarget() {
		UnitAgent best = null;
		int bestDist = SHOT_RANGE * SHOT_RANGE + 1;
		for (int i = 0; i < UNIT_POOL; ++i) {
			final UnitAgent unit = this.units[i];
			if (unit.isActive() && !unit.isCollected() && unit.isMobile() && unit.isOnScreen() && this.hero.canSee(unit)) {
				final int dx = (unit.getPosX() - this.hero.getPosX()) >> 16;
				final int dy = (unit.getPosY() - this.hero.getPosY()) >> 16;
				if (dx * dx + dy * dy < bestDist) {
					bestDist = dx * dx + dy * dy;
					best = unit;
				}
			}
		}
		return best;
	}

	/** Centres the view on the focus sprite, kept inside the current area's bounds. */
	private void follow() {
		final TileMap map = getMap();
		final Sprite focus = getFocusSprite();
		final short[] areas = map.getAreas();
		final int b = this.selectedIndex * 11;
		final int w = map.getViewWidth();
		final int h = map.getViewHeight();
		final int x = Math.max(areas[b], Math.min(areas[b + 2] - w, (focus.getPosX() >> 16) - (w >> 1)));
		final int y = Math.max(areas[b + 1], Math.min(areas[b + 3] - h, (focus.getPosY() >> 16) - (h >> 1)));
		map.setScrollX(x << 16);
		map.setScrollY(y << 16);
	}

	/** Shows the end message, then returns to screen 0; a cleared mission opens the next slot. */
	private void end(boolean cleared) {
		this.ended = true;
		this.won = cleared;
		this.endTime = END_TIME;
		this.canvas.setActions(0, 0);
		if (cleared) {
			this.canvas.recordHit(this.score, this.kills, this.total);
			this.canvas.lastIndex = 5;
		} else {
			// A failed attempt keeps none of the ammunition it gained or spent.
			this.hero.restoreSlots();
		}
	}

	void paint(Graphics g) {
		final int w = this.canvas.getWidth();
		final int h = this.canvas.getHeight();
		final TileMap map = getMap();
		final int jolt = this.shake > 0 ? this.canvas.randomRange(-2, 2) : 0;
		g.setClip(0, 0, w, h);
		map.setViewport(jolt, HUD_HEIGHT + jolt, w, h - 2 * HUD_HEIGHT);
		map.paint(g);
		g.setClip(0, HUD_HEIGHT, w, h - 2 * HUD_HEIGHT);
		paintSprites(g);
		paintEffects(g, map);
		if (this.charge != null && this.charge.isTiming()) {
			this.charge.paintTimerBar(g);
		}
		g.setClip(0, 0, w, h);
		paintHud(g);
		if (this.paused) {
			this.canvas.drawMenu(g);
		}
		if (this.ended) {
			this.canvas.drawPlainText(g, this.won ? "\u4efb\u52a1\u5b8c\u6210" : "\u4efb\u52a1\u5931\u8d25", w >> 1, h >> 1, 3);
		}
		this.canvas.drawSoftKeys(g);
	}

	/** The hero, active units and visible creatures, in sortKey order so lower ones are behind. */
	private void paintSprites(Graphics g) {
		int n = 0;
		this.drawList[n++] = this.hero;
		for (int i = 0; i < UNIT_POOL; ++i) {
			if (this.units[i].isActive()) {
				this.drawList[n++] = this.units[i];
			}
		}
		for (int i = 0; i < ITEM_POOL; ++i) {
			if (this.items[i].isActive() && this.items[i].isVisible()) {
				this.drawList[n++] = this.items[i];
			}
		}
		for (int i = 1; i < n; ++i) {
			final Sprite s = this.drawList[i];
			int j = i - 1;
			while (j >= 0 && this.drawList[j].getSortKey() > s.getSortKey()) {
				this.drawList[j + 1] = this.drawList[j];
				--j;
			}
			this.drawList[j + 1] = s;
		}
		for (int i = 0; i < n; ++i) {
			this.drawList[i].paint(g);
		}
	}

	/** Draws and drops the effects added since the last paint. */
	private void paintEffects(Graphics g, TileMap map) {
		final int ox = map.getViewX() - (map.getScrollX() >> 16);
		final int oy = map.getViewY() - (map.getScrollY() >> 16);
		for (int i = 0; i < this.effectCount; ++i) {
			final int b = i * 5;
			final int x = ox + this.effects[b + 1];
			final int y = oy + this.effects[b + 2];
			switch (this.effects[b]) {
				case 0:
					g.setColor(0xFFFF80);
					g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
					break;
				case 1:
					g.setColor(0xFFA040);
					g.fillArc(x - 12, y - 12, 24, 24, 0, 360);
					break;
				case 2: {
					// The ring shrinks with the marker stage, 2 down to 0.
					final int r = 4 + (this.effects[b + 3] << 2);
					g.setColor(0xFF0000);
					g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
					break;
				}
				default:
					g.setColor(0xFFFFFF);
					g.drawLine(x, y, ox + this.effects[b + 3], oy + this.effects[b + 4]);
					break;
			}
		}
		this.effectCount = 0;
	}

	/** Health bar, weapon number with its ammunition (hidden while reloading), score. */
	private void paintHud(Graphics g) {
		final int w = this.canvas.getWidth();
		final BitmapFont font = this.canvas.getFont(3);
		this.canvas.drawBars(g, HUD_HEIGHT, HUD_HEIGHT);
		g.setColor(0x600000);
		g.fillRect(4, 6, 60, 8);
		g.setColor(0xFF0000);
		g.fillRect(4, 6, 60 * Math.max(0, this.hero.getAnchorX()) / this.hero.getAnchorY(), 8);
		final Meter meter = this.hero.getCurrent();
		this.canvas.drawBytes(g, this.canvas.digitsOf(meter.getBase() + 1), font, 72, 4, 20);
		if (this.reloading < 0) {
			this.canvas.drawTextBlock(g, new byte[][] { this.canvas.digitsOf(meter.getCurrent()),
					this.canvas.encodeText("/"), this.canvas.digitsOf(meter.getBonus()) }, font, 90, 4, 20);
		}
		this.canvas.drawBytes(g, this.canvas.digitsOf(this.score), font, w - 4, 4, 24);
	}

	private void addEffect(int kind, int x1, int y1, int x2, int y2) {
		if (this.effectCount < EFFECT_MAX) {
			final int b = this.effectCount++ * 5;
			this.effects[b] = kind;
			this.effects[b + 1] = x1;
			this.effects[b + 2] = y1;
			this.effects[b + 3] = x2;
			this.effects[b + 4] = y2;
		}
	}

	/** A flash (kind 0) or a blast (kind 1) at a map pixel. */
	void addPoint(int x, int y, int kind) {
		addEffect(kind, x, y, 0, 0);
	}

	/** The target ring of an incoming shell, stage 2 (large) to 0, at a map pixel. */
	void addMarker(int stage, int x, int y) {
		addEffect(2, x, y, stage, 0);
	}

	/** A launch trail (a mortar shell going up) between two positions in 16.16. */
	void addTrail(int x1, int y1, int x2, int y2) {
		addEffect(3, x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16);
	}

	/** Leaving a base-2 weapon restores what it changed; on this screen it changes nothing. */
	void activate() {
	}

	/** Hero marks HUD parts to redraw; the HUD is drawn whole every frame. */
	void addFlags(byte f) {
	}

	/** Takes a free unit from the pool (null when full) and spawns it. */
	UnitAgent addUnit(int id, int x, int y, int path, int area) {
		for (int i = 0; i < UNIT_POOL; ++i) {
			final UnitAgent unit = this.units[i];
			// A unit whose end is not counted yet is kept until the next tick counts it.
			if (!unit.isActive() && this.counted[i]) {
				unit.setLevel(this);
				unit.spawn(id, x, y, path, area);
				this.counted[i] = false;
				++this.total;
				return unit;
			}
		}
		return null;
	}

	/** A manned emplacement strikes the hero who runs into it. */
	void claimSprite(Creature c) {
		c.update(8);
		this.hero.interact(CLAIM_DAMAGE, 1, c);
	}

	/** Milliseconds left on the planted charge, -1 when none is ticking. */
	int getCountdown() {
		return this.charge != null && this.charge.isTiming() ? CHARGE_FUSE - this.charge.getTimer() : -1;
	}

	/** While a selected actor plays out, the hero can't be hurt. */
	Sprite getCursor() {
		return this.selectedActor;
	}

	UnitAgent[] getEnemies() {
		return this.units;
	}

	/** What the view centres on: the selected actor, or else the hero. */
	Sprite getFocusSprite() {
		return this.selectedActor != null ? this.selectedActor : this.hero;
	}

	int getHorizontalDir() {
		return (this.keys & KEYS_LEFT) != 0 ? -1 : (this.keys & KEYS_RIGHT) != 0 ? 1 : 0;
	}

	int getVerticalDir() {
		return (this.keys & KEYS_UP) != 0 ? -1 : (this.keys & KEYS_DOWN) != 0 ? 1 : 0;
	}

	Creature getItem(int i) {
		return this.items[i];
	}

	Creature[] getItems() {
		return this.items;
	}

	/** The mission slot; from the second mission on Hero keeps slot 5 locked. */
	int getSlot() {
		return this.slot;
	}

	AudioPlayer getLoader() {
		return this.loader;
	}

	Hero getPlayer() {
		return this.hero;
	}

	GameCanvas getRandom() {
		return this.canvas;
	}

	int getSceneIndex() {
		return this.sceneIndex;
	}

	SpriteList getScenes() {
		return this.canvas.getStats();
	}

	Creature getSelected() {
		return this.selected;
	}

	Sprite getSelectedActor() {
		return this.selectedActor;
	}

	void setSelectedActor(Sprite s) {
		this.selectedActor = s;
	}

	int getSelectedIndex() {
		return this.selectedIndex;
	}

	/** Nonzero when the point (16.16) lies under a moving vehicle (type 32), which kills the hero. */
	int hitTestSide(int x, int y, Sprite s) {
		for (int i = 0; i < ITEM_POOL; ++i) {
			final Creature c = this.items[i];
			if (c.isActive() && c.getType() == 32 && c.isWithinBox(x >> 16, y >> 16, 0, 0)) {
				return 1;
			}
		}
		return 0;
	}

	/** The hero has a unit to aim at; he then stands in his aiming pose. */
	boolean isActive() {
		return this.target != null;
	}

	/** Play runs: no selected actor holds the view. */
	boolean isAnimating() {
		return this.selectedActor == null;
	}

	/** FIRE is held: the hero keeps firing. */
	boolean isFireHeld() {
		return (this.keys & KEYS_FIRE) != 0;
	}

	/** Ends a held FIRE; it must be pressed again. */
	void releaseFire() {
		this.keys &= ~KEYS_FIRE;
		this.canvas.clearFlags(KEYS_FIRE);
	}

	boolean overlapsEnemy(short x1, short y1, short x2, short y2) {
		return overlaps(x1, y1, x2, y2, false);
	}

	boolean overlapsProjectile(short x1, short y1, short x2, short y2) {
		return overlaps(x1, y1, x2, y2, true);
	}

	/** A living unit, of a projectile type if asked, strictly inside the pixel rectangle. */
	private boolean overlaps(int x1, int y1, int x2, int y2, boolean projectiles) {
		for (int i = 0; i < UNIT_POOL; ++i) {
			final UnitAgent unit = this.units[i];
			if (unit.isActive() && !unit.isCollected() && (!projectiles || Sprite.isProjectileType(unit.getType()))
					&& unit.isInsideRect(x1, y1, x2, y2)) {
				return true;
			}
		}
		return false;
	}

	/** A placed creature has finished (state 5); each is worth ITEM_POINTS. */
	void registerSprite(Creature c) {
		if (c.getType() > 0) {
			this.score += ITEM_POINTS;
		}
	}

	/** The spawned item i is the planted charge; -1 when it has gone off. */
	void setCharge(int i) {
		this.charge = i < 0 ? null : this.items[i];
	}

	/** Frees a creature back to the pool. */
	void releaseSprite(Creature c) {
		c.setVisible(false);
		c.stop();
	}

	/** An objective with a charge on it, or destroyed, is no longer offered to FIRE. */
	void removeSprite(Creature c) {
		this.removed.addElement(c);
	}

	/** Creature calls removeSprite right after this, which does the job. */
	void removeHitSprite(Creature c) {
	}

	/** A blast shakes the view. */
	void shakeView() {
		this.shake = SHAKE_TIME;
	}

	/** A weapon change: no shot for SWITCH_TIME. */
	void setCooldown() {
		this.cooldown = SWITCH_TIME;
	}

	/** n objectives destroyed. */
	void addObjectiveScore(int n) {
		this.score += OBJECTIVE_POINTS * n;
	}

	/** The meter base being reloaded, -1 when the reload ends. */
	void setReloading(int s) {
		this.reloading = s;
	}

	/**
	 * A ranked weapon the hero gives up drops to the ground: -13, -14 or -15 for bases 1 to 3, the
	 * look of pickups -7 to -9 without their use.
	 */
	void dropWeapon(int base) {
		spawnDrop(-12 - base, this.hero.getPosX(), this.hero.getPosY());
	}

	/** Spawns a creature from the pool; returns its index, or -1 when the pool is full. */
	int spawnProjectile(int type, int x, int y) {
		return place(type, x, y, -1, -1, 0);
	}

	private int place(int type, int x, int y, int path, int area, int mode) {
		for (int i = 0; i < ITEM_POOL; ++i) {
			final Creature c = this.items[i];
			if (!c.isActive()) {
				c.setPosition(x, y);
				c.setClipTop(path);
				c.setClipRight(area);
				c.setMode(mode);
				c.configure(type);
				return i;
			}
		}
		return -1;
	}

	/** The hero entered trigger zone i: it is marked, so Hero reports it once. */
	void markZoneEntered(int i) {
		getMap().getZones()[i * 7 + 4] = 1;
	}

	/** Drops a creature that pops up; a pickup then lies for 20 s (Creature's state 3 to 0). */
	void spawnDrop(int type, int x, int y) {
		final int i = spawnProjectile(type, x, y);
		if (i >= 0) {
			this.items[i].launch(0, 0, 180151, 500, 16);
		}
	}

	/** Steps to the next area once no living unit belongs to this one; the last completes the mission. */
	void updateStage() {
		for (int i = 0; i < UNIT_POOL; ++i) {
			if (this.units[i].isActive() && this.units[i].getClipRight() == this.selectedIndex) {
				return;
			}
		}
		// Several creatures may call this in one tick; the mission ends once.
		if (this.selectedIndex + 1 < getMap().getAreaCount()) {
			++this.selectedIndex;
		} else if (!this.ended) {
			end(true);
		}
	}

	private TileMap getMap() {
		return this.canvas.getStats().getSprite(this.sceneIndex);
	}
}
