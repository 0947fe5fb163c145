import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Missions on the started game, driven by key codes. Where a rule needs the hero or a unit in a
 * given place, that is set between two ticks of the game's own timer.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GameScreenTest {
    private GameRun run;
    private GameScreen screen;
    private Hero hero;

    @BeforeAll
    void start() {
        GameRun.clearRecordStores();
        run = GameRun.startAtMenu();
    }

    @AfterAll
    void stop() {
        run.stop();
    }

    /** Back to the main menu, as the end of a mission goes there. */
    @AfterEach
    void leave() {
        if (!(GameRun.field(run.canvas, "screen") instanceof GameMenuScreen)) {
            run.betweenTicks(() -> run.canvas.setPendingScreen(0));
            assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, 5000));
        }
    }

    /** Opens mission slot as a finished mission hands on to the next one, and waits for it. */
    private void startMission(int slot) {
        run.betweenTicks(() -> {
            try {
                java.lang.reflect.Field current = GameCanvas.class.getDeclaredField("currentSlot");
                current.setAccessible(true);
                current.set(run.canvas, (short) slot);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            run.canvas.setPendingScreen(1);
        });
        // The screen is set before it loads its mission; the hero is made last.
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameScreen
                && ((GameScreen) GameRun.field(run.canvas, "screen")).getPlayer() != null, 10000));
        run.ticks(2);
        assertTrue(GameRun.waitFor(() -> !run.canvas.isFading(), 2000));
        screen = (GameScreen) GameRun.field(run.canvas, "screen");
        hero = screen.getPlayer();
    }

    /** The units hold their fire, so no hit throws the hero out of what a rule case checks. */
    private void holdFire() {
        run.betweenTicks(() -> {
            for (UnitAgent unit : screen.getEnemies()) {
                unit.setAggressive(false);
            }
        });
    }

    private void hold(int keyCode, int ticks) {
        run.keyDown(keyCode);
        run.ticks(ticks);
        run.keyUp(keyCode);
        run.ticks(1);
    }

    /** Presses the switch key until the hero holds the meter of this base, and waits out the switch. */
    private void switchTo(int base) {
        assertTrue(GameRun.waitFor(() -> hero.getTargetId() < 4, 3000));
        for (int i = 0; i < 6 && hero.getCurrent().getBase() != base; i++) {
            run.press(35);
            run.ticks(1);
        }
        assertEquals(base, hero.getCurrent().getBase());
        assertTrue(GameRun.waitFor(() -> (Integer) GameRun.field(screen, "cooldown") <= 0, 1000));
    }

    private Creature item(int type) {
        for (Creature c : screen.getItems()) {
            if (c.isActive() && c.getType() == type) {
                return c;
            }
        }
        return null;
    }

    private boolean living(UnitAgent unit) {
        return unit.isActive() && !unit.isBlocking();
    }

    /** Stands the hero 40 px beside the unit where he aims at it, then presses FIRE until it falls. */
    private void shootDown(UnitAgent unit) {
        int[][] sides = { { -40, 0 }, { 40, 0 }, { 0, 40 }, { 0, -40 } };
        TileMap map = screen.getScenes().getSprite(screen.getSceneIndex());
        for (int[] side : sides) {
            int x = (unit.getPosX() >> 16) + side[0];
            int y = (unit.getPosY() >> 16) + side[1];
            if (map.isRectBlocked(x - 7, y - 4, 14, 10, 1)) {
                continue;
            }
            run.betweenTicks(() -> hero.setPosition(x << 16, y << 16));
            run.ticks(2);
            if (GameRun.field(screen, "target") == unit) {
                assertTrue(GameRun.waitFor(() -> {
                    run.press(-5);
                    run.ticks(3);
                    return !living(unit);
                }, 30000), "unit " + unit.getType() + " still stands");
                return;
            }
        }
        fail("no place to aim at unit " + unit.getType());
    }

    @Test
    void arrowsWalkTheHeroAndReleasingThemStopsHim() {
        startMission(0);
        holdFire();
        int x = hero.getPosX();
        run.keyDown(-4);
        run.ticks(5);
        assertTrue(hero.isWalking());
        assertEquals(0, hero.getFacing());
        run.keyUp(-4);
        run.ticks(2);
        assertTrue(hero.getPosX() > x);
        assertTrue(hero.isMovable());
        x = hero.getPosX();
        run.ticks(3);
        assertEquals(x, hero.getPosX());
    }

    @Test
    void fireShootsTheNearestUnitInSight() {
        startMission(0);
        holdFire();
        UnitAgent unit = (UnitAgent) GameRun.field(screen, "target");
        assertNotNull(unit, "the area-0 soldier is in sight at the start");
        int health = unit.getAnchorX();
        int ammo = hero.getCurrent().getCurrent();
        run.press(-5);
        run.ticks(2);
        assertEquals(3, hero.getTargetId());
        assertEquals(ammo - 1, hero.getCurrent().getCurrent());
        assertEquals(health - GameConstants.SHOT_DAMAGE[0], unit.getAnchorX());
    }

    /** Mission 1's crate 49 drops the -11 that fills slot 5, which there throws a -20. */
    @Test
    void aKickedCrateDropsThePickupThatFillsSlot5AndFireThrowsAMinus20() {
        startMission(0);
        holdFire();
        Creature crate = item(49);
        run.betweenTicks(() -> hero.setPosition(crate.getPosX(), crate.getPosY() + (14 << 16)));
        run.ticks(2);
        assertSame(crate, screen.getSelected());
        run.press(-5);
        run.ticks(1);
        assertEquals(5, hero.getTargetId());
        assertTrue(GameRun.waitFor(() -> crate.getTargetId() >= 4, 5000), "the crate does not break");
        assertEquals(1, screen.cratesBroken);
        Meter slot5 = run.canvas.getWeapon(5);
        assertFalse(slot5.hasValue());
        // The pickup lies where the crate stood: the hero walks up onto it.
        run.keyDown(-1);
        assertTrue(GameRun.waitFor(slot5::hasValue, 5000), "the pickup gives nothing");
        run.keyUp(-1);
        assertNull(item(-11));
        switchTo(5);
        run.press(-5);
        run.ticks(1);
        assertEquals(4, hero.getTargetId());
        assertFalse(slot5.hasValue());
        assertTrue(GameRun.waitFor(() -> item(-20) != null, 3000), "no -20 leaves the hand");
        Creature thrown = item(-20);
        int x = thrown.getPosX();
        assertTrue(GameRun.waitFor(() -> thrown.getAnimation().getAnimId() == 210, 3000), "the -20 does not land");
        assertNotEquals(x, thrown.getPosX());
        int landed = thrown.getPosX();
        run.ticks(3);
        assertEquals(landed, thrown.getPosX());
    }

    /** With the last round just fired and no other weapon filled, the switch key keeps the pistol. */
    @Test
    void theSwitchKeyRightAfterTheLastRoundKeepsThePistol() {
        startMission(0);
        holdFire();
        Meter pistol = hero.getCurrent();
        run.betweenTicks(() -> pistol.setValue(1));
        run.press(-5);
        run.ticks(1);
        assertEquals(3, hero.getTargetId());
        assertFalse(pistol.hasValue());
        run.press(35);
        run.ticks(2);
        assertSame(pistol, hero.getCurrent());
    }

    @Test
    void theSwitchKeyReachesTheGrenadesAndFireThrowsOne() {
        startMission(0);
        holdFire();
        run.betweenTicks(() -> run.canvas.getWeapon(4).setValue(2));
        switchTo(4);
        run.press(-5);
        run.ticks(1);
        assertEquals(4, hero.getTargetId());
        assertTrue(GameRun.waitFor(() -> item(-3) != null, 3000), "no grenade thrown");
        assertEquals(1, run.canvas.getWeapon(4).getSumValue());
    }

    /** Mission 5's truck drives its path point by point, a point under 20 pixels on as well. */
    @Test
    void theTruckDrivesOnToAPointUnder20PixelsAway() {
        startMission(4);
        holdFire();
        Creature truck = item(32);
        short[] path = ((short[][]) GameRun.field(screen.getScenes().getSprite(screen.getSceneIndex()), "points"))[truck.getClipTop()];
        run.betweenTicks(() -> {
            GameRun.set(truck, "pathIndex", 0);
            path[2] = (short) (path[0] + 10);
            path[3] = path[1];
            truck.setPosition(path[0] << 16, path[1] << 16);
            truck.setCountdown(1);
        });
        run.ticks(1);
        assertTrue(truck.isTiming(), "the truck does not set off for the next point");
        assertTrue(GameRun.waitFor(() -> truck.getPosX() >> 16 >= path[2] - 1, 3000), "the truck does not get there");
    }

    /** Mission 2 opens with a grenadier (type 2) in reach of the hero's start. */
    @Test
    void aFullHealthHeroSurvivesOneEnemyGrenade() {
        startMission(1);
        // The patrolling rifleman is taken out of play, so only the grenade hurts.
        run.betweenTicks(() -> {
            for (UnitAgent unit : screen.getEnemies()) {
                if (unit.isActive() && unit.getType() == 7) {
                    unit.interact(100000, 2, hero);
                }
            }
        });
        assertTrue(GameRun.waitFor(() -> item(-3) != null, 10000), "the grenadier throws nothing");
        Creature grenade = item(-3);
        assertEquals(1000, hero.getAnchorX());
        assertTrue(GameRun.waitFor(() -> grenade.getTargetId() == 2 || !grenade.isActive(), 3000));
        run.ticks(1);
        assertTrue(hero.getAnchorX() > 0, "one grenade killed the hero");
        assertTrue(hero.getAnchorX() < 1000, "the grenade missed the hero");
    }

    /** Mission 1 by keys: each unit shot down, the areas step on, and the mission ends once. */
    @Test
    void aMissionWonByKeysKeepsItsRecordAndOpensTheNextSlot() {
        startMission(0);
        int areas = screen.getScenes().getSprite(screen.getSceneIndex()).getAreaCount();
        for (int area = 0; area < areas; area++) {
            assertEquals(area, screen.getSelectedIndex());
            for (UnitAgent unit : screen.getEnemies()) {
                if (living(unit) && unit.getClipRight() == area) {
                    shootDown(unit);
                }
            }
            int next = area + 1;
            assertTrue(GameRun.waitFor(() -> screen.getSelectedIndex() == next || (Boolean) GameRun.field(screen, "ended"), 5000));
        }
        assertTrue((Boolean) GameRun.field(screen, "won"));
        int kills = (Integer) GameRun.field(screen, "kills");
        assertTrue(kills >= 3);
        assertEquals(GameRun.field(screen, "score"), run.canvas.getBestScores()[0]);
        assertEquals(kills, run.canvas.getBestTimes()[0]);
        // One end only: the record moved the slot on once.
        assertEquals(1, run.canvas.getCurrentSlot());
        assertTrue(run.canvas.getMaxSlot() >= 1);
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, GameConstants.END_TIME + 3000));
    }

    @Test
    void theDeadHeroEndsTheMissionWithoutARecord() {
        startMission(0);
        int slot = run.canvas.getCurrentSlot();
        int[] scores = run.canvas.getBestScores().clone();
        int[] levels = run.canvas.getBestLevels().clone();
        run.betweenTicks(() -> hero.interact(5000, 1, null));
        assertTrue(GameRun.waitFor(() -> (Boolean) GameRun.field(screen, "ended"), 5000));
        assertFalse((Boolean) GameRun.field(screen, "won"));
        assertArrayEquals(scores, run.canvas.getBestScores());
        assertArrayEquals(levels, run.canvas.getBestLevels());
        assertEquals(slot, run.canvas.getCurrentSlot());
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, GameConstants.END_TIME + 3000));
    }

    /** A charge planted on mission 3's nest kills the hero who stays by it, and the mission ends. */
    @Test
    void theHeroKilledByHisOwnChargeEndsTheMission() {
        startMission(2);
        holdFire();
        assertTrue(GameRun.waitFor(screen::isAnimating, 8000), "the rescue keeps the view");
        Creature nest = item(30);
        run.betweenTicks(() -> hero.setPosition(nest.getPosX(), nest.getPosY() + (2 << 16)));
        run.ticks(2);
        assertSame(nest, screen.getSelected());
        run.press(-5);
        assertTrue(GameRun.waitFor(() -> hero.isFinished() || hero.isBlocking(), 12000), "the blast spares the hero");
        assertTrue(GameRun.waitFor(() -> (Boolean) GameRun.field(screen, "ended"), 8000), "the mission does not end");
        assertFalse((Boolean) GameRun.field(screen, "won"));
    }

    /** The soft key pauses in the menu; its rows toggle sound, vibrate and music; back resumes. */
    @Test
    void thePauseMenuTogglesTheSettingsAndBackResumes() {
        startMission(0);
        holdFire();
        run.press(-6);
        run.ticks(1);
        assertEquals(1, run.canvas.getMenuState());
        int x = hero.getPosX();
        hold(-4, 5);
        assertEquals(x, hero.getPosX());
        SoundPlayer sound = run.canvas.getSound();
        boolean soundOn = sound.isEnabled();
        boolean vibrate = (Boolean) GameRun.field(run.canvas, "vibrateEnabled");
        boolean music = run.canvas.isMusicEnabled();
        run.press(-2);
        run.press(-5);
        run.ticks(1);
        assertEquals(!soundOn, sound.isEnabled());
        run.press(-2);
        run.press(-5);
        run.ticks(1);
        assertEquals(!vibrate, GameRun.field(run.canvas, "vibrateEnabled"));
        run.press(-2);
        run.press(-5);
        run.ticks(1);
        assertEquals(!music, run.canvas.isMusicEnabled());
        // Four rows: the hidden fifth is never reached, the cursor wraps to resume.
        run.press(-2);
        run.ticks(1);
        assertEquals(0, GameRun.field(run.canvas, "cursor"));
        for (int row = 1; row <= 3; row++) {
            run.press(-2);
            run.press(-5);
            run.ticks(1);
        }
        run.press(-8);
        run.ticks(1);
        assertEquals(-1, run.canvas.getMenuState());
        hold(-4, 5);
        assertTrue(hero.getPosX() > x);
        assertEquals(soundOn, sound.isEnabled());
    }

    /** After a pause and restart by the host the pause menu shows, and back lets play go on. */
    @Test
    void aRestartByTheHostKeepsThePauseMenuAndBackResumes() throws Exception {
        startMission(0);
        holdFire();
        run.hostPauseAndRestart();
        run.ticks(1);
        assertEquals(1, run.canvas.getMenuState());
        run.press(-5);
        run.ticks(1);
        assertEquals(-1, run.canvas.getMenuState());
        int x = hero.getPosX();
        hold(-4, 5);
        assertTrue(hero.getPosX() > x);
    }

    /** A pause by the host while the end message shows still ends in mission select. */
    @Test
    void aPauseDuringTheEndMessageStillEndsInMissionSelect() throws Exception {
        startMission(0);
        run.betweenTicks(() -> hero.interact(5000, 1, null));
        assertTrue(GameRun.waitFor(() -> (Boolean) GameRun.field(screen, "ended"), 5000));
        run.hostPauseAndRestart();
        assertTrue(GameRun.waitFor(() -> GameRun.field(run.canvas, "screen") instanceof GameMenuScreen, GameConstants.END_TIME + 3000));
    }

    /** Each slot loads its group's sprite images and its tiles, and clearing area 0 steps to area 1. */
    @Test
    void everyMissionLoadsItsImagesAndItsFirstAreaClears() {
        AudioPlayer bank = run.canvas.getSpriteSet();
        Object[] images = (Object[]) GameRun.field(bank, "images");
        for (int slot = 0; slot < 8; slot++) {
            startMission(slot);
            int group = GameScreen.missionTable[slot][2];
            for (int i = 0; GameCanvas.eventTable[i] != -1; i += 2) {
                if ((GameCanvas.eventTable[i + 1] & group) != 0) {
                    assertNotNull(images[GameCanvas.eventTable[i]], "slot " + slot + " sprite " + GameCanvas.eventTable[i]);
                }
            }
            assertNotNull(GameRun.field(screen.getScenes().getSprite(screen.getSceneIndex()), "tileImage"));
            assertTrue(GameRun.waitFor(() -> {
                run.betweenTicks(() -> {
                    for (UnitAgent unit : screen.getEnemies()) {
                        if (living(unit) && unit.getClipRight() == 0) {
                            unit.interact(100000, 2, hero);
                        }
                    }
                });
                run.ticks(5);
                return screen.getSelectedIndex() == 1;
            }, 30000), "area 0 of slot " + slot + " does not clear");
            leave();
        }
    }
}
