/*
 * Stands between the map renderer and the network: URLs that MapSource.fromUrl recognises become
 * TileRequest jobs on a pool of nine threads, and all other URLs go to the base HttpHandler. A job
 * looks for the tile in the bundled base map, the offline map store or a per-source cache
 * database, or else downloads it. It then answers the renderer's callback with a synthesized 200
 * response and saves downloaded tiles to the cache. The shared requestQueue lets onCancel find a
 * pending job by URL, and jobs drop their entry when they end. When the host cannot be resolved,
 * raster requests are answered with the base tile 0/0/0.
 */
package ca.lantebex.way.whereareyou.maps;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager.MapSource;
import ca.lantebex.way.whereareyou.offlinemaps.TileDatabase;
import ca.lantebex.way.whereareyou.offlinemaps.TileDatabaseFromAssets;
import ca.lantebex.way.whereareyou.util.PermissionChecker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.peldelia.tangram.HttpHandler;

import org.osmdroid.tileprovider.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Intercept HTTP requests and cache tiles for offline use
 */
public class TileHttpHandler extends HttpHandler {
    /**
     * Both locks are static, so creating a database is serialized across every handler, though
     * each handler keeps its own database maps.
     */
    private static final Object tileDbLock = new Object();
    private static final Object baseTileDbLock = new Object();
    /**
     * Static and keyed by URL, so it is shared by all handlers, and synchronized, as the pool's
     * threads remove entries while the renderer's thread adds them. A second request for the same
     * URL replaces the first entry, and onCancel then reaches only the newer request.
     */
    private static Hashtable<String, TileRequest> requestQueue = new Hashtable<>();
    /**
     * Offline map store, consulted only for zooms above the source's max zoom and only with
     * storage permission.
     */
    OfflineMapManager tileStore;



    private final String baseMapFileName = "base_map.sqlite";
    /**
     * One base-map database per MapSource, opened lazily from the asset file above by
     * getBaseTileDb under baseTileDbLock.
     */
    private Hashtable<MapSource, TileDatabaseFromAssets> baseTileDbs = new Hashtable<>();
    /**
     * One cache database per MapSource, opened lazily by getTileDb under tileDbLock;
     * loadOfflineTile reads it and run writes downloaded tiles to it.
     */
    private Hashtable<MapSource, TileDatabase> tileDbs = new Hashtable<>();
    private Context context;

    private ExecutorService executor;

    public TileHttpHandler(Context context) {
        tileStore = OfflineMapManager.getInstance(context);
        // Nine workers; further requests wait in the executor's queue, where TileRequest.cancel
        // can still drop them before they start.
        executor = Executors.newFixedThreadPool(9);
        WAYApplication.getComponent().inject(this);

        this.context = context;
    }

    /**
     * Handle tiles. Pass all other requests to the Tangram/OkHttp library
     */
    @Override
    public boolean onRequest(final String url, final Callback cb) {
        // The +1 counts the request about to be queued.
        Log.d("WhereAreYou", "000 WAYHttpHandler.onRequest: " + url + " (QUEUE: " + (requestQueue.size() + 1) + ")");
        try {
            MapSource tileType = MapSource.fromUrl(url);
            if (tileType != null) {
                // Building the TileRequest already submits it to the executor; the put makes it
                // reachable from onCancel.
                TileRequest tileRequest = new TileRequest(url, cb, tileType);
                requestQueue.put(url, tileRequest);
            } else {
                super.onRequest(url, cb);
            }
        } catch (Exception e) {
            // A tile URL whose path can't be parsed fails in the TileRequest constructor and is
            // reported here; onRequest returns true on every path.
            FirebaseCrash.report(e);
            Log.e("WhereAreYou", "001 WAYHttpHandler.onRequest: Exception caught. " + e.getMessage());
        }
        return true;
    }

    @Override
    public void onCancel(String url) {
        Log.d("WhereAreYou", "500 WAYHttpHandler onCancel was called." + url + " (QUEUE: " + (requestQueue.size() + 1)  + ")");

        TileRequest request = requestQueue.get(url);
        if (request != null) {
            Log.d("WhereAreYou", "501 WAYHttpHandler onCancel was called." + " OK");
            request.cancel();
        }
        // The base handler is told on every cancel, which covers URLs that were passed to
        // super.onRequest.
        super.onCancel(url);
    }

    /**
     * Processing of tile requests, in a new thread
     */
    private class TileRequest implements Runnable {
        private Callback callback;
        private MapSource tileType;
        private String url;
        private HttpUrl httpUrl;
        private int tileZoom;
        private int tileX;
        private int tileY;
        /**
         * Written by cancel on the caller's thread and read once at the start of run.
         */
        private boolean cancelled = false;
        /**
         * Set by downloadTile so its finally block can disconnect it.
         */
        private HttpURLConnection connection;
        private long startTime;
        /**
         * Result of submitting this job; cancel uses it to drop a job that has not started.
         */
        private Future<?> future;

        private TileRequest(String url, Callback callback, MapSource tileType) {
            this.url = url;
            this.httpUrl = HttpUrl.parse(url);
            this.callback = callback;
            this.tileType = tileType;
            // Path segments 4, 5 and 6 hold zoom, x and y: segments "12", "654", "1583.png" give
            // zoom 12, x 654, y 1583 once the extension is cut at the first '.'. A last segment
            // without '.' makes substring throw, which onRequest catches.
            this.tileZoom = Integer.decode(httpUrl.pathSegments().get(4));
            this.tileX = Integer.decode(httpUrl.pathSegments().get(5));
            // Strip off the file extension
            this.tileY = Integer.decode(httpUrl.pathSegments().get(6).substring(0,httpUrl.pathSegments().get(6).indexOf('.')));

            this.startTime = System.currentTimeMillis();

            // Submitted last, once every field is set, since a pool thread may start run at once.
            future = executor.submit(this);
            Log.d("WhereAreYou", "200 WAYHttpHandler TileRequest CREATED " + " " +  tileKey());
        }

        @Override
        public void run() {
            // Checked once; a cancel arriving after this point does not stop the job.
            if (!cancelled) {
                try {
                    // Stored copies come first, and only a miss reaches the network.
                    byte[] tileData = loadOfflineTile();
                    boolean cached = tileData != null;

                    if (!cached) {
                        FirebaseAnalytics.getInstance(context).logEvent("w_tile_download_" + tileType.getLabel(), null);
                        String requestURL = tileType.getOnlineTileUrl(tileZoom, tileX, tileY);
                        tileData = downloadTile(requestURL);
                        Log.d("WhereAreYou", "300 WAYHttpHandler TileRequest HTTP REQUEST tile " + tileType.getLabel() +  " " + tileKey() +  " (" + elapsedMillis() + " ms)");
                    } else {
                        Log.d("WhereAreYou", "301 WAYHttpHandler TileRequest CACHED tile " + tileType.getLabel() +  " " + tileKey() +  " (" + elapsedMillis() + " ms)");
                    }

                    if (tileData != null) {
                        // Log analytics
                        String mapStyle = PreferenceManager.getDefaultSharedPreferences(context).getString("mapStyle", "BubbleWrap").toLowerCase();
                        // For example, a saved style "BubbleWrap" logs "w_tile_bubblewrap".
                        FirebaseAnalytics.getInstance(context).logEvent("w_tile_" + mapStyle, null);

                        Response response = buildResponse(httpUrl, tileData);
                        // The renderer gets the tile before the cache write, so it does not wait
                        // on the database.
                        callback.onResponse(null, response);

                        if (!cached) {
                            // Only downloaded tiles are written, stamped with the current time, so
                            // a tile read from a store is not written back.
                            getTileDb().saveTile(tileZoom, tileX, tileY, tileData, System.currentTimeMillis());
                        }
                    } else {
                        // Neither stored nor downloaded: the renderer is told, or it waits on the tile.
                        callback.onFailure(null, new IOException("No tile " + tileType.getLabel() + " " + tileKey()));
                    }
                } catch (UnknownHostException e) {
                    FirebaseAnalytics.getInstance(context).logEvent("w_tile_unknown_host", null);
                    Log.e("WhereAreYou", "302 WAYHttpHandler TileRequest UnknownHostException. " + e.getMessage());
                    // Only the raster source gets a fallback. Other sources receive the failure.
                    if (tileType == MapSource.peldelia_raster) {
                        FirebaseAnalytics.getInstance(context).logEvent("w_tile_raster_compensated", null);
                        // No connection, so return the low resolution base tile
                        tileZoom = 0;
                        tileY = 0;
                        tileX = 0;
                        // z, x and y are reset to 0 so the base lookup and the logs use tile
                        // 0/0/0, while the response still carries the original httpUrl the
                        // renderer asked for.
                        try {
                            byte[] tileData = getBaseTileDb().getTile(tileZoom, tileX, tileY);
                            Response response = buildResponse(httpUrl, tileData);
                            callback.onResponse(null, response);
                            Log.d("WhereAreYou", "303 WAYHttpHandler TileRequest no connection, COMPENSATED with Raster x=0,y=0,z=0 " + tileKey() + " (" + elapsedMillis() +  " ms)");
                        } catch (Exception e1) {
                            FirebaseCrash.report(e1);
                            Log.e("WhereAreYou", "304 WAYHttpHandler TileRequest EXCEPTION Raster x=0,y=0,z=0. "+ e1.getClass().toString() + " : " + e1.getMessage());
                        }
                    } else {
                        callback.onFailure(null, e);
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    Log.e("WhereAreYou", "305 WAYHttpHandler TileRequest EXCEPTION. "+ e.getClass().toString() + " : " + e.getMessage());
                }
            } else {
                Log.d("WhereAreYou", "306 WAYHttpHandler TileRequest CANCELLED tile " + tileKey() + " (" + elapsedMillis() +  " ms)");
            }

            // Runs for finished jobs and for jobs that were cancelled after they started, whose
            // entries cancel does not remove.
            requestQueue.remove(url);
            Log.d("WhereAreYou", "307 WAYHttpHandler TileRequest FINISHED tile " + tileKey() + " ( (QUEUE: " +  requestQueue.size() + ")");

        }

        /**
         * Returns null on a non-200 status or on any other Throwable. An unknown host is passed on
         * to run(), which falls back to the base tile for raster requests. The connection is
         * always disconnected.
         */
        byte[] downloadTile(String requestUrl) throws UnknownHostException {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(requestUrl);
                // Kept in the field so the finally block can disconnect it whichever path is
                // taken.
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w("WAY", "Problem downloading MapTile: " + requestUrl
                            + " HTTP response: " + connection.getResponseMessage());
                    return null;
                }
                input = connection.getInputStream();
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

                // The body is read fully into memory; the flush below moves the last buffered
                // bytes into dataStream before toByteArray reads it.
                output = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
                StreamUtils.copy(input, output);

                output.flush();
                return dataStream.toByteArray();
            } catch (final UnknownHostException e) {
                Log.w("WAY", "UnknownHostException downloading MapTile: " + requestUrl + " : " + e);
                throw e;
            } catch (final FileNotFoundException e) {
                Log.w("WAY", "Tile not found: " + requestUrl + " : " + e);
            } catch (final IOException e) {
                Log.w("WAY", "IOException downloading MapTile: " + requestUrl + " : " + e);
            } catch (final Throwable e) {
                Log.e("WAY", "Error downloading MapTile: " + requestUrl, e);
            } finally {
                if (input != null) StreamUtils.closeStream(input);
                if (output != null) StreamUtils.closeStream(output);
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        public void cancel() {
            cancelled = true;
            // With false, a started job is not interrupted. The call returns true unless the job
            // already completed, and a job that had not started will then never run.
            boolean futureCancelled = future.cancel(false);
            if (futureCancelled) {
                // The entry is removed here because a job cancelled before it started never
                // reaches run's own removal.
                TileHttpHandler.requestQueue.remove(url);
            }
            Log.d("WhereAreYou", "307 WAYHttpHandler.TileRequest.cancel called (" + futureCancelled + ")");

        }

        private long elapsedMillis() {
            return (System.currentTimeMillis() - startTime);
        }

        private String tileKey() {
            return tileZoom + "/" + tileX + "/" + tileY;
        }

        /**
         * synchronized locks only this TileRequest, so different requests still look up tiles
         * concurrently.
         */
        private synchronized byte[] loadOfflineTile() {
            byte[] tileData = null;
            String offlineTileLoc = "";

            // Above the source's max zoom, the offline store (with storage permission) and then
            // the cache database are tried; at or below it, only the bundled base map is read.
            // Example: with a max zoom of 8, zoom 12 tries the offline store and then the cache,
            // while zoom 5 reads the base map, and a miss there goes straight to download.
            if (tileZoom > tileType.getMaxZoom()) {
                if (PermissionChecker.hasPermissions(context, PermissionChecker.STORAGE_PERMISSION)) {
                    // Try and load an offline map database first
                    tileData = tileStore.getTile(tileType, tileZoom, tileX, tileY);
                    offlineTileLoc = "OFFLINE MAPS";
                }
                if (tileData == null) {
                    // We did not load an offline map database so try the temporary tile cache database
                    tileData = getTileDb().getTile(tileZoom, tileX, tileY);
                    offlineTileLoc = "CACHE DB";
                }
            } else {
                tileData = getBaseTileDb().getTile(tileZoom, tileX, tileY);
                offlineTileLoc = "BASE MAP DB";
            }

            // The event names the last store tried, whether or not it held the tile.
            switch (offlineTileLoc) {
                case "OFFLINE MAPS":
                    FirebaseAnalytics.getInstance(context).logEvent("w_tile_cache_offline_" + tileType.getLabel(), null);
                    break;
                case "CACHE DB":
                    FirebaseAnalytics.getInstance(context).logEvent("w_tile_cache_temp_cache_" + tileType.getLabel(), null);
                    break;
                case "BASE MAP DB":
                    FirebaseAnalytics.getInstance(context).logEvent("w_tile_cache_base_map_" + tileType.getLabel(), null);
                    break;
            }

            if (tileData != null) {
                Log.d("WhereAreYou", "100 WAYHttpHandler GOT OFFLINE TILE " + tileType.getLabel() +  " " +  tileZoom + "/" + tileX + "/" + tileY + " FOUND IN " + offlineTileLoc);
            }

            return tileData;
        }

        private TileDatabase getTileDb() {
            synchronized (tileDbLock) {
                TileDatabase tileDbReader = tileDbs.get(tileType);
                if (tileDbReader == null) {
                    Log.d("WhereAreYou", "WAYHttpHandler.getTileDB CREATE db: " + tileZoom + "/" + tileX + "/" + tileY);
                    // The file sits in the app's files directory and is named after the source
                    // label: label "x" gives "x_db.sqlite".
                    tileDbReader = new TileDatabase(context.getFilesDir(), tileType.getLabel() + "_db.sqlite");
                    tileDbs.put(tileType, tileDbReader);
                }
                return tileDbReader;
            }
        }

        private TileDatabase getBaseTileDb() {
            synchronized (baseTileDbLock) {
                TileDatabaseFromAssets baseTileDb = baseTileDbs.get(tileType);
                if (baseTileDb == null) {
                    Log.d("WhereAreYou", "WAYHttpHandler.getBaseTileDB CREATE db: " + tileZoom + "/" + tileX + "/" + tileY);
                    // Every source opens the same asset file name, together with its own
                    // MapSource.
                    baseTileDb = new TileDatabaseFromAssets(context, tileType, baseMapFileName);
                    baseTileDbs.put(tileType, baseTileDb);
                }
                return baseTileDb;
            }
        }

        private Response buildResponse(HttpUrl url, byte[] responseData) {
            // Important response properties:
            // - Protocol : should be HTTP_1_1
            // - code : should be 200, with a message (OkHttp refuses a response without one)
            // - body() : not null

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // The body is tagged application/json whatever bytes it holds, and the response
            // carries the URL the renderer asked for.
            return new Response.Builder()
                    .request(request)
                    .code(HttpURLConnection.HTTP_OK)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_1)
                    .body(ResponseBody.create(MediaType.parse("application/json"), responseData))
                    .build();
        }
    }
}
