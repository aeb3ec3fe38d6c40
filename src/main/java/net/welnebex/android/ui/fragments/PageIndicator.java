package net.welnebex.android.ui.fragments;

import android.support.v4.view.ViewPager;

/**
 * Contract for an indicator that drives a ViewPager. Because it is itself a page-change listener,
 * Fragments registers its listener on the indicator rather than on the pager. Implementations
 * forward pager events to the listener given through setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to a ViewPager.
	 *  @param view
	 */
	void setViewPager(ViewPager view);

	   /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     * @param initialPosition
     *            The position that the {@link ViewPager} should be showing.
     */
	void setViewPager(ViewPager view, int initialPosition);
	/**
	 * <p>Set the current page of both the ViewPager and indicator.</p>
	 *
	 * <p>This <strong>must</strong> be used if you need to set the page before
	 * the views are drawn on screen (e.g., default start page).</p>
	 *
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * <p>Set a page change listener which will receive forwarded events.</p>
	 *
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

}
