package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Small replacement of the paged flow widget: shows the adapter's view for the selected position,
 * one page at a time. A horizontal fling or setSelection moves to another page, and the switch
 * listener and the indicator are told of each move.
 */
public class ViewFlow extends FrameLayout {
	private Adapter adapter;
	private int position;
	private View current;
	private ViewSwitchListener switchListener;
	private TitleFlowIndicator indicator;
	private final GestureDetector gestures;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			show(false);
		}
	};

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a fling changes the page here; the library's ViewFlow also follows a drag
				// and snaps to the nearer page when it ends.
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				setSelection(position + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		switchListener = listener;
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		current = null;
		position = -1;
		setSelection(initialPosition);
	}

	public void setFlowIndicator(TitleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setViewFlow(this);
		indicator.onSwitched(position, adapter.getCount());
	}

	public int getSelectedItemPosition() {
		return position;
	}

	public View getSelectedView() {
		return current;
	}

	/** Moves to the page at this position; a position outside the adapter is ignored. */
	public void setSelection(int newPosition) {
		if (adapter == null || newPosition < 0 || newPosition >= adapter.getCount() || newPosition == position)
			return;
		position = newPosition;
		current = null;
		show(true);
	}

	/**
	 * Holds only the selected page's view and swaps it in at once, unlike the library's ViewFlow,
	 * which also keeps neighbouring pages and scrolls between them.
	 */
	private void show(boolean switched) {
		if (adapter == null || position < 0)
			return;
		View view = adapter.getView(position, current, this);
		if (view != current) {
			removeAllViews();
			addView(view);
			current = view;
		}
		if (!switched)
			return;
		if (switchListener != null)
			switchListener.onSwitched(view, position);
		if (indicator != null)
			indicator.onSwitched(position, adapter.getCount());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestures.onTouchEvent(event);
		return true;
	}
}
