package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import ca.lantebex.way.whereareyou.SMS.MessageCodec;
import ca.lantebex.way.whereareyou.contacts.Position;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    /** A request carries the own fix when there is one, else only an accuracy other than 25. */
    @Test
    public void locationRequestCarriesTheFixOrTheWantedAccuracy() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        MessageCodec codec = new MessageCodec();

        // Before any fix has arrived, 25 gives the bare text, while any other accuracy is appended
        // as {"d":...}.
        assertEquals("Where are you?", codec.buildLocationRequest(25));
        assertEquals("Where are you? {\"d\":50}", codec.buildLocationRequest(50));

        Location fix = AppTestSupport.fix(45.5, -73.6, 20);
        // The order is grant, start listening, simulate, then idle, so the listener is listening
        // when the shadow LocationManager delivers the fix, and that delivery has run before the
        // next request is built.
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        codec.gpsListener.startListening();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        AppTestSupport.idle();

        // Once a fix is known, the JSON carries the fix's c, a and t fields, which assertFix
        // checks.
        String request = codec.buildLocationRequest(50);
        assertTrue(request, request.startsWith("Where are you? {"));
        assertFix(fix, new JSONObject(request.substring("Where are you? ".length())));
    }

    /** A response carries the fix, or says GPS has not locked yet. */
    @Test
    public void locationResponseCarriesTheFixOrSaysItIsNotKnownYet() throws Exception {
        AppTestSupport.setUpPhone();
        MessageCodec codec = new MessageCodec();
        Location fix = AppTestSupport.fix(45.5, -73.6, 20);

        // The request body passed in does not change the fix fields asserted below.
        String response = codec.buildLocationResponse("Where are you? {\"d\":50}", fix);

        assertTrue(response, response.startsWith("I'm here! {"));
        assertFix(fix, new JSONObject(response.substring("I'm here! ".length())));
        // A null location gives the fixed waiting text with no JSON.
        assertEquals("Don't know yet! (Waiting for GPS to lock.)", codec.buildLocationResponse("Where are you?", null));
    }

    /** Incoming bodies: position and requested accuracy come from their JSON, else null and the 25 that a request leaves out. */
    @Test
    public void parsesPositionAndRequestedAccuracyFromBodies() throws Exception {
        AppTestSupport.setUpPhone();
        MessageCodec codec = new MessageCodec();

        // "c" holds latitude and longitude scaled by 1e5, so 4550000 / 1e5 = 45.5 and -7360000 /
        // 1e5 = -73.6.
        Position position = codec.parseLocation("I'm here! {\"c\":\"4550000,-7360000\",\"a\":20,\"t\":1000}");
        assertEquals(45.5, position.getLocation().latitude, 1e-6);
        assertEquals(-73.6, position.getLocation().longitude, 1e-6);
        assertEquals(20f, position.getAccuracy(), 0);
        assertEquals(1000, position.getTime());
        // A body with no JSON, one with a request prefix, and one whose JSON is cut short all give
        // null rather than an exception.
        assertNull(codec.parseLocation("I'm here!"));
        assertNull(codec.parseLocation("Where are you? {\"d\":50}"));
        assertNull(codec.parseLocation("I'm here! {\"c\":\"4550000,-7360000\""));

        assertEquals(50, codec.parseRequestedAccuracy("Where are you? {\"d\":50}"));
        // 25 comes back whenever no "d" can be read: from the bare request, from JSON without "d",
        // and from broken JSON.
        assertEquals(25, codec.parseRequestedAccuracy(codec.buildLocationRequest(25)));
        assertEquals(25, codec.parseRequestedAccuracy("Where are you? {\"c\":\"4550000,-7360000\",\"a\":20,\"t\":1000}"));
        assertEquals(25, codec.parseRequestedAccuracy("Where are you? {\"d\":"));
    }

    /**
     * Checks how fix(45.5, -73.6, 20) is encoded: the coordinates at 1e5 scale joined by a comma,
     * the accuracy as the integer 20, and the fix time copied unchanged.
     */
    private static void assertFix(Location fix, JSONObject json) throws Exception {
        assertEquals("4550000,-7360000", json.getString("c"));
        assertEquals(20, json.getInt("a"));
        assertEquals(fix.getTime(), json.getLong("t"));
    }
}
