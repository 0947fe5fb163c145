/*
 * Runs the player character as a state machine held in targetId. It also handles movement, health
 * and weapon meters. Each tick, advance counts down a reload in delay, regenerates health in 16.16
 * fixed point, and runs the behaviour of the current state, which often ends by calling update to
 * switch states. update, like most changes of weapon, direction or terrain, calls updatePose and
 * then updateAnimation: the first picks poseIndex and spriteShown, and the second plays the table
 * entry for that pose and targetDir. applyVelocity moves the collision box through the tile map
 * with wall sliding. Meters come from the canvas weapon slots 0 to 5, tracked through primary,
 * secondary and current.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Sprite {

    private int attackX;
    private int attackY;
    /**
     * Health in 16.16 fixed point; anchorX mirrors its whole part and anchorY holds the maximum,
     * so partial regeneration steps accumulate here between whole points.
     */
    private int hpFixed;
    /**
     * Reload countdown in ticks; only values above 0 count as a pending reload, and -1 is written
     * when none is wanted.
     */
    private int delay;
    private int velX;
    private int targetDir;
    private int lastKind;
    private int velY;
    private int attackType;
    /**
     * Ticks left during which health regeneration is suspended; interact sets it to 3000 after a
     * non-fatal hit.
     */
    private int hitPause;
    /**
     * Movement and overlap box in pixels relative to the pixel position, used by applyVelocity,
     * inRange and zone checks, separate from the hit box set in reset.
     */
    private int boxY;
    private int boxX;
    private int boxW;
    private int boxH;

    /**
     * Row of the resource table chosen by updatePose; updateAnimation reads it with targetDir as
     * the column.
     */
    private short poseIndex;
    /**
     * Second animation drawn beneath the main one whenever spriteShown is true, using its own
     * direction and mirroring.
     */
    private Controls sprite;
    private Meter current;
    private Meter primary;
    private Meter secondary;
    /**
     * Snapshot written by saveSlots and copied back by restoreSlots; null until saveSlots runs.
     */
    private Meter savedSecondary;
    private Meter savedCurrent;
    private Meter savedPrimary;

    private boolean airborne;
    private boolean waiting;
    private boolean altPhase;
    private boolean flipped;
    /**
     * Set true at the start of every updatePose and cleared for states 4, 8, 9 and 10 there, and
     * for 5, 6 and 7 in updateAnimation.
     */
    private boolean spriteShown;

    public final int getDirection() {
        // While the overlay is shown the aim direction is reported; otherwise the body facing is.
        return (spriteShown) ? targetDir : facing;
    }

    final int getBoxX() {
        return boxX;
    }

    final int getBoxY() {
        return boxY;
    }

    final int getBoxW() {
        return boxW;
    }

    final int getBoxH() {
        return boxH;
    }


    boolean isWalking()     {
        return targetId == 1;
    }

    boolean isHurt()        {
        return targetId == 5;
    }

    boolean isKnockedDown() {
        // State 5 counts as knocked down only from animation frame 4 onward.
        return (targetId == 5) && (animation.getFrame() >= 4);
    }

    boolean isBlocking()    {
        return targetId == 9;
    }

    boolean isFinished()    {
        return targetId == 8;
    }

    boolean isMovable()     {
        return targetId == 0;
    }

    boolean isCharging()    {
        return targetId == 10;
    }

    final boolean isWaiting() {
        return waiting;
    }

    final Meter getCurrent() {
        return current;
    }

    final Meter getSecondary() {
        return secondary;
    }

    final int getLastKind() {
        return lastKind;
    }

    final boolean isDelayed() {
        return delay > 0;
    }

    final int getDelay() {
        return delay;
    }

    final boolean isFlipped() {
        return flipped;
    }

    final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }


    Hero() {
    }

    /**
     * Builds both animations from the level loader, fixes the collision geometry, clears the saved
     * meter snapshot and then runs resetState for the rest of the state.
     */
    void reset(int unused) {
        AudioPlayer audio = level.getLoader();

        type = 1;
        animation = audio.createSprite();
        sprite = audio.createSprite();

        setDepth(0);

        width = 0;
        // Stored shifted left by 16 like the other fixed-point values in this class.
        super.height = -25 << 16;

        setHitBox(-8, -34, 16, 34);

        boxX = -7;
        boxY = -4;
        boxW = 14;
        boxH = 10;

        savedCurrent = null;

        savedSecondary = null;
        savedPrimary = null;

        resetState();
    }

    /**
     * Restores full health, empty timers, the primary meter at maximum and idle state facing
     * direction 0.
     */
    void resetState() {
        anchorY = 1000;
        anchorX = anchorY;
        // Health starts full: 1000 whole points, so hpFixed is 1000 shifted left by 16.
        hpFixed = anchorX << 16;
        hitPause = 0;

        waiting = false;

        setVisible(true);

        delay = -1;
        altPhase = true;
        airborne = false;
        flipped = true;

        primary = level.getCanvas().getWeapon(0);
        secondary = null;
        current = primary;
        current.resetToMax();

        level.getCanvas().getWeapon(4).setValue(0);

        // Set to -1 first because update returns early when the requested state equals targetId,
        // so update(0) would otherwise change nothing if the old state was 0.
        targetId = -1;
        timer = 0;

        // These only refresh the animation when the value actually changes.
        setFacing((byte)0);
        setTargetDir((byte)0);

        update(0);

        active = true;
    }

    /**
     * Called once per frame with elapsed ticks; the meter bookkeeping runs even while the level is
     * not animating, the rest does not.
     */
    void advance(int ticks) {
        TileMap map = level.getScenes().getSprite(level.getSceneIndex());

        // Taken before advancing so state 4 can detect the moment the animation first reaches
        // frame 2 and spawn exactly one projectile.
        int prevFrame = animation.getFrame();
        animation.advance(ticks);

        if (spriteShown) {
            sprite.advance(ticks);
        }

        timer += ticks;

        // delay counts down a reload. When it runs out, the meter is regenerated and the level's
        // reloading base is set to -1. A value of -1 means no reload is pending, because isDelayed tests >
        // 0.
        if (isDelayed()) {
            delay -= ticks;

            if (delay <= 0) {
                level.setReloading(-1);

                current.regenerate();
                updatePose();
                updateAnimation();

                level.addFlags((byte)16);
            }
        } else if ((targetId == 1) || (targetId == 0)) {

            // An empty meter in state 0 or 1 either starts a reload lasting getBonusCap ticks if
            // it can refill, or is abandoned: a rank-2 meter is dropped and slot 0 becomes both
            // primary and current, any other falls back to primary.
            if (current.getCurrent() <= 0) {
                level.releaseFire();

                if (current.isFull() || (current.getBonus() > 0)) {
                    delay = current.getBonusCap();
                    level.setReloading(current.getBase());

                    updatePose();
                    updateAnimation();

                    level.getCanvas().getSound().play(4);
                } else {
                    lastKind = current.getBase();
                    level.setCooldown();

                    if (lastKind == 2) {
                        level.activate();
                    }

                    if (current.getRank() == 2) {
                        level.dropWeapon(current.getBase());

                        current = level.getCanvas().getWeapon(0);
                        primary = current;
                    } else {
                        current = primary;
                    }
                }

                level.addFlags((byte)56);
            }
        }

        if (!level.isAnimating()) {
            return;
        }

        // Regeneration runs only while alive and below maximum, so a dead hero with hpFixed at or
        // below 0 never recovers here.
        int maxFixed = anchorY << 16;

        if ((hpFixed > 0) && (hpFixed < maxFixed)) {

            if (hitPause > 0) {
                hitPause -= ticks;
            } else {
                // One whole point per 50 ticks: for 25 ticks the step is (25 << 16) / 50 = 32768,
                // half a point, which stays in hpFixed until it adds up.
                int step = (ticks << 16) / 50;
                hpFixed += step;

                if (hpFixed > maxFixed) {
                    hpFixed = maxFixed;
                }

                anchorX = hpFixed >> 16;
            }
        }

        // Any nonzero side hit test forces state 8, except when already in 8 or 9, and skips the
        // rest of the tick.
        if ((targetId != 8) && (targetId != 9) && (level.hitTestSide(getPosX(), getPosY(), null) != 0)) {
            update(8);
            return;
        }

        switch (targetId) {
            case 3:
                // A base-1 meter keeps state 3 visible by replaying its looping table-5 animation
                // once the current one stops.
                if (!animation.isRunning() && (current.getBase() == 1)) {
                    ResourceLoader loader = level.getCanvas().getFileSource();

                    short animId = loader.readTableEntry(5, targetDir);
                    animation.play(animId, true, true);
                }

                // After getLevel ticks in this state: an empty but reloadable meter returns to
                // idle, held fire restarts the timer and, for a total of -1, rewinds the
                // animation, and released fire moves to state 2.
                if (timer > current.getLevel()) {
                    if ((current.getCurrent() <= 0) && (current.getBonusCap() > 0)) {
                        update(0);
                    } else if (level.isFireHeld()) {
                        timer = 0;

                        if (getCurrent().getTotal() == -1) {
                            animation.setIndex(0);
                        }
                    } else {
                        update(2);
                    }
                }
                break;
            case 0:
                // Auto-reload: after more than 3000 idle ticks with a meter below maximum that can
                // refill, the same reload starts as when the meter runs dry.
                if ((timer > 3000) && !isDelayed() && (current.getCurrent() < current.getMax()) &&
                    (current.isFull() || (current.getBonus() > 0))) {
                    delay = current.getBonusCap();
                    level.setReloading(current.getBase());
                    level.addFlags((byte)56);

                    level.getCanvas().getSound().play(4);

                    updatePose();
                    updateAnimation();
                }
                break;
            case 1:
                applyVelocity(ticks);
                break;
            case 2:
                if (timer > 200) {
                    update(0);
                }
                break;
            case 4:
                // Fires on the tick the animation crosses into frame 2 and launches the projectile
                // with the velocity worked out by startAttack.
                if ((prevFrame != 2) && (animation.getFrame() == 2)) {
                    int index = level.spawnProjectile(attackType, attackX, attackY);

                    if (index >= 0) {
                        if (attackType == -6) {
                            level.setCharge(index);
                        }

                        Creature creature = level.getItem(index);

                        creature.launch(velX, velY, 180151, 1000, 40);

                        if (attackType == -20) {
                            if (velX < 0) {
                                creature.getAnimation().setMirrored(true);
                            }

                            creature.setCountdown(level.getCountdown());
                        }

                        if (attackType == -3) {
                            current.consumeOne();
                            level.addFlags((byte)16);
                        }
                    }

                    // Runs whether or not spawnProjectile returned a valid index.
                    if (attackType == -6) {
                        level.removeSprite(level.getSelected());
                    }
                }

                if (!animation.isRunning()) {
                    // Once the animation ends, an attack of type -3 that has used up the meter
                    // switches back to primary through cancelAttack; others just return to idle.
                    if ((attackType == -3) && !current.hasValue()) {
                        cancelAttack();
                    } else {
                        update(0);
                    }
                }
                break;
            case 5:
                if (!animation.isRunning()) {
                    update(0);
                }
                break;
            case 6:
            case 7:
                if (!animation.isRunning()) {
                    // At the end of state 6 a pending reload is finished at once, then delay
                    // becomes 800, so a fresh 800-tick countdown starts on later ticks; state 7
                    // skips both.
                    if (targetId == 6) {
                        if (isDelayed()) {
                            current.regenerate();
                        }

                        delay = 800;
                    }

                    level.getCanvas().getSound().play(5);
                    update(0);
                }
                break;
            case 8:
                if (!animation.isRunning()) {
                    update(9);
                }
                break;
            case 10:
                // The waiting flag set on entering state 10 is cleared after 1000 ticks even if
                // the animation is still running.
                if (waiting && (timer > 1000)) {
                    waiting = false;

                    level.addFlags((byte)127);
                }

                if (!animation.isRunning()) {
                    update(0);
                }
                break;
        }

        // Each map zone holds 7 shorts: x1, y1, x2, y2, and a flag that must be 0. The entry is
        // passed to inRange as an origin plus a width and height.
        if ((targetId == 1) || (targetId == 0)) {
            short[] zones = map.getZones();

            for (int i = 0; i < map.getZoneCount(); ++i) {
                int base = i * 7;

                if (zones[base + 4] == 0) {
                    if (inRange(zones[base], zones[base + 1], zones[base + 2] - zones[base], zones[base + 3] - zones[base + 1])) {
                        level.markZoneEntered(i);
                    }
                }
            }
        }

    }

    /**
     * Moves the box by ticks times a fixed-point speed per axis, so a diagonal covers the full
     * step on both axes: 10 ticks at 4980 give 49800 in x and in y.
     */
    private void applyVelocity(int ticks) {
        int speed = 4980;
        if (airborne) {
            speed = 3735;
        } else if (level.getSelected() != null) {
            speed = 4980;
        }

        int dirX = level.getHorizontalDir();
        int dirY = level.getVerticalDir();

        int step = ticks * speed;

        if ((step > 0) && ((dirX != 0) || (dirY != 0))) {
            TileMap map = level.getScenes().getSprite(level.getSceneIndex());

            int posX = getPosX();
            int posY = getPosY();

            int nextX = posX + step * dirX;
            int nextY = posY + step * dirY;

            // Collision resolution runs only when the box would overlap blocked tiles at the new
            // spot; a free move is accepted as is.
            if (map.isRectBlocked((nextX >> 16) + boxX, (nextY >> 16) + boxY, boxW, boxH, 1)) {
                // While the canvas is locked no resolution runs and the blocked target position is
                // kept.
                if (!level.getCanvas().locked) {
                    int[] hit = new int[2];
                    int nextPx = nextX >> 16;
                    int nextPy = nextY >> 16;

                    // Vertical movement is first stopped at the wall by the sweep, then it may
                    // slide sideways.
                    if (dirX == 0) {
                        map.sweepCollision(hit, posX, nextY, posX, posY, boxX, boxY, boxW, boxH, 1);
                        nextY = hit[1];

                        // When straddling two columns, slide sideways around the blocking corner
                        int span = (map.getTileSize() - boxW);
                        int colLeft = map.toTile(nextPx + boxX - span);
                        int colRight = map.toTile(nextPx + boxX + boxW + span);

                        if (colLeft != colRight) {
                            // rowEdge is the tile row at the leading edge of the box and rowNext
                            // is the row behind it, so A and B are left and right ahead and C and
                            // D are left and right behind.
                            int rowEdge = map.toTile(nextPy + ((dirY < 0) ? boxY : (boxY + boxH)));
                            int rowNext = rowEdge - dirY;

                            boolean cornerA = (map.getFlagsAt(colLeft, rowEdge) & 0x1) != 0;
                            boolean cornerB = (map.getFlagsAt(colRight, rowEdge) & 0x1) != 0;
                            boolean cornerC = (map.getFlagsAt(colLeft, rowNext) & 0x1) != 0;
                            boolean cornerD = (map.getFlagsAt(colRight, rowNext) & 0x1) != 0;

                            int target;

                            // Blocked on both sides stays put, a single blocked corner nudges the
                            // hero one step away from it, and if none decides, the half of the
                            // tile holding the box centre picks the direction.
                            if ((cornerA && cornerB) || (cornerC && cornerD) || (cornerC && cornerB) || (cornerA && cornerD)) {
                                target = posX;
                            } else if (cornerA && !cornerB && !cornerD) {
                                target = nextX + step;
                            } else if (!cornerA && !cornerC && cornerB) {
                                target = nextX - step;
                            } else if (cornerC && !cornerD && !cornerB) {
                                target = nextX + step;
                            } else if (!cornerC && !cornerA && cornerD) {
                                target = nextX - step;
                            } else if ((nextPx + boxX + (boxW >> 1)) % map.getTileSize() < (map.getTileSize() >> 1)) {
                                target = nextX - step;
                            } else {
                                target = nextX + step;
                            }

                            // The slide target is clamped to pixel limits built from the two
                            // sampled columns before a horizontal sweep from posX.
                            int maxX = (map.toPixel(colRight) - boxX + 1) << 16;
                            int minX = (map.toPixel(colLeft) + boxX + boxW) << 16;

                            if (target >= maxX) {
                                target = maxX;
                            } else if (target <= minX) {
                                target = minX;
                            }

                            map.sweepCollision(hit, target, posY, posX, posY, boxX, boxY, boxW, boxH, 1);
                            nextX = hit[0];
                        }
                    } else if (dirY == 0) {
                        // Purely horizontal input mirrors the vertical case with the axes swapped.
                        map.sweepCollision(hit, nextX, posY, posX, posY, boxX, boxY, boxW, boxH, 1);
                        nextX = hit[0];

                        int span = (map.getTileSize() - boxH);
                        int rowTop = map.toTile(nextPy + boxY - span);
                        int rowBottom = map.toTile(nextPy + boxY + boxH + span);

                        if (rowTop != rowBottom) {
                            int colEdge = map.toTile(nextPx + ((dirX < 0) ? boxX : (boxX + boxW)));
                            int colNext = colEdge - dirX;

                            boolean cornerA = (map.getFlagsAt(colEdge, rowTop) & 0x1) != 0;
                            boolean cornerB = (map.getFlagsAt(colEdge, rowBottom) & 0x1) != 0;
                            boolean cornerC = (map.getFlagsAt(colNext, rowTop) & 0x1) != 0;
                            boolean cornerD = (map.getFlagsAt(colNext, rowBottom) & 0x1) != 0;

                            int target;

                            if ((cornerA && cornerB) || (cornerC && cornerD)) {
                                target = posY;
                            } else if (cornerA && !cornerB) {
                                target = nextY + step;
                            } else if (!cornerA && cornerB) {
                                target = nextY - step;
                            } else if (cornerC && !cornerD) {
                                target = nextY + step;
                            } else if (!cornerC && cornerD) {
                                target = nextY - step;
                            } else if ((nextPy + boxY + (boxH >> 1)) % map.getTileSize() < (map.getTileSize() >> 1)) {
                                target = nextY - step;
                            } else {
                                target = nextY + step;
                            }

                            int minY = (map.toPixel(rowTop) + boxY + boxH) << 16;
                            int maxY = (map.toPixel(rowBottom) - boxY + 1) << 16;

                            if (target < minY) {
                                target = minY;
                            } else if (target > maxY) {
                                target = maxY;
                            }

                            map.sweepCollision(hit, posX, target, posX, posY, boxX, boxY, boxW, boxH, 1);
                            nextY = hit[1];
                        }
                    } else {
                        // A diagonal move sweeps both axes together, then tests each axis alone so
                        // a free axis keeps its full step and the hero slides along walls.
                        map.sweepCollision(hit, nextX, nextY, posX, posY, boxX, boxY, boxW, boxH, 1);

                        int hitX = hit[0];
                        int hitY = hit[1];

                        // The y-only test uses the swept x moved back one pixel against dirX, so
                        // touching the wall does not count as blocking.
                        if (!map.isRectBlocked((hitX >> 16) + boxX - dirX, ((posY + step * dirY) >> 16) + boxY, boxW, boxH, 1)) {
                            nextY = posY + step * dirY;
                        } else {
                            map.sweepCollision(hit, posX, hitY, posX, posY, boxX, boxY, boxW, boxH, 1);
                            nextY = hit[1];
                        }

                        if (!map.isRectBlocked(((posX + step * dirX) >> 16) + boxX, (nextY >> 16) + boxY - dirY, boxW, boxH, 1)) {
                            nextX = posX + step * dirX;
                        } else {
                            map.sweepCollision(hit, hitX, posY, posX, posY, boxX, boxY, boxW, boxH, 1);
                            nextX = hit[0];
                        }
                    }
                }
            }

            // A move that would trigger a side hit test is cancelled completely.
            if (level.hitTestSide(nextX, nextY, null) != 0) {
                nextX = posX;
                nextY = posY;
            }

            // Each area has 11 shorts; the first four are the pixel edges that keep the box inside
            // the selected area. With bounds[base] at 0 and boxX at -7, the lowest position is 7,
            // putting the box's left edge at 0, and the -1 keeps the right and bottom edges inside
            // the far bound.
            short[] bounds = map.getAreas();

            int base = level.getSelectedIndex() * 11;

            int minPx = bounds[base    ] - boxX;
            int minPy = bounds[base + 1] - boxY;
            int maxPx = bounds[base + 2] - boxX - boxW - 1;
            int maxPy = bounds[base + 3] - boxY - boxH - 1;

            int newX = Math.max(minPx << 16, Math.min(maxPx << 16, nextX));
            int newY = Math.max(minPy << 16, Math.min(maxPy << 16, nextY));

            // Position and terrain only update when the clamped result differs from the start.
            if ((newX != posX) || (newY != posY)) {
                setPosition(newX, newY);

                updateTerrain();
            }
        }
    }

    void paint(Graphics graphics) {
        TileMap map = level.getScenes().getSprite(level.getSceneIndex());
        AudioPlayer audio = level.getLoader();

        // Screen position is the pixel offset from the scroll, shifted by the view origin.
        int offX = -(map.getScrollX() >> 16) + (getPosX() >> 16);
        int offY = -(map.getScrollY() >> 16) + (getPosY() >> 16);

        // Draws two static frames under the animations, then the overlay sprite, then the main
        // animation on top.
        int spriteX = (map.getViewX() + offX);
        int spriteY = (map.getViewY() + offY);

        if (!isFinished() && !isBlocking())  {
            int bgOffset;

            // The second frame's index depends on airborne movement with a selection, and on
            // flipped.
            if (airborne && ((isMovable() || isWalking())) && (level.getSelected() != null)) {
                bgOffset = (flipped) ? 300 : 328;
            } else {
                bgOffset = (flipped) ? 164 : 500;
            }

            audio.drawFrame(graphics, 640, 0, spriteX, spriteY);
            audio.drawFrame(graphics, bgOffset, 0, spriteX, spriteY);

            // During the first two frames of a type -20 attack, an extra frame is drawn at the
            // animation's first point, and that point is reported to the level, but only when both
            // offsets are nonzero.
            if ((targetId == 4) && (animation.getFrame() < 2) && (attackType == -20)) {
                int ox = 0;
                int oy = 0;

                int animId = animation.getAnimId();
                int frame = animation.getFrame();

                if (audio.getPointCount(animId, frame) != 0) {
                    ox = audio.getPointX(animId, frame, 0);
                    oy = audio.getPointY(animId, frame, 0);
                }


                if ((ox != 0) && (oy != 0)) {
                    int px = (getPosX() >> 16) + ox;
                    int py = (getPosY() >> 16) + oy;

                    audio.drawFrame(graphics, 452, 0, spriteX + ox, spriteY + oy);

                    level.addPoint(px, py, 0);
                }
            }
        }

        if (spriteShown) {
            audio.drawAnimation(graphics, sprite, spriteX, spriteY);
        }

        audio.drawAnimation(graphics, animation, spriteX, spriteY);
    }

    /**
     * Must run after updatePose, because it reads poseIndex, and it writes spriteShown for states
     * 5 to 7 before deciding the overlay.
     */
    void updateAnimation() {
        ResourceLoader loader = level.getCanvas().getFileSource();

        short animId = loader.readTableEntry(poseIndex, targetDir);

        // While a reload is pending, unless the meter's base is 4, the pose always loops
        // regardless of state.
        if (!isDelayed() || (current.getBase() == 4)) {
            boolean loop = true;

            switch (targetId) {
            case 4:
            case 10:
            case 8:
            case 9:
            case 2:
                // One-shot states stop, so that the isRunning checks in advance can end them.
                loop = false;
                break;
            case 6:
            case 7:
            case 5:
                loop = false;
                spriteShown = false;
                break;
            case 3:
                if (current.getBase() != 3) {
                    loop = false;
                }
                break;
            }

            animation.play(animId, true, loop);

            // State 2 steps back one frame and stops looping, holding near the end of the pose.
            if (targetId == 2) {
                animation.setIndex(animation.getFrame() - 1);
                animation.setLooping(false);
            }
        } else {
            animation.play(animId, true, true);
        }

        if (spriteShown) {
            // The difference is not wrapped, so facing 1 with targetDir 5 gives 4 and draws
            // direction 5 mirrored, while facing 0 with targetDir 7 gives 7 and is not mirrored.
            int diff = Math.abs(facing - targetDir);

            int dir = facing;
            boolean mirror = false;

            if ((diff >= 3) && (diff <= 5)) {
                dir = (facing + 4) & 0x7;
                mirror = true;
            }

            sprite.setMirrored(mirror);

            int kind = 0;

            // The overlay row comes from airborne, walking and selection state, with row 0 while
            // airborne and attacking or while the level is active.
            if (airborne && ((targetId == 3) || (targetId == 4) || (targetId == 2) || level.isActive())) {
                kind = 0;
            } else if (airborne) {
                kind = (isWalking()) ? 17 : 16;
            } else if (isWalking()) {
                kind = (level.getSelected() != null) ? 1 : 2;
            }

            short dirFrame = loader.readTableEntry(kind, dir);
            sprite.play(dirFrame, true, true);
        }
    }

    /**
     * A pending reload overrides the state unless the meter's base is 4, choosing pose 20 in the
     * air and 9 on the ground.
     */
    void updatePose() {
        spriteShown = true;

        if (isDelayed() && (current.getBase() != 4)) {
            if (airborne) {
                poseIndex = 20;
            } else {
                poseIndex = 9;
            }
        } else {
            switch (targetId) {
            case 3:
            case 2:
                if (current.getBase() == 1) {
                    poseIndex = (targetId == 2) ? (short)5 : (short)6;
                } else if (current.getBase() == 3) {
                    poseIndex = 8;
                } else {
                    poseIndex = altPhase ? (short)7 : (short)7;
                }
                break;
            case 1:
                if ((current.getBase() == 4) || (current.getBase() == 5)) {
                    if (airborne) {
                        poseIndex = 21;
                    } else {
                        poseIndex = 10;
                    }
                } else if (airborne) {
                    poseIndex = 19;
                } else {
                    poseIndex = (level.getSelected() == null) ? (short)4 : (short)5;
                }
                break;
            case 0:
                if ((current.getBase() == 4) || (current.getBase() == 5)) {
                    if (airborne) {
                        poseIndex = 21;
                    } else {
                        poseIndex = 10;
                    }
                } else if (level.isActive()) {
                    poseIndex = 5;
                } else if (airborne) {
                    poseIndex = 18;
                } else {
                    poseIndex = 3;
                }
                break;
            case 4:
                spriteShown = false;
                poseIndex = 11;
                break;
            case 5:
                poseIndex = 12;
                break;
            case 6:
            case 7:
                poseIndex = 13;
                break;
            case 9:
            case 8:
                spriteShown = false;
                poseIndex = 15;
                break;
            case 10:
                spriteShown = false;
                poseIndex = 14;
                break;
            }
        }
    }

    void update(int state) {
        // State 8 only moves on to 9, and state 9 accepts no change, so only resetState, which
        // writes targetId directly, leaves it.
        if (isBlocking() || (isFinished() && (state != 9))) {
            return;
        }

        // Asking for the current state again does nothing, so the state timer is not reset.
        if (state == targetId) {
            return;
        }

        // Leaving state 10 clears waiting and raises the same flags as advance does when the
        // 1000-tick wait ends.
        switch (targetId) {
        case 10:
            waiting = false;
            level.addFlags((byte)127);
            break;
        }

        switch (state) {
        case 3:
            altPhase = !altPhase;
            break;
        case 10:
            waiting = true;
            level.getCanvas().vibrate();
            break;
        case 8:
            level.getCanvas().getSound().play(0);
            waiting = true;
            break;
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
            break;
        // Unlisted state numbers are ignored entirely and leave targetId, timer and pose
        // unchanged.
        default:
            return;
        }

        targetId = state;
        timer = 0;

        updatePose();
        updateAnimation();
    }

    void setFacing(byte dir) {
        if (facing == dir) {
            return;
        }

        facing = dir;
        updateAnimation();
    }

    void setTargetDir(byte dir) {
        if (targetDir == dir) {
            return;
        }

        targetDir = dir;
        updateAnimation();
    }

    /**
     * Quantises the bearing to the point into one of 8 directions: negative atan2 results are
     * moved into the positive range, half a sector (25736 is half of 51472) is added so the
     * division rounds to the nearest sector, and the result is masked to 0..7.
     */
    void faceToward(int x, int y) {
        int angle = FixedMath.atan2(y - getPosY(), x - getPosX());
        if (angle < 0) {
            angle += 411775;
        }

        setTargetDir((byte)((FixedMath.divide(angle + 25736, 51472) >> 16) & 0x7));
    }

    void faceTarget(Sprite target) {
        if ((target != null) && target.isActive()) {
            faceToward(target.getPosX(), target.getPosY());
        }
    }

    /**
     * Any pending reload is finished at once before switching, and slot 5's two animations are
     * unloaded on leaving it and loaded on arriving.
     */
    void cycleSlot() {
        AudioPlayer audio = level.getLoader();

        if (delay > 0) {
            delay = 0;
            current.regenerate();
        }

        level.releaseFire();

        if (current.getBase() == 5) {
            audio.unloadAnimation(216);
            audio.unloadAnimation(142);
        }

        GameCanvas canvas = level.getCanvas();

        int slot = current.getBase();

        // Slot 5 is locked from the second mission onward, or while a countdown runs.
        boolean locked = (level.getSlot() >= 1) || (level.getCountdown() >= 0);

        Meter meter;

        do {
            // Steps through slots 0..5 starting after the current base, wrapping 5 to 0. It skips
            // empty meters, ranked meters other than primary and secondary, and slot 5 while
            // locked. With no other slot qualifying, it stops back at the current meter.
            slot = (slot + 1) % 6;
            meter = canvas.getWeapon(slot);
        } while ((meter != current) && (!meter.hasValue() || ((meter.getRank() != 0) && (meter != primary) && (meter != secondary)) || ((slot == 5) && locked)));

        // lastKind, setCooldown and activate follow the same switch-away sequence used in advance
        // and cancelAttack.
        if ((meter != null) && (meter != current)) {
            lastKind = current.getBase();
            current = meter;
            level.setCooldown();

            if (lastKind == 2) {
                level.activate();
            }
        }

        if (current.getBase() == 5) {
            audio.setAnimationLoaded(216, true, true);
            audio.setAnimationLoaded(142, true, true);
        }

        // Resetting the idle timer makes auto-reload in advance wait another 3000 ticks after a
        // weapon change.
        if (targetId == 0) {
            timer = 0;
        }

        updatePose();
        updateAnimation();
    }

    /**
     * Drops back to the primary meter and idle, recording the abandoned meter's base in lastKind.
     */
    void cancelAttack() {
        lastKind = current.getBase();
        level.setCooldown();

        if (lastKind == 2) {
            level.activate();
        }

        current = primary;

        update(0);
        level.addFlags((byte)56);
    }

    /**
     * Applies amount damage unless a cursor is active or the hero is attacking, recovering or
     * already hurt; non-positive health ignores the call.
     */
    void interact(int amount, int unused, Sprite target) {
        if (level.getCursor() != null) {
            return;
        }

        if (((targetId == 3) && (current.getBase() == 4)) || (targetId == 4)) {
            return;
        }

        if ((targetId == 5) || (targetId == 6) || (targetId == 7)) {
            return;
        }

        if (hpFixed > 0) {
            level.releaseFire();

            level.hitCount++;
            level.damageTaken += amount;

            // With invincibility on, the hit still counts toward hitCount and damageTaken but
            // health does not drop. At 1000 health, a hit of 300 leaves hpFixed at 700 << 16 and
            // anchorX at 700.
            if (!level.getCanvas().invincible) {
                hpFixed -= amount << 16;
            }

            anchorX = hpFixed >> 16;
            level.addFlags((byte)4);

            // A hit cancels a pending reload by finishing it at once.
            if (isDelayed()) {
                delay = -1;

                current.regenerate();
            }

            // Reaching zero or below ends in state 8; surviving pauses regeneration for 3000 ticks
            // and enters state 10.
            if (hpFixed <= 0) {
                if (current.getBase() == 2) {
                    cancelAttack();
                }

                update(8);
            } else {
                hitPause = 3000;
                update(10);
            }
        }
    }

    void useSlot(int slot) {
        Meter meter = level.getCanvas().getWeapon(slot);

        // Slots other than 4 and 5 refill to maximum; slots 4 and 5 gain one unit, and slot 5 may
        // exceed its maximum: at max 3 and sum 3, next is 4, so both maximum and value become 4.
        if ((slot != 4) && (slot != 5)) {
            meter.resetToMax();
        } else {
            int max = meter.getMax();

            int next = meter.getSumValue() + 1;

            if ((next > max) && (slot == 5)) {
                meter.setCurrentAndMax(next);
            }

            meter.setValue(next);
        }

        // A ranked meter becomes the secondary, and a different previous secondary is passed to
        // dropWeapon. A base-2 secondary leaves primary as current.
        if (meter.getRank() != 0) {
            if ((secondary != null) && (secondary != meter)) {
                level.dropWeapon(secondary.getBase());
            }

            secondary = meter;

            if (secondary.getBase() == 2) {
                current = primary;
            } else {
                current = secondary;
            }
        }

        level.addFlags((byte)24);
    }

    /**
     * Pairs with restoreSlots: copies the three meter references and makes all six meters save
     * their own state.
     */
    void saveSlots() {
        savedCurrent = current;
        savedSecondary = secondary;
        savedPrimary = primary;

        for (int i = 0; i < 6; ++i) {
            level.getCanvas().getWeapon(i).saveState();
        }
    }

    /**
     * Restores the references exactly as saved, so before any saveSlots call since reset they
     * become null.
     */
    void restoreSlots() {
        for (int i = 0; i < 6; ++i) {
            level.getCanvas().getWeapon(i).restoreState();
        }

        current = savedCurrent;
        secondary = savedSecondary;
        primary = savedPrimary;
    }

    /**
     * Raises whole health up to anchorY and rebuilds hpFixed from it, dropping any fractional
     * regeneration: 900 plus 300 clamps to 1000.
     */
    void heal(int amount) {
        anchorX += amount;

        if (anchorX > anchorY) {
            anchorX = anchorY;
        }

        hpFixed = anchorX << 16;
    }

    boolean collidesWith(Sprite target) {
        return inRange((target.getPosX() >> 16) + target.getHitX(), (target.getPosY() >> 16) + target.getHitY(), target.getHitWidth(), target.getHitHeight());
    }

    /**
     * Inclusive rectangle overlap against the movement box, so edges that only touch count. With
     * boxX -7, boxW 14 and pixel x 100, any x from 93 - w to 107 passes horizontally.
     */
    boolean inRange(int x, int y, int w, int h) {
        int ox = getPosX() >> 16;
        int oy = getPosY() >> 16;

        if ((x - (ox + boxX)) < -w) {
            return false;
        } else if ((x - (ox + boxX)) > boxW) {
            return false;
        } else if ((y - (oy + boxY)) < -h) {
            return false;
        } else if ((y - (oy + boxY)) > boxH) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts only attack types -6, -3 and -20, type -3 only with something in the meter, and none
     * while in states 2, 3 or 4; it stores the release point and velocity for advance to use at
     * frame 2.
     */
    void startAttack(int kind, int tx, int ty) {
        if ((kind != -6) && (kind != -3) && (kind != -20)) {
            return;
        } else if ((kind == -3) && (0 >= current.getSumValue())) {
            return;
        }

        if ((targetId == 3) || (targetId == 2) || (targetId == 4)) {
            return;
        }

        ResourceLoader loader = level.getCanvas().getFileSource();
        short id = loader.readTableEntry(11, targetDir);

        int ax = 0;
        int ay = 0;

        AudioPlayer audio = level.getLoader();
        // The release point comes from cell row 2 of pose 11, the row at which advance spawns the
        // projectile.
        if (audio.getPointCount(id, 2) != 0) {
            ax = audio.getPointX(id, 2, 0) << 16;
            // Adds 40 times the sine of 180151, the same two figures advance passes to launch.
            ay = (audio.getPointY(id, 2, 0) << 16) + (40 * FixedMath.sin(180151));
        }

        final int speed = 1000;

        attackType = kind;
        attackX = getPosX() + ax;
        attackY = getPosY() + ay;

        // The offset to the target divided by 1000, the figure also passed to launch: a target 100
        // pixels to the right gives (100 << 16) / 1000 = 6553 per unit.
        velX = (tx - attackX) / speed;
        velY = (ty - attackY) / speed;

        update(4);
    }

    /**
     * Uses one unit of the current meter, plays a sound chosen by its base (1 for bases not
     * listed), enters state 3 and marks an effect point.
     */
    void startSpecial() {
        if (targetId == 3) {
            return;
        }

        current.consumeOne();
        level.addFlags((byte)16);

        int sound = 1;

        switch (current.getBase()) {
            case 0:
                sound = 1;
                break;
            case 1:
                sound = 3;
                break;
            case 2:
                sound = 1;
                break;
            case 3:
                sound = 2;
                break;
        }

        level.getCanvas().getSound().play(sound);

        // update runs first so spawnEffect reads the point from the state-3 animation.
        update(3);
        spawnEffect(0);
    }

    /**
     * Finishes any pending reload and clears delay before applying the command; unlisted commands
     * still count as success and enter state 6.
     */
    void handleCommand(int command) {
        if (isDelayed()) {
            current.regenerate();
        }

        delay = -1;

        boolean success = true;

        switch (command) {
        case -7:
            useSlot(1);
            break;
        case -8:
            useSlot(2);
            break;
        case -9:
            useSlot(3);
            break;
        case -12:
            // Full heal, since anchorY is the maximum.
            heal(anchorY);
            success = false;
            break;
        case -10:
            useSlot(4);
            success = false;
            break;
        case -11:
            useSlot(5);
            success = false;
            break;
        }

        update(success ? 6 : 7);
    }

    /**
     * Reports the first attachment point of the current animation frame to the level with the
     * given kind; frames without points produce nothing.
     */
    void spawnEffect(int kind) {
        int animId = animation.getAnimId();
        int frame = animation.getFrame();

        int dx = 0;
        int dy = 0;

        AudioPlayer audio = level.getLoader();

        if (audio.getPointCount(animId, frame) != 0) {
            dx = audio.getPointX(animId, frame, 0);
            dy = audio.getPointY(animId, frame, 0);

            level.addPoint((getPosX() >> 16) + dx, (getPosY() >> 16) + dy, kind);
        }
    }

    /**
     * A tile with flag 0x20 always counts as ground; otherwise the hero is airborne when
     * getNextStep with mask 0x1A finds a step, and pose and animation refresh only when this
     * changes.
     */
    void updateTerrain() {
        boolean wasAirborne = airborne;

        TileMap map = level.getScenes().getSprite(level.getSceneIndex());
        int tileX = map.toTile(getPosX() >> 16);
        int tileY = map.toTile(getPosY() >> 16);

        if ((map.getFlagsAt(tileX, tileY) & 0x20) != 0) {
            airborne = false;
        } else {
            airborne = map.getNextStep(tileX, tileY, 0x1A) != -1;
        }

        if (airborne != wasAirborne) {
            updatePose();
            updateAnimation();
        }
    }
}
