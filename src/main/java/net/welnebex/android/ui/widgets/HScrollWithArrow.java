package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import net.welnebex.android.ui.Home;

/**
 * Horizontal scroller for Home's tab strip (its single child). It reports the scroll position and
 * the largest possible position to Home, which shows or hides its arrows.
 */
public class HScrollWithArrow extends HorizontalScrollView {
	private Home listener;
	private int lastScrollX = -1;
	private int lastMaxHScroll = -1;

	public HScrollWithArrow(Context context) {
		super(context);
	}

	public HScrollWithArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollWithArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addScrollChagedListner(Home listener) {
		this.listener = listener;
		lastScrollX = -1;
		lastMaxHScroll = -1;
		notifyListener();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyListener();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Sizes are known now, so the arrows are right before any scroll.
		notifyListener();
	}

	/**
	 * Reports only changes: the listener toggles views, and reporting on every layout would
	 * request layouts without end.
	 */
	private void notifyListener() {
		if (listener == null || getChildCount() == 0)
			return;
		int maxHScroll = getChildAt(0).getWidth() - getWidth();
		int scrollX = getScrollX();
		if (scrollX == lastScrollX && maxHScroll == lastMaxHScroll)
			return;
		lastScrollX = scrollX;
		lastMaxHScroll = maxHScroll;
		listener.onHScrollChanged(scrollX, maxHScroll);
	}
}
