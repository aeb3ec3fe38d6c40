/*
 * Lists game links for the current user, loaded by GetGameLinksTask into a pull-to-refresh list;
 * tapping a row opens its URL in WebViewActivity. gamesTask holds the single current request.
 * refresh() always starts a new task, a pull refresh starts one only when none is pending, and
 * asyncTaskCompleted clears the field. onPause and onResume switch the task's active flag, and
 * onDestroy cancels it. The screen name is also set on the analytics tracker and a view is sent in
 * onStart, and the metering logo is updated on resume.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetGameLinksTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

public class Games extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<GameLink>> {

	/**
	 * Non-null only while a request is pending; asyncTaskCompleted and onDestroy reset it to null.
	 */
	private GetGameLinksTask gamesTask;
	private ActionBar actionBar;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	/**
	 * Replaced after each successful load; the old adapter's image cache is cleaned first.
	 */
	private GameLinksListViewAdapter adapter;
	private String SCREEN_LABEL = "Gamees Screen";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games);
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeLogo(R.drawable.logo);
		actionBar.setTitle(R.string.games);
		// The invite button is shown only for the "out_smart_flu" suffix.
		if(getString(R.string.app_suffix).equals("out_smart_flu")){
			addInviteButton(actionBar);
		}
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lstGameItems);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Shows the refresh time as an abbreviated date and time in the pull
						// header.
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						
						// Passing false creates the task with both its progress display and its
						// active flag off.
						refresh(false);
					}
				});
		// The list can't be scrolled while a refresh runs.
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		
		listView = mPullToRefreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
					// The tapped row's GameLink comes from the adapter, and its URL is passed to
					// WebViewActivity.
					GameLink gamelink = (GameLink) parent.getAdapter().getItem(position);
					Intent intent = new Intent(view.getContext(), WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_URL, gamelink.getUrl());
					startActivity(intent);
					}
			});
	
		// The first load goes through refresh(), which does not check for a pending task.
		refresh();		
	
		// Only sets the screen name; the view hit itself is sent in onStart when analytics is on.
		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (baseConnectore.isActivateGoogleAnalytics())
		{
			WelneBexApplication.getGaTracker().send(MapBuilder.createAppView().build());
		}
	}
	@Override
	protected void refresh() {
		User user = WelneBexApplication.UM.getCurrentUser();
		gamesTask = new GetGameLinksTask(this, this);
		gamesTask.setIsActive(true);
		gamesTask.execute(user);
	}
	protected void refresh(boolean isShowProgress) {
		// Does nothing while a task is pending, so repeated pulls don't stack requests.
		if (gamesTask == null){
			User user = WelneBexApplication.UM.getCurrentUser();
			gamesTask = new GetGameLinksTask(this, this);
			gamesTask.setShowProgress(isShowProgress);
			gamesTask.setIsActive(isShowProgress);
			gamesTask.execute(user);
		}
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, List<GameLink> result,
			boolean hadError) {
		// Callbacks from tasks other than the current one are ignored.
		if (sender == gamesTask) {
			
			// The list is shown only on success with at least one item; on an error or an empty
			// result, the visibility and the previous adapter stay as they were.
			if (!hadError && result.size() > 0) {
				LinearLayout gameListLayout = (LinearLayout) findViewById(R.id.game_list_layout);
				gameListLayout.setVisibility(View.VISIBLE);
				setListViewAdapter(result);				
			}
			
			// Cleared so that the next pull refresh can start a task; the pull indicator is
			// stopped either way.
			gamesTask = null;
			mPullToRefreshListView.onRefreshComplete();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (gamesTask != null) {
			// Cancels a pending load so that it doesn't call back into a destroyed activity.
			gamesTask.cancelTask();
			gamesTask = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	
		if (gamesTask != null) {
			// Re-activates a pending task; onPause switches it off again.
			gamesTask.setIsActive(true);
		}
		if(baseConnectore.isShowAppMeteringIndicatore()){	
	    	if(WelneBexApplication.UM.getCurrentUser().isAllowAppMetering()){
	    		actionBar.setHomeLogo(R.drawable.appmeter_on_button);
	    	} else {
	    		actionBar.setHomeLogo(R.drawable.appmeter_off_button);
	    	}
	    }
	}
	protected void onPause()
	{
	    super.onPause();

	    if (gamesTask != null) {
			gamesTask.setIsActive(false);
		}
	}
	
	private void cleanupAdapter() {
		// Frees the old adapter's cached images before a new adapter replaces it.
		if (adapter != null) {
			adapter.cleanupImageCache();
			adapter = null;
		}
	}
	
	private void setListViewAdapter(List<GameLink> items) {
		cleanupAdapter();
		
		adapter = new GameLinksListViewAdapter(this);
		// With null items the new adapter stays empty.
		if (items != null) adapter.setItems(items);
		
		listView.setAdapter(adapter);
	}
	
	//Adapter
	public static class GameLinksListViewAdapter extends ListViewBaseAdapter<GameLink> {
		
		public GameLinksListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * Rows come from game_links_list_item; the holder is stored as the view's tag so recycled
		 * views carry it, and both text views are set from the GameLink at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.game_links_list_item, null);
				
				holder = new ViewHolder();
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text = (TextView) convertView.findViewById(R.id.gameLinkHeader);
			holder.text2 = (TextView) convertView.findViewById(R.id.gameLinkSubtitle);
			
			convertView.setTag(holder);
			
			GameLink gamelink = getItem(position);
			
			holder.text.setText(gamelink.getTitle());
			holder.text2.setText(gamelink.getSubtitle());
			
			return convertView;
		}    	
	}
}
