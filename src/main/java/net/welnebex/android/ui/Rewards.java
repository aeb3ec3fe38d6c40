/*
 * Fetches the reward list on a GetRewardsTask and redeems one reward at a time on a
 * RedeemRewardTask. Each task is held in its own field, which is null when no task of that kind
 * runs. The load's completion sets a new RewardListAdapter and shows the current user's points. A
 * successful redeem clears redeemTask and calls refresh, which reloads both. onItemClick opens a
 * dialog whose redeem button leads to redeem. Both tasks are marked active on resume, inactive on
 * pause and cancelled on destroy.
 */
package net.welnebex.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Reward;
import net.welnebex.android.service.GetRewardsTask;
import net.welnebex.android.service.RedeemRewardTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Reward store: the member's points and the rewards on offer. A tap shows the reward and offers
 * to redeem it; after a redeem the list and the points are reloaded.
 */
public class Rewards extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Reward>>, AdapterView.OnItemClickListener {

	private GetRewardsTask rewardsTask;
	/**
	 * Kept apart from rewardsTask, so a redeem can start while the list is loading.
	 */
	private RedeemRewardTask redeemTask;
	private ListView listView;
	private TextView totalText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeLogo(R.drawable.logo);
		actionBar.setTitle(R.string.rewards);
		addBadgesButton(actionBar);

		totalText = (TextView) findViewById(R.id.rewardsTotal);
		listView = (ListView) findViewById(R.id.rewardList);
		listView.setOnItemClickListener(this);
		refresh();
	}

	/** Starts a load unless one is running. */
	@Override
	protected void refresh() {
		// Skips when a load is already running; rewardsTask is cleared on completion and in
		// onDestroy.
		if (rewardsTask == null) {
			rewardsTask = new GetRewardsTask(this, this);
			rewardsTask.setIsActive(true);
			rewardsTask.execute(WelneBexApplication.UM.getCurrentUser());
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Reward> result, boolean hadError) {
		if (sender == rewardsTask) {
			// On error the previous adapter, if any, stays in place, yet the points text is still
			// updated.
			if (!hadError) {
				RewardListAdapter adapter = new RewardListAdapter(this);
				adapter.setItems(result);
				listView.setAdapter(adapter);
			}
			// The reply also brings the member's current points.
			totalText.setText(WelneBexApplication.UM.getCurrentUser().getRewardsTotalDisplayString());
			rewardsTask = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Final so the dialog's button listener can pass it to redeem.
		final Reward reward = (Reward) parent.getAdapter().getItem(position);
		new AlertDialog.Builder(this)
				.setTitle(reward.getDisplayTitle())
				.setMessage(reward.getContent() + "\n\n" + reward.getDisplayDetails())
				.setPositiveButton(R.string.redeem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						redeem(reward);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void redeem(Reward reward) {
		// A second redeem while one is running is dropped without any message.
		if (redeemTask != null) {
			return;
		}
		// RedeemRewardTask takes one list: the user, then the reward.
		List<Object> query = new ArrayList<Object>();
		query.add(WelneBexApplication.UM.getCurrentUser());
		query.add(reward);
		// The anonymous listener compares the sender with redeemTask, so the completion of a task
		// cancelled in onDestroy is ignored.
		redeemTask = new RedeemRewardTask(this, new WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>() {
			@Override
			public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
				if (sender == redeemTask) {
					// Cleared before anything else, even on error, so a new redeem can start once
					// this one is done.
					redeemTask = null;
					// On error the task has shown the server's message.
					if (!hadError) {
						Toast.makeText(Rewards.this, R.string.redeem_reward_success, Toast.LENGTH_SHORT).show();
						// If a list load is already running, refresh does nothing and that load's
						// result, which may predate the redeem, is what gets shown.
						refresh();
					}
				}
			}
		});
		// Uses the activity's inherited isActive field instead of true, unlike the list load in
		// refresh.
		redeemTask.setIsActive(isActive);
		redeemTask.execute(query);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the points from the current user on every resume, without waiting for a load.
		totalText.setText(WelneBexApplication.UM.getCurrentUser().getRewardsTotalDisplayString());
		if (rewardsTask != null) {
			rewardsTask.setIsActive(true);
		}
		if (redeemTask != null) {
			redeemTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (rewardsTask != null) {
			rewardsTask.setIsActive(false);
		}
		if (redeemTask != null) {
			redeemTask.setIsActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (rewardsTask != null) {
			rewardsTask.cancelTask();
			rewardsTask = null;
		}
		if (redeemTask != null) {
			redeemTask.cancelTask();
			redeemTask = null;
		}
	}

	public static class RewardListAdapter extends ListViewBaseAdapter<Reward> {
		/**
		 * Kept for reading the image size resources and for ImageCacheGeneral in getView.
		 */
		private final Context context;

		public RewardListAdapter(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.reward_list_item, parent, false);
			}
			Reward reward = getItem(position);
			((TextView) convertView.findViewById(R.id.rewardTitle)).setText(reward.getDisplayTitle());
			((TextView) convertView.findViewById(R.id.rewardDetails)).setText(reward.getDisplayDetails());
			int width = context.getResources().getInteger(R.integer.small_image_width);
			int height = context.getResources().getInteger(R.integer.small_image_height);
			// Each bound row asks ImageCacheGeneral for the reward's image at the small size from
			// resources, handing over the row's ImageView.
			ImageCacheGeneral.getInstance(context).startDownload(reward.getImageURL(),
					(ImageView) convertView.findViewById(R.id.rewardIcon), width, height);
			return convertView;
		}
	}
}
