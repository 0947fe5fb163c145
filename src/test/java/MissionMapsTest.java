import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The shipped mission maps, loaded through TileMap.loadMap as GameScreen loads them. */
class MissionMapsTest {

    @Test
    void everyMissionMapLoadsWithWhatTheGameReliesOn() throws Exception {
        GameCanvas old = GameCanvas.getInstance();
        // TileMap reads through GameCanvas.getInstance().getFileSource(); without a running
        // MIDlet a bare canvas holding a ResourceLoader stands in.
        if (old == null) {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object canvas = ((sun.misc.Unsafe) theUnsafe.get(null)).allocateInstance(GameCanvas.class);
            set(canvas, "fileSource", new ResourceLoader());
            set(null, "instance", canvas);
        }
        Set<Integer> placed = new HashSet<>();
        try {
            for (int[] row : GameScreen.missionTable) {
                TileMap map = new TileMap(row[1], null);
                int w = map.toPixel(map.getMapWidth());
                int h = map.toPixel(map.getMapHeight());
                short[] areas = map.getAreas();
                assertTrue(map.getAreaCount() >= 2, "map " + row[1]);
                for (int a = 0; a < areas.length; a += 11) {
                    assertTrue(0 <= areas[a] && areas[a] < areas[a + 2] && areas[a + 2] <= w, "area x " + row[1]);
                    assertTrue(0 <= areas[a + 1] && areas[a + 1] < areas[a + 3] && areas[a + 3] <= h, "area y " + row[1]);
                }
                // The hero starts at area 0's slots 4-5 (pixels); his feet box (Hero.reset) is free.
                assertFalse(map.isRectBlocked(areas[4] - 7, areas[5] - 4, 14, 10, 1), "start " + row[1]);
                short[] s = map.getSprites();
                for (int i = 0; i < s.length; i += 6) {
                    int type = s[i];
                    placed.add(type);
                    // Units (addUnit) or types Creature.configure sets up; standing on a free cell.
                    assertTrue(Sprite.isEntityType(type) || Sprite.isCombatType(type), "type " + type);
                    assertEquals(0, map.getFlagsAt(map.toTile(s[i + 1]), map.toTile(s[i + 2])) & 1, "cell of " + type);
                    if (type == 41 || type == 42 || type == 43 || type == 51 || (type >= 70 && type <= 72)) {
                        assertTrue(s[i + 5] >= 0 && s[i + 5] < map.getZoneCount(), "zone of " + type);
                    }
                    if (type == 32) {
                        assertTrue(map.getPointCount(s[i + 4]) >= 2, "path of 32");
                    }
                }
            }
        } finally {
            set(null, "instance", old);
        }
        // Across the eight missions every placeable type the code handles appears once at least.
        for (short type : LookupTables.SEQUENCE_TABLE_D) {
            if (Sprite.isEntityType(type) || Sprite.isCombatType(type)) {
                assertTrue(placed.contains((int) type), "never placed: " + type);
            }
        }
        // drawTiles takes tile t from column t & 7 of 16-pixel cells; the maps use tiles 0..7.
        assertEquals(128, javax.imageio.ImageIO.read(new ResourceLoader().openResource(3)).getWidth(), "tile image");
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
