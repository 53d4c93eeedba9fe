import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The cell arithmetic of the serving game's map (MapView) and the waiter's slot-to-slot paths
// (BattleScreen.transitionTable) that Sprite walks with it: cells are 16x8 pixels, a sprite stands at
// the centre of its cell's bottom row, and a walk is a chain of diagonal steps.
public class MapViewTest {

    @Test
    public void cellsToWorldPixelsAndBack() {
        MapView map = new MapView();
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 20; y++) {
                int world = map.toWorld(x, y);
                // toWorld packs x in the high 16 bits and y in the low 16, at the centre of the
                // cell's bottom row: cell 2,3 gives 2*16+8 = 40 and 3*8+7 = 31.
                assertEquals((x * 16 + 8) + "," + (y * 8 + 7), (world >> 16) + "," + (world & 0xFFFF));
                // every pixel of the cell, its corners included, is in the cell
                for (int[] d : new int[][] {{0, 0}, {15, 0}, {0, 7}, {15, 7}}) {
                    // toCell is the inverse for any pixel of the cell and returns the same
                    // packing, (x << 16) | y.
                    assertEquals((x << 16) | y, map.toCell(x * 16 + d[0], y * 8 + d[1]));
                }
                // Up means y - 1. At y = 0 the -1 is kept as 0xFFFF in the low half, so cell 0,0
                // up-right packs as (1 << 16) | 0xFFFF.
                assertEquals(((x + 1) << 16) | (y - 1 & 0xFFFF), MapView.diagonalCell(x, y, true, true));
                assertEquals(((x + 1) << 16) | (y + 1), MapView.diagonalCell(x, y, true, false));
                assertEquals(((x - 1) << 16) | (y - 1 & 0xFFFF), MapView.diagonalCell(x, y, false, true));
                // At x = 0 the left neighbour's x of -1 shifts into the high half unmasked, making
                // the packed value negative.
                assertEquals(((x - 1) << 16) | (y + 1), MapView.diagonalCell(x, y, false, false));
            }
        }
    }

    /**
     * Every path from slot a to slot b, walked as Sprite does (each step: the diagonal neighbour towards the
     * next point, MapView.diagonalCell), passes through its points and ends at b's cell, on the floor of both
     * maps; the waiter starts at the counter's cell (slot 9).
     */
    @Test
    public void slotPathsAreDiagonalWalksBetweenSlotCells() throws Exception {
        // transitionTable is a private static field, read here by reflection. It is indexed [from
        // slot][to slot] and holds a path of {x, y} points.
        Field f = BattleScreen.class.getDeclaredField("transitionTable");
        f.setAccessible(true);
        int[][][][] table = (int[][][][]) f.get(null);
        int[][] slot = new int[10][];
        for (int b = 1; b <= 9; b++) {
            // A slot's cell is the last point of any path ending there. Paths from slot 1 are
            // used, except for slot 1 itself, whose path from 1 is null.
            int[][] p = table[b == 1 ? 2 : 1][b];
            slot[b] = p[p.length - 1];
        }
        for (String side : new String[] {"side0", "side1"}) {
            List<String> lines = Files.readAllLines(Paths.get("data/maps/" + side + ".txt"), StandardCharsets.UTF_8);
            // The floor rows are the lines between "ground" and "end". A '.' is walkable.
            List<String> ground = new ArrayList<String>(lines.subList(lines.indexOf("ground") + 1, lines.indexOf("end")));
            for (String line : lines) {
                if (line.startsWith("sprite waiter ")) {
                    String[] w = line.trim().split("\\s+");
                    // The waiter's line carries its start cell in fields 3 and 4, and it must be
                    // the counter's cell, slot 9.
                    assertEquals(side, slot[9][0] + "," + slot[9][1], w[3] + "," + w[4]);
                }
            }
            for (int a = 1; a <= 9; a++) {
                for (int b = 1; b <= 9; b++) {
                    int[][] path = table[a][b];
                    // Only a slot to itself has no path.
                    assertEquals(a + "->" + b, a == b, path == null);
                    if (path == null) {
                        continue;
                    }
                    int x = slot[a][0], y = slot[a][1];
                    for (int[] p : path) {
                        // The step goes right when the point lies to the right and up when it lies
                        // above. A point that is not exactly one diagonal away fails the next
                        // assert.
                        int next = MapView.diagonalCell(x, y, x < p[0], y > p[1]);
                        x = next >> 16;
                        y = next & 0xFFFF;
                        assertEquals(a + "->" + b, p[0] + "," + p[1], x + "," + y);
                        // The bounds checks come first, so a row too short or a y past the last
                        // row counts as off the floor rather than throwing.
                        assertTrue(side + " " + a + "->" + b + " off the floor at " + x + "," + y,
                                y < ground.size() && x < ground.get(y).length() && ground.get(y).charAt(x) == '.');
                    }
                    // The last point must be b's own cell, so a path that stops short fails here.
                    assertEquals(a + "->" + b, slot[b][0] + "," + slot[b][1], x + "," + y);
                }
            }
        }
    }
}
