/*
 * Helpers that place offline area files in external storage for the tests. areaFile builds the
 * path in the vector map folder from a name and the manager's file extension. makeArea writes a
 * SQLite file with a tiles table holding one tile and an offline_area_metadata table describing
 * the area.
 */
package ca.lantebex.way.whereareyou;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Offline areas in external storage for the offline area and tile handler tests. */
final class OfflineTestSupport {

    /**
     * Only static helpers, so no instances are made.
     */
    private OfflineTestSupport() {
    }

    /**
     * Tests and tearDown both use this path to find, check and delete areas by name.
     */
    static File areaFile(String name) {
        return new File(OfflineMapManager.getMapFile("peldelia_vector"), name + OfflineMapManager.fileExtension);
    }

    /** A complete area of one vector tile, 10/302/366 = "area tile", as a finished download leaves it in external storage. */
    static File makeArea(String name) {
        File file = areaFile(name);
        // The folder is created first, because openOrCreateDatabase does not create missing parent
        // directories.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // CREATE TABLE fails if the file already holds these tables, so each name must be new or
        // deleted first.
        db.execSQL("CREATE TABLE tiles (zoom INTEGER , x INTEGER, y INTEGER, tile BLOB, date INTEGER, PRIMARY KEY (zoom, x, y))");
        db.execSQL("CREATE TABLE offline_area_metadata (tileSource TEXT , topLeftLng INTEGER, topLeftLat INTEGER, bottomRightLng INTEGER,"
                + " bottomRightLat INTEGER, zoom INTEGER, zoomMin INTEGER, zoomMax INTEGER,  totalTileCount INTEGER)");
        // Bounds are degrees scaled by 1e6, so -73569000 is -73.569 and 45503500 is 45.5035, with
        // zoom 10 for view, minimum and maximum, and a total of 1 tile.
        db.execSQL("INSERT INTO offline_area_metadata VALUES ('peldelia_vector', -73569000, 45503500, -73567000, 45502500, 10, 10, 10, 1)");
        ContentValues tile = new ContentValues();
        tile.put("zoom", 10);
        tile.put("x", 302);
        tile.put("y", 366);
        // The tile payload is the UTF-8 bytes of "area tile", so a test can recognize this tile
        // when it is served.
        tile.put("tile", "area tile".getBytes(StandardCharsets.UTF_8));
        tile.put("date", 1L);
        db.insert("tiles", null, tile);
        db.close();
        return file;
    }
}
