/*
 * Runs a MIDP game canvas that owns the shared resources (resource loader, sprite set, sound,
 * bitmap fonts and language strings) and switches among a menu, a game and an intro scene.
 * keyPressed and keyReleased queue signed action bits, and each update call folds them into a
 * held-action mask and a soft-key focus before passing both to the current scene's handleInput and
 * tick. paint draws that scene and, during a fade, a translucent overlay. Settings and per-slot
 * best results are kept in two record stores, which saveSettings writes together and loadSettings
 * reads back during construction. The class also holds the drawing helpers for bars, panels,
 * lists, soft keys and wrapped text, and the options and help menu state machine run by openMenu,
 * handleMenuKey and drawMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only one canvas is kept in the static instance. The constructor stores itself there before it
 * does any loading, so getInstance already returns this object while the constructor is still
 * running.
 */
public final class GameCanvas extends Canvas {
    public MOHApp app;
    /**
     * Bitmask of the action bits (from keyToAction) that count as held. update sets press bits and
     * clears release bits, and screens clear the bits they consume with clearFlags.
     */
    private int flags;
    /**
     * Soft-key action currently chosen: leftAction or rightAction while a soft key is down, 0
     * otherwise.
     */
    private int focus;
    /**
     * Key events since the last update, in arrival order: a positive action bit for a press, its
     * negation for a release, 0 for an unmapped key. keyPressed and keyReleased drop events once
     * eight are waiting.
     */
    private int[] keyQueue = new int[8];
    private int keyCount;
    /**
     * Action ids bound to the two soft keys by setActions; getActionLabel turns them into string
     * ids for drawSoftKeys. -1 until a screen sets them.
     */
    private int leftAction;
    private int rightAction;
    private ResourceLoader fileSource;
    private AudioPlayer spriteSet;
    private SpriteList stats;
    private SoundPlayer sound;
    private Random random;
    private BitmapFont fontMain;
    private BitmapFont fontAlt;
    private BitmapFont fontTitle;
    private BitmapFont fontHud;
    private int lineCount;
    private byte[][] levelData;
    private Scene screen;
    /**
     * Screen id that update switches to at the start of its next call, or -1 when no switch is
     * waiting.
     */
    private int pendingScreen;
    private int lastTime;
    private int frames;
    private int fpsTimer;
    /**
     * Number of update calls counted in the last span of just over one second, kept in a byte.
     */
    private byte fps;
    public String moreGamesUrl = null;
    private long initialMemory;
    private boolean running;
    private boolean suspended;
    private boolean needsSave;
    public boolean trackLoaded;
    private boolean fading;
    /**
     * Fade level in 0..16777215 (0xFFFFFF). Only its low byte reaches fillRegion as the overlay
     * alpha.
     */
    private int fade;
    /**
     * 3158064 is 0x303030. paint adds fadeDir times this per frame, so each of the three bytes
     * moves by 0x60 per painted frame.
     */
    private int fadeStep;
    /**
     * +2 while fading out towards 0xFFFFFF, -2 while fading in towards 0, 0 before any fade
     * starts.
     */
    private byte fadeDir;
    /**
     * Rectangle that fillRegion tiles over; it starts as the full canvas and setClipRegion
     * replaces it.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private int vibrateMode;
    /**
     * 0 until resolveMoreGamesMode runs, then 1, 2 or 3 as chosen from the application properties;
     * 2 is the only mode that keeps a URL.
     */
    private byte moreGamesMode;
    private boolean initialized;
    private int frameDelay;
    private boolean moreGamesOpened;
    /**
     * Slot indices into the eight-entry best arrays. currentSlot is the slot recordHit writes
     * next, lastSlot the one it wrote last, and maxSlot the highest slot reached, which is also
     * the only slot value that is saved.
     */
    private short lastSlot;
    private short currentSlot;
    private short maxSlot;
    private boolean saveFailed;
    private int statA;
    private int statB;
    private int statC;
    private int statD;
    /**
     * Eight entries each, indexed by slot; bestLevels uses -1 for a slot that has no level yet.
     */
    private int[] bestScores;
    private int[] bestTimes;
    private int[] bestLevels;
    private boolean vibrateEnabled;
    private boolean musicEnabled;
    private Meter[] weapons;
    public boolean ready;
    public boolean ended;
    public boolean locked;
    public boolean invincible;
    public boolean dirtyFlag;
    public int lastIndex;
    /**
     * Menu state set by openMenu: 0 and 1 show the settings list, 3 the help list, 4 to 7 paged
     * text, and -1 shows nothing.
     */
    private int menuState;
    private int cursor;
    /**
     * Number of list rows shown, or -1 for all of them; only state 1 sets it.
     */
    private int limit;
    private short[] settingsItems;
    private short[] helpItems;
    /**
     * Page indicator segments for drawTextBlock: two spaces and then the 1-based page number as
     * glyph codes. Only entry 2 changes when paging.
     */
    private byte[][] pageText;
    private byte pageIndex;
    private byte pageCount;
    private byte pageSize;
    /**
     * Number of sprite id and mask pairs in eventTable, counted once in the constructor.
     */
    public final short itemCount;
    public Image missionImage;
    // Pairs of sprite id and load-group mask, terminated by -1.
    static final int[] eventTable = new int[]{107, 16777216, 102, 16777216, 96, 16777216, 101, 16777216, 103, 16777216, 104, 16777216, 99, 16777216, 98, 16777216, 100, 16777216, 108, 16777216, 109, 16777216, 106, 16777216, 105, 16777216, 110, 16777216, 95, 16777216, 97, 50331648, 149, 50331648, 78, 16777215, 111, 33554432, 136, 16777215, 29, 16777215, 139, 16777215, 143, 256, 144, 256, 83, 64, 57, 16777215, 137, 16777215, 54, 16777215, 147, 67108864, 148, 67108864, 85, 2, 92, 16777215, 32, 16777215, 31, 16777215, 35, 16777215, 121, 4, 88, 128, 20, 8, 123, 16777215, 79, 96, 122, 16777215, 76, 16, 141, 16777215, 124, 16777215, 81, 64, 82, 64, 36, 16777215, 18, 2, 146, 16777215, 112, 16777215, 140, 16777215, 8, 16777215, 120, 16777215, 21, 8, 145, 16777215, 58, 16777215, 19, 2, 94, 6212, 138, 16777215, 73, 16777215, 7, 4096, 135, 16777215, 75, 16, 55, 16777215, 59, 16777215, 77, 16777215, 56, 16777215, 60, 16777215, 115, 4, 142, 2048, 62, 16777215, 80, 96, 89, 128, 53, 16777215, 45, 16777215, 23, 2, 67, 16777215, 27, 16777215, 61, 16777215, 86, 512, 134, 16777215, 33, 16777215, 127, 16777215, 40, 16777215, 49, 16777215, 118, 8, 129, 16777215, 132, 16777215, 22, 8, 113, 2, 50, 16777215, 71, 16777215, 130, 16777215, 87, 1024, 84, 16777215, 25, 16777215, 126, 16777215, 125, 16777215, 128, 16777215, 91, 16777215, 131, 16777215, 66, 16777215, 74, 16777215, 133, 16777215, 34, 16777215, 15, 16777215, 16, 16777215, 68, 16777215, 63, 16777215, 30, 16777215, 28, 16777215, 37, 16777215, 93, 67108864, 72, 16777215, 64, 16777215, 17, 6212, 46, 16777215, 48, 16777215, 24, 16777215, 41, 16777215, 38, 16777215, 44, 16777215, 14, 16777215, 51, 16777215, 117, 8, 65, 16777215, 150, 16777215, 42, 16777215, 26, 16777215, 69, 16777215, 116, 4, 39, 16777215, 11, 16777215, 43, 16777215, 52, 16777215, 70, 16777215, 47, 16777215, 119, 8, 90, 128, 114, 8192, 10, 16777215, 13, 16777215, 12, 16777215, 9, 16777215, -1};
    private static GameCanvas instance = null;
    public final int maxValue;
    int hudOffset;
    /**
     * One 44x44 tile of ARGB pixels (44 * 44 = 1936), refilled only when the overlay colour or
     * alpha changes.
     */
    private static final int[] fillBuffer = new int[1936];
    private final int cellStep;
    private Timer timer;
    boolean cursorVisible;
    private boolean repaintPending;
    Font font;
    int textSpacing;
    int textColor;
    /**
     * Shared output of wrapText. It holds at most 115 lines, and lineCount says how many are valid
     * after measureLines.
     */
    static final String[] lines = new String[115];
    /**
     * System font used by wrapText to measure widths; the static block sets it.
     */
    static Font measureFont;
    /**
     * Localised strings indexed by string id, filled by loadLanguage.
     */
    String[] strings;

    /**
     * A fade stays active in paint for one more frame after it reaches its end value, so this
     * reports false for that last frame even though fading is still set.
     */
    final boolean isFading() {
        return this.fading && !this.isFadeDone();
    }

    final void clearFlags(int keys) {
        this.flags &= ~keys;
    }

    final void clearKeys() {
        this.flags = 0;
    }

    /**
     * 393216 is 131072 | 262144, the two soft-key bits, so the held soft keys are dropped together
     * with the focus.
     */
    public final void resetFocus() {
        this.focus = 0;
        this.clearFlags(393216);
    }

    final int getHalfWidth() {
        return this.getWidth() >> 1;
    }

    final int getHalfHeight() {
        return this.getHeight() >> 1;
    }

    public final ResourceLoader getFileSource() {
        return this.fileSource;
    }

    public final AudioPlayer getSpriteSet() {
        return this.spriteSet;
    }

    public final SpriteList getStats() {
        return this.stats;
    }

    public final SoundPlayer getSound() {
        return this.sound;
    }

    public final Random getRandom() {
        return this.random;
    }

    final int getLeftAction() {
        return this.leftAction;
    }

    final int getRightAction() {
        return this.rightAction;
    }

    int getLineCount() {
        return this.lineCount;
    }

    final void markMoreGamesOpened() {
        this.moreGamesOpened = true;
    }

    final boolean isMoreGamesOpened() {
        return this.moreGamesOpened;
    }

    final int getMoreGamesMode() {
        return this.moreGamesMode;
    }

    int getCurrentSlot() {
        return currentSlot;
    }

    int getLastSlot() {
        return lastSlot;
    }

    int getMaxSlot() {
        return maxSlot;
    }

    boolean isSaveFailed() {
        return saveFailed;
    }

    public final void addStats(int deltaA, int deltaB, int deltaC, int deltaD) {
        this.statA += deltaA;
        this.statB += deltaB;
        this.statC += deltaC;
        this.statD += deltaD;
    }

    final int getStatA() {
        return this.statA;
    }

    final int[] getBestScores() {
        return this.bestScores;
    }

    final int[] getBestTimes() {
        return this.bestTimes;
    }

    final int[] getBestLevels() {
        return this.bestLevels;
    }

    final boolean isMusicEnabled() {
        return this.musicEnabled;
    }

    final void setMusicEnabled(boolean enabled) {
        this.musicEnabled = enabled;
    }

    final boolean isReady() {
        return this.ready;
    }

    final boolean isIntroDone() {
        return this.ended;
    }

    final void setVibrateEnabled(boolean enabled) {
        this.vibrateEnabled = enabled;
    }

    int getMenuState() {
        return menuState;
    }

    public static void create(MOHApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Order matters here. fileSource must exist before the sound and sprite data are read from it.
     * resetScores must allocate the best arrays before loadSettings fills them. loadLanguage must
     * run before setScreen(2), because screens draw from strings.
     */
    private GameCanvas(MOHApp app) {
        this.maxValue = 100;
        this.hudOffset = 6;
        this.cellStep = 15;
        this.timer = null;
        this.cursorVisible = true;
        this.repaintPending = false;
        this.font = Font.getFont(0, 0, 8);
        this.textSpacing = 0;
        // 16777215 is 0xFFFFFF, white, the colour drawPlainText uses for ordinary text.
        this.textColor = 16777215;
        this.strings = null;
        instance = this;
        this.app = app;
        this.flags = 0;
        this.focus = 0;
        this.keyCount = 0;
        this.leftAction = -1;
        this.rightAction = -1;
        this.random = new Random();
        this.lineCount = 0;
        this.screen = null;
        this.pendingScreen = -1;
        this.lastTime = 0;
        this.frames = 0;
        this.fpsTimer = 0;
        this.fps = 0;
        this.running = false;
        this.suspended = false;
        this.needsSave = false;
        this.trackLoaded = false;
        this.fading = false;
        this.fade = 0;
        this.fadeStep = 3158064;
        this.fadeDir = 0;
        this.initialized = true;
        this.frameDelay = 66;
        this.initialMemory = 0L;
        this.moreGamesOpened = false;
        this.lastIndex = -1;
        this.fileSource = new ResourceLoader("/");
        this.spriteSet = new AudioPlayer();
        this.stats = new SpriteList();
        this.sound = new SoundPlayer(this.fileSource);
        this.setVibrateMode(0);
        this.setFrameDelay(66);
        this.resolveMoreGamesMode();
        this.sound.setEnabled(true);
        this.initialMemory = Runtime.getRuntime().totalMemory();
        this.levelData = new byte[115][55];
        // A failed read only prints a message; construction goes on with whatever the sprite set
        // holds.
        if (!this.spriteSet.readMksData(this.fileSource)) {
            System.out.println("Error reading MKS data from input stream");
        }

        if (!this.spriteSet.readMkyData(this.fileSource)) {
            System.out.println("Error reading MKY data from input stream");
        }

        this.spriteSet.prepare(this.fileSource);

        // Counts pairs by stepping two ints at a time until the -1 sentinel is in the id position.
        short count;
        for(count = 0; eventTable[count << 1] != -1; ++count) {
        }

        this.itemCount = count;
        // Loads the sprites of group 67108864 up front; the javadoc of preloadEvents lists which
        // ones.
        this.preloadEvents(67108864);
        this.fontMain = BitmapFont.load(this.fileSource, 151, 1);
        this.fontAlt = BitmapFont.load(this.fileSource, 152, 1);
        this.fontTitle = BitmapFont.load(this.fileSource, 154, 0);
        this.fontHud = BitmapFont.load(this.fileSource, 153, 0);

        int idx;
        for(idx = 0; idx < 8; ++idx) {
            this.keyQueue[idx] = 0;
        }

        this.lastTime = (int)System.currentTimeMillis();
        this.frames = 0;
        this.fpsTimer = 0;
        this.fps = 0;
        // resetSettings provides defaults that loadSettings overwrites when a stored record with
        // version 5 is found.
        this.resetScores();
        this.resetSettings();
        this.loadSettings();
        this.ready = false;
        this.ended = false;
        // Resource 186 holds the weapon table; see loadWeaponData for the record layout.
        this.loadWeaponData(186);
        this.clipX = 0;
        this.clipY = 0;
        this.clipW = this.getWidth();
        this.clipH = this.getHeight();
        // String ids of the settings rows: 6 closes the menu, 29, 30 and 31 are the sound,
        // vibration and music toggles, and 32 opens state 7.
        this.settingsItems = new short[5];

        idx = 0;
        this.settingsItems[idx++] = 6;
        this.settingsItems[idx++] = 29;
        this.settingsItems[idx++] = 30;
        this.settingsItems[idx++] = 31;
        this.settingsItems[idx++] = 32;
        // String ids of the help rows: 6 closes the menu, and 53, 55 and 54 open text states 4, 5
        // and 6.
        this.helpItems = new short[4];
        idx = 0;
        this.helpItems[idx++] = 6;
        this.helpItems[idx++] = 53;
        this.helpItems[idx++] = 55;
        this.helpItems[idx++] = 54;
        this.loadLanguage("/lang2.data");

        try {
            // If the image cannot be created, missionImage stays null.
            this.missionImage = Image.createImage("/mission.png");
        } catch (Exception e) {
        }

        this.setScreen(2);
        this.running = true;
    }

    /**
     * Runs one frame. It applies any pending screen switch, measures elapsed time, folds queued
     * key events into flags and focus, runs the screen, and only then clears the releases. It
     * always returns true.
     */
    boolean update() {
        // The switch happens at the start of a frame, so the old screen finishes its own tick
        // before it is reset.
        if (this.pendingScreen != -1) {
            this.setScreen(this.pendingScreen);
            this.pendingScreen = -1;
        }

        // Milliseconds are cut to int; the difference between two readings is still correct across
        // the wrap as long as frames are less than about 24 days apart.
        int now = (int)System.currentTimeMillis();
        int dt = now - this.lastTime;
        this.lastTime = now;
        this.fpsTimer += dt;
        // Example: if frames reached 15 when fpsTimer passed 1000, fps becomes 15 and both
        // counters restart.
        if (this.fpsTimer > 1000) {
            this.fps = (byte)this.frames;
            this.fpsTimer = 0;
            this.frames = 0;
        }

        // The clamp comes after the fps count, so a long stall, such as time spent suspended,
        // advances the sound and the scene by at most 100 ms.
        if (dt > 100) {
            dt = 100;
        }

        this.sound.reduceVolume(dt > 0 ? dt : 0);

        int key;
        // The loop runs from the newest event back to the oldest, so when several soft-key events
        // are queued, the oldest one sets focus last and wins.
        for(key = this.keyCount - 1; key >= 0; --key) {
            if (this.keyQueue[key] < 0) {
                // Releasing either soft key or the 524288 key (key code -8) clears the focus.
                if (-this.keyQueue[key] == 131072 || -this.keyQueue[key] == 262144 || -this.keyQueue[key] == 524288) {
                    this.focus = 0;
                }
            } else if (this.keyQueue[key] > 0) {
                this.flags |= this.keyQueue[key];
                // Action 131072 (key codes -6 and 21) selects rightAction, and 262144 (key codes
                // -7 and 22) selects leftAction.
                if (this.keyQueue[key] == 131072) {
                    this.focus = this.rightAction;
                } else if (this.keyQueue[key] == 262144) {
                    this.focus = this.leftAction;
                }
            }
        }

        // Replays the queue in order: a release adds its bit and a later press of the same key
        // removes it again. Press then release within one frame leaves the bit held for this
        // frame, while release then press leaves it held afterwards.
        int released = 0;

        for(key = 0; key < this.keyCount; ++key) {
            if (this.keyQueue[key] < 0) {
                released |= -this.keyQueue[key];
            } else if (this.keyQueue[key] > 0) {
                released &= ~this.keyQueue[key];
            }

            this.keyQueue[key] = 0;
        }

        this.keyCount = 0;
        // Screens get the mask including this frame's presses and the focus before any release is
        // applied.
        if (this.screen != null) {
            this.screen.handleInput(this.flags, this.focus);
            this.screen.tick(dt);
        }

        // While the canvas is suspended, needsSave is held false.
        if (this.suspended) {
            this.needsSave = false;
        }

        // Releases are applied only after handleInput and tick have run, so short taps are
        // not lost.
        this.clearFlags(released);
        ++this.frames;
        return true;
    }

    /**
     * Masking with Integer.MAX_VALUE makes the random value non-negative before the modulo.
     * Example: min 3, max 5 gives 3 + r % 3, so 3, 4 or 5. max must be at least min, because max =
     * min - 1 makes the divisor 0.
     */
    public final int randomRange(int min, int max) {
        return min + (this.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    void vibrate() {
        if (this.vibrateEnabled) {
            try {
                // Vibrates for 400 ms. Any exception from the device is ignored, so a missing
                // vibrator has no effect.
                Display.getDisplay(this.app).vibrate(400);
            } catch (Exception e) {
            }
        }

    }

    void setVibrateMode(int mode) {
        this.vibrateMode = mode;
        if (this.vibrateMode == 1) {
        }

    }

    void setFrameDelay(int delay) {
        this.frameDelay = delay;
    }

    void setPendingScreen(int screenId) {
        this.pendingScreen = screenId;
    }

    /**
     * Ids 0, 1 and 2 build the menu, game and intro screen and call refresh on it. Any other id
     * leaves screen null, so update and paint then do nothing for the scene.
     */
    void setScreen(int screenId) {
        if (this.screen != null) {
            this.screen.reset();
        }

        // The old screen is dropped and collected before the new one is built, which keeps the
        // memory of the two screens from overlapping; the short sleep gives the collector time.
        this.screen = null;
        System.gc();

        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }

        // A fade left over from the previous screen is stopped so it does not continue over the
        // new one.
        this.cancelFade();
        switch (screenId) {
            case 0:
                this.screen = new GameMenuScreen(this);
                this.screen.refresh();
                break;
            case 1:
                this.screen = new GameScreen(this, this.spriteSet);
                this.screen.refresh();
                break;
            case 2:
                this.screen = new IntroScene(this);
                this.screen.refresh();
        }

        // Keys held across the switch are forgotten, so the new screen does not act on a press
        // meant for the old one.
        this.clearKeys();
        this.resetFocus();
    }

    /**
     * Stops the current sound, saves settings and clears running; it does not reset the screen
     * itself.
     */
    void closeScreen() {
        this.sound.stopCurrent();
        this.clearKeys();
        this.saveSettings();
        this.running = false;
    }

    /**
     * Puts every slot index and stat to 0, and builds fresh arrays in which each slot has score 0,
     * time 0 and level -1.
     */
    void resetScores() {
        this.currentSlot = 0;
        this.lastSlot = 0;
        this.maxSlot = 0;
        this.statA = 0;
        this.statB = 0;
        this.statC = 0;
        this.statD = 0;
        this.bestScores = new int[8];
        this.bestTimes = new int[8];
        this.bestLevels = new int[8];

        for(int idx = 0; idx < 8; ++idx) {
            this.bestScores[idx] = 0;
            this.bestTimes[idx] = 0;
            this.bestLevels[idx] = -1;
        }

    }

    void resetSettings() {
        this.vibrateEnabled = true;
        this.musicEnabled = true;
    }

    /**
     * Record layout of "gamesett": int version 5, then the vibrate and music flags as booleans. It
     * also calls saveData, so scores are written with every settings save, and it returns true
     * only if every step of both saves succeeded.
     */
    public boolean saveSettings() {
        int dt = 0;
        RecordStore rs = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeInt(5);
            dataOutputStream.writeBoolean(this.vibrateEnabled);
            dataOutputStream.writeBoolean(this.musicEnabled);
            byte[] dataArray = byteArrayOutputStream.toByteArray();
            // Opening with true creates the store when it is missing.
            rs = RecordStore.openRecordStore("gamesett", true);
            // An empty store gets its first record by addRecord. After that, record id 1 is
            // overwritten in place, so the code relies on the first record having id 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataArray, 0, dataArray.length);
            } else {
                rs.setRecord(1, dataArray, 0, dataArray.length);
            }
        } catch (Exception e) {
            dt = 1;
        }

        // The streams and the store are closed one by one, each in its own try, so a failure in
        // one close still lets the others run, and any failure makes the result false.
        try {
            dataOutputStream.close();
        } catch (Exception e) {
            dt = 1;
        }

        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            dt = 1;
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                dt = 1;
            }
        }

        if (!this.saveData()) {
            dt = 1;
        }

        return dt == 0;
    }

    /**
     * Record layout of "gamedata": int version 5, short maxSlot, statA to statD as ints, then for
     * each of the eight slots its score, time and level as ints, interleaved. That is 4 + 2 + 16 +
     * 96 = 118 bytes.
     */
    private boolean saveData() {
        int dt = 0;
        RecordStore rs = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeInt(5);
            dataOutputStream.writeShort(this.maxSlot);
            dataOutputStream.writeInt(this.statA);
            dataOutputStream.writeInt(this.statB);
            dataOutputStream.writeInt(this.statC);
            dataOutputStream.writeInt(this.statD);

            for(int idx = 0; idx < 8; ++idx) {
                dataOutputStream.writeInt(this.bestScores[idx]);
                dataOutputStream.writeInt(this.bestTimes[idx]);
                dataOutputStream.writeInt(this.bestLevels[idx]);
            }

            byte[] dataArray = byteArrayOutputStream.toByteArray();
            rs = RecordStore.openRecordStore("gamedata", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataArray, 0, dataArray.length);
            } else {
                rs.setRecord(1, dataArray, 0, dataArray.length);
            }
        } catch (Exception e) {
            dt = 1;
        }

        try {
            dataOutputStream.close();
        } catch (Exception e) {
            dt = 1;
        }

        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            dt = 1;
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                dt = 1;
            }
        }

        return dt == 0;
    }

    /**
     * Reads "gamesett" without creating it. A missing store resets the scores and writes defaults;
     * a wrong version resets the settings and writes them; any other exception leaves the current
     * values as they are. saveFailed records whether such a rewrite failed.
     */
    public void loadSettings() {
        RecordStore rs = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;

        try {
            rs = RecordStore.openRecordStore("gamesett", false);
            byte[] dataArray = rs.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(dataArray);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Scores are read from "gamedata" only when the settings record has the matching
            // version 5.
            if (dataInputStream.readInt() == 5) {
                this.vibrateEnabled = dataInputStream.readBoolean();
                this.musicEnabled = dataInputStream.readBoolean();
                this.loadData();
            } else {
                this.resetSettings();
                this.saveFailed = !this.saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            this.resetScores();
            this.saveFailed = !this.saveSettings();
        } catch (Exception e) {
        }

        // When the open failed, the streams are still null; the exception from close is caught and
        // ignored here.
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Reads the "gamedata" layout that saveData writes, using the same fallbacks as loadSettings.
     * Any field read before an exception keeps its new value.
     */
    private void loadData() {
        RecordStore rs = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;

        try {
            rs = RecordStore.openRecordStore("gamedata", false);
            byte[] dataArray = rs.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(dataArray);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() == 5) {
                this.maxSlot = dataInputStream.readShort();
                // After loading, recordHit continues at the highest saved slot, and lastSlot
                // points at that slot too.
                this.currentSlot = this.maxSlot;
                this.lastSlot = this.currentSlot;
                this.statA = dataInputStream.readInt();
                this.statB = dataInputStream.readInt();
                this.statC = dataInputStream.readInt();
                this.statD = dataInputStream.readInt();

                for(int idx = 0; idx < 8; ++idx) {
                    this.bestScores[idx] = dataInputStream.readInt();
                    this.bestTimes[idx] = dataInputStream.readInt();
                    this.bestLevels[idx] = dataInputStream.readInt();
                }
            } else {
                this.resetScores();
                this.saveFailed = !this.saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            this.resetScores();
            this.saveFailed = !this.saveSettings();
        } catch (Exception e) {
        }

        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Starts at 0xFFFFFF and steps down by 0x606060 per paint: 0xFFFFFF, 0x9F9F9F, 0x3F3F3F, then
     * clamps to 0. fillRegion turns the low bytes 255, 159, 63 and 0 into overlay alpha 0, 96, 192
     * and 255.
     */
    void startFadeIn() {
        this.fade = 16777215;
        this.fadeDir = -2;
        this.fading = true;
    }

    /**
     * Starts at 0 and steps up by 0x606060 per paint: 0x606060, 0xC0C0C0, then 0x1212120, which is
     * clamped to 0xFFFFFF. The overlay alpha runs 255, 159, 63, 0.
     */
    void startFadeOut() {
        this.fade = 0;
        this.fadeDir = 2;
        this.fading = true;
    }

    void cancelFade() {
        this.fading = false;
    }

    /**
     * With fadeDir 0, neither test can pass, so a fade with no direction never reports done.
     */
    boolean isFadeDone() {
        return this.fadeDir > 0 && this.fade >= 16777215 || this.fadeDir < 0 && this.fade <= 0;
    }

    void setClipRegion(int nx, int ny, int nw, int nh) {
        this.clipX = nx;
        this.clipY = ny;
        this.clipW = nw;
        this.clipH = nh;
    }

    /**
     * The focus is cleared first, so a soft key that is still held does not carry its old action
     * over to the new bindings.
     */
    void setActions(int left, int right) {
        this.resetFocus();
        this.leftAction = left;
        this.rightAction = right;
    }

    int getLeftLabel() {
        return this.getActionLabel(this.leftAction);
    }

    int getRightLabel() {
        return this.getActionLabel(this.rightAction);
    }

    /**
     * Maps a soft-key action to the string id of its label; action 0 and unknown actions give -1,
     * which drawSoftKeys treats as no label.
     */
    int getActionLabel(int action) {
        switch (action) {
            case 0:
                return -1;
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 6;
            case 4:
                return 7;
            case 5:
                return 8;
            case 6:
                return 9;
            case 7:
                return 10;
            case 8:
                return 11;
            case 9:
                return 12;
            case 10:
                return 13;
            case 11:
                return 14;
            case 12:
                return 15;
            case 13:
                return 3;
            case 14:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * With topH 0 only the bottom bar is drawn. Frame 519 is centred near the bottom edge, and
     * soft keys are hidden while a fade runs.
     */
    void paintFrame(Graphics g) {
        this.drawBars(g, 0, GameConstants.HUD_HEIGHT);
        this.getSpriteSet().drawFrame(g, 519, 0, this.getHalfWidth(), this.getHeight() - GameConstants.HUD_HEIGHT);
        if (!this.isFading()) {
            this.drawSoftKeys(g);
        }

    }

    void drawSoftKeys(Graphics g) {
        // rightLabel holds leftAction's label id and is drawn at the right edge; leftLabel holds
        // rightAction's label and is drawn at the left edge.
        int rightLabel = this.getLeftLabel();
        int leftLabel = this.getRightLabel();
        BitmapFont font = this.getFont(2);
        byte height = 2;
        int leftLabelWidth = 0;
        int rightLabelWidth = 0;
        if (leftLabel != -1) {
            leftLabelWidth = this.keyWidth(leftLabel, font);
        }

        if (rightLabel != -1) {
            rightLabelWidth = this.keyWidth(rightLabel, font);
        }

        // Each label is given at least 27 pixels of width. When the wider label needs no more than
        // 70, both bars use that shared width so they match. Example: widths 34 and 85 give 85,
        // which is over 70, so each bar uses its own width, 34 and 85. Widths 17 and 17 give 27
        // for both.
        int off = 27;
        int max = 70;
        int len = leftLabelWidth > rightLabelWidth ? leftLabelWidth : rightLabelWidth;
        if (len < off) {
            len = off;
        }

        if (leftLabel != -1) {
            int barLen = len > max ? leftLabelWidth : len;
            int barWidth = this.drawSoftKeyBar(g, 0, this.getHeight(), barLen, false);
            // The text is centred on the bar and anchored at HCENTER|BOTTOM (33) at y = height - 2
            // + hudOffset, that is, 4 pixels below the canvas edge when hudOffset is 6.
            this.drawStringId(g, leftLabel, font, barWidth >> 1, this.getHeight() - height + this.hudOffset, 33);
        }

        if (rightLabel != -1) {
            int barLen = len > max ? rightLabelWidth : len;
            int barWidth = this.drawSoftKeyBar(g, this.getWidth(), this.getHeight(), barLen, true);
            this.drawStringId(g, rightLabel, font, this.getWidth() - (barWidth >> 1), this.getHeight() - height + this.hudOffset, 33);
        }

    }

    /**
     * Draws a left cap (frame 59), a middle piece (frame 601) cut to len pixels, and a right cap
     * (frame 200). It returns the total width so callers can centre a label on it. len is raised
     * to at least 24 and then padded by 8, so len 27 gives a middle of 35 pixels.
     */
    int drawSoftKeyBar(Graphics g, int dx, int dy, int len, boolean rightAlign) {
        byte off = 8;
        byte min = 24;
        if (len < min) {
            len = min;
        }

        len += off;
        int lastWidth = this.getSpriteSet().getFrameWidth(59, 0);
        int rightWidth = this.getSpriteSet().getFrameWidth(200, 0);
        int middleDX = lastWidth + len;
        int capHeight = this.getSpriteSet().getFrameHeight(59, 0);
        int barWidth = lastWidth + len + rightWidth;
        // With rightAlign, dx is the right edge and the bar grows to the left.
        if (rightAlign) {
            dx -= barWidth;
        }

        // dy is the bottom edge of the bar; the caps' height decides the top.
        dy -= capHeight;
        int clipx = g.getClipX();
        int clipw = g.getClipWidth();
        int clipy = g.getClipY();
        int cliph = g.getClipHeight();
        this.getSpriteSet().drawFrame(g, 59, 0, dx, dy);
        // The clip limits the middle frame to len pixels, so a single frame can fill any length
        // shorter than itself. The caller's clip is restored right after.
        g.setClip(dx + lastWidth, dy, len, cliph);
        this.getSpriteSet().drawFrame(g, 601, 0, dx + lastWidth, dy);
        g.setClip(clipx, clipy, clipw, cliph);
        this.getSpriteSet().drawFrame(g, 200, 0, dx + middleDX, dy);
        return barWidth;
    }

    /**
     * Draws both bars at HUD_HEIGHT, frame 191 centred at the top bar's edge and frame 519 at the
     * bottom bar's edge.
     */
    void drawHud(Graphics g) {
        this.drawBars(g, GameConstants.HUD_HEIGHT, GameConstants.HUD_HEIGHT);
        this.getSpriteSet().drawFrame(g, 191, 0, this.getHalfWidth(), GameConstants.HUD_HEIGHT);
        this.getSpriteSet().drawFrame(g, 519, 0, this.getHalfWidth(), this.getHeight() - GameConstants.HUD_HEIGHT);
    }

    /**
     * Each bar is black with three one-pixel lines in colours A, B and C on its inner edge, A
     * nearest the play area. A topH of 0 puts the top lines above the canvas, where nothing shows.
     */
    void drawBars(Graphics g, int topH, int bottomH) {
        int width = this.getWidth();
        int bottomY = this.getHeight() - bottomH;
        int colorA = 3284766;
        int colorB = 9384243;
        int colorC = 3675156;
        g.setColor(0);
        g.fillRect(0, 0, width, topH);
        g.fillRect(0, bottomY, width, bottomH);
        g.setColor(colorA);
        g.fillRect(0, topH - 1, width, 1);
        g.fillRect(0, bottomY, width, 1);
        g.setColor(colorB);
        g.fillRect(0, topH - 2, width, 1);
        g.fillRect(0, bottomY + 1, width, 1);
        g.setColor(colorC);
        g.fillRect(0, topH - 3, width, 1);
        g.fillRect(0, bottomY + 2, width, 1);
    }

    /**
     * The panel is at least as wide as the top-cap frame, is centred horizontally, and is drawn
     * top down: cap fills, cap frames, body fill, edge strips, then the title centred in the top
     * cap.
     */
    void drawPanel(Graphics g, int title, int panelY, int panelW, int panelH) {
        AudioPlayer sprites = this.getSpriteSet();
        int topCapW = sprites.getFrameWidth(192, 0);
        int topCapH = sprites.getFrameHeight(192, 0);
        int bottomCapH = sprites.getFrameHeight(475, 0);
        if (panelW < topCapW) {
            panelW = topCapW;
        }

        // The shift binds looser than the minus, so this is (width - panelW) / 2. Example: width
        // 240 and panelW 212 give panelX 14.
        int panelX = this.getWidth() - panelW >> 1;
        int bodyH = panelH - topCapH - bottomCapH;
        // Together with anchor 3 (HCENTER|VCENTER), this places the title 2 pixels below the
        // middle of the top cap.
        int textY = panelY + (topCapH >> 1) + 2;
        int topCapColor = 592392;
        int bottomCapColor = 790027;
        g.setColor(topCapColor);
        g.fillRect(panelX, panelY, panelW, topCapH);
        g.setColor(bottomCapColor);
        g.fillRect(panelX, panelY + panelH - bottomCapH, panelW, bottomCapH);
        g.fillRect(panelX, panelY, panelW, 2);
        g.fillRect(panelX, panelY + topCapH - 1, panelW, 1);
        sprites.drawFrame(g, 192, 0, panelX + (panelW >> 1), panelY);
        sprites.drawFrame(g, 475, 0, panelX + (panelW >> 1), panelY + panelH);
        int bodyColor = 10064489;
        int colorA = 4539717;
        int colorB = 131586;
        g.setColor(bodyColor);
        g.fillRect(panelX + 3, panelY + topCapH, panelW - 6, bodyH);
        g.setColor(colorA);
        g.fillRect(panelX, panelY + 1, 1, panelH - 1);
        g.fillRect(panelX + panelW - 1, panelY + 1, 1, panelH - 1);
        g.setColor(colorB);
        g.fillRect(panelX + 1, panelY + topCapH, 2, bodyH);
        g.fillRect(panelX + panelW - 3, panelY + topCapH, 2, bodyH);
        this.drawStringId(g, title, this.getFont(2), this.getHalfWidth(), textY, 3);
    }

    void drawListFull(Graphics g, int title, short[] items, int selected, int start, int count) {
        this.drawList(g, title, items, selected, start, count, this.getFont(2), this.getFont(3), 18);
    }

    /**
     * Shows the rows start..start+count-1, cut at the end of items, inside a panel built by
     * drawPanel. The selected row uses selectedFont and gets a highlight line above and below it.
     */
    void drawList(Graphics g, int title, short[] items, int selected, int start, int count, BitmapFont selectedFont, BitmapFont normalFont, int rowHeight) {
        AudioPlayer sprites = this.getSpriteSet();
        int topCapW = sprites.getFrameWidth(192, 0);
        int topCapH = sprites.getFrameHeight(192, 0);
        int bottomCapH = sprites.getFrameHeight(475, 0);
        int arrowH = sprites.getFrameHeight(93, 0);
        if (start < 0) {
            start = 0;
        }

        int end = start + count;
        if (end > items.length) {
            end = items.length;
        }

        int itemCount = end - start;
        byte rowGap = 6;
        byte extraRowH = 12;
        byte listPad = 7;
        byte padItems = 3;
        byte padRows = 3;
        // Each row is budgeted rowHeight + 6 pixels, plus 3 + 3 + 12 + 7 = 25 of padding. Example:
        // 5 rows at 18 give 5 * 24 + 25 = 145. The 3 + 3 pad matches the extra 6 pixels the one
        // selected row uses.
        int listH = itemCount * (rowHeight + rowGap) + padItems + padRows + extraRowH + listPad;
        int panelW = topCapW;
        int panelX = this.getWidth() - panelW >> 1;
        int panelH = topCapH + bottomCapH + listH;
        // Centres the panel in the space between the arrow frame's height at the top and a
        // 20-pixel strip at the bottom. Example: height 320, panelH 205 and arrowH 15 give 15 +
        // (320 - 205 - 15 - 20) / 2 = 55.
        int listTop = arrowH + (this.getHeight() - panelH - arrowH - 20 >> 1);
        int yStart = listTop + topCapH + extraRowH;
        int listCenterX = panelX + (panelW >> 1);
        // Row positions are computed from the top-cap width, while drawPanel draws the background
        // width - 28 wide (at least that cap width). Toggle labels sit 24 pixels in from each
        // side.
        int listRightW = panelW - 48;
        int listCenterXLeft = listCenterX - (listRightW >> 1);
        int listCenterXRight = listCenterX + (listRightW >> 1);
        int selectW = panelW - 46;
        int selectLeft = listCenterX - (selectW >> 1);
        int selectRight = listCenterX + (selectW >> 1);
        int selectCapW = sprites.getFrameWidth(670, 0) - 1;
        // Drawn before the rows, so the rows and highlights paint over the panel body.
        this.drawPanel(g, title, listTop, this.getWidth() - 28, panelH);
        int yOffset = yStart;
        int colorA = 12402753;
        int colorB = 3219488;

        for(int idx = start; idx < end; ++idx) {
            BitmapFont font = idx == selected ? selectedFont : normalFont;
            // Highlight lines above and below the selected row
            if (idx == selected) {
                sprites.drawFrame(g, 670, 0, selectLeft, yOffset);
                sprites.drawFrame(g, 138, 0, selectRight, yOffset);
                g.setColor(colorA);
                g.fillRect(selectLeft + selectCapW, yOffset - 1, selectW - selectCapW, 1);
                g.setColor(colorB);
                g.fillRect(selectLeft + selectCapW, yOffset, selectW - selectCapW, 1);
                // The selected row is shifted 3 pixels down below its upper line, and after the
                // row another 3 are added before the lower line. It therefore takes rowHeight + 12
                // pixels against rowHeight + 6 for the others.
                yOffset += 3;
            }

            short item = items[idx];
            // Rows 29, 30 and 31 are toggles; any other id is drawn as a single centred label at
            // anchor HCENTER|TOP (17).
            if (item != 29 && item != 30 && item != 31) {
                this.drawStringId(g, item, font, listCenterX, yOffset, 17);
            } else {
                // Toggle items show their label on the left and the on/off state on the right
                this.drawStringId(g, item, font, listCenterXLeft, yOffset, 20);
                boolean flag;
                switch (item) {
                    case 30:
                        flag = this.vibrateEnabled;
                        break;
                    case 31:
                        flag = this.isMusicEnabled();
                        break;
                    // The default branch is reached only for row 29, the sound toggle.
                    default:
                        flag = this.sound.isEnabled();
                }

                // String 33 is shown when the flag is set and 34 when it is not, right-aligned at
                // anchor RIGHT|TOP (24).
                this.drawStringId(g, flag ? 33 : 34, font, listCenterXRight, yOffset, 24);
            }

            yOffset += rowHeight;
            if (idx == selected) {
                yOffset += 3;
                sprites.drawFrame(g, 670, 0, selectLeft, yOffset);
                sprites.drawFrame(g, 138, 0, selectRight, yOffset);
                g.setColor(colorA);
                g.fillRect(selectLeft + selectCapW, yOffset - 1, selectW - selectCapW, 1);
                g.setColor(colorB);
                g.fillRect(selectLeft + selectCapW, yOffset, selectW - selectCapW, 1);
            }

            yOffset += 6;
        }
    }

    /**
     * Draws a panel sized for the lines from the last measureLines call, with the infoText title
     * in the top cap and the lines centred in the body. Unlike drawPanel, it draws neither the cap
     * fills nor the edge strips beside the caps.
     */
    void drawInfo(Graphics g, int infoText) {
        AudioPlayer sprites = this.getSpriteSet();
        int topH = sprites.getFrameHeight(93, 0);
        int topCapW = sprites.getFrameWidth(192, 0);
        int topCapH = sprites.getFrameHeight(192, 0);
        int bottomCapH = sprites.getFrameHeight(475, 0);
        byte rowHeight = 18;
        byte listPad = 9;
        byte listPadBottom = 7;
        byte padItems = 1;
        byte padRows = 2;
        byte desiredLines = 4;
        int itemCount = this.getLineCount();
        // At least four rows of space are kept, so a short text gets the same panel as a four-line
        // one. Example: 2 lines give 4 * 18 + 1 + 2 + 9 + 7 = 91 pixels of body.
        int minLines = itemCount < desiredLines ? desiredLines : itemCount;
        int listH = minLines * rowHeight + padItems + padRows + listPad + listPadBottom;
        int panelW = topCapW;
        int panelH = topCapH + bottomCapH + listH;
        int panelX = this.getWidth() - panelW >> 1;
        int listTop = topH + (this.getHeight() - panelH - topH - 20 >> 1);
        int contentH = panelH - topCapH - bottomCapH;
        int textY = listTop + (topCapH >> 1);
        sprites.drawFrame(g, 192, 0, panelX + (panelW >> 1), listTop);
        sprites.drawFrame(g, 475, 0, panelX + (panelW >> 1), listTop + panelH);
        int bodyColor = 10064489;
        int colorA = 4539717;
        int colorB = 131586;
        g.setColor(bodyColor);
        g.fillRect(panelX + 3, listTop + topCapH, panelW - 6, contentH);
        g.setColor(colorA);
        g.fillRect(panelX, listTop + topCapH, 1, contentH);
        g.fillRect(panelX + panelW - 1, listTop + topCapH, 1, contentH);
        g.setColor(colorB);
        g.fillRect(panelX + 1, listTop + topCapH, 2, contentH);
        g.fillRect(panelX + panelW - 3, listTop + topCapH, 2, contentH);
        this.drawStringId(g, infoText, this.getFont(2), this.getHalfWidth(), textY, 3);
        this.drawLines(g, this.getFont(3), 18, panelX + (panelW >> 1), listTop + topCapH + (listH >> 1), 3);
    }

    /**
     * Covers the clip rectangle with 44x44 tiles of one ARGB colour. regionAlpha is inverted, so 0
     * gives an opaque overlay and 255 a fully transparent one.
     */
    void fillRegion(Graphics g, int regionColor, int regionAlpha, boolean unused) {
        // Example: colour 0 and regionAlpha 63 give alpha 192, so argb is 0xC0000000.
        int argb = (255 - (regionAlpha & 255)) << 24 | regionColor;
        // The tile is refilled only when the value differs from its first pixel, so repeated
        // frames at the same fade level skip the 1936 writes.
        if (argb != fillBuffer[0]) {
            int length = fillBuffer.length;

            for(int idx = 0; idx < length; ++idx) {
                fillBuffer[idx] = argb;
            }
        }

        int startX = this.clipX;
        int startY = this.clipY;
        int endX = startX + this.clipW;
        int endY = startY + this.clipH;

        // Tile the 44x44 translucent block over the clip region
        for(int x = startX; x <= endX; x += 44) {
            // The inclusive bounds and whole 44-pixel tiles can reach past the right and bottom
            // edges of clipX..clipW; tiles are cut at the screen edge, as the host's drawRGB
            // throws for pixels outside it.
            for(int y = startY; y <= endY; y += 44) {
                g.drawRGB(fillBuffer, 0, 44, x, y, Math.min(44, this.getWidth() - x), Math.min(44, this.getHeight() - y), true);
            }
        }

    }

    /**
     * Runs only while moreGamesMode is 0. It reads MoreGames_Impl: "off" gives 1, "wap" or
     * "wapstatic" gives 2 when MoreGames_WAP_URI is non-blank, and "static" gives 3. Without a
     * URL, "wap" falls back to 1 and "wapstatic" to 3. Any other value leaves 1.
     */
    void resolveMoreGamesMode() {
        if (this.moreGamesMode == 0) {
            // Setting 1 first makes 1 the result for every path that does not change it, including
            // the exception path.
            this.moreGamesMode = 1;
            this.moreGamesUrl = null;

            try {
                // getAppProperty returns null for a property that is absent; toLowerCase then
                // throws, and the catch below leaves mode 1.
                String mode = this.app.getAppProperty("MoreGames_Impl").toLowerCase().trim();
                if (mode != null && !mode.equals("off")) {
                    if (!mode.equals("wap") && !mode.equals("wapstatic")) {
                        if (mode.equals("static")) {
                            this.moreGamesMode = 3;
                        }
                    } else {
                        this.moreGamesMode = 2;
                        this.moreGamesUrl = this.app.getAppProperty("MoreGames_WAP_URI");
                        if (this.moreGamesUrl == null || this.moreGamesUrl.trim().length() == 0) {
                            if (mode.equals("wap")) {
                                this.moreGamesMode = 1;
                            } else {
                                this.moreGamesMode = 3;
                            }
                        }
                    }
                } else {
                    this.moreGamesMode = 1;
                }
            } catch (Exception e) {
                // An exception after mode 2 was chosen degrades to 3 rather than to 1.
                if (this.moreGamesMode == 2) {
                    this.moreGamesMode = 3;
                } else {
                    this.moreGamesMode = 1;
                }
            }
        }

    }

    /**
     * The resource holds a short count and then 13 shorts per weapon, 26 bytes each. Fields 2 and
     * 12 are read as booleans (non-zero means true), and each Meter is reset to its maximum once
     * its fields are read. An IOException part way through keeps the weapons read so far and
     * leaves the rest null.
     */
    void loadWeaponData(int resource) {
        InputStream stream = null;
        try {
            stream = this.fileSource.openResource(resource);
            if (stream == null) {
                System.out.println("Error loading weapons binary file");
            }

            DataInputStream dataReader = new DataInputStream(stream);
            short count = dataReader.readShort();
            this.weapons = new Meter[count];

            for(int idx = 0; idx != count; ++idx) {
                Meter weapon = new Meter();
                this.weapons[idx] = weapon;
                weapon.base = dataReader.readShort();
                weapon.enabled = dataReader.readShort() != 0;
                weapon.regen = dataReader.readShort();
                weapon.cap = dataReader.readShort();
                weapon.rate = dataReader.readShort();
                weapon.level = dataReader.readShort();
                weapon.max = dataReader.readShort();
                weapon.maxExtra = dataReader.readShort();
                weapon.bonusCap = dataReader.readShort();
                weapon.lastValue = dataReader.readShort();
                weapon.total = dataReader.readShort();
                weapon.full = dataReader.readShort() != 0;
                weapon.rank = dataReader.readShort();
                weapon.resetToMax();
            }
        } catch (IOException e) {
        }

        // The stream can still be null here; the exception that follows is swallowed.
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    Meter getWeapon(int idx) {
        // No bounds check; idx must lie within the count read by loadWeaponData.
        return this.weapons[idx];
    }

    /**
     * Keeps the higher score and the higher time for the current slot, sets the level only while
     * the slot still has -1, then moves to the next slot and saves. Example: at currentSlot 3,
     * lastSlot becomes 3 and currentSlot 4, and maxSlot rises to 4 if it was lower.
     */
    void recordHit(int score, int time, int level) {
        if (this.bestScores[this.currentSlot] < score) {
            this.bestScores[this.currentSlot] = score;
        }

        if (this.bestTimes[this.currentSlot] < time) {
            this.bestTimes[this.currentSlot] = time;
        }

        // The first recorded level of a slot stays; later calls do not replace it.
        if (this.bestLevels[this.currentSlot] == -1) {
            this.bestLevels[this.currentSlot] = level;
        }

        this.lastSlot = this.currentSlot;
        // After slot 7 the cycle starts again at 0 and lastIndex is reset to -1; maxSlot keeps its
        // value.
        if (this.currentSlot < 7) {
            ++this.currentSlot;
            if (this.currentSlot > this.maxSlot) {
                this.maxSlot = this.currentSlot;
            }
        } else {
            this.currentSlot = 0;
            this.lastIndex = -1;
        }

        this.saveSettings();
    }

    /**
     * maxSlot follows only values below 8. Larger values are still stored in currentSlot, where
     * recordHit would index past the eight-entry arrays.
     */
    void setCurrentSlot(int idx) {
        this.currentSlot = (short)idx;
        if (this.currentSlot > this.maxSlot && this.currentSlot < 8) {
            this.maxSlot = this.currentSlot;
        }

    }

    public synchronized void clearSuspended() {
        this.suspended = false;
    }

    /**
     * Clears running, then polls every 15 ms until the screen reports visible, and resets it. An
     * interrupt or any other exception ends the wait early.
     */
    public void stopScreen() {
        this.running = false;
        if (this.screen != null) {
            boolean waiting = !this.screen.isVisible();

            while(waiting) {
                try {
                    Thread.sleep(15L);
                    waiting = !this.screen.isVisible();
                } catch (Exception e) {
                    waiting = false;
                }
            }

            this.screen.reset();
        }

    }

    /**
     * Only a canvas that was paused by hideNotify resumes; the timer is restarted afterwards.
     */
    public void showNotify() {
        if (this.suspended) {
            this.resumeGame();
            this.startTimer();
        }

    }

    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Any earlier timer is cancelled first, so only one tick task runs. The new one fires
     * immediately and then every 15 ms.
     */
    public void startTimer() {
        this.running = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.timer = new Timer();
        this.timer.schedule(new GameTickTask(this), 0L, 15L);
    }

    /**
     * Returns true and shuts the canvas down through closeScreen only when platformRequest did not
     * throw; on failure nothing else changes.
     */
    public boolean openUrl(String url) {
        try {
            this.app.platformRequest(url);
            this.closeScreen();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Input and sound are cleared before the screen is paused. suspended is set last, and update
     * uses it to hold needsSave false.
     */
    public void pauseGame() {
        this.resetFocus();
        this.clearKeys();
        this.sound.stopCurrent();
        if (this.screen != null) {
            this.screen.pause();
        }

        this.suspended = true;
    }

    /**
     * Pending key events are dropped as well as held keys, so presses made while suspended have no
     * effect.
     */
    public void resumeGame() {
        if (this.sound != null) {
            this.sound.clearAll();
        }

        if (this.screen != null && this.screen.isVisible()) {
            this.screen.resume();
        }

        this.resetFocus();
        this.clearKeys();
        this.keyCount = 0;
        this.suspended = false;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    /**
     * Synchronised on the canvas, as is clearSuspended. The fade advances once per painted frame,
     * not per update, so its speed follows the paint rate.
     */
    public final synchronized void paint(Graphics g) {
        if (this.screen != null && this.screen.isVisible()) {
            this.screen.paint(g);
            if (this.fading) {
                // The overlay is drawn with the current level before stepping, so both end values
                // are shown for one frame.
                this.fillRegion(g, 0, this.fade & 255, false);
                if (this.isFadeDone()) {
                    this.fading = false;
                }

                if (this.fading) {
                    this.fade += this.fadeDir * this.fadeStep;
                    if (this.fadeDir > 0 && this.fade >= 16777215) {
                        this.fade = 16777215;
                    } else if (this.fadeDir < 0 && this.fade <= 0) {
                        this.fade = 0;
                    }
                }
            }
        }

        this.repaintPending = false;
    }

    /**
     * The event is stored only when fewer than eight are waiting, and update applies it on its
     * next call.
     */
    public final void keyPressed(int keyCode) {
        if (this.keyCount < this.keyQueue.length) {
            this.keyQueue[this.keyCount++] = this.keyToAction(keyCode);
        }

    }

    public final void keyReleased(int keyCode) {
        if (this.keyCount < this.keyQueue.length) {
            this.keyQueue[this.keyCount++] = -this.keyToAction(keyCode);
        }

    }

    /**
     * Digit keys '0' to '9' map to 1 << digit (for example '5' gives 32), '#' to 1024 and '*' to
     * 2048. Other keys fall back to the game actions UP 8192, DOWN 16384, LEFT 32768, RIGHT 65536
     * and FIRE 4096. Unmapped keys give 0, which update ignores.
     */
    private final int keyToAction(int keyCode) {
        switch (keyCode) {
            case -8:
                return 524288;
            case -7:
            case 22:
                return 262144;
            case -6:
            case 21:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (this.getGameAction(keyCode)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Lays the segments out side by side along x with the font's spacing between them. For HCENTER
     * or RIGHT the total width is measured first and the anchor is replaced by LEFT (4). Example:
     * widths 10, 10 and 8 with spacing 2 give 32, so HCENTER starts 16 pixels left of dx.
     */
    void drawTextBlock(Graphics g, byte[][] text, BitmapFont font, int dx, int dy, int anchor) {
        int line = font.getSpacing();
        int start = dx;
        int index;
        if ((anchor & 1) != 0 || (anchor & 8) != 0) {
            // Starting at -line cancels the spacing after the last segment, so only the gaps
            // between segments are counted.
            int total = -line;

            for(index = 0; index < text.length; ++index) {
                total += font.measure(text[index], 0, text[index].length) + line;
            }

            if ((anchor & 1) != 0) {
                start -= total >> 1;
                anchor = anchor & -2 | 4;
            } else if ((anchor & 8) != 0) {
                start -= total;
                anchor = anchor & -9 | 4;
            }
        }

        for(index = 0; index < text.length; ++index) {
            font.draw(g, text[index], 0, text[index].length, start, dy, anchor);
            start += font.measure(text[index], 0, text[index].length) + line;
        }

    }

    void drawBytes(Graphics g, byte[] text, BitmapFont font, int dx, int dy, int anchor) {
        font.draw(g, text, 0, text.length, dx, dy, anchor);
    }

    /**
     * Id 199 draws a fixed built-in string; any other id indexes strings. Both go through
     * drawPlainText with the canvas system font, not the BitmapFont argument.
     */
    void drawStringId(Graphics g, int id, BitmapFont font, int dx, int dy, int anchor) {
        if (id == 199) {
            this.drawPlainText(g, "\u66f4\u591a\u6e38\u620f", dx, dy, anchor);
        } else {
            this.drawPlainText(g, this.strings[id], dx, dy, anchor);
        }

    }

    /**
     * Turns the MIDP anchor bits into a top-left position itself and then draws with anchor 0.
     * Example: anchor 3 (HCENTER|VCENTER), text 60 wide and font 16 high, at (120, 100), is drawn
     * at (90, 92). The caller's colour is restored afterwards.
     */
    public void drawPlainText(Graphics g, String text, int dx, int dy, int anchor) {
        if ((anchor & 2) != 0) {
            dy -= this.font.getHeight() / 2;
        }

        if ((anchor & 1) != 0) {
            dx -= this.font.stringWidth(text) / 2;
        }

        if ((anchor & 8) != 0) {
            dx -= this.font.stringWidth(text);
        }

        if ((anchor & 32) != 0) {
            dy -= this.font.getHeight();
        }

        int color = g.getColor();
        g.setFont(this.font);
        // The fixed string that drawStringId uses for id 199 is drawn in red; all other text uses
        // textColor.
        if (text.equals("\u66f4\u591a\u6e38\u620f")) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(this.textColor);
        }

        g.drawString(text, dx, dy, 0);
        g.setColor(color);
    }

    void drawEncodedText(Graphics g, String text, BitmapFont font, int dx, int dy, int anchor) {
        // Upper-casing first means only digits, symbols and the codes 32 to 57 are produced here.
        byte[] enc = this.encodeText(text.toUpperCase());
        font.draw(g, enc, 0, enc.length, dx, dy, anchor);
    }

    /**
     * Draws lines[0..lineCount-1] 18 pixels apart. For BOTTOM or VCENTER the first line's y is
     * moved up and the anchor becomes TOP (16). Example: 3 lines, font height 16, VCENTER: (16 +
     * 36) >> 1 = 26, so the first line is at dy - 26.
     */
    void drawLines(Graphics g, BitmapFont font, int lineHeight, int dx, int dy, int anchor) {
        if (this.lineCount > 0) {
            byte rowHeight = 18;
            int y = dy;
            if ((anchor & 32) != 0) {
                y -= font.getHeight() + rowHeight * (this.lineCount - 1);
                anchor = anchor & -33 | 16;
            } else if ((anchor & 2) != 0) {
                y -= font.getHeight() + rowHeight * (this.lineCount - 1) >> 1;
                anchor = anchor & -3 | 16;
            }

            int clipTop = g.getClipY();
            int clipHeight = g.getClipHeight();
            int fontH = font.getHeight();

            for(int idx = 0; idx < this.lineCount; ++idx) {
                // Lines that lie fully outside the clip are skipped, and the loop stops at the
                // first line below it, since later lines are lower still.
                if (y + fontH > clipTop && y - fontH < clipTop + clipHeight) {
                    this.drawPlainText(g, lines[idx], dx, y, anchor);
                }

                if (y - fontH > clipTop + clipHeight) {
                    break;
                }

                y += rowHeight;
            }

        }
    }

    /**
     * Like drawLines, but it draws only lines start..start+count-1, cut at lineCount. Centring
     * uses count rather than the number of lines drawn, so a short last page starts at the same y
     * as a full page.
     */
    void drawLinesRange(Graphics g, BitmapFont font, int lineHeight, int dx, int dy, int anchor, int start, int count) {
        if (this.lineCount > 0) {
            byte rowHeight = 18;
            int y = dy;
            if ((anchor & 32) != 0) {
                y -= font.getHeight() + rowHeight * (count - 1);
                anchor = anchor & -33 | 16;
            } else if ((anchor & 2) != 0) {
                y -= font.getHeight() + rowHeight * (count - 1) >> 1;
                anchor = anchor & -3 | 16;
            }

            int clipTop = g.getClipY();
            int clipHeight = g.getClipHeight();
            int fontH = font.getHeight();
            int endIdx = start + count;
            if (endIdx > this.lineCount) {
                endIdx = this.lineCount;
            }

            for(int idx = start; idx < endIdx; ++idx) {
                if (y + fontH > clipTop && y - fontH < clipTop + clipHeight) {
                    this.drawPlainText(g, lines[idx], dx, y, anchor);
                }

                if (y - fontH > clipTop + clipHeight) {
                    break;
                }

                y += rowHeight;
            }

        }
    }

    /**
     * Wraps a stored string into lines at maxWidth using measureFont; the font argument does not
     * affect the result. lineCount then serves drawLines, drawLinesRange and drawInfo.
     */
    int measureLines(int textId, BitmapFont font, int maxWidth) {
        this.lineCount = wrapText(this.strings[textId], maxWidth, 0);
        return this.lineCount;
    }

    // Splits text into lines at "||" markers and where it exceeds maxWidth
    public static final int wrapText(String text, int maxWidth, int startLine) {
        // Breaks at any character, not at word boundaries, and writes to lines from startLine.
        // startLine plus the returned count must stay within the 115 slots, and maxWidth must fit
        // at least one character. Text of two characters or fewer, even empty text, becomes a
        // single line.
        int currentline = 0;
        String tmpStr = text;
        if (tmpStr.length() <= 2) {
            lines[startLine + currentline++] = tmpStr;
        } else {
            for(int j = 1; j <= tmpStr.length(); ++j) {
                String subStr;
                if (j > 1) {
                    // When the two characters before position j are "||", the text before them
                    // becomes a line and the scan restarts on the rest. Example: "AB||CD" emits
                    // "AB", then "CD" as the tail after the loop.
                    subStr = tmpStr.substring(j - 2, j);
                    if (subStr.equals("||")) {
                        subStr = tmpStr.substring(0, j - 2);
                        lines[startLine + currentline++] = subStr;
                        tmpStr = tmpStr.substring(j);
                        j = 0;
                    }
                }

                // When the first j characters are too wide, the first j - 1 become a line and the
                // rest starts at the character that overflowed. The check is skipped right after a
                // "||" split, when j is 0.
                if (j != 0 && measureFont.stringWidth(tmpStr.substring(0, j)) > maxWidth) {
                    subStr = tmpStr.substring(0, j - 1);
                    lines[startLine + currentline++] = subStr;
                    tmpStr = tmpStr.substring(j - 1);
                    j = 0;
                }
            }

            System.out.println("currentline==" + currentline);
            System.out.println("str==" + tmpStr);
            // Whatever is left after the scan becomes the last line; an empty rest, as after a
            // trailing "||", adds nothing.
            if (tmpStr.length() > 0) {
                lines[startLine + currentline++] = tmpStr;
            }
        }

        return currentline;
    }

    /**
     * File layout: a two-byte little-endian string count, then for each string a two-byte
     * little-endian byte length and that many UTF-8 bytes. An IOException part way through leaves
     * the later entries of strings null.
     */
    public void loadLanguage(String filename) {
        InputStream is = null;

        try {
            is = this.getClass().getResourceAsStream(filename);
            int numStrings = this.readUShort(is.read(), is.read());
            this.strings = new String[numStrings];
            byte[] raw = null;

            for(int i = 0; i < numStrings; ++i) {
                int strLen = this.readUShort(is.read(), is.read());
                raw = new byte[strLen];
                // DataInputStream adds no buffering, so wrapping the same stream again for each
                // string keeps reading from the current position.
                new DataInputStream(is).readFully(raw);
                this.strings[i] = new String(raw, "UTF-8");
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

        }

    }

    /**
     * Combines two bytes in little-endian order into 0..65535. Negative inputs are moved up by
     * 256, so -1 counts as 255. Example: 0x34 and 0x12 give 0x1234, or 4660.
     */
    int readUShort(int lowByte, int highByte) {
        if (highByte < 0) {
            highByte += 256;
        }

        int u16 = (highByte << 8) + lowByte;
        if (lowByte < 0) {
            u16 += 256;
        }

        return u16;
    }

    /**
     * Returns the decimal digits of value, most significant first, as glyph codes 0 to 9, matching
     * the digit codes of encodeText. Example: 120 gives {1, 2, 0}. A minus sign becomes '-' - 48,
     * which is -3.
     */
    public byte[] digitsOf(int value) {
        String text = String.valueOf(value);
        byte[] digits = new byte[text.length()];

        for(int idx = digits.length - 1; idx >= 0; --idx) {
            digits[idx] = (byte)(text.charAt(idx) - 48);
        }

        return digits;
    }

    // Maps characters to glyph indices of the bitmap fonts
    public byte[] encodeText(String text) {
        // Digits map to 0 to 9, space to 10, the listed symbols to 11 to 31, 'A' to 'Z' to 32 to
        // 57, brackets to 58 and 59, 'a' to 'z' to 81 to 106, and '|' to 127.
        byte[] codes = new byte[text.length()];

        for(int idx = codes.length - 1; idx >= 0; --idx) {
            byte code;
            switch (text.charAt(idx)) {
                case ' ':
                    code = 10;
                    break;
                case '!':
                    code = 11;
                    break;
                case '#':
                    code = 12;
                    break;
                case '$':
                    code = 13;
                    break;
                case '%':
                    code = 14;
                    break;
                case '&':
                    code = 15;
                    break;
                case '\'':
                    code = 16;
                    break;
                case '(':
                    code = 17;
                    break;
                case ')':
                    code = 18;
                    break;
                case '*':
                    code = 19;
                    break;
                case '+':
                    code = 20;
                    break;
                case ',':
                    code = 21;
                    break;
                case '-':
                    code = 22;
                    break;
                case '.':
                    code = 23;
                    break;
                case '/':
                    code = 24;
                    break;
                case '0':
                    code = 0;
                    break;
                case '1':
                    code = 1;
                    break;
                case '2':
                    code = 2;
                    break;
                case '3':
                    code = 3;
                    break;
                case '4':
                    code = 4;
                    break;
                case '5':
                    code = 5;
                    break;
                case '6':
                    code = 6;
                    break;
                case '7':
                    code = 7;
                    break;
                case '8':
                    code = 8;
                    break;
                case '9':
                    code = 9;
                    break;
                case ':':
                    code = 25;
                    break;
                case ';':
                    code = 26;
                    break;
                case '<':
                    code = 27;
                    break;
                case '=':
                    code = 28;
                    break;
                case '>':
                    code = 29;
                    break;
                case '?':
                    code = 30;
                    break;
                case '@':
                    code = 31;
                    break;
                case 'A':
                    code = 32;
                    break;
                case 'B':
                    code = 33;
                    break;
                case 'C':
                    code = 34;
                    break;
                case 'D':
                    code = 35;
                    break;
                case 'E':
                    code = 36;
                    break;
                case 'F':
                    code = 37;
                    break;
                case 'G':
                    code = 38;
                    break;
                case 'H':
                    code = 39;
                    break;
                case 'I':
                    code = 40;
                    break;
                case 'J':
                    code = 41;
                    break;
                case 'K':
                    code = 42;
                    break;
                case 'L':
                    code = 43;
                    break;
                case 'M':
                    code = 44;
                    break;
                case 'N':
                    code = 45;
                    break;
                case 'O':
                    code = 46;
                    break;
                case 'P':
                    code = 47;
                    break;
                case 'Q':
                    code = 48;
                    break;
                case 'R':
                    code = 49;
                    break;
                case 'S':
                    code = 50;
                    break;
                case 'T':
                    code = 51;
                    break;
                case 'U':
                    code = 52;
                    break;
                case 'V':
                    code = 53;
                    break;
                case 'W':
                    code = 54;
                    break;
                case 'X':
                    code = 55;
                    break;
                case 'Y':
                    code = 56;
                    break;
                case 'Z':
                    code = 57;
                    break;
                case '[':
                    code = 58;
                    break;
                case ']':
                    code = 59;
                    break;
                case 'a':
                    code = 81;
                    break;
                case 'b':
                    code = 82;
                    break;
                case 'c':
                    code = 83;
                    break;
                case 'd':
                    code = 84;
                    break;
                case 'e':
                    code = 85;
                    break;
                case 'f':
                    code = 86;
                    break;
                case 'g':
                    code = 87;
                    break;
                case 'h':
                    code = 88;
                    break;
                case 'i':
                    code = 89;
                    break;
                case 'j':
                    code = 90;
                    break;
                case 'k':
                    code = 91;
                    break;
                case 'l':
                    code = 92;
                    break;
                case 'm':
                    code = 93;
                    break;
                case 'n':
                    code = 94;
                    break;
                case 'o':
                    code = 95;
                    break;
                case 'p':
                    code = 96;
                    break;
                case 'q':
                    code = 97;
                    break;
                case 'r':
                    code = 98;
                    break;
                case 's':
                    code = 99;
                    break;
                case 't':
                    code = 100;
                    break;
                case 'u':
                    code = 101;
                    break;
                case 'v':
                    code = 102;
                    break;
                case 'w':
                    code = 103;
                    break;
                case 'x':
                    code = 104;
                    break;
                case 'y':
                    code = 105;
                    break;
                case 'z':
                    code = 106;
                    break;
                case '|':
                    code = 127;
                    break;
                default:
                    // Any character not listed, including '"' and '\\', gets code 0 and is drawn
                    // as the '0' glyph.
                    code = 0;
            }

            codes[idx] = code;
        }

        return codes;
    }

    /**
     * Indices 2 and 3 return the fonts loaded from resources 154 and 153; any index outside 0 to 3
     * gives null.
     */
    BitmapFont getFont(int idx) {
        switch (idx) {
            case 0:
                return this.fontMain;
            case 1:
                return this.fontAlt;
            case 2:
                return this.fontTitle;
            case 3:
                return this.fontHud;
            default:
                return null;
        }
    }

    String getString(int id) {
        return id == 199 ? "\u66f4\u591a\u6e38\u620f" : this.strings[id];
    }

    /**
     * Estimates the width at 17 pixels per character of the string, whatever the font;
     * drawSoftKeys sizes its bars from this. Example: a five-character label gives 85.
     */
    int keyWidth(int textId, BitmapFont font) {
        int len = this.strings[textId].length();
        return len * 17;
    }

    void refreshMenu() {
        // Wraps string 39 at 140 pixels into lines, replacing whatever text lines were there
        // before.
        this.measureLines(39, this.getFont(2), 140);
    }

    /**
     * Sets up a menu state and its soft-key actions. Lists use 3 to go back and 6 to activate,
     * text pages use only 3, and state 7 uses 10 and 9. Any state without a case, such as -1, only
     * stores the state and clears limit, so drawMenu then draws nothing.
     */
    void openMenu(int state) {
        this.limit = -1;
        byte textId;
        switch (state) {
            case 1:
                // State 1 shows all but the last settings row (4 of 5, so item 32 is hidden),
                // then falls through to the setup for state 0.
                this.limit = this.settingsItems.length - 1;
                // falls through
            case 0:
                this.cursor = 0;
                this.setActions(3, 6);
                break;
            case 3:
                // Coming back to the help list from a text page keeps the cursor on the row that
                // opened it; coming from state -1 starts at the top.
                if (this.menuState == -1) {
                    this.cursor = 0;
                }

                this.setActions(3, 6);
                break;
            case 4:
            case 5:
            case 6:
                // States 4, 5 and 6 wrap strings 40, 41 and 42 at 120 pixels and show them a page
                // at a time.
                textId = 40;
                if (state == 5) {
                    textId = 41;
                } else if (state == 6) {
                    textId = 42;
                }

                this.measureLines(textId, this.getFont(3), 120);
                // Rows per page come from the canvas height less the arrow frame, 20 + 16 + 32
                // pixels of margins and the top cap, divided by 18. Example: height 320, arrow 20
                // and cap 30 give 202 / 18 = 11. The result must be at least 1.
                this.pageSize = (byte)((this.getHeight() - this.getSpriteSet().getFrameHeight(93, 0) - 20 - 16 - this.getSpriteSet().getFrameHeight(192, 0) - 32) / 18);
                // Rounds the page count up: 25 lines at 11 per page give 24 / 11 + 1 = 3. With 0
                // lines, -1 / 11 truncates to 0, so there is still 1 page.
                this.pageCount = (byte)((this.getLineCount() - 1) / this.pageSize + 1);
                this.pageIndex = 0;
                this.pageText = new byte[][]{this.encodeText(" "), this.encodeText(" "), this.digitsOf(this.pageIndex + 1)};
                this.setActions(3, 0);
                break;
            case 7:
                this.measureLines(43, this.getFont(3), 120);
                this.pageSize = (byte)((this.getHeight() - this.getSpriteSet().getFrameHeight(93, 0) - 20 - 16 - this.getSpriteSet().getFrameHeight(192, 0) - 32) / 18);
                this.pageCount = (byte)((this.getLineCount() - 1) / this.pageSize + 1);
                this.pageIndex = 0;
                this.pageText = new byte[][]{this.encodeText(" "), this.encodeText(" "), this.digitsOf(this.pageIndex + 1)};
                // Action 9 confirms state 7 by clearing all scores, and action 10 leaves it
                // unchanged; see handleMenuKey.
                this.setActions(10, 9);
        }

        this.menuState = state;
    }

    void drawMenu(Graphics g) {
        short[] items;
        AudioPlayer sprites;
        int panelW;
        int panelH;
        int title;
        switch (this.menuState) {
            case 0:
            case 1:
            case 3:
                items = null;
                title = 0;
                if (this.menuState == 0 || this.menuState == 1) {
                    items = this.settingsItems;
                    title = 48;
                }

                if (this.menuState == 3) {
                    items = this.helpItems;
                    title = 47;
                }

                // State 1 shows only the first limit rows, so the last settings row is not drawn.
                if (this.limit != -1) {
                    this.drawListFull(g, title, items, this.cursor, 0, this.limit);
                } else {
                    this.drawListFull(g, title, items, this.cursor, 0, items.length);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                sprites = this.getSpriteSet();
                title = 23;
                switch (this.menuState) {
                    case 4:
                        title = 53;
                        break;
                    case 5:
                        title = 55;
                        break;
                    case 6:
                        title = 54;
                        break;
                    case 7:
                        title = 32;
                }

                // The text panel fills the height between 8 pixels below the arrow frame and 28
                // pixels above the bottom; the page number and the arrows sit near its bottom
                // edge.
                int panelY = sprites.getFrameHeight(93, 0) + 8;
                panelW = this.getWidth() - 28;
                panelH = this.getHeight() - panelY - 20 - 8;
                int arrowY = panelY + panelH - 11;
                int infoY = panelY + panelH - 12;
                this.drawPanel(g, title, panelY, panelW, panelH);
                // Shows the current page's rows, centred in the panel as a full page of pageSize
                // rows.
                this.drawLinesRange(g, this.getFont(3), 18, this.getHalfWidth(), panelY + (panelH >> 1), 3, this.pageIndex * this.pageSize, this.pageSize);
                if (this.pageCount > 1) {
                    this.drawTextBlock(g, this.pageText, this.getFont(3), this.getHalfWidth(), infoY, 3);
                    // Each arrow uses frame 0 while a page exists in its direction and frame 1 on
                    // the first or last page.
                    sprites.drawFrame(g, 405, this.pageIndex > 0 ? 0 : 1, this.getHalfWidth() - 28, arrowY);
                    sprites.drawFrame(g, 607, this.pageIndex < this.pageCount - 1 ? 0 : 1, this.getHalfWidth() + 28, arrowY);
                }
        }

    }

    /**
     * Applies one frame's keys to the menu. It clears every flag it uses, so a held key acts once
     * and is not repeated on the next frame.
     */
    void handleMenuKey(int flags, int focus) {
        short[] items;
        int count;
        if (this.menuState != 0 && this.menuState != 1 && this.menuState != 3) {
            if (this.menuState == 7) {
                // Action 9 clears scores and saves before going back to the settings list; back,
                // or action 10, returns without changing the scores.
                if (focus == 9) {
                    this.resetScores();
                    this.saveSettings();
                    this.resetFocus();
                    this.openMenu(0);
                } else if ((flags & 524288) != 0 || focus == 10) {
                    this.clearFlags(524288);
                    this.resetFocus();
                    this.openMenu(0);
                }
            } else if (this.menuState == 4 || this.menuState == 5 || this.menuState == 6) {
                // Back from a text page returns to the help list (state 3), which keeps its
                // cursor.
                if ((flags & 524288) != 0 || focus == 3) {
                    this.clearFlags(524288);
                    this.resetFocus();
                    this.openMenu(3);
                }

                // LEFT or key 4 pages back, and RIGHT or key 6 pages forward. Paging stops at the
                // first and last page.
                if ((flags & GameConstants.KEYS_LEFT) != 0) {
                    this.clearFlags(GameConstants.KEYS_LEFT);
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.pageText[2] = this.digitsOf(this.pageIndex + 1);
                    }
                }

                if ((flags & GameConstants.KEYS_RIGHT) != 0) {
                    this.clearFlags(GameConstants.KEYS_RIGHT);
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.pageText[2] = this.digitsOf(this.pageIndex + 1);
                    }
                }
            }
        } else {
            // count is the number of rows visible, so in state 1 the cursor moves only among the
            // first four rows.
            items = this.menuState == 3 ? this.helpItems : this.settingsItems;
            count = items.length;
            if (this.limit != -1) {
                count = this.limit;
            }

            // UP or key 2 and DOWN or key 8 move the cursor. Movement wraps, so UP on row 0 goes
            // to the last row. A count of 0 would divide by zero.
            if ((flags & GameConstants.KEYS_UP) != 0) {
                this.clearFlags(GameConstants.KEYS_UP);
                this.cursor = (this.cursor + count - 1) % count;
            }

            if ((flags & GameConstants.KEYS_DOWN) != 0) {
                this.clearFlags(GameConstants.KEYS_DOWN);
                this.cursor = (this.cursor + 1) % count;
            }

            // 102512 is RIGHT, LEFT, FIRE or keys 4, 5 and 6. Any of these flips a toggle row, but
            // submenus open only for FIRE, key 5 or soft-key action 6.
            if ((flags & 102512) != 0 || focus == 6) {
                this.clearFlags(102512);
                this.resetFocus();
                // Only FIRE, or soft-key action 6, opens a submenu or closes the menu; the toggle
                // rows flip on any of the keys in the mask.
                int activate = (flags & GameConstants.KEYS_FIRE) != 0 || focus == 6 ? 1 : 0;
                // Sound 7 plays for every row handled here; rows not listed set -1 and stay
                // silent.
                int soundId = 7;
                switch (items[this.cursor]) {
                    case 6:
                        if (activate != 0) {
                            this.openMenu(-1);
                        }
                        break;
                    case 29:
                        SoundPlayer player = this.getSound();
                        // Flips the sound setting and saves at once; the vibrate and music rows
                        // below do the same for their flags.
                        player.setEnabled(!player.isEnabled());
                        this.saveSettings();
                        break;
                    case 30:
                        this.vibrateEnabled = !this.vibrateEnabled;
                        // Vibrates once when vibration is switched on, so the setting can be felt.
                        if (this.vibrateEnabled) {
                            this.vibrate();
                        }

                        this.saveSettings();
                        break;
                    case 31:
                        this.musicEnabled = !this.musicEnabled;
                        this.saveSettings();
                        break;
                    case 32:
                        if (activate != 0) {
                            this.openMenu(7);
                        }
                        break;
                    case 53:
                        if (activate != 0) {
                            this.openMenu(4);
                        }
                        break;
                    case 54:
                        if (activate != 0) {
                            this.openMenu(6);
                        }
                        break;
                    case 55:
                        if (activate != 0) {
                            this.openMenu(5);
                        }
                        break;
                    default:
                        soundId = -1;
                }

                if (soundId != -1) {
                    this.getSound().play(soundId);
                }
            }

            // Back closes the list entirely, to state -1, and plays sound 7. This check runs after
            // activation in the same call, so back and FIRE pressed together end with the menu
            // closed.
            if ((flags & 524288) != 0 || focus == 3) {
                this.clearFlags(524288);
                this.resetFocus();
                this.openMenu(-1);
                this.getSound().play(7);
            }
        }

    }

    /**
     * Loads every sprite whose group mask shares a bit with mask. A mask of 16777215 covers bits
     * 0–23, so those sprites load for any group in that range but not for 16777216 or higher. The
     * constructor's 67108864 loads only sprites 147, 148 and 93.
     */
    void preloadEvents(int mask) {
        ResourceLoader fs = this.getFileSource();
        AudioPlayer sprites = this.getSpriteSet();

        for(int idx = 0; eventTable[idx << 1] != -1; ++idx) {
            if ((eventTable[(idx << 1) + 1] & mask) != 0) {
                sprites.loadSprite(fs, eventTable[idx << 1]);
            }
        }

    }

    /**
     * Unloads the sprites whose mask shares a bit with mask, using the same test as preloadEvents,
     * then requests a collection and sleeps 16 ms so the memory can be reclaimed before new loads.
     */
    void releaseEvents(int mask) {
        ResourceLoader fs = this.getFileSource();
        AudioPlayer sprites = this.getSpriteSet();

        for(int idx = 0; eventTable[idx << 1] != -1; ++idx) {
            if ((eventTable[(idx << 1) + 1] & mask) != 0) {
                sprites.unloadSprite(fs, eventTable[idx << 1]);
            }
        }

        System.gc();

        try {
            Thread.sleep(16L);
        } catch (InterruptedException e) {
        }

    }

    /**
     * The four static accessors read or write private state of a given canvas from outside the
     * class. setRepainted returns the value it assigned.
     */
    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean wasSuspended(GameCanvas canvas) {
        return canvas.suspended;
    }

    static boolean wasRepainted(GameCanvas canvas) {
        return canvas.repaintPending;
    }

    static boolean setRepainted(GameCanvas canvas, boolean flag) {
        return canvas.repaintPending = flag;
    }

    static {
        // Uses the same font parameters as the per-canvas font, so the widths from wrapText match
        // the drawn text.
        measureFont = Font.getFont(0, 0, 8);
    }
}
