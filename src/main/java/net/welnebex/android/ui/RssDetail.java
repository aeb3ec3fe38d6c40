/*
 * Shows each item of the shared RSS list as its own page inside a ViewFlipper, opening on the page
 * whose index came with the Intent. Each page holds the item's title, its description with tags
 * stripped, and a WebView loading the item's URL. Horizontal flings turn the pages and copy the
 * shown item's title into the action bar. One GestureDetector catches these flings both on the
 * activity and inside every WebView. Children are added in list order, so a flipper child index is
 * also an index into RssItem.getRssFeedList().
 */
package net.welnebex.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.ui.out_smart_flu.R;

public class RssDetail extends WelneBexActivity {

	/**
	 * Int extra giving the position in RssItem.getRssFeedList() to open on; when the extra is
	 * missing the first item is shown.
	 */
	public static String EXTRA_RSS_ITEM_INDEX = "RssDetail_EXTRA_RSS_ITEM_INDEX";

	private ViewFlipper rootFlipper;

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_detail_flipper);
		// Set before the pages are built; each page's WebView reads this field on every touch.
		gestureDetector = new GestureDetector(this, new FlingListner());

		rootFlipper = (ViewFlipper) findViewById(R.id.rootFlipper);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);

		int index = getIntent().getIntExtra(EXTRA_RSS_ITEM_INDEX, 0);

		final LayoutInflater inflater = getLayoutInflater();
		int i = 0;

		for (RssItem curItem : RssItem.getRssFeedList()) {

			final ViewGroup rssDetail = (ViewGroup) inflater.inflate(R.layout.rss_detail_item, null);
			final TextView txtRssTitle = (TextView) rssDetail.findViewById(R.id.txtRssTitle);
			final TextView txtRssDetail = (TextView) rssDetail.findViewById(R.id.txtRssDetail);
			final ProgressBar progressBar = (ProgressBar) rssDetail.findViewById(R.id.progressBar1);

			// Each touch goes to the gesture detector first, so a fling over the web page still
			// turns the page, and then to the WebView for normal scrolling and zooming.
			WebView wvRssDetail = new WebView(this) {
				@Override
				public boolean onTouchEvent(MotionEvent ev) {
					gestureDetector.onTouchEvent(ev);
					return super.onTouchEvent(ev);
				}
			};
			progressBar.setIndeterminate(false);
			wvRssDetail.getSettings().setBuiltInZoomControls(true);
			// The page's own ProgressBar is kept as the tag, so the shared CustomWebChromeClient
			// can find the right bar from the WebView alone.
			wvRssDetail.setTag(progressBar);
			wvRssDetail.setWebViewClient(new CustomWebViewClient());
			wvRssDetail.setWebChromeClient(new CustomWebChromeClient());
			rssDetail.addView(wvRssDetail);
			txtRssTitle.setText(curItem.getTitle());
			// Removes everything from a '<' to the next '>', so "<p>Hi</p>" becomes "Hi".
			txtRssDetail.setText(curItem.getDescription().replaceAll("\\<[^>]*>", ""));
			wvRssDetail.loadUrl(curItem.getUrl());
			i++;
			rootFlipper.addView(rssDetail);
		}

		// The displayed child and the title both use the same index, so they match when the screen
		// opens.
		rootFlipper.setDisplayedChild(index);
		actionBar.setTitle(RssItem.getRssFeedList().get(index).getTitle());
	}

	/**
	 * Shared by the activity's onTouchEvent and every page's WebView.
	 */
	private GestureDetector gestureDetector;

	public class FlingListner implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only flings faster than 1000 pixels per second sideways count: velocityX -1500 is a
			// leftward fling and shows the next page, while 800 does nothing.
			if (Math.abs(velocityX) > 1000) {
				int direction = (velocityX) > 0 ? 1 : -1;
				if (direction < 0) {
					rootFlipper.setInAnimation(RssDetail.this, R.anim.slide_in_right);
					rootFlipper.setOutAnimation(RssDetail.this, R.anim.slide_out_left);
					// showNext wraps from the last page to the first, and showPrevious wraps from
					// the first to the last.
					rootFlipper.showNext();
				} else {
					rootFlipper.setInAnimation(RssDetail.this, R.anim.slide_in_left);
					rootFlipper.setOutAnimation(RssDetail.this, R.anim.slide_out_right);
					rootFlipper.showPrevious();
				}
				// The title is read again after the flip because the displayed child index has
				// changed.
				RssItem curItem = RssItem.getRssFeedList().get(rootFlipper.getDisplayedChild());
				actionBar.setTitle(curItem.getTitle());

			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the WebViews also reach the detector; its result is ignored.
		gestureDetector.onTouchEvent(event);
		return false;
	}

	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			ProgressBar mProgressBar = (ProgressBar) view.getTag();
			// The bar is hidden once loading is complete, and it is shown and updated while
			// loading is below 100.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);
			}
		}
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Followed links load in this same page WebView; returning true tells the WebView that
			// the load is already handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}
	}
}
