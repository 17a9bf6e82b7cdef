/*
 * Robolectric tests of Position covering its JSON round trip, decoding of the encoded "l" path,
 * filtering of a Location track into path points, and the formatTimeAgo ranges. Path points are
 * read from the private pathPoints field by reflection.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import ca.lantebex.way.whereareyou.contacts.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /** toJson and the JSON constructor keep coordinates to 1e-5 degrees, accuracy and time. */
    @Test
    public void jsonRoundTripKeepsThePosition() throws Exception {
        AppTestSupport.setUpPhone();
        Location fix = AppTestSupport.fix(45.123456, -73.654321, 20);
        // An explicit millisecond time makes it visible whether the time survives the round trip
        // unchanged.
        fix.setTime(1234567890123L);

        // The position is built from a fix with an empty path, serialized, then rebuilt from that
        // JSON.
        Position position = new Position(new Position(fix, new ArrayList<Location>()).toJson());

        // At 1e5 scale, 45.123456 is stored as 45.12345 or 45.12346, and either is within the 1e-5
        // tolerance.
        assertEquals(45.123456, position.getLocation().latitude, 1e-5);
        assertEquals(-73.654321, position.getLocation().longitude, 1e-5);
        assertEquals(20f, position.getAccuracy(), 0);
        assertEquals(1234567890123L, position.getTime());
    }

    /** The "l" path: lat and lng polyline deltas in units of d/2 E6, one char or a packet count then packets. */
    @Test
    public void pathIsDecodedFromTheEncodedDeltas() throws Exception {
        AppTestSupport.setUpPhone();
        // lat deltas +5 ("I"), +100 ("2" then "gE"); lng deltas -3 ("D"), -1 ("@"); d/2 = 10
        JSONObject json = new JSONObject("{\"c\":\"4500000,-7300000\",\"a\":10,\"t\":1,\"d\":20,\"l\":\"I2gE,D@\"}");

        // "c" gives the start of 45, -73. With d = 20, one unit is 10e-6 = 1e-5 degrees, so the
        // latitude goes 45 + 0.00005 = 45.00005, then + 0.00100 = 45.00105. The longitude goes -73
        // - 0.00003 = -73.00003, then -73.00004.
        List<GeoPoint> path = AppTestSupport.field(new Position(json), "pathPoints");

        assertEquals(2, path.size());
        assertPoint(45.00005, -73.00003, path.get(0));
        assertPoint(45.00105, -73.00004, path.get(1));
    }

    /** The path keeps points at least minDistance from the last kept one, newest first, at most 40. */
    @Test
    public void pathDropsClosePointsAndKeepsForty() {
        AppTestSupport.setUpPhone();
        Location a = at(45.0006);
        Location b = at(45.0003);
        Location fix = at(45.0);
        // The track runs from farthest to the fix. 0.0001 degrees of latitude is about 11 m,
        // 0.0003 about 33 m, and 0.0006 about 67 m.
        List<Location> path = Arrays.asList(a, b, at(45.0001), fix);

        // With a minimum of 25 m: 45.0001 is 11 m from the fix and is dropped, b is 33 m away and
        // is kept, and a is 33 m from b and is kept.
        List<GeoPoint> kept = AppTestSupport.field(new Position(fix, new ArrayList<>(path), 25), "pathPoints");
        assertEquals(2, kept.size());
        assertPoint(45.0003, -73, kept.get(0));
        assertPoint(45.0006, -73, kept.get(1));

        // With a minimum of 40 m, both 45.0001 and b are too close, and only a, at 67 m, remains.
        kept = AppTestSupport.field(new Position(fix, new ArrayList<>(path), 40), "pathPoints");
        assertEquals(1, kept.size());
        assertPoint(45.0006, -73, kept.get(0));

        // This builds 61 points about 33 m apart, ending at 45.0, which serves as the fix. All of
        // them pass the 25 m test, so only the cap of 40 limits the result.
        ArrayList<Location> track = new ArrayList<>();
        for (int i = 60; i >= 0; i--) {
            track.add(at(45 + i * 0.0003));
        }
        assertEquals(40, ((List<?>) AppTestSupport.field(new Position(track.get(60), track, 25), "pathPoints")).size());
    }

    /** Seconds under a minute, minutes under ten, clock time under 12 hours, then day and month. */
    @Test
    public void timeAgoHasFourRanges() {
        AppTestSupport.setUpPhone();
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // A fixed zone and locale make the clock and month text predictable. The finally block
        // restores them for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        try {
            long time = 1700000000000L; // 2023-11-14 22:13:20 UTC
            // These are the boundaries: 60 s switches to minutes, 599 s is still 9 m by integer
            // division, 600 s switches to clock time, and 43200 s, which is 12 hours, switches to
            // day and month.
            assertEquals("59 s", Position.formatTimeAgo(59, time));
            assertEquals("1 m", Position.formatTimeAgo(60, time));
            assertEquals("9 m", Position.formatTimeAgo(599, time));
            assertEquals("22:13", Position.formatTimeAgo(600, time));
            assertEquals("22:13", Position.formatTimeAgo(43199, time));
            assertEquals("14 Nov", Position.formatTimeAgo(43200, time));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    private static Location at(double latitude) {
        // The third argument is the accuracy, as the codec tests show, and every point shares
        // longitude -73.
        return AppTestSupport.fix(latitude, -73, 5);
    }

    private static void assertPoint(double latitude, double longitude, GeoPoint point) {
        // A 1e-7 tolerance allows only floating-point error, not coordinate rounding.
        assertEquals(latitude, point.getLatitude(), 1e-7);
        assertEquals(longitude, point.getLongitude(), 1e-7);
    }
}
