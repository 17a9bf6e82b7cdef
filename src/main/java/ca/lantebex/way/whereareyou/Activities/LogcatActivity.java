/*
 * Shows a toolbar with an up arrow over a list view filled once, at creation, with what
 * AppLog.read() returns, each entry drawn by LogListAdapter with the log_item layout.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.adapters.LogListAdapter;
import ca.lantebex.way.whereareyou.logging.AppLog;

/**
 * Lists the app's lines from the device log.
 */
public class LogcatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logcat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.logcat_list_view);
        // The log is read only here, so newer lines appear only when the screen is created again.
        listView.setAdapter(new LogListAdapter(this, R.layout.log_item, AppLog.read()));
    }
}
