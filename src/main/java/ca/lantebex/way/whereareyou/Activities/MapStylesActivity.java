/*
 * Shows a fixed list of style names; a tap ends the screen with RESULT_OK and an Intent whose data
 * URI holds the tapped name, which the caller receives in onActivityResult.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ca.lantebex.way.whereareyou.R;

/**
 * Lists the map styles MapManager knows; the picked style's name is returned as the result's data.
 */
public class MapStylesActivity extends AppCompatActivity {

    /**
     * The display order is this array's order, and the click handler indexes it directly by list
     * position.
     */
    private static final String[] STYLES = {"BubbleWrap", "Tron", "Walkabout"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_styles);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.map_styles_list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, STYLES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uri.parse on a bare name gives a relative URI whose string form is that name, so
                // getData().toString() on the result gives back, for example, "Tron".
                setResult(RESULT_OK, new Intent().setData(Uri.parse(STYLES[position])));
                // Leaving by back or up sets no result, so the caller then gets RESULT_CANCELED.
                finish();
            }
        });
    }
}
