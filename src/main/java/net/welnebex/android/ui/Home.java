/*
 * Activity that hosts the tabbed main screen for a logged-in user. onCreate starts an asynchronous
 * license fetch, and its result comes back through asyncTaskCompleted. That method stores the
 * license on the user, sets location-alert alarms, shows the language, profile and metering
 * prompts, and calls showTabs to build only the tabs the license enables. The profile, surveys and
 * rewards indicator views are kept in fields so their icon or badge can change later. onResume and
 * onPause add and remove this activity as a user property listener and switch the net counter
 * between foreground policy 1 and background policy 0.
 */
package net.welnebex.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import net.welnebex.ResourceFinder;
import net.welnebex.android.Constants;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.SurveyUncaughtExceptionHandler;
import net.welnebex.android.Utils;
import net.welnebex.android.model.INotifyPropertyChangedCallback;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.GetLicenseInfo;
import net.welnebex.android.service.LMTriggering;
import net.welnebex.android.service.SendCrashLog;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.diary.Diary;
import net.welnebex.android.ui.forum.Forums;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.survey.RequestProfileUpdate;
import net.welnebex.android.ui.widgets.HScrollWithArrow;

public class Home extends TabActivity implements
		TabHost.OnTabChangeListener, INotifyPropertyChangedCallback, UserUpdatedListner,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<WelneBexLicense> {
	/**
	 * Indicator view of the profile tab; stays null when the license has no profiles tab, which
	 * makes setProfileTabIcon do nothing.
	 */
	private View TAB_PROFILE;
	/**
	 * Static so the static setSurveyBadgeCount can reach it without an instance; showTabs assigns
	 * it only when the surveys tab is placed first, not when it is appended near the end.
	 */
	private static View TAB_SURVEYS;
	private static View TAB_REWARDS;
	/**
	 * True between onResume and onPause; propertyChanged ignores changes while it is false.
	 */
	private boolean isActive;
	/**
	 * Set in onCreate from a string resource; read by the metering popup text and by the
	 * language-prompt check in asyncTaskCompleted.
	 */
	private static String appSuffix;
	private TabHost tabHost;
	private NetCounterApplication mApp;
	private NetCounterModel mModel;
	private HScrollWithArrow tabScrollView;
	private View scrollLeftArrow;
	private View scrollRightArrow;
	/**
	 * Request code for SelectLanguage; onActivityResult shows the deferred prompts when this code
	 * returns.
	 */
	private final int START_LANG_CODE = 1;
	/**
	 * Key in this activity's private preferences; when it reads true, showOptIn skips the opt-in
	 * screen and only enables triggers.
	 */
	public static final String PREFS_OPTIN_SHOWN = "HOME_PREFS_OPTIN_SHOWN";
	/**
	 * Set to true after the profile update screen is first started, so showProfileUpdReq asks only
	 * once.
	 */
	private static final String PREFS_UPD_PROFILE_REQUESTED = "HOME_PREFS_UPD_PROFILE_REQUESTED";

	// passed through the url key in place of the user specific idea scale url
	public static final String IDEASCALE_URL_DUMMY = "GET_IDEASCALE_URL_FROM_USER";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Ends at once when nobody is logged in, before any field is set or any tab is built.
		if (!WelneBexApplication.UM.isLoggedIn()) {
			finish();
			return;
		}
		mApp = ((WelneBexApplication) getApplication()).netcounterApp;
		mModel = (NetCounterModel) mApp.getAdapter(NetCounterModel.class);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);

		scrollLeftArrow = findViewById(R.id.hScrollLeftArrow);
		scrollRightArrow = findViewById(R.id.hScrollRightArrow);
		tabScrollView = (HScrollWithArrow) findViewById(R.id.tabScrollView);
		tabScrollView.addScrollChagedListner(Home.this);

		if (WelneBexApplication.UM.isLoggedIn()) {
			// The license result arrives later in asyncTaskCompleted, because this activity is
			// passed as the listener; the tabs are built only then.
			GetLicenseInfo getLicense = new GetLicenseInfo(this, this);
			getLicense.setIsActive(true);
			getLicense.execute(WelneBexApplication.UM.getCurrentUser());
		}

		// Push registration is skipped when the device reports its manufacturer as "unknown".
		if (!Build.MANUFACTURER.equals("unknown")) {
			registerPushNotification();
		}

		// launch SubmitResponseInQue to do the actual upload of responses if
		// needed
		submitResponsesInQue();
		// Installed before the crash file check so that any later crash goes through
		// SurveyUncaughtExceptionHandler.
		setUncaughtExceptionHandler();
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					"welnebex-stacktrace.txt");
			// A stack trace file left on external storage means a crash report can be sent; the
			// dialog cannot be cancelled, so the user must choose Yes or No.
			if (file.exists()) {
				// show a dialog box
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setMessage(
						getResources().getString(R.string.crash_report_msg))
						.setCancelable(false)
						.setTitle(getResources().getString(
								R.string.crash_report_dialog_title))
						.setPositiveButton(
								getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Yes only starts the upload and leaves the file in place;
										// onResume deletes it whenever Constants.isSendreport is
										// true.
										SendCrashLog sendlog = new SendCrashLog(
												Home.this);
										sendlog.execute("");
										dialog.cancel();

									}
								})

						.setNegativeButton(
								getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// No discards the report at once and clears the send flag
										// so onResume does nothing more with it.
										file.delete();
										Constants.isSendreport = false;
										dialog.cancel();
									}
								});
				AlertDialog alert = alt_bld.create();

				alert.show();
			}

		} catch (Exception e) {
			// Any failure while checking storage or building the dialog is only logged, so
			// onCreate still goes on.
			e.printStackTrace();
		}

		appSuffix = getString(R.string.app_suffix);

		// The user is read without a null check here, because onCreate returned earlier when no
		// one is logged in.
		User user = WelneBexApplication.UM.getCurrentUser();
		ManageLanguages
				.setLanguage(this, user.getDefaultLanguage().getLanguageId());

	}

	private void submitResponsesInQue() {
		// A new upload task is started only when SubmitResponseInQue.isStarted() reports false.
		if (!SubmitResponseInQue.isStarted()) {
			SubmitResponseInQue queTask = new SubmitResponseInQue(this, null);
			queTask.execute();
		}

	}

	protected void registerPushNotification() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String pushRegisterId = GCMRegistrar.getRegistrationId(this);
		// An empty registration id means this device has no GCM id yet, so it registers with the
		// sender id; otherwise the existing id is sent to the server through DeviceRegistrar.
		if (pushRegisterId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			DeviceRegistrar.registerWithServer(this, pushRegisterId);
		}
	}

	private void showPrompts() {
		// The profile update request is checked first on every call, before the metering popup.
		showProfileUpdReq();
		try {
			Bundle Extra = getIntent().getExtras();
			if (Extra != null) {

				// A missing "Call From" extra returns null and throws here; the catch below
				// swallows it, so no metering popup appears.
				if (Extra.getString("Call From").equals("Login")
						&& WelneBexApplication.UM.getCurrentUser()
								.getLicense().isApplicationMetering()) {
					showLMDataCollectionPopup();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Both buttons save the same choice to app and net metering, clear the surveys indicator and
	 * call LMTriggering.enabledTriggers; they differ only in storing true or false.
	 */
	public void showLMDataCollectionPopup() {
		final User user = WelneBexApplication.UM.getCurrentUser();
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(
						getResources().getString(R.string.allow_app_meterint_text, appSuffix))
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								user.setAllowAppMetering(true);
								user.setAllowNetMetering(true);
								User.saveForContext(user, Home.this);
								Surveys.changeIndicatore(false);
								// turn on app metering
								LMTriggering.enabledTriggers(Home.this);

							}
						})
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						user.setAllowAppMetering(false);
						user.setAllowNetMetering(false);
						User.saveForContext(user, Home.this);

						Surveys.changeIndicatore(false);
						LMTriggering.enabledTriggers(Home.this);
					}

				}).show();

	}

	private void showOptIn() {
		// Shows DataCollectOptIn only when the preference flag is unset and the license has app or
		// bandwidth metering; in every other case it enables triggers directly.
		if (!getPreferences(MODE_PRIVATE).getBoolean(PREFS_OPTIN_SHOWN, false)) {
			// show optin only if user is licensed for it
			User user = WelneBexApplication.UM.getCurrentUser();
			if (user != null
					&& (user.getLicense().isApplicationMetering() || user
							.getLicense().isBandwidthMetering())) {
				Intent optin = new Intent(this, DataCollectOptIn.class);
				startActivity(optin);
			}else{
				LMTriggering.enabledTriggers(this);
			}
		}else{
			LMTriggering.enabledTriggers(this);
		}

	}

	private void showProfileUpdReq() {
		// if this flag is set we need to ask to update profile
		String reqProfileUpd = getString(ResourceFinder.getResourceId(this,
				R.string.class, "req_profile_upd"));
		// The flag is read from a string resource looked up by name, and only the exact text
		// "true" turns it on.
		if ("true".equals(reqProfileUpd)
				&& !getPreferences(MODE_PRIVATE).getBoolean(
						PREFS_UPD_PROFILE_REQUESTED, false)) {
			Intent profileUpd = new Intent(this, RequestProfileUpdate.class);
			startActivity(profileUpd);

			// make a note that profile update has been requested
			SharedPreferences.Editor edt = getPreferences(MODE_PRIVATE).edit();
			edt.putBoolean(PREFS_UPD_PROFILE_REQUESTED, true);
			edt.commit();
		}
	}

	private void showTabs(WelneBexLicense license) {
		// Removes existing tabs first, because this runs from asyncTaskCompleted, licenseChanged
		// and onResume and would otherwise add duplicates.
		tabHost.clearAllTabs();
		// if this flag is being set, then move survey tab to last
		User user = WelneBexApplication.UM.getCurrentUser();
		boolean showSurveyAtLast = "true".equals(getString(ResourceFinder
				.getResourceId(this, R.string.class,
						"show_survey_tab_atlast")));

		// Applications can have different no of tabs
		if (license.isSurveys() && !showSurveyAtLast) {
			TAB_SURVEYS = setupTab(new Intent(this, Surveys.class),
					getString(R.string.surveys), R.drawable.surveys);

		}

		if (license.isProfiles()) {
			int img = R.drawable.profiles;
			// The icon is chosen when the tab is created, and setProfileTabIcon applies the same
			// rule again right after.
			if (user != null && user.getNeedsProfileUpdate()) {
				img = R.drawable.edit_profile_small;
			}
			TAB_PROFILE = setupTab(new Intent(this, Profiles.class),
					getString(R.string.profile), img);
			setProfileTabIcon(user == null ? false : user
					.getNeedsProfileUpdate());
		}

		if (license.isCommunities()) {
			setupTab(new Intent(this, Panels.class),
					getString(R.string.community), R.drawable.panels);
		}

		if (license.isDiscussions()) {
			setupTab(new Intent(this, Forums.class),
					getString(R.string.forums), R.drawable.forums);
		}

		// games
		if (license.isGames()) {
			setupTab(new Intent(this, Games.class), getString(R.string.games),
					R.drawable.game_tab_icon);
		}

		// ideascale
		// Load Ideascale view
		if (license.isIdeaScale()) {
			// The URL extra carries IDEASCALE_URL_DUMMY, and the done button is hidden because the
			// page is shown inside a tab.
			Intent ideaScaleIntent = new Intent(Home.this, WebViewActivity.class);
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_URL, IDEASCALE_URL_DUMMY); 
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_SHOW_DONE_BTN, false);
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_TITLE, "IdeaScale");
			setupTab(ideaScaleIntent, getString(R.string.idea_scale),
					R.drawable.ideascale_logo);
		}

		if (license.isBook()) {
			setupTab(new Intent(this, EpubViewer.class),
					getString(R.string.book), R.drawable.book_logo);
		}

		if (license.isRSS()) {
			setupTab(new Intent(this, RssModule.class), this.getResources().getString(R.string.news),
					R.drawable.rss_feed_logo);
		}

		if (license.isRewards()) {
			TAB_REWARDS = setupTab(new Intent(this, Rewards.class),
					getString(R.string.rewards), R.drawable.rewards);
		}

		// append surveys tab at last
		if (license.isSurveys() && showSurveyAtLast) {
			setupTab(new Intent(this, Surveys.class),
					getString(R.string.surveys), R.drawable.surveys);
		}
		
		if(license.isDiary()){
			setupTab(new Intent(this, Diary.class), getString(R.string.diary), R.drawable.diary_icon);
		}
		
		// Settings is added for every license, so the host always has at least one tab.
		setupTab(new Intent(this, Settings.class), getString(R.string.settings),
				R.drawable.settings);
		
		// Outside the first login, a TAB_COUNT of 1 selects the second tab (index 1) and resets
		// the counter to 0, so this selection happens once.
		if(Constants.isFirstLogIn == false ){
			if(Constants.TAB_COUNT == 1){
				tabHost.setCurrentTab(1);
				Constants.TAB_COUNT = 0;
			}
		}
	    
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Prompts held back in asyncTaskCompleted are shown when the language screen returns,
		// whatever the result code.
		if (requestCode == START_LANG_CODE) {
			showPrompts();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabChanged(String tab) {
	}

	@Override
	public void propertyChanged(String propertyName, Object newValue) {
		// Only the profile-update property is handled, matched without regard to case; its value
		// is unboxed to a boolean.
		if (isActive && User.NEEDS_PROFILE_UPDATE_PROPERTY.equalsIgnoreCase(propertyName)) {
			setProfileTabIcon((Boolean) newValue);
		}
	}

	public void setUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// The check keeps the handler from being replaced again each time the activity is created.
		if (!(currentHandler instanceof SurveyUncaughtExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new SurveyUncaughtExceptionHandler(
					this));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the index of the selected tab under "SelectedTab", and onRestoreInstanceState
		// selects the same index again.
		outState.putInt("SelectedTab", tabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("SelectedTab")) {
			int selectedTab = savedInstanceState.getInt("SelectedTab");
			tabHost.setCurrentTab(selectedTab);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		User user = WelneBexApplication.UM.getCurrentUser();
		// Applies the user's default language again after each configuration change.
		ManageLanguages
				.setLanguage(this, user.getDefaultLanguage().getLanguageId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		User currentUser = WelneBexApplication.UM.getCurrentUser();
		if (currentUser != null) {
			// Matches the removal in onPause, so the user notifies this activity only while it is
			// in the foreground.
			currentUser.addNotifyPropertyListener(this);
			setProfileTabIcon(currentUser.getNeedsProfileUpdate());
		}
		// set update policy to foreground
		NetCounterApplication.setUpdatePolicy(1);
		// The service is restarted here so that it takes up the new update policy; onPause does
		// the same with policy 0.
		mApp.startService();
		
		
		try {
			// Tabs are rebuilt on resume only when TAB_COUNT is 1 and the API level is above
			// GINGERBREAD_MR1 (API 10); a null user throws here and the catch only logs it.
			if(Constants.TAB_COUNT == 1){
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					showTabs(currentUser.getLicense());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		try {
			// Deletes the stack trace file once a report has been sent, so the crash dialog does
			// not appear again at the next launch.
			if(Constants.isSendreport){
				File file = new File(Environment.getExternalStorageDirectory(),
				"welnebex-stacktrace.txt");
				file.delete();
				Constants.isSendreport = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		User currentUser = WelneBexApplication.UM.getCurrentUser();
		if (currentUser != null) {
			currentUser.removeNotifyPropertyListener(this);
		}
		// set update policy to background
		NetCounterApplication.setUpdatePolicy(0);
		mApp.startService();
	}

	private View setupTab(final Intent intent, final String tag, int iconId) {
		// The label also serves as the tab tag, so two tabs with the same label share one tag.
		View tabview = createTabView(tabHost.getContext(), tag, iconId);
		final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag)
				.setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);
		// Returns the indicator view so callers can keep it for later icon or badge changes.
		return tabview;
	}

	private void setProfileTabIcon(boolean needsProfileUpdate) {
		if (TAB_PROFILE != null) {
			// Changes only the image of the indicator that already exists; the label and the tab
			// are not touched.
			ImageView iv = (ImageView) TAB_PROFILE.findViewById(R.id.tabImage);
			if (needsProfileUpdate) {
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.edit_profile_small));
			} else {
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.profiles));
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private static View createTabView(final Context context, final String text,
			int drawableId) {
		// Inflated with no parent, because the TabHost attaches the view once it is set as the
		// indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setTypeface(Utils.setTypeface(context));

		tv.setText(text);
		ImageView imageView = (ImageView) view.findViewById(R.id.tabImage);
		imageView.setImageResource(drawableId);
		return view;
	}

	public static void setSurveyBadgeCount(int val) {
		// Does nothing until the surveys tab view exists; otherwise it shows the count even when
		// it is zero, for example 3 shows as "3".
		if (TAB_SURVEYS != null) {
			TextView text = (TextView) TAB_SURVEYS.findViewById(R.id.count);
			text.setVisibility(View.VISIBLE);
			text.setText(String.valueOf(val));
		}
	}

	public static void setRewardsBadgeCount(int val) {
		if (TAB_REWARDS != null) {
			TextView text = (TextView) TAB_REWARDS.findViewById(R.id.count);
			text.setVisibility(View.VISIBLE);
			text.setText(String.valueOf(val));
		}
	}

	@Override
	public void licenseChanged(WelneBexLicense license) {
		try {
			showTabs(license);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, WelneBexLicense result,
			boolean hadError) {
		User curUser = WelneBexApplication.UM.getCurrentUser();
		// The fetched license is stored and saved only when it is not null and a user is still
		// logged in; otherwise the saved license is kept.
		if (result != null && WelneBexApplication.UM.isLoggedIn()
				&& curUser != null) {
			// update and save it in database when user info is updated
			curUser.setLicense(result);
			User.saveForContext(curUser, this);
			if (curUser.getLicense() == null) {
				// won't happen but for safety just make it default one
				curUser.setLicense(new WelneBexLicense());
			}
		}
		// set alarm for receiving map alert if user hyper local license is
		// enabled.
		if (curUser.getLicense() == null) {
			curUser.setLicense(new WelneBexLicense());
			User.saveForContext(curUser, this);

		}
		// With hyper-local surveys the fetch alarm is turned on; otherwise both the alarm and the
		// "SURVEY_LOCATION_ALERT" alert are turned off.
		if (curUser.getLicense().isLiveHyperLocalSurveys()) {
			LocationAlert.setAlramForFetchingLocationAlert(this, true);

		} else {
			LocationAlert.setAlramForFetchingLocationAlert(this, false);
			LocationAlert.enableLocationAlert(this, false,
					"SURVEY_LOCATION_ALERT");

		}
		// show prompts
		if (!curUser.isPromptedForLanguage()
							&& curUser.getLicense().isPromptForDefaultLanguage()) {
			// The user is marked as prompted and saved before SelectLanguage opens, so it is asked
			// only once; showPrompts then waits for onActivityResult.
			if (!appSuffix.equals("examplepanel")) {
				curUser.setPromptedForLanguage(true);
				User.saveForContext(curUser, this);
				Intent selectDefaultLang = new Intent(this,
						SelectLanguage.class);
				selectDefaultLang.putExtra(
						SelectLanguage.EXTRA_ALLOW_GOING_BACK, false);
				startActivityForResult(selectDefaultLang, START_LANG_CODE);
			} else {
				showPrompts();
			}
		} else {
			showPrompts();
		}
		
		try {

			// Tabs are rebuilt on every completion, whether or not a new license was stored.
			showTabs(curUser.getLicense());

		} catch (Exception e) {
			e.printStackTrace();
		}


	}


	public void onHScrollChanged(int hScrollPos, int maxHScroll) {
		// Both arrows are hidden first and then shown again only where the scroll position allows.
		scrollLeftArrow.setVisibility(View.GONE);
		scrollRightArrow.setVisibility(View.GONE);
		int childWidth = tabScrollView.getChildAt(0).getWidth();
		int scrollWidth = tabScrollView.getWidth();
		if (hScrollPos > 0) {
			scrollLeftArrow.setVisibility(View.VISIBLE);
		}
		// The right arrow hides within a third of a tab's minimum width of the end; for example,
		// with a maximum of 300 and a width of 90 the limit is 270, so position 280 hides it.
		if (hScrollPos < maxHScroll - getResources().getDimensionPixelOffset(R.dimen.tab_min_width) / 3) {
			scrollRightArrow.setVisibility(View.VISIBLE);
		}
		// hide both arrows when all tabs fit
		if (childWidth <= scrollWidth) {
			scrollLeftArrow.setVisibility(View.GONE);
			scrollRightArrow.setVisibility(View.GONE);
		}

	}

	/**
	 * Called by view click listeners defined in layout xml
	 */
	public void scrollLeftRightClicked(View sender) {
		// Each click scrolls by one minimum tab width, to the left for the left arrow and to the
		// right for any other sender.
		int scrollBy = getResources().getDimensionPixelSize(
				R.dimen.tab_min_width);
		if (sender.equals(scrollLeftArrow)) {
			scrollBy = -scrollBy;
		}
		tabScrollView.scrollBy(scrollBy, 0);
	}

}
