/*
 * A settings screen built from the general preferences XML and placed inside a custom wrapper
 * layout. When its view is created it injects the Application and hides the debug switch in
 * non-debuggable builds. For each managed preference it installs a change listener and also sets
 * the summary from the stored value, so the summary is right before any change. A listener that
 * returns false rejects the new value, and only the GPS accuracy check ever does so.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Map;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Injected in onCreateView and used to read the build's debuggable flag.
     */
    public Application application;

    public SettingsFragment() {

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before application is read below.
        WAYApplication.getComponent().inject(this);

        View parentView = inflater.inflate(R.layout.fragment_settings, container, false);

        ViewGroup mainFrame = (ViewGroup) parentView.findViewById(R.id.settings_main_frame);

        // The library builds the preference list view, which is added into the wrapper's frame
        // instead of being returned directly.
        View prefsView = super.onCreateView(inflater, mainFrame, savedInstanceState);


        if (prefsView != null) {
            mainFrame.addView(prefsView);
        }

        // The debug mode switch is only offered in debuggable builds
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            PreferenceCategory advancedPrefCategory = (PreferenceCategory) getPreferenceManager().findPreference("pref_category_advanced");

            SwitchPreference debugModePref = (SwitchPreference) findPreference("debug_mode");
            advancedPrefCategory.removePreference(debugModePref);
        } else {
            bindToggleSummary(getPreferenceManager().findPreference("debug_mode"));
        }

        // The preferences loaded by onCreatePreferences during onCreate already exist here, so the
        // lookups below find them.
        setupMinGpsAccuracyPreference();

        setupLowAccuracyPreference();

        bindToggleSummary(getPreferenceManager().findPreference("keep_gps_active"));

        return parentView;
    }

    /**
     * The summary shows the description when the option is on and the word for disabled when it is
     * off; changes are always accepted.
     */
    private void setupLowAccuracyPreference() {
        Preference pref = getPreferenceManager().findPreference("low_accuracy_quick_response");

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                return updateLowAccuracySummary(preference, (Boolean) o);
            }
        });

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
        Map<String, ?> allPreferences = defaultPrefs.getAll();

        Object preferenceValue = allPreferences.get(pref.getKey());
        updateLowAccuracySummary(pref, (Boolean)preferenceValue);
    }

    /**
     * Validates each edit, and also checks the stored value once here, which sets the initial
     * summary.
     */
    private void setupMinGpsAccuracyPreference() {
        Preference pref = getPreferenceManager().findPreference("min_gps_accuracy");

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                return validateMinGpsAccuracy(preference, (String) o);
            }
        });

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
        Map<String, ?> allPreferences = defaultPrefs.getAll();

        Object preferenceValue = allPreferences.get(pref.getKey());
        // A value that was never saved is null. Integer.valueOf rejects it with
        // NumberFormatException, so the range toast shows and the summary is left as it was.
        validateMinGpsAccuracy(pref, (String) preferenceValue);
    }

    /**
     * Used for debug_mode and keep_gps_active. The summary reads enabled or disabled and follows
     * each change.
     */
    private void bindToggleSummary(Preference pref) {

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                return updateToggleSummary(preference, (Boolean) o);
            }
        });

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
        Map<String, ?> allPreferences = defaultPrefs.getAll();

        Object preferenceValue = allPreferences.get(pref.getKey());
        updateToggleSummary(pref, (Boolean) preferenceValue);
    }

    /**
     * Accepts whole numbers from 1 to 10000. Example: "50" sets the summary from the format string
     * with 50 and returns true. "0", "20000" or "abc" show the range toast, keep the old summary
     * and return false, so the preference keeps its old value.
     */
    private boolean validateMinGpsAccuracy(Preference preference, Object newValue) {
        int accuracy = 0;

        try {
            accuracy = Integer.valueOf((String) newValue);

            if (accuracy < 1 || accuracy > 10000) {
                Toast.makeText(preference.getContext(), R.string.pref_value_range_minimum_gps_accuracy, Toast.LENGTH_LONG).show();

                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(preference.getContext(), R.string.pref_value_range_minimum_gps_accuracy, Toast.LENGTH_LONG).show();

            return false;
        }

        preference.setSummary(String.format(preference.getContext().getResources().getString(R.string.pref_description_minimum_gps_accuracy), accuracy));

        return true;
    }

    private boolean updateLowAccuracySummary(Preference preference, boolean checked) {
        if (checked) {
            String description = preference.getContext().getResources().getString(R.string.pref_description_low_accuracy_quick_response);

            preference.setSummary(description);
        } else {
            preference.setSummary(R.string.disabled);
        }

        return true;
    }

    private boolean updateToggleSummary(Preference preference, boolean checked) {
        if (checked) {
            preference.setSummary(R.string.enabled);
        } else {
            preference.setSummary(R.string.disabled);
        }

        return true;
    }
}
