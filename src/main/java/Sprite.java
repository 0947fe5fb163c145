/*
 * Base for every object on a level map, holding a 16.16 fixed-point position, a hit box in pixel
 * offsets from that position, a draw-order key and a type number, while subclasses supply
 * painting, updating and interaction. Static predicates sort type numbers into overlapping
 * families, and instance forms apply them to type. Sight, range, visibility and movement queries
 * fetch the current TileMap as level.getScenes().getSprite(level.getSceneIndex()), so setLevel
 * must come before any of them. setDepth and setPosition keep sortKey in step with depth and the
 * pixel Y.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    /**
     * Starts false; no method in this class changes it.
     */
    protected boolean active = false;
    /**
     * Starts at -1, which no type predicate below accepts.
     */
    protected short type = -1;
    protected byte facing = 0;
    /**
     * posX and posY are 16.16 fixed point; each pixel use shifts them right by 16.
     */
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    /**
     * The four clip values start at -1; this class only stores and returns them.
     */
    protected int clipLeft = -1;
    protected int clipTop = -1;
    protected int clipRight = -1;
    protected int clipBottom = -1;
    /**
     * Hit box in whole pixels, offset from the pixel position; isOnScreen and isWithinBox add it
     * to posX >> 16 and posY >> 16.
     */
    protected int hitX;
    protected int hitY;
    protected int hitWidth;
    protected int hitHeight;
    protected int anchorX = 0;
    protected int anchorY = 0;
    protected int targetId = -1;
    protected int mode = 0;
    protected int depth;
    /**
     * depth plus the pixel Y, recomputed by setDepth and setPosition; depth 5 at y 10 gives 15.
     */
    protected int sortKey;
    protected boolean visible;
    /**
     * null until setLevel; each map query dereferences it.
     */
    protected GameScreen level = null;

    protected Controls animation;
    protected int timer;

    final void setLevel(GameScreen aLevel) {
        this.level = aLevel;
    }

    final void setClipBottom(int h) {
        this.clipBottom = h;
    }

    abstract void paint(Graphics g);

    abstract void update(int state);

    abstract boolean isMovable();

    abstract boolean isBlocking();

    abstract boolean isFinished();

    abstract void interact(int code, int delta, Sprite sprite);

    final int getPosX() {
        return this.posX;
    }

    final int getPosY() {
        return this.posY;
    }

    final int getWidth() {
        return this.width;
    }

    final int getHeight() {
        return this.height;
    }

    final int getSortKey() {
        return this.sortKey;
    }

    final int getClipLeft() {
        return this.clipLeft;
    }

    final int getClipTop() {
        return this.clipTop;
    }

    final int getClipRight() {
        return this.clipRight;
    }

    final int getHitX() {
        return this.hitX;
    }

    final int getHitY() {
        return this.hitY;
    }

    final int getHitWidth() {
        return this.hitWidth;
    }

    final int getHitHeight() {
        return this.hitHeight;
    }

    final int getAnchorX() {
        return this.anchorX;
    }

    final int getAnchorY() {
        return this.anchorY;
    }

    final int getType() {
        return this.type;
    }

    final int getTargetId() {
        return this.targetId;
    }

    final int getTimer() {
        return this.timer;
    }

    final int getMode() {
        return this.mode;
    }

    final byte getFacing() {
        return this.facing;
    }

    final boolean isActive() {
        return this.active;
    }

    final boolean isVisible() {
        return this.visible;
    }

    public final boolean isInsideRect(int x1, int y1, int x2, int y2) {
        // Compares the pixel position, not the hit box, with strict bounds, so a sprite exactly on
        // an edge counts as outside.
        return (this.posX >> 16 > x1 && this.posY >> 16 > y1) && (this.posX >> 16 < x2 && this.posY >> 16 < y2);
    }

    final Controls getAnimation() {
        return this.animation;
    }

    final void setType(short aType) {
        this.type = aType;
    }

    final void setClipLeft(int aTile) {
        this.clipLeft = aTile;
    }

    final void setClipTop(int aTile) {
        this.clipTop = aTile;
    }

    final void setClipRight(int aTile) {
        this.clipRight = aTile;
    }

    final void setMode(int aMode) {
        this.mode = aMode;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void setDepth(int n) {
        this.depth = n;
        this.sortKey = this.depth + (this.posY >> 16);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.sortKey = this.depth + (this.posY >> 16);
    }

    public final void setHitBox(int x, int y, int w, int h) {
        this.hitX = x;
        this.hitY = y;
        this.hitWidth = w;
        this.hitHeight = h;
    }

    void setFacing(byte facing) {
        this.facing = facing;
    }

    public static final boolean isProjectileType(final int n) {
        // Types 2, 3 and 5 are also character types.
        return n == 2 || n == 3 || n == 5;
    }

    public static boolean isCombatType(final int n) {
        // Includes every type accepted by isSpecialType, isAttackType, isPickup, isItemType,
        // isRanged and isFinalType, plus 31, 32, -22, -21, 70, 71 and 72.
        return n == 30 || n == 33 || n == 34 || n == 35 || n == 31 || n == 32 || n == 38 || n == 39 || n == 40 || n == -22 || n == -21 || n == 70 || n == 71 || n == 41 || n == 51 || n == 42 || n == 43 || n == 45 || n == 44 || n == 47 || n == 46 || n == 48 || n == 49 || n == 50 || n == 72 || n == 73;
    }

    public static boolean isSpecialType(final int n) {
        // Holds the attack types 30, 33, 34 and 35, the ranged types 38 to 40, and 50.
        return n == 30 || n == 33 || n == 34 || n == 35 || n == 38 || n == 39 || n == 40 || n == 50;
    }

    public static boolean isHazardType(final int n) {
        return n == -7 || n == -8 || n == -9 || n == -10 || n == -11 || n == -12;
    }

    public boolean isHazard() {
        return isHazardType(this.type);
    }

    public boolean isPickup() {
        return this.type == 41 || this.type == 42 || this.type == 51 || this.type == 43;
    }

    public static boolean isItemType(final int n) {
        return n == 45 || n == 44 || n == 47 || n == 46 || n == 48 || n == 49;
    }

    public boolean isRanged() {
        return this.type == 38 || this.type == 39 || this.type == 40;
    }

    public boolean isItem() {
        return isItemType(this.type);
    }

    public static boolean isAttackType(final int n) {
        return n == 30 || n == 33 || n == 34 || n == 35;
    }

    public boolean isAttack() {
        return isAttackType(this.type);
    }

    public boolean isFinalType() {
        return this.type == 73;
    }

    public static final boolean isStatusType(final int n) {
        return n == -18 || n == -19;
    }

    public static boolean isEntityType(final int n) {
        // The character and building sets share no number, and neither shares one with
        // isDeviceType.
        return isCharacterType(n) || isBuildingType(n);
    }

    public static boolean isCharacterType(final int n) {
        return n == 2 || n == 3 || n == 4 || n == 6 || n == 5 || n == 7 || n == 8 || n == 9 || n == 10 || n == 11 || n == 12 || n == 13 || n == 14 || n == 36 || n == 52 || n == 53 || n == 54 || n == 55 || n == 56 || n == 57 || n == 58 || n == 59 || n == 60 || n == 61 || n == 62 || n == 63 || n == 64 || n == 65 || n == 66 || n == 67 || n == 68 || n == 69;
    }

    public static boolean isBuildingType(final int n) {
        return n == 15 || n == 74 || n == 75 || n == 16 || n == 17 || n == 76 || n == 77 || n == 18 || n == 19;
    }

    public static boolean isDeviceType(final int n) {
        return n == 20 || n == 22 || n == 21 || n == 23 || n == 24 || n == 25 || n == 26 || n == 27 || n == 28 || n == 29;
    }

    public boolean isCharacter() {
        return this.hasCharacterType();
    }

    public boolean hasCharacterType() {
        return isCharacterType(this.type);
    }

    public boolean isBuilding() {
        return isBuildingType(this.type);
    }

    public boolean isTower() {
        // Types 12, 13 and 14 all lie inside isCharacterType.
        return this.type == 13 || this.type == 14 || this.type == 12;
    }

    public boolean isWall() {
        return this.type == 36;
    }

    public boolean isDevice() {
        return isDeviceType(this.type);
    }

    public boolean isMobile() {
        // Characters other than the wall type 36 are mobile, as is type 50, which is not a
        // character type.
        return (this.hasCharacterType() && !this.isWall()) || this.type == 50;
    }

    /**
     * The sprite starts visible at the origin with an empty hit box; active and type keep their
     * field values.
     */
    public Sprite() {
        this.visible = true;
        this.depth = 0;
        this.sortKey = 0;
        this.posX = 0;
        this.posY = 0;
        this.width = 0;
        this.height = 0;
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
    }

    boolean canSee(final Sprite sprite) {
        // Unlike isWithinRange, the positions go to isLineClear in 16.16 form, with 4 as the last
        // argument.
        if (this.level.getScenes().getSprite(this.level.getSceneIndex()).isLineClear(this.getPosX(), this.getPosY(), sprite.getPosX(), sprite.getPosY(), 4)) {
            return true;
        }
        return false;
    }

    /**
     * range is 16.16 like the positions and is shifted to pixels.
     */
    boolean isWithinRange(final Sprite sprite, final int range) {
        if (this.level.getScenes().getSprite(this.level.getSceneIndex()).isInRange(this.getPosX() >> 16, this.getPosY() >> 16, sprite.getPosX() >> 16, sprite.getPosY() >> 16, range >> 16)) {
            return true;
        }
        return false;
    }

    boolean isOnScreen() {
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        // The hit box in pixels is tested against the view rectangle, whose origin is the map
        // scroll shifted down from 16.16. Overlap must be strict, so a box that only touches the
        // view edge is off screen.
        final int left = (this.getPosX() >> 16) + this.getHitX();
        final int top = (this.getPosY() >> 16) + this.getHitY();
        final int right = (this.getPosX() >> 16) + this.getHitX() + this.getHitWidth();
        final int bottom = (this.getPosY() >> 16) + this.getHitY() + this.getHitHeight();
        final int viewLeft = map.getScrollX() >> 16;
        final int viewTop = map.getScrollY() >> 16;
        final int viewRight = (map.getScrollX() >> 16) + map.getViewWidth();
        final int viewBottom = (map.getScrollY() >> 16) + map.getViewHeight();
        return right > viewLeft && left < viewRight && bottom > viewTop && top < viewBottom;
    }

    boolean isOnTile() {
        // True when getNextStepAt at the pixel position, with 26, returns anything but -1;
        // isPathClear applies the same test.
        return this.level.getScenes().getSprite(this.level.getSceneIndex()).getNextStepAt(this.getPosX() >> 16, this.getPosY() >> 16, 26) != -1;
    }

    void faceTowards(int targetX, int targetY) {
        // The angle is made non-negative by adding 411775, then offset by 25736, half the 51472
        // sector width, so dividing and keeping the low 3 bits picks the nearest of 8 facings.
        int angle = FixedMath.atan2(targetY - this.getPosY(), targetX - this.getPosX());
        if (angle < 0) {
            angle += 411775;
        }
        setFacing((byte) (FixedMath.divide(angle + 25736, 51472) >> 16 & 7));
    }

    boolean isWithinBox(final int x, final int y, final int w, final int h) {
        final int px = this.getPosX() >> 16;
        final int py = this.getPosY() >> 16;
        final int hitX = this.getHitX();
        final int hitY = this.getHitY();
        final int hitWidth = this.getHitWidth();
        final int hitHeight = this.getHitHeight();
        // True when a w by h box at (x, y) overlaps or touches the hit box in pixels: on each axis
        // x may run from the hit box left minus w to that left plus hitWidth.
        return x - (px + hitX) >= -w && x - (px + hitX) <= hitWidth && y - (py + hitY) >= -h && y - (py + hitY) <= hitHeight;
    }

    boolean canMoveTo(final int toX, final int toY) {
        // A sprite that is not movable may still go on only if its type is 1 and, cast to Hero, it
        // is walking. Type 1 is refused whenever level.isActive() is true; every other case falls
        // through to isPassable.
        if (!this.isMovable()) {
            if (this.getType() != 1) {
                return false;
            }
            if (!((Hero) this).isWalking()) {
                return false;
            }
        }
        if (this.getType() == 1 && this.level.isActive()) {
            return false;
        }
        return this.isPassable(toX, toY);
    }

    boolean isPassable(final int toX, final int toY) {
        return this.isPathClear(toX, toY, this.getPosX(), this.getPosY());
    }

    boolean isPathClear(final int toX, final int toY, final int x, final int y) {
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        final int px = x >> 16;
        final int py = y >> 16;
        final int cellIndex = map.getCellIndex(map.toTile(px), map.toTile(py));
        // x and y are 16.16. The path counts as clear when the current cell lacks flag 0x20,
        // getNextStepAt at the current pixel is not -1, and areAdjacentIndices accepts the current
        // cell together with what traceLine returns for the segment.
        return (map.getFlags(cellIndex) & 0x20) == 0x0 && map.getNextStepAt(px, py, 26) != -1 && map.areAdjacentIndices(cellIndex, map.traceLine(toX, toY, x, y, 26));
    }

    int randomizeOffset(final int base, int spread) {
        // A positive spread is replaced by randomRange(-spread, spread), so base 100 with spread 8
        // becomes 100 plus that call's result; a spread of 0 or less is added unchanged.
        if (spread > 0) {
            spread = this.level.getRandom().randomRange(-spread, spread);
        }
        return base + spread;
    }
}
