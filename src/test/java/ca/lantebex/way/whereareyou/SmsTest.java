package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.Position;
import ca.lantebex.way.whereareyou.maps.MapManager;

import com.peldelia.tangram.MapData;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private static final String BOB = "+15145550101";
    private static final String OTHER = "+15145550199";
    private static final String REQUEST = "Where are you?";

    private SmsSender sender;

    /** A GPS whose listening time and last fix the test sets. */
    private static class FakeGps extends GPSListener {
        /**
         * volatile because the sender's timer thread reads these values while the test thread
         * changes them.
         */
        volatile long listened;
        volatile Location last;

        @Override
        public long getConnectedDuration() {
            // Returns what the test set instead of a measured listening time.
            return listened;
        }

        @Override
        public Location getLastLocation() {
            return last;
        }
    }

    @After
    public void stopSenderTimer() {
        // The timer is a private field read by reflection and may be null, for instance once the
        // queue has emptied.
        if (sender != null && AppTestSupport.field(sender, "timer") != null) {
            ((Timer) AppTestSupport.field(sender, "timer")).cancel();
        }
        AppTestSupport.stopDrawerRefreshes();
    }

    /** An "I'm here!" reply from a contact is stored, saved, centred on with marker and ring, listed in the drawer and notified. */
    @Test
    public void replyFromContactIsStoredShownAndNotified() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        MainActivity activity = AppTestSupport.launch().get();
        Contact bob = AppTestSupport.addContact("Bob", BOB);
        // 150 s before now; the drawer shows that age as "2 m", whole minutes rounded down.
        long time = System.currentTimeMillis() - 150_000;

        // The coordinates are degrees times 100000 (4550000 is 45.5, -7360000 is -73.6), "a" is
        // the accuracy and "t" the fix time in epoch milliseconds.
        AppTestSupport.receiveSms(BOB, "I'm here! {\"c\":\"4550000,-7360000\",\"a\":40,\"t\":" + time + "}");

        Position last = bob.getLastPosition();
        assertEquals(45.5, last.getLocation().latitude, 1e-6);
        assertEquals(-73.6, last.getLocation().longitude, 1e-6);
        assertEquals(40f, last.getAccuracy(), 0);
        assertEquals(time, last.getTime());
        // The contact list is saved under "allContacts" in the "WAY" preferences, fix time
        // included.
        assertTrue(app.getSharedPreferences("WAY", 0).getString("allContacts", "").contains("\"t\":" + time));

        MapManager map = AppTestSupport.field(activity, "mapHelper");
        assertEquals(45.5, map.getPosition().latitude, 1e-6);
        assertEquals(-73.6, map.getPosition().longitude, 1e-6);
        // The friend layer holds one point for the contact's marker and one polygon for the
        // accuracy ring.
        MapData friends = AppTestSupport.field(map, "friendLayer");
        assertEquals(1, friends.getPoints().size());
        assertEquals(45.5, friends.getPoints().get(0).latitude, 1e-6);
        assertEquals(1, friends.getPolygons().size());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The contact is the first item in the communications group; its action view shows the
        // position's age.
        MenuItem entry = drawer.getMenu().findItem(R.id.group_communications).getSubMenu().getItem(0);
        assertEquals("Bob", entry.getTitle().toString());
        assertEquals("2 m", ((TextView) entry.getActionView().findViewById(R.id.nav_contactmenuitem_text)).getText().toString());

        assertNotification(app, "Bob", "Position received.");
    }

    /** A request from a contact is notified and answered at once with the fix GPS has held for 2 s. */
    @Test
    public void requestFromContactIsAnsweredWithTheFix() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = AppTestSupport.launch().get();
        sender = activity.smsSender;
        AppTestSupport.addContact("Bob", BOB);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // GPS is enabled and given a 20 m fix; idle lets the main looper deliver it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(AppTestSupport.fix(45.5, -73.6, 20));
        AppTestSupport.idle();
        // An answer is sent at once only after 2000 ms of listening, so the test waits until the
        // service reports that much.
        AppTestSupport.waitFor(() -> activity.locationService.getConnectedDuration() >= 2000, 5000);

        AppTestSupport.receiveSms(BOB, REQUEST);

        assertNotification(app, "Bob", "Has requested your position.");
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals(BOB, sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("I'm here! {"));
        JSONObject json = new JSONObject(sms.getText().substring("I'm here! ".length()));
        assertEquals("4550000,-7360000", json.getString("c"));
        assertEquals(20, json.getInt("a"));
        // Answered on the spot, so nothing stays queued.
        assertEquals(0, activity.smsSender.pendingRequestCount());
    }

    /** An unknown number gets the "not in my contacts" reply and a notification; offline, a contact gets the offline reply. */
    @Test
    public void unknownAndOfflineRequestsGetTheirReplies() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS);
        AppTestSupport.addContact("Bob", BOB);
        // Runs without launching MainActivity. This reply, the unknown number and the offline
        // request together must leave exactly two notifications at the end.
        AppTestSupport.receiveSms(BOB, "I'm here! {\"c\":\"4550000,-7360000\",\"a\":40,\"t\":" + System.currentTimeMillis() + "}");

        AppTestSupport.receiveSms(OTHER, REQUEST);

        assertEquals(OTHER, lastSms().getDestinationAddress());
        assertEquals("You are not currently in my Whizz contacts.", lastSms().getText());
        Notification unknown = assertNotification(app, "Contact " + OTHER, "Is requesting your position, but is not in your Whizz contacts.");
        // With no contact behind the number, the notification carries no phone number extra and no
        // large icon.
        assertFalse(shadowOf(unknown.contentIntent).getSavedIntent().hasExtra("ContactPhoneNumber"));
        assertNull(unknown.getLargeIcon());

        // commit writes at once, so the next received request already sees offline mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_online", false).commit();
        AppTestSupport.receiveSms(BOB, REQUEST);

        assertEquals(BOB, lastSms().getDestinationAddress());
        assertEquals("Whizz is currently in offline mode.", lastSms().getText());
        assertEquals(2, notifications(app).size());
    }

    /** Queue: no answer before 2 s of listening or without a fix, one entry per number, WAYService bound, and the timer answers once the fix is good. */
    @Test
    public void queuedRequestsAreAnsweredByTheTimerOnceTheFixIsGood() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.SEND_SMS);
        FakeGps gps = senderWith(new FakeGps());
        // 1999 ms is one short of the 2000 ms needed, so this request is queued even though the
        // fix is good.
        gps.listened = 1999;
        gps.last = AppTestSupport.fix(45.5, -73.6, 20);

        sender.newPositionRequest(REQUEST, BOB);
        // Listening is now long enough but there is no fix, so OTHER queues too, and Bob's second
        // request adds no second entry.
        gps.listened = 5000;
        gps.last = null;
        sender.newPositionRequest(REQUEST, OTHER);
        sender.newPositionRequest(REQUEST, BOB);

        assertEquals(2, sender.pendingRequestCount());
        assertNull(lastSms());
        // Queueing binds one service connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // With a good fix the timer answers both entries on its own thread, hence the polling.
        gps.last = AppTestSupport.fix(45.5, -73.6, 20);
        AppTestSupport.waitFor(() -> sender.pendingRequestCount() == 0, 8000);

        assertTrue(lastSms().getText().startsWith("I'm here! {\"c\":\"4550000,-7360000\""));
        // Once the queue is empty the service is unbound and the timer field cleared.
        AppTestSupport.waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() == 1, 2000);
        assertNull(AppTestSupport.field(sender, "timer"));
    }

    /** Accuracy: a fix outside min_gps_accuracy is sent early only after 10 s and with low_accuracy_quick_response on, and the timer still sends the accurate fix that follows. */
    @Test
    public void inaccurateFixIsSentOnlyAfterTenSecondsWhenQuickResponseIsOn() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.SEND_SMS);
        FakeGps gps = senderWith(new FakeGps());
        // 300 m is worse than the default 250 m minimum accuracy.
        gps.last = AppTestSupport.fix(45.5, -73.6, 300);
        // Exactly 10000 ms is not enough; an early send needs more than 10 s of listening.
        gps.listened = 10000;

        sender.newPositionRequest(REQUEST, "+15145550001");
        ((Timer) AppTestSupport.field(sender, "timer")).cancel();
        assertNull(lastSms());

        // At 10001 ms, with low_accuracy_quick_response on, the 300 m fix goes out at once, yet
        // the request stays queued for a better fix: 2 pending.
        gps.listened = 10001;
        sender.newPositionRequest(REQUEST, "+15145550002");
        assertEquals("+15145550002", lastSms().getDestinationAddress());
        assertEquals(2, sender.pendingRequestCount());

        // Cleared so a null lastSms proves that nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("low_accuracy_quick_response", false).commit();
        // With quick response off, not even 60 s of listening makes the inaccurate fix go out.
        gps.listened = 60000;
        sender.newPositionRequest(REQUEST, "+15145550003");
        assertNull(lastSms());

        // A 500 m minimum accepts the 300 m fix, so this request is answered in full and the
        // pending count only reaches 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_gps_accuracy", "500").commit();
        sender.newPositionRequest(REQUEST, "+15145550004");
        assertEquals("+15145550004", lastSms().getDestinationAddress());
        assertEquals(3, sender.pendingRequestCount());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("low_accuracy_quick_response", true).commit();
        // A fresh sender starts an empty queue; 600 m exceeds the 500 m minimum, so after 10001 ms
        // it is sent early.
        gps = senderWith(new FakeGps());
        gps.last = AppTestSupport.fix(45.5, -73.6, 600);
        gps.listened = 10001;
        sender.newPositionRequest(REQUEST, BOB);
        assertTrue(lastSms().getText().contains("\"a\":600,"));
        // A 9 m fix then lets the timer answer Bob again with it and empty the queue.
        gps.last = AppTestSupport.fix(45.5, -73.6, 9);
        AppTestSupport.waitFor(() -> sender.pendingRequestCount() == 0, 8000);
        assertEquals(BOB, lastSms().getDestinationAddress());
        assertTrue(lastSms().getText().contains("\"a\":9,"));
    }

    private FakeGps senderWith(FakeGps gps) {
        sender = new SmsSender();
        sender.gpsListener = gps;
        return gps;
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static List<Notification> notifications(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Checks the text of the first notification with the given title; no such title fails the
     * test.
     */
    private static Notification assertNotification(Application app, String title, String text) {
        for (Notification notification : notifications(app)) {
            if (title.equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                return notification;
            }
        }
        throw new AssertionError(title + " not notified");
    }
}
