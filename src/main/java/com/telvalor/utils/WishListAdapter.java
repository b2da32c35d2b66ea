/*
 * Shows each List model as a row built from the listmaniaitem layout, filling in its name, owner
 * and item count. The constructor caches a LayoutInflater, which getView uses only when the
 * framework has no recycled row to reuse.
 */
package com.telvalor.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalor.R;
import com.telvalor.model.List;

public class WishListAdapter extends ArrayAdapter<List> {
	private LayoutInflater mLayoutInflater;
	public String listId = "";

	public WishListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row keeps its old text, so every field is set again below.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.listmaniaitem, null);
		}

		List item = getItem(position);

		((TextView) view.findViewById(R.id.item_title))
				.setText(item.ListName);
		((TextView) view.findViewById(R.id.item_author)).setText(item.owner);
		((TextView) view.findViewById(R.id.item_desc)).setText(Integer
				.toString(item.totalItems.intValue()) + " Items.");
		((ImageView) view.findViewById(R.id.list_checked))
				.setVisibility(View.GONE);

		return view;
	}
}
