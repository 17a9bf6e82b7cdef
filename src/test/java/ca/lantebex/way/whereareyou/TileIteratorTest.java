/*
 * Checks the offline-map tile iterators and area metadata against one small box in Montreal. A
 * walk calls next() until it returns false and records each position as zoom/x/y. checkWalk then
 * compares the walk's length with countTiles(). It also checks that reset(), then advance(n), then
 * next() lands on the walk's nth tile. The metadata test reuses the same walk, so containsTile is
 * checked against exactly the tiles the region iterator visits.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager.MapSource;
import ca.lantebex.way.whereareyou.offlinemaps.TileIterator;
import ca.lantebex.way.whereareyou.offlinemaps.TileRegionIterator;
import ca.lantebex.way.whereareyou.offlinemaps.ZoomLevelIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileIteratorTest {

    // Two by two tiles at zoom 16; narrower zooms are widened by one tile on each side.
    private static final BoundingBoxE6 BOX = new BoundingBoxE6(45.5030, -73.5680, 45.5010, -73.5700);

    /** Region and whole-world iterators visit as many tiles as they count, zoom by zoom in rows; reset and advance resume that order. */
    @Test
    public void iteratorsVisitTheTilesTheyCountInOrder() {
        AppTestSupport.setUpPhone();
        List<String> region = checkWalk(new TileRegionIterator(BOX, 16, 5, 16), 20);
        // Zooms 5 to 15 each give the widened 3 by 3 block, and zoom 16 gives 2 by 2, so the total
        // is 11 × 9 + 4 = 103.
        assertEquals(103, region.size());
        // Positions run along a row with x rising before y moves down: x goes 8, 9, 10 at y 10
        // before the walk reaches y 11.
        assertEquals("[5/8/10, 5/9/10, 5/10/10, 5/8/11]", region.subList(0, 4).toString());
        // Index 9 is the first tile of zoom 6, right after zoom 5's nine tiles.
        assertEquals("6/17/21", region.get(9));
        // The last tile is the bottom-right corner of the 2 by 2 block at zoom 16.
        assertEquals("16/19375/23445", region.get(102));
        List<String> world = checkWalk(new ZoomLevelIterator(2), 6);
        // Zooms 0 to 2 hold 1 + 4 + 16 = 21 tiles.
        assertEquals(21, world.size());
        assertEquals("[0/0/0, 1/0/0, 1/1/0, 1/0/1, 1/1/1, 2/0/0]", world.subList(0, 6).toString());

        BoundingBoxE6 wide = new BoundingBoxE6(80.0, 180.0, -60.0, -180.0);
        // This count is above the int maximum of 2147483647, so countTiles must return a long.
        assertEquals(3420876480L, new TileRegionIterator(wide, 2, 5, 16).countTiles());
    }

    /** An area serves exactly the tiles its download visits, per zoom within its zoom range; whole-world metadata serves every zoom up to its maximum. */
    @Test
    public void areaMetadataContainsTheDownloadedTilesOnly() {
        Application app = AppTestSupport.setUpPhone();
        OfflineArea area = new OfflineArea(app, MapSource.peldelia_vector, "t3 Bounds");
        OfflineArea.AreaMetadata metadata = area.new AreaMetadata(MapSource.peldelia_vector,
                -73570000, 45503000, -73568000, 45501000, 16, 5, 16, 103);
        for (String tile : walk(new TileRegionIterator(BOX, 16, 5, 16))) {
            String[] zxy = tile.split("/");
            assertTrue(tile, metadata.containsTile(Integer.parseInt(zxy[0]), Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2])));
        }
        // Each probe lies just outside the walked set: one column left or right, one row above or
        // below, the next x at zoom 16, zoom 4 below the range, and zoom 17 above it.
        for (int[] t : new int[][]{{5, 7, 10}, {5, 11, 10}, {5, 8, 9}, {5, 8, 13}, {16, 19376, 23445}, {4, 4, 5}, {17, 38750, 46890}}) {
            assertFalse(Arrays.toString(t), metadata.containsTile(t[0], t[1], t[2]));
        }

        OfflineArea.AreaMetadata world = area.new AreaMetadata(MapSource.peldelia_vector,
                -180000000, 90000000, 180000000, -90000000, 0, 0, 3, 85);
        // Tile 3/7/7 is the bottom-right corner of zoom 3, and zoom 4 lies past the maximum.
        assertTrue(world.containsTile(3, 7, 7));
        assertFalse(world.containsTile(4, 0, 0));
    }

    private static List<String> checkWalk(TileIterator iterator, int advance) {
        List<String> tiles = walk(iterator);
        assertEquals(iterator.countTiles(), tiles.size());
        iterator.reset();
        // advance(n) skips n tiles, so the following next() yields index n of the walk.
        assertTrue(iterator.advance(advance));
        assertTrue(iterator.next());
        assertEquals(tiles.get(advance), tile(iterator));
        return tiles;
    }

    private static List<String> walk(TileIterator iterator) {
        List<String> tiles = new ArrayList<>();
        while (iterator.next()) {
            tiles.add(tile(iterator));
        }
        return tiles;
    }

    private static String tile(TileIterator iterator) {
        return iterator.getZoom() + "/" + iterator.getTileX() + "/" + iterator.getTileY();
    }
}
