/*
 * Robolectric tests hand tile URLs to TileHttpHandler.onRequest and read the answer through an
 * OkHttp Callback that counts down a latch, checking which source answers each tile: base map,
 * offline area, tile cache or the local server on port 8765. served(tile) builds the JSON expected
 * from the server and the base map, so equality tells those answers apart from the area's "area
 * tile". Further tests cover the raster fallback for an unknown host, a cancelled request that
 * never answers, and date-based eviction in TileDatabase.
 */
package ca.lantebex.way.whereareyou;

import static ca.lantebex.way.whereareyou.OfflineTestSupport.makeArea;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import ca.lantebex.way.whereareyou.maps.TileHttpHandler;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager.MapSource;
import ca.lantebex.way.whereareyou.offlinemaps.TileDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tileserver.LocalTileServer;

@RunWith(RobolectricTestRunner.class)
public class TileHttpHandlerTest {

    private static final String VECTOR = "http://localhost:8765/tiles/vector/v1/all/";

    /** Base map for zoom <= 4, an offline area (with storage access) before the cache, else the online server, whose tiles are then cached; a tile found nowhere is answered with a failure. */
    @Test
    public void servesBaseMapOfflineAreaCacheAndOnlineTiles() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        // makeArea creates an offline area file, deleted in the finally block.
        File area = makeArea("t3 Tiles");
        try {
            TileHttpHandler handler = new TileHttpHandler(app);

            // Without storage permission the area is skipped and the tile comes from the server.
            assertEquals(served("10/302/366"), fetch(handler, VECTOR + "10/302/366.topojson"));
            AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals("area tile", fetch(handler, VECTOR + "10/302/366.topojson"));
            // 12/1209/1464 lies outside the area and comes from the server; it is cached in the
            // background, hence the wait below.
            assertEquals(served("12/1209/1464"), fetch(handler, VECTOR + "12/1209/1464.topojson"));
            // Zoom 3 is at or below 4, so the base map answers.
            assertEquals(served("3/2/1"), fetch(handler, VECTOR + "3/2/1.topojson"));
            TileDatabase cache = new TileDatabase(app.getFilesDir(), "Vector_db.sqlite");
            AppTestSupport.waitFor(() -> cache.getTile(12, 1209, 1464) != null, 5000);

            // Starting and stopping the server leaves the port closed so online fetches fail; the
            // finally block restarts it for later tests.
            LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT).stop();
            try {
                // The cached tile still answers, 0/0/0 comes from the base map, and 13/2418/2928
                // is found nowhere, so onFailure leaves the body null.
                assertEquals(served("12/1209/1464"), fetch(handler, VECTOR + "12/1209/1464.topojson"));
                assertEquals(served("0/0/0"), fetch(handler, VECTOR + "0/0/0.topojson"));
                assertNull(fetchBytes(handler, VECTOR + "13/2418/2928.topojson"));
            } finally {
                LocalTileServer.start(AppTestSupport.TILE_SERVER_PORT);
            }
        } finally {
            area.delete();
        }
    }

    /** A raster tile whose host is unknown is answered with the base map's 0/0/0 raster tile. */
    @Test
    public void rasterFallsBackToTheBaseTileWhenTheHostIsUnknown() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        TileHttpHandler handler = new TileHttpHandler(app);
        // The online URL is kept so remote config can be restored afterwards.
        String online = MapSource.peldelia_raster.getOnlineUrl();
        // Names under the reserved .invalid domain never resolve, so the raster fetch cannot reach
        // a server.
        OfflineMapManager.remoteConfigManager.getRemoteConfig().putString("tile_server_terrain", "http://tiles.invalid/");
        try {
            byte[] png = fetchBytes(handler, "http://localhost:8765/tiles/terrain/v1/all/7/36/44.png");
            // The first four bytes are the PNG signature, proving an image came back.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        } finally {
            OfflineMapManager.remoteConfigManager.getRemoteConfig().putString("tile_server_terrain", online);
        }
    }

    /** A request cancelled before it runs never answers, while the others do. */
    @Test
    public void cancelledRequestIsNotAnswered() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        TileHttpHandler handler = new TileHttpHandler(app);
        // The handler's static base tile lock is held, so the zoom 4 requests block on it while
        // the tenth is cancelled.
        Field lockField = TileHttpHandler.class.getDeclaredField("baseTileDbLock");
        lockField.setAccessible(true);
        CountDownLatch running = new CountDownLatch(9);
        CountDownLatch cancelled = new CountDownLatch(1);
        synchronized (lockField.get(null)) {
            for (int x = 0; x < 9; x++) {
                handler.onRequest(VECTOR + "4/" + x + "/0.topojson", latch(running, null));
            }
            handler.onRequest(VECTOR + "4/9/0.topojson", latch(cancelled, null));
            handler.onCancel(VECTOR + "4/9/0.topojson");
        }
        // Once the lock is released, all nine requests answer.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        // The handler still answers new requests after a cancel.
        assertEquals(served("4/10/0"), fetch(handler, VECTOR + "4/10/0.topojson"));
        assertFalse(cancelled.await(1, TimeUnit.SECONDS));
    }

    /** The tile cache keeps at most 501 rows: past 500 the oldest by date are evicted first; a saved key is replaced. */
    @Test
    public void tileCacheEvictsTheOldestTilesByDate() {
        Application app = AppTestSupport.setUpPhone();
        TileDatabase cache = new TileDatabase(app.getFilesDir(), "t3_evict.sqlite");
        // 500 zoom 9 rows dated 100000 down to 99501, so x = 499 is the oldest.
        for (int i = 0; i < 500; i++) {
            cache.saveTile(9, i, 0, new byte[]{1}, 100000 - i);
        }
        // Saving an existing key replaces its bytes and date without adding a row: still 500.
        cache.saveTile(9, 0, 0, new byte[]{2}, 100000);
        assertArrayEquals(new byte[]{2}, cache.getTile(9, 0, 0));

        // The 501st row fits, so nothing is evicted yet.
        cache.saveTile(10, 0, 0, new byte[]{3}, 200000);
        assertTrue(cache.getTile(9, 499, 0) != null);
        // Each of the next two saves evicts the oldest row: x = 499 (99501), then x = 498 (99502);
        // x = 497 (99503) stays.
        cache.saveTile(10, 1, 0, new byte[]{3}, 200001);
        cache.saveTile(10, 2, 0, new byte[]{3}, 200002);
        assertNull(cache.getTile(9, 499, 0));
        assertNull(cache.getTile(9, 498, 0));
        assertTrue(cache.getTile(9, 497, 0) != null);
        assertTrue(cache.getTile(9, 1, 0) != null);
        assertArrayEquals(new byte[]{3}, cache.getTile(10, 2, 0));
    }

    private static String served(String tile) {
        return "{\"type\":\"Topology\",\"objects\":{},\"arcs\":[],\"tile\":\"" + tile + "\"}";
    }

    /**
     * Package-private because ScreensTest uses it too; the body is decoded as UTF-8.
     */
    static String fetch(TileHttpHandler handler, String url) throws Exception {
        return new String(fetchBytes(handler, url), StandardCharsets.UTF_8);
    }

    /**
     * Waits up to 10 s for either callback; a failure returns null.
     */
    private static byte[] fetchBytes(TileHttpHandler handler, String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A single-element holder lets the callback hand the body back.
        byte[][] body = new byte[1][];
        handler.onRequest(url, latch(done, body));
        assertTrue("no answer for " + url, done.await(10, TimeUnit.SECONDS));
        return body[0];
    }

    /**
     * A null holder means the caller only needs to know that an answer came, so the body is not
     * read.
     */
    private static Callback latch(CountDownLatch done, byte[][] body) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (body != null) {
                    body[0] = response.body().bytes();
                }
                done.countDown();
            }
        };
    }
}
