package net.welnebex.android.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.markupartist.android.widget.ActionBar;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.CollectLMDataService;
import net.welnebex.android.service.IPushNotified;
import net.welnebex.android.service.SubmitHyperProfileService;
import net.welnebex.android.ui.out_smart_flu.GCMIntentService;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * This activity is the base class of all Survey Swipe activities. It keeps
 * track if the current activity is active and performs GCM registration tasks
 * and location related tasks.
 *
 */
public class WelneBexActivity extends DynamicScrollActivity implements
		IPushNotified {

	/**
	 * Assigned only in setContentViewNProgress, so showTaskRunningProgress needs setContentView to
	 * have run first.
	 */
	private ProgressBar progressbar;

	/**
	 * Boolean flag denoting if the current activity is visible to the user.
	 */
	protected boolean isActive;

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the activity handed to the push service so it no longer points at this paused
		// activity; onResume sets it back.
		isActive = false;
		if (GCMIntentService.getService() != null)
			GCMIntentService.getService().setLastActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// After setContentViewNProgress, child 0 is the progress_at_top wrapper, so the background
		// covers the whole wrapper. A subclass must call setContentView before onResume, or this
		// child is null.
		View content = ((ViewGroup) this.findViewById(android.R.id.content))
				.getChildAt(0);
		content.setBackgroundResource(R.drawable.welnebex_background_strip_repeated);
		if (GCMIntentService.getService() != null)
			GCMIntentService.getService().setLastActivity(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the options menu, so the account setup screen never shows it.
		if (this instanceof GoogleAccountSetup)
			return false;

		// Modify the pushnotif_status menu item title & handler based on the
		// current status and handler.
		SharedPreferences prefs = getSharedPreferences(
				"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
		String deviceRegistrationID = null;
		boolean enableLocationAlert = true;
		if (prefs != null) {
			deviceRegistrationID = C2DMessaging.getRegistrationId(this);
			enableLocationAlert = prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);
		}
		// Items are added without IDs, so they are found by title. Each pair test matches either
		// state's title, so a title left from the previous state is brought back in line with the
		// stored state.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(
					getString(R.string.menu_pushnotif_unregister))
					|| item.getTitle().equals(
							getString(R.string.menu_pushnotif_register))) {
				// A null or empty registration ID both count as "not registered".
				if (deviceRegistrationID == null
						|| "".equals(deviceRegistrationID)) {
					item.setTitle(R.string.menu_pushnotif_register);
				} else {
					item.setTitle(R.string.menu_pushnotif_unregister);
				}
			}
			if (item.getTitle().equals(
					getString(R.string.enable_location_alert))
					|| item.getTitle().equals(
							getString(R.string.disable_location_alert))) {
				// The title offers the opposite of the current state. The preference defaults to
				// true, so alerts count as enabled until the user turns them off.
				if (enableLocationAlert) {
					item.setTitle(R.string.disable_location_alert);
				} else {
					item.setTitle(getString(R.string.enable_location_alert));
				}
			}
		}

		return true;
	}

	@Override
	public void setContentView(int layoutResId) {
		// Inflated without a parent because setContentViewNProgress attaches it under the progress
		// wrapper.
		View view = getLayoutInflater().inflate(layoutResId, null);
		setContentViewNProgress(view);
	}
	
	@Override
	public void setContentView(View view) {
		// Both overloads go through the wrapper, so every subclass layout sits below the top
		// progress bar.
		setContentViewNProgress(view);

	}

	private void setContentViewNProgress(View view) {
		ViewGroup grpView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.progress_at_top, null);
		progressbar = (ProgressBar) grpView.findViewById(R.id.topProgressBar);
		// The caller's view is appended after the progress bar, so the bar stays on top.
		grpView.addView(view);
		super.setContentView(grpView);
	}

	public void showTaskRunningProgress(boolean show, String msg){
		// The message only adds a toast when shown; hiding ignores it, and null or empty skips the
		// toast.
		if (show){
			progressbar.setVisibility(View.VISIBLE);
			if(msg != null && !"".equals(msg))
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		else
			progressbar.setVisibility(View.GONE);
			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (this instanceof GoogleAccountSetup)
			return result;

		// Enable the pushnotif_status menu item based on the current status and
		// handler.
		SharedPreferences prefs = getSharedPreferences(
				"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
		// If the preferences cannot be read, neither item is added, and onPrepareOptionsMenu finds
		// nothing to retitle.
		if (prefs != null) {
			String deviceRegistrationID = C2DMessaging
					.getRegistrationId(this);
			boolean enableLocationAlert = prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);
			if (deviceRegistrationID == null
					|| "".equals(deviceRegistrationID)) {
				menu.add(R.string.menu_pushnotif_register);
			} else {
				menu.add(R.string.menu_pushnotif_unregister);
			}
			if (enableLocationAlert) {
				menu.add(getString(R.string.disable_location_alert));
			} else {
				menu.add(getString(R.string.enable_location_alert));
			}
		}

		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatch is by title text, so any subclass item with one of these titles is handled here
		// too.
		if (item.getTitle().toString()
				.equals(getString(R.string.menu_pushnotif_register))) {
			C2DMessaging.register(this,
					"push.sender@mail.example");
		} else if (item.getTitle().toString()
				.equals(getString(R.string.menu_pushnotif_unregister))) {
			C2DMessaging.unregister(this);
		} else if (item.getTitle().equals(
				getString(R.string.enable_location_alert))
				|| item.getTitle().equals(
						getString(R.string.disable_location_alert))) {
			SharedPreferences prefs = getSharedPreferences(
					"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
			// Toggles the stored value. Because the default is true, the first toggle stores
			// false.
			boolean enableLocationAlert = !prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);
			SharedPreferences.Editor edt = prefs.edit();
			edt.putBoolean("ENABLE_LOCATION_ALERT_PREF_KEY",
					enableLocationAlert);
			// Written synchronously, so the new value is stored before the alarm is rescheduled.
			edt.commit();
			Log.d("Datta", "Enable location alert: " + enableLocationAlert);
			if (enableLocationAlert) {
				LocationAlert.setAlramForFetchingLocationAlert(this, true);
			} else {
				LocationAlert.setAlramForFetchingLocationAlert(this, false);
			}

			// The title is updated at once; onPrepareOptionsMenu applies the same rule when the
			// menu is next shown.
			if (enableLocationAlert) {
				item.setTitle(R.string.disable_location_alert);
			} else {
				item.setTitle(R.string.enable_location_alert);
			}
		}else if (item.getTitle().equals(getString(R.string.data_collection))) {
			//Display option to opt in data collection
			Log.d("Datta", "Show data collection opt");
			Intent optin = new Intent(this, DataCollectOptIn.class);
			startActivity(optin);
		}
		return true;
	}

	/**
	 * This method triggers following activities 1. Submitting app meter data
	 * and current data usage to the server periodically 2. Requesting location
	 * based survey periodically 3. Submitting the Life Matrix Data periodically
	 * 
	 * @param cntx
	 *            Activity context
	 */
	public static void enableDataCollection(final Context cntx) {

		User user = WelneBexApplication.UM.getCurrentUser();
		if (user == null) {
			// Without a current user, no alarm is set or cancelled, so any earlier schedule stays
			// as it is.
			return;
		}
		// Bit mask of what the service should submit; 0 means nothing, which cancels the repeating
		// alarm below.
		int submit = 0;
		Utils.printLog("Datta", (user.isAllowAppMetering() + " isApplicationMetering: "
				+ user.getLicense().isApplicationMetering()), 'd');

		if (user.isAllowAppMetering()
				&& user.getLicense().isApplicationMetering()) {
			Utils.printLog("OnBootReceive", "inside allow condition", 'i');
			// Submit app metering and net metering data and schedule net usage
			// collection.
			submit |= SubmitHyperProfileService.getSubmitAppMeteringEnum();
			submit |= SubmitHyperProfileService.getSubmitNetMeteringEnum();
			// Net usage collection is scheduled only when both the user and the license allow
			// metering.
			NetCounterModel.setNetUsageAlram(cntx);
		} else {
			Utils.printLog("OnBootReceive", "inside not allow condition", 'i');
			NetCounterModel.cancleNetUsageAlram(cntx);
		}
		Intent sendAppMetering = new Intent(cntx,
				SubmitHyperProfileService.class);
		sendAppMetering.putExtra(
				SubmitHyperProfileService.EXTRA_SUBMIT_ENUM, submit);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// new mask reaches the already scheduled alarm. The same intent lets cancel below find it.
		PendingIntent repeatAppMetering = PendingIntent.getService(cntx, 1,
				sendAppMetering, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) cntx
				.getSystemService(Context.ALARM_SERVICE);

		Utils.printLog("Datta", "WelneBex submit LM Data value:" + submit,'d');
		long interval;
		long nextSubmit;
		// Life Matrix collection follows metering: it is scheduled only when something is
		// submitted and cancelled otherwise.
		if (submit == 0) {
			mgr.cancel(repeatAppMetering);

			// collecting and submitting Life Matrix Data to server
			collectLifeMatrixData(cntx, false);

		} else {

			// collecting and submitting Life Matrix Data to server
			collectLifeMatrixData(cntx, true);
			// submit every 20 minutes
			interval = 1200 * 1000;
			// The interval is 1200 * 1000 = 1,200,000 ms, which is 20 minutes. The first run is
			// based on the last submit time; if that time has passed, the RTC alarm fires right
			// away.
			nextSubmit = SubmitHyperProfileService.lastSubmittedOn(cntx) + interval;
			mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSubmit, interval,
					repeatAppMetering);

		}
	}

	/**
	 * This method performs operations related to collection and submitting the
	 * Life Matrix data.
	 * 
	 * @param context
	 *            Activity context
	 * @param bSchedule
	 *            Helps to understand whether service should schedule the
	 *            scheduler or not
	 */
	public static void collectLifeMatrixData(Context context, boolean bSchedule) {
		User user = WelneBexApplication.UM.getCurrentUser();
		int submit = 0;
		// Also uses request code 1, but it targets a different service class, so it does not match
		// or replace the metering PendingIntent.
		Intent sendAppMetering = new Intent(context,
				CollectLMDataService.class);
		sendAppMetering.putExtra(
				SubmitHyperProfileService.EXTRA_SUBMIT_ENUM, submit);
		PendingIntent repeatAppMetering = PendingIntent.getService(context, 1,
				sendAppMetering, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long interval;
		long nextSubmit;
		if (bSchedule) {
			// The frequency is in seconds; for example, 3600 gives 3,600,000 ms. A true bSchedule
			// needs a current user.
			interval = user.getPassiveUpdateFrequency() * 1000;
			// The first run is timed from SubmitHyperProfileService's last submission, not from a
			// Life Matrix timestamp.
			nextSubmit = SubmitHyperProfileService.lastSubmittedOn(context)
					+ interval;
			mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSubmit, interval,
					repeatAppMetering);

		} else {
			mgr.cancel(repeatAppMetering);
		}
	}

	@Override
	public void surveyNotification(String body, String title, final Survey survey) {
		
		Log.d("Datta", "Show Notification.....");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setIcon(R.drawable.logo);
		// Reject only dismisses; accept opens TakeSurvey with this survey.
		builder.setNegativeButton(R.string.pushnotif_newsurvey_reject, null);
		builder.setPositiveButton(R.string.pushnotif_newsurvey_accept, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(WelneBexActivity.this, TakeSurvey.class);
				intent.putExtra("survey", survey);
				startActivity(intent);	
			}
		});
		builder.show();
		
	}
	
	// method to override when implemented on refresh when you need to refresh
	// the activity.
	protected void refresh() {
	}

	private View getTopParent(View view) {
		// Walks up until there is no parent or the parent is a ViewRoot, and returns the topmost
		// View below it.
		return (view.getParent() == null) ? view
				: ((view.getParent().getClass().getName()
						.equals("android.view.ViewRoot")) ? view
						: getTopParent((View) view.getParent()));
	}

	public static class HomeAction extends WelneBexAction {

		public HomeAction(Object tag) {
			super(tag, R.drawable.logo);

		}

		/**
		 * Left empty so the home icon does nothing when tapped.
		 */
		@Override
		/**
		 * Not clickable
		 */
		public void performAction(View view) {

		}

	}

	public class RefreshAction extends WelneBexAction {

		public RefreshAction(Object tag, int drawable) {
			super(tag, drawable);

		}

		@Override
		public void performAction(View view) {
			refresh();
		}

	}

	public class StoreLocatorAction extends WelneBexAction {

		public StoreLocatorAction(Object tag) {
			super(tag, R.drawable.google_map_icon);

		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(WelneBexActivity.this,
					StoreLocator.class);
			startActivity(intent);
		}

	}

	/**
	 * Opens the shop URL configured in the string resources in a web view.
	 */
	public class ShopAction extends WelneBexAction {

		public ShopAction(Object tag) {
			super(tag, R.drawable.shop_icon);

		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(WelneBexActivity.this,
					WebViewActivity.class);
			// shop_url is looked up by name at runtime; addShopButton adds this action only when
			// it is non-empty.
			String shopUrl = getString(ResourceFinder.getResourceId(
					WelneBexActivity.this, R.string.class, "shop_url"));
			intent.putExtra(WebViewActivity.EXTRA_URL, shopUrl);
			startActivity(intent);
		}

	}

	/**
	 * Override this method to provide services that can be performed when
	 * localisation action is selected
	 */
	protected void onLocalizeActionPerformed() {
	}

	/**
	 * Opens the list of localized surveys.
	 */
	public class LocalizeAction extends ActionBar.AbstractAction {
		private Context mContext;

		public LocalizeAction(Context ctx, int resource) {
			super(resource);
			mContext = ctx;
		}

		@Override
		public void performAction(View view) {
			try {
				final Intent intent = new Intent(mContext, Surveys.class);
				// Surveys receives this flag to list localized surveys.
				intent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						mContext,
						mContext.getText(R.string.actionbar_activity_not_found),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sets the home action of the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void setHomeAction(ActionBar actionBar) {
		actionBar.setHomeAction(new HomeAction(WelneBexActivity.this));
	}

	/**
	 * Adds the badges button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addBadgesButton(ActionBar actionBar) {

		// Not shown for fotballpanelet.
		if (!getString(R.string.app_suffix).equals("fotballpanelet"))
			actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this,
					Badges.class), R.drawable.badge));
	}

	/**
	 * Adds the invite button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addInviteButton(ActionBar actionBar) {
		
		actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this,
				InviteFriends.class), R.drawable.invite_friend_action));
	}

	/**
	 * Adds the rewards button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addRewardsButton(ActionBar actionBar) {
		/*
		 * Add rewards button only if the current user is present and that user's
		 * license supports rewards and reward icon in appbar is enabled.
		 */
		User user = WelneBexApplication.UM.getCurrentUser();
		// Must be exactly "true", case-sensitive; the store locator flag below ignores case.
		Boolean addRewardIcon = "true".equals(getString(ResourceFinder
				.getResourceId(WelneBexActivity.this, R.string.class,
						"reward_icon_in_appbar")));

		if (user != null && user.getLicense() != null
				&& user.getLicense().isRewards() && addRewardIcon)
			actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this,
					Rewards.class), R.drawable.rewards));
	}

	/**
	 * Adds the localization button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addLocalizationButton(ActionBar actionBar) {
		// Add localization button only if the current user is present and that
		// user's license supports localization.
		User user = WelneBexApplication.UM.getCurrentUser();
		if (user != null && user.getLicense() != null
				&& user.getLicense().isHyperLocalSurveys()
				&& !getString(R.string.app_suffix).equals("fotballpanelet"))
			actionBar.addAction(new LocalizeAction(this, R.drawable.map));

	}

	/**
	 * Adds the refresh button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addRefreshButton(ActionBar actionBar) {
		actionBar.addAction(new RefreshAction(WelneBexActivity.this,
				R.drawable.refreshbtn));
	}

	/**
	 * Adds the shop button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addShopButton(ActionBar actionBar) {
		// User needs to implement shop_url string to enable the shop
		if (!"".equals(getString(ResourceFinder.getResourceId(this,
				R.string.class, "shop_url"))))
			actionBar.addAction(new ShopAction(this));
	}

	/**
	 * Adds the store locator button to the action bar; override to change it.
	 * 
	 * @param actionBar
	 */
	protected void addStoreLocatorButton(ActionBar actionBar) {
		// Case-insensitive, so "True" or "TRUE" also shows the icon.
		if ("true".equalsIgnoreCase(getString(ResourceFinder.getResourceId(
				this, R.string.class, "show_store_locator_icon")))) {
			actionBar.addAction(new StoreLocatorAction(WelneBexActivity.this));
		}
	}
}
