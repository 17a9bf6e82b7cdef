/*
 * Exercises the Peldelia client wrappers against a local MockWebServer. The covered paths are
 * search requests and their parsed results, SimpleFeature value and Parcel behaviour, injection of
 * the router's initializer, and the map HTTP handler's API-key rewriting and cancelling. Each test
 * gets a freshly started server. The API key stored on PeldeliaManager is cleared afterwards,
 * because the map test sets it.
 */
package com.peldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ca.lantebex.way.whereareyou.AppTestSupport;

import com.peldelia.android.core.PeldeliaManager;
import com.peldelia.android.graphics.PeldeliaMapHttpHandler;
import com.peldelia.android.routing.PeldeliaRouter;
import com.peldelia.android.search.PeldeliaSearch;
import com.peldelia.android.search.PeldeliaSearchHttpHandler;
import com.peldelia.pelias.SimpleFeature;
import com.peldelia.pelias.gson.Result;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * GeoJSON puts coordinates in [longitude, latitude] order, so index 1 is the latitude 45.5
     * checked later. The key country_a is read into the field countryA.
     */
    private static final String SEARCH_RESULT = "{\"features\":[{\"geometry\":{\"coordinates\":[-73.6,45.5]},"
            + "\"properties\":{\"name\":\"Cafe\",\"country_a\":\"CAN\",\"neighbourhood\":\"Plateau\"}}]}";

    /**
     * JUnit builds a new instance for each test, so every test gets its own server and context
     * field.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        // Clears the key set by the map-request test, so a test that runs later starts without
        // one.
        PeldeliaManager.instance(context).setApiKey(null);
        server.shutdown();
    }

    /** A search is set up through CoreDI, carries the handler's headers and query parameters, and parses into Result. */
    @Test
    public void searchCarriesHandlerHeadersAndParametersAndParsesTheResult() throws Exception {
        // There are two queued responses, one for the plain search and one for the search with the
        // custom handler, served in that order.
        server.enqueue(new MockResponse().setBody(SEARCH_RESULT));
        server.enqueue(new MockResponse().setBody(SEARCH_RESULT));
        // The base URL is only the server root, so the /v1/search path asserted below comes from
        // the library.
        PeldeliaSearch search = new PeldeliaSearch(context, server.url("/").toString());
        // A non-null initializer shows that injection already ran inside the constructor.
        assertNotNull(AppTestSupport.field(search, "searchInitializer"));

        // The callback runs asynchronously. A one-element array lets the anonymous class hand the
        // body back to the test, which polls it below.
        Result[] result = new Result[1];
        retrofit2.Callback<Result> callback = new retrofit2.Callback<Result>() {
            @Override
            public void onResponse(retrofit2.Call<Result> call, retrofit2.Response<Result> response) {
                result[0] = response.body();
            }

            @Override
            public void onFailure(retrofit2.Call<Result> call, Throwable t) {
            }
        };
        search.getPelias().search("cafe", 45.5, -73.6, callback);
        // takeRequest returns null if no request arrives within 5 seconds, and getRequestUrl on
        // null then fails the test.
        HttpUrl plain = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("/v1/search", plain.encodedPath());
        assertEquals("cafe", plain.queryParameter("text"));
        // The doubles 45.5 and -73.6 are sent in their plain decimal form.
        assertEquals("45.5", plain.queryParameter("focus.point.lat"));
        assertEquals("-73.6", plain.queryParameter("focus.point.lon"));
        AppTestSupport.waitFor(() -> result[0] != null, 5000);
        Result.Properties place = result[0].getFeatures().get(0).properties;
        assertEquals("Cafe", place.name);
        assertEquals("CAN", place.countryA);
        assertEquals("Plateau", place.neighbourhood);
        assertEquals(45.5, result[0].getFeatures().get(0).geometry.coordinates.get(1), 0);

        // The overrides supply one header and one query parameter. searchHandler() turns them into
        // the handler that the Pelias client applies to the next request.
        search.getPelias().setRequestHandler(new PeldeliaSearchHttpHandler(context) {
            @Override
            public Map<String, String> headersForRequest() {
                return Collections.singletonMap("X-Client", "whizz");
            }

            @Override
            public Map<String, String> queryParamsForRequest() {
                return Collections.singletonMap("api_key", "search-key");
            }
        }.searchHandler());
        // The second queued response answers this request.
        search.getPelias().search("cafe", 45.5, -73.6, callback);
        RecordedRequest handled = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("whizz", handled.getHeader("X-Client"));
        assertEquals("search-key", handled.getRequestUrl().queryParameter("api_key"));
    }

    /** SimpleFeature names missing properties, is equal by value and survives a Parcel. */
    @Test
    public void simpleFeatureBuildsComparesAndParcels() throws Exception {
        try {
            // Only four properties are set, so build() must fail.
            SimpleFeature.builder().id("1").name("Cafe").lat(45.5).build();
            fail();
        } catch (IllegalStateException e) {
            // The message lists every unset required property in declaration order, separated by
            // spaces.
            assertEquals("Missing required properties: gid country countryAbbr region regionAbbr county"
                    + " localAdmin locality neighborhood confidence label layer lng", e.getMessage());
        }
        SimpleFeature feature = SimpleFeature.builder().id("1").gid("osm:venue:1").name("Cafe").country("Canada")
                .countryAbbr("CAN").region("Quebec").regionAbbr("QC").county("Montreal County").localAdmin("Montreal Admin")
                .locality("Montreal").neighborhood("Plateau").confidence(0.9).label("Cafe, Montreal").layer("venue")
                .lat(45.5).lng(-73.6).build();
        // toBuilder() copies every property, so the rebuilt feature must compare equal and hash
        // the same.
        SimpleFeature copy = feature.toBuilder().build();
        assertEquals(feature, copy);
        assertEquals(feature.hashCode(), copy.hashCode());
        // Changing only the longitude breaks equality, so lng takes part in equals.
        assertNotEquals(feature, feature.toBuilder().lng(-73.7).build());

        Parcel parcel = Parcel.obtain();
        // Flags 0 asks for no special write handling.
        feature.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise reading would begin after the written data.
        parcel.setDataPosition(0);
        // The Parcelable.Creator sits on AutoParcel_SimpleFeature, not on SimpleFeature. It is
        // read by reflection with access checks turned off.
        Field creator = Class.forName("com.peldelia.pelias.AutoParcel_SimpleFeature").getDeclaredField("CREATOR");
        creator.setAccessible(true);
        SimpleFeature restored = (SimpleFeature) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(parcel);
        // Returns the parcel to the pool after it has been read.
        parcel.recycle();
        assertEquals(feature, restored);
        assertEquals(-73.6, restored.lng(), 0);
    }

    /** The library component injects a RouterInitializer, holding the application context, into a router. */
    @Test
    public void routerGetsItsInitializerInjected() {
        Object initializer = AppTestSupport.field(new PeldeliaRouter(context), "routerInitializer");
        Context held = AppTestSupport.field(initializer, "context");
        // A context that is its own application context is the application, not an Activity.
        assertSame(held.getApplicationContext(), held);
        // A second router receives the very same initializer object, so one instance is shared
        // across injections.
        assertSame(initializer, AppTestSupport.field(new PeldeliaRouter(context), "routerInitializer"));
    }

    /** Map requests carry the API key set through PeldeliaManager, and cancelling the plain url cancels the keyed call. */
    @Test
    public void mapRequestsCarryTheApiKeyAndCancelByPlainUrl() throws Exception {
        PeldeliaMapHttpHandler handler = new PeldeliaMapHttpHandler(context);
        // The capacity of 3 matches the three requests. add throws if more outcomes arrive than
        // expected.
        BlockingQueue<Object> outcomes = new ArrayBlockingQueue<>(3);
        // Records either the IOException or the status code. The response is closed to release its
        // connection.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                outcomes.add(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                outcomes.add(response.code());
                response.close();
            }
        };
        server.enqueue(new MockResponse().setBody("tile"));
        server.enqueue(new MockResponse().setBody("tile"));
        // The server takes the third request but never answers, so that call stays in flight until
        // it is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The URL already carries api_key=old and an unrelated x=1, to show which parameters the
        // handler rewrites.
        String url = server.url("/tiles/3/2/1.mvt?x=1&api_key=old").toString();

        handler.onRequest(url, callback);
        // With no key set on the manager, the URL's own api_key goes out unchanged.
        assertEquals("old", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("api_key"));
        assertEquals(200, outcomes.poll(5, TimeUnit.SECONDS));

        PeldeliaManager.instance(context).setApiKey("map-key");
        handler.onRequest(url, callback);
        HttpUrl keyed = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        // Exactly one value means the handler replaced the old key rather than appending a second
        // one.
        assertEquals(Collections.singletonList("map-key"), keyed.queryParameterValues("api_key"));
        assertEquals("1", keyed.queryParameter("x"));
        assertEquals(200, outcomes.poll(5, TimeUnit.SECONDS));

        handler.onRequest(url, callback);
        // Waiting until the server holds the request makes the cancel hit a live call.
        server.takeRequest(5, TimeUnit.SECONDS);
        // Cancels with the plain URL, although the request actually sent carries map-key.
        handler.onCancel(url);
        // The cancelled call reports an IOException to onFailure instead of a status code.
        assertTrue(outcomes.poll(5, TimeUnit.SECONDS) instanceof IOException);
    }
}
