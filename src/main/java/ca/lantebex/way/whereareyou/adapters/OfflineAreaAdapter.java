/*
 * Shows each offline map area as a row with its name, tile source, size and progress. Each row
 * also has an expandable action strip with stop, resume and delete buttons whose visibility
 * follows the area's download state. Listeners are attached once, when a row is inflated. Each
 * button carries its row as its tag, and the row carries its current area under a second tag key,
 * so a recycled row's listeners act on the area it now shows. Expanded state is kept by area name
 * in a static map shared by all instances; getView seeds it and row clicks toggle it. Resume
 * checks the injected tile-pack count and offers a purchase dialog when it is zero; stop runs on a
 * new thread.
 */
package ca.lantebex.way.whereareyou.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class OfflineAreaAdapter extends ArrayAdapter<OfflineArea>
{
	/**
	 * Set by the injection call in the constructor; the resume handler reads totalTileCount from
	 * it.
	 */
	@Inject PurchasedTilePacks manager;

	ArrayList<OfflineArea> areas = null;
	/**
	 * Reset from parent on every getView so the click handlers and the scroll task can reach the
	 * list; null until the first row is drawn.
	 */
	ListView               listView = null;
	int             layoutId;
	OfflineAreas          activity;
	// Whether the action row of each area (by name) is expanded
	private static Map<String, Boolean> expandedStates = new HashMap<>();
	/**
	 * A field rather than a local so the dialog's purchase button reads the value computed when
	 * the dialog was built; all rows share it.
	 */
	long remainingTiles;

	public OfflineAreaAdapter( OfflineAreas context, int layoutResourceId, ArrayList<OfflineArea> areas )
	{
		super( context, layoutResourceId, areas );
		this.layoutId = layoutResourceId;
		this.activity = context;
		this.areas = areas;
		// Must run before any row is clicked, or manager is still null when resume is pressed.
		WAYApplication.getComponent().inject(this);
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = convertView;
		OfflineAreaViewHolder holder = null;
		OfflineArea area = areas.get( position );

		// The cast requires the adapter to be attached to a ListView.
		listView = (ListView)parent;

		if( row == null )
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate( layoutId, parent, false );

			holder = new OfflineAreaViewHolder();
			holder.nameText = (TextView)row.findViewById( R.id.offline_area_name );
			holder.mapSourceText = (TextView)row.findViewById( R.id.offline_area_map_source );
			holder.sizeText = (TextView)row.findViewById( R.id.offline_area_map__size );
			holder.actionsLayout = (LinearLayout)row.findViewById( R.id.offline_area_actions );
			holder.stopButton = (Button)row.findViewById( R.id.offline_area_stop_download );
			holder.resumeButton = (Button)row.findViewById( R.id.offline_area_resume_download );
			holder.deleteButton = (Button)row.findViewById( R.id.offline_area_delete );
			holder.percentText = (TextView)row.findViewById( R.id.offline_area_download_percentage );
			holder.separatorText = (TextView)row.findViewById( R.id.offline_area_title_dot_separator );
			holder.expandIcon = (ImageView)row.findViewById( R.id.offline_area_expand_collapse_icon );

			row.setTag( holder );

			// A click on the row flips the area's expanded state and shows or hides the action
			// strip at once, without waiting for getView.
			row.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					OfflineArea area = (OfflineArea)v.getTag( R.id.offline_area_tag );

					// Relies on getView having seeded this name before the row could be clicked.
					expandedStates.put( area.getName(), !expandedStates.get( area.getName() ) );

					OfflineAreaViewHolder holder = (OfflineAreaViewHolder)v.getTag();
					holder.actionsLayout.setVisibility( expandedStates.get( area.getName() ) ? View.VISIBLE : View.GONE );

					boolean expanded = expandedStates.get( area.getName() );
					if( expanded )
					{
						// Posted so the scroll check runs after the list has laid out the row with
						// its actions shown.
						listView.post( new ScrollToRowTask(v ) );
					}

					Log.d( "WhereAreYou", "OfflineAreaAdapter visibility changed " + area.getName() + " " + expandedStates.get( area.getName() ) );
				}
			} );

			// Each button is tagged with its row because the row's default tag holds the holder;
			// the area is then read from the row's offline_area_tag.
			holder.resumeButton.setTag( row );
			holder.resumeButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					View row = (View)v.getTag();
					final OfflineArea area = (OfflineArea)row.getTag( R.id.offline_area_tag );
					// The dialog appears only when no tiles are available; any positive count
					// resumes at once, without comparing it to the tiles the area still needs.
					if( manager.totalTileCount() == 0)
					{
						LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Inflated with no parent because the dialog hosts the view.
						final View dialogView = inflater.inflate(R.layout.download_offline_area, null);
						// For example, with totalTileCount 5000 and 1200 tiles downloaded, 3800 is
						// shown and passed to showPurchaseDialog.
						remainingTiles = area.getMetadata().totalTileCount - (int) area.getTileCount();
						int tileCount = manager.totalTileCount();
						TextView infoText = (TextView) dialogView.findViewById(R.id.download_offline_area_info_text_view);
						infoText.setText(activity.getResources().getString(R.string.resume_offline_area_insufficient_map_tiles_available));
						TextView tileCountText = (TextView) dialogView.findViewById(R.id.download_offline_area_tile_count_text_view);
						tileCountText.setText(String.valueOf(remainingTiles));
						TextView availableTilesText = (TextView) dialogView.findViewById(R.id.download_offline_area_tiles_remaining_text_view);
						availableTilesText.setText(String.valueOf(tileCount));
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setView(dialogView)
								.setTitle("Resume download");
						EditText name = (EditText) dialogView.findViewById(R.id.offline_area_name);
						// The name field in the shared dialog layout is hidden because a resumed
						// area keeps its name.
						name.setVisibility(View.GONE);
						builder.setPositiveButton("Purchase Map Tiles", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Passes true and the remaining tile count worked out above to the
								// activity's purchase dialog.
								activity.showPurchaseDialog(true, remainingTiles);
							}
						});
						builder.show();
					}
					else
					{
						area.resumeDownload();
						Log.d( "WhereAreYou", "OfflineAreaAdapter RESUME download " + area.getName() );
					}
				}
			} );

			holder.stopButton.setTag( row );
			holder.stopButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					View row = (View)v.getTag();
					OfflineArea area = (OfflineArea)row.getTag( R.id.offline_area_tag );
					// stopDownload runs on a new thread rather than the UI thread, so the log line
					// below can appear before the stop finishes.
					new Thread( new StopDownloadTask( area ) ).start();

					Log.d( "WhereAreYou", "OfflineAreaAdapter STOP download " + area.getName() );
				}
			} );

			holder.deleteButton.setTag( row );
			holder.deleteButton.setOnClickListener( new View.OnClickListener()
			{
				// Kept on the listener so the dialog callback can read it; each click on this
				// button overwrites it.
				private OfflineArea area = null;

				@Override
				public void onClick( View v )
				{
					View row = (View)v.getTag();
					area = (OfflineArea)row.getTag( R.id.offline_area_tag );

					DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// Both dialog buttons share this listener; only the positive button
							// deletes.
							if( which == DialogInterface.BUTTON_POSITIVE )
							{
								OfflineMapManager.getInstance( activity ).deleteMap( area );
							}
						}
					};

					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder( activity );
					alert.setMessage( "Offline area '" + area.getName() + "' will be permanently deleted." )
						 .setTitle( "Delete offline area?" )
						 .setPositiveButton( "Yes", onDialogClick )
						 .setNegativeButton( "No", onDialogClick )
						 .show();
				}
			} );

			Log.d( "WhereAreYou", "OfflineAreaAdapter getView : Inflate" );
		}
		else
		{
			holder = (OfflineAreaViewHolder)row.getTag();
		}

		// The check is by reference, so the name and source are rewritten only when the row shows
		// a different area object. Size, progress and button states below are refreshed on every
		// call because they change during a download.
		if( area != row.getTag( R.id.offline_area_tag ) )
		{
			row.setTag( R.id.offline_area_tag, area );
			holder.nameText.setText( area.getName() );
			holder.mapSourceText.setText( area.getTileSource().getLabel() );
		}

		boolean downloading = area.isDownloading();
		boolean complete = area.isComplete();
		holder.sizeText.setText( area.getFileSizeMb() + " MB" );

		// Seeds an unseen name: an incomplete area starts expanded and a complete one collapsed.
		// Later calls keep whatever state the clicks have set.
		if( !expandedStates.containsKey( area.getName() ) )
		{
			expandedStates.put( area.getName(), !complete );
		}

		holder.actionsLayout.setVisibility( expandedStates.get( area.getName() ) ? View.VISIBLE : View.GONE );

		// Downloading shows stop only; stopped but incomplete shows resume and delete; complete
		// shows delete only.
		holder.stopButton.setVisibility( downloading ? View.VISIBLE : View.GONE );
		holder.resumeButton.setVisibility( !downloading && !complete ? View.VISIBLE : View.GONE );
		holder.deleteButton.setVisibility( !downloading ? View.VISIBLE : View.GONE );

		if( !complete )
		{
			holder.separatorText.setVisibility( View.VISIBLE );
			holder.percentText.setVisibility( View.VISIBLE );

			holder.percentText.setText( describeProgress( area ) );
		}
		else
		{
			// A complete area shows its total tile count instead of a percentage.
			holder.percentText.setText( area.getMetadata().totalTileCount + " tiles" );
		}

		return row;
	}

	/**
	 * With 24 percent done and 1200 of 5000 tiles, this returns "24% (1200/5000)".
	 */
	private String describeProgress( OfflineArea area )
	{
		StringBuilder buff = new StringBuilder();
		buff.append( area.getPercentComplete() ).append( "% (" )
			.append( area.getTileCount() ).append( "/" )
			.append( area.getMetadata().totalTileCount ).append( ")" );
		return buff.toString();
	}

	static class OfflineAreaViewHolder
	{
		TextView   nameText;
		TextView    mapSourceText;
		TextView  sizeText;
		TextView    percentText;
		TextView    separatorText;
		LinearLayout actionsLayout;
		Button stopButton;
		Button deleteButton;
		Button      resumeButton;
		ImageView   expandIcon;

	}

	/**
	 * Holds the area whose download a background thread stops.
	 */
	private class StopDownloadTask implements Runnable
	{

		private OfflineArea area;

		public StopDownloadTask( OfflineArea area )
		{
			this.area = area;
		}

		@Override
		public void run()
		{
			area.stopDownload();
		}
	}

	// Scrolls the list so that an expanded last visible row is shown in full
	private class ScrollToRowTask implements Runnable
	{
		private View row = null;
		public ScrollToRowTask(View row)
		{
			this.row = row;
		}

		@Override
		public void run()
		{
			// listView stays null until getView has run once.
			if( listView != null )
			{
				int firstVisiblePosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
				int lastVisiblePosition = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
				// Children are indexed from the first visible row, so with rows 3 to 7 visible the
				// last visible row is child 4.
				int viewPosition = lastVisiblePosition - firstVisiblePosition;
				View v = listView.getChildAt(viewPosition);

				if( v != null )
				{
					// Scrolls only when the clicked row is the last visible row.
					if (row == v)
					{
						int bottomOfRow = v.getTop() + v.getMeasuredHeight();
						int listViewHeight = listView.getMeasuredHeight();
						// A row bottom at 900 in a list 800 high scrolls the list by 100 pixels
						// over 200 ms.
						if( bottomOfRow - listViewHeight > 0)
						{
							listView.smoothScrollBy(bottomOfRow - listViewHeight, 200 );
						}
					}
				}
			}

		}
	}
}
