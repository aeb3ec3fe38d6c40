/*
 * Stand-in for android-wheel's (kankan.wheel) WheelView, no registry serves that library: shows
 * five rows of the adapter's items with the current one in the middle (the others dimmed). A
 * vertical drag moves the current item one row per row height; a tap on a row makes it current.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private float downY, lastY;
	private boolean dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		removeAllViews();
		showItems();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount())
			return;
		currentItem = index;
		showItems();
	}

	private void showItems() {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			removeAllViews();
			return;
		}
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			int index = currentItem + row - VISIBLE_ITEMS / 2;
			boolean inRange = index >= 0 && index < count;
			View old = getChildAt(row);
			// Rows before the first or after the last item keep their height but show nothing.
			View item = viewAdapter.getItem(inRange ? index : 0, old, this);
			if (item != old) {
				if (old != null)
					removeViewAt(row);
				addView(item, row);
			}
			item.setVisibility(inRange ? VISIBLE : INVISIBLE);
			item.setAlpha(index == currentItem ? 1f : 0.4f);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The rows never take touches: the wheel handles them all.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0)
			return false;
		int rowHeight = getChildAt(0).getHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragged = false;
			// Keeps an enclosing ScrollView from taking the drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext())
					.getScaledTouchSlop())
				dragged = true;
			if (rowHeight > 0) {
				// Dragging up brings the next items in.
				int steps = (int) ((lastY - event.getY()) / rowHeight);
				if (steps != 0) {
					lastY -= steps * rowHeight;
					moveBy(steps);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				for (int row = 0; row < getChildCount(); row++) {
					View child = getChildAt(row);
					if (event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
						moveBy(row - VISIBLE_ITEMS / 2);
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void moveBy(int steps) {
		int last = viewAdapter.getItemsCount() - 1;
		setCurrentItem(Math.max(0, Math.min(last, currentItem + steps)));
	}
}
