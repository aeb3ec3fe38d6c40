/*
 * Lists the current user's badges. onCreate shows an empty list and starts a GetBadgesTask, and
 * asyncTaskCompleted swaps in a new adapter with the result when there was no error. onResume and
 * onPause toggle the task's active flag, which in WelneBexAsyncTask decides whether its progress
 * dialog and error toast appear. A refresh menu item starts a new task unless one is still
 * loading, and onDestroy cancels the task and frees the adapter's image cache.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBadgesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.android.ui.out_smart_flu.R;

public class Badges extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Badge>> {

	private ListView listView;

	private BadgeListViewAdapter adapter;
	
	private GetBadgesTask getBadgesTask;
	
	// TASK CALLBACK
	
	public void asyncTaskCompleted(Object sender, List<Badge> result, boolean hadError) {
		// Only the task this screen currently holds is accepted; its reference is cleared even on
		// error, so refreshBadges can start a new one.
		if (sender == getBadgesTask) {
			if (!hadError) {
				setListViewAdapter(result);
			}
			getBadgesTask = null;
		}
	}
	
	// OVERRIDES
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.badges);
		
		listView = (ListView)findViewById(R.id.ListView01);
		
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// A null list gives an empty adapter, so the list shows nothing until the task completes.
		setListViewAdapter(null);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		this.setHomeAction(actionBar);
		
		User user = WelneBexApplication.UM.getCurrentUser();
		getBadgesTask = new GetBadgesTask(this, this);
		getBadgesTask.execute(user);
		
		// Hide the branding footer for the "Opinion It" build.
		if (this.getResources().getString(com.supersonicads.sdk.android.R.string.app_name).equals("Opinion It")){
			RelativeLayout brandingFooterContainer = (RelativeLayout) findViewById(R.id.brandingFooterContainer);
			brandingFooterContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelTask clears the task's handler and context, so no callback reaches this destroyed
		// activity.
		if (getBadgesTask != null) {
			getBadgesTask.cancelTask();
			getBadgesTask = null;
		}
		cleanupAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (getBadgesTask != null) {
			// In WelneBexAsyncTask, setting active re-shows the progress dialog if the task is
			// still loading, and setting it false in onPause hides it.
			getBadgesTask.setIsActive(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (getBadgesTask != null) {
			getBadgesTask.setIsActive(false);
		}
	}
	
	// MENU
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu_refresh).setIcon(R.drawable.refreshbtn);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item was added without an id, so it is recognised by comparing its title
		// text.
		if (item.getTitle().toString().equals(getString(R.string.menu_refresh))){
    		refreshBadges();
    	}
		
		return super.onOptionsItemSelected(item);
	}
	
	// SOME HELPER METHODS
	
	private void cleanupAdapter() {
		if (adapter != null) {
			adapter.cleanupImageCache();
			adapter = null;
		}
	}
	
	private void setListViewAdapter(List<Badge> items) {
		// The old adapter's image cache is cleared before it is replaced, so its bitmaps are not
		// kept alongside the new adapter's.
		cleanupAdapter();
		
		adapter = new BadgeListViewAdapter(this);
		
		if (items != null) {
			adapter.setItems(items);
		}
		
		listView.setAdapter(adapter);
	}
	
	private void refreshBadges() {
		// Delete the current requests.
		if (getBadgesTask != null) {
			if (getBadgesTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				// Don't cancel a task that is still loading.
				return;
			}
			
			// Reached only for a task that is not loading, so cancelling it interrupts no request
			// in progress.
			getBadgesTask.cancelTask();
			getBadgesTask = null;
		}
		
		// Start a new GetBadgesTask to get the badges.
		getBadgesTask = new GetBadgesTask(this, this);
		// Set before execute, while the task has not started, so nothing shows yet; onPreExecute
		// then shows the dialog only if this flag is true.
		getBadgesTask.setIsActive(this.isActive);
		
		User loggedInUser = WelneBexApplication.UM.getCurrentUser();
		getBadgesTask.execute(loggedInUser);
	}
	
	// LIST ADAPTER
	
	public static class BadgeListViewAdapter extends ListViewBaseAdapter<Badge> {
		
		public BadgeListViewAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A view is inflated only when there is none to reuse; a reused view already carries
			// its holder as its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.badge_list_item, null);
				holder = new ViewHolder();
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.text = (TextView)convertView.findViewById(R.id.badgeHeader);
			holder.text2 = (TextView)convertView.findViewById(R.id.badgeSubtitle);
			holder.image = (ImageView)convertView.findViewById(R.id.badgeIcon);
			
			// Re-tagging keeps the holder with the view for the next time the view is reused.
			convertView.setTag(holder);
			
			Badge badge = getItem(position);
			
			holder.text.setText(badge.getName());
			holder.text2.setText(badge.getDescription());
			String imageUrl = badge.getImageUrl();
			Bitmap image = getImageForUrl(imageUrl);
			
			// A cached bitmap is shown at once; otherwise a download is requested for this
			// position, and the image view keeps whatever it showed before until then.
			if (image != null) {
				holder.image.setImageBitmap(image);
			}
			else {
				downloadImageForListItem(imageUrl, position);
			}
			
			return convertView;
		}
	}
		
}
