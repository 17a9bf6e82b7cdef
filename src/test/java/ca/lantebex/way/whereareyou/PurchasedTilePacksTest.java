/*
 * Robolectric tests drive PurchasedTilePacks through tile reservation and consumption, cloud sync
 * while signed in, and the list of tile pack offers. Each instance comes from make(), which pushes
 * the first sync an hour out and records the instance so the @After hook can cancel its sync
 * timer; without that cancel a timer thread could outlive its test and write into the next test's
 * state. Counts are checked in memory, in the "TilePacks" shared preferences, and in cloud storage
 * read back through getPackRef.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import com.b.a.a.BillingStandIn;
import com.b.a.a.a_2;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasedTilePacksTest {

    /**
     * Each instance built by make(), kept only so stopSyncTimers can reach its timer.
     */
    private final List<PurchasedTilePacks> made = new ArrayList<>();

    @After
    public void stopSyncTimers() {
        for (PurchasedTilePacks packs : made) {
            // The private syncTimer is read by reflection; it can be null when no sync was
            // scheduled, hence the check.
            Timer timer = AppTestSupport.field(packs, "syncTimer");
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /** Tiles are reserved up to what the packs hold, released or consumed, and the counts are saved in "TilePacks" and loaded back. */
    @Test
    public void reserveConsumeReleaseAreSavedAndLoadedBack() {
        Application app = AppTestSupport.setUpPhone();
        PurchasedTilePacks packs = make();
        packs.addPurchasedTilePack("map_tiles_1000_1", "t3-payload-a", "t3-token-a");
        packs.addPurchasedTilePack("map_tiles_1000_2", "t3-payload-b", "t3-token-b");

        // Two packs of 1000 tiles give exactly 2000 reservations, so the 2001st must be refused.
        for (int i = 0; i < 2000; i++) {
            assertTrue(packs.reserveTile());
        }
        assertFalse(packs.reserveTile());
        // Releasing one reservation frees exactly one slot, so the next reserve succeeds and all
        // 2000 are taken again.
        packs.releaseTile();
        assertTrue(packs.reserveTile());
        packs.consumeTile();
        packs.consumeTile();
        // The two consumed tiles come off the total (2000 - 2 = 1998), and all 1998 are still
        // reserved, so no tile is free.
        assertEquals(1998, packs.totalTileCount());
        assertFalse(packs.reserveTile());

        // The saved JSON must hold a pack at 998 (1000 - 2), so both consumed tiles came off the
        // same pack.
        assertTrue(app.getSharedPreferences("TilePacks", 0).getString("tilePacks", "").contains("\"currentTileCount\":998"));
        // A fresh instance starts with no reservations, so the 1998 saved tiles load back as free.
        PurchasedTilePacks loaded = make();
        assertEquals(1998, loaded.totalTileCount());
        assertTrue(loaded.reserveTile());
    }

    /** Signed in, a pack is written to cloud storage; a lower cloud count wins; the emptied pack is consumed in billing and dropped. */
    @Test
    public void signedInPacksSyncToCloudAndEmptyPacksAreConsumedThenDropped() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        // nanoTime makes the payload, and with it the cloud path, unique to this run so no earlier
        // data is read back.
        String payload = "t3-payload-sync-" + System.nanoTime();
        // The purchase is registered in billing as well, so the emptied pack can later be consumed
        // there.
        BillingStandIn.addPurchase("map_tiles_1000_3", payload, "t3-token-sync");
        PurchasedTilePacks packs = make();
        packs.authService.signIn();
        // Sync now starts after 20 ms and repeats every 50 ms, replacing the hour-long delay set
        // by make(), so it runs within the waits below.
        packs.syncDelay = 20;
        packs.syncPeriod = 50;
        PurchasedTilePacks.TilePack pack = packs.addPurchasedTilePack("map_tiles_1000_3", payload, "t3-token-sync");

        AppTestSupport.waitFor(pack::isSynced, 10000);
        JSONObject cloud = cloudPack(payload);
        assertEquals("map_tiles_1000_3", cloud.getString("sku"));
        assertEquals(1000, cloud.getInt("currentTileCount"));

        // Writing 0 into the cloud copy makes the cloud count lower than the local one, which the
        // next sync must adopt.
        cloud.put("currentTileCount", 0);
        PurchasedTilePacks.getPackRef(payload).putBytes(cloud.toString().getBytes("UTF-8"));
        // One local reserve and consume (1000 to 999) keeps the two counts apart: 999 locally and
        // 0 in the cloud.
        assertTrue(packs.reserveTile());
        packs.consumeTile();

        // Three effects must all appear: the cloud copy marked consumed, a local total of 0, and
        // the pack gone from the saved preferences.
        AppTestSupport.waitFor(() -> cloudPack(payload).optBoolean("isSkuConsumed") && packs.totalTileCount() == 0
                && !app.getSharedPreferences("TilePacks", 0).getString("tilePacks", "").contains(payload), 10000);
        assertEquals(0, cloudPack(payload).getInt("currentTileCount"));
        // The "inapp" purchase list must come back empty, showing the sku was consumed in billing
        // as well.
        assertTrue(a_2.a_3.a(null).a(3, app.getPackageName(), "inapp", (String) null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    /** One offer per pack size, sorted by size; skus held as unconsumed packs or owned in billing are not offered. */
    @Test
    public void tilePackOffersSkipHeldAndOwnedSkus() throws Exception {
        AppTestSupport.setUpPhone();
        // Owning sizes 10000_1 to 10000_4 in billing leaves map_tiles_10000_5 as the first sku
        // that size can offer.
        for (int i = 1; i <= 4; i++) {
            BillingStandIn.addPurchase("map_tiles_10000_" + i, "t3-owned-" + i, "t3-owned-token-" + i);
        }
        PurchasedTilePacks packs = make();
        // Unconsumed packs 2 to 5 block those 1000 skus; pack 1 is marked consumed, so
        // map_tiles_1000_1 can be offered again.
        for (int i = 2; i <= 5; i++) {
            packs.addPurchasedTilePack("map_tiles_1000_" + i, "t3-held-" + i, "t3-held-token-" + i);
        }
        packs.addPurchasedTilePack("map_tiles_1000_1", "t3-held-1", "t3-held-token-1").markConsumed();
        // The offers are read from the billing connection, so the test waits until it is up.
        AppTestSupport.waitFor(packs.inAppPurchases::isConnected, 5000);

        ArrayList<InAppPurchases.SkuDetails> offers = packs.getTilePackSkuInfos();
        // One offer per size, sorted by size: 1000, then 10000, then the 25000 size, read here
        // through getZoomLevel.
        assertEquals(3, offers.size());
        assertEquals("map_tiles_1000_1", offers.get(0).getProductId());
        assertEquals("map_tiles_10000_5", offers.get(1).getProductId());
        assertEquals(25000, offers.get(2).getZoomLevel());
    }

    /**
     * The first sync is pushed an hour out, so tests that are not about sync make no cloud writes;
     * the instance is recorded for cleanup.
     */
    private PurchasedTilePacks make() {
        PurchasedTilePacks packs = new PurchasedTilePacks();
        packs.syncDelay = 3600000;
        made.add(packs);
        return packs;
    }

    /**
     * Reads up to 1 MiB from the pack's cloud path. A task that has not succeeded at the moment of
     * the check gives an empty object, so the waitFor lambdas read false instead of throwing.
     */
    private static JSONObject cloudPack(String payload) throws Exception {
        Task<byte[]> bytes = PurchasedTilePacks.getPackRef(payload).getBytes(1024 * 1024);
        return bytes.isSuccessful() ? new JSONObject(new String(bytes.getResult(), "UTF-8")) : new JSONObject();
    }
}
