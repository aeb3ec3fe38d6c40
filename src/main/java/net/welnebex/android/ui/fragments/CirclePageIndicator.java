package net.welnebex.android.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager's dot indicator: ViewPagerIndicator's circle indicator, bound to the app's own
 * PageIndicator contract. setCurrentItem moves the pager too; pager events reach the listener
 * given through setOnPageChangeListener.
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator implements
		PageIndicator {

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
