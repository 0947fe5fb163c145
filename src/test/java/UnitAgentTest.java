import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** UnitAgent's rules on a real TileMap, with GameScreen and the canvas stood in by mocks. */
class UnitAgentTest {
    private final GameScreen level = mock(GameScreen.class);
    private final GameCanvas canvas = mock(GameCanvas.class);
    private final SoundPlayer sound = mock(SoundPlayer.class);
    private final ResourceLoader files = mock(ResourceLoader.class);
    private final Hero hero = spy(new Hero());
    private final List<UnitAgent> spawned = new ArrayList<>();
    private TileMap map;
    private Field instance;
    private Object realInstance;

    /** A map 16 tiles wide with these collision flags per tile; point set 0 runs along row 6. */
    private void mapOf(int height, IntBinaryOperator flags) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 16, (byte) height, 0, 0 });
        out.write(new byte[16 * height + 2]);
        for (int i = 0; i < 16 * height; i++) {
            out.writeByte(flags.applyAsInt(i % 16, i / 16));
        }
        out.write(new byte[] { 0, 0, 0, 0, 1, 2 });
        out.writeShort(24); out.writeShort(104); out.writeShort(120); out.writeShort(104);
        out.writeByte(0);
        when(files.openResource(anyInt())).thenReturn(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** 16 x 8 tiles; column 10 is a wall (flags 1 | 4) on rows 0 to 5. */
    @BeforeEach
    void setUp() throws Exception {
        mapOf(8, (x, y) -> x == 10 && y < 6 ? 5 : 0);
        when(canvas.getFileSource()).thenReturn(files);
        when(canvas.getSound()).thenReturn(sound);
        // TileMap reads its map through GameCanvas.getInstance().
        instance = GameCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        realInstance = instance.get(null);
        instance.set(null, canvas);
        SpriteList scenes = new SpriteList();
        scenes.addSprite(0, null);
        map = scenes.getSprite(0);
        AudioPlayer loader = mock(AudioPlayer.class);
        when(loader.createSprite()).thenAnswer(i -> mock(Controls.class));
        when(level.getLoader()).thenReturn(loader);
        when(level.getScenes()).thenReturn(scenes);
        when(level.getCanvas()).thenReturn(canvas);
        when(level.getRandom()).thenReturn(canvas);
        when(level.getPlayer()).thenReturn(hero);
        when(level.getEnemies()).thenAnswer(i -> spawned.toArray(new UnitAgent[0]));
        when(level.addUnit(anyInt(), anyInt(), anyInt(), anyInt(), anyInt())).thenAnswer(i -> unit(i.getArgument(0),
                (int) i.getArgument(1) >> 16, (int) i.getArgument(2) >> 16, i.getArgument(3), i.getArgument(4)));
        doNothing().when(hero).interact(anyInt(), anyInt(), any());
    }

    @AfterEach
    void tearDown() throws Exception {
        instance.set(null, realInstance);
    }

    private UnitAgent unit(int id, int x, int y, int path, int area) {
        UnitAgent unit = new UnitAgent();
        unit.setLevel(level);
        unit.spawn(id, x << 16, y << 16, path, area);
        spawned.add(unit);
        return unit;
    }

    @Test
    void shootsTheHeroInSightAndRangeOnACooldown() {
        UnitAgent unit = unit(4, 24, 24, -1, -1);
        hero.setPosition(120 << 16, 24 << 16);
        unit.advance(16);
        verify(hero, never()).interact(anyInt(), anyInt(), any());
        unit.advance(2000);
        verify(hero).interact(40, 0, unit);
        verify(sound).play(1);
        unit.advance(1000);
        verify(hero, times(1)).interact(anyInt(), anyInt(), any());
        unit.advance(1000);
        verify(hero, times(2)).interact(anyInt(), anyInt(), any());
        // Out of range on a clear line, then in range behind the wall: no shot.
        hero.setPosition(152 << 16, 24 << 16);
        unit.advance(3000);
        unit.setPosition(136 << 16, 24 << 16);
        hero.setPosition(184 << 16, 24 << 16);
        unit.advance(3000);
        verify(hero, times(2)).interact(anyInt(), anyInt(), any());
    }

    @Test
    void closesInAroundTheWallUntilItSeesTheHero() {
        UnitAgent unit = unit(4, 136, 24, -1, -2);
        hero.setPosition(184 << 16, 24 << 16);
        for (int i = 0; i < 400 && !(unit.canSee(hero) && unit.isWithinRange(hero, 120 << 16)); i++) {
            unit.advance(50);
            assertEquals(0, map.getFlagsAt(map.toTile(unit.getPosX() >> 16), map.toTile(unit.getPosY() >> 16)) & 1);
        }
        assertTrue(unit.canSee(hero));
        assertTrue(unit.getPosX() >> 16 >= 160);
        int x = unit.getPosX();
        unit.advance(50);
        assertEquals(x, unit.getPosX());
    }

    /** The way along a corridor winding through the whole 16 x 16 window is over 64 tiles long. */
    @Test
    void findsTheWayAlongACorridorWindingThroughTheWindow() throws Exception {
        // Walls on the even rows 2 to 14, open at the right and the left end in turn.
        mapOf(16, (x, y) -> y > 0 && y % 2 == 0 && x != (y % 4 == 2 ? 15 : 0) ? 5 : 0);
        SpriteList scenes = new SpriteList();
        scenes.addSprite(0, null);
        TileMap winding = scenes.getSprite(0);
        int[] way = winding.findPath(8, 1, 8, 15);
        assertTrue(way.length / 2 > 64, "a way of " + way.length / 2 + " tiles");
        assertArrayEquals(new int[] { 8, 15 }, new int[] { way[way.length - 2], way[way.length - 1] });
        for (int i = 0; i < way.length; i += 2) {
            assertEquals(0, winding.getFlagsAt(way[i], way[i + 1]) & 1);
        }
    }

    @Test
    void walksItsPathOnlyWhileTheScreenIsInItsArea() {
        UnitAgent unit = unit(4, 40, 104, 0, 1);
        hero.setPosition(240 << 16, 24 << 16);
        unit.advance(1000);
        assertEquals(40 << 16, unit.getPosX());
        when(level.getSelectedIndex()).thenReturn(1);
        for (int i = 0; i < 200 && unit.getPosX() != 120 << 16; i++) {
            unit.advance(50);
        }
        assertEquals(120 << 16, unit.getPosX());
        unit.advance(50);
        unit.advance(50);
        assertTrue(unit.getPosX() < 120 << 16);
    }

    @Test
    void crewDiesThenIsCollectedAndTheEmplacementStopsWithBoth() {
        Creature gun = new Creature();
        gun.setLevel(level);
        gun.configure(31);
        UnitAgent left = spawned.get(0), right = spawned.get(1);
        gun.advance(16);
        assertEquals(1, gun.getTargetId());
        left.interact(60, 2, gun);
        assertFalse(left.isBlocking());
        left.interact(60, 2, gun);
        assertTrue(left.isBlocking());
        assertFalse(left.isCollected());
        left.advance(16);
        assertTrue(left.isCollected());
        assertFalse(left.isActive());
        gun.update(0);
        gun.advance(16);
        assertEquals(1, gun.getTargetId());
        right.interact(100, 0, hero);
        right.advance(16);
        gun.update(0);
        gun.advance(16);
        assertNotEquals(1, gun.getTargetId());
    }
}
