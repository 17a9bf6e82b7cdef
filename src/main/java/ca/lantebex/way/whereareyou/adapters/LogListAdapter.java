/*
 * Renders each AppLog.Entry as a row with its message, date and time, plus an optional short tag
 * label, and tints the row by the entry's level or text. Rows are recycled through a view holder
 * cached in the row's tag. The background color and the tag are each chosen by the first test that
 * matches, in a fixed order. Every branch sets a value, so a recycled row never keeps the color,
 * highlight or tag of the entry it showed before.
 */
package ca.lantebex.way.whereareyou.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.logging.AppLog;

import java.util.ArrayList;

/**
 * <p>
 * Customized ArrayAdapter subclass that maps each AppLog.Entry to a row in the bound ListView.
 * </p>
 */
public class LogListAdapter extends ArrayAdapter<AppLog.Entry>
{
	/**
	 * The list handed to the superclass; getView reads entries from it by position.
	 */
	private ArrayList<AppLog.Entry> logs = null;
	private int layoutId;
	/**
	 * Cast to Activity in getView to reach its layout inflater.
	 */
	private Context context;

	public LogListAdapter( Context context, int layoutResourceId, ArrayList<AppLog.Entry> logs )
	{
		super( context, layoutResourceId, logs );
		this.layoutId = layoutResourceId;
		this.context = context;
		this.logs = logs;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = convertView;
		LogViewHolder holder = null;

		// With no row to recycle, the layout is inflated and its five child views are cached in a
		// new holder.
		if( convertView == null )
		{
			LayoutInflater inflater = ( (Activity) context ).getLayoutInflater();
			row = inflater.inflate( layoutId, parent, false );

			holder = new LogViewHolder();
			holder.logText = (TextView) row.findViewById( R.id.log_text );
			holder.timeText = (TextView) row.findViewById( R.id.log_time );
			holder.dateText = (TextView) row.findViewById( R.id.log_date );
			holder.rowLayout = (LinearLayout) row.findViewById( R.id.log_item );
			holder.tagText = (TextView) row.findViewById( R.id.log_tag );

			row.setTag( holder );
		}
		else
		{
			holder = (LogViewHolder) row.getTag();
		}

		AppLog.Entry log = this.logs.get( position );

		holder.logText.setText( log.getMessage() );

		// The background starts as white and is replaced by the first branch that matches. The
		// level tests come before the message test, so they take precedence over it.
		int color = Color.WHITE;
		if( log.getLevel() == "E" || log.getLevel() == "F" )  // Errors
		{
			color = Color.parseColor( "#ffcdcd" );
		}
		else if( log.getLevel() == "W" ) // Warnings
		{
			color = Color.parseColor( "#ffdda0" );
		}
		else if( log.getMessage().toLowerCase().contains( "whereareyou" ) )
		{
			color = Color.parseColor( "#E6EFE6" );
		}

		holder.rowLayout.setBackgroundColor( color );

		holder.dateText.setText( log.getDate() );
		holder.timeText.setText( log.getTime() );
		// Both branches set the time background, so a recycled row loses a highlight from an
		// earlier entry.
		if( log.isHighlighted() )
		{
			holder.timeText.setBackgroundColor( Color.YELLOW );
		}
		else
		{
			holder.timeText.setBackgroundColor( Color.TRANSPARENT );
		}

		// The exact phrase is tested before the case-insensitive "wayhttphandler" check, which
		// would also match it. Both give the "Tiles" label but with different colors. Order
		// matters further down too: a message containing both "sms" and "gps" gets the SMS tag.
		if( log.getMessage().contains( "WAYHttpHandler TileRequest HTTP REQUEST" ) )
		{
			holder.tagText.setText( "Tiles" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#7E57C2" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else if( log.getMessage().toLowerCase().contains( "wayhttphandler" ) || log.getMessage().contains( "OfflineArea" ) )
		{
			holder.tagText.setText( "Tiles" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#78909C" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else if( log.getMessage().toLowerCase().contains( "sms" ) )
		{
			holder.tagText.setText( "SMS" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#039BE5" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else if( log.getMessage().toLowerCase().contains( "gps" ) )
		{
			holder.tagText.setText( "GPS" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#FF5722" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else if( log.getMessage().toLowerCase().contains( "mainactivity" ) )
		{
			holder.tagText.setText( "MainActivity" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#EC407A" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else if( log.getMessage().toLowerCase().contains( "purchasedtilepacks" ) || log.getMessage().toLowerCase().contains( "inapppurchases" ) )
		{
			holder.tagText.setText( "Tile Packs" );
			holder.tagText.setBackgroundColor( Color.parseColor( "#AFB42B" ) );
			holder.tagText.setVisibility( View.VISIBLE );
		}
		else
		{
			// GONE, not INVISIBLE, so an untagged row gives up the tag's space.
			holder.tagText.setVisibility( View.GONE );
		}

		return row;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class LogViewHolder
	{
		TextView  dateText;
		TextView  timeText;
		TextView  logText;
		TextView  tagText;
		LinearLayout rowLayout;
	}
}
