/*
 * Binds Book items to rows of the bookitem layout and reuses a recycled row when the list passes
 * one in. Each getView call reads the Book, the default shared preferences and the ListsModel wish
 * list. It then sets text, colors and visibility for the title, author, binding, comment, deal,
 * best-price, lowest-price, image and bookmark views. Because rows are recycled, most views are
 * set or hidden on every call rather than assumed fresh. The public free flag and the listType
 * field are set by the caller and change which buttons and the spinner are shown.
 */
package com.telvalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvalor.R;
import com.telvalor.model.Book;
import com.telvalor.model.ListsModel;
import com.telvalor.model.Stores;

public class BookListAdapter extends ArrayAdapter<Book> {
	private int		resourceId		= 0;
	private static final String		TAG				= "BookListAdapter";
	/**
	 * When true, every row hides the spinner and the lowest-price button, and this is applied
	 * after all the price logic has run.
	 */
	public boolean					free			= false;
	private LayoutInflater			mLayoutInflater;
	/**
	 * These are the values for listType. Only Recommendations keeps buttonWhy. BBList and Import
	 * show buttonDelete and hide the spinner.
	 */
	public static final int 		ListTypeRecommendations = 1;
	public static final int 		ListTypeBBList = 2;
	public static final int 		ListTypeImport = 3;
	public int listType;
	private Context					context;
	/**
	 * Rebound to the current row on each getView call, so it only refers to the row being filled.
	 */
	private AQuery					aq;
	private  ImageThreadLoader		imageLoader		= new ImageThreadLoader();

	public BookListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// The returned instance is not kept. getView later queries ListsModel through the static
		// ExistsWishList.
		ListsModel.getInstance(context);
	}

	/**
	 * Builds one row. Prices on Book are in cents and are divided by 100 for display.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (convertView == null) {
			// Inflated without a parent. A non-null convertView is reused as it is, so later steps
			// must reset anything a previous book set on it.
			v = mLayoutInflater.inflate(R.layout.bookitem, null);
		}
		aq = new AQuery(v);

		final Book b = getItem(position);
		SharedPreferences sharedPref;
		// sharedPref is read later only for the currencyPref of the lowest price. buttonLowest is
		// hidden first, so only the best-price branch can show it again.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		((TextView) v.findViewById(R.id.buttonLowest))
				.setVisibility(View.GONE);
		TextView tt = (TextView) v.findViewById(R.id.item_title);
		tt.setText(b.Title);

		tt = (TextView) v.findViewById(R.id.item_desc);
		String author = "by " + b.Author;
		tt.setText(author);

		// An empty Binding hides the line instead of showing the ASIN with empty parentheses. A
		// recycled row may have hidden it, so a shown line is made visible again; the same holds
		// for the comment and the price below.
		if (!b.Binding.equals("")) {
			String binding = b.ASIN + " (" + b.Binding + ")";
			tt = (TextView) v.findViewById(R.id.item_binding);
			tt.setText(binding);
			tt.setVisibility(View.VISIBLE);
		} else {
            tt = (TextView) v.findViewById(R.id.item_binding);
			tt.setVisibility(View.GONE);
		}

		if (!b.listComment.equals("")){
			tt = (TextView) v.findViewById(R.id.item_comments);
			tt.setText(Html.fromHtml(b.listComment));
			tt.setVisibility(View.VISIBLE);
		} else {
            tt = (TextView) v.findViewById(R.id.item_comments);
			tt.setVisibility(View.GONE);
		}
		
		// The ASIN is kept in a hidden view so the row itself carries the book's ASIN.
		tt = (TextView) v.findViewById(R.id.book_image_ASIN);
		tt.setText(b.ASIN);
		tt.setVisibility(View.GONE);

		// item_price is made visible here. It is hidden again at the end only when there is
		// neither a positive lowestPrice nor a deal.
		tt = (TextView) v.findViewById(R.id.item_price);
		tt.setVisibility(View.VISIBLE);

		boolean dealoftheday = false;
		// A positive original price marks a deal: item_price gets the original price and item_deal
		// gets the deal price. Float division prints cents as a float, so 1299 shows as 12.99 and
		// 1200 as 12.0, each followed by the USD symbol.
		if (b.dealOriginalPrice > 0) {

			String textprice = "Original price: " + b.dealOriginalPrice / 100f
					+ Stores.CurrencySymbol("USD");
			tt.setText(textprice);

			tt = (TextView) v.findViewById(R.id.item_deal);
			// A deal dated today is shown in red at size 18. An older deal shows its price and an
			// abbreviated-month date in the Old deal pattern.
			if (DateUtils.isToday(b.dealDate.getTime())) {
                textprice = b.dealPrice / 100f
                        + Stores.CurrencySymbol("USD") + " Today!";
                tt.setText(textprice);
                tt.setTextColor(Color.parseColor("#d32232"));
                tt.setTextSize(18);
            } else {
                String pat = "Old deal: %s on %s";
                textprice = b.dealPrice / 100f
                        + Stores.CurrencySymbol("USD");
                String oldDeal = DateUtils.formatDateTime(context, b.dealDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH);
                textprice = String.format(pat, textprice, oldDeal);
                tt.setText(textprice);
            }
			// Set in both branches. It keeps the no-deal branch below from clearing item_deal and
			// keeps item_price visible at the end.
			dealoftheday = true;
		}

		// A deal price without an original price is formatted to two decimals with the symbol
		// first; for example, 850 becomes the USD symbol followed by 8.50.
		if (b.dealOriginalPrice == 0 && b.dealPrice > 0) {
			String textprice = Stores.CurrencySymbol("USD")
					+ String.format("%.2f", b.dealPrice / 100f);

			tt = (TextView) v.findViewById(R.id.item_deal);
			tt.setText(textprice);
			tt.setTextColor(Color.parseColor("#d32232"));
			tt.setTextSize(18);

		} else {

            if (!dealoftheday) {
                // A row without a deal shows no deal text, also when it is recycled from a deal.
                ((TextView) v.findViewById(R.id.item_deal)).setText("");
                // bestprice acts as a state. A value from 1 to Integer.MAX_VALUE minus 1 shows the
                // price button and stops the spinner. Integer.MAX_VALUE hides both. Zero or less
                // hides the button but shows the spinner.
                if (b.bestprice > 0 && b.bestprice < Integer.MAX_VALUE) {
                    String textprice = Stores.CurrencySymbol(b.bestpricecurrency) +
                            String.format("%.2f", b.bestprice / 100f) +
                            " or less.";
                    Button tb = (Button) v.findViewById(R.id.buttonLowest);
                    tb.setText(textprice);
                    tb.setTextColor(Color.WHITE);
                    tb.setTextSize(18);
                    tb.setVisibility(View.VISIBLE);

                    // The row keeps bestpriceurl in book_URL alongside the button text.
                    TextView tv = (TextView) v.findViewById(R.id.book_URL);
                    tv.setText(b.bestpriceurl);

                    //stop spinner
                    ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
                    b1.setVisibility(View.GONE);
                }
                else {

                    Button tb = (Button) v.findViewById(R.id.buttonLowest);
                    tb.setVisibility(View.GONE);
                    if (b.bestprice == Integer.MAX_VALUE) {
                        ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
                        b1.setVisibility(View.GONE);}
                    else {
                        ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
                        b1.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

		// Applied after the price branches, so it overrides whatever they showed.
		if (free)
		{
			ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
			b1.setVisibility(View.GONE);
			Button br = (Button) v.findViewById(R.id.buttonLowest);
			br.setVisibility(View.GONE);
		}
		// item_price may already hold the "Original price" text. A positive lowestPrice overwrites
		// it, and zero or less hides it unless the row shows a deal.
		tt = (TextView) v.findViewById(R.id.item_price);
		if (b.lowestPrice > 0) {
			// A lowestPrice of exactly 999999 sets no text, so item_price keeps what the deal
			// block or the recycled row put there, but the spinner is still hidden.
			if (b.lowestPrice != 999999) {

				// The lowest price uses the currencyPref preference, USD by default, while the
				// deal prices above always use the USD symbol.
				String localCurrency = sharedPref.getString("currencyPref",
						"USD");
				String relDate = "";
				// relDate stays empty when no found date is set, which leaves the price followed
				// by a trailing space.
				if (b.lowestPriceFound != null)
				     relDate = DateUtils.getRelativeDateTimeString(context,
						b.lowestPriceFound.getTime(),
						30L, DateUtils.MINUTE_IN_MILLIS,
						0).toString();
				String ctext = b.lowestPrice / 100f
						+ Stores.CurrencySymbol(localCurrency);
				String textprice = ctext + " " + relDate;
				tt.setText(textprice);
			}
			ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
			b1.setVisibility(View.GONE);
			
		} else if (!dealoftheday) {
		 tt.setVisibility(View.GONE);
		}
		// With a URL, AQuery loads the image with memory and file caching and uses the placeholder
		// as the fallback. An empty URL shows the placeholder directly.
		if (!b.MediumImageURL.equals(""))
			aq.id(R.id.book_image).image(b.MediumImageURL, true, true, 0,
					R.drawable.bookbargainnb64);
		else aq.id(R.id.book_image).image(R.drawable.bookbargainnb64);
		if (listType != ListTypeRecommendations)
			v.findViewById(R.id.buttonWhy).setVisibility(View.GONE);
		if ((listType == ListTypeBBList) || (listType == ListTypeImport)) {
			v.findViewById(R.id.buttonDelete).setVisibility(View.VISIBLE);
			ProgressBar b1 = (ProgressBar) v.findViewById(R.id.spinner);
			b1.setVisibility(View.GONE);
		}
		// Any exception from the wish-list lookup falls back to the unmarked bookmark, the same as
		// for a book that is not in the list.
		try {
			if (ListsModel.ExistsWishList(b.ASIN)) {
				((ImageView) v.findViewById(R.id.book_image_bookmark))
						.setImageResource(R.drawable.bookmarkon);
				((ImageView) v.findViewById(R.id.book_image_bookmark))
						.setBackgroundResource(R.drawable.bookmarkon);
			} else {
				((ImageView) v.findViewById(R.id.book_image_bookmark))
						.setImageResource(R.drawable.bookmark);
				((ImageView) v.findViewById(R.id.book_image_bookmark))
						.setBackgroundResource(R.drawable.bookmark);
			}
		} catch (Exception ex) {
			((ImageView) v.findViewById(R.id.book_image_bookmark))
					.setImageResource(R.drawable.bookmark);
			((ImageView) v.findViewById(R.id.book_image_bookmark))
					.setBackgroundResource(R.drawable.bookmark);
		}

		return v;

	}

}
