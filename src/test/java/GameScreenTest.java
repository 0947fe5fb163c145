import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mission 1 (map 167) played through GameScreen on a real canvas, without the MIDlet around it. */
class GameScreenTest {
    private GameCanvas canvas;
    private GameScreen screen;
    private Hero hero;

    @BeforeEach
    void setUp() throws Exception {
        Emulator.start();
        Constructor<GameCanvas> make = GameCanvas.class.getDeclaredConstructor(MOHApp.class);
        make.setAccessible(true);
        canvas = make.newInstance((MOHApp) null);
        canvas.resetScores();
        screen = new GameScreen(canvas, canvas.getSpriteSet());
        screen.refresh();
        hero = screen.getPlayer();
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            screen.handleKey(20);
        }
    }

    private int activeUnits() {
        int n = 0;
        for (UnitAgent unit : screen.getEnemies()) {
            n += unit.isActive() ? 1 : 0;
        }
        return n;
    }

    /** Kills the units of an area through their own death, then lets the screen count them. */
    private void killArea(int area) {
        for (UnitAgent unit : screen.getEnemies()) {
            if (unit.isActive() && unit.getClipRight() == area) {
                unit.interact(100000, 2, hero);
            }
        }
        for (int i = 0; i < 500 && activeUnitsOf(area) > 0; i++) {
            tick(1);
        }
        tick(1);
    }

    private int activeUnitsOf(int area) {
        int n = 0;
        for (UnitAgent unit : screen.getEnemies()) {
            n += unit.isActive() && unit.getClipRight() == area ? 1 : 0;
        }
        return n;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void startPlacesTheHeroAtArea0AndTheMapsSpritesAsUnitsOrCreatures() {
        TileMap map = screen.getScenes().getSprite(screen.getSceneIndex());
        short[] s = map.getSprites();
        int entities = 0;
        for (int i = 0; i < s.length; i += 6) {
            entities += Sprite.isEntityType(s[i]) ? 1 : 0;
        }
        assertEquals(map.getAnimations()[4], hero.getPosX() >> 16);
        assertEquals(map.getAnimations()[5], hero.getPosY() >> 16);
        assertEquals(0, screen.getSelectedIndex());
        assertEquals(entities, activeUnits());
        int creatures = 0;
        for (Creature c : screen.getItems()) {
            creatures += c.isActive() ? 1 : 0;
        }
        assertEquals(s.length / 6 - entities, creatures);
    }

    @Test
    void arrowsWalkTheHeroAndReleasingThemStopsHim() {
        int x = hero.getPosX();
        screen.handlePointer(GameConstants.KEYS_RIGHT, 0);
        tick(5);
        assertTrue(hero.isWalking());
        assertEquals(0, hero.getFacing());
        assertTrue(hero.getPosX() > x);
        screen.handlePointer(0, 0);
        assertTrue(hero.isMovable());
    }

    @Test
    void fireShootsTheNearestUnitInSight() {
        tick(1);
        UnitAgent unit = null;
        for (UnitAgent u : screen.getEnemies()) {
            if (u.isActive() && u.isMobile() && u.getClipRight() == 0) {
                unit = u;
            }
        }
        hero.setPosition(unit.getPosX() - (40 << 16), unit.getPosY());
        tick(1);
        int health = unit.getAnchorX();
        int ammo = hero.getCurrent().getCurrent();
        screen.handlePointer(GameConstants.KEYS_FIRE, 0);
        assertEquals(3, hero.getTargetId());
        assertEquals(ammo - 1, hero.getCurrent().getCurrent());
        assertEquals(health - GameConstants.SHOT_DAMAGE[hero.getCurrent().getBase()], unit.getAnchorX());
    }

    @Test
    void touchingAPickupHandsItsTypeToTheHeroAndFreesIt() {
        screen.updateProjectile(-12, hero.getPosX(), hero.getPosY());
        Creature pickup = null;
        for (Creature c : screen.getItems()) {
            if (c.isActive() && c.getType() == -12) {
                pickup = c;
            }
        }
        tick(1);
        assertFalse(pickup.isActive());
        assertEquals(7, hero.getTargetId());
    }

    @Test
    void fireNextToACrateKicksItOpen() {
        Creature crate = null;
        for (Creature c : screen.getItems()) {
            if (c.isActive() && c.isItem()) {
                crate = c;
            }
        }
        hero.setPosition(crate.getPosX(), crate.getPosY() + (14 << 16));
        tick(1);
        assertSame(crate, screen.getSelected());
        screen.handlePointer(GameConstants.KEYS_FIRE, 0);
        assertEquals(5, hero.getTargetId());
        for (int i = 0; i < 200 && crate.getTargetId() != 4; i++) {
            tick(1);
        }
        assertEquals(1, screen.countdownField);
    }

    @Test
    void theSwitchKeyReachesTheGrenadesAndFireThrowsOne() {
        canvas.getWeapon(4).setValue(2);
        for (int i = 0; i < 6 && hero.getCurrent().getBase() != 4; i++) {
            screen.handlePointer(GameConstants.KEYS_SWITCH, 0);
        }
        assertEquals(4, hero.getCurrent().getBase());
        tick(GameConstants.SWITCH_TIME / 20 + 1);
        screen.handlePointer(GameConstants.KEYS_FIRE, 0);
        assertEquals(4, hero.getTargetId());
        for (int i = 0; i < 100 && hero.getTargetId() == 4; i++) {
            tick(1);
        }
        assertEquals(1, canvas.getWeapon(4).getSumValue());
        boolean thrown = false;
        for (Creature c : screen.getItems()) {
            thrown |= c.isActive() && c.getType() == -3;
        }
        assertTrue(thrown);
    }

    @Test
    void areasStepOnlyWhenTheirUnitsAreGoneAndTheLastEndsTheMissionOnce() throws Exception {
        screen.updateStage();
        assertEquals(0, screen.getSelectedIndex());
        killArea(0);
        screen.updateStage();
        assertEquals(1, screen.getSelectedIndex());
        int last = screen.getScenes().getSprite(screen.getSceneIndex()).getAnimationCount() - 1;
        for (int area = 1; area <= last; area++) {
            killArea(area);
            screen.updateStage();
        }
        screen.updateStage();
        // Mission 1 recorded: score, kills of total; the next slot is open and chosen.
        int kills = (Integer) field(screen, "kills");
        assertTrue(kills > 0);
        assertEquals(field(screen, "score"), canvas.getBestScores()[0]);
        assertEquals(kills, canvas.getBestTimes()[0]);
        assertEquals(field(screen, "total"), canvas.getBestLevels()[0]);
        assertEquals(1, canvas.getCurrentSlot());
        assertEquals(5, canvas.lastIndex);
        tick(GameConstants.END_TIME / 20 + 1);
        assertEquals(0, field(canvas, "pendingScreen"));
    }

    @Test
    void theDeadHeroEndsTheMissionWithoutARecord() throws Exception {
        hero.interact(5000, 1, null);
        for (int i = 0; i < 500 && !(Boolean) field(screen, "ended"); i++) {
            tick(1);
        }
        assertTrue(hero.isBlocking());
        assertEquals(-1, canvas.getBestLevels()[0]);
        tick(GameConstants.END_TIME / 20 + 1);
        assertEquals(0, field(canvas, "pendingScreen"));
    }

    @Test
    void theMenuSoftKeyPausesUntilTheMenuCloses() {
        screen.handlePointer(0, GameConstants.ACTION_MENU);
        assertEquals(1, canvas.getMenuState());
        int x = hero.getPosX();
        screen.handlePointer(GameConstants.KEYS_RIGHT, 0);
        tick(5);
        assertEquals(x, hero.getPosX());
        // The menu's back key (-8) closes it.
        screen.handlePointer(0x80000, 0);
        assertEquals(-1, canvas.getMenuState());
        screen.handlePointer(GameConstants.KEYS_RIGHT, 0);
        tick(5);
        assertTrue(hero.getPosX() > x);
    }
}
