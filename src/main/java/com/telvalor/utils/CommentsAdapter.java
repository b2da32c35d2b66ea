/*
 * Binds Review items to rows of the bookreview layout and reuses recycled rows. Each row shows the
 * user name with the country, the review content parsed as HTML, a star image chosen by name from
 * the rating, and a like count that is hidden when empty.
 */
package com.telvalor.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalor.R;
import com.telvalor.model.Review;

public class CommentsAdapter extends ArrayAdapter<Review> {
	private int		resourceId		= 0;
	private static final String		TAG				= "BookOfferAdapter";
	private LayoutInflater			mLayoutInflater;
	private Context					context;
	ImageThreadLoader				imageLoader		= new ImageThreadLoader();

	public CommentsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.bookreview, null);
		}

		final Review review = getItem(position);

        // The title reads as the user name followed by the country in parentheses.
        String title = review.Username + " (" + review.country + ")";
        ((TextView) v.findViewById(R.id.review_title)).setText(title);

        ((TextView) v.findViewById(R.id.review_desc)).setText(Html.fromHtml(review.Content));

		// The rating text names a drawable: 4.0 becomes s4. A rating such as 4.5 has no .0 to drop
		// and becomes s4.5. getIdentifier returns 0 when no drawable has that name.
		String imagename = "s" + review.rating.replace(".0", "");
		int id = context.getResources().getIdentifier(imagename, "drawable", context.getPackageName());
		ImageView image = (ImageView) v.findViewById(R.id.review_stars);
		image.setImageResource(id);

        // An empty usefull hides both the thumbs-up icon and the count; any other value shows
        // them, also on a recycled row that had hidden them.
        if (!review.usefull.equalsIgnoreCase("")){
            ((TextView) v.findViewById(R.id.review_likes)).setText(review.usefull);
            v.findViewById(R.id.review_thumbsup).setVisibility(View.VISIBLE);
            v.findViewById(R.id.review_likes).setVisibility(View.VISIBLE);
        }
        else
        {
            v.findViewById(R.id.review_thumbsup).setVisibility(View.GONE);
            v.findViewById(R.id.review_likes).setVisibility(View.GONE);

        }
		return v;

	}

}
