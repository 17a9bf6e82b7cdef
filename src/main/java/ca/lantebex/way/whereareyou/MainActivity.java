/*
 * Runs the app's main screen: a map, a navigation drawer that lists contacts with a known position
 * or a pending request, and a bottom sheet for picking a contact to send a position request SMS
 * to. onStart registers the activity with SmsReceiver and the GPS listener, refreshes the markers
 * and menus, and binds or unbinds one static service connection according to the keep_gps_active
 * preference; onStop undoes the registration. Permissions are asked for in a chain under request
 * codes 0 to 4, and onRequestPermissionsResult resumes the step that needed each one. A drawer
 * choice is kept in pendingNavAction and its screen is opened only once the drawer has closed,
 * while activity results add a picked contact or apply a chosen map style.
 */
package ca.lantebex.way.whereareyou;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.lantebex.way.whereareyou.Activities.AboutActivity;
import ca.lantebex.way.whereareyou.Activities.LogcatActivity;
import ca.lantebex.way.whereareyou.Activities.MapStylesActivity;
import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.Activities.SettingsActivity;
import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.SMS.SmsReceiver;
import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.adapters.ContactRefreshMonitor;
import ca.lantebex.way.whereareyou.adapters.ContactListAdapter;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.contacts.Position;
import ca.lantebex.way.whereareyou.util.GeoPoint;
import ca.lantebex.way.whereareyou.util.PermissionChecker;
import ca.lantebex.way.whereareyou.maps.DensityUtils;
import ca.lantebex.way.whereareyou.maps.MapManager;
import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;
import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.firebase.crash.FirebaseCrash;
import com.peldelia.android.graphics.MapFragment;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapController;
import com.splunk.mint.Mint;

import java.util.Arrays;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Receives SMS replies through SmsReceiver.ResponseListener, GPS changes through
 * GPSListenerCallback and map pan or zoom through MapMoveListener, and each of these refreshes the
 * map, the drawer or the floating debug text.
 */
public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SmsReceiver.ResponseListener, GPSListener.GPSListenerCallback, MapManager.MapMoveListener {
    private NavigationView navigationView = null;
    private MenuItem gpsMenuItem = null;
    private MenuItem infoBoxMenuItem = null;
    private MenuItem simulateGpsMenuItem = null;
    private MenuItem simulateContactMenuItem = null;
    private MenuItem refreshMenuItem = null;
    private MenuItem saveLocationsMenuItem = null;
    private MenuItem tileBoundsMenuItem = null;
    private MenuItem allLabelsMenuItem = null;
    private MenuItem clearTilepacksMenuItem = null;
    private MenuItem logcatMenuItem = null;
    private MenuItem downloadBaseMapMenuItem = null;
    /**
     * Stays null until setupContactList runs, so onActivityResult checks it before calling
     * notifyDataSetChanged.
     */
    ContactListAdapter contactAdapter = null;
    /**
     * Holds the contact last tapped or long-pressed in the bottom-sheet list; the dialogs read it,
     * and so does sendPositionRequest when it runs later from the SMS permission answer under code
     * 2.
     */
    Contact selectedContact = null;
    ContactRefreshMonitor contactNotifier = new ContactRefreshMonitor(this);
    private MapManager mapHelper;
    /**
     * Set when the instance is built and written in each lifecycle log line, so the log lines of
     * two coexisting instances can be told apart.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Guards the shared connection so this instance binds at most once and unbinds only what it
     * bound; onStart, onStop and onBackPressed all check it first.
     */
    private boolean serviceBound = false;
    private String mapStyleUri = "";
    /**
     * Static, so it points to the most recently created instance; onStop compares it with this to
     * decide whether to pause the map or to release the service binding.
     */
    private static MainActivity activeInstance = null;
    /**
     * Records the drawable last set on the GPS menu item; updateGpsIcon chooses one of three
     * icons.
     */
    private int gpsIconRes = 0;
    /**
     * Counts taps on the drawer header icon and is never reset, so taps made across several menu
     * rebuilds all add up toward the threshold of ten.
     */
    private int tapCount = 0;
    private boolean debugUnlocked = false;
    /**
     * Zero means that no screen is waiting; otherwise it holds the drawer item id whose screen
     * onDrawerClosed opens through openSelectedScreen, which then sets it back to zero.
     */
    private int pendingNavAction = 0;
    com.c.a.a_2 sendTipPrompt = null;

    /**
     * This and the other injected fields are set by the inject call in onCreate, so no code may
     * use them before that line.
     */
    @Inject
    public GPSListener locationService;

    @Inject
    public SmsSender smsSender;

    @Inject
    public RemoteConfigManager remoteConfigManager;

    @Inject
    public PurchasedTilePacks tilePackManager;

    /**
     * The application context is used for inflating the bottom sheet, for building picked contacts
     * and for permission checks inside listeners.
     */
    private Context appContext;
    private MainActivity selfActivity;

    /**
     * Static, like the connection that fills it, so the value is shared by every instance of the
     * activity and is null whenever no service is connected.
     */
    private static WAYService boundService = null;

    /**
     * One static connection object, so that any instance can unbind the binding that another
     * instance made, because both hand the same object to WAYService.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the bound service returns its LocalBinder; another binder type
            // would throw ClassCastException here.
            WAYService.LocalBinder binder = (WAYService.LocalBinder) service;
            boundService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            boundService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("WhereAreYou", "------------------ MainActivity.onCreate " + startTime);
        super.onCreate(savedInstanceState);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // Injection must come before the two calls that follow, since fetchConfig and
        // startCloudSynchronization both run on injected fields.
        WAYApplication.getComponent().inject(this);

        remoteConfigManager.fetchConfig();
        tilePackManager.startCloudSynchronization();

        // Marks this as the newest instance before any view setup, so that an older instance
        // stopping later sees that it has been replaced.
        activeInstance = this;
        selfActivity = this;
        appContext = this.getApplicationContext();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        setupFab();

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle syncs the toolbar's drawer icon and also serves as the drawer listener, which
        // lets the override below act on every close.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Open the screen picked in the drawer once it has closed.
                if (pendingNavAction != 0) {
                    openSelectedScreen();
                }
            }
        };

        // Registering the toggle as the listener is what makes onDrawerClosed, and so the deferred
        // screen launch, run at all.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The map is initialised now only if the initial permissions are already held; otherwise
        // they are requested with code 0 and the map is set up on their answer. The location
        // prompt then follows that answer, as only one request can be pending at a time.
        if (PermissionChecker.hasPermissions(this, PermissionChecker.INITIAL_PERMISSIONS)) {
            initMap();
            requestLocationPermissions();
        } else {
            // A MapManager that is not yet initialised keeps isReady calls elsewhere from hitting
            // null; initMap reuses this same object once permission code 0 is granted.
            mapHelper = new MapManager();
            ActivityCompat.requestPermissions(this, PermissionChecker.INITIAL_PERMISSIONS, 0);
        }

        // This applies a ContactPhoneNumber extra from the launching intent, for example from a
        // notification, by moving the map to that contact's last position.
        handleIntent(getIntent());

        final SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The default of true means a fresh install counts as online, so the offline snackbar
        // appears only after the user has switched the drawer toggle off.
        boolean userOnline = getPrefs.getBoolean("user_online", true);

        if (!userOnline) {
            Snackbar.make(findViewById(android.R.id.content), "You are currently offline.", Snackbar.LENGTH_LONG).show();
        }


        // The toolbar's top margin becomes the status bar inset plus 12 dp; with a 24 px inset at
        // density 2 that is 24 + 24 = 48 px. The insets are then consumed, so child views get no
        // further inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = insets.getSystemWindowInsetTop() + (int) DensityUtils.dpToPx(12);
                return insets.consumeSystemWindowInsets();
            }
        });

        // Creates the three notification channels every time the screen is created; creating a
        // channel that already exists with the same id is harmless on Android.
        ForegroundNotifier.createNotificationChannel(this);
        OfflineMapNotifier.createNotificationChannel(this);
        SmsPositionNotifier.createNotificationChannel(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Does nothing if there is no intent, no extras, no matching contact or no last position. In
     * every case except a null intent the activity's intent is then cleared, so a later onStart
     * does not move the map again.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String contactPhoneNumber = extras.getString("ContactPhoneNumber");
                if (contactPhoneNumber != null) {
                    ContactList contacts = ContactList.getInstance(this);
                    Contact contact = contacts.findByPhoneNumber(contactPhoneNumber);
                    if (contact != null) {
                        if (mapHelper != null) {
                            Position lastPosition = contact.getLastPosition();
                            if (lastPosition != null) {
                                mapHelper.moveTo(lastPosition.getLocation());
                            }
                        }
                    }
                }
            }
            // Clearing the intent makes the getIntent call in onStart return null, which
            // handleIntent ignores, so the same extra is acted on once.
            setIntent(null);
        }
    }


    @Override
    protected void onStart() {
        Log.i("WhereAreYou", "MainActivity.onStart " + startTime);

        // Paired with the removal calls in onStop, so SMS replies and GPS callbacks reach this
        // activity only while it is started.
        SmsReceiver.addListener(this);
        locationService.registerCallback(this);

        // Refreshes the info box, the debug menu, the drawer, the markers and the contact monitor,
        // since contacts or preferences may have changed while the screen was stopped.
        refreshState();

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean keepActive = getPrefs.getBoolean("keep_gps_active", false);

        // Follows the keep_gps_active preference on each start. Turning it off in Settings unbinds
        // on the next return here, and the serviceBound check stops a second bind when the screen
        // is started again.
        if (keepActive) {
            if (!serviceBound) {
                WAYService.bindGPSListener(serviceConnection);
                serviceBound = true;
            }
        } else {
            if (serviceBound) {
                WAYService.unbindGPSListener(serviceConnection);
                serviceBound = false;
            }
        }

        // Normally a no-op, since handleIntent cleared the intent in onCreate; it matters only if
        // a new intent has been set since then.
        handleIntent(getIntent());

        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("WhereAreYou", "MainActivity.onStop " + startTime);

        SmsReceiver.removeListener(this);
        locationService.unregisterCallback(this);

        // Records in the crash log any stop of an instance other than the newest, so the case can
        // be traced later.
        if (activeInstance != this) {
            FirebaseCrash.log("Assert that last created activity is same as this one");
        }

        // Only the newest instance saves the map state and stops contact monitoring; an older
        // instance stopping after its replacement must not pause the map or monitor that the new
        // one is using.
        if (activeInstance == this) {
            pauseMap();

            contactNotifier.stopMonitoring();
        }

        // An older instance releases the binding that it made itself, through WAYService as it
        // was bound; a newer instance keeps its own.
        if (activeInstance != this) {
            // Unbinds only if this instance made a binding; serviceBound stays per instance even
            // though the connection object is shared.
            if (serviceBound) {
                WAYService.unbindGPSListener(serviceConnection);
                serviceBound = false;
            }
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.i("WhereAreYou", "MainActivity.onBackPressed " + startTime);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // When back closes the screen rather than the drawer, the GPS binding is released
            // first so the service is not left bound to an activity that is finishing.
            if (serviceBound) {
                WAYService.unbindGPSListener(serviceConnection);
                serviceBound = false;
            }

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Menu items are cached because updateGpsIcon, updateDebugMenu and updateInfoBox can run
        // from onStart before the menu exists; each of them checks its item for null first.
        gpsMenuItem = menu.findItem(R.id.action_gps_center_map);
        updateGpsIcon();

        infoBoxMenuItem = menu.findItem(R.id.action_check_info_box);
        simulateGpsMenuItem = menu.findItem(R.id.action_simulate_gps_location_received);
        simulateContactMenuItem = menu.findItem(R.id.action_simulate_contact_position);
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        saveLocationsMenuItem = menu.findItem(R.id.action_save_locations);
        tileBoundsMenuItem = menu.findItem(R.id.action_check_tile_bounds);
        allLabelsMenuItem = menu.findItem(R.id.action_check_all_labels);
        clearTilepacksMenuItem = menu.findItem(R.id.action_clear_tilepacks);
        logcatMenuItem = menu.findItem(R.id.action_logcat_logs);
        downloadBaseMapMenuItem = menu.findItem(R.id.action_download_base_map);

        // Applies the debug visibility at once, since onStart's refreshState may have run while
        // the items were still null.
        updateDebugMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Clears the listener's stored locations and then loads them again.
        if (id == R.id.action_simulate_gps_location_received) {
            locationService.clearLocations();
            locationService.loadLocations();
        } else if (id == R.id.action_simulate_contact_position) {
            // Builds a position from the last GPS fix and its history and gives it to the first
            // stored contact, which goes through the same onContactFound path as a real SMS reply;
            // it does nothing without a fix or without contacts.
            Location loc = locationService.getLastLocation();
            if (loc != null) {
                java.util.ArrayList<Location> locationHistory = locationService.getLocations();
                Position pos = new Position(loc, locationHistory);
                pos.updateTime();

                ContactList contacts = ContactList.getInstance(this);
                if (contacts.size() > 0) {
                    contacts.get(0).addPosition(pos);
                    onContactFound(contacts.get(0));
                }
            }

        } else if (id == R.id.action_refresh) {
            String pin = "test";
            smsSender.newPositionRequest(pin, "5555550123");
        } else if (id == R.id.action_check_info_box) {
            // The toggle sets the box's visibility, but updateInfoBox then applies the debug_mode
            // preference as well, so the box stays visible only when that preference is on.
            LinearLayout floatingInfo = (LinearLayout)findViewById(R.id.floatingInfo);
            if (!item.isChecked()) {
                floatingInfo.setVisibility(View.VISIBLE);
                item.setChecked(true);
                updateInfoBox();
            } else {
                floatingInfo.setVisibility(View.INVISIBLE);
                item.setChecked(false);
            }
        } else if (id == R.id.action_gps_center_map) {
            // Tried in order: ask for fine location under code 3, otherwise open system location
            // settings if GPS is off, otherwise center the map on the last fix or show a toast
            // while none exists yet.
            if (!PermissionChecker.hasPermissions(this, PermissionChecker.FINE_LOCATION_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PermissionChecker.FINE_LOCATION_PERMISSIONS, 3);
            } else if (!locationService.isGpsEnabled()) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else {
                Location lastLocation = locationService.getLastLocation();
                if (lastLocation != null) {
                    if (mapHelper.isReady()) {
                        // GeoPoint takes longitude first and latitude second, the reverse of the
                        // order in which Location exposes them.
                        mapHelper.moveTo(new GeoPoint(lastLocation.getLongitude(), lastLocation.getLatitude()));
                    }
                } else {
                    Toast.makeText(this, "Still waiting for a GPS position.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.action_save_locations) {
            locationService.saveLocations();
        } else if (id == R.id.action_check_tile_bounds) {
            // Tile bounds and tile infos are switched on and off together under a single checkbox.
            if (!item.isChecked()) {
                mapHelper.setDebugFlag(MapController.DebugFlag.TILE_BOUNDS, true);
                mapHelper.setDebugFlag(MapController.DebugFlag.TILE_INFOS, true);
                item.setChecked(true);
            } else {
                mapHelper.setDebugFlag(MapController.DebugFlag.TILE_BOUNDS, false);
                mapHelper.setDebugFlag(MapController.DebugFlag.TILE_INFOS, false);
                item.setChecked(false);
            }
        } else if (id == R.id.action_check_all_labels) {
            if (!item.isChecked()) {
                mapHelper.setDebugFlag(MapController.DebugFlag.DRAW_ALL_LABELS, true);
                item.setChecked(true);
            } else {
                mapHelper.setDebugFlag(MapController.DebugFlag.DRAW_ALL_LABELS, false);
                item.setChecked(false);
            }
        } else if (id == R.id.action_clear_tilepacks) {
            // Saving right after clearing stores the empty pack list, so the cleared state also
            // holds after a restart.
            tilePackManager.clearPacks();
            tilePackManager.savePacks();
        } else if (id == R.id.action_logcat_logs) {
            startActivityForResult(new Intent(this, LogcatActivity.class), 0);
        } else if (id == R.id.action_download_base_map) {

            // Creates one offline map named base_map for the vector source and one for the raster
            // source, each at that source's own maximum zoom.
            OfflineMapManager.getInstance(this).createMap(
                    OfflineMapManager.MapSource.peldelia_vector,
                    "base_map",
                    OfflineMapManager.MapSource.peldelia_vector.getMaxZoom());

            OfflineMapManager.getInstance(this).createMap(
                    OfflineMapManager.MapSource.peldelia_raster,
                    "base_map",
                    OfflineMapManager.MapSource.peldelia_raster.getMaxZoom());
        }


        // Every branch falls through to the superclass result, so the method never reports an item
        // as handled by returning true itself.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These codes must match the ones used when launching: pickContact uses 1 and the map
        // styles screen uses 2. Results for code 0, used by the other screens, are ignored.
        final int PICK_CONTACT = 1;
        final int MAP_STYLE = 2;

        if ((requestCode == PICK_CONTACT) && (resultCode == RESULT_OK)) {
            // Get the URI that points to the selected contact
            Uri contactUri = data.getData();

            Contact contact = new Contact(appContext, contactUri);
            ContactList.getInstance(this).addContact(contact);

            // If the bottom-sheet list was never built, for example when the contact was picked
            // straight after the contacts permission answer, the list is built now instead of
            // being notified.
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            } else {
                setupContactList();
            }
       } else if ((requestCode == MAP_STYLE) && (resultCode == RESULT_OK)) {
            mapStyleUri = data.getData().toString();

            // The style is applied on a background thread; the runnable reads the mapStyleUri
            // field, which holds the URI just returned.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    mapHelper.setMapStyle(mapStyleUri);
                }
            });
        }
    }

    @Override
    public void onPositionReceived() {
        updateInfoBox();
    }

    @Override
    public void onProviderEnabledChanged(boolean enabled) {
        updateGpsIcon();
    }

    /**
     * Called when a reply with a position arrives. The map is centered only if it is ready, but
     * the drawer is rebuilt and the contact is tracked either way.
     */
    @Override
    public void onContactFound(Contact contact) {
        if (mapHelper.isReady()) {
            mapHelper.centerOn(contact);
        }
        rebuildNavigationMenu();

        contactNotifier.trackContact(contact);
    }

    @Override
    public void onUnknownContact(String fromNumber) {
    }

    @Override
    public void onContactUpdated(Contact contact) {
    }

    /**
     * Saves the map state only when the map is ready; a map that was never initialised because
     * permission was refused has nothing to save.
     */
    private void pauseMap() {
        if (mapHelper.isReady()) {
            mapHelper.saveState();
        }
    }

    /**
     * The contact monitor is refilled from the full list only when contacts permission is held,
     * since reading the contact list needs it.
     */
    private void refreshState() {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean isDebugModeOn = getPrefs.getBoolean("debug_mode", false);

        updateInfoBox();
        updateDebugMenu();
        rebuildNavigationMenu();

        if (mapHelper.isReady()) {
            mapHelper.refreshMarkers();
        }

        if (PermissionChecker.hasPermissions(this, PermissionChecker.CONTACTS_PERMISSIONS)) {
            contactNotifier.replaceAll(ContactList.getInstance(this));
        }
    }

    /**
     * Runs on every GPS fix and on each start. It passes the latest location to the map (possibly
     * null when no fix exists yet), updates the GPS icon, and then shows or hides the debug box
     * once the options menu exists.
     */
    private void updateInfoBox() {
        Location loc = locationService.getLastLocation();
        if (mapHelper.isReady()) {
            mapHelper.onLocationChanged(loc);
        }
        updateGpsIcon();

        if (infoBoxMenuItem != null) {
            boolean showDebug = isDebugInfoEnabled();

            LinearLayout floatingInfo = (LinearLayout) findViewById(R.id.floatingInfo);
            if (showDebug) {
                floatingInfo.setVisibility(View.VISIBLE);
            } else {
                floatingInfo.setVisibility(View.INVISIBLE);
            }

            if ((loc != null) && showDebug) {
                // Example: latitude 45.51, longitude -73.56, accuracy 12.4 and a fix time in
                // milliseconds give "GPS 45.5 -73.6 Acc 12 HH:MM:SS (n)", where %tT formats the
                // time and n is the number of stored locations.
                String strLoc = String.format(Locale.US, "GPS %1$.1f %2$.1f Acc %3$.0f %4$tT (%5$d)", loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime(), locationService.getLocationCount());

                TextView txtViewLoc = (TextView) findViewById(R.id.floatingInfo2);
                txtViewLoc.setText(strLoc);
            }


        }
    }

    /**
     * True only when both the debug_mode preference is on and the info box menu item is checked.
     * It reads infoBoxMenuItem directly, so callers rely on the options menu already existing.
     */
    private boolean isDebugInfoEnabled() {

        boolean showDebug = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("debug_mode", false);

        showDebug = showDebug && infoBoxMenuItem.isChecked();
        return showDebug;
    }

    private void updateGpsIcon() {
        // gpsIconRes remembers the shown icon. Nothing happens before the options menu has created
        // gpsMenuItem.
        if (gpsMenuItem != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Three states: off when fine location is not granted or the GPS provider is disabled,
            // fixed when a last location exists, and not fixed while a fix is still awaited.
            if (!PermissionChecker.hasPermissions(this, PermissionChecker.FINE_LOCATION_PERMISSIONS) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsIconRes = R.drawable.ic_gps_off_white_24dp;
            } else {
                Location loc = locationService.getLastLocation();
                if (loc != null) {
                    gpsIconRes = R.drawable.ic_gps_fixed_white_24dp;
                } else {
                    gpsIconRes = R.drawable.ic_gps_not_fixed_white_24dp;
                }
            }

            gpsMenuItem.setIcon(gpsIconRes);
        }
    }

    /**
     * Hides every debug option item whatever the preference says; the logcat item is the only
     * exception, shown once ten header taps have set debugUnlocked.
     */
    private void updateDebugMenu() {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean isDebugModeOn = getPrefs.getBoolean("debug_mode", false);

        if (infoBoxMenuItem != null) {
            infoBoxMenuItem.setVisible(false);
            simulateGpsMenuItem.setVisible(false);
            simulateContactMenuItem.setVisible(false);
            refreshMenuItem.setVisible(false);
            saveLocationsMenuItem.setVisible(false);
            tileBoundsMenuItem.setVisible(false);
            allLabelsMenuItem.setVisible(false);
            clearTilepacksMenuItem.setVisible(false);
            logcatMenuItem.setVisible(debugUnlocked);
            downloadBaseMapMenuItem.setVisible(false);
        }

    }


    /**
     * Until the application reports it is initialized, the full location set is asked for under
     * code 1, whose answer also shows the send tip on the FAB; after that only fine location is
     * asked for, under code 3.
     */
    private void requestLocationPermissions() {
        if (!WAYApplication.initialized) {
            if (!PermissionChecker.hasPermissions(this, PermissionChecker.LOCATION_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PermissionChecker.LOCATION_PERMISSIONS, 1);
            }
        } else {
            if (!PermissionChecker.hasPermissions(this, PermissionChecker.FINE_LOCATION_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PermissionChecker.FINE_LOCATION_PERMISSIONS, 3);
            }
        }
    }

    /**
     * Reuses the MapManager made in onCreate when one exists, so code already holding mapHelper
     * keeps the same object.
     */
    private void initMap() {
        if (mapHelper == null) {
            mapHelper = new MapManager();
        }

        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        mapHelper.initMap(mapFragment, this);
    }

    /**
     * The checked state mirrors the online flag, because onNavigationItemSelected reads isChecked
     * to work out the next value.
     */
    private void setOnlineState(MenuItem item, boolean online) {

        if (online) {
            item.setChecked(true);
            item.setTitle("Online");
            item.setIcon(R.drawable.ic_eye_grey600_24dp);
        } else {
            item.setChecked(false);
            item.setTitle("Offline");
            item.setIcon(R.drawable.ic_eye_off_grey600_24dp);
        }

    }

    /**
     * Called on start, on each contact reply and after a removal. It reapplies the online toggle,
     * rebuilds the contacts submenu and attaches the header tap listener again.
     */
    private void rebuildNavigationMenu() {
        Log.i("WhereAreYou", "MainActivity.updateNavigationView");

        // A null tint list keeps the contact avatars in their own colours instead of tinting them
        // with the drawer's single tint.
        navigationView.setItemIconTintList(null);

        //Update menu items

        Menu menu = navigationView.getMenu();

        MenuItem networkToggleItem = menu.findItem(R.id.nav_online);

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean userOnline = getPrefs.getBoolean("user_online", true);

        setOnlineState(networkToggleItem, userOnline);

        if (PermissionChecker.hasPermissions(this, PermissionChecker.CONTACTS_PERMISSIONS)) {
            Log.i("WhereAreYou", "MainActivity.updateNavigationView WE HAVE PERMIMSSION");

            ContactList contacts = ContactList.getInstance(this);

            // The contacts submenu is cleared on every refresh, then refilled only if at least one
            // contact has a position or a pending request.
            MenuItem commsItem = menu.findItem(R.id.group_communications);
            SubMenu commsMenu = commsItem.getSubMenu();
            commsMenu.clear();

            if (contacts.size() > 0) {



                boolean gotPositions = false;
                // The first pass only checks whether any contact is displayable, so the submenu
                // stays empty when none are.
                for (Contact contact : contacts) {
                    gotPositions |= isContactDisplayable(contact);
                }


                if (gotPositions) {
                    for (Contact contact : contacts) {

                        if (isContactDisplayable(contact)) {

                            MenuItem contactItemMenu = commsMenu.add(contact.getDisplayName());
                            // Each entry shows the avatar as its icon and a custom action view
                            // whose text and image are filled in below.
                            contactItemMenu.setIcon(new BitmapDrawable(getResources(), contact.getAvatar()));
                            MenuItemCompat.setActionView(contactItemMenu, R.layout.contact_menuitem);

                            // The contact is stored on the action view so that
                            // onNavigationItemSelected can tell a contact entry from a fixed item
                            // and move the map to it.
                            contactItemMenu.getActionView().setTag(contact);

                            ImageView imageForContactMenuItem = (ImageView) contactItemMenu.getActionView().findViewById(R.id.imageView);
                            TextView textForContactMenuItem = (TextView) contactItemMenu.getActionView().findViewById(R.id.nav_contactmenuitem_text);

                            if (contact.isPositionRequestPending()) {
                                textForContactMenuItem.setText(Position.formatTimeAgo(contact.secondsSinceLastRequest(), contact.getLastPositionRequestTime()));

                                // Under 600 seconds (ten minutes) a pending request gets a green
                                // outgoing icon, and after that a red missed icon; for example 300
                                // s is shown green and 900 s red.
                                if (contact.secondsSinceLastRequest() < 600L) {
                                    imageForContactMenuItem.setImageResource(R.drawable.ic_call_made_black_18dp);
                                    DrawableCompat.setTint(imageForContactMenuItem.getDrawable(), getResources().getColor(R.color.green_700));
                                } else {
                                    imageForContactMenuItem.setImageResource(R.drawable.ic_call_missed_outgoing_black_18dp);
                                    DrawableCompat.setTint(imageForContactMenuItem.getDrawable(), Color.RED);
                                }


                            } else {

                                // Reached only for a displayable contact with no pending request,
                                // so isContactDisplayable ensures getLastPosition is not null
                                // here.
                                textForContactMenuItem.setText(contact.getLastPosition().getTimeAgoText());

                                // A zero width hides the status image, which is used only for
                                // pending requests.
                                imageForContactMenuItem.getLayoutParams().width = 0;
                            }

                        }

                    }

                }


            }
        }


        View headerView = navigationView.getHeaderView(0);
        ImageView imageView = (ImageView)headerView.findViewById(R.id.app_icon_image_view);

        // Ten taps on the app icon unlock the logcat menu entry.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on each rebuild, but the count is a field, so it keeps
                // growing; every tap from the tenth onward sets the unlock again.
                tapCount++;

                if (tapCount >= 10) {
                    logcatMenuItem.setVisible(true);
                    debugUnlocked = true;
                }
            }
        });
    }

    /**
     * A contact appears in the drawer when it has at least one received position or an outstanding
     * request.
     */
    private boolean isContactDisplayable(Contact contact) {
        return (contact.getLastPosition() != null || contact.isPositionRequestPending());
    }

    @Override
    public void onZoomChanged() {
        updateZoomInfo();
    }

    @Override
    public void onPanChanged() {
        updateZoomInfo();
    }

    /**
     * Writes the map's zoom and a point from GeoPoint.toPoint at the zoom truncated to an int into
     * the debug text, and does nothing before the map is ready.
     */
    private void updateZoomInfo() {
        if (mapHelper.isReady()) {

            GeoPoint geoPoint = mapHelper.getPosition();
            float zoom = mapHelper.getZoom();

            Point pt = geoPoint.toPoint((int)zoom);

            // For zoom 14.37 the point is taken at level 14 and the text reads "14.37/x/y", with x
            // and y as toPoint returns them.
            String strLoc = String.format("%.2f/%d/%d", zoom, pt.x, pt.y);

            TextView txtViewLoc = (TextView)findViewById(R.id.floatingInfo1);
            txtViewLoc.setText(strLoc);

        }
    }

    /**
     * Public so that code outside the activity can ask for the drawer to be rebuilt.
     */
    public void refreshNavigationView() {
        rebuildNavigationMenu();
    }

    /**
     * A FAB click inflates a new sheet view each time, wires its contact search row, fills the
     * contact list when allowed, and hides the FAB and the debug box until the sheet is hidden
     * again.
     */
    private void setupFab() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
                    final View sheetView = LayoutInflater.from(appContext).inflate(R.layout.request_pos_bottom_sheet, bottomSheet, false);

                    bottomSheet.showWithSheetView(sheetView);
                    // The peek translation is in pixels: 234 dp times the system density, so at
                    // density 3.0 that is 702 px.
                    float peekHeightDp = 234;
                    float density = Resources.getSystem().getDisplayMetrics().density;
                    bottomSheet.setPeekSheetTranslation(density * peekHeightDp);

                    RelativeLayout bottomSheetSearchContacts = (RelativeLayout)findViewById(R.id.bottom_sheet_search_contacts);
                    if (bottomSheetSearchContacts != null) {


                        // Without contacts permission the tap asks for it under code 4, and a
                        // grant then builds the list and opens the picker.
                        bottomSheetSearchContacts.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (PermissionChecker.hasPermissions(appContext, PermissionChecker.CONTACTS_PERMISSIONS)) {
                                    pickContact();
                                } else {
                                    ActivityCompat.requestPermissions(MainActivity.this, PermissionChecker.CONTACTS_PERMISSIONS, 4);
                                }
                            }
                        });
                    }

                    // The list is filled only when contacts can be read; otherwise it stays empty
                    // until code 4 is granted.
                    if (PermissionChecker.hasPermissions(MainActivity.this, PermissionChecker.CONTACTS_PERMISSIONS)) {
                        setupContactList();
                    }


                    // This looks the FAB up again rather than reusing the outer variable, and
                    // hides it while the sheet covers the bottom of the screen.
                    FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
                    fab.setVisibility(View.INVISIBLE);

                    LinearLayout floatingInfo = (LinearLayout)findViewById(R.id.floatingInfo);
                    floatingInfo.setVisibility(View.INVISIBLE);

                    bottomSheet.setOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {

                        @Override
                        public void onSheetStateChanged(BottomSheetLayout.State state) {
                            // On HIDDEN the FAB returns with an animation, and the debug box
                            // returns only if debug info is enabled, matching what updateInfoBox
                            // would show.
                            if (state == BottomSheetLayout.State.HIDDEN) {
                                FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fab);
                                fabButton.setVisibility(View.VISIBLE);

                                if (isDebugInfoEnabled()) {
                                    LinearLayout floatingInfo = (LinearLayout) findViewById(R.id.floatingInfo);
                                    floatingInfo.setVisibility(View.VISIBLE);
                                }

                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_sheet_closed);
                                fabButton.startAnimation(animation);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Creates a new adapter over the shared ContactList each time it runs, with a tap that
     * confirms and sends a request and a long press that confirms and removes a contact.
     */
    private void setupContactList() {
        ListView contactListView = (ListView) findViewById(R.id.contactListView);
        contactAdapter = new ContactListAdapter(this, R.layout.contact_item, ContactList.getInstance(this));

        contactListView.setAdapter(contactAdapter);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListView listView = (ListView) findViewById(R.id.contactListView);

                // Stored in a field because the dialog answer and the later permission answer both
                // need the contact that was tapped.
                selectedContact = (Contact) listView.getItemAtPosition(position);


                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Before the application reports it is initialized the request is
                                // sent, once SMS permission is held; after that a download dialog
                                // is shown instead of sending.
                                if (!WAYApplication.initialized) {
                                    if (PermissionChecker.hasPermissions(MainActivity.this, PermissionChecker.SMS_PERMISSIONS)) {
                                        sendPositionRequest();
                                    } else {
                                        // Under code 2 a grant calls sendPositionRequest, which
                                        // reads selectedContact as set by this tap.
                                        ActivityCompat.requestPermissions(MainActivity.this, PermissionChecker.SMS_PERMISSIONS, 2);
                                    }
                                } else {

                                    final View whizzNotInstalledView = getLayoutInflater().inflate(R.layout.sms_not_allowed_dialog, null);

                                    Button btnDownload = (Button)whizzNotInstalledView.findViewById(R.id.navigate_to_whizz_website);
                                    btnDownload.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent browse = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://downloads.example/apk"));
                                            startActivity(browse);

                                        }
                                    });

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setView(whizzNotInstalledView).setTitle("Download APK");
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }

                        // The sheet is dismissed after any button press, which also fires the
                        // HIDDEN handler that restores the FAB.
                        BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
                        bottomSheet.dismissSheet();
                    }
                };

                View confirmSendView = getLayoutInflater().inflate(R.layout.position_request_sms, null);
                TextView nameTextView = (TextView)confirmSendView.findViewById(R.id.contact_name_textview);
                TextView phoneTextView = (TextView)confirmSendView.findViewById(R.id.contact_phone_number_textview);
                ImageView avatarImageView = (ImageView)confirmSendView.findViewById(R.id.avatar_imageview);

                nameTextView.setText(selectedContact.getDisplayName());
                phoneTextView.setText(selectedContact.getPhoneNumber() + " (" + selectedContact.getPhoneTypeLabel() + ")");
                avatarImageView.setImageBitmap(selectedContact.getAvatar());

                // Only a positive button is set, so leaving the dialog any other way does not call
                // the listener, and the sheet stays open.
                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setView(confirmSendView).setTitle("Send position request?")
                        .setPositiveButton("SEND SMS", dialogClickListener)
                        .show();
            }
        });

        // Returning true below consumes the long press, so the normal tap handler does not also
        // open the send dialog.
        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {


                ListView listView = (ListView) findViewById(R.id.contactListView);

                selectedContact = (Contact) listView.getItemAtPosition(position);


                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // After a removal, the markers, the drawer, the contact monitor
                                // and the list adapter are all refreshed so none of them still
                                // shows the removed contact.
                                ContactList.getInstance(MainActivity.this).removeContact(selectedContact);
                                if (mapHelper.isReady()) {
                                    mapHelper.refreshMarkers();
                                }
                                rebuildNavigationMenu();

                                contactNotifier.replaceAll(ContactList.getInstance(MainActivity.this));
                                contactAdapter.notifyDataSetChanged();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }

                        BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
                        bottomSheet.dismissSheet();
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setMessage("Do you want to remove " + selectedContact.getDisplayName() + " from the list?")
                        .setTitle("Remove contact?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

                return true;
            }
        });
    }

    /**
     * The online toggle flips and saves the preference and keeps the drawer open. Screen items
     * only record pendingNavAction. Contact entries are found by the Contact tag on their action
     * view.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean keepDrawerOpen = false;

        int id = item.getItemId();

        if (id == R.id.nav_online) {

            SharedPreferences appPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = appPrefs.edit();

            // The new state is the reverse of the item's current checked state, which
            // setOnlineState keeps equal to the stored preference.
            boolean userOnline = !item.isChecked();
            editor.putBoolean("user_online", userOnline);
            editor.apply();

            setOnlineState(item, userOnline);
            keepDrawerOpen = true;

        } else if (id == R.id.nav_map_styles) {
            // The screen is not started here; onDrawerClosed starts it after the close below has
            // finished.
            pendingNavAction = R.id.nav_map_styles;
        } else if (id == R.id.nav_offline_areas) {
            pendingNavAction = R.id.nav_offline_areas;
        } else if (id == R.id.nav_settings) {
            pendingNavAction = R.id.nav_settings;
        } else if (id == R.id.nav_about) {
            pendingNavAction = R.id.nav_about;
        }  else if (item.getActionView() != null) {
            View actionView = item.getActionView();
            if (actionView != null) {
                Object userData = actionView.getTag();
                if (userData instanceof Contact) {
                    Contact contact = (Contact)userData;
                    if (contact.getLastPosition() != null) {
                        if (mapHelper.isReady()) {

                            mapHelper.moveTo(contact.getLastPosition().getLocation());
                        }
                    }
                }
            }
        }

        if (!keepDrawerOpen) {
            //Close the drawer unless the online state was toggled.
            //A pending screen is opened once the drawer has closed.

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
        }

        // Returning true marks the item as selected in the drawer.
        return true;
    }

    /**
     * Launches the screen recorded in pendingNavAction. Map styles uses request code 2 so that
     * onActivityResult applies the chosen style; the other screens use 0, whose results are
     * ignored.
     */
    private void openSelectedScreen() {
        switch (pendingNavAction) {
            case R.id.nav_map_styles:
                startActivityForResult(new Intent(this, MapStylesActivity.class), 2);
                break;
            case R.id.nav_offline_areas:
                if (mapHelper.isReady()) {
                    Intent intent = new Intent(this, OfflineAreas.class);

                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.map_fragment);
                    View v = f.getView();
                    LngLat topLeft = mapHelper.screenToLngLat(0, 0);
                    LngLat bottomRight = mapHelper.screenToLngLat(v.getWidth(), v.getHeight());

                    // Min and max put the corners into west, north, east and south order whatever
                    // way the map is turned; for example, corners (-73.5, 45.4) and (-73.7, 45.6)
                    // give a top-left of (-73.7, 45.6).
                    intent.putExtra("topLeftLng", Math.min(topLeft.longitude, bottomRight.longitude));
                    intent.putExtra("topLeftLat", Math.max(topLeft.latitude, bottomRight.latitude));
                    intent.putExtra("bottomRightLng", Math.max(bottomRight.longitude, topLeft.longitude));
                    intent.putExtra("bottomRightLat", Math.min(bottomRight.latitude, topLeft.latitude));
                    intent.putExtra("zoom", (int) mapHelper.getZoom());

                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.nav_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), 0);
                break;
            case R.id.nav_about:
                startActivityForResult(new Intent(this, AboutActivity.class), 0);
                break;

        }

        // Cleared after every attempt, including an offline-areas choice skipped because the map
        // was not ready, so a later close of the drawer opens nothing.
        pendingNavAction = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted before the user answered, so no
        // step is resumed.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            // The initial set: the map is initialised only on a full grant, but the location
            // request follows either way, since only one request can be pending at a time.
            case 0: {
                if (PermissionChecker.allGranted(grantResults)) {
                    initMap();
                }
                requestLocationPermissions();
                break;
            }
            case 1: {
                // Looks up the result slots by permission name rather than by fixed index, so both
                // fine and coarse must appear in LOCATION_PERMISSIONS.
                int fineIdx = Arrays.asList(PermissionChecker.LOCATION_PERMISSIONS).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseIdx = Arrays.asList(PermissionChecker.LOCATION_PERMISSIONS).indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (grantResults[fineIdx] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[coarseIdx] == PackageManager.PERMISSION_GRANTED) {
                    locationService.startListening();
                    updateGpsIcon();
                }

                // The steps below run on either answer to code 1, after the grant check above.
                FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
                sendTipPrompt = new com.c.a.a_2.a_3(this, fab)
                        .a("Send location requests")
                        .b("Tap here to send a position request SMS to a friend. To get a response, Whizz must also be installed on the receiving phone.")
                        .a(new com.c.a.a_2.c_2() {
                            @Override
                            public void a(com.c.a.a_2 prompt) {
                                sendTipPrompt.c();
                            }

                            @Override
                            public void b(com.c.a.a_2 prompt) {

                            }
                        })
                        .a();

                sendTipPrompt.b();
                break;
            }
            case 2: {
                if (PermissionChecker.allGranted(grantResults)) {
                    // permission was granted.
                    sendPositionRequest();
                }
                break;
            }
            // Fine location, requested from the GPS menu action or after initialisation: a grant
            // starts listening and updates the icon.
            case 3: {
                if (PermissionChecker.allGranted(grantResults)) {
                    locationService.startListening();
                    updateGpsIcon();
                }
                break;
            }
            case 4: {
                if (PermissionChecker.allGranted(grantResults)) {
                    // permission was granted.
                    setupContactList();
                    pickContact();
                }
                break;
            }
        }
    }

    /**
     * Opens the phone picker for a contact's phone number under request code 1, which
     * onActivityResult treats as PICK_CONTACT.
     */
    void pickContact() {

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1);
    }

    /**
     * Expects selectedContact to be set and contactAdapter to exist, which holds on both paths
     * that reach it: the list's send dialog and the SMS permission answer under code 2.
     */
    void sendPositionRequest() {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        String trailSpacing = getPrefs.getString("trail_distance_between_points", "25");
        // The preference is stored as a string and parsed with Integer.decode, so the default "25"
        // gives 25 metres; a value that cannot be parsed throws NumberFormatException.
        int trailSpacingMeters = Integer.decode(trailSpacing);


        smsSender.sendLocationRequest(selectedContact, trailSpacingMeters);
        // Touching the contact marks the request in the list, and the adapter and monitor are then
        // refreshed so both show the new pending state.
        ContactList.getInstance(this).touchContact(selectedContact);
        contactAdapter.notifyDataSetChanged();

        contactNotifier.replaceAll(ContactList.getInstance(MainActivity.this));
    }
}
