package com.telvalor.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvalor.R;
import com.telvalor.model.Listmania;
import com.telvalor.model.ListsModel;

public class ListmaniaAdapter extends ArrayAdapter<Listmania> {
	private LayoutInflater mLayoutInflater;
	/**
	 * Empty means no book is selected, so every tick is hidden. Otherwise this ASIN is looked up
	 * in each list.
	 */
	public String ASIN= "";
	

	/**
	 * Adapter showing lists; when ASIN is set, lists that already
	 * contain that book are marked as checked.
	 * 
	 * @param context
	 * @param textViewResourceId
	 */
	public ListmaniaAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			// Inflated without a parent. Rows are reused through convertView.
			view = mLayoutInflater.inflate(R.layout.listmaniaitem, null);
		} else {
			view = convertView;
		}

		final Listmania item = getItem(position);
		final TextView itemTitle = (TextView) view.findViewById(R.id.item_title);
		itemTitle.setText(item.Title);
		
		final TextView itemDesc = (TextView) view.findViewById(R.id.item_desc);
		itemDesc.setText(item.description);
		
		final TextView itemAuthor = (TextView) view.findViewById(R.id.item_author);
		// Lists of type telvalor or stars hide the author line. Other lists show the owner and
		// type, also on a recycled row that had hidden the line.
		if (item.type.equals("telvalor") || item.type.equals("stars")) {
			itemAuthor.setVisibility(View.GONE);
		} else {
			itemAuthor.setText("by " + item.owner + " (Amazon " + item.type + ")");
			itemAuthor.setVisibility(View.VISIBLE);
		}
		
		if ("".equals(this.ASIN)){
			View tick = view.findViewById(R.id.list_checked);
			tick.setVisibility(View.GONE);
		} else {
			
			// The key is type-nodeid-ASIN: type "stars", nodeid "7" and ASIN "B01" give
			// "stars-7-B01". The tick is set on every branch because recycled rows keep their
			// previous state.
			Boolean inWS = ListsModel.ExistsBookList(item.type+"-"+item.nodeid+"-"+this.ASIN);
			if (!inWS){
				View tick = view.findViewById(R.id.list_checked);
				tick.setVisibility(View.GONE);
			} else {
				View tick = view.findViewById(R.id.list_checked);
				tick.setVisibility(View.VISIBLE);
			}
		}
		
		return view;
			
	}
	

}
