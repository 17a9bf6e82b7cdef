/*
 * Builds the about screen: a toolbar with an up arrow and one text view showing the app name
 * followed by the installed version name.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Non-null here because the toolbar was made the action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String version = "";
        try {
            // Flag 0 asks for no extra package details. If the lookup throws, version stays as
            // initialised and only the name and a space are shown.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.about_text_view)).setText(getString(R.string.app_name) + " " + version);
    }
}
