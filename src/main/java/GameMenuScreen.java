/*
 * Runs a menu scene as a small state machine held in the byte state, which paint, handleInput and
 * changeState each switch on. update enters the state stored in canvas.lastIndex. From then on,
 * input either switches state at once through changeState or queues one through setPendingState,
 * and tick applies a queued state only after the canvas fade is done. The slot screen (state 5)
 * pans a map and a marker toward the chosen slot, eased over panTime, and choosing a slot queues
 * state 8, which hands control to screen 1. tick keeps the sound in menuSound playing through
 * syncSound, and reset undoes what update preloaded.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameMenuScreen extends Scene {
    /**
     * Current state. The values handled are 1 main menu, 2 and 4 canvas menus, 3 paged text, 5
     * slot chooser, 6 and 7 text confirms, 8 leaving, and 10 and 11 prompts whose confirm quits
     * the app.
     */
    private byte state = 0;
    /**
     * Sum of tick deltas since the last changeState; drawSlotMenu uses it for the marker pulse.
     */
    private int elapsed = 0;
    /**
     * State waiting for the fade to finish. 9 means none, and handleInput ignores all keys while
     * it is anything else.
     */
    private byte nextState = 9;
    private int selection = 0;
    /**
     * Text ids of the main menu entries. They are built on the first entry to state 1 and kept
     * afterwards.
     */
    private short[] menuItems = null;
    /**
     * State that a cancelled confirm in handleConfirm returns to; it is reset to 9 after use.
     */
    private int returnState = 9;
    /**
     * Sound id that syncSound keeps playing, or -1 for none.
     */
    private int menuSound = -1;
    /**
     * Sound id passed on by the last syncSound call; stopSound stops this one.
     */
    private int playingSound = -1;

    private final int fastDuration = 2000;
    private final int slowDuration = 1000;
    private int slot;
    private int panTime;
    private int mapPanTime;
    private int markerPanTime;
    /**
     * Current map offset from the panel centre. drawSlotMenu writes it each frame, so setSlot can
     * start the next pan from where the map is.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Map offset at which the running pan started.
     */
    private int originX;
    private int originY;
    /**
     * Marker position in map coordinates as it eases toward the target slot point.
     */
    private int tipX;
    private int tipY;
    /**
     * Marker position at which the running marker pan started.
     */
    private int baseX;
    private int baseY;
    /**
     * Text blocks drawn through drawTextBlock. Some entries are placeholders that setSlot or
     * handlePageInput replace with digits.
     */
    private byte[][] scoreLine;
    private byte[][] detailLines;
    private byte[][] itemLines;
    private byte[][] pageLabel;
    private byte pageIndex;
    private byte pageCount;
    private byte pageStep;
    /**
     * drawSlotMenu uses this plus 4 as the slot list width; setSlot sets it to 55.
     */
    private int pageDelay;

    GameMenuScreen(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Runs on entry: preloads sounds 8 and 10, enters the state from canvas.lastIndex and starts
     * the fade. handleSlotInput sets lastIndex to 5, so on the next entry the screen reopens on
     * the slot chooser.
     */
    protected void update() {
        super.canvas.preloadEvents(0x2000000);
        super.canvas.getSound().preload(8, 0, 0);
        super.canvas.getSound().preload(10, 0, 0);
        this.menuSound = 8;
        int startState = super.canvas.lastIndex;
        if (startState == -1) {
            startState = 1;
        }
        this.changeState(startState);
        System.out.println(new StringBuffer().append("state:: ").append(startState).toString());
        super.canvas.setClipRegion(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.startFadeOut();
    }

    void pause() {
    }

    void resume() {
    }

    /**
     * Undoes update. The sound that is playing is stopped before sounds 8 and 10 are released.
     */
    void reset() {
        super.canvas.releaseEvents(0x2000000);
        this.stopSound();
        super.canvas.getSound().release(8);
        super.canvas.getSound().release(10);
    }

    /**
     * Resets the clip to the full canvas and then draws for the current state. State 8 has no
     * case, so nothing is drawn while the screen waits to leave.
     */
    void paint(Graphics g) {
        g.setClip(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        switch (this.state) {
            case 1: {
                this.drawMainMenu(g);
                super.canvas.drawSoftKeys(g);
                System.out.println("MENU_STATE_MAINMENU");
                break;
            }
            case 3: {
                this.drawPagedMenu(g);
                super.canvas.drawSoftKeys(g);
                break;
            }
            case 5: {
                this.drawSlotMenu(g);
                super.canvas.drawSoftKeys(g);
                break;
            }
            case 6: 
            case 7: {
                this.drawIntro(g);
                super.canvas.drawHud(g);
                super.canvas.paintFrame(g);
                break;
            }
            // These states share the backdrop: frame 49 centred, bars sized to the header frame
            // 93, and the header at the top. States 10 and 11 add three text lines at y 100, 118
            // and 136, using anchor 17, which is HCENTER plus TOP; states 2 and 4 draw the canvas
            // menu opened in changeState.
            case 2: 
            case 4: 
            case 10: 
            case 11: {
                AudioPlayer spriteSet = super.canvas.getSpriteSet();
                g.setColor(-16777216);
                g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
                spriteSet.drawFrame(g, 49, 0, super.canvas.getHalfWidth(), super.canvas.getHalfHeight());
                int panelHeight = spriteSet.getFrameHeight(93, 0);
                super.canvas.drawBars(g, panelHeight, 0);
                spriteSet.drawFrame(g, 93, 0, super.canvas.getHalfWidth(), 0);
                if (this.state == 10) {
                    int centerX = super.canvas.getWidth() / 2;
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(0, 0, 8));
                    g.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee", centerX, 100, 17);
                    g.drawString("\u6e38\u620f\u9891\u9053", centerX, 118, 17);
                    g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", centerX, 136, 17);
                } else if (this.state == 11) {
                    int centerX = super.canvas.getWidth() / 2;
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(0, 0, 8));
                    g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", centerX, 100, 17);
                    g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053.", centerX, 118, 17);
                    g.drawString("wap.example", centerX, 136, 17);
                } else {
                    super.canvas.drawMenu(g);
                }
                super.canvas.drawSoftKeys(g);
                break;
            }
        }
    }

    /**
     * The order of the checks matters: the exit flag wins, then a pending state, then the leave in
     * state 8, and only then the sound sync.
     */
    void tick(int delta) {
        this.elapsed += delta;
        // Scene.exitRequested is raised by confirming state 6, and the screen closes on the next tick.
        if (Scene.exitRequested) {
            super.canvas.closeScreen();
            return;
        }
        // Apply the pending state once the fade-in has finished
        if (super.canvas.isFadeDone() && this.nextState != 9) {
            this.changeState(this.nextState);
            super.canvas.startFadeOut();
            this.nextState = 9;
            return;
        }
        // State 8 is reached after a slot is chosen. Once the fade stops, the music is stopped and
        // the canvas is asked for screen 1.
        if (this.state == 8 && !super.canvas.isFading()) {
            super.canvas.getSound().stopCurrent();
            super.canvas.setPendingScreen(1);
            return;
        }
        // Sound is not synced in state 8, so music stopped by stopCurrent is not started again.
        if (this.state != 8) {
            this.syncSound();
        }
        if (this.state == 5) {
            // panTime is the time base for the slot screen pan; setSlot sets it back to 0 to
            // restart the easing.
            this.panTime += delta;
        }
    }

    /**
     * Returning while a fade runs or a state is pending stops one key press from acting twice
     * across a transition.
     */
    void handleInput(int keys, int action) {
        if (super.canvas.isFading() || this.nextState != 9) {
            return;
        }
        switch (this.state) {
            case 1: {
                this.handleMainMenuInput(keys, action);
                break;
            }
            case 3: {
                this.handlePageInput(keys, action);
                break;
            }
            case 5: {
                this.handleSlotInput(keys, action);
                break;
            }
            case 6: 
            case 7: {
                this.handleConfirm(keys, action);
                break;
            }
            case 10: {
                // The 0x80000 flag or action 3 goes back to the main menu.
                if ((keys & 0x80000) != 0 || action == 3) {
                    super.canvas.clearFlags(0x80000);
                    super.canvas.resetFocus();
                    this.changeState(1);
                    break;
                }
                // The 0x80000 bit is known to be clear here, so only action 4 reaches the close
                // and quit below.
                if ((keys & 0x80000) == 0 && action != 4) break;
                super.canvas.clearFlags(0x80000);
                super.canvas.resetFocus();
                super.canvas.closeScreen();
                super.canvas.app.quit();
                break;
            }
            case 11: {
                // Here the 0x80000 flag or action 7 only closes the screen, while action 4 also
                // quits the app.
                if ((keys & 0x80000) != 0 || action == 7) {
                    super.canvas.clearFlags(0x80000);
                    super.canvas.resetFocus();
                    super.canvas.closeScreen();
                    break;
                }
                if ((keys & 0x80000) == 0 && action != 4) break;
                super.canvas.clearFlags(0x80000);
                super.canvas.resetFocus();
                super.canvas.closeScreen();
                super.canvas.app.quit();
                break;
            }
            case 2: 
            case 4: {
                // The canvas menu handles the keys itself; a menu state of -1 means it has closed,
                // and the main menu returns.
                super.canvas.handleMenuKey(keys, action);
                if (super.canvas.getMenuState() != -1) break;
                this.changeState(1);
                break;
            }
        }
    }

    /**
     * The state is only queued here. tick applies it after the fade-in completes.
     */
    void setPendingState(int next) {
        // Until tick clears nextState back to 9, handleInput ignores every key.
        this.nextState = (byte)next;
        super.canvas.setClipRegion(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.startFadeIn();
    }

    /**
     * Switches at once. Each case sets up its own data, then the common tail clears keys, stores
     * the state and resets elapsed. The two setActions codes are the action values that the
     * state's input handler checks.
     */
    void changeState(int next) {
        switch (next) {
            case 1: {
                System.out.println("a");
                // The entries are text ids that drawListFull draws and that handleMainMenuInput
                // switches on.
                if (this.menuItems == null) {
                    this.menuItems = new short[5];
                    int idx = 0;
                    this.menuItems[idx++] = 17;
                    this.menuItems[idx++] = 22;
                    this.menuItems[idx++] = 23;
                    this.menuItems[idx++] = 24;
                    this.menuItems[idx++] = 10;
                }
                this.menuSound = 8;
                // For example, actions 7 and 6 match handleMainMenuInput, where 7 opens state 6
                // and 6 selects.
                super.canvas.setActions(7, 6);
                System.out.println("b");
                break;
            }
            case 5: {
                super.canvas.setActions(3, 6);
                int index = super.canvas.getLastSlot();
                AudioPlayer sprites = super.canvas.getSpriteSet();
                int startX = sprites.getPointX(155, 0, index);
                int startY = sprites.getPointY(155, 0, index);
                // Unary minus binds before the shift, so this is (-width) >> 1. For a frame 201
                // wide it gives -101, which puts the map's centre at the panel centre.
                this.originX = this.offsetX = -sprites.getFrameWidth(155, 0) >> 1;
                this.originY = this.offsetY = -sprites.getFrameHeight(155, 0) >> 1;
                this.tipX = startX;
                this.baseX = startX;
                this.tipY = startY;
                this.baseY = startY;
                // Index 1 of scoreLine and indexes 1 and 3 of detailLines are placeholders that
                // setSlot fills. These arrays must exist before setSlot is called below.
                this.scoreLine = new byte[][]{super.canvas.getString(68).getBytes(), null};
                this.detailLines = new byte[][]{super.canvas.getString(67).getBytes(), null, super.canvas.encodeText("/"), null};
                this.itemLines = new byte[][]{super.canvas.encodeText(" "), super.canvas.encodeText(" "), new byte[1]};
                this.menuSound = 10;
                // setSlot sets pan times of 1000 and 500; the two lines after it replace them, so
                // the first pan on entry runs twice as long.
                this.setSlot(super.canvas.getCurrentSlot());
                this.mapPanTime = 2000;
                this.markerPanTime = 1000;
                break;
            }
            case 8: {
                super.canvas.setActions(0, 0);
                break;
            }
            case 2: {
                super.canvas.openMenu(0);
                break;
            }
            case 4: {
                super.canvas.openMenu(3);
                break;
            }
            case 10: {
                super.canvas.setActions(3, 4);
                break;
            }
            case 11: {
                super.canvas.setActions(7, 4);
                break;
            }
            case 6: {
                // state still holds the state being left, because it is only updated at the end,
                // so a cancel returns there.
                this.returnState = this.state;
                super.canvas.measureLines(28, super.canvas.getFont(2), 120);
                super.canvas.setActions(10, 9);
                break;
            }
            case 7: {
                this.returnState = 1;
                BitmapFont font = super.canvas.getFont(2);
                // In more-games mode 2 the confirm (action 9 or 4) opens moreGamesUrl. Otherwise
                // text 35 is shown with actions 0 and 4, and both confirm and cancel lead back to
                // the main menu.
                if (super.canvas.getMoreGamesMode() == 2) {
                    super.canvas.measureLines(36, font, 120);
                    super.canvas.setActions(10, 9);
                    break;
                }
                super.canvas.measureLines(35, font, 120);
                super.canvas.setActions(0, 4);
                break;
            }
            case 3: {
                super.canvas.refreshMenu();
                this.pageStep = (byte)((super.canvas.getHeight() - super.canvas.getSpriteSet().getFrameHeight(93, 0) - 20 - 16 - super.canvas.getSpriteSet().getFrameHeight(192, 0) - 32) / 18);
                // The computed page size is replaced by a fixed one
                this.pageStep = 7;
                // Ceiling division. With a step of 7, 15 lines give 14/7+1 = 3 pages and 14 lines
                // give 2; 0 lines give -1/7+1 = 1, because Java division truncates toward zero.
                this.pageCount = (byte)((super.canvas.getLineCount() - 1) / this.pageStep + 1);
                this.pageIndex = 0;
                // The third part holds the page number digits, which handlePageInput refreshes.
                this.pageLabel = new byte[][]{super.canvas.encodeText(" "), super.canvas.encodeText(" "), super.canvas.digitsOf(this.pageIndex + 1)};
                super.canvas.setActions(3, 0);
                break;
            }
        }
        // Clearing the keys keeps the press that caused the change from being read by the new
        // state.
        super.canvas.clearKeys();
        this.state = (byte)next;
        this.elapsed = 0;
    }

    /**
     * Action 9 or 4 confirms. The 0x80000 flag or action 10 cancels back to returnState.
     */
    void handleConfirm(int keys, int action) {
        if (action == 9 || action == 4) {
            super.canvas.resetFocus();
            switch (this.state) {
                case 6: {
                    // The screen is not closed here. tick sees the flag on the next tick and
                    // closes it.
                    Scene.exitRequested = true;
                    break;
                }
                case 7: {
                    if (super.canvas.getMoreGamesMode() == 2) {
                        super.canvas.openUrl(super.canvas.moreGamesUrl);
                        break;
                    }
                    this.changeState(1);
                    break;
                }
            }
            return;
        }
        if ((keys & 0x80000) != 0 || action == 10) {
            super.canvas.resetFocus();
            super.canvas.clearFlags(0x80000);
            this.changeState(this.returnState);
            this.returnState = 9;
            return;
        }
    }

    void handleMainMenuInput(int keys, int action) {
        if ((keys & 0x80000) != 0 || action == 7) {
            super.canvas.clearFlags(0x80000);
            super.canvas.resetFocus();
            this.changeState(6);
        }
        if ((keys & GameConstants.KEYS_UP) != 0) {
            super.canvas.clearFlags(GameConstants.KEYS_UP);
            int length = this.menuItems.length;
            // Adding length before the modulo keeps the result non-negative. With 5 items, up from
            // 0 gives (0+5-1)%5 = 4.
            this.selection = (this.selection + length - 1) % length;
        }
        if ((keys & GameConstants.KEYS_DOWN) != 0) {
            super.canvas.clearFlags(GameConstants.KEYS_DOWN);
            int length = this.menuItems.length;
            this.selection = (this.selection + 1) % length;
        }
        if ((keys & GameConstants.KEYS_FIRE) != 0 || action == 6) {
            super.canvas.clearFlags(GameConstants.KEYS_FIRE);
            // Entry 17 goes through a fade to the slot chooser; the other entries switch state at
            // once.
            switch (this.menuItems[this.selection]) {
                case 17: {
                    this.setPendingState(5);
                    break;
                }
                case 22: {
                    this.changeState(2);
                    break;
                }
                case 23: {
                    this.changeState(4);
                    break;
                }
                case 24: {
                    this.changeState(3);
                    break;
                }
                case 10: {
                    this.changeState(6);
                    break;
                }
                case 199: {
                    this.changeState(10);
                }
            }
        }
    }

    /**
     * Clears to black and draws the canvas's prepared lines at the screen centre; anchor 3 is
     * HCENTER plus VCENTER.
     */
    void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.drawLines(g, super.canvas.getFont(2), 10, super.canvas.getHalfWidth(), super.canvas.getHalfHeight(), 3);
    }

    void drawMainMenu(Graphics g) {
        AudioPlayer spriteSet = super.canvas.getSpriteSet();
        g.setColor(-16777216);
        g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        spriteSet.drawFrame(g, 49, 0, super.canvas.getHalfWidth(), super.canvas.getHalfHeight());
        int panelHeight = spriteSet.getFrameHeight(93, 0);
        super.canvas.drawBars(g, panelHeight, 0);
        spriteSet.drawFrame(g, 93, 0, super.canvas.getHalfWidth(), 0);
        // Draws all menuItems from index 0 with the current selection on the backdrop shared with
        // states 2, 4, 10 and 11.
        super.canvas.drawListFull(g, 46, this.menuItems, this.selection, 0, this.menuItems.length);
    }

    void handlePageInput(int keys, int action) {
        if ((keys & 0x80000) != 0 || action == 3) {
            super.canvas.clearFlags(0x80000);
            super.canvas.resetFocus();
            this.changeState(1);
            return;
        }
        // Left and right stop at the first and last page and do not wrap.
        if ((keys & GameConstants.KEYS_LEFT) != 0) {
            super.canvas.clearFlags(GameConstants.KEYS_LEFT);
            if (this.pageIndex > 0) {
                --this.pageIndex;
            }
        }
        if ((keys & GameConstants.KEYS_RIGHT) != 0) {
            super.canvas.clearFlags(GameConstants.KEYS_RIGHT);
            if (this.pageIndex < this.pageCount - 1) {
                ++this.pageIndex;
            }
        }
        this.pageLabel[2] = super.canvas.digitsOf(this.pageIndex + 1);
    }

    void drawPagedMenu(Graphics g) {
        AudioPlayer spriteSet = super.canvas.getSpriteSet();
        int margin = 24;
        // Worked example: a 40-high header and a 320-high canvas give panelY 48 and panelHeight
        // 320-48-28 = 244. The arrows then sit at y 281 and the page label at y 280.
        int panelY = spriteSet.getFrameHeight(93, 0) + 8;
        int panelWidth = super.canvas.getWidth() - margin - 4;
        int panelHeight = super.canvas.getHeight() - panelY - 20 - 8;
        int arrowY = panelY + panelHeight - 11;
        int pageY = panelY + panelHeight - 12;
        g.setClip(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        g.setColor(-16777216);
        g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        spriteSet.drawFrame(g, 49, 0, super.canvas.getHalfWidth(), super.canvas.getHalfHeight());
        spriteSet.drawFrame(g, 93, 0, super.canvas.getHalfWidth(), 0);
        super.canvas.drawPanel(g, 24, panelY, panelWidth, panelHeight);
        super.canvas.drawLinesRange(g, super.canvas.getFont(3), 18, super.canvas.getHalfWidth(), panelY + (panelHeight >> 1), 3, this.pageIndex * this.pageStep, this.pageStep);
        if (this.pageCount > 1) {
            super.canvas.drawTextBlock(g, this.pageLabel, super.canvas.getFont(3), super.canvas.getHalfWidth(), pageY, 3);
            // The arrow frames switch to frame 1 on the first page (left arrow) and on the last
            // page (right arrow).
            spriteSet.drawFrame(g, 405, this.pageIndex > 0 ? 0 : 1, super.canvas.getHalfWidth() - 28, arrowY);
            spriteSet.drawFrame(g, 607, this.pageIndex < this.pageCount - 1 ? 0 : 1, super.canvas.getHalfWidth() + 28, arrowY);
        }
    }

    /**
     * Restarts both pans from the current map offset and marker position, with shorter durations.
     * It also fills the digit placeholders with the new slot's best score, time and level.
     */
    void setSlot(int slot) {
        super.canvas.getFont(2);
        this.slot = slot;
        this.panTime = 0;
        this.mapPanTime = 1000;
        this.markerPanTime = 500;
        // The current positions become the start of the next animation
        this.originX = this.offsetX;
        this.originY = this.offsetY;
        this.baseX = this.tipX;
        this.baseY = this.tipY;
        this.pageDelay = 55;
        this.scoreLine[1] = super.canvas.digitsOf(super.canvas.getBestScores()[this.slot]);
        this.detailLines[1] = super.canvas.digitsOf(super.canvas.getBestTimes()[this.slot]);
        this.detailLines[3] = super.canvas.digitsOf(super.canvas.getBestLevels()[this.slot]);
    }

    void handleSlotInput(int keys, int action) {
        if ((keys & 0x80000) != 0 || action == 3) {
            super.canvas.clearFlags(0x80000);
            super.canvas.resetFocus();
            this.changeState(1);
        }
        // Up and down wrap over getMaxSlot()+1 slots, but only when there is more than one. With 3
        // slots, up from 0 gives slot 2.
        int slotCount = super.canvas.getMaxSlot() + 1;
        if ((keys & GameConstants.KEYS_UP) != 0 && slotCount > 1) {
            super.canvas.clearFlags(GameConstants.KEYS_UP);
            this.setSlot((this.slot + slotCount - 1) % slotCount);
        }
        if ((keys & GameConstants.KEYS_DOWN) != 0 && slotCount > 1) {
            super.canvas.clearFlags(GameConstants.KEYS_DOWN);
            this.setSlot((this.slot + 1) % slotCount);
        }
        if ((keys & GameConstants.KEYS_FIRE) != 0 || action == 6) {
            super.canvas.clearFlags(GameConstants.KEYS_FIRE);
            // Stores the slot and sets lastIndex to 5 before the fade toward state 8 begins.
            super.canvas.setCurrentSlot(this.slot);
            super.canvas.lastIndex = 5;
            this.setPendingState(8);
        }
    }

    /**
     * Saves the caller's clip and restores it at the end, because the map is drawn under a
     * narrower clip.
     */
    void drawSlotMenu(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(-16777216);
        g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        AudioPlayer sprites = super.canvas.getSpriteSet();
        BitmapFont font = super.canvas.getFont(2);
        BitmapFont altFont = super.canvas.getFont(2);
        // Worked example: a line height of 12 gives rows 13 high and spaced 15 apart. The width of
        // 55+4 = 59 puts the map panel at x 67.
        int rowHeight = altFont.getLineHeight() + 4 - 1 - 2;
        int rowStep = rowHeight + 2;
        int listWidth = this.pageDelay + 4;
        int panelX = listWidth + 4 + 4;
        int detailWidth = super.canvas.getWidth() - panelX - 2;
        // The left panel fits 8 rows, for example 8*15-2+4 = 122, and is at least half the screen
        // height. The info box starts 2 below it and ends 20 above the bottom.
        int detailHeight = 8 * rowStep - 2 + 4;
        if (detailHeight < super.canvas.getHalfHeight()) {
            detailHeight = super.canvas.getHalfHeight();
        }
        int bottomY = 22 + detailHeight + 2;
        int boxWidth = super.canvas.getWidth() - 4;
        int boxHeight = super.canvas.getHeight() - 20 - bottomY - 2;
        int lastIndex = super.canvas.getMaxSlot();
        int itemY = bottomY + 5;
        int dialogY = itemY + 9 + 9 + 9;
        int scoreY = dialogY + 9;
        sprites.applyColor(g, 4);
        g.drawRect(2, bottomY, boxWidth, boxHeight);
        int textId = GameScreen.missionTable[this.slot][3];
        super.canvas.drawStringId(g, textId, font, 7, itemY, 20);
        // The score line shows only for a best score above 0, and the time and level line only
        // when the best level is not -1.
        if (this.slot <= super.canvas.getMaxSlot()) {
            if (super.canvas.getBestScores()[this.slot] > 0) {
                super.canvas.drawTextBlock(g, this.scoreLine, font, 7, scoreY, 20);
            }
            if (super.canvas.getBestLevels()[this.slot] != -1) {
                super.canvas.drawTextBlock(g, this.detailLines, font, 7, dialogY, 20);
            }
        }
        g.drawRect(2, 22, listWidth + 4 - 1, detailHeight - 1);
        int rowX = 4;
        int rowY = 24;
        for (int row = 0; row <= lastIndex; ++row) {
            if (row == this.slot) {
                sprites.applyColor(g, 7);
                g.fillRect(rowX, rowY, listWidth, rowHeight);
                sprites.applyColor(g, 9);
                g.drawRect(rowX, rowY, listWidth - 1, rowHeight - 1);
            } else {
                sprites.applyColor(g, 8);
                g.fillRect(rowX, rowY, listWidth, rowHeight);
                sprites.applyColor(g, 10);
                g.drawRect(rowX, rowY, listWidth - 1, rowHeight - 1);
            }
            // The third part of itemLines is a single byte set to row+1; the same array is reused
            // for every row.
            this.itemLines[2][0] = (byte)(row + 1);
            g.drawImage(super.canvas.missionImage, rowX + 7, rowY + 5, 0);
            super.canvas.drawTextBlock(g, this.itemLines, altFont, rowX + 30, rowY + 6, 20);
            rowY += rowStep;
        }
        super.canvas.drawHud(g);
        super.canvas.drawStringId(g, 59, super.canvas.getFont(2), super.canvas.getWidth() >> 1, 10, 3);
        int mapWidth = sprites.getFrameWidth(155, 0);
        int mapHeight = sprites.getFrameHeight(155, 0);
        g.setClip(panelX, 22, detailWidth, detailHeight);
        int targetX = sprites.getPointX(155, 0, this.slot);
        int targetY = sprites.getPointY(155, 0, this.slot);
        // Keep the camera inside the map bounds
        int camX = targetX;
        if (camX < detailWidth >> 1) {
            camX = detailWidth >> 1;
        } else if (camX > mapWidth - (detailWidth >> 1)) {
            camX = mapWidth - (detailWidth >> 1);
        }
        int camY = targetY;
        if (camY < detailHeight >> 1) {
            camY = detailHeight >> 1;
        } else if (camY > mapHeight - (detailHeight >> 1)) {
            camY = mapHeight - (detailHeight >> 1);
        }
        // The pan goes from originX to -camX, which is the offset that puts the camera point at
        // the panel centre.
        int dx = -camX - this.originX;
        int dy = -camY - this.originY;
        // Both pans ease over panTime. The map uses mapPanTime, and the marker uses the shorter
        // markerPanTime.
        int mapEase = FixedMath.smoothStep(0, this.mapPanTime, this.panTime);
        this.offsetX = this.originX + FixedMath.multiply(dx, mapEase);
        this.offsetY = this.originY + FixedMath.multiply(dy, mapEase);
        int drawX = this.offsetX + (detailWidth >> 1) + panelX;
        int drawY = this.offsetY + (detailHeight >> 1) + 22;
        sprites.drawFrame(g, 155, this.slot, drawX, drawY);
        int diffX = targetX - this.baseX;
        int diffY = targetY - this.baseY;
        int markerEase = FixedMath.smoothStep(0, this.markerPanTime, this.panTime);
        this.tipX = this.baseX + FixedMath.multiply(diffX, markerEase);
        this.tipY = this.baseY + FixedMath.multiply(diffY, markerEase);
        // The ring around the target shrinks from 100 by 70 as mapEase grows.
        int arcW = 100 - FixedMath.multiply(100, mapEase);
        int arcH = 70 - FixedMath.multiply(70, mapEase);
        g.setColor(-65536);
        g.drawArc(targetX + drawX - (arcW >> 1), targetY + drawY - (arcH >> 1), arcW, arcH, 0, 360);
        // Red stays full while green and blue rise with phase for 256 units and then fall, so the
        // marker fades between red and white every 512. Phase 128 gives 0xFFFF8080.
        int phase = this.elapsed % 256;
        // A darker red ellipse one pixel below acts as the base under the pulsing marker.
        g.setColor(-5636096);
        g.fillArc(this.tipX + drawX - 4, this.tipY + drawY - 2 + 1, 8, 4, 0, 360);
        // Pulse the marker colour back and forth
        if (this.elapsed % 512 < 256) {
            g.setColor(0xFFFF0000 | phase << 8 | phase);
        } else {
            g.setColor(0xFFFF0000 | 255 - phase << 8 | 255 - phase);
        }
        g.fillArc(this.tipX + drawX - 4, this.tipY + drawY - 2, 8, 4, 0, 360);
        sprites.applyColor(g, 4);
        g.drawRect(panelX, 22, detailWidth - 1, detailHeight - 1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Keeps exactly the sound of menuSound playing. With sound off, the playing one is stopped
     * instead.
     */
    void syncSound() {
        if (!super.canvas.getSound().isEnabled()) {
            this.stopSound();
            return;
        }
        // A changed sound stops the old one before the new one starts.
        if (this.playingSound != this.menuSound) {
            this.stopSound();
        }
        // Sound is never started in state 8.
        if (this.menuSound != -1 && !super.canvas.getSound().isPlaying(this.menuSound) && this.state != 8) {
            super.canvas.getSound().play(this.menuSound);
        }
        this.playingSound = this.menuSound;
    }

    void stopSound() {
        // Stops only a sound that is still playing.
        if (this.playingSound != -1 && super.canvas.getSound().isPlaying(this.playingSound)) {
            super.canvas.getSound().stopPlayer(this.playingSound);
        }
    }
}
