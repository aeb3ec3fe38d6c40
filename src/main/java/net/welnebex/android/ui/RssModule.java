/*
 * Shows a pull-to-refresh list of RSS items fetched by GetRssFeedsTask, and opens RssDetail on the
 * item the user taps. onCreate builds the action bar and starts a first fetch with a progress
 * indicator; pulling the list starts a fetch without one. Only one fetch runs at a time: refresh()
 * starts a task only while getRssFeedsTask is null, and asyncTaskCompleted clears that field and
 * ends the pull animation. A successful result is set as the list adapter and kept in
 * rssItemsList. A tap copies that list into RssItem's shared list so RssDetail can read it by
 * index.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.service.GetRssFeedsTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

public class RssModule extends WelneBexActivity implements AdapterView.OnItemClickListener, WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<RssItem>>, ExpandableListView.OnChildClickListener {

	private ListView lstRssItems;

	private GetRssFeedsTask getRssFeedsTask;

	private List<RssItem> rssItemsList;

	private ActionBar actionBar;

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Screen name reported to Google Analytics for this activity.
	 */
	private String SCREEN_LABEL = "News Screen";
	String appSuffix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_module);
		appSuffix = RssModule.this.getString(R.string.app_suffix);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(this.getResources().getString(R.string.news));
		// The invite button is added only when the build's app_suffix string is "out_smart_flu";
		// the shop and store-locator buttons are always added.
		if (appSuffix.equals("out_smart_flu")) {
			addInviteButton(actionBar);
		}
		addShopButton(actionBar);
		addStoreLocatorButton(actionBar);
		// Default logo; onResume may replace it with a metering indicator.
		actionBar.setHomeLogo(R.drawable.logo);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lstRssItems);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// The pull header's last-updated label is stamped with the current date and time,
				// using abbreviated formats.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Passes false, so a pull fetch shows no progress indicator, since the pull header
				// is already animating.
				refresh(false);

			}
		});
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// The click listener goes on the inner ListView; the pull-to-refresh wrapper only handles
		// the pull gesture.
		lstRssItems = mPullToRefreshListView.getRefreshableView();
		lstRssItems.setOnItemClickListener(this);

		refresh(true);
		// The screen name is stored on the tracker, so the app-view hit sent in onStart is
		// reported under it.
		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An app-view hit is sent on every start while analytics is switched on.
		if (baseConnectore.isActivateGoogleAnalytics()) {
			// Sending Google Analytics Hit
			WelneBexApplication.getGaTracker().send(MapBuilder.createAppView().build());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the logo shows the user's current metering setting when
		// coming back from another screen.
		if (baseConnectore.isShowAppMeteringIndicatore()) {
			if (WelneBexApplication.UM.getCurrentUser().isAllowAppMetering()) {
				actionBar.setHomeLogo(R.drawable.appmeter_on_button);
			} else {
				actionBar.setHomeLogo(R.drawable.appmeter_off_button);
			}
		}
	}

	protected void refresh(boolean isShowProgress) {
		// A call made while a fetch is still running does nothing; the running task's completion
		// still ends the pull animation.
		if (getRssFeedsTask == null) {
			User user = WelneBexApplication.UM.getCurrentUser();
			getRssFeedsTask = new GetRssFeedsTask(this, this);
			getRssFeedsTask.setShowProgress(isShowProgress);
			// The same flag goes to setIsActive: true for the first load, false for pulls.
			getRssFeedsTask.setIsActive(isShowProgress);
			getRssFeedsTask.execute(user);
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<RssItem> result, boolean hadError) {

		// Completions from any other sender are ignored and leave all state untouched.
		if (sender == getRssFeedsTask) {

			if (!hadError) {
				// Kept so onItemClick can hand the exact shown list to RssDetail.
				rssItemsList = result;

				ListAdapter adpt = new RssListAdapter(this, result);
				lstRssItems.setAdapter(adpt);
				// On an empty result, only the "no RSS" text is shown; the list layout's visibility
				// is left untouched.
				if (result.size() > 0) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.rssnew_list_layout);
					layout.setVisibility(LinearLayout.VISIBLE);
					TextView txtNoRss = (TextView) findViewById(R.id.noRSSText);
					txtNoRss.setVisibility(View.GONE);
				} else {
					TextView txtNoRss = (TextView) findViewById(R.id.noRSSText);
					txtNoRss.setVisibility(View.VISIBLE);
				}

			}
			// Cleared on both success and error so the next refresh can start; after an error the
			// previous adapter stays in place.
			getRssFeedsTask = null;

			// Ends the pull header animation even when the fetch failed.
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent i = new Intent(RssModule.this, RssDetail.class);
		// Copied into the shared holder right before launch, so RssDetail pages through the same
		// items that this list shows.
		RssItem.setRssFeedList(rssItemsList);
		// The clicked position is reduced by one before it is sent: a tap at position 3 sends
		// index 2.
		i.putExtra(RssDetail.EXTRA_RSS_ITEM_INDEX, index - 1);
		startActivity(i);
	}

	/**
	 * Adapter for the feed list, with title, tag-stripped description and a tiled background on
	 * alternating rows.
	 */
	public static class RssListAdapter extends ListViewBaseAdapter<RssItem> {

		private BitmapDrawable bitmapDrawable;

		public RssListAdapter(Context context, List<RssItem> items) {
			super(context);

			// The background is decoded once per adapter, and the single drawable is shared by
			// every row that uses it.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_item_bg_odd);
			bitmapDrawable = new BitmapDrawable(bmp);
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
			// This sets the X direction to REPEAT again; the Y direction keeps MIRROR from the
			// line above.
			bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);

			setItems(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewGroup listItemView;
			// Recycled rows are reused, so every text and the background are set again below to
			// avoid showing the previous item's content.
			if (convertView == null) {
				listItemView = (ViewGroup) inflater.inflate(R.layout.rss_feed_item, null);
			} else {
				listItemView = (ViewGroup) convertView;
			}

			TextView txtRssItemTitle = (TextView) listItemView.findViewById(R.id.txtRssItemTitle);
			TextView txtRssItemInfo = (TextView) listItemView.findViewById(R.id.txtRssItemInfo);
			TextView txtRssItemDesc = (TextView) listItemView.findViewById(R.id.txtRssItemDesc);
			ImageView bgImage = (ImageView) listItemView.findViewById(R.id.imgListBg);

		    // Long descriptions are cut to four lines in the list.
		    txtRssItemDesc.setMaxLines(4);

			txtRssItemTitle.setText(getItem(position).getTitle());
			String desc = getItem(position).getDescription().replaceAll("\\<[^>]*>", "");
			txtRssItemDesc.setText(desc);

			// The author line is filled in but then hidden.
			String subTitle = String.format("Posted by: %s", getItem(position).getAuthor());
			txtRssItemInfo.setText(subTitle);
			txtRssItemInfo.setVisibility(View.GONE);

			// Alternate rows get the tiled background so they can be told apart
			if ((position + 1) % 2 == 0) {
				// Reached for positions 1, 3, 5 and so on; positions 0, 2 and 4 get the tile. The
				// explicit null clears a tile left over on a recycled row.
				bgImage.setImageDrawable(null);
			} else {
				bgImage.setImageDrawable(bitmapDrawable);
			}
			return listItemView;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returns false, so child clicks are not consumed.
		return false;
	}

}
