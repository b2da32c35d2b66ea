/*
 * Binds BookOffer items to rows of the bookofferitem layout and reuses recycled rows. Each row
 * shows the store name, the condition, the price and a store icon, with the name and icon looked
 * up through Stores.
 */
package com.telvalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalor.R;
import com.telvalor.model.BookOffer;
import com.telvalor.model.Stores;

public class BookOffersAdapter extends ArrayAdapter<BookOffer> {
	private int		resourceId		= 0;
	private static final String		TAG				= "BookOfferAdapter";
	private LayoutInflater			mLayoutInflater;
	private Context					context;
	ImageThreadLoader				imageLoader		= new ImageThreadLoader();

	public BookOffersAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		View v = convertView;
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.bookofferitem, null);
		}

		final BookOffer offer = getItem(position);
		
		// Only the symbol of the currencyPref preference (USD by default) is prefixed; the amount
		// is the raw Price in cents shown with two decimals, so 1050 shows as the symbol followed
		// by 10.50.
		String currency= sharedPref.getString("currencyPref", "USD");
		
		
	    // Only a flag of exactly 1 shows the bare store name. Any other value appends marketplace.
	    if (offer.isElegibleforFreeShipping == 1)
	    	((TextView) v.findViewById(R.id.store)).setText(Stores.storeById(offer.Store));
	    else
	    	((TextView) v.findViewById(R.id.store)).setText(Stores.storeById(offer.Store) + " marketplace");
   	    ((TextView) v.findViewById(R.id.condition)).setText(offer.Condition);
        ((TextView) v.findViewById(R.id.price)).setText(Stores.CurrencySymbol(currency) + String.format("%.2f", offer.Price/100f));
        ImageView image = (ImageView) v.findViewById(R.id.store_image);
        image.setImageResource(Stores.imageIdByStore(offer.Store));
		return v;

	}

}
