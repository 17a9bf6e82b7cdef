/*
 * Hosts the settings preference screen under a toolbar whose up arrow leads back to MainActivity.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so a recreated activity still
        // ends up with one SettingsFragment there.
        transaction.replace(R.id.settings_fragment, new SettingsFragment());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            navigateToMain();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When MainActivity is not part of this task, a new back stack ending in it is started and
     * this activity is finished; otherwise navigation returns to the existing MainActivity.
     */
    public void navigateToMain() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, homeIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(homeIntent).startActivities();

            finish();
        } else {
            NavUtils.navigateUpTo(this, homeIntent);
        }
    }
}
