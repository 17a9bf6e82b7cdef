/*
 * Lists in-app tile-pack products as rows with a title, a description and a price button. A press
 * on the button passes that pack's product id to the activity's requestPurchase. Rows are recycled
 * through a view holder cached in the row's tag.
 */
package ca.lantebex.way.whereareyou.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;

import java.util.ArrayList;

public class TilePackAdapter extends ArrayAdapter<InAppPurchases.SkuDetails>
{
	private ArrayList<InAppPurchases.SkuDetails> packs = null;
	private OfflineAreas activity;
	private int layoutId;

	/**
	 * The activity is kept both as the inflater source and as the target of purchase requests.
	 */
	public TilePackAdapter(OfflineAreas activity, int layoutId, ArrayList<InAppPurchases.SkuDetails> packs)
	{
		super(activity, layoutId, packs);
		this.activity = activity;
		this.layoutId = layoutId;
		this.packs = packs;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		TilePackViewHolder holder = null;

		// With no row to recycle, the layout is inflated and its three child views are cached in a
		// new holder.
		if(convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutId, parent, false);

			holder = new TilePackViewHolder();
			holder.titleView = (TextView) row.findViewById(R.id.title_text_view);
			holder.descriptionView = (TextView) row.findViewById(R.id.description_text_view);
			holder.priceButton = (Button) row.findViewById(R.id.price_button);

			row.setTag(holder);
		}
		else
		{
			holder = (TilePackViewHolder) row.getTag();
		}


		InAppPurchases.SkuDetails pack = packs.get(position);

		holder.titleView.setText(pack.getTitle());
		holder.descriptionView.setText(pack.getDescription());
		holder.priceButton.setText(pack.getPrice());
		// The pack is stored on the button so the click handler reads the pack the row shows now,
		// not the one it showed when first inflated.
		holder.priceButton.setTag(pack);

		// A new listener is set on each call, replacing the one from the row's previous use.
		holder.priceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InAppPurchases.SkuDetails pack = (InAppPurchases.SkuDetails) ((Button) view).getTag();
				activity.requestPurchase(pack.getProductId());
			}
		});

		return row;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class TilePackViewHolder
	{
		TextView  titleView;
		TextView  descriptionView;
		Button    priceButton;
	}
}
