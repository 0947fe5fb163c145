import javax.microedition.lcdui.Graphics;

/**
 * An enemy of a mission, made by GameScreen.addUnit from its pool. A soldier stands, walks its
 * path (clipTop, a map point set) or closes in on the hero (clipRight -2), a tower shoots from
 * its place, and a wall or building only stands until it is destroyed. targetId is the state: 0
 * stands, 1 walks, 2 fires, 3 dies, 4 dead (collected). anchorX is the health.
 */
public final class UnitAgent extends Sprite {

    /**
     * Animation ids by role (soldier, tower, wall or building) and state (stand, walk, fire, die).
     * Towers and buildings go up in the blast that Creature plays (444).
     */
    private static final short[] ANIMATIONS = { 610, 611, 612, 613, 620, 620, 621, 444, 630, 630, 630, 444 };

    /**
     * Health by role, on the scale of the hero's 1000 and of the blasts' push (25 to 2000).
     */
    private static final short[] HEALTH = { 100, 300, 600 };

    /** Sight in pixels: soldiers see as far as Creature's mortar crew (120), towers further. */
    private static final short[] RANGE = { 120, 160 };

    /**
     * Pixels from the hero at which a grenadier's lob lands: the blast (Creature.pushNearby, 1550
     * falling off to 0 at 48 pixels) does under 500 there, half his 1000.
     */
    private static final int MISS = 40;

    private int role;
    private int cooldown;
    private int pathIndex;
    private boolean aggressive;

    /**
     * x, y are 16.16; path is a map point set or -1, area an area index or -1.
     */
    void spawn(int id, int x, int y, int path, int area) {
        this.type = (short) id;
        this.role = isTower() ? 1 : isMobile() ? 0 : 2;
        setPosition(x, y);
        this.clipTop = path;
        this.clipRight = area;
        this.mode = 0;
        this.facing = 0;
        this.pathIndex = 0;
        this.aggressive = this.role != 2;
        this.cooldown = randomizeOffset(2000, 500);
        this.anchorX = HEALTH[this.role];
        final AudioPlayer loader = this.level.getLoader();
        this.animation = loader.createSprite();
        // The hit box is the standing frame's rectangle, so it matches the drawn image.
        final int anim = ANIMATIONS[this.role * 4];
        setHitBox(loader.getFrameX(anim, 0), loader.getFrameY(anim, 0), loader.getFrameWidth(anim, 0), loader.getFrameHeight(anim, 0));
        this.targetId = -1;
        update(0);
        setVisible(true);
        this.active = true;
    }

    void advance(int ms) {
        this.animation.advance(ms);
        this.timer += ms;
        if (this.targetId == 3) {
            // The death plays out, then the unit is collected and leaves play.
            if (!this.animation.isRunning()) {
                update(4);
                this.active = false;
            }
            return;
        }
        // A unit of an area waits while the screen is in another area.
        if (this.clipRight >= 0 && this.clipRight != this.level.getSelectedIndex()) {
            return;
        }
        this.cooldown -= ms;
        if (this.targetId == 2 && this.animation.isRunning()) {
            return;
        }
        final Hero hero = this.level.getPlayer();
        // Sight is a line clear of flag 4 cells and range; a unit that sees the hero stops and
        // turns to him, and fires when aggressive and its cooldown has run out.
        if (this.role != 2 && isWithinRange(hero, RANGE[this.role] << 16) && canSee(hero)) {
            faceTowards(hero.getPosX(), hero.getPosY());
            if (this.aggressive && this.cooldown <= 0) {
                fire(hero);
            } else {
                update(0);
            }
            return;
        }
        if (this.role != 0 || (this.clipTop < 0 && this.clipRight != -2)) {
            update(0);
            return;
        }
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        int goalX = hero.getPosX() >> 16;
        int goalY = hero.getPosY() >> 16;
        if (this.clipTop >= 0) {
            goalX = map.getPointX(this.clipTop, this.pathIndex);
            goalY = map.getPointY(this.clipTop, this.pathIndex);
            // A path is walked round and round.
            if (getPosX() == goalX << 16 && getPosY() == goalY << 16) {
                this.pathIndex = (this.pathIndex + 1) % map.getPointCount(this.clipTop);
                return;
            }
        }
        int toX = goalX;
        int toY = goalY;
        // Straight on while no wall (collision bit 0) lies between; otherwise to the middle of
        // the first tile of the pathfinder's way round, avoiding the tiles other units hold.
        if (!map.isLineClear(goalX << 16, goalY << 16, getPosX(), getPosY(), 1)) {
            map.clearWaypoints();
            final UnitAgent[] units = this.level.getEnemies();
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != this && units[i].isActive()) {
                    map.addWaypoint(map.toTile(units[i].getPosX() >> 16), map.toTile(units[i].getPosY() >> 16));
                }
            }
            final int[] way = map.findPath(map.toTile(getPosX() >> 16), map.toTile(getPosY() >> 16), map.toTile(goalX), map.toTile(goalY));
            if (way.length == 0) {
                update(0);
                return;
            }
            toX = map.toPixel(way[0]) + 8;
            toY = map.toPixel(way[1]) + 8;
        }
        faceTowards(toX << 16, toY << 16);
        // 2500 in 16.16 per ms is about half the hero's walking speed.
        final int step = ms * 2500;
        setPosition(approach(getPosX(), toX << 16, step), approach(getPosY(), toY << 16, step));
        update(1);
    }

    private static int approach(int from, int to, int step) {
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    private void fire(Hero hero) {
        update(2);
        this.cooldown = randomizeOffset(2000, 500);
        if (isProjectileType(this.type)) {
            // Grenadiers lob the hero's own grenade (-3), timed as Hero.startAttack times it (the
            // distance covered in 1000 ms), to land MISS pixels beside where he stands, square to
            // the throw.
            final int dx = hero.getPosX() - getPosX();
            final int dy = hero.getPosY() - getPosY();
            final int d = Math.max(1, FixedMath.hypotenuse(dx, dy) >> 16);
            final int id = this.level.spawnProjectile(-3, getPosX(), getPosY());
            if (id >= 0) {
                this.level.getItem(id).launch((dx - dy / d * MISS) / 1000, (dy + dx / d * MISS) / 1000, 180151, 1000, 40);
            }
            return;
        }
        this.level.getCanvas().getSound().play(this.role == 0 ? 1 : 3);
        // Cover next to the hero on the unit's side (Sprite.canMoveTo) takes the shot.
        if (!hero.canMoveTo(getPosX(), getPosY())) {
            hero.interact(this.role == 0 ? 40 : 60, 0, this);
        }
    }

    void paint(Graphics g) {
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        // The bank's frames face right; facings 3 to 5 point left.
        this.animation.setMirrored(this.facing > 2 && this.facing < 6);
        this.level.getLoader().drawAnimation(g, this.animation, map.getViewX() + (getPosX() >> 16) - (map.getScrollX() >> 16), map.getViewY() + (getPosY() >> 16) - (map.getScrollY() >> 16));
    }

    /**
     * Enters a state and plays its animation, looped for standing and walking; the state held
     * already changes nothing.
     */
    void update(int state) {
        if (this.targetId != state) {
            this.targetId = state;
            this.timer = 0;
            if (state < 4) {
                this.animation.play(ANIMATIONS[this.role * 4 + state], true, state < 2);
            }
        }
    }

    /**
     * Sprite.canMoveTo asks this: a soldier standing still may shelter from a blast behind the
     * cover next to it.
     */
    boolean isMovable() {
        return this.targetId == 0 && this.role == 0;
    }

    /** Down, dying or dead: Creature's type 73 then lets type 72 send the next unit. */
    boolean isBlocking() {
        return this.targetId >= 3;
    }

    boolean isFinished() {
        return this.targetId == 3;
    }

    /** At zero health the death plays; the damage kind makes no difference. */
    void interact(int damage, int kind, Sprite source) {
        if (this.targetId < 3) {
            this.anchorX -= damage;
            if (this.anchorX <= 0) {
                update(3);
                if (this.role != 0) {
                    this.level.getCanvas().getSound().play(6);
                }
            }
        }
    }

    /** Not on its feet in play, so it sets off no mine (Creature types 38 to 40). */
    boolean isCharging() {
        return !this.active || this.targetId >= 3;
    }

    /** Dead after its death played; GameScreen counts the kill when this turns true. */
    boolean isCollected() {
        return this.targetId == 4;
    }

    void setAggressive(boolean b) {
        this.aggressive = b;
    }

    /**
     * Runs the shot cooldown out, so a unit that comes out alerted fires as soon as it sees the
     * hero.
     */
    void clearCooldown() {
        this.cooldown = 0;
    }
}
