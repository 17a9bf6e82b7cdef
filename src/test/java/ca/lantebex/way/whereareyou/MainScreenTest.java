/*
 * Robolectric tests of MainActivity's main screen: the toolbar GPS action, the bottom sheet
 * contact list and phone picker, the SMS request flow, the drawer's contact entries, the online
 * toggle and the first-run permission prompts. Screens are launched through launch, which records
 * each controller so stopLaunched can pause and stop every one after the test and stop its
 * contactNotifier monitoring. Helpers act as a user would: openSheet clicks the FAB, confirmSend
 * taps a row and accepts the dialog, pick answers the phone picker, and drawerEntry,
 * pendingIconRes and iconRes read back menu items and the resource ids their drawables were
 * created from. Saved contacts are checked by parsing the "allContacts" JSON in the "WAY"
 * preferences.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.contacts.Position;
import ca.lantebex.way.whereareyou.maps.MapManager;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The GPS icon follows off / not fixed / fixed, the own marker follows each fix, and "Centre on me" moves the map to it. */
    @Test
    public void centreOnMeMovesTheMapToTheFixAndTheIconFollowsTheGps() {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // GPS is disabled before launch, so the icon starts in the off state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch(AppTestSupport.launch());
        MenuItem gps = menu(activity).findItem(R.id.action_gps_center_map);
        assertEquals(R.drawable.ic_gps_off_white_24dp, iconRes(gps));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // idle lets the provider change reach the screen before the icon is read.
        AppTestSupport.idle();
        assertEquals(R.drawable.ic_gps_not_fixed_white_24dp, iconRes(gps));

        shadowOf(locationManager).simulateLocation(AppTestSupport.fix(45.5, -73.6, 10));
        AppTestSupport.idle();
        assertEquals(R.drawable.ic_gps_fixed_white_24dp, iconRes(gps));
        // Private fields are read by name through AppTestSupport.field, so renaming mapHelper or
        // locationLayer breaks this test.
        MapManager map = AppTestSupport.field(activity, "mapHelper");
        MapData ownLocation = AppTestSupport.field(map, "locationLayer");
        assertPoints(ownLocation.getPoints(), 45.5, -73.6);

        // The second fix comes only after the main looper has advanced two seconds; the marker
        // check that follows depends on that gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locationManager).simulateLocation(AppTestSupport.fix(46.8, -71.2, 10));
        AppTestSupport.idle();
        assertPoints(ownLocation.getPoints(), 46.8, -71.2);

        // performIdentifierAction runs the same handler as a tap on the toolbar action.
        menu(activity).performIdentifierAction(R.id.action_gps_center_map, 0);
        assertEquals(46.8, map.getPosition().latitude, 1e-6);
        assertEquals(-71.2, map.getPosition().longitude, 1e-6);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppTestSupport.idle();
        assertEquals(R.drawable.ic_gps_off_white_24dp, iconRes(gps));
    }

    /** "Centre on me" asks for fine location (code 3), then opens the location settings while GPS is off, then toasts while there is no fix. */
    @Test
    public void centreOnMeAsksForLocationOpensGpsSettingsOrWaitsForAFix() {
        Application app = AppTestSupport.setUpPhone();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // No location permission is granted here, so the first tap raises the prompt rather than
        // moving the map.
        MainActivity activity = launch(AppTestSupport.launch());

        menu(activity).performIdentifierAction(R.id.action_gps_center_map, 0);
        ShadowActivity.PermissionsRequest prompt = AppTestSupport.answerPermissionPrompt(activity, true);
        assertEquals(3, prompt.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, prompt.requestedPermissions);

        // With the permission held and GPS disabled, the tap opens the location source settings;
        // nextStarted skips the permission request intent left by the prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        menu(activity).performIdentifierAction(R.id.action_gps_center_map, 0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).intent.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu(activity).performIdentifierAction(R.id.action_gps_center_map, 0);
        // With GPS enabled but no fix, nothing is started and only the toast appears.
        assertNull(nextStarted(activity));
        assertEquals("Still waiting for a GPS position.", ShadowToast.getTextOfLatestToast());
    }

    /** FAB, search row, contacts prompt (code 4), phone picker; the picked row is kept, saved and listed in the sheet. */
    @Test
    public void addingAContactFromThePhonePickerKeepsSavesAndListsIt() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        MainActivity activity = launch(AppTestSupport.launch());
        ListView list = openSheet(activity);

        // READ_CONTACTS is not held, so the search row asks first and the picker is opened only
        // after the grant.
        activity.findViewById(R.id.bottom_sheet_search_contacts).performClick();
        ShadowActivity.PermissionsRequest prompt = AppTestSupport.answerPermissionPrompt(activity, true);
        assertEquals(4, prompt.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, prompt.requestedPermissions);
        // addPhone returns the phone row Uri, which pick hands back as the picker result.
        pick(activity, ContactsProviderStandIn.addPhone("lookup-ann", "Ann", "+15145550101",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null));

        ContactList contacts = ContactList.getInstance(app);
        assertEquals(1, contacts.size());
        assertEquals("+15145550101", contacts.get(0).getPhoneNumber());
        assertEquals(Arrays.asList("lookup-ann"), savedLookups(app));
        assertEquals(1, list.getAdapter().getCount());
        // getView builds row 0 on its own, outside any layout pass, to check its text.
        assertNotNull(findText(list.getAdapter().getView(0, null, list), "Ann"));
    }

    /** ContactList.addContact: with contacts readable the search row opens the picker at once, and a second pick of the same phone moves it to the front instead of adding it again. */
    @Test
    public void pickingTheSamePhoneAgainDoesNotDuplicateTheContact() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launch(AppTestSupport.launch());
        openSheet(activity);
        Uri ann = ContactsProviderStandIn.addPhone("lookup-ann", "Ann", "+15145550101",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        Uri bob = ContactsProviderStandIn.addPhone("lookup-bob", "Bob", "+15145550102",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);

        // Picking the first phone, a second one, then the first again must leave two contacts with
        // the repeated one at index 0 and no duplicate.
        for (Uri row : new Uri[]{ann, bob, ann}) {
            activity.findViewById(R.id.bottom_sheet_search_contacts).performClick();
            // READ_CONTACTS is held, so no prompt may come between the click and the picker.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            pick(activity, row);
        }

        ContactList contacts = ContactList.getInstance(app);
        assertEquals(2, contacts.size());
        assertEquals("Ann", contacts.get(0).getDisplayName());
        assertEquals(Arrays.asList("lookup-ann", "lookup-bob"), savedLookups(app));
    }

    /** Tap a contact, "Send position request?", SEND SMS, SMS prompt (code 2); the request SMS goes out and the pending contact shows in the drawer with the outgoing icon. */
    @Test
    public void askingAContactSendsTheRequestSmsAndListsItAsPendingInTheDrawer() throws Exception {
        AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS);
        Contact ann = AppTestSupport.addContact("Ann", "+15145550101");
        MainActivity activity = launch(AppTestSupport.launch());

        confirmSend(openSheet(activity), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.contact_name_textview)).getText().toString());
        assertEquals("+15145550101 (Mobile)", ((TextView) dialog.findViewById(R.id.contact_phone_number_textview)).getText().toString());
        // Nothing is sent while the SMS permission prompt is still open; the SMS goes out only
        // after it is granted.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ShadowActivity.PermissionsRequest prompt = AppTestSupport.answerPermissionPrompt(activity, true);
        assertEquals(2, prompt.requestCode);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15145550101", sms.getDestinationAddress());
        // startsWith allows text after the request phrase.
        assertTrue(sms.getText().startsWith("Where are you?"));
        assertTrue(ann.isPositionRequestPending());
        // The drawer is updated asynchronously, so waitFor polls for up to 10000 ms.
        AppTestSupport.waitFor(() -> drawerEntry(activity, "Ann") != null, 10000);
        assertEquals(R.drawable.ic_call_made_black_18dp, pendingIconRes(drawerEntry(activity, "Ann")));
    }

    /** With the SMS permission held, SEND SMS sends at once without asking. */
    @Test
    public void sendingWithTheSmsPermissionHeldDoesNotAskForIt() {
        AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        AppTestSupport.addContact("Ann", "+15145550101");
        MainActivity activity = launch(AppTestSupport.launch());

        confirmSend(openSheet(activity), 0);

        // No permission request at all proves the send did not ask.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("+15145550101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** Drawer rule: a pending request shows the green outgoing icon before 600 s and the red missed icon from 600 s. */
    @Test
    public void aPendingRequestTurnsFromOutgoingToMissedAfterTenMinutes() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS);
        ContactsProviderStandIn.addPhone("lookup-ann", "Ann", "+15145550101", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        ContactsProviderStandIn.addPhone("lookup-bob", "Bob", "+15145550102", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        // Ages of 540000 ms (9 minutes) and 600000 ms (10 minutes) put one request under the 600 s
        // limit and the other exactly on it. Time passing during the test only ages both, so the
        // first stays outgoing only while the test runs under 60 s.
        long now = System.currentTimeMillis();
        JSONArray saved = new JSONArray()
                .put(pendingJson("lookup-ann", now - 540000))
                .put(pendingJson("lookup-bob", now - 600000));
        // Written before launch so the screen loads these two pending contacts at start.
        app.getSharedPreferences("WAY", 0).edit().putString("allContacts", new JSONObject().put("contacts", saved).toString()).commit();

        MainActivity activity = launch(AppTestSupport.launch());

        assertEquals(R.drawable.ic_call_made_black_18dp, pendingIconRes(drawerEntry(activity, "Ann")));
        assertEquals(R.drawable.ic_call_missed_outgoing_black_18dp, pendingIconRes(drawerEntry(activity, "Bob")));
    }

    /** Long press on a contact, "Remove contact?", Yes; it leaves the list, the saved contacts and the drawer. */
    @Test
    public void removingAContactDropsItFromTheListAndTheSavedContacts() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS);
        Contact ann = AppTestSupport.addContact("Ann", "+15145550101");
        // The first contact gets a position before launch, and the drawer is expected to list it.
        ann.addPosition(new Position(AppTestSupport.fix(48.85, 2.35, 20), new ArrayList<Location>()));
        AppTestSupport.addContact("Bob", "+15145550102");
        MainActivity activity = launch(AppTestSupport.launch());
        ListView list = openSheet(activity);
        assertNotNull(drawerEntry(activity, "Ann"));

        // List position 1 is expected to hold the first added contact, since only the other one
        // remains after removal.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove contact?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        ContactList contacts = ContactList.getInstance(app);
        assertEquals(1, contacts.size());
        assertEquals("Bob", contacts.get(0).getDisplayName());
        assertEquals(Arrays.asList("lookup-Bob"), savedLookups(app));
        assertNull(drawerEntry(activity, "Ann"));
    }

    /** The drawer's Online item toggles user_online and its title, and a start while offline shows the offline snackbar. */
    @Test
    public void onlineToggleSwitchesThePreferenceAndAnOfflineStartSaysSo() {
        Application app = AppTestSupport.setUpPhone();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity activity = launch(AppTestSupport.launch());
        // user_online is not set yet, so the first start shows no offline text.
        assertNull(findText(activity.getWindow().getDecorView(), "You are currently offline."));

        navigationMenu(activity).performIdentifierAction(R.id.nav_online, 0);
        // The default of true means a false result proves the toggle wrote the preference.
        assertFalse(prefs.getBoolean("user_online", true));
        assertEquals("Offline", navigationMenu(activity).findItem(R.id.nav_online).getTitle().toString());

        // A second screen reads the preference at start and shows the offline snackbar.
        MainActivity offline = launch(AppTestSupport.launch());
        assertNotNull(findText(offline.getWindow().getDecorView(), "You are currently offline."));
        assertEquals("Offline", navigationMenu(offline).findItem(R.id.nav_online).getTitle().toString());

        navigationMenu(offline).performIdentifierAction(R.id.nav_online, 0);
        // The default of false means a true result proves the toggle wrote the preference back.
        assertTrue(prefs.getBoolean("user_online", false));
        assertEquals("Online", navigationMenu(offline).findItem(R.id.nav_online).getTitle().toString());
    }

    /** The notification's ContactPhoneNumber extra, and the contact's drawer entry, move the map to the contact. */
    @Test
    public void aContactsNotificationOrDrawerEntryMovesTheMapToIt() {
        Application app = AppTestSupport.setUpPhone();
        AppTestSupport.grant(Manifest.permission.READ_CONTACTS);
        Contact bob = AppTestSupport.addContact("Bob", "+15145550102");
        bob.addPosition(new Position(AppTestSupport.fix(48.85, 2.35, 20), new ArrayList<Location>()));
        // The intent carries what the test expects from the contact's notification: the phone
        // number extra, the launcher category and CLEAR_TOP with SINGLE_TOP.
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("ContactPhoneNumber", "+15145550102")
                .addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class, fromNotification).setup());
        // idle runs the posted work that centres on the contact before the position is read.
        AppTestSupport.idle();
        MapManager map = AppTestSupport.field(activity, "mapHelper");
        assertEquals(48.85, map.getPosition().latitude, 1e-6);
        assertEquals(2.35, map.getPosition().longitude, 1e-6);

        // LngLat takes longitude first; moving the map away first means the drawer selection must
        // move it back to the contact.
        map.setPosition(new LngLat(-73.6, 45.5));
        activity.onNavigationItemSelected(drawerEntry(activity, "Bob"));
        assertEquals(48.85, map.getPosition().latitude, 1e-6);
        assertEquals(2.35, map.getPosition().longitude, 1e-6);
    }

    /** On first run the answer to the location prompt (code 1) brings the "Send location requests" tip, which a tap hides. */
    @Test
    public void firstRunShowsTheTipPromptAfterTheLocationAnswerAndATapHidesIt() {
        AppTestSupport.setUpPhone();
        MainActivity activity = launch(AppTestSupport.launch());
        View content = activity.findViewById(android.R.id.content);
        assertNull(findText(content, "Send location requests"));

        // Nothing was granted, so the prompt raised at launch is the location one with code 1; the
        // tip appears only after it is answered.
        ShadowActivity.PermissionsRequest prompt = AppTestSupport.answerPermissionPrompt(activity, true);
        assertEquals(1, prompt.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                prompt.requestedPermissions);
        TextView tip = findText(content, "Send location requests");
        assertNotNull(tip);

        ((View) tip.getParent()).performClick();
        AppTestSupport.idle();
        assertNull(findText(content, "Send location requests"));
    }

    /** First run without the initial permissions: the screen starts, asks for them (code 0), sets the map up on the answer, then asks for location (code 1). */
    @Test
    public void firstRunWithoutTheInitialPermissionsAsksForThemThenForLocation() {
        Application app = AppTestSupport.setUpPhone();
        // Denying these install-time permissions makes the screen ask for them with code 0 and
        // leave the map unready until they are granted.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity activity = launch(AppTestSupport.launch());
        MapManager map = AppTestSupport.field(activity, "mapHelper");
        assertFalse(map.isReady());

        assertEquals(0, AppTestSupport.answerPermissionPrompt(activity, true).requestCode);
        assertTrue(map.isReady());
        assertEquals(1, AppTestSupport.answerPermissionPrompt(activity, true).requestCode);
        assertNotNull(findText(activity.findViewById(android.R.id.content), "Send location requests"));
    }

    /**
     * Every screen launched by a test is paused and stopped and its contact monitoring ended, so
     * its listeners do not keep running into the next test.
     */
    @After
    public void stopLaunched() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop();
            controller.get().contactNotifier.stopMonitoring();
        }
    }

    /**
     * Controllers in launch order, filled by launch and drained by stopLaunched.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /**
     * Records the controller for cleanup and returns its activity; every screen in these tests
     * goes through here.
     */
    private MainActivity launch(ActivityController<MainActivity> controller) {
        launched.add(controller);
        return controller.get();
    }

    /**
     * Clicking the FAB and idling opens the bottom sheet; the returned list holds the saved
     * contacts.
     */
    private static ListView openSheet(MainActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        AppTestSupport.idle();
        return activity.findViewById(R.id.contactListView);
    }

    /**
     * Takes the next started activity, checks it is the phone picker with request code 1, then
     * returns RESULT_OK with the given row as data.
     */
    private static void pick(MainActivity activity, Uri row) {
        ShadowActivity.IntentForResult picker = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.intent.getType());
        assertEquals(1, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(row));
        AppTestSupport.idle();
    }

    /**
     * Each call consumes entries; the permission request intents the shadow records for
     * requestPermissions are skipped, and null is returned when nothing else was started.
     */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    /**
     * Taps the row at position, checks the confirmation title and presses the positive button,
     * then idles so the send runs.
     */
    private static void confirmSend(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send position request?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * Returns the lookup key of each saved contact in stored order.
     */
    private static List<String> savedLookups(Application app) throws Exception {
        JSONArray saved = new JSONObject(app.getSharedPreferences("WAY", 0).getString("allContacts", ""))
                .getJSONArray("contacts");
        List<String> lookups = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            lookups.add(saved.getJSONObject(i).getString("lookup"));
        }
        return lookups;
    }

    /**
     * A saved pending contact in the same JSON shape the screen loads, with its request time in
     * milliseconds.
     */
    private static JSONObject pendingJson(String lookup, long requestTime) throws Exception {
        return new JSONObject().put("lookup", lookup).put("data2", "2").put("positionRequestPending", true)
                .put("lastPositionRequestTime", requestTime).put("positions", new JSONArray());
    }

    private static Menu navigationMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Returns the first item in the group_communications submenu whose title equals name exactly,
     * or null, which tests use to prove an entry is gone.
     */
    private static MenuItem drawerEntry(Activity activity, String name) {
        SubMenu contacts = navigationMenu(activity).findItem(R.id.group_communications).getSubMenu();
        for (int i = 0; i < contacts.size(); i++) {
            if (name.equals(contacts.getItem(i).getTitle().toString())) {
                return contacts.getItem(i);
            }
        }
        return null;
    }

    /**
     * The resource id the entry's action view icon was created from; it needs an action view
     * containing imageView.
     */
    private static int pendingIconRes(MenuItem entry) {
        ImageView icon = entry.getActionView().findViewById(R.id.imageView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search for a TextView whose full text equals text; unlike printTexts it checks
     * no visibility.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The resource id the item's icon drawable was created from.
     */
    private static int iconRes(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /**
     * Requires exactly one point, matched within 1e-6 degrees.
     */
    private static void assertPoints(List<LngLat> points, double latitude, double longitude) {
        assertEquals(1, points.size());
        assertEquals(latitude, points.get(0).latitude, 1e-6);
        assertEquals(longitude, points.get(0).longitude, 1e-6);
    }
}
