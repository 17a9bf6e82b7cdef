/*
 * Binds each Contact in a list to a row showing its display name, its phone number with the
 * number's type label, and its avatar. getView reuses a recycled row when the list view offers
 * one. Otherwise it inflates the layout and caches the child views in a holder stored as the row's
 * tag, so the views are looked up once per row view.
 */
package ca.lantebex.way.whereareyou.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.contacts.Contact;

import java.util.ArrayList;

/**
 * <p>
 * Custom ArrayAdapter subclass that maps a Contact to each row in the View.
 * </p>
 */
public class ContactListAdapter extends ArrayAdapter<Contact>
{
	/**
	 * The same list handed to the superclass; getView reads contacts from it by position.
	 */
	private ArrayList<Contact> contacts = null;
	private int layoutId;
	/**
	 * getView casts this to Activity to reach its layout inflater, so the adapter must be built
	 * with an Activity as its context.
	 */
	private Context context;

	public ContactListAdapter( Context context, int layoutResourceId, ArrayList<Contact> contacts )
	{
		super( context, layoutResourceId, contacts );
		this.layoutId = layoutResourceId;
		this.context = context;
		this.contacts = contacts;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = convertView;
		ContactViewHolder holder = null;

		// A null convertView means no row can be recycled; otherwise the holder set as the tag on
		// first inflation already holds the child views.
		if( convertView == null )
		{
			LayoutInflater inflater = ( (Activity) context ).getLayoutInflater();
			// attachToRoot is false because the list view adds the returned row itself.
			row = inflater.inflate( layoutId, parent, false );

			holder = new ContactViewHolder();
			holder.nameTextView = (TextView) row.findViewById( R.id.contact_name_textview );
			holder.phoneTextView = (TextView) row.findViewById( R.id.contact_phone_number_textview );
			holder.avatarImageView = (ImageView) row.findViewById( R.id.avatar_imageview );

			row.setTag( holder );
		}
		else
		{
			holder = (ContactViewHolder) row.getTag();
		}

		Contact contact = contacts.get( position );
		holder.nameTextView.setText( contact.getDisplayName() );
		// A number 1234 with the label Home is shown as "1234 (Home)".
		holder.phoneTextView.setText( contact.getPhoneNumber() + " (" + contact.getPhoneTypeLabel() + ")" );
		holder.avatarImageView.setImageBitmap( contact.getAvatar() );

		return row;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class ContactViewHolder
	{
		TextView  nameTextView;
		TextView  phoneTextView;
		ImageView avatarImageView;
	}
}
