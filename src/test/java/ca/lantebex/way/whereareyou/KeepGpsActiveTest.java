/*
 * Robolectric tests of how WAYService, the map screen and the location manager share GPS work and
 * the foreground notification. Each test builds the service itself through startService, which
 * also registers its binder with the shadow application, so binds made by MainActivity or by
 * WAYService's static bind methods reach that same instance. Results are read from three places:
 * the static hasGpsListeners, the shadow service's foreground notification and stop flag, and the
 * shadow LocationManager's GPS listener list through listening. Lifecycle steps go through
 * ActivityController, and the order of pause, stop, restart and back is what the tests check.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.WAYService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KeepGpsActiveTest {

    /** With keep_gps_active the map screen binds WAYService, which listens to GPS in the foreground, also with the map stopped, until back unbinds it and the map stops. */
    @Test
    public void keepGpsActiveBindsTheForegroundServiceUntilBack() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // commit writes synchronously, so the preference is already stored when the launch below
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keep_gps_active", true).commit();
        // The service is created and registered for binding before launch, so the bind made while
        // the screen starts connects to this instance.
        WAYService service = startService(app);

        ActivityController<MainActivity> controller = AppTestSupport.launch();

        assertTrue(service.hasGpsListeners());
        // serviceConnection is read with get(null), so it is a static field of MainActivity; the
        // same object is then looked up in the shadow's bound and later unbound lists.
        Field connectionField = MainActivity.class.getDeclaredField("serviceConnection");
        connectionField.setAccessible(true);
        Object connection = connectionField.get(null);
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
        ShadowService shadow = shadowOf(service);
        // A bound GPS listener keeps the service in the foreground with the GPS tracking title.
        assertFalse(shadow.isForegroundStopped());
        assertEquals(app.getString(R.string.gps_tracking_active), title(shadow.getLastForegroundNotification()));
        assertTrue(listening(app, service.gpsListener));
        // Stopping the map alone does not remove GPS updates while the keep-GPS binding holds
        // them.
        controller.pause().stop();
        assertTrue(listening(app, service.gpsListener));
        // restart brings the screen back to started, so back is pressed on a running screen.
        controller.restart();

        controller.get().onBackPressed();
        AppTestSupport.idle();

        assertFalse(service.hasGpsListeners());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
        // Back ends the foreground and the binding, but the map is still started, so GPS still
        // listens until the stop that follows.
        assertTrue(shadow.isForegroundStopped());
        assertTrue(listening(app, service.gpsListener));
        controller.pause().stop();
        assertFalse(listening(app, service.gpsListener));
    }

    /** An older map screen that stops after a newer one was created releases its own keep-GPS binding, so none is left once the newer one goes back. */
    @Test
    public void olderMapScreenReleasesItsOwnBindingWhenItStops() {
        Application app = AppTestSupport.setUpPhone();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keep_gps_active", true).commit();
        // The returned service is not needed here; the call only makes binds reach a service.
        startService(app);
        ActivityController<MainActivity> older = AppTestSupport.launch();
        ActivityController<MainActivity> newer = AppTestSupport.launch();

        // The older screen stops after the newer one was created; the newer screen's binding must
        // still keep GPS listeners.
        older.pause().stop();
        assertTrue(WAYService.hasGpsListeners());
        newer.get().onBackPressed();
        // This holds only if the older screen's stop released its own binding and not the newer
        // one's.
        assertFalse(WAYService.hasGpsListeners());
    }

    /** GPS listens only while the map is started or a GPS listener is bound: with keep_gps_active off it stops with the map, and a request queued meanwhile listens until it is answered. */
    @Test
    public void gpsStopsWhenNeitherTheMapNorABoundListenerNeedsIt() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        // The SMS and contacts permissions let the incoming SMS below be handled as a position
        // request.
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS);
        WAYService service = startService(app);
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        GPSListener gps = service.gpsListener;
        assertTrue(listening(app, gps));

        // keep_gps_active is not set here, so stopping the map removes GPS updates and the
        // connected duration drops to 0.
        controller.pause().stop();
        assertFalse(listening(app, gps));
        assertEquals(0, gps.getConnectedDuration());

        // An SMS with the request text from a saved contact queues a request on the stopped
        // screen's smsSender, which turns GPS listening back on.
        AppTestSupport.addContact("Bob", "+15145550101");
        AppTestSupport.receiveSms("+15145550101", "Where are you?");
        assertEquals(1, controller.get().smsSender.pendingRequestCount());
        assertTrue(listening(app, gps));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(AppTestSupport.fix(45.5, -73.6, 20));
        // The request is answered asynchronously, so waitFor polls for up to 8000 ms until the
        // listener is gone.
        AppTestSupport.waitFor(() -> !listening(app, gps), 8000);
        assertEquals(0, controller.get().smsSender.pendingRequestCount());
        assertEquals(0, gps.getConnectedDuration());
    }

    /** The foreground title follows download and GPS listeners, and the service leaves the foreground when both are gone. */
    @Test
    public void foregroundTitleFollowsDownloadAndGpsListeners() {
        Application app = AppTestSupport.setUpPhone();
        WAYService service = startService(app);
        ShadowService shadow = shadowOf(service);
        // Two distinct connections, since download and GPS listeners are bound and unbound by
        // connection object.
        ServiceConnection download = new Connection();
        ServiceConnection gps = new Connection();

        WAYService.bindDownloadListener(download);
        assertEquals(app.getString(R.string.map_download_in_progress), title(shadow.getLastForegroundNotification()));
        WAYService.bindGPSListener(gps);
        assertEquals(app.getString(R.string.map_download_and_gps_tracking), title(shadow.getLastForegroundNotification()));
        WAYService.unbindGPSListener(gps);
        assertEquals(app.getString(R.string.map_download_in_progress), title(shadow.getLastForegroundNotification()));
        // With the GPS listener gone the download listener alone keeps the service in the
        // foreground; removing it too ends the foreground.
        assertFalse(shadow.isForegroundStopped());
        WAYService.unbindDownloadListener(download);
        assertTrue(shadow.isForegroundStopped());
    }

    /**
     * create() runs the service's onCreate; the onBind result is registered under WAYService's
     * ComponentName, so every bindService to WAYService in this application gets that binder. The
     * instance is returned so tests can read its shadow and gpsListener.
     */
    private static WAYService startService(Application app) {
        Intent intent = new Intent(app, WAYService.class);
        WAYService service = Robolectric.buildService(WAYService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WAYService.class), service.onBind(intent));
        return service;
    }

    /**
     * True only when this exact GPSListener object is registered for GPS provider updates; other
     * providers are not checked.
     */
    private static boolean listening(Application app, GPSListener gps) {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(gps);
    }

    /**
     * Reads the notification's EXTRA_TITLE; a notification without a title makes toString throw a
     * NullPointerException.
     */
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * No-op connection; only its identity matters, as the key passed to bind and unbind.
     */
    private static class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
