/*
 * Stores one named offline map area as an SQLite file in its map source's directory. The file
 * holds a tiles table keyed by zoom, x and y, and a one-row metadata table with the area's bounds,
 * zooms and tile total. TileDatabase opens the file lazily and runs its queries under one lock,
 * and getTile reads through it only for tiles the metadata covers. startDownload or resumeDownload
 * builds a MapDownloader that runs on the thread pool. It walks a tile iterator, reserves tiles
 * from PurchasedTilePacks, fetches missing ones over HTTP, saves them and reports to listeners.
 * The downloader field blocks a second download until run clears it.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager.MapSource;

import com.google.firebase.crash.FirebaseCrash;
import com.splunk.mint.Mint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class OfflineArea {
    private static final String LOGTAG = "WhereAreYou";

    private Context appContext = null;

    /**
     * Each started downloader runs as one task on this pool, off the caller's thread; a cached
     * pool creates a thread when no idle one is free.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private TileDatabase tileDb = new TileDatabase();

    private String name;

    private MapSource tileSource;

    private Vector<OfflineAreaListener> listeners;

    /**
     * Set to true and back to false only inside MapDownloader.run, on the pool thread; deleteFiles
     * does nothing while it is true.
     */
    private boolean downloading = false;

    /**
     * Set by startDownload or resumeDownload, and cleared by run through clearDownloader after
     * listeners hear onFinish. While it is non-null, further start and resume calls are ignored.
     */
    MapDownloader downloader = null;

    public OfflineArea(Context appContext, MapSource tileSource, String name) {
        this.appContext = appContext.getApplicationContext();
        this.tileSource = tileSource;
        this.name = name;
    }

    public MapSource getTileSource() {
        return this.tileSource;
    }

    public String getName() {
        return this.name;
    }

    public long getFileSize() {
        File d = OfflineMapManager.getMapFile(tileSource.name());
        // Builds the same path that TileDatabase.open uses. File.length gives 0 when the file does
        // not exist yet.
        File f = new File(d, this.name.concat(OfflineMapManager.fileExtension));
        return f.length();
    }

    public long getFileSizeMb() {
        // Whole megabytes, rounded down by integer division: a 2,000,000-byte file gives 1953 KB
        // and then 1 MB.
        return getFileSize() / 1024 / 1024;
    }

    /**
     * Returns null when the area has no metadata, does not cover the tile or no row was saved for
     * it.
     */
    public byte[] getTile(int zoom, int x, int y) {
        // MyMath.mod keeps x in 0..2^zoom-1, so at zoom 2 x=5 becomes 1 and x=-1 becomes 3.
        // saveTile uses the same wrapping when storing.
        int wrappedX = org.osmdroid.util.MyMath.mod(x, 1 << zoom); // wrap if x is bigger than map size
        AreaMetadata metadata = tileDb.loadMetadata();
        // The coverage test gets x as the caller passed it. Only the database lookup uses
        // wrappedX, and y is passed through unchanged.
        if (metadata != null && metadata.containsTile(zoom, x, y)) {
            return tileDb.loadTile(zoom, wrappedX, y);
        } else {
            return null;
        }
    }

    /**
     * Inside the MapDownloader constructor, on the calling thread and before the task is queued,
     * degrees are turned into micro-degrees, the tile count is computed and the metadata is saved.
     */
    public void startDownload(MapSource tileSource, double topLeftLongitude, double topLeftLatitude, double bottomRightLongitude, double bottomRightLatitude,
                              int zoomLevel, int zoomMin, int zoomMax) {
        // Any existing downloader, even a cancelled one that is still finishing, makes this call
        // drop its arguments rather than replace or merge them.
        if (this.downloader != null) {
            //already downloader, ignore
        } else {
            this.downloader = new MapDownloader(tileSource, topLeftLongitude, topLeftLatitude, bottomRightLongitude, bottomRightLatitude, zoomLevel, zoomMin, zoomMax);
            executor.execute(downloader);
        }
    }

    public void startDownload(MapSource tileSource, int zoomMax) {
        if (this.downloader == null) {
            this.downloader = new MapDownloader(tileSource, new ZoomLevelIterator(zoomMax));
            executor.execute(downloader);
        } else {
            //already downloader, ignore
        }
    }

    /**
     * Only sets the flag and drops the connection. The downloader field stays set until run exits,
     * so a start or resume issued right after stopping is still ignored.
     */
    public void stopDownload() {
        if (this.downloader != null) {
            this.downloader.cancel();
        }
    }

    public void resumeDownload() {
        if (this.downloader == null) {
            //Resume Downloader will pick up where this left off.
            AreaMetadata metadata = tileDb.loadMetadata();
            if (metadata != null) {
                downloader = new MapDownloader(metadata);
                executor.execute(downloader);
            }
        } else {
            //already downloading, ignore
        }
    }

    public void deleteFiles() {
        // Removes the area's database and the SQLite rollback journal, which is kept beside it
        // under the same name with -journal appended.
        if (!this.downloading) {
            File d = OfflineMapManager.getMapFile(tileSource.name());
            if (d.exists()) {
                File f = new File(d, this.name.concat(OfflineMapManager.fileExtension));
                if (f.exists()) {
                    f.delete();
                }
                f = new File(d, this.name.concat(OfflineMapManager.fileExtension + "-journal"));
                if (f.exists()) {
                    f.delete();
                }
            }
        } else {
            //Cant delete while downloading
        }
    }

    public AreaMetadata getMetadata() {
        return tileDb.loadMetadata();
    }

    public long getTileCount() {
        return tileDb.getTileCount();
    }

    public int getPercentComplete() { return tileDb.getPercentComplete(); }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isComplete() {
        // Compares the saved rows with the stored total, so an area with no metadata yet throws
        // NullPointerException here instead of returning false.
        return tileDb.getTileCount() >= tileDb.loadMetadata().totalTileCount;
    }


    class TileDatabase {

        final String tilesTable = "tiles";

        final String metadataTable = "offline_area_metadata";

        private SQLiteDatabase database = null;

        final String tileWhereClause = "zoom=? and x=? and y=?";
        final String[] tileColumns = new String[]{"tile"};

        final int baseZoom = 0;

        /**
         * Held by open and by every query, so the downloader thread and readers never use the
         * connection at once. The other methods call open with the lock already held, which works
         * because Java monitors are reentrant.
         */
        private final Object lock;
        { lock = new Object();}

        /**
         * Set by saveMetadata or by the first loadMetadata that finds a row, and from then on
         * returned without a query. A missing table or row leaves it null, so the next call
         * queries again.
         */
        private AreaMetadata cachedMetadata = null;

        public void open() {
            synchronized (lock) {
                File d = OfflineMapManager.getMapFile(tileSource.name());
                if (!d.exists()) {
                    d.mkdirs();
                }
                File f = new File(d, OfflineArea.this.name.concat(OfflineMapManager.fileExtension));
                // Existence is checked before openDatabase because CREATE_IF_NECESSARY creates the
                // file. Only a brand-new file gets the tiles table.
                boolean exist = f.exists();
                long start = System.currentTimeMillis();
                database = SQLiteDatabase.openDatabase(f.toString(), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Log.d(LOGTAG, "OfflineAreaDB openOrCreateDatabase() took " + (System.currentTimeMillis() - start) + " ms");
                if (!exist) {
                    try {
                        String sql = "CREATE TABLE tiles (zoom INTEGER , x INTEGER, y INTEGER, tile BLOB, date INTEGER, PRIMARY KEY (zoom, x, y));";
                        database.execSQL(sql);
                    } catch (Throwable t) {
                        // A failed create is only printed; the sqlite_master check below then
                        // reports the missing table to Firebase.
                        t.printStackTrace();
                    }
                }

                if (!database.isOpen()) {
                    try {
                        // The exception is thrown and caught at once only to hand Mint a stack
                        // trace. open then continues with the same connection.
                        throw new Exception("Error opening database for area" + OfflineArea.this.name);
                    } catch (Exception ex) {
                        Mint.logException(ex);
                    }
                }

                //table check
                try {
                    // sqlite_master lists the schema's tables, so zero rows here means the tiles
                    // table is missing. That is reported rather than thrown, and later tile
                    // queries then fail.
                    Cursor cursor =
                            database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tilesTable + "'", null);
                    try {
                        if (cursor.getCount() == 0) {
                            throw new Exception("Error with sqlite database: table " + this.tilesTable + "does not exist.");
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (Exception ex) {
                    FirebaseCrash.report(ex);
                }
            }
        }

        /**
         * Any existing row is deleted before the insert so the primary key is not violated.
         * Storage errors are logged and rethrown, so the caller does not count a failed save.
         */
        public void saveTile(int zoom, int x, int y, byte[] tileData) {
            synchronized (lock) {
                if (database == null) {
                    open();
                }
                // size is 2^zoom tiles per axis. At zoom 3, x=9 and y=-1 are stored as x=1 and
                // y=7, so every stored key lies inside the grid.
                int size = 1 << zoom;
                int wrappedX = org.osmdroid.util.MyMath.mod(x, size);
                int wrappedY = org.osmdroid.util.MyMath.mod(y, size);
                try {
                    ContentValues values = new ContentValues();
                    values.put("zoom", zoom);
                    values.put("x", wrappedX);
                    values.put("y", wrappedY);
                    values.put("tile", tileData);
                    values.put("date", System.currentTimeMillis());
                    // The delete and the insert run under the same lock as the readers, so no
                    // loadTile or hasTile call sees the gap between them.
                    database
                            .delete(
                                    tilesTable,
                                    "zoom=? and x=? and y=?",
                                    new String[]{String.valueOf(zoom),
                                            String.valueOf(wrappedX), String.valueOf(wrappedY)});//$NON-NLS-1$
                    database.insertOrThrow(OfflineArea.this.tileDb.tilesTable, null, values);
                } catch (Throwable e) {
                    Log.e(LOGTAG, "OfflineArea.saveTile: Unable to store tile " + OfflineArea.this.tileSource.name() + " " + zoom + "/" + x + "/" + y, e);
                    throw e;
                }
            }
        }

        public byte[] loadTile(int zoom, int x, int y) {
            synchronized (lock) {
                if (database == null) {
                    open();
                }
                byte[] result = null;
                // Keys are bound as strings, and the columns' INTEGER affinity makes SQLite
                // compare them as numbers. Nothing is wrapped here, so callers must pass stored
                // coordinates, as getTile does for x.
                String[] wherearg = new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(y)};
                long start = System.currentTimeMillis();
                Cursor cursor = database.query(OfflineArea.this.tileDb.tilesTable, OfflineArea.this.tileDb.tileColumns, OfflineArea.this.tileDb.tileWhereClause, wherearg, null, null, null);
                Log.d(LOGTAG, "OfflineAreaDB getTile:db.query took " + (System.currentTimeMillis() - start) + " ms");
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    start = System.currentTimeMillis();
                    result = cursor.getBlob(0);
                    Log.d(LOGTAG, "OfflineAreaDB getTile:cursor.getBlob() took " + (System.currentTimeMillis() - start) + " ms");
                }
                cursor.close();
                return result;
            }
        }

        /**
         * Runs the same query as loadTile but only counts rows, without wrapping. run calls it
         * with iterator coordinates to skip tiles that are already saved.
         */
        public boolean hasTile(int zoom, int x, int y) {
            boolean result = false;
            synchronized (lock) {
                if (database == null) {
                    open();
                }
                String[] wherearg = new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(y)};
                Cursor cursor = database.query(OfflineArea.this.tileDb.tilesTable, OfflineArea.this.tileDb.tileColumns, OfflineArea.this.tileDb.tileWhereClause, wherearg, null, null, null);
                try {
                    result = (cursor.getCount() > 0);
                } catch (SQLiteDiskIOException ex) {
                    Log.e(LOGTAG, "OfflineArea DB tileExists SQLiteDiskIOException.", ex);
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        public void saveMetadata(AreaMetadata metadata) {
            // The cache is replaced first, outside the lock, so loadMetadata returns this object
            // from now on whatever happens to the write below.
            cachedMetadata = metadata;
            synchronized (lock) {
                if (database == null) {
                    open();
                }

                // A table left by an earlier download is kept, and its row replaced by this one.
                String sql = "CREATE TABLE IF NOT EXISTS offline_area_metadata (tileSource TEXT , topLeftLng INTEGER, topLeftLat INTEGER, bottomRightLng INTEGER, bottomRightLat INTEGER, zoom INTEGER, zoomMin INTEGER, zoomMax INTEGER,  totalTileCount INTEGER);";
                database.execSQL(sql);
                database.delete("offline_area_metadata", null, null);
                ContentValues values = new ContentValues();
                values.put("tileSource", metadata.tileSource.name());
                values.put("topLeftLng", metadata.topLeftLng);
                values.put("topLeftLat", metadata.topLeftLat);
                values.put("bottomRightLng", metadata.bottomRightLng);
                values.put("bottomRightLat", metadata.bottomRightLat);
                values.put("zoom", metadata.zoom);
                values.put("zoomMin", metadata.zoomMin);
                values.put("zoomMax", metadata.zoomMax);
                values.put("totalTileCount", metadata.totalTileCount);
                database.insert("offline_area_metadata", null, values);
            }
        }


        public AreaMetadata loadMetadata() {
            if (cachedMetadata == null) {
                synchronized (lock) {
                    if (database == null) {
                        open();
                    }
                    String[] columns = new String[]{"tileSource", "topLeftLng", "topLeftLat", "bottomRightLng", "bottomRightLat", "zoom", "zoomMin", "zoomMax", "totalTileCount"};
                    Cursor cursor;
                    try {
                        cursor = database.query(OfflineArea.this.tileDb.metadataTable, columns, null, null, null, null, null);
                    } catch (SQLiteException e) {
                        // No download was ever started, so the metadata table does not exist yet.
                        return null;
                    }
                    int count = cursor.getCount();
                    if (count > 0) {
                        cursor.moveToNext();
                        // Column indexes follow the columns array above. MapSource.valueOf throws
                        // IllegalArgumentException if the stored name is not one of its constants.
                        cachedMetadata = new OfflineArea.AreaMetadata(MapSource.valueOf(cursor.getString(0)),
                                cursor.getInt(1),
                                cursor.getInt(2),
                                cursor.getInt(3),
                                cursor.getInt(4),
                                cursor.getInt(5),
                                cursor.getInt(6),
                                cursor.getInt(7),
                                cursor.getInt(8));
                    }
                    cursor.close();
                }
            }
            return cachedMetadata;
        }

        public long getTileCount() {
            synchronized (lock) {
                if (database == null) {
                    open();
                }
                return DatabaseUtils.queryNumEntries(database, tilesTable);
            }
        }

        public int getPercentComplete() {
            long saved = tileDb.getTileCount();
            long total = loadMetadata().totalTileCount;
            // The percentage is rounded down: 1,234 of 5,000 gives 123400 / 5000 = 24. A zero
            // total throws ArithmeticException, and missing metadata throws NullPointerException.
            return (int) (saved * 100 / total);
        }


    }

    /**
     * One download pass over an area, run once on the executor. The region and whole-world
     * constructors compute the total and save fresh metadata on the caller's thread. The metadata
     * constructor resumes from what was saved.
     */
    public class MapDownloader implements Runnable {

        /**
         * Filled by the application component at the start of each constructor. run reserves,
         * consumes and releases tiles through it and calls savePacks when the loop ends.
         */
        @Inject
        PurchasedTilePacks session;

        private HttpURLConnection connection;

        /**
         * Written by cancel on the caller's thread and read by run's loop on the pool thread,
         * hence volatile. The loop checks it at the start of each pass.
         */
        volatile boolean cancelled = false;
        /**
         * Tiles saved so far, seeded from the row count when resuming; downloadTile increments it
         * only after a successful save.
         */
        long downloadedCount = 0;
        int errorCount = 0;

        int consecutiveErrors = 0;

        TileIterator iterator;
        long totalTiles;

        int zoomMin;
        int zoomMax;
        int zoomStart;

        private long lastProgressTime = 0;

        private MapSource tileSource;

        /**
         * With 500 of 2,000 tiles saved, advance skips the first 500 positions. run still checks
         * hasTile at each position and restarts from the first one if tiles are missing at the
         * end.
         */
        private MapDownloader(OfflineArea.AreaMetadata metadata) {
            WAYApplication.getComponent().inject(this);
            this.setUp(metadata.tileSource, metadata.topLeftLng, metadata.topLeftLat, metadata.bottomRightLng, metadata.bottomRightLat, metadata.zoom, metadata.zoomMin, metadata.zoomMax);
            downloadedCount = tileDb.getTileCount();
            // When every tile is already saved, no advance is made. run then walks all positions,
            // finds each one stored and ends when the iterator runs out.
            if (downloadedCount < totalTiles) {
                iterator.advance(downloadedCount);
            }
        }

        private MapDownloader(MapSource tileSource, double topLeftLongitude, double topLeftLatitude, double bottomRightLongitude, double bottomRightLatitude,
                              int zoomLevel, int zoomMin, int zoomMax) {
            WAYApplication.getComponent().inject(this);
            // Degrees become integer micro-degrees, truncated toward zero: 45.1234567 gives
            // 45123456.
            int microDegreeScale = (int) 1E6;
            int topLeftLng = (int) (topLeftLongitude * microDegreeScale);
            int topLeftLat = (int) (topLeftLatitude * microDegreeScale);
            int bottomRightLat = (int) (bottomRightLatitude * microDegreeScale);
            int bottomRightLng = (int) (bottomRightLongitude * microDegreeScale);
            this.setUp(tileSource, topLeftLng, topLeftLat, bottomRightLng, bottomRightLat, zoomLevel, zoomMin, zoomMax);
            OfflineArea.AreaMetadata metadata = new OfflineArea.AreaMetadata(tileSource, topLeftLng, topLeftLat, bottomRightLng, bottomRightLat, zoomLevel, zoomMin, zoomMax, this.totalTiles);
            // Saving here, before the task is queued, is what lets resumeDownload rebuild this
            // download after it stops.
            OfflineArea.this.tileDb.saveMetadata(metadata);
        }

        private MapDownloader(MapSource tileSource, ZoomLevelIterator iterator) {
            WAYApplication.getComponent().inject(this);
            this.tileSource = tileSource;
            this.zoomMin = 0;
            this.zoomMax = iterator.getMaxZoom();
            this.zoomStart = this.zoomMin;
            this.iterator = iterator;
            this.totalTiles = iterator.countTiles();
            int topLeftLng = -180000000;
            int topLeftLat = 90000000;
            int bottomRightLng = 180000000;
            int bottomRightLat = -90000000;
            // Saving zoom 0 with zoomMin 0 makes AreaMetadata.isZeroZoomRange true, so
            // containsTile accepts any x and y up to zoomMax for this area.
            OfflineArea.AreaMetadata metadata = new OfflineArea.AreaMetadata(tileSource, topLeftLng, topLeftLat, bottomRightLng, bottomRightLat, 0, this.zoomStart, this.zoomMax, this.totalTiles);
            OfflineArea.this.tileDb.saveMetadata(metadata);
        }

        private void setUp(MapSource tileSource, int topLeftLng, int topLeftLat, int bottomRightLng, int bottomRightLat,
                           int zoomLevel, int zoomMin, int zoomMax) {
            this.tileSource = tileSource;
            this.zoomMin = zoomMin;
            this.zoomMax = zoomMax;
            this.zoomStart = zoomLevel;
            // osmdroid's BoundingBoxE6 takes north, east, south and west, hence the order
            // topLeftLat, bottomRightLng, bottomRightLat, topLeftLng.
            org.osmdroid.util.BoundingBoxE6 boundingBox = new org.osmdroid.util.BoundingBoxE6(topLeftLat, bottomRightLng, bottomRightLat, topLeftLng);
            this.iterator = new TileRegionIterator(boundingBox, zoomLevel, zoomMin, zoomMax);
            this.totalTiles = iterator.countTiles();
        }

        @Override
        public void run() {
            // Set here on the pool thread, so isDownloading still reads false between
            // startDownload and the moment the task starts.
            OfflineArea.this.downloading = true;
            OfflineArea.this.notifyStarted();
            boolean hasPack = false;
            Log.d("WAY", "OfflineArea.MapDownloaderRunnable download STARTED " + OfflineArea.this.getName());
            OfflineArea.this.notifyProgress(downloadedCount, totalTiles);
            while (!cancelled) {
                // next() returning false means the iterator is exhausted. While tiles are still
                // unsaved, the walk restarts from the first position. The loop then ends through
                // cancel, a refused reservation or 100 consecutive errors.
                if (!iterator.next()) {
                    // start over while tiles are still missing
                    if (downloadedCount < totalTiles) {
                        iterator.reset();
                        continue;
                    }
                    break;
                }
                // A reservation is taken once and held until a download succeeds, so positions
                // already stored and failed attempts do not take new ones.
                if (!hasPack) {
                    hasPack = session.reserveTile();
                }
                if (!hasPack) {
                    // Without a reservation the loop stops. The saved metadata and tiles stay, so
                    // resumeDownload can continue later.
                    break;
                }
                int zoom = iterator.getZoom();
                int x = iterator.getTileX();
                int y = iterator.getTileY();
                if (!tileDb.hasTile(zoom, x, y)) {
                    if (downloadTile(this.tileSource, zoom, x, y)) {
                        session.consumeTile();
                        hasPack = false;
                        consecutiveErrors = 0;
                    } else {
                        errorCount++;
                        consecutiveErrors++;
                        // The counter rises by one per failure and returns to 0 on any success, so
                        // == 100 fires at the hundredth failure in a row. With the sleep below,
                        // that takes at least 100 seconds.
                        if (consecutiveErrors == 100) {
                            Log.d("WAY", "OfflineArea.MapDownloaderRunnable 100 ERRORS STOPPING DOWNLOAD " + OfflineArea.this.getName());
                            break;
                        }
                        //dont want to hammer the site over and over in case of error
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            FirebaseCrash.report(e);
                        }
                    }
                }
                long current = System.currentTimeMillis();
                // The loop sends at most one progress callback per second. The first pass always
                // sends one because lastProgressTime starts at 0.
                if (current - lastProgressTime > 1000) {
                    OfflineArea.this.notifyProgress(downloadedCount, totalTiles);
                    lastProgressTime = current;
                }
            }
            // A reservation still held at exit, for example after cancel or after finding only
            // stored tiles, is handed back.
            if (hasPack) {
                session.releaseTile();
            }
            OfflineArea.this.downloading = false;
            cancelled = false;
            session.savePacks();
            Log.d("WAY", "OfflineArea.MapDownloaderRunnable download ENDED " + OfflineArea.this.getName());
            OfflineArea.this.notifyFinished();
            // The field is cleared only after notifyFinished, so a startDownload or resumeDownload
            // made from onFinish is ignored.
            OfflineArea.this.clearDownloader();
        }

        /**
         * Called by stopDownload from another thread. Besides setting the flag, it disconnects the
         * current request instead of waiting for the request to finish.
         */
        private void cancel() {
            this.cancelled = true;
            if (this.connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Returns true only when the response is 200 and saveTile has stored the tile.
         * Every exception returns false, and downloadedCount grows here rather than in run().
         */
        public boolean downloadTile(MapSource tileSource, int dlZoom, int dlX, int dlY) {
            String url = tileSource.getOfflineTileUrl(dlZoom, dlX, dlY);
            InputStream is = null;
            OutputStream outputStream = null;
            try {
                this.connection = (HttpURLConnection) (new URL(url)).openConnection();
                int status = this.connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is a failure that run
                // counts toward the error limit.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w("WAY", "Problem downloading MapTile: " + url + " HTTP response: " + this.connection.getResponseMessage());
                    return false;
                }
                is = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                outputStream = new BufferedOutputStream(baos, org.osmdroid.tileprovider.util.StreamUtils.IO_BUFFER_SIZE);
                org.osmdroid.tileprovider.util.StreamUtils.copy(is, outputStream);
                outputStream.flush();
                byte[] data = baos.toByteArray();
                tileDb.saveTile(dlZoom, dlX, dlY, data);
                // The tile is counted only after saveTile returns, so a tile whose store threw is
                // neither counted nor reported as true.
                downloadedCount++;
                return true;
            } catch (final UnknownHostException e) {
                Log.w("WAY", "UnknownHostException downloading MapTile: " + url + " : " + e);
                return false;
            } catch (final FileNotFoundException e) {
                Log.w("WAY", "Tile not found: " + url + " : " + e);
                return false;
            } catch (final IOException e) {
                Log.w("WAY", "IOException downloading MapTile: " + url + " : " + e);
                return false;
            } catch (final Throwable e) {
                Log.e("WAY", "Error downloading MapTile: " + url, e);
                return false;
            } finally {
                org.osmdroid.tileprovider.util.StreamUtils.closeStream(is);
                org.osmdroid.tileprovider.util.StreamUtils.closeStream(outputStream);
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
        }


    }

    /**
     * The list is created on the first add. Duplicates are kept, so a listener added twice is
     * called twice per event.
     */
    public void addListener(OfflineAreaListener offlineAreaListener) {
        if (listeners == null) {
            listeners = new Vector<OfflineAreaListener>();
        }
        listeners.addElement(offlineAreaListener);
    }

    public void removeListener(OfflineAreaListener offlineAreaListener) {
        if (listeners != null) {
            // removeElement drops only the first match, so a listener added twice stays registered
            // once.
            listeners.removeElement(offlineAreaListener);
        }
    }

    /**
     * The notify methods are called from the downloader's thread, so listeners must hand off any
     * UI work themselves. Each walks a copy of the list, which the UI thread may change meanwhile.
     */
    public void notifyStarted() {
        if (this.listeners != null) {
            for (OfflineAreaListener l : new Vector<OfflineAreaListener>(this.listeners)) {
                l.onStart(this);
            }
        }
    }

    public void notifyFinished() {
        if (this.listeners != null) {
            for (OfflineAreaListener l : new Vector<OfflineAreaListener>(this.listeners)) {
                l.onFinish(this);
            }
        }
    }

    public void notifyProgress(long downloadedTiles, long totalTiles) {
        if (this.listeners != null) {
            for (OfflineAreaListener l : new Vector<OfflineAreaListener>(this.listeners)) {
                l.onProgress(this, downloadedTiles, totalTiles);
            }
        }
    }

    private void clearDownloader() {
        this.downloader = null;
    }

    public interface OfflineAreaListener {
        public void onStart(OfflineArea offlineArea);

        public void onProgress(OfflineArea offlineArea, long downloadedTiles, long totalTiles);

        public void onFinish(OfflineArea offlineArea);
    }

    /**
     * Holds an area's micro-degree bounds, zoom range and tile total as stored in the metadata
     * table. It also holds per-zoom tile bounds, which containsTile computes on first use.
     */
    public class AreaMetadata {
        public final MapSource tileSource;
        public final int topLeftLng;
        public final int topLeftLat;
        public final int bottomRightLng;
        public final int bottomRightLat;
        public final int zoom;
        public final int zoomMin;
        public final int zoomMax;

        private Point[] topLeftTiles;
        private Point[] bottomRightTiles;
        public final long totalTileCount;

        public AreaMetadata(MapSource tileSource, int topLeftLng, int topLeftLat, int bottomRightLng, int bottomRightLat, int zoom, int zoomMin, int zoomMax, long totalTileCount) {
            this.tileSource = tileSource;
            this.topLeftLng = topLeftLng;
            this.topLeftLat = topLeftLat;
            this.bottomRightLng = bottomRightLng;
            this.bottomRightLat = bottomRightLat;
            this.zoom = zoom;
            this.zoomMin = zoomMin;
            this.zoomMax = zoomMax;
            this.totalTileCount = totalTileCount;
        }


        public boolean containsTile(int zoom, int x, int y) {
            boolean result = true;
            if (isZeroZoomRange()) {
                result = zoom <= this.zoomMax;
                if (result) {
                    Log.d(LOGTAG, "OfflineArea DB isTileInArea " + OfflineArea.this.name + " THIS SHOULD NOT HAPPEN IN RELEASE!");
                }
                return result;
            } else {
                // Computed once per instance. Because loadMetadata caches the instance, getTile
                // pays this cost only on its first call.
                if (this.topLeftTiles == null) {
                    computeTileBounds();
                }
                try {
                    // Bounds are inclusive. A zoom below zoomMin hits a null entry, and one above
                    // zoomMax falls outside the array; both throw into the catch and give false.
                    // For example, with zoomMin 5, zoom 3 is not contained.
                    boolean xInRange = x >= this.topLeftTiles[zoom].x && x <= this.bottomRightTiles[zoom].x;
                    boolean yInRange = y >= this.topLeftTiles[zoom].y && y <= this.bottomRightTiles[zoom].y;
                    result = yInRange && xInRange;
                } catch (Exception e) {
                    Log.e(LOGTAG, e.getStackTrace().toString());
                    result = false;
                }
                Log.d(LOGTAG, "OfflineArea DB isTileInArea " + OfflineArea.this.name + ": " + result);
                return result;
            }
        }

        private boolean isZeroZoomRange() {
            if (this.zoomMin == 0 && this.zoom == 0) {
                return true;
            } else {
                return false;
            }
        }

        private void computeTileBounds() {
            org.osmdroid.util.BoundingBoxE6 boundingBox = new org.osmdroid.util.BoundingBoxE6(this.topLeftLat, this.bottomRightLng, this.bottomRightLat, this.topLeftLng);
            // Built with the same arguments as setUp's iterator, so the bounds match the tiles the
            // download walks at each zoom.
            TileRegionIterator iterator = new TileRegionIterator(boundingBox, this.zoom, this.zoomMin, this.zoomMax);
            this.topLeftTiles = new Point[this.zoomMax + 1];
            this.bottomRightTiles = new Point[this.zoomMax + 1];
            for (int i = this.zoomMin; i <= this.zoomMax; i++) {
                iterator.setZoom(i);
                this.topLeftTiles[i] = iterator.getStartPoint();
                this.bottomRightTiles[i] = iterator.getEndPoint();
            }
        }
    }

}
