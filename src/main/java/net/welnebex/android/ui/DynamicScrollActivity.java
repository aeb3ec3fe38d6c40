/*
 * Base activity for screens built from a ScrollViewEx and a LinearLayoutEx. On creation it
 * registers itself as the static dynamicScroller of both widget classes, locks the screen to
 * portrait and fetches the application's connector. It marks each configuration change in a flag
 * that other code reads and clears through the synchronized accessors.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;
import net.welnebex.connector.BaseConnectore;

public abstract class DynamicScrollActivity extends Activity {
	protected ScrollViewEx scrollingContainer;
	protected LinearLayoutEx nonscrollingContainer;

	// Last view placed in the scrolling container
	protected View lastContainedView;	
	
	protected boolean orientationJustChanged;
	protected BaseConnectore baseConnectore;
	
	public DynamicScrollActivity() {
		super();
	}

	public synchronized ScrollViewEx getScrollingContainer() {
		return scrollingContainer;
	}

	public  synchronized LinearLayoutEx getNonscrollingContainer() {
		return nonscrollingContainer;
	}

	public synchronized View getLastShownView() {
		return lastContainedView;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure that we both have the same dynamic scroller
		ScrollViewEx.dynamicScroller = this;
        LinearLayoutEx.dynamicScroller = this;   
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        baseConnectore = WelneBexApplication.getConnectore();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Only set here. This class never clears it; whoever reacts to the change must call
		// setOrientationJustChanged(false).
		orientationJustChanged = true;
	}
	
	/**
	 * Empty hook that subclasses override to react when the soft keyboard is shown or hidden.
	 */
	public void onSoftKeyboard(boolean isShowing) {
		
	}

	public synchronized boolean isOrientationJustChanged() {
		return orientationJustChanged;
	}

	public synchronized void setOrientationJustChanged(boolean orientationJustChanged) {
		this.orientationJustChanged = orientationJustChanged;
	}
}
