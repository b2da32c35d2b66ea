/*
 * Binds Friend items to rows of the frienditem layout and reuses recycled rows. Each row gets the
 * friend's name, and AQuery loads the picture URL into it.
 */
package com.telvalor.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvalor.R;
import com.telvalor.model.Friend;

public class FriendsAdapter extends ArrayAdapter<Friend> {
	private int	resourceId		= 0;
	private static final String		TAG				= "FriendListAdapter";
	private LayoutInflater			mLayoutInflater;
	private Context					context;
	private AQuery					aq;
	private  ImageThreadLoader		imageLoader		= new ImageThreadLoader();

	public FriendsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.frienditem, null);
		}
		// aq is rebound to this row on each call, so it only refers to the row being filled.
		aq = new AQuery(v);
		final Friend b = getItem(position);
		// The preferences returned here are not used.
		PreferenceManager.getDefaultSharedPreferences(context);
		((TextView) v.findViewById(R.id.friend_name)).setText(b.name);
	 	// AQuery caches the picture in memory and on file and falls back to the placeholder
	 	// drawable.
	 	aq.id(R.id.friend_image).image(b.picture, true, true, 0,
										R.drawable.bookbargainnb64);
		return v;
	}

}
