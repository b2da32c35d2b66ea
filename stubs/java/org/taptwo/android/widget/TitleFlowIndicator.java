package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Small replacement of the title indicator: shows the current page's title between the previous
 * and next titles, and a tap on either side moves the flow one page that way.
 */
public class TitleFlowIndicator extends TextView {
	private TitleProvider titleProvider;
	private ViewFlow viewFlow;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Nothing shows here until the next onSwitched, while the library redraws as soon as a
	 * provider is set.
	 */
	public void setTitleProvider(TitleProvider provider) {
		titleProvider = provider;
	}

	void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && viewFlow != null) {
					int step = event.getX() < getWidth() / 2f ? -1 : 1;
					viewFlow.setSelection(viewFlow.getSelectedItemPosition() + step);
				}
				return true;
			}
		});
	}

	void onSwitched(int position, int count) {
		if (titleProvider == null)
			return;
		StringBuilder text = new StringBuilder();
		if (position > 0)
			text.append("‹ ").append(titleProvider.getTitle(position - 1)).append("   ");
		text.append(titleProvider.getTitle(position));
		if (position + 1 < count)
			text.append("   ").append(titleProvider.getTitle(position + 1)).append(" ›");
		setText(text);
	}
}
