/*
 * Drives the start-up sequence of screens as a state machine keyed by state, painting and ticking
 * whichever screen is current. After update, state 2 shows a splash whose first frame is
 * positioned from stateTicks. From there tick moves through 3, 13 and 14 on 3000-tick timers,
 * starts the cut-scene in state 4, and goes to loading in state 5 when the cut-scene finishes or
 * is skipped. The last loading step hands off with setPendingScreen(0). States 0 and 1 are text
 * prompts answered through handleInput and handleConfirm. scheduleState changes pass through
 * nextState and a fade, while setState switches at once; frameCounter serves first as a sound
 * index and then as the percentage paintProgress draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro and loading scene run as a state machine. Changes usually go through scheduleState, which
 * fades in, and tick then applies the pending state once the fade is done.
 */
public class IntroScene extends Scene {

    /**
     * Loaded in update and drawn centred on white in state 13; logoImage1 plays the same part in
     * state 14.
     */
    public Image logoImage0;
    public Image logoImage1;

    /**
     * Current screen number; only setState changes it, apart from update, which sets 2 directly.
     */
    private int state;
    /**
     * Sum of the elapsed values since the last real state change; setState resets it to 0 and the
     * 3000 timers in tick read it.
     */
    private int stateTicks;

    /**
     * 6 means no pending state. scheduleState sets another value, and tick puts it back to 6
     * once applied.
     */
    private byte nextState;


    /**
     * Slot returned by addSprite in update; because sprites is cleared just before, it is slot 0,
     * which getSprite accepts.
     */
    private int spriteId;

    private SpriteList sprites;
    private AnimationGroup cutScene;

    /**
     * Step of loadResources, 0 to 3; it only ever increases, and step 3 repeats on each tick.
     */
    private int loadStep = 0;
    /**
     * Next pair in GameCanvas.eventTable that step 2 examines; each pair is an id followed by a
     * flag word.
     */
    private int loadIndex = 0;

    /**
     * Sound ids preloaded one per tick in step 1 of loadResources, in this order.
     */
    private short[] soundIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11};


    IntroScene(GameCanvas canvas) {
        super(canvas);
        nextState = 6;
        // sprites is the object from canvas.getStats(), the same call update uses to add the
        // cut-scene map.
        sprites = super.canvas.getStats();
    }


    protected void update() {
        // Sound 8 is the one tick keeps replaying in states 3 and 4.
        super.canvas.getSound().preload(8, 0, 0);
        // Clearing first frees both slots, so the new map goes into slot 0.
        this.sprites.clear();
        this.spriteId = super.canvas.getStats().addSprite(180, null);
        super.canvas.preloadEvents(0x01000000);

        // state is set straight to 2 so the splash paints at once. When isIntroDone holds,
        // scheduleState(2) only produces a fade: tick later calls setState(2), which returns early
        // because state is already 2, so stateTicks keeps counting. If neither check holds,
        // nothing is pending and the splash just runs on its timer.
        this.state = 2;
        if (super.canvas.isIntroDone())
            scheduleState(2);
        else if (super.canvas.isReady()) {
            scheduleState(1);
        }
        // A failure to load either logo is ignored and leaves that field as it was.
        try {
            logoImage0 = Image.createImage("/logo_0.png");
            logoImage1 = Image.createImage("/logo_1.png");
        } catch (Exception e) {
        }
        super.canvas.setClipRegion(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        super.canvas.startFadeOut();
    }

    void pause() {

    }

    void resume() {

    }


    void reset() {

    }

    void paint(Graphics g) {
        switch (this.state) {
            case 0:
            case 1:
                paintIntro(g);
                super.canvas.drawHud(g);
                super.canvas.paintFrame(g);
                break;
            case 2:
                final AudioPlayer spriteSet = super.canvas.getSpriteSet();
                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                // MIDP setColor ignores the top byte, so this fills black.
                g.setColor(0xFF000000);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                final int frame = 0;
                final int offsets = 624;
                final int splashW = 229376000;
                // x is FixedMath.linearStep over stateTicks in 16.16 form, shifted down by 10 and
                // negated.
                final int centerX = -(FixedMath.linearStep(0, splashW, this.stateTicks << 16) >> 10);
                // Operator precedence makes this (height - frameHeight) >> 1, the top that centres
                // the frame vertically: a height of 208 and a frame 100 high give 54.
                final int offset = super.canvas.getHeight() - spriteSet.getFrameHeight(offsets, frame) >> 1;
                spriteSet.drawFrame(g, offsets, frame, centerX, offset);

                // Frame 456 is drawn over it at the half-width and half-height point.
                spriteSet.drawFrame(g, 456, 0, super.canvas.getHalfWidth(), super.canvas.getHalfHeight());
                break;
            case 3:
                super.canvas.getFont(1);

                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.setColor(0xFF000000);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

                super.canvas.getSpriteSet().drawFrame(g, 122, 0, super.canvas.getHalfWidth(), super.canvas.getHalfHeight());

                break;
            case 4:
                this.paintCutScene(g);

                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                super.canvas.drawHud(g);
                super.canvas.paintFrame(g);
                break;
            case 5:
                this.paintProgress(g);
                break;
            case 13:
                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                // Anchor 0 is top-left, so halving the leftover space centres the image: a
                // 176-wide screen and a 100-wide image give x = 38.
                g.drawImage(this.logoImage0, (this.canvas.getWidth() - this.logoImage0.getWidth()) / 2, (this.canvas.getHeight() - this.logoImage0.getHeight()) / 2, 0);
                break;
            case 14:
                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.drawImage(this.logoImage1, (this.canvas.getWidth() - this.logoImage1.getWidth()) / 2, (this.canvas.getHeight() - this.logoImage1.getHeight()) / 2, 0);
                break;
            default:
        }
    }

    void startCutScene(int panel) {
        final TileMap map = this.sprites.getSprite(this.spriteId);
        // The view is at most 176 by 208 pixels, reduced to the screen size on either axis, then
        // centred from the half sizes. With a half-width of 120 and a half-height of 160, a 176 by
        // 208 view starts at (32, 56).
        int viewHeight = 208;
        if (viewHeight > this.canvas.getHeight()) {
            viewHeight = this.canvas.getHeight();
        }
        int viewWidth = 176;
        if (viewWidth > this.canvas.getWidth()) {
            viewWidth = this.canvas.getWidth();
        }
        map.setViewport(super.canvas.getHalfWidth() - (viewWidth >> 1), super.canvas.getHalfHeight() - (viewHeight >> 1), viewWidth, viewHeight);
        // Group 0 of the map becomes the cut-scene; it gets the canvas sprite set and sound and is
        // set to play once, so updateCutScene can end it through isFinished.
        this.cutScene = map.getGroup(0);
        this.cutScene.setSpriteSet(super.canvas.getSpriteSet());
        this.cutScene.setSound(super.canvas.getSound());
        this.cutScene.setLooping(false);
        this.scheduleState(4);
    }

    void updateCutScene(int delta) {
        this.cutScene.update(delta);
        final int centerX = this.cutScene.getCenterX();
        final int centerY = this.cutScene.getCenterY();
        final TileMap map = this.sprites.getSprite(this.spriteId);
        // Scroll centres the view on the cut-scene centre, clamped below at 0 and above at the map
        // size in pixels minus half the view. For a centre x of 50 and a view 176 wide, 50 - 88 =
        // -38 becomes 0.
        int scrollX = centerX - (map.getViewWidth() >> 1);
        int scrollY = centerY - (map.getViewHeight() >> 1);
        if (scrollX < 0) {
            scrollX = 0;
        } else {
            final int maxScrollX = map.toPixel(map.getMapWidth()) - (map.getViewWidth() >> 1);
            if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
            }
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else {
            final int maxScrollY = map.toPixel(map.getMapHeight()) - (map.getViewHeight() >> 1);
            if (scrollY > maxScrollY) {
                scrollY = maxScrollY;
            }
        }
        // The map keeps its scroll in 16.16 form, so the pixel values are shifted up by 16.
        map.setScrollX(scrollX << 16);
        map.setScrollY(scrollY << 16);
        // When the cut-scene ends (it is set not to loop), the scene goes to loading.
        if (this.cutScene.isFinished()) {
            this.setState(5);
        }
    }

    void paintCutScene(Graphics g) {
        final TileMap map = this.sprites.getSprite(this.spriteId);
        // Screen origin of the map is the viewport position minus the scroll in pixels; a scroll
        // of 40 with viewX 32 puts the origin at -8.
        final int originX = -(map.getScrollX() >> 16) + map.getViewX();
        final int originY = -(map.getScrollY() >> 16) + map.getViewY();
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // The whole screen is cleared first; only then is the clip narrowed to the viewport for
        // the cut-scene.
        g.setClip(map.getViewX(), map.getViewY(), map.getViewWidth(), map.getViewHeight());
        this.cutScene.draw(g, originX, originY);

    }

    /**
     * elapsed is added to stateTicks. The order matters: exit first, then a pending state once its
     * fade is done, then loading, and only then the per-state timers.
     */
    void tick(int elapsed) {

        // Once exitRequested has been set by the exit choice in handleConfirm, every later call
        // closes the screen.
        if (exitRequested) { //close the game
            super.canvas.getSound().setEnabled(false);
            super.canvas.closeScreen();
            return;
        } else if (super.canvas.isFadeDone() && this.nextState != 6) {
            this.setState(this.nextState);
            super.canvas.startFadeOut();
            this.nextState = 6;
            return;
        } else if (this.state == 5) {
            loadResources(elapsed);
            return;
        }
        // While a fade is still running with a state pending, control reaches here and timers keep
        // counting. That is why the timer checks below also require nextState to be 6; without it
        // they would schedule again on every tick of the fade.
        this.stateTicks += elapsed;
        if (this.state == 4) {

            final int n = 8;
            // Sound 8 is started again whenever it is not playing, so it repeats for as long as
            // the cut-scene runs; state 3 below does the same.
            if (!super.canvas.getSound().isPlaying(n)) {
                super.canvas.getSound().play(n);
            }
            this.updateCutScene(elapsed);
        } else if (this.state == 2) {
            if (this.stateTicks >= 3000 && this.nextState == 6) {
                this.scheduleState(3);
            }
        } else if (this.state == 3) {
            final int n = 8;
            if (!super.canvas.getSound().isPlaying(n)) {
                super.canvas.getSound().play(n);
            }
            if (this.stateTicks >= 3000 && this.nextState == 6) {
                // Unlike the move from 2 to 3, the moves to 13 and then to 14 call setState
                // directly, with no fade.
                this.setState(13);
            }
        } else if (this.state == 13) {
            if (this.stateTicks >= 3000 && this.nextState == 6) {
                this.setState(14);
            }
        } else if (this.state == 14) {
            if (this.stateTicks >= 3000 && this.nextState == 6) {
                // This repeats every call while nextState is still 6. startCutScene ends the repeat
                // by scheduling state 4.
                if (MOHApp.musicOn) {
                    if (!super.canvas.app.menu.isShowing())
                        super.canvas.app.showOrderScreen();
                } else
                    this.startCutScene(0);
            }
        }
    }

    /**
     * Input is ignored during a fade and while loading.
     */
    void handleInput(int keys, int action) {
        if (super.canvas.isFading() || this.state == 5) {
            return;
        }

        switch (this.state) {
            case 4:
                // Bit 0x1000 of keys, or action 11, skips the cut-scene and goes straight to
                // loading.
                if ((keys & 4096) != 0x0 || action == 11) {
                    // The skip bit is cleared in the canvas flags and the current sound stopped
                    // before the switch, which happens with no fade.
                    super.canvas.clearFlags(4096);
                    super.canvas.getSound().stopCurrent();
                    this.setState(5);
                    break;
                }
                break;
            case 0:
            case 1:
                this.handleConfirm(keys, action);
                break;
            default:
        }
    }

    void setState(int newState) {

        // A same-state request does nothing, not even a reset of stateTicks or of the keys.
        if (newState == this.state) {
            return;
        }
        switch (newState) {
            case 0:
                this.startGame();
                break;
            case 1:
                // measureLines gets 27 here and 26 in startGame, each with font 2 and 120, before
                // paintIntro draws the lines.
                super.canvas.measureLines(27, super.canvas.getFont(2), 120);
                super.canvas.setActions(10, 9);
                break;
            case 4:
                // The action pair 11, 0 lines up with the action 11 skip test that handleInput
                // applies in state 4.
                super.canvas.setActions(11, 0);
                break;
            case 5:
                // frameCounter restarts at 0 because loadResources counts sounds with it and
                // paintProgress draws it as a percentage.
                this.frameCounter = 0;
                super.canvas.setActions(0, 0);
                break;
            default:
        }
        // Stored through a byte cast; every state number used here, 0 to 14, fits.
        this.state = (byte) newState;
        this.stateTicks = 0;
        super.canvas.clearKeys();
    }

    /**
     * Only records the target and starts the fade. tick applies it after isFadeDone and then
     * fades back out.
     */
    void scheduleState(int next) {
        this.nextState = (byte) next;
        super.canvas.setClipRegion(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        super.canvas.startFadeIn();
    }

    void handleConfirm(int keys, int action) {
        // Actions 9 and 4 confirm: on prompt 0 they turn sound on and music off and fade to the
        // splash; on prompt 1 they fade to prompt 0, which setState prepares through startGame.
        if (action == 9 || action == 4) {
            super.canvas.resetFocus();
            switch (this.state) {
                case 0:
                    super.canvas.getSound().setEnabled(true);
                    super.canvas.setMusicEnabled(false);
                    this.scheduleState(2);
                    break;
                case 1:
                    this.scheduleState(0);
                    break;
                default:
            }
        } else if (action == 10) {
            super.canvas.resetFocus();
            switch (this.state) {
                case 0: {
                    super.canvas.getSound().setEnabled(false);
                    this.scheduleState(2);
                    break;
                }
                case 1: {
                    // 退出
                    exitRequested = true;
                    break;
                }
            }

        }
    }

    void paintIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        final BitmapFont font = super.canvas.getFont(2);
        super.canvas.drawLines(g, font, 10, super.canvas.getHalfWidth(), super.canvas.getHalfHeight(), 3);
    }

    public void startGame() {

        super.canvas.markMoreGamesOpened();
        super.canvas.measureLines(26, super.canvas.getFont(2), 120);
        // The same action codes as state 1, so handleConfirm accepts both screens.
        super.canvas.setActions(10, 9);
    }

    private void loadResources(int delta) {

        switch (this.loadStep) {
            case 0:
                System.out.println("111111");
                // Step 0 runs once, repeating the event preload from update, then moves on.
                super.canvas.preloadEvents(0x01000000);
                ++this.loadStep;
                System.out.println("22222");
                break;
            case 1:
                System.out.println("33333");
                final SoundPlayer soundPlayer = super.canvas.getSound();

                // One sound from soundIds is preloaded per tick; all ten take ten ticks.
                if (this.frameCounter < this.soundIds.length) {
                    soundPlayer.preload(this.soundIds[this.frameCounter], 0, 0);
                    ++this.frameCounter;
                    break;
                }
                // The eleventh call finds every sound done and moves to step 2, leaving
                // frameCounter at 10, which paintProgress shows as 10%.
                ++this.loadStep;
                break;
            case 2:
                final AudioPlayer spriteSet = super.canvas.getSpriteSet();
                final int progressFrom = 25;
                final int progressTo = 95;
                final int perTick = 1;
                int i = 0;
                // load at most one flagged entry per tick, progress runs from 25 to 95
                while (i < perTick && this.loadIndex < super.canvas.itemCount) {
                    final int entry = this.loadIndex << 1;
                    final int id = GameCanvas.eventTable[entry + 0];
                    // Only entries whose flag word equals 0x8000000 load a sprite and count toward
                    // perTick, so one call can pass several unflagged entries.
                    if (GameCanvas.eventTable[entry + 1] == 0x8000000) {
                        spriteSet.loadSprite(super.canvas.getFileSource(), id);
                        ++i;
                    }
                    ++this.loadIndex;
                    // Progress is mapped from 25 to 95 by entries passed: with 20 items and
                    // loadIndex 10 it is 25 + 70 * 10 / 20 = 60. When itemCount is 0 the loop
                    // never runs, no division happens, and the step ends with frameCounter still
                    // at 10.
                    this.frameCounter = progressFrom + (progressTo - progressFrom) * this.loadIndex / super.canvas.itemCount;
                }
                if (this.loadIndex >= super.canvas.itemCount) {
                    ++this.loadStep;
                    break;
                }
                break;
            case 3:
                // Step 3 asks for pending screen 0 on every tick it runs, since loadStep is not
                // advanced past it.
                super.canvas.setPendingScreen(0);
                break;

            default:
        }

    }


    private void paintProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        super.canvas.drawStringId(g, 60, this.canvas.getFont(2), super.canvas.getHalfWidth(), super.canvas.getHalfHeight(), 3);
        // A 90 by 9 bar centred horizontally, 15 pixels below the centre, is drawn as an outline,
        // an inner fill and a progress fill 4 pixels narrower than the bar at 100. frameCounter 60
        // gives (90 - 4) * 60 / 100 = 51 pixels.
        final int barWidth = 90;
        final int barHeight = 9;
        final int barX = this.canvas.getHalfWidth() - 45;
        final int barY = this.canvas.getHalfHeight() + 15;
        final int fillWidth = (barWidth - 4) * this.frameCounter / 100;
        g.setColor(8402227);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(1249809);
        g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
        g.setColor(7368812);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
        super.canvas.drawHud(g);
        super.canvas.paintFrame(g);
    }
}
