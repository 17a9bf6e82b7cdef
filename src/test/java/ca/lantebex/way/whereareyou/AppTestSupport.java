package ca.lantebex.way.whereareyou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.SMS.SmsReceiver;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;

import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.contacts.ContactsProviderStandIn;
import com.peldelia.android.core.CoreDependencyInjector;
import com.peldelia.android.core.DependencyInjector;
import com.peldelia.android.core.PeldeliaManager;
import com.b.a.a.BillingStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tileserver.LocalTileServer;

/**
 * The phone's part in the tests: its contacts, permissions, GPS fixes and incoming SMS, the local
 * tile server, and the launch of the app from its launcher intent.
 */
public final class AppTestSupport {

    public static final int TILE_SERVER_PORT = 8765;

    private static final List<MainActivity> launched = new ArrayList<>();

    private AppTestSupport() {
    }

    /**
     * Robolectric keeps static fields between tests in one process, so the app's process-wide
     * singletons and listener lists are reset here, as a new process would have them.
     */
    public static Application setUpPhone() {
        setStatic(ContactList.class, "instance", null);
        setStatic(OfflineMapManager.class, "instance", null);
        setStatic(OfflineMapManager.class, "listeners", null);
        // The manifest's SmsReceiver is made with this test's application, so its
        // SmsPositionNotifier registered last; earlier tests' listeners are dropped.
        Vector<SmsReceiver.ResponseListener> listeners = getStatic(SmsReceiver.class, "listeners");
        setStatic(SmsReceiver.class, "listeners", null);
        if (listeners != null && !listeners.isEmpty()) {
            SmsReceiver.addListener(listeners.lastElement());
        }
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        setStatic(MainActivity.class, "activeInstance", null);
        setStatic(WAYService.class, "gpsListenerCount", 0);
        setStatic(WAYService.class, "downloadListenerCount", 0);
        setStatic(WAYService.class, "runningService", null);
        setStatic(CoreDependencyInjector.class, "instance", null);
        setStatic(DependencyInjector.class, "instance", null);
        setStatic(PeldeliaManager.class, "instance", null);
        WAYApplication.initialized = false;
        ContactsProviderStandIn.clear();
        BillingStandIn.reset();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        LocalTileServer.start(TILE_SERVER_PORT);
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Starts the launcher activity the way the home screen does, and lets the map become ready.
     */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        launched.add(controller.get());
        idle();
        return controller;
    }

    /**
     * Stops the drawer refresh of each map screen launched since the last call. Its thread posts a
     * refresh every second, and one posted while the next test is being set up would run before
     * Robolectric has made that test's ActivityThread.
     */
    public static void stopDrawerRefreshes() {
        for (MainActivity activity : launched) {
            activity.contactNotifier.stopMonitoring();
        }
        launched.clear();
    }

    /**
     * A pick in the drawer; DrawerLayout's animations never settle here, so it opens and closes
     * at once (a screen picked there opens once the drawer has closed).
     */
    public static void pickInDrawer(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
    }

    /**
     * The user's answer to the last permission prompt of the activity.
     */
    public static ShadowActivity.PermissionsRequest answerPermissionPrompt(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            grant(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on background threads.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * A contact of the phone's address book, picked into the app's contact list.
     */
    public static Contact addContact(String name, String number) {
        Context context = RuntimeEnvironment.getApplication();
        Contact contact = new Contact(context, ContactsProviderStandIn.addPhone("lookup-" + name, name, number,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null));
        ContactList.getInstance(context).addContact(contact);
        return contact;
    }

    /**
     * A GPS fix as the location manager hands it over.
     */
    public static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Delivers an SMS the way the radio does: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU.
     */
    public static void receiveSms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);    // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.replace("+", "").length());
        pdu.write(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
        pdu.write(0);    // protocol identifier
        pdu.write(0);    // GSM 7-bit alphabet
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}); // 2026-12-16 12:00:00
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
