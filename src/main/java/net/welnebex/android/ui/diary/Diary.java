/*
 * Shows the current user's diary items in a pull-to-refresh list and opens a comments screen for a
 * tapped item. refresh starts a GetDiaryItems task only when none is running. asyncTaskCompleted
 * rebuilds the adapter, stores the list in the static diaryItems and clears needsRefresh. The
 * static needsRefresh and diaryItems are shared with AddDiaryItem, which writes the list it gets
 * back after submitting. onActivityResult then rebuilds the list from diaryItems. Because
 * needsRefresh is also set true there, the onResume that follows fetches the list again.
 */
package net.welnebex.android.ui.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetDiaryItems;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Activity for displaying diary
 */
public class Diary extends WelneBexActivity
		implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>>, AdapterView.OnItemClickListener {
	private GetDiaryItems getDiaryItemsTask;
	private ListView lstDiaryItems;
	/**
	 * Set true in onCreate and by AddDiaryItem, and cleared only by a successful fetch; onResume
	 * fetches only while it is true.
	 */
	public static boolean needsRefresh = true;
	/**
	 * Replaced by each successful fetch and by AddDiaryItem's result; onActivityResult reads it.
	 */
	public static List<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
	private static final int ACTION_ADD_DIARY = 1;
	private static final String SCREEN_LABEL = "Diary Screen";
	private PullToRefreshListView mPullToRefreshListView;
	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diary);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		// The invite button is added only when the app_suffix string resource equals
		// "out_smart_flu".
		if (getString(R.string.app_suffix).equals("out_smart_flu")) {
			addInviteButton(actionBar);
		}
		actionBar.setHomeLogo(R.drawable.logo);
		actionBar.addAction(new AddDiary(this));
		actionBar.setTitle(R.string.diary);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lstDiaryItems);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// A pull stamps the current date and time on the refresh header and fetches
				// without a progress dialog. If a fetch is already running, refresh does nothing,
				// and that fetch ends the spinner.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				refresh(false);
			}
		});
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		lstDiaryItems = mPullToRefreshListView.getRefreshableView();
		lstDiaryItems.setOnItemClickListener(this);
		// Forces a fetch with progress on the first onResume after creation.
		needsRefresh = true;
		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (baseConnectore.isActivateGoogleAnalytics()) {
			WelneBexApplication.getGaTracker().send(MapBuilder.createAppView().build());
		}
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume; without needsRefresh, returning to this screen keeps the
		// current list.
		if (needsRefresh) refresh(true);
		super.onResume();

		// Swaps the home logo to show whether the current user allows app metering.
		if (baseConnectore.isShowAppMeteringIndicatore()) {
			if (WelneBexApplication.UM.getCurrentUser().isAllowAppMetering())
				actionBar.setHomeLogo(R.drawable.appmeter_on_button);
			else
				actionBar.setHomeLogo(R.drawable.appmeter_off_button);
		}
	}

	/**
	 * Refresh the diary
	 */
	protected void refresh(boolean isShowProgress) {
		// The non-null task field prevents overlapping fetches; asyncTaskCompleted clears it.
		if (getDiaryItemsTask == null) {
			User user = WelneBexApplication.UM.getCurrentUser();
			getDiaryItemsTask = new GetDiaryItems(this, this);
			getDiaryItemsTask.setShowProgress(isShowProgress);
			// A pull refresh passes false to both setters, while onResume passes true.
			getDiaryItemsTask.setIsActive(isShowProgress);
			getDiaryItemsTask.execute(user);
		}
	}

	/**
	 * Click event for list item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
		Adapter adpt = parent.getAdapter();
		// The whole item is passed as JSON along with its id, so DiaryComments receives both.
		DiaryItem clickedItem = (DiaryItem) adpt.getItem(position);
		Intent i = new Intent(this, DiaryComments.class);
		i.putExtra(DiaryComments.EXTRA_DIARY_ID, clickedItem.getId());
		i.putExtra(DiaryComments.EXTRA_DIARY_JSON, clickedItem.toJSON());
		startActivity(i);
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryItem> result, boolean hadError) {
		// Callbacks from any sender other than the current task are ignored.
		if (sender == this.getDiaryItemsTask) {
			if (!hadError) {
				ListAdapter adpt = new DiaryListAdapter(this, result);
				lstDiaryItems.setAdapter(adpt);
				diaryItems = result;
				needsRefresh = false;
				// A non-empty result shows the list layout and hides the empty text; an empty
				// result only makes the empty text visible.
				if (result.size() > 0) {
					((LinearLayout) findViewById(R.id.list_layout)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.noDiaryItemText)).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.noDiaryItemText)).setVisibility(View.VISIBLE);
				}

			}

			// Call onRefreshComplete when the list has been refreshed.
			getDiaryItemsTask = null;
			// Runs after errors too, so the spinner stops, and the cleared task field lets the
			// next refresh start.
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from AddDiary rebuilds the adapter, using the list that
		// AddDiaryItem stored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTION_ADD_DIARY:
				ListAdapter adpt = new DiaryListAdapter(this, diaryItems);
				lstDiaryItems.setAdapter(adpt);
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class DiaryListAdapter extends ListViewBaseAdapter<DiaryItem> {
		public DiaryListAdapter(Context context, List<DiaryItem> items) {
			super(context);
			setItems(items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup listItemView;

			// A recycled row view is reused; a new one is inflated only when none is supplied.
			if (convertView == null) {
				listItemView = (ViewGroup) inflater.inflate(R.layout.diary_list_item, parent, false);
			} else {
				listItemView = (ViewGroup) convertView;
			}

			// The row's tag holds the bound item's id. A recycled row whose tag equals the current
			// item's id keeps its texts and skips rebinding.
			if (listItemView.getTag() == null || !listItemView.getTag().equals(getItem(position).getId())) {
				listItemView.setTag(getItem(position).getId());
				TextView txtNote = (TextView) listItemView.findViewById(R.id.txtNote);
				txtNote.setMaxLines(2);
				txtNote.setEllipsize(TextUtils.TruncateAt.END);
				TextView txtCommentCount = (TextView) listItemView.findViewById(R.id.txtCommentCount);
				TextView txtWeekDay = (TextView) listItemView.findViewById(R.id.txtWeekDay);
				TextView txtDay = (TextView) listItemView.findViewById(R.id.txtDay);
				TextView txtMonth = (TextView) listItemView.findViewById(R.id.txtMonth);

				txtNote.setText(getItem(position).getText());

				// a recycled row may still have the counter hidden
				txtCommentCount.setVisibility(View.VISIBLE);
				// Count 0 hides the counter, 1 gives "1 comment", and 3 gives "3 comments".
				if (getItem(position).getCommentCount() == 0) {
					txtCommentCount.setVisibility(View.GONE);
				} else if (getItem(position).getCommentCount() == 1) {
					txtCommentCount.setText(
							String.format("%d comment", getItem(position).getCommentCount()));

				} else if (getItem(position).getCommentCount() > 1) {
					txtCommentCount.setText(
							String.format("%d comments", getItem(position).getCommentCount()));

				}
				Calendar c = getItem(position).getCreationDateObj();
				// With Locale.US, %ta, %tb and %td give the short weekday, short month and
				// two-digit day, e.g. "Mon", "Mar", "05".
				String day = new Formatter(Locale.US).format("%ta", c).toString();
				String month = new Formatter(Locale.US).format("%tb", c).toString();
				String date = new Formatter(Locale.US).format("%td", c).toString();
				txtWeekDay.setText(day);
				txtDay.setText(date);
				txtMonth.setText(month);
			}
			return listItemView;
		}
	}

	public class AddDiary extends WelneBexAction {
		public AddDiary(Object tag) {
			super(tag, R.drawable.add_icon);
		}

		@Override
		public void performAction(View view) {

			// Uses the ACTION_ADD_DIARY request code that onActivityResult checks.
			Intent intent = new Intent(Diary.this, AddDiaryItem.class);
			startActivityForResult(intent, ACTION_ADD_DIARY);

		}
	}

}
