/*
 * Drives the per-tick behaviour of non-hero game objects, chosen by a numeric type code.
 * configure(type) resets every field of this class and then sets the animation, hit box, depth and
 * any linked units for that type. advance(dt) first runs the shared steps: the countdown,
 * velocity, the launch() arc and the moveTo() blend. It then runs a branch for the type, and state
 * changes go through update(state), which runs one entry action and zeroes timer. An expired
 * countdown calls onCountdownEnd() and a finished arc calls onDecayEnd(). pushNearby() hands a
 * distance-scaled push to the player, enemies and special items through their interact(), and
 * paint() and paintTimerBar() draw the object raised by lift, its shadow and a countdown panel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Besides its own fields, it relies on inherited targetId as the current state code and timer as
 * the milliseconds spent in that state: update() zeroes timer on each change, and advance() adds
 * dt to it.
 */
class Creature extends Sprite {

    /**
     * Milliseconds left until onCountdownEnd(); advance() counts down only a positive value, so -1
     * and 0 both mean no countdown is running.
     */
    private int countdown;
    /**
     * Progress and length in ms of a moveTo() blend; duration 0 means no move is in progress.
     */
    private int elapsed;
    private int duration;

    /**
     * Height above the ground in 16.16 pixels, while maxLift is in whole pixels; paint() raises
     * the sprite by lift >> 16 and sizes the shadow against maxLift.
     */
    private int lift;
    private int maxLift;

    /**
     * Added times dt to the position on each tick, so these are 16.16 units per millisecond.
     */
    private int velX;
    private int velY;

    /**
     * While positive, remaining falls by decayStep per ms and drives lift through FixedMath.sin;
     * when it reaches zero, onDecayEnd() runs.
     */
    private int remaining;
    private int decayStep;

    /**
     * End point for moveTo() and launch(); type 31 also stores its aim point here, and paint()
     * marks it for type -5.
     */
    private int targetX;
    private int targetY;

    /**
     * Position captured by moveTo(), the zero-weight end of the blend.
     */
    private int startX;
    private int startY;

    /**
     * Index of the point of path clipTop that type 32 is heading for; it starts at 0 and only
     * grows.
     */
    private int pathIndex;
    /**
     * Units spawned so far by type 72, which stops at 11; type 31 sets it to 3.
     */
    private int spawnCount;

    /**
     * Units linked to this object: types 30 and 31 create both in configure(), type 33 spawns them
     * in advance(), and type 73 drops partLeft once it is blocking.
     */
    private UnitAgent partLeft;
    private UnitAgent partRight;

    final UnitAgent getPartLeft() {
        return this.partLeft;
    }

    final void setPartLeft(final UnitAgent part) {
        this.partLeft = part;
    }

    final void setCountdown(final int value) {
        this.countdown = value;
    }

    /**
     * True only while a countdown is running; -1 and 0 both read as idle.
     */
    final boolean isTiming() {
        return (0 < this.countdown);
    }

    // Positions are 16.16 fixed point; the move is interpolated over dur milliseconds.
    public final void moveTo(int tx, int ty, int dur) {
        // Starting from the current position means a second call during a move restarts the blend
        // from wherever the sprite is now.
        this.startX = getPosX();
        this.startY = getPosY();
        this.targetX = tx;
        this.targetY = ty;
        // Zeroing elapsed and setting a positive duration is what arms the blend in advance().
        this.elapsed = 0;
        this.duration = dur;
    }

    /**
     * Starts an arc. The position moves by vx, vy per ms and remaining falls by rem / steps per
     * ms, so both finish after about steps ms. targetX, targetY record the straight-line landing
     * point. steps must be nonzero, because it divides rem.
     */
    public final void launch(final int vx, final int vy, final int rem, final int steps, final int maxLiftValue) {
        this.velX = vx;
        this.velY = vy;
        this.remaining = rem;
        // A positive lift makes paint() draw the shadow from the first frame, before advance()
        // recomputes it from remaining.
        this.lift = 1;
        this.maxLift = maxLiftValue;
        this.decayStep = (this.remaining / steps);
        this.targetX = getPosX() + (this.velX * steps);
        this.targetY = getPosY() + (this.velY * steps);
    }

    /**
     * Each predicate compares targetId with one state code set by update(); none of them looks at
     * the type.
     */
    boolean isBlocking() {
        return this.targetId == 5;
    }

    boolean isFinished() {
        return this.targetId == 4;
    }

    boolean isMovable() {
        return this.targetId == 0;
    }

    boolean isReturning() {
        return this.targetId == 6;
    }

    final void setSpawnCount(final int count) {
        this.spawnCount = count;
    }

    final int getSpawnCount() {
        return this.spawnCount;
    }

    /**
     * Push settings for pushNearby(): minPush is the floor of every push, maxPush is the strength
     * at the centre for most blasts, and the radii are whole pixels that pushNearby() shifts to
     * 16.16.
     */
    final int minPush = 25;
    final int maxPush = 1550;
    final int pushRadius = 48;
    final int wideRadius = 2000;
    final int heavyRadius = 64;

    /**
     * configure() is where a new animation is obtained and every field is reset, so each use of a
     * Creature for a type goes through it.
     */
    Creature() {
        super();
    }

    /**
     * The idle values are applied first and the type setup second. This lets the same object be
     * reconfigured for any type, because no field of this class keeps a value from its previous
     * type.
     */
    void configure(final int newType) {
        this.type = (short) newType;
        this.animation = this.level.getLoader().createSprite();
        this.targetId = 0;
        this.timer = 0;
        setVisible(true);
        this.countdown = -1;
        setDepth(0);
        this.velX = 0;
        this.velY = 0;
        this.remaining = 0;
        this.decayStep = 0;
        this.pathIndex = 0;
        setHitBox(0, 0, 0, 0);
        this.elapsed = 0;
        this.duration = 0;
        this.lift = 0;
        this.maxLift = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.startX = 0;
        this.startY = 0;
        this.partLeft = null;
        this.partRight = null;
        this.spawnCount = 0;

        // Each case sets what differs from the idle values above; type codes with no case reach
        // default and stay inactive.
        switch (newType) {
            case -23: {
                this.animation.play(421, true, true);
                setDepth(99);
                break;
            }
            case -22: {
                this.animation.play(69, true, true);
                // Type -22 drifts up and to the left at a fixed velocity. After 10 s the default
                // branch of onCountdownEnd() moves it to state 5.
                setCountdown(10000);
                setDepth(50);
                this.velX = -3000;
                this.velY = -5000;
                break;
            }
            case -21: {
                // Type -21 starts a full screen height above its position and advance() lowers
                // lift by 3000 per ms. For example, 320 pixels is 20971520 units and takes about
                // 6990 ms to reach the ground.
                this.maxLift = this.level.getCanvas().getHeight();
                this.lift = (this.maxLift << 16);
                this.animation.play(574, true, true);
                final int boxW = 16;
                final int boxH = 64;
                final int boxX = -(boxW / 2);
                final int boxY = -boxH;
                setHitBox(boxX, boxY, boxW, boxH);
                break;
            }
            case -20: {
                this.animation.play(452, true, true);
                break;
            }
            case -17: {
                this.animation.play(132, true, true);
                // Type -17 starts hidden and only appears through onCountdownEnd(), once the
                // countdown set by whoever spawned it runs out.
                setVisible(false);
                break;
            }
            case -16: {
                final int boxX = -8;
                final int boxY = -8;
                final int boxW = 16;
                final int boxH = 16;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(346, true, true);
                break;
            }
            case -15: {
                this.animation.play(516, true, true);
                setDepth(5);
                break;
            }
            case -14: {
                this.animation.play(179, true, true);
                setDepth(5);
                break;
            }
            case -13: {
                this.animation.play(297, true, true);
                setDepth(5);
                break;
            }
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -7: {
                // Types -12 to -7 pick an animation by type (-12 keeps 83) and take their hit box
                // from frame 1 of that animation.
                final AudioPlayer loader = this.level.getLoader();
                int animId = 83;
                switch (newType) {
                    case -11:
                        animId = 392;
                        break;
                    case -10:
                        animId = 316;
                        break;
                    case -9:
                        animId = 516;
                        break;
                    case -8:
                        animId = 179;
                        break;
                    case -7:
                        animId = 297;
                        break;
                    default:
                        break;
                }

                final int boxX = loader.getFrameX(animId, 1);
                final int boxY = loader.getFrameY(animId, 1);
                final int boxW = loader.getFrameWidth(animId, 1);
                final int boxH = loader.getFrameHeight(animId, 1);

                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(animId, true, true);
                setDepth(5);
                // update(3) has no entry action for these types; it records state 3, which
                // onDecayEnd() checks before sending them back to state 0.
                update(3);
                break;
            }
            case -6: {
                // Type -6 locks onto the focus sprite's position at creation and runs a fuse of
                // GameConstants.CHARGE_FUSE ms. When it expires, state 2 blasts and stops the
                // object.
                this.countdown = GameConstants.CHARGE_FUSE;
                this.targetX = this.level.getFocusSprite().getPosX();
                this.targetY = this.level.getFocusSprite().getPosY();
                this.animation.play(152, true, true);
                setDepth(5);
                break;
            }
            case -5: {
                // A countdown of 1 makes the first advance() with dt of at least 1 call
                // onCountdownEnd(). For -5 that call sets a 400-pixel lift and state 3.
                this.countdown = 1;
                this.animation.play(20, true, true);
                break;
            }
            case -3: {
                this.animation.play(260, true, true);
                break;
            }
            case -2: {
                this.animation.play(38, true, false);
                setDepth(40);
                break;
            }
            case -1: {
                this.animation.play(132, true, false);
                setDepth(40);
                break;
            }
            // These types need no setup but, unlike default, still reach active = true.
            case 0:
            case 72:
            case 73: {
                break;
            }
            case 30: {
                final int boxX = -16;
                final int boxY = -32;
                final int boxW = 32;
                final int boxH = 32;
                setHitBox(boxX, boxY, boxW, boxH);
                final int mid = 1500;
                this.anchorY = mid;
                this.anchorX = mid;
                this.animation.play(280, true, false);
                // Parts spawn 33,20 and 45,-3 pixels from this sprite; offsets are 16.16.
                // advance() and update(1) use both parts for types 30 and 31, so both must be set
                // from here on.
                this.partLeft = this.level.addUnit(4, getPosX() + 2162688, getPosY() + 1310720, -1, -1);
                this.partLeft.setAggressive(true);
                this.partLeft.setMode(this.mode);
                this.partRight = this.level.addUnit(6, getPosX() + 2949120, getPosY() - 196608, -1, -1);
                this.partRight.setAggressive(true);
                this.partRight.setMode(this.mode);
                break;
            }
            case 31: {
                final int boxX = -8;
                final int boxY = -8;
                final int boxW = 16;
                final int boxH = 16;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(237, true, false);
                // Zero leaves the fuse idle. A random fuse is drawn only when update(0) later
                // brings it back to state 0, because update() ignores a request for the state it
                // is already in.
                this.countdown = 0;
                // Parts sit 13 pixels left and 10 down, and 12 pixels right and 1 up, given in
                // 16.16.
                this.partLeft = this.level.addUnit(4, getPosX() - 851968, getPosY() + 655360, -1, -1);
                this.partLeft.setAggressive(true);
                this.partLeft.setMode(this.mode);
                this.partRight = this.level.addUnit(3, getPosX() + 786432, getPosY() - 65536, -1, -1);
                this.partRight.setAggressive(true);
                this.partRight.setMode(this.mode);
                this.spawnCount = 3;
                break;
            }
            case 32: {
                final int boxX = -50;
                final int boxY = -40;
                final int boxW = 100;
                final int boxH = 46;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(522, true, true);
                // A countdown of 1 makes the first tick call onCountdownEnd(), which starts
                // following path clipTop from pathIndex 0.
                this.countdown = 1;
                setDepth(-23);
                break;
            }
            case 33: {
                final int boxX = -16;
                final int boxY = -32;
                final int boxW = 32;
                final int boxH = 32;
                setHitBox(boxX, boxY, boxW, boxH);
                // anchorX also counts how many parts type 33 may still spawn in advance(); each
                // successful spawn uses one.
                final int mid = 8;
                this.anchorY = mid;
                this.anchorX = mid;
                final AudioPlayer loader = this.level.getLoader();

                // width and height come from point 2 of animation 363, frame 0, only when that
                // frame has points; otherwise they keep their previous values.
                if (loader.getPointCount(363, 0) != 0) {
                    this.width = (loader.getPointX(363, 0, 2) << 16);
                    this.height = (loader.getPointY(363, 0, 2) << 16);
                }

                final int[] ids = {377, 160, 473};
                // Relies on randomRange returning 0, 1 or 2, since the result indexes a
                // three-entry array.
                final int idx = this.level.getCanvas().randomRange(0, 2);
                this.animation.play(ids[idx], true, true);
                break;
            }
            case 34: {
                final int boxX = -16;
                final int boxY = -40;
                final int boxW = 32;
                final int boxH = 32;
                setHitBox(boxX, boxY, boxW, boxH);
                final int offset = 8;
                this.anchorY = offset;
                this.anchorX = offset;
                this.animation.play(39, true, true);
                break;
            }
            case 35: {
                final int boxX = -14;
                final int boxY = -45;
                final int boxW = 32;
                final int boxH = 32;
                setHitBox(boxX, boxY, boxW, boxH);
                final int mid = 8;
                this.anchorY = mid;
                this.anchorX = mid;
                this.animation.play(629, true, true);
                break;
            }
            case 38:
            case 39:
            case 40: {
                this.animation.play(537, true, true);
                // The hit box comes from frame 0 of the same animation these types play.
                setHitBoxFromFrame(537, 0);
                setDepth(-999);
                break;
            }
            case 41:
            case 51: {
                final int boxX = -17;
                final int boxY = -16;
                final int boxW = 34;
                final int boxH = 17;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(13, true, true);
                break;
            }
            case 42:
            case 43: {
                final int boxX = -17;
                final int boxY = -16;
                final int boxW = 34;
                final int boxH = 17;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(298, true, true);
                break;
            }
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49: {
                final int boxX = -10;
                final int boxY = -10;
                final int boxW = 20;
                final int boxH = 20;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(12, true, true);
                break;
            }
            case 50: {
                final int boxX = -8;
                final int boxY = -26;
                final int boxW = 16;
                final int boxH = 26;
                setHitBox(boxX, boxY, boxW, boxH);
                this.animation.play(206, false, true);
                // anchorX serves as type 50's hit points. interact() subtracts damage from it,
                // below 700 the object enters state 6, and advance() drains it further until it
                // goes below 0.
                this.anchorX = 1000;
                break;
            }
            case 70:
            case 71: {
                // Types 70 and 71 start raised like -21; after that, advance() re-arms them
                // whenever the hero enters their zone.
                this.maxLift = this.level.getCanvas().getHeight();
                this.lift = (this.maxLift << 16);
                this.animation.play(504, true, true);

                final int boxW = 16;
                final int boxH = 64;
                final int boxX = -(boxW / 2);
                final int boxY = -boxH;
                setHitBox(boxX, boxY, boxW, boxH);
                break;
            }
            // Unknown type codes stop the object and return before active is set.
            default:
                stop();
                return;
        }
        super.active = true;
    }

    void stop() {
        super.active = false;
    }

    /**
     * Runs one tick of dt ms. The shared countdown, velocity, arc and blend steps run for every
     * type before the type branch. Types 70 to 73 return from their branch, which skips the
     * closing state check and the timer increment.
     */
    void advance(final int dt) {
        // Taken before the animation advances, so updateAi() can detect the tick on which type 31
        // reaches frame 13.
        final int previousFrame = this.animation.getFrame();

        this.animation.advance(dt);

        // In state 0 or 2, types 30 and 31 switch to state 1 as soon as either part stops
        // reporting isCollected().
        if (this.type == 30 || this.type == 31) {
            if (!(this.targetId == 0 || this.targetId == 2)) {
                // do nothing
            } else if ((this.partLeft.isCollected() && this.partRight.isCollected())) {
                // do nothing
            } else {
                update(1);
            }
        }

        // When countdown runs out, onCountdownEnd() runs and the tick ends there, with no movement,
        // no per-type update and no timer increment. Zero or below (configure uses -1) means no
        // countdown.
        if (0 < this.countdown) {
            this.countdown -= dt;
            if (this.countdown <= 0) {
                onCountdownEnd();
                return;
            }
        }

        // Applied on every tick; it stays zero unless launch(), configure() or onCountdownEnd()
        // sets a velocity.
        setPosition(getPosX() + this.velX * dt, getPosY() + this.velY * dt);
        if (this.remaining > 0) {
            // remaining falls in a straight line while lift follows sin(remaining) scaled by
            // maxLift. lift is cleared only after onDecayEnd() has run.
            this.remaining -= this.decayStep * dt;
            if (this.remaining <= 0) {
                onDecayEnd();
                this.lift = 0;
            } else {
                this.lift = FixedMath.sin(this.remaining) * this.maxLift;
            }
        }

        // The position becomes start * (65536 - factor) + target * factor in 16.16. For example, a
        // factor of 16384 puts the sprite a quarter of the way from start to target.
        if (this.duration > 0) {
            this.elapsed += dt;

            final int factor = FixedMath.linearStep(0, this.duration << 16, this.elapsed << 16);
            setPosition(FixedMath.multiply(this.startX, 65536 - factor) + FixedMath.multiply(this.targetX, factor), FixedMath.multiply(this.startY, 65536 - factor) + FixedMath.multiply(this.targetY, factor));

            // The move ends on the first tick where elapsed passes duration, and that tick still
            // blends with the factor it computed.
            if (this.elapsed > this.duration) {
                this.duration = 0;
                this.elapsed = 0;
            }
        }

        switch (this.type) {
            case -21: {
                // When lift reaches zero, type -21 spawns a -22 item, and the 800 ms countdown
                // then calls onCountdownEnd(), which spawns the enemy.
                if (this.lift > 0) {
                    this.lift -= dt * 3000;
                    if (this.lift <= 0) {
                        this.level.spawnProjectile(-22, getPosX(), getPosY());
                        this.lift = 0;
                        this.animation.play(289, true, true);
                        setCountdown(800);
                    }
                }
                break;
            }
            case -16: {
                // Type -16 is released as soon as the player touches it.
                if (this.level.getPlayer().collidesWith(this)) {
                    this.level.releaseSprite(this);
                }
                break;
            }
            case -5: {
                if (this.targetId == 3) {
                    // In state 3, lift falls in a straight line with the state timer. With maxLift
                    // 400, timer 250 gives 200 pixels; at timer 500 it reaches 0 and update(2)
                    // blasts with stage 4.
                    this.lift = (500 - this.timer) * this.maxLift / 500;
                    this.lift <<= 16;
                    if (this.lift <= 0) {
                        update(2);
                    }
                }
                break;
            }
            case 30:
            case 31: {
                updateAi(dt, previousFrame);
                break;
            }
            case 33: {
                if (!isBlocking() && !isFinished()) {
                    final SoundPlayer sound = this.level.getCanvas().getSound();
                    final int sid = 2;
                    // Sound 2 restarts only in the first 3072 ms of each 4096 ms of the state
                    // timer, and only when it is not already playing.
                    if (!sound.isPlaying(sid) && 3072 > this.timer % 4096) {
                        sound.play(sid);
                    }
                }

                // update(4) sets the countdown to 2000, so the animation switch below 1850 happens
                // 150 ms after the object enters state 4; a finished object spawns nothing more.
                if (isFinished()) {
                    if (this.countdown < 1850) {
                        this.animation.play(363, true, true);
                    }
                    break;
                }
                // Spawning needs the player between 64 and 200 pixels away and anchorX still
                // positive. Each slot that is empty or holds an inactive unit spawns on a tick
                // where randomRange(0, 50) returns 0.
                if (!isBlocking() && this.anchorX > 0
                        && isWithinRange(this.level.getPlayer(), 200 << 16)
                        && !isWithinRange(this.level.getPlayer(), 64 << 16)) {
                    if (!(this.partLeft != null && this.partLeft.isActive())) {
                        if (this.level.getCanvas().randomRange(0, 50) == 0) {
                            // Spawn points are points 0 and 1 of animation 363, frame 0, in pixels
                            // shifted to 16.16.
                            final int x = this.level.getLoader().getPointX(363, 0, 0);
                            final int y = this.level.getLoader().getPointY(363, 0, 0);
                            this.partLeft = this.level.addUnit(4, getPosX() + (x << 16), getPosY() + (y << 16), -1, -1);
                            if (this.partLeft != null) {
                                // A null result from addUnit leaves the slot empty and the budget
                                // in anchorX unchanged.
                                this.partLeft.setClipRight(-2);
                                this.partLeft.clearCooldown();
                                --this.anchorX;
                            }
                        }
                    }
                    if (!(this.partRight != null && this.partRight.isActive())) {
                        if (this.level.getCanvas().randomRange(0, 50) == 0) {
                            final int x = this.level.getLoader().getPointX(363, 0, 1);
                            final int y = this.level.getLoader().getPointY(363, 0, 1);
                            this.partRight = this.level.addUnit(4, getPosX() + (x << 16), getPosY() + (y << 16), -1, -1);
                            if (this.partRight != null) {
                                this.partRight.setClipRight(-2);
                                this.partRight.clearCooldown();
                                --this.anchorX;
                            }
                        }
                    }
                }
                break;
            }
            case 34: {
                if (isFinished() && this.countdown < 1850) {
                    this.animation.play(561, false, true);
                }
                break;
            }
            case 35: {
                if (isFinished() && this.countdown < 1850) {
                    this.animation.play(16, false, true);
                }
                break;
            }
            case 38:
            case 39:
            case 40: {
                // Only in state 0 does it go off: player contact, or any non-charging enemy whose
                // position falls inside the hit box, calls update(2), which blasts with stage 5.
                if (this.targetId == 0) {
                    if (this.level.getPlayer().collidesWith(this)) {
                        update(2);
                    } else {
                        final UnitAgent[] units = this.level.getEnemies();
                        for (int i = 0; i != units.length; ++i) {
                            final UnitAgent unit = units[i];
                            if (!unit.isCharging()) {
                                if (isWithinBox(unit.getPosX() >> 16, unit.getPosY() >> 16, 1, 1)) {
                                    update(2);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 41:
            case 42:
            case 43:
            case 51: {
                updateSeek(dt);
                break;
            }
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49: {
                // In state 1, a knocked-down hero breaks the object: sound 5 plays, the object
                // enters state 4, a drop chosen by type is spawned, and cratesBroken goes up.
                if (this.targetId == 1) {
                    final Hero hero = this.level.getPlayer();
                    if (hero.isKnockedDown()) {
                        this.level.getCanvas().getSound().play(5);
                        update(4);
                        this.animation.play(217, false, false);
                        // Each of types 44 to 49 maps to one of the types -12 to -7 that
                        // configure() sets up with frame hit boxes.
                        int dropType = -1;
                        switch (this.type) {
                            case 44:
                                dropType = -10;
                                break;
                            case 45:
                                dropType = -12;
                                break;
                            case 46:
                                dropType = -7;
                                break;
                            case 47:
                                dropType = -9;
                                break;
                            case 48:
                                dropType = -8;
                                break;
                            case 49:
                                dropType = -11;
                                break;
                            default:
                                break;
                        }
                        if (dropType != -1) {
                            this.level.spawnDrop(dropType, getPosX(), getPosY());
                        }
                        this.level.cratesBroken++;
                    } else if (!(hero.getTargetId() == 5)) {
                        // Assigning targetId directly skips update(), so no entry action runs and
                        // timer keeps counting.
                        this.targetId = 0;
                    }
                } else if (this.targetId == 4) {
                    // When the state 4 animation finishes, the object moves to state 5.
                    if (!this.animation.isRunning()) {
                        update(5);
                    }
                }
                break;
            }
            case 50: {
                if (this.targetId == 6) {
                    // Drains a quarter of dt per tick. From 700 it takes about 2800 ms to go below
                    // 0, and the animation switches once it is below 350.
                    this.anchorX -= (dt >> 2);
                    if (this.anchorX < 350) {
                        this.animation.play(348, false, true);
                    }
                    if (this.anchorX < 0) {
                        update(2);
                    }
                } else if (this.targetId == 2) {
                    // After 300 ms in state 2 it blasts with stage 2 at strength 1500, then plays
                    // out state 4.
                    if (this.timer > 300) {
                        pushNearby(minPush, 1500, pushRadius, 2);
                        update(4);
                        this.animation.play(444, true, false);
                    }
                } else if (this.targetId == 4) {
                    if (!this.animation.isRunning()) {
                        // Both removals happen before update(5), which registers the sprite with
                        // the level again.
                        this.level.removeHitSprite(this);
                        this.level.removeSprite(this);
                        update(5);
                    }
                }
                break;
            }
            case 70:
            case 71: {
                // Shown only while an animation is running.
                setVisible(this.animation.isRunning());
                final Hero hero = this.level.getPlayer();
                final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
                final Meter meter = hero.getSecondary();
                final short[] zones = map.getZones();
                // zones holds 7 shorts per entry, indexed by clipRight. The first four are
                // corners x1, y1, x2, y2, as the width and height passed to inRange show.
                final int idx = getClipRight() * 7;
                // Triggering is blocked only when there is a meter whose base is 2 and whose bonus
                // is nonzero; type 71 can always trigger.
                boolean canTrigger = meter == null;

                if (meter != null && (!(meter.getBase() == 2) || !(meter.getBonus() != 0))) {
                    canTrigger = true;
                }

                if (this.type == 71) {
                    canTrigger = true;
                }
                // Refires only once countdown has run out and the previous drop has landed.
                if (canTrigger && this.countdown <= 0 && this.lift <= 0 && hero.inRange(zones[idx], zones[idx + 1], zones[idx + 2] - zones[idx], zones[idx + 3] - zones[idx + 1])) {
                    this.maxLift = this.level.getCanvas().getHeight();
                    this.lift = (this.maxLift << 16);

                    this.animation.play(504, true, true);
                }
                // The drop falls 3000 units per ms. On landing it spawns a -22 item and a drop:
                // type 70 always drops -8, and type 71 drops one of -7 to -10 at random.
                if (this.lift > 0) {
                    this.lift -= dt * 3000;
                    if (this.lift <= 0) {
                        this.level.spawnProjectile(-22, getPosX(), getPosY());
                        this.lift = 0;
                        this.animation.play(217, true, false);
                        int dropId;
                        if (this.type == 70) {
                            dropId = -8;
                        } else {
                            final int rnd = this.level.getCanvas().randomRange(0, 3);
                            if (rnd == 0) {
                                dropId = -7;
                            } else if (rnd == 1) {
                                dropId = -8;
                            } else if (rnd == 2) {
                                dropId = -9;
                            } else {
                                dropId = -10;
                            }
                        }
                        this.level.spawnDrop(dropId, getPosX(), getPosY());
                        // 20 s cooldown; onCountdownEnd() then sets countdown to -1.
                        setCountdown(20000);
                    }
                }
                // Type 70 also calls updateStage() while the level is animating and no enemy
                // overlaps its zone.
                if (this.type == 70) {
                    if (this.level.overlapsEnemy(zones[idx], zones[idx + 1], zones[idx + 2], zones[idx + 3])) {
                    } else if (this.level.isAnimating()) {
                        this.level.updateStage();
                    }
                }
                return;
            }
            case 72: {
                // After 11 spawns it only watches its zone, calling updateStage() while the
                // level is animating and no enemy overlaps the area.
                if (this.spawnCount >= 11) {
                    final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
                    final short[] zones = map.getZones();
                    final int idx = getClipRight() * 7;
                    if (!this.level.overlapsEnemy(zones[idx], zones[idx + 1], zones[idx + 2], zones[idx + 3])) {
                        if (this.level.isAnimating()) {
                            this.level.updateStage();
                        }
                    }
                    return;
                }

                // Each tick gives a unit to every item where isFinalType() is true and partLeft is
                // null, until 11 are spawned. The first four get unit id 4, the next two 2, then
                // two of 7, two of 9, and the eleventh gets 10.
                final Creature[] items = this.level.getItems();
                for (int i = 0; i < items.length; i++) {
                    final Creature item = items[i];
                    if (item.isFinalType() && this.spawnCount < 11 && item.getPartLeft() == null) {
                        int spawnId = 4;
                        if (this.spawnCount > 9) {
                            spawnId = 10;
                        } else if (this.spawnCount > 7) {
                            spawnId = 9;
                        } else if (this.spawnCount > 5) {
                            spawnId = 7;
                        } else if (this.spawnCount > 3) {
                            spawnId = 2;
                        }
                        // The unit takes the item's position and clip values; once partLeft is
                        // non-null, the item is not filled again.
                        item.setPartLeft(this.level.addUnit(spawnId, item.getPosX(), item.getPosY(), item.getClipTop(), item.getClipRight()));
                        ++this.spawnCount;
                    }
                }
                return;
            }
            case 73: {
                // Type 73 only forgets partLeft once that unit reports isBlocking().
                if (this.partLeft != null && this.partLeft.isBlocking()) {
                    this.partLeft = null;
                }
                return;
            }
            default:
                break;
        }

        // State 4 moves on to state 5 while isRunning() is false. Otherwise, with no countdown
        // running, the sprite is hidden and stopped.
        if (this.targetId == 4 && !this.animation.isRunning()) {
            update(5);
        } else if (!this.animation.isRunning() && this.countdown <= 0) {
            setVisible(false);
            stop();
        }

        // timer grows only on ticks that get this far, so an early return leaves the state timer
        // unchanged.
        this.timer += dt;
    }

    /**
     * Picks the next step for types 30 and 31. The branches form one else-if chain, so at most one
     * runs per tick, and their order decides which condition wins.
     */
    void updateAi(final int dt, final int previousFrame) {
        // When the state 8 animation ends, type 31 goes back to state 1.
        if (this.type == 31 && this.targetId == 8) {
            if (!this.animation.isRunning()) {
                update(1);
                this.animation.play(401, true, true);
            }
        } else if (this.type == 31 && this.targetId == 2 && previousFrame != 13 && this.animation.getFrame() == 13) {
            final int id = this.level.spawnProjectile(-5, getPosX(), getPosY());
            // Only a non-negative id is used to reach the spawned item.
            if (id >= 0) {
                this.level.getItem(id).setCountdown(7500);
                this.level.getItem(id).moveTo(this.targetX, this.targetY, 8000);
            }
        } else if (this.targetId == 0 && !this.animation.isRunning()) {
            update(2);
        } else if (this.targetId == 2 && !this.animation.isRunning()) {
            update(0);
        } else if (this.targetId == 0) {
            // The player coming within 120 pixels for type 31, or 100 for type 30, wakes the
            // object into state 1.
            final int range = (this.type == 31) ? 120 : 100;
            if (isWithinRange(this.level.getPlayer(), range << 16)) {
                update(1);
            }
        } else if (this.targetId == 1 && this.type == 31) {
            // In state 1, type 31 is claimed by the level when the player touches it.
            if (this.level.getPlayer().collidesWith(this)) {
                this.level.claimSprite(this);
            }
        } else if (isFinished() && this.type == 30 && this.countdown < 1850) {
            this.animation.play(495, false, true);
        }
    }

    /**
     * States for types 41, 42, 43 and 51. State 0 waits for the zone to clear, state 7 plays a
     * timed animation and then enters 6, state 1 reacts to the hero, and state 4 removes the
     * sprite once its animation ends.
     */
    void updateSeek(final int dt) {
        if (this.targetId == 0) {
            if (this.level.isAnimating()) {
                final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
                final short[] zones = map.getZones();
                final int idx = getClipRight() * 7;

                // clipRight -1 gives index -7, meaning no zone entry, so nothing is checked.
                if (idx == -7) {
                } else {
                    // Types 43 and 51 wait until no projectile is in the zone, and 41 and 42 until
                    // no enemy is. The first clear tick enters state 7 and makes this the selected
                    // actor.
                    if (this.type == 43 || this.type == 51) {
                        if (!this.level.overlapsProjectile(zones[idx], zones[idx + 1], zones[idx + 2], zones[idx + 3])) {
                            update(7);
                            this.level.setSelectedActor(this);
                        }
                    } else {
                        if (!this.level.overlapsEnemy(zones[idx], zones[idx + 1], zones[idx + 2], zones[idx + 3])) {
                            update(7);
                            this.level.setSelectedActor(this);
                        }
                    }
                }
            }
        } else if (this.targetId == 7) {
            final int start = 1000;
            final int hold = 3000;
            final int end = 3200;
            // In state 7 the animation plays while timer is between 1000 and 3000 ms. Between 3000
            // and 3200 the object gives up the selection if it holds it and enters state 6.
            if (this.timer >= start && this.timer <= hold) {
                int animId;
                if (this.type == 41 || this.type == 51) {
                    animId = 364;
                } else {
                    animId = 614;
                }
                this.animation.play(animId, false, true);
            } else if (this.timer >= hold && this.timer <= end) {
                if (this.level.getSelectedActor() == this) {
                    this.level.setSelectedActor(null);
                }
                update(6);
            } else if (this.timer >= end) {
                this.timer = end;
            }
        } else if (this.targetId == 1) {
            final Hero hero = this.level.getPlayer();
            // A knocked-down hero breaks the object: sound 5 plays, the object enters state 4, and
            // a type-specific animation plays.
            if (hero.isKnockedDown()) {
                this.level.getCanvas().getSound().play(5);
                update(4);
                int animId;
                if (this.type == 41 || this.type == 51) {
                    animId = 542;
                } else {
                    animId = 553;
                }
                this.animation.play(animId, false, false);
            } else if (!(hero.getTargetId() == 5)) {
                // Set directly rather than through update(), so timer keeps counting and no entry
                // action runs.
                this.targetId = 6;
            }
        } else if (this.targetId == 4) {
            if (!this.animation.isRunning()) {
                this.level.removeHitSprite(this);
                this.level.removeSprite(this);
                update(5);
            }
        }
    }

    /**
     * Runs when countdown counts down to zero; types not listed go to state 5.
     */
    void onCountdownEnd() {
        switch (this.type) {
            case -21: {
                // dropUnitId alternates between 18 and 19 on each call and is also the unit id
                // spawned here.
                this.level.dropUnitId = (this.level.dropUnitId == 18) ? 19 : 18;
                // The unit is spawned at this position with facing 6; then selection is released
                // if this object holds it, and the object hides and stops.
                final UnitAgent enemy = this.level.addUnit(this.level.dropUnitId, getPosX(), getPosY(), -1, -1);
                enemy.setFacing((byte) 6);
                if (this.level.getSelectedActor() == this) {
                    this.level.setSelectedActor(null);
                }
                setVisible(false);
                stop();
                break;
            }
            case -17: {
                // Shows the effect with a screen shake and vibration, and adds a point at its
                // pixel position with a last argument of 1.
                this.animation.play(444, true, false);
                setVisible(true);
                this.level.shakeView();
                this.level.getCanvas().vibrate();
                this.level.addPoint(getPosX() >> 16, getPosY() >> 16, 1);
                break;
            }
            // These types move to state 2, whose entry action in update() does the blast or the
            // shot.
            case -6:
            case -3:
            case 31:
                update(2);
                break;
            case -5:
                this.maxLift = 400;
                this.lift = (this.maxLift << 16);
                update(3);
                break;
            case 32:
                // Type 32 follows its path only when clipTop names a path and clipRight is -1,
                // which releaseGrab() restores.
                if (this.clipTop != -1) {
                    if (this.clipRight == -1) {
                        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
                        // At the last point of path clipTop the sprite halts and spawns one -17
                        // item. Otherwise it heads for the next point, and countdown brings it back
                        // here when that segment's time is up.
                        if (this.pathIndex >= map.getPointCount(this.clipTop) - 1) {
                            this.velX = 0;
                            this.velY = 0;
                            final int id = this.level.spawnProjectile(-17, getPosX(), getPosY());
                            final Creature item = this.level.getItem(id);
                            item.setCountdown(150);
                            item.setDepth(4);
                            this.animation.play(97, true, true);
                        } else {
                            this.animation.play(197, true, true);
                            ++this.pathIndex;
                            // Pixel differences shifted by 8 carry 8 fraction bits, and
                            // vectorLength measures them in that form.
                            final int[] delta = {
                                    map.getPointX(this.clipTop, this.pathIndex) - map.getPointX(this.clipTop, this.pathIndex - 1) << 8,
                                    map.getPointY(this.clipTop, this.pathIndex) - map.getPointY(this.clipTop, this.pathIndex - 1) << 8
                            };
                            final int len = FixedMath.vectorLength(delta);
                            // When the length is 0, scale stays 1, so the next segment is tried
                            // after 1 ms.
                            int scale = 1;
                            if (len != 0) {
                                // len / 5120 truncates before the multiply, so scale is a whole
                                // multiple of 1000. It serves as both the divisor and the segment
                                // time in ms. For a 100-pixel horizontal segment, delta[0] is
                                // 25600. With a length of 25600, scale is 5000, delta becomes 100
                                // << 16 and velX is 1310, which covers about 100 pixels over the
                                // 5000 ms. A segment under 20 pixels still gets 1000.
                                scale = Math.max(1, len / 5120) * 1000;
                                delta[0] <<= 8;
                                delta[1] <<= 8;
                            }
                            this.velX = delta[0] / scale;
                            this.velY = delta[1] / scale;
                            this.countdown = scale;
                        }
                    }
                }
                break;
            case 38:
            case 39:
            case 40:
                update(2);
                break;
            case 70:
            case 71:
                setCountdown(-1);
                break;
            default:
                update(5);
                break;
        }
    }

    /**
     * Runs when the arc started by launch() runs out; types with no case go to state 2.
     */
    void onDecayEnd() {
        switch (this.type) {
            case -20:
                this.velX = 0;
                this.velY = 0;
                this.animation.play(210, true, true);
                break;
            case -15:
            case -14:
            case -13:
                break;
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -7:
                if (this.targetId == 3) {
                    // The 20 s countdown later ends through the default branch of
                    // onCountdownEnd(), which enters state 5.
                    this.countdown = 20000;
                    update(0);
                }
                break;
            case -6:
                // -6 stops and lets its animation finish; its fuse, not the landing, sets off the
                // blast.
                this.animation.setLooping(false);
                this.velX = 0;
                this.velY = 0;
                break;
            default:
                update(2);
                break;
        }
    }

    /**
     * Only the listed types advance through this call; any other type is left untouched.
     */
    void updateIfActive(final int dt) {
        switch (this.type) {
            case -22:
            case -21:
            case -20:
            case -19:
            case -18:
            case -17:
            case 30:
            case 33:
            case 34:
            case 35:
            case 41:
            case 42:
            case 43:
            case 51:
                advance(dt);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the 16.16 world position to screen pixels by subtracting the scroll and adding the
     * view origin. For example, world x 300 with scroll 100 and view x 0 draws at x 200.
     */
    @Override
    void paint(Graphics graphics) {
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        final AudioPlayer loader = this.level.getLoader();
        int x = map.getViewX() + (getPosX() >> 16) - (map.getScrollX() >> 16);
        int y = map.getViewY() + (getPosY() >> 16) - (map.getScrollY() >> 16);

        // By default the shadow is 8 pixels wide and is drawn only while its height is at least 2;
        // some types change both.
        int shadowW = 8;
        int shadowH = 2;
        switch (this.type) {
            case -21: {
                shadowW = 16;
                shadowH = 8;
                break;
            }
            case -20: {
                if (this.type == -20) {
                    int dx = 0;
                    int dy = 0;
                    final int animId = this.animation.getAnimId();
                    final int frame = this.animation.getFrame();
                    if (loader.getPointCount(animId, frame) != 0) {
                        dx = loader.getPointX(animId, frame, 0);
                        dy = loader.getPointY(animId, frame, 0);
                    }
                    // Type -20 adds a point each frame at point 0 of its current frame, raised by
                    // lift.
                    this.level.addPoint((getPosX() >> 16) + dx, ((getPosY() - this.lift) >> 16) + dy, 0);
                }
                break;
            }
            case -5: {
                shadowW = 12;
                shadowH = 1;
                // Except in state 2, the marker at the target shows stage 2 while elapsed is under
                // a third of duration and stage 1 under two thirds. For example, duration 8000 and
                // elapsed 3000 show stage 1.
                if (this.targetId != 2) {
                    int stage = 0;
                    if (this.elapsed * 3 < this.duration) {
                        stage = 2;
                    } else if ((this.elapsed * 3 >> 1) < this.duration) {
                        stage = 1;
                    }
                    this.level.addMarker(stage, this.targetX >> 16, this.targetY >> 16);
                }
                // In state 0, the -5 item draws only its marker, not itself.
                if (this.targetId == 0) {
                    return;
                }
                break;
            }
            case 31: {
                if (this.targetId == 2
                        && this.animation.getFrame() == 13
                ) {
                    final int offsetY = 120 << 16;
                    // On frame 13 of state 2, type 31 draws a trail from itself to a point 120
                    // pixels straight up.
                    this.level.addTrail(getPosX(), getPosY(), getPosX(), getPosY() - offsetY);
                }
                break;
            }
            default: {
                break;
            }
        }

        // The shadow shrinks as the object rises. Its width is shadowW * (maxLift - height) /
        // maxLift, and it is skipped once width - 1 falls below shadowH. For example, 8 wide,
        // maxLift 400 and height 100 give width 6 and height 5.
        if (this.lift > 0
                && this.maxLift > 0
        ) {
            final int liftPx = this.lift >> 16;
            final int shadowWidth = (this.maxLift - liftPx) * shadowW / this.maxLift;
            final int shadowHeight = shadowWidth - 1;
            if (shadowHeight >= shadowH) {
                graphics.setColor(0);
                graphics.fillArc(x - (shadowWidth >> 1), y - (shadowHeight >> 1), shadowWidth, shadowHeight, 0, 360);
            }
        }

        // The sprite is drawn lift pixels above its ground point, where the shadow sits.
        loader.drawAnimation(graphics, this.animation, x, y - (this.lift >> 16));
    }

    /**
     * Draws a countdown panel that starts over the object, flies to a point 40 pixels from the
     * right edge and 32 down, and counts whole seconds; the layout assumes a countdown that starts
     * at 5000 ms.
     */
    void paintTimerBar(final Graphics graphics) {
        final TileMap map = this.level.getScenes().getSprite(this.level.getSceneIndex());
        final int sx = (getPosX() >> 16) - (map.getScrollX() >> 16);
        final int sy = (getPosY() >> 16) - (map.getScrollY() >> 16);
        final int ox = map.getViewX() + sx;
        final int oy = map.getViewY() + sy;
        // Width grows from 9 pixels at countdown 5000 (375 - 366) and reaches the 40 cap at
        // countdown 4587 and below.
        final int len = Math.min(375 - (75 * this.countdown >> 10), 40);
        final int cornerX = this.level.getCanvas().getWidth() - 40;
        final int cornerY = 32;
        int px = cornerX;
        int py = cornerY;
        // The bar flies from the object to the corner of the screen during its second second.
        if (5000 - this.countdown < 1000) {
            px = ox;
            py = oy;
        } else {
            // t runs from 0 to 1000 ms over that second and the bar moves linearly toward (screen
            // width - 40, 32). It stays there afterwards, since px and py start at the corner.
            final int t = 5000 - this.countdown - 1000;
            if (t < 1000) {
                px = ox + ((-ox + cornerX) * t / 1000);
                py = oy + ((-oy + cornerY) * t / 1000);
            }
        }
        graphics.setColor(12403010);
        graphics.drawRect(px - 11, py + 7, len - 1, 11);
        graphics.setColor(0);
        graphics.fillRect(px - 10, py + 8, len - 2, 10);

        // The seconds count appears once the bar is at least 30 wide, which is countdown 4724 and
        // below. countdown 4500 shows 5.
        if (len >= 30) {
            final GameCanvas canvas = this.level.getCanvas();
            // countdown / 1000 + 1 rounds partial seconds up, so the last second shows 1 and
            // exactly 1000 shows 2.
            canvas.drawBytes(graphics, canvas.digitsOf(this.countdown / 1000 + 1), canvas.getFont(2), px + 15, py + 9, 24);
        }

        // Frame 103 is drawn only once the countdown has dropped below 5000.
        if (this.countdown < 5000) {
            this.level.getLoader().drawFrame(graphics, 103, 0, px, py);
        }
    }

    /**
     * Acts only when the requested state differs from the current one. It runs that state's entry
     * action for this type, then records the state and zeroes timer; asking for the current state
     * does nothing.
     */
    void update(final int state) {
        if (this.targetId == state) {

        } else {
            switch (state) {
                case 0:
                    if (this.type == 31) {
                        this.animation.play(237, true, true);
                        // Type 31 gets a fresh fuse of about 6000 ms, varied by randomizeOffset
                        // with 1500.
                        this.countdown = randomizeOffset(6000, 1500);
                    } else if (this.type == 30) {
                        this.animation.play(280, true, false);
                    }
                    break;
                case 1:
                    if (this.type == 30 || this.type == 31) {
                        // Only parts that report isCollected() become non-aggressive; the others
                        // stay as they were.
                        if (this.partLeft.isCollected()) {
                            this.partLeft.setAggressive(false);
                        }
                        if (this.partRight.isCollected()) {
                            this.partRight.setAggressive(false);
                        }
                    }

                    if (this.type == 31) {
                        this.animation.play(1, true, true);
                        this.countdown = -1;
                    } else if (this.type == 30) {
                        this.animation.play(162, true, true);
                    }
                    break;
                case 2:
                    if (this.type == 31) {
                        final Sprite target = this.level.getPlayer();
                        // Type 31 aims at a point up to 40 pixels off the player on each axis.
                        // Countdown -1 keeps the fuse idle while it shoots.
                        final int x = this.level.getCanvas().randomRange(-40, 40);
                        final int y = this.level.getCanvas().randomRange(-40, 40);
                        this.targetX = target.getPosX() + (x << 16);
                        this.targetY = target.getPosY() + (y << 16);
                        this.animation.play(134, true, false);
                        this.countdown = -1;
                    } else if (this.type == 30) {
                        this.animation.play(181, true, false);
                    } else if (this.type == -3) {
                        // Blast entry actions: -3 uses stage 2, -6 a heavy stage 3 that also
                        // clears the charge and stops the object, -5 stage 4 at strength 2000, and
                        // 38 to 40 stage 5.
                        pushNearby(minPush, maxPush, pushRadius, 2);
                    } else if (this.type == -6) {
                        pushNearby(minPush, maxPush, heavyRadius, 3);
                        this.level.setCharge(-1);
                        stop();
                    } else if (this.type == -5) {
                        pushNearby(minPush, 2000, pushRadius, 4);
                    } else if (this.type == 38 || this.type == 39 || this.type == 40) {
                        pushNearby(minPush, maxPush, pushRadius, 5);
                    }
                    break;
                case 4:
                    // Attack types are removed, score one objective point and start the 2000 ms
                    // countdown that the checks against 1850 count from.
                    if (isAttack()) {
                        this.level.removeSprite(this);
                        this.level.addObjectiveScore(1);
                        setCountdown(2000);
                    }
                    break;
                case 5: {
                    // Every type is registered on entering state 5.
                    this.level.registerSprite(this);

                    // Selection is released only if this sprite holds it, also while the player
                    // dies, so that his death plays out and ends the mission.
                    if (isAttack()) {
                        if (this.level.getSelectedActor() == this) {
                            this.level.setSelectedActor(null);
                        }

                    } else {
                        setVisible(false);
                        stop();
                    }
                    break;
                }
                case 8: {
                    this.animation.play(442, true, false);
                    this.countdown = -1;
                    break;
                }
                default:
                    break;
            }

            // Set for every state code, including codes with no entry action above.
            this.targetId = state;
            this.timer = 0;
        }
    }

    /**
     * Blasts at this object's position. It stops sound 2, plays sound 6, vibrates and halts the
     * object. It then pushes the player, active enemies and active special items within radius
     * through interact(push, stage, this), and finally plays the blast animation.
     */
    void pushNearby(int lowPush, int highPush, int radius, int stage) {
        this.level.getCanvas().getSound().stopPlayer(2);
        this.level.getCanvas().getSound().play(6);

        this.level.getCanvas().vibrate();
        this.velX = 0;
        this.velY = 0;

        final int range = radius << 16;
        // rangeSq is radius squared in 16.16, matching the dist values from FixedMath.multiply;
        // for example, radius 48 gives 2304 << 16.
        final int rangeSq = radius * radius << 16;

        final UnitAgent[] units = this.level.getEnemies();
        final Creature[] items = this.level.getItems();

        // Push falls off with squared distance, but never below lowPush.
        if (isWithinRange(this.level.getPlayer(), range)
            && !this.level.getPlayer().isCharging()
        ) {
            final int dx = getPosX() - this.level.getPlayer().getPosX();
            final int dy = getPosY() - this.level.getPlayer().getPosY();
            final int dist = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
            // For example, highPush 1550, radius 48 and the player 24 pixels away give dist 576, a
            // quarter of the squared range, so the push is 1550 - 387 = 1163.
            final int push = highPush - FixedMath.divide(FixedMath.multiply(highPush, dist), rangeSq);
            int finalPush = push < lowPush ? lowPush : push;

            this.level.getPlayer().interact(finalPush, stage, this);
        }

        for (int i = 0; i < units.length; i++) {
            if (units[i].isActive()) {
                if (isWithinRange(units[i], range)) {
                    // An enemy is pushed only when canMoveTo() for this position returns false.
                    if (!units[i].canMoveTo(getPosX(), getPosY())) {
                        final int dx = getPosX() - units[i].getPosX();
                        final int dy = getPosY() - units[i].getPosY();
                        final int dist = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
                        final int push = highPush - FixedMath.divide(FixedMath.multiply(highPush, dist), rangeSq);
                        int finalPush = push < lowPush ? lowPush : push;

                        units[i].interact(finalPush, stage, this);
                    }
                }
            }
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i].isActive()) {
                // Items must be active and of a type that Sprite.isSpecialType() accepts.
                if (Sprite.isSpecialType(items[i].getType())) {
                    if (isWithinRange(items[i], range)) {
                        final int dx = getPosX() - items[i].getPosX();
                        final int dy = getPosY() - items[i].getPosY();
                        final int dist = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
                        final int push = highPush - FixedMath.divide(FixedMath.multiply(highPush, dist), rangeSq);
                        int finalPush = push < lowPush ? lowPush : push;
                        items[i].interact(finalPush, stage, this);
                    }
                }
            }
        }

        this.animation.play(444, true, false);

        // Stage 3 scatters four -17 items 10 to 15 pixels away. Their timers are staggered from
        // 150 to 400 ms, so each plays its effect in turn via onCountdownEnd().
        if (stage == 3) {
            int id1 = this.level.spawnProjectile(
                    -17,
                    getPosX() - 983040,
                    getPosY() + 983040
            );
            Creature item1 = this.level.getItem(id1);
            item1.setCountdown(150);
            item1.setDepth(4);

            int id2 = this.level.spawnProjectile(
                    -17,
                    getPosX() + 983040,
                    getPosY() - 786432
            );
            Creature item2 = this.level.getItem(id2);
            item2.setCountdown(250);
            item2.setDepth(4);

            int id3 = this.level.spawnProjectile(
                    -17,
                    getPosX() + 786432,
                    getPosY() + 655360
            );
            Creature item3 = this.level.getItem(id3);
            item3.setCountdown(325);
            item3.setDepth(4);

            int id4 = this.level.spawnProjectile(
                    -17,
                    getPosX() - 655360,
                    getPosY() - 983040
            );
            Creature item4 = this.level.getItem(id4);
            item4.setCountdown(400);
            item4.setDepth(4);
        }

        // Depth 4 matches the depth given to the scattered -17 items.
        setDepth(4);

        this.level.shakeView();
        this.level.addPoint(getPosX() >> 16, getPosY() >> 16, 1);
    }

    /**
     * Applies an incoming hit. pushNearby() passes its push as damage, its stage as kind and
     * itself as other.
     */
    void interact(int damage, int kind, Sprite other) {
        switch (this.type) {
            case -3:
                // -3 pins its target to where it was hit and blasts at once through state 2.
                this.targetX = getPosX();
                this.targetY = getPosY();
                update(2);
                break;
            case 30:
            case 33:
            case 34:
            case 35:
                // Types 30 and 33 to 35 react only to stage 3 blasts: they enter state 4 and take
                // the selection if nobody holds it.
                if (kind == 3) {
                    update(4);
                    if (this.level.getSelectedActor() == null) {
                        this.level.setSelectedActor(this);
                    }
                }
                break;
            case 31:
                // A hit moves an idle or shooting type 31 into state 1.
                if (this.targetId == 0 || this.targetId == 2) {
                    update(1);
                }
                break;
            case 38:
            case 39:
            case 40: {
                if (kind == 2 || kind == 4) {
                    // A stage 2 or 4 blast arms a 300 ms fuse. onCountdownEnd() then moves to state
                    // 2, which blasts with stage 5.
                    this.countdown = 300;
                }
                break;
            }
            case 50:
                // Type 50 loses damage from anchorX. A hit from an object of the player's type
                // also spawns a -1 item at its position, and dropping below 700 in state 0 starts
                // state 6.
                this.anchorX -= damage;
                if (other.getType() == this.level.getPlayer().getType()) {
                    this.level.spawnProjectile(-1, this.posX, this.posY);
                }
                if (this.targetId == 0 && this.anchorX < 700) {
                    update(6);
                    this.animation.play(193, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing clipRight and setting countdown to 1 makes the next advance() call onCountdownEnd(),
     * which resumes path following for type 32.
     */
    void releaseGrab() {
        if (getType() == 32) {
            this.clipRight = -1;
            this.countdown = 1;
        }
    }

    /**
     * Leaves the hit box unchanged when level or loader is null, or when id or frame is negative.
     */
    void setHitBoxFromFrame(int id, int frame) {
        if (this.level == null) {
        } else {
            if (id < 0 || frame < 0) {
            } else {
                final AudioPlayer loader = this.level.getLoader();
                if (loader == null) {
                } else {
                    final int x = loader.getFrameX(id, frame);
                    final int y = loader.getFrameY(id, frame);
                    final int w = loader.getFrameWidth(id, frame);
                    final int h = loader.getFrameHeight(id, frame);
                    setHitBox(x, y, w, h);
                }
            }
        }
    }

}
