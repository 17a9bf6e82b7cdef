/*
 * Caches map tiles as blobs in a SQLite table keyed by zoom, x and y, with a date column used to
 * evict the oldest rows once the table holds more than maxTiles. The public constructor opens or
 * creates the file and creates the table for a new file, while the protected one leaves database
 * unset until a subclass calls openDatabase.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;

public class TileDatabase {

    private SQLiteDatabase database;

    /**
     * Eviction threshold: after eviction and the insert, the table holds at most 501 rows.
     */
    private final int maxTiles = 500;
    private static final String[] tileColumn = { "tile" };
    private static final String[] queryColumns = { "zoom", "x", "y", "date" };

    protected TileDatabase() {

    }

    public TileDatabase(File dbDir, String dbFilename) {
        File dbFile = new File(dbDir, dbFilename);
        // Checked before opening, because CREATE_IF_NECESSARY makes the file exist afterwards.
        boolean createDb = !dbFile.exists();

        openDatabase(dbFile);

        // create the tiles table for a new database file
        if (createDb) {
            try {
                database.execSQL("CREATE TABLE tiles (zoom INTEGER , x INTEGER, y INTEGER, tile BLOB, date INTEGER, PRIMARY KEY (zoom, x, y));");
            } catch (Throwable e) {
                // A failed CREATE is only printed, leaving the file without the table.
                e.printStackTrace();
            }
        }
    }

    protected void openDatabase(File dbFile) {
        // NO_LOCALIZED_COLLATORS skips Android's localized collation setup for this connection.
        database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public byte[] getTile(int zoom, int x, int y) {

        String[] selectionArgs = new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(y) };
        // The primary key allows at most one row per coordinate.
        Cursor c = database.query("tiles", tileColumn, "zoom=? and x=? and y=?", selectionArgs, null, null, null);
        try {
            if (c.getCount() > 0) {
                c.moveToNext();
                try {
                    return c.getBlob(0);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
            // No row, or an unreadable blob, yields null.
            return null;
        } finally {
            c.close();
        }
    }

    public synchronized void saveTile(int zoom, int x, int y, byte[] tileBytes, long modifiedTime) {

        try {

            long rows = DatabaseUtils.queryNumEntries(database, "tiles");

            // remove the oldest tiles beyond the cache limit
            if (rows > maxTiles) {
                Cursor c = database.query("tiles", queryColumns, null, null, null, null, "date ASC");
                try {
                    ArrayList<String[]> tiles2remove = new ArrayList<String[]>();
                    while (c.moveToNext()) {
                        String z = String.valueOf(c.getInt(0));
                        String tileX = String.valueOf(c.getInt(1));
                        String tileY = String.valueOf(c.getInt(2));
                        tiles2remove.add(new String[] { z, tileX, tileY });
                    }
                    // Rows were read oldest first, so deleting the first size minus maxTiles
                    // removes the oldest; for example, 503 rows deletes 3, leaving 500 before the
                    // insert.
                    for (int i = 0; i < tiles2remove.size() - maxTiles; i++) {
                        String[] rmTileProps = tiles2remove.get(i);
                        database.delete("tiles", "zoom=? and x=? and y=?", rmTileProps);
                        Log.i("WhereAreYou", "WAYHttpHandler Tile deleted from cache: " + rmTileProps[0] + "/" + rmTileProps[1] + "/" + rmTileProps[2]);
                    }
                } finally {
                    c.close();
                }
            }

            // Insert it
            ContentValues cv = new ContentValues();
            cv.put("zoom", zoom);
            cv.put("x", x);
            cv.put("y", y);
            cv.put("tile", tileBytes);
            cv.put("date", modifiedTime);

            String[] whereArgs = { String.valueOf(zoom), String.valueOf(x), String.valueOf(y) };
            // Deleting first lets the insert replace an existing tile at the same key, which the
            // primary key would otherwise reject.
            database.delete("tiles", "zoom=? and x=? and y=?", whereArgs);
            database.insert("tiles", null, cv);

            Log.d("WhereAreYou", "4 WAYHttpHandler SAVE TILE " + zoom + "/" + x + "/" + y + " END");

        } catch (Throwable e) {
            // Any failure is logged and swallowed, and the tile is simply not cached.
            Log.e("WhereAreYou", "4 WAYHttpHandler Error in saveTile.", e);
        }
    }
}
