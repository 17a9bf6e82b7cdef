/*
 * Robolectric tests open SettingsActivity and drive its preferences through callChangeListener,
 * which runs the fragment's checks and summary updates without a click. The first test reaches the
 * screen from the MainActivity drawer: a GPS accuracy outside 1 to 10000, or one that is not a
 * number, must be refused with a toast, switch summaries must follow their values, and up
 * navigation must target MainActivity. The second sets the debuggable flag before building the
 * screen, and only then is the debug_mode switch listed.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.preference.Preference;

import ca.lantebex.way.whereareyou.Activities.SettingsActivity;
import ca.lantebex.way.whereareyou.Activities.SettingsFragment;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Drawer -> Settings validates the minimum GPS accuracy, shows switch summaries, hides debug mode, and up returns to the map. */
    @Test
    public void settingsValidateSummariseAndNavigateUp() {
        Application app = AppTestSupport.setUpPhone();
        MainActivity main = AppTestSupport.launch().get();
        AppTestSupport.pickInDrawer(main, R.id.nav_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        Preference accuracy = fragment.findPreference("min_gps_accuracy");
        // The summary embeds the current value; 250 m is what a fresh phone setup holds.
        assertEquals("Positions are sent once accurate to 250 m", accuracy.getSummary().toString());
        String refusal = app.getString(R.string.pref_value_range_minimum_gps_accuracy);
        // 0 and 10001 sit just outside the accepted range and "ten" does not parse; each must be
        // refused with the same toast, and the reset makes sure that toast belongs to this value.
        for (String bad : new String[]{"0", "10001", "ten"}) {
            ShadowToast.reset();
            assertFalse(bad, accuracy.callChangeListener(bad));
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // Both ends of the range, 1 and 10000, are accepted without any toast.
        assertTrue(accuracy.callChangeListener("1"));
        assertEquals("Positions are sent once accurate to 1 m", accuracy.getSummary().toString());
        assertTrue(accuracy.callChangeListener("10000"));
        assertEquals(0, ShadowToast.shownToastCount());

        Preference keepGps = fragment.findPreference("keep_gps_active");
        // Switch summaries read Enabled or Disabled once set, while low_accuracy_quick_response
        // shows its description until its value changes.
        assertEquals("Disabled", keepGps.getSummary().toString());
        assertTrue(keepGps.callChangeListener(true));
        assertEquals("Enabled", keepGps.getSummary().toString());
        Preference lowAccuracy = fragment.findPreference("low_accuracy_quick_response");
        assertEquals(app.getString(R.string.pref_description_low_accuracy_quick_response), lowAccuracy.getSummary().toString());
        assertTrue(lowAccuracy.callChangeListener(false));
        assertEquals("Disabled", lowAccuracy.getSummary().toString());
        // Without the debuggable flag the debug switch is not listed, but its advanced category
        // is.
        assertNull(fragment.findPreference("debug_mode"));
        assertNotNull(fragment.findPreference("pref_category_advanced"));

        assertEquals(MainActivity.class.getName(), upNavigation(settings).getComponent().getClassName());
    }

    /** A debuggable build offers the debug mode switch with its summary. */
    @Test
    public void debuggableBuildOffersDebugMode() {
        Application app = AppTestSupport.setUpPhone();
        // The flag is set before the screen is built so the fragment already sees it when it lists
        // its preferences.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Built straight from a plain intent, with no MainActivity or drawer involved.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        Preference debug = fragment.findPreference("debug_mode");
        assertEquals("Disabled", debug.getSummary().toString());
        assertTrue(debug.callChangeListener(true));
        assertEquals("Enabled", debug.getSummary().toString());
    }

    /** Clicks up and returns the intent handed to the system's navigateUpTo (Robolectric's stand-in drops it). */
    private static Intent upNavigation(Activity activity) {
        // A one-element array lets the proxy's lambda hand the captured intent back.
        Intent[] up = new Intent[1];
        // The current controller is kept so every other call can be forwarded to it.
        IActivityClientController system = ReflectionHelpers.callStaticMethod(ActivityClient.class, "getActivityClientController");
        // A dynamic proxy is installed as the activity client controller; the call returns the one
        // it replaced so it can be put back.
        IActivityClientController previous = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        // The second argument of navigateUpTo is cast to the up intent, and
                        // returning true reports the navigation as done.
                        up[0] = (Intent) args[1];
                        return true;
                    }
                    return method.invoke(system, args);
                }));
        try {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        } finally {
            ActivityClient.setActivityClientController(previous);
        }
        return up[0];
    }
}
