/*
 * Shows the signed-in user's surveys as two tabbed lists, available and completed, loaded in the
 * background, with a footer for the user's primary panel. Loading runs through refreshView, which
 * starts GetSurveysTask and GetPrimaryPanelTask. Their results come back through
 * asyncTaskCompleted and primaryPanelAsyncTaskCompleted, which fill the lists and the layout. In
 * localized mode the survey load waits for the first location fix, and the isFixing flag blocks
 * refreshes until onLocationUpdate clears it. Tapping a survey opens it natively, in a web view,
 * or as a report URL, and a successful native run triggers a reload or closes the screen.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.ImageLoader;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.SP_Chart;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.service.GetChartsForSurvey;
import net.welnebex.android.service.GetHyperFieldTask;
import net.welnebex.android.service.GetPrimaryPanelTask;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LMTriggering;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.arabic.ArabicUtilities;
import net.welnebex.connector.BaseConnectore;

@SuppressWarnings("deprecation")
public class Surveys extends WelneBexActivity implements ILocationParticipant,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Survey>[]>,
		GetPrimaryPanelTask.GetPrimaryPanelTaskCompletedListener, UserUpdatedListner,
		GetChartsForSurvey.GetChartTaskCompletedListener {

	/**
	 * Boolean intent extra key; when true the screen lists nearby surveys and waits for a location
	 * fix before loading.
	 */
	public static final String SURVEYS_ARE_LOCALIZED = "Localized Surveys";
	/**
	 * Boolean intent extra key; when true, a loaded available survey whose ID matches
	 * EXTRA_SURVEY_ID is opened at once and this screen finishes.
	 */
	public static final String SURVEYS_FOR_LOCATION_ALERT = "SURVEYS_FOR_LOCATION_ALERT";
	/**
	 * Long intent extra key holding the survey ID to open; it is read with a default of 0 when
	 * missing.
	 */
	public static final String EXTRA_SURVEY_ID = "LocationAlertReceiver_EXTRA_SURVEY_ID";
	/**
	 * Request code for TakeSurvey, matched in onActivityResult so that only a finished survey run
	 * causes a reload or a close.
	 */
	private static final int TAKE_SURVEY_REQUEST = 2;
	/**
	 * True while waiting for the first location fix; refreshView does nothing while it is set, and
	 * onResume restarts the location service if it is still set.
	 */
	private boolean isFixing = false;
	private boolean isLocalized = false;
	private boolean isLocationAlert = false;
	private ListView surveyListview;
	private RelativeLayout mNewSurevyBtn;
	private RelativeLayout mCompletedSurveyBtn;
	private List<Survey> newSurveyList;
	private List<Survey> completedSurveyList;
	private RelativeLayout surveyRelativLay;
	private TextView noSurveyTextview;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Set by pull-to-refresh and cleared when the survey task reports back; while true, the tab
	 * buttons ignore clicks.
	 */
	private boolean isRefreshing = false;
	private static final String SCREEN_LABEL = "Survey Screen";
	/**
	 * Static so that changeIndicatore can reach it without an instance; it holds the action bar of
	 * the most recently created Surveys screen.
	 */
	private static ActionBar actionBar;
	private SurveysAdapter surveysAdapter;
	private GetSurveysTask getSurveysTask;
	private GetPrimaryPanelTask getPrimaryPanelTask;
	private GetChartsForSurvey getChartsForSurveyTask;
	private Panel primaryPanel;
	/**
	 * Either "NEW" or "COMPLETED"; it chooses which list setSurveyListview binds and which list
	 * the item click handler indexes into.
	 */
	private String whichSurveyShow;
	private GetHyperFieldTask getHyperFieldTask;

	@Override
	public void asyncTaskCompleted(Object sender, List<Survey>[] result,
			boolean hadError) {
		// Other senders are ignored, so a stale task that was replaced in refreshSurveys cannot
		// overwrite the current screen.
		if (sender == getSurveysTask) {
			if (!hadError) {
				TextView noSurveysTextView = (TextView) findViewById(R.id.noSurveysText);

				if (result != null) {
					// result[0] holds available surveys and result[1] holds completed ones; the
					// code below relies on that order.
					List<Survey> available = result[0];
					// Sort completed surveys by completion date, newest first
					List<Survey> completed = new ArrayList<Survey>();
					for (int i = 0; i < result[1].size(); i++) {
						Long timeStamp = result[1].get(i).getCompletedDate()
								.getTime();
						Survey newSurvey = result[1].get(i);

						// Each incoming survey is inserted before the first kept entry that is
						// strictly older. For example, timestamps 5, 9, 7 give [5], then [9,5],
						// then [9,7,5]. Equal timestamps stay in arrival order because the test is
						// a strict greater-than.
						int j = 0;

						for (j = 0; j < completed.size(); j++) {
							Survey completedSurvey = completed.get(j);
							if (timeStamp > completedSurvey.getCompletedDate()
									.getTime())
								break;
						}

						// When the scan ran past every entry without finding an older one, j
						// equals the size and the survey goes at the end.
						if (completed.size() <= j)
							completed.add(newSurvey);
						else
							completed.add(j, newSurvey);
					}

					// The sorted copy replaces result[1], so the adapters and completedSurveyList
					// see the newest-first order.
					result[1] = completed;

					User user = WelneBexApplication.UM.getCurrentUser();

					for (List<Survey> surveys : result) {

						for (Survey survey : surveys) {
							// Only when the user's default language is right-to-left and the title
							// or subtitle has Arabic letters does the survey get language ID 10.
							// The list adapters test that ID with isRTL before reshaping the text.
							if ((UserLanguage.isRTL(user.getDefaultLanguage()
									.getLanguageId()))
									&& (ArabicUtilities
											.hasArabicLetters(survey.getTitle()) || ArabicUtilities
											.hasArabicLetters(survey
													.getSubtitle())))
								survey.setLanguageId(10);
						}

					}

					// The match is searched only in the available list. On a hit the survey opens
					// and the activity finishes, and the return also skips the list setup and the
					// task reset below.
					if (isLocationAlert) {
						long surveyId = getIntent().getLongExtra(EXTRA_SURVEY_ID,
								0);
						Log.d("Datta", "Survey Id Notification:" + surveyId);
						for (Survey survey : available) {
							if (surveyId == survey.getSurveyID()) {
								takeSurvey(survey);
								finish();
								return;
							}
						}
					}

					noSurveysTextView.setVisibility(View.GONE);
					surveyRelativLay.setVisibility(View.VISIBLE);

					// With categories enabled and no completed surveys, the tab chooser is
					// replaced by a single new-surveys bar showing the available count. Otherwise
					// the tab chooser is shown.
					if (baseConnectore.isShowSurveyCategory()) {
						if (completed.size() == 0) {
							RelativeLayout only_new_survey_lay = (RelativeLayout) findViewById(R.id.only_new_survey_lay);

							only_new_survey_lay.setVisibility(View.VISIBLE);
							Button only_new_survey_count = (Button) findViewById(R.id.only_new_survey_count);
							only_new_survey_count.setText(available.size()
									+ "");

							LinearLayout choice_layout = (LinearLayout) findViewById(R.id.choice_layout);
							choice_layout.setVisibility(View.GONE);
						} else {
							LinearLayout choice_layout = (LinearLayout) findViewById(R.id.choice_layout);
							choice_layout.setVisibility(View.VISIBLE);
							RelativeLayout only_new_survey_lay = (RelativeLayout) findViewById(R.id.only_new_survey_lay);
							only_new_survey_lay.setVisibility(View.GONE);
						}
					} else {
						LinearLayout choice_layout = (LinearLayout) findViewById(R.id.choice_layout);
						choice_layout.setVisibility(View.GONE);
					}

					// With both lists empty, everything else is hidden so that only the no-surveys
					// text remains, overriding the layout choice just made.
					if (available.size() == 0 && completed.size() == 0) {
						RelativeLayout only_new_survey_lay = (RelativeLayout) findViewById(R.id.only_new_survey_lay);
						only_new_survey_lay.setVisibility(View.GONE);

						surveyRelativLay.setVisibility(View.GONE);
						noSurveysTextView.setVisibility(View.VISIBLE);
					}

					getSurveysTask = null;

					// This badge count is taken before setListViewAdapter filters the available
					// list, which may set the badge again with a smaller count.
					Home.setSurveyBadgeCount(available.size());
					Home.setRewardsBadgeCount(user.getRewardsCount());

				} else {

					surveyRelativLay.setVisibility(View.GONE);
					noSurveysTextView.setVisibility(View.VISIBLE);
				}
				if (result != null)
					setListViewAdapter(result);
			}
			// These resets run for every reply from the current survey task, failed or not, so
			// pull-to-refresh always ends and tab switching is unblocked.
			mPullToRefreshListView.onRefreshComplete();
			getSurveysTask = null;
			isRefreshing = false;
			LMTriggering.enabledTriggers(this);
		}
	}

	/**
	 * The panel is stored even when null, so onClickPrimaryPanel becomes a no-op when the user has
	 * no primary panel. The task reference is cleared even on error, so the next
	 * refreshPrimaryPanel starts a fresh task.
	 */
	@Override
	public void primaryPanelAsyncTaskCompleted(Object sender, Panel panel,
			boolean hadError) {
		if (sender == getPrimaryPanelTask) {
			if (!hadError) {
				RelativeLayout primaryPanelFooter = (RelativeLayout) findViewById(R.id.primaryPanelFooter);
				primaryPanel = panel;
				if (panel != null) {
					primaryPanelFooter.setVisibility(View.VISIBLE);
					TextView title = (TextView) primaryPanelFooter
							.findViewById(R.id.panelHeader);
					title.setText(panel.getTitle());

					TextView subtitle = (TextView) primaryPanelFooter
							.findViewById(R.id.panelSubtitle);
					// A null or empty subtitle collapses its row with GONE instead of leaving a
					// blank line in the footer.
					if (panel.getSubtitle() != null
							&& panel.getSubtitle().length() > 0) {
						subtitle.setVisibility(View.VISIBLE);
						subtitle.setText(panel.getSubtitle());
					} else {
						subtitle.setVisibility(View.GONE);
					}

					ImageView iv = (ImageView) primaryPanelFooter
							.findViewById(R.id.panelIcon);

					int width = getResources().getInteger(
							R.integer.small_image_width);
					int height = getResources().getInteger(
							R.integer.small_image_height);
					// The logo is fetched asynchronously at the small-image size taken from
					// integer resources, the same size the survey rows use.
					ImageCacheGeneral.getInstance(this).startDownload(
							panel.getListLogo(), iv, width, height);
				} else {
					primaryPanelFooter.setVisibility(View.GONE);
				}

				// The footer's visibility may have just changed, so the root is asked to lay out
				// again to resize the list above it.
				View root = findViewById(R.id.surveysRoot);
				root.requestLayout();
			}

			getPrimaryPanelTask = null;
		}
	}

	/**
	 * Hands the loaded panel to PanelDetail through a key from setIntentParameter, not the object
	 * itself, and does nothing until a panel has loaded.
	 */
	public void onClickPrimaryPanel(View view) {
		if (primaryPanel != null) {
			Intent intent = new Intent(this, PanelDetail.class);

			String key = WelneBexApplication
					.setIntentParameter(primaryPanel);
			intent.putExtra("panel", key);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item gets no ID, so onOptionsItemSelected recognizes it by comparing its title with
		// the same string resource.
		menu.add(R.string.menu_refresh).setIcon(R.drawable.refreshbtn);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the first fix matters: it clears isFixing, marks the screen active, and loads surveys
	 * with a progress indicator. Later updates are ignored here.
	 */
	@Override
	public void onLocationUpdate(Location location, boolean firstFix) {

		if (firstFix) {
			isFixing = false;
			isActive = true;

			refreshSurveys(true);
		}
	}

	/**
	 * Stops waiting for a location; no load is started, so a localized screen stays empty until
	 * the user refreshes.
	 */
	@Override
	public void onFirstFixCancelled() {
		isFixing = false;
		LocationReceiver.stopService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle().toString().equals(getString(R.string.menu_refresh))) {
			// In localized mode isFixing is set before refreshView, so refreshView does nothing.
			// The reload then comes from onLocationUpdate once the restarted location service gets
			// its first fix.
			if (isLocalized) {
				isFixing = true;
				LocationReceiver.startService(this, this);
			}

			refreshView(true);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before the layout so that its stored location can be cleared and it can be
		// registered as a license listener further down; both steps are skipped when no user is
		// signed in.
		User loggedInUser = WelneBexApplication.UM.getCurrentUser();

		whichSurveyShow = "NEW";
		setContentView(R.layout.surveys);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		// The connector must be created and stored before getConnectore is read on the next line,
		// because every layout choice below depends on its flags.
		setupConnector();
		baseConnectore = WelneBexApplication.getConnectore();
		// Two copies of the list, container and empty text exist in the layout, and the
		// invite-button flag chooses which set of IDs the rest of the screen uses.
		if (baseConnectore.isShowInviteFriendBtn()) {
			addInviteButton(actionBar);
			mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.new_survey_listview_out);
			surveyRelativLay = (RelativeLayout) findViewById(R.id.survey_relativeLayout_out);
			noSurveyTextview = (TextView) findViewById(R.id.noSurveysInCatText_out);
		} else {
			mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.new_survey_listview);
			surveyRelativLay = (RelativeLayout) findViewById(R.id.survey_relativeLayout);
			noSurveyTextview = (TextView) findViewById(R.id.noSurveysInCatText);
		}

		Button only_new_survey_btn = (Button) findViewById(R.id.only_new_survey_btn);
		only_new_survey_btn.setTypeface(Utils.setTypeface(this));

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-to-refresh reloads without the progress indicator, because the pull
						// header already shows that loading is in progress.
						isRefreshing = true;
						Surveys.this.refreshView(false);

					}

				});

		// Scrolling is locked during a refresh, so the user cannot tap rows while the lists are
		// about to be replaced.
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);

		surveyListview = mPullToRefreshListView.getRefreshableView();

		mNewSurevyBtn = (RelativeLayout) findViewById(R.id.new_survey_lay);
		mCompletedSurveyBtn = (RelativeLayout) findViewById(R.id.completed_survey_lay);
		mNewSurevyBtn.setSelected(true);
		mCompletedSurveyBtn.setSelected(false);

		Button new_btn = (Button) findViewById(R.id.new_survey_btn);
		new_btn.setTypeface(Utils.setTypeface(this));
		Button completed_btn = (Button) findViewById(R.id.completed_survey_btn);
		completed_btn.setTypeface(Utils.setTypeface(this));
		try {
			User user = WelneBexApplication.UM.getCurrentUser();
			// The task gets no listener and its result is not used here; any exception it throws
			// while starting is printed and ignored.
			getHyperFieldTask = new GetHyperFieldTask(this, null);
			getHyperFieldTask.execute(user);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = getIntent();
		isLocalized = intent.getBooleanExtra(SURVEYS_ARE_LOCALIZED, false);
		isLocationAlert = intent.getBooleanExtra(SURVEYS_FOR_LOCATION_ALERT, false);

		if (loggedInUser != null)

			loggedInUser.setLocation(null);

		// In localized mode nothing loads yet; the first location fix triggers the load. Otherwise
		// the load starts right away.
		if (isLocalized) {
			actionBar.setTitle(R.string.surveys_nearby);

			isFixing = true;
			LocationReceiver.startService(this, this);

		} else {
			actionBar.setTitle(R.string.surveys);
			actionBar.setHomeLogo(R.drawable.logo);
			addShopButton(actionBar);
			addStoreLocatorButton(actionBar);
			// For users who allow app metering, the home logo shows whether triggers are on or
			// off; changeIndicatore updates it later.
			if (WelneBexApplication.UM.getCurrentUser().isAllowAppMetering()) {
				if (LMTriggering.isTriggerOn()) {
					actionBar.setHomeLogo(R.drawable.appmeter_on_button);
				} else {
					actionBar.setHomeLogo(R.drawable.appmeter_off_button);
				}
			}

			refreshView(true);

		}

		if (loggedInUser != null)
			loggedInUser.addLicenseChangedListner(this);

		surveyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The clicked position is shifted down by one before indexing, so position 1 maps
				// to index 0 of the list for the selected tab.
				if (whichSurveyShow.equals("NEW")) {

					Survey survey = newSurveyList.get(arg2 - 1);

					if (survey != null)
						takeSurvey(survey);

				} else if (whichSurveyShow.equals("COMPLETED")) {

					Survey survey = completedSurveyList.get(arg2 - 1);

					if (survey != null) {
						// Completed surveys open their report URL in an external viewer only when
						// the connector allows it; otherwise the click does nothing.
						if (baseConnectore.isCompletedSurveyClickable()) {
							Uri uri = Uri.parse(survey.getReportURL());
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(uri);
							startActivity(i);
						}
					}

				}

			}
		});
		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME,
				SCREEN_LABEL);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// An app-view hit is sent each time the screen starts, but only if the connector enables
		// analytics; the screen name was set in onCreate.
		if (baseConnectore.isActivateGoogleAnalytics())
			WelneBexApplication.getGaTracker().send(
					MapBuilder.createAppView().build());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Loads the connector class named by a string resource and builds it with its Activity
	 * constructor. Any failure, such as a missing class, missing constructor or wrong type, falls
	 * back to a plain BaseConnectore.
	 */
	@SuppressWarnings({ "unchecked" })
	private void setupConnector() {
		BaseConnectore connector;
		try {
			Class<? extends BaseConnectore> con;
			con = (Class<? extends BaseConnectore>) Class
					.forName(getString(R.string.class_name));
			Constructor<? extends BaseConnectore> instance = con
					.getConstructor(Activity.class);
			connector = instance.newInstance(this);
		} catch (Exception e) {
			connector = new BaseConnectore(this);
			e.printStackTrace();
		}
		WelneBexApplication.setConnectore(connector);
	}

	/**
	 * Tab changes are refused during pull-to-refresh, because the lists they would bind are about
	 * to be replaced.
	 */
	public void showNewSurvey(View v) {
		if (!isRefreshing) {
			mNewSurevyBtn.setSelected(true);
			mCompletedSurveyBtn.setSelected(false);
			whichSurveyShow = "NEW";

			setSurveyListview();
		}
	}

	public void showCompletedSurvey(View v) {
		if (!isRefreshing) {
			mNewSurevyBtn.setSelected(false);
			mCompletedSurveyBtn.setSelected(true);
			whichSurveyShow = "COMPLETED";

			setSurveyListview();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cleanup();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pending survey task is reactivated. When there is none and a fix is still awaited, the
		// location service started in onCreate or onOptionsItemSelected is started again.
		if (getSurveysTask != null) {
			getSurveysTask.setIsActive(true);
		} else {
			if (isFixing) {
				LocationReceiver.startService(this, this);
			}
		}

		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.setIsActive(true);
		}

		User user = WelneBexApplication.UM.getCurrentUser();
		// The user's default language is applied again on every resume, so a change made on
		// another screen takes effect here.
		ManageLanguages.setLanguage(this, user.getDefaultLanguage()
				.getLanguageId());
	}

	/**
	 * Static and driven through the static actionBar, so it only works after some Surveys screen
	 * has run onCreate.
	 */
	public static void changeIndicatore(boolean value) {
		if (value) {
			actionBar.setHomeLogo(R.drawable.appmeter_on_button);
		} else {
			actionBar.setHomeLogo(R.drawable.appmeter_off_button);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the survey task is paused here; the panel task keeps its active state until
		// onResume sets it again.
		if (getSurveysTask != null) {
			getSurveysTask.setIsActive(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from TakeSurvey counts. A localized screen then closes, and the
		// normal screen reloads so the finished survey moves to the completed list.
		if (requestCode == TAKE_SURVEY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (isLocalized) {
					finish();
				} else {
					refreshView(true);
				}
			}
		}
	}

	/**
	 * A survey with no sections only shows a toast. The native TakeSurvey screen is used when
	 * every section is supported or when the survey has no URL. With an unsupported section and a
	 * non-empty URL, the survey opens in WebViewActivity, but only if the connector allows it.
	 */
	private void takeSurvey(Survey survey) {
		List<Section> sections = survey.getSections();
		if (sections.size() > 0) {
			boolean isAllSupported = true;
			for (Section section : sections) {
				if (!section.isSupported()) {
					isAllSupported = false;
					break;
				}
			}

			String surveyurl = survey.getSurveyURL();
			if (isAllSupported || surveyurl == null || "".equals(surveyurl)) {
				String key = WelneBexApplication
						.setIntentParameter(survey);
				Intent intent = new Intent(this, TakeSurvey.class);
				intent.putExtra("survey", key);
				startActivityForResult(intent,
						TAKE_SURVEY_REQUEST);
			} else {
				if (baseConnectore.isCompletedSurveyClickable()) {
					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_URL, surveyurl);
					startActivity(intent);
				}
			}
		} else
			Toast.makeText(Surveys.this,
					getResources().getString(R.string.empty_survey), Toast.LENGTH_LONG).show();
	}

	/**
	 * Cancels both pending tasks, releases the adapter's image cache, and stops the location
	 * service in localized mode, since that mode is the only one that starts it from onCreate.
	 */
	private void cleanup() {
		if (getSurveysTask != null) {
			getSurveysTask.cancelTask();
			getSurveysTask = null;
		}

		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.cancelTask();
			getPrimaryPanelTask = null;
		}

		cleanupAdapter();

		if (isLocalized) {
			LocationReceiver.stopService();
		}
	}

	private void cleanupAdapter() {
		if (surveysAdapter != null) {
			surveysAdapter.cleanupImageCache();
			surveysAdapter = null;
		}
	}

	/**
	 * The grouped adapter receives the same list objects as bulkItems, so the filtering below also
	 * changes its groups. The filtered lists are then kept for the tab view and the count buttons.
	 */
	private void setListViewAdapter(List<Survey>[] items) {
		cleanupAdapter();

		List<List<Survey>> bulkItems = new ArrayList<List<Survey>>();
		bulkItems.add(items[0]);
		bulkItems.add(items[1]);

		surveysAdapter = new SurveysAdapter(Surveys.this, null, 0, null, null,
				null, 0, null, null);

		if (items != null) {
			surveysAdapter.setItems(bulkItems);
		}

		/* Drop surveys of older campaign batches from the list and the badge count */
		if (baseConnectore.isShowInviteFriendBtn()) {
			for (int i = 0; i < items[0].size(); i++) {

				if (items[0].get(i).getCampaignBatchID() <= 25352
						&& items[0].get(i).getCampaignBatchID() != 0) {

					try {
						// After a removal the next survey shifts into index i, so i is stepped
						// back to test it too. For example, two matching surveys at indexes 0 and
						// 1 are both removed.
						items[0].remove(i);
						i--;

					} catch (Exception e) {

						e.printStackTrace();
					}

				}

			}
			// The badge is set again after filtering, replacing the unfiltered count set in
			// asyncTaskCompleted.
			Home.setSurveyBadgeCount(items[0].size());
		}

		newSurveyList = items[0];
		completedSurveyList = items[1];

		Button new_button = (Button) findViewById(R.id.new_survey_count);
		new_button.setText("" + newSurveyList.size());

		Button com_button = (Button) findViewById(R.id.completed_survey_count);
		com_button.setText("" + completedSurveyList.size());

		setSurveyListview();
	}

	/**
	 * A new adapter is built on each call from whichever list the current tab selects, and the
	 * empty text appears when that list has no rows.
	 */
	private void setSurveyListview() {
		if (whichSurveyShow.equals("NEW")) {

			SurveyListAdapter surveyListAdapter = new SurveyListAdapter(
					newSurveyList);
			surveyListview.setAdapter(surveyListAdapter);
			if (newSurveyList.size() > 0) {
				noSurveyTextview.setVisibility(View.GONE);
			} else {
				noSurveyTextview.setVisibility(View.VISIBLE);
			}

		}

		else if (whichSurveyShow.equals("COMPLETED")) {
			SurveyListAdapter surveyListAdapter = new SurveyListAdapter(
					completedSurveyList);
			surveyListview.setAdapter(surveyListAdapter);
			if (completedSurveyList.size() > 0) {
				noSurveyTextview.setVisibility(View.GONE);

			} else {
				noSurveyTextview.setVisibility(View.VISIBLE);

			}

		}
	}

	@Override
	protected void refresh() {
		refreshView(true);
	}

	/**
	 * Does nothing while a location fix is awaited; the survey load then starts from
	 * onLocationUpdate. The panel refresh is skipped as well.
	 */
	private void refreshView(boolean isShowProgress) {
		if (!isFixing) {
			refreshSurveys(isShowProgress);
			refreshPrimaryPanel();
		}
	}

	private void refreshPrimaryPanel() {

		if (getPrimaryPanelTask != null) {
			// A task that is still loading is kept and no duplicate is started. A finished or
			// failed one is cancelled and replaced.
			if (getPrimaryPanelTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				return;
			} else {
				getPrimaryPanelTask.cancelTask();
				getPrimaryPanelTask = null;
			}
		}

		getPrimaryPanelTask = new GetPrimaryPanelTask(this, this);
		getPrimaryPanelTask.setIsActive(isActive);

		User loggedInUser = WelneBexApplication.UM.getCurrentUser();

		// With no signed-in user the task is created but never run, so getPrimaryPanelTask stays
		// non-null until cleanup.
		if (loggedInUser != null)
			getPrimaryPanelTask.execute(loggedInUser);

	}

	/**
	 * Starts a chart fetch for one survey; its result arrives in getChartAsyncTaskCompleted, which
	 * only logs it.
	 */
	private void getChartsForSurvey(Survey survey) {
		Log.d("Datta", "Chart survey title: " + survey.getDisplayTitle());
		getChartsForSurveyTask = new GetChartsForSurvey(this, survey, this);
		getChartsForSurveyTask.setIsActive(isActive);

		User loggedInUser = WelneBexApplication.UM.getCurrentUser();

		if (loggedInUser != null)
			getChartsForSurveyTask.execute(loggedInUser);

	}

	private void refreshSurveys(boolean isShowProgress) {

		if (getSurveysTask != null) {
			if (getSurveysTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				return;
			} else {
				getSurveysTask.cancelTask();
				getSurveysTask = null;
			}
		}

		// The new task takes the screen's active state, localized mode and progress choice before
		// it runs, and it reports back through asyncTaskCompleted.
		getSurveysTask = new GetSurveysTask(this, this);
		getSurveysTask.setIsActive(isActive);

		getSurveysTask.setLocalized(isLocalized);
		getSurveysTask.setShowProgress(isShowProgress);

		User loggedInUser = WelneBexApplication.UM.getCurrentUser();

		if (loggedInUser != null)
			getSurveysTask.execute(loggedInUser);
	}

	/**
	 * Flat adapter for one tab's list. getItem and getItemId return placeholders, so the click
	 * handler reads surveys straight from newSurveyList or completedSurveyList.
	 */
	private class SurveyListAdapter extends BaseAdapter {

		List<Survey> surveyList;

		ImageLoader mImageLoader;

		public SurveyListAdapter(List<Survey> list) {
			this.surveyList = list;

			mImageLoader = new ImageLoader(Surveys.this);
		}

		@Override
		public int getCount() {
			return surveyList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		class ViewHolder {
			TextView surveyHeader;
			TextView surveySubTitle;
			TextView surveyTimeStamp;
			ImageView survyeIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored as their tag, so the findViewById lookups
			// run only when a row is first inflated.
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.survey_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.surveyHeader = (TextView) convertView
						.findViewById(R.id.surveyHeader);
				viewHolder.surveySubTitle = (TextView) convertView
						.findViewById(R.id.surveySubtitle);
				viewHolder.survyeIcon = (ImageView) convertView
						.findViewById(R.id.surveyIcon);
				viewHolder.surveyTimeStamp = (TextView) convertView
						.findViewById(R.id.surveyTimeStamp);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Survey survey = surveyList.get(position);
			if (survey != null) {

				if (viewHolder == null) {
					viewHolder.surveyHeader = (TextView) convertView
							.findViewById(R.id.surveyHeader);
					viewHolder.surveySubTitle = (TextView) convertView
							.findViewById(R.id.surveySubtitle);
					viewHolder.survyeIcon = (ImageView) convertView
							.findViewById(R.id.surveyIcon);
					viewHolder.surveyTimeStamp = (TextView) convertView
							.findViewById(R.id.surveyTimeStamp);
				}

				String title = survey.getTitle();
				String subtitle = survey.getSubtitle();

				// Title and subtitle are reshaped for right-to-left display only when the survey's
				// language ID, possibly set to 10 in asyncTaskCompleted, is right-to-left.
				if (UserLanguage.isRTL(survey.getLanguageId())) {

					subtitle = ArabicUtilities.reshape(subtitle);
					title = ArabicUtilities.reshape(title);
				}

				viewHolder.surveyHeader.setText(title);
				// The literal word "Points" in the subtitle is replaced with the localized points
				// string.
				subtitle = subtitle.replace("Points", getResources().getString(
						R.string.points));
				viewHolder.surveySubTitle.setText(subtitle);

				// Only history surveys show a completion date. Every other row is set to empty, so
				// a recycled row never keeps an old date.
				if (survey.isHistory()) {

					if (Utils.stringIsNullOrEmpty(survey
							.getFormatedCompletedDate()))
						viewHolder.surveyTimeStamp.setText("");
					else
						viewHolder.surveyTimeStamp.setText(survey
								.getFormatedCompletedDate());
				} else
					viewHolder.surveyTimeStamp.setText("");

				final String imageUrl = survey.getLogoURL();

				try {
					final ViewHolder holder = viewHolder;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {


							mImageLoader.DisplayImage(imageUrl,
									holder.survyeIcon, null);

						}
					});

				} catch (Exception e) {

				}

			}

			return convertView;

		}

	}

	/**
	 * Two-group expandable adapter: group 0 holds available surveys and group 1 holds completed
	 * ones, in the order set in setListViewAdapter.
	 */
	public class SurveysAdapter extends ExpandableListViewBaseAdapter<Survey> {

		public SurveysAdapter(Context context, List createGroupList,
				int groupRow, String[] groupStrings, int[] groupInts,
				List createChildList, int childRow, String[] childStrings,
				int[] childInts) {
			super(context, createGroupList, groupRow, groupStrings, groupInts,
					createChildList, childRow, childStrings, childInts);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder;

			final Survey survey = getItem(groupPosition, childPosition);

			// A recycled view is used only if the survey's own layout still matches it; otherwise
			// that survey's layout is inflated again.
			if ((convertView == null)
					|| (survey.needToChangeItemLayout(convertView.getId()))) {
				convertView = inflater.inflate(survey.getListItemLayout(),
						null);

				holder = new ChildViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.surveyHeader);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.surveySubtitle);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.surveyIcon);

				holder.textTimeStamp = (TextView) convertView
						.findViewById(R.id.surveyTimeStamp);
				convertView.setTag(holder);
			} else {

				holder = (ChildViewHolder) convertView.getTag();
			}

			if (survey != null) {

				if (holder == null) {

					holder = new ChildViewHolder();
					holder.text = (TextView) convertView
							.findViewById(R.id.surveyHeader);
					holder.text2 = (TextView) convertView
							.findViewById(R.id.surveySubtitle);
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.surveyIcon);

					holder.textTimeStamp = (TextView) convertView
							.findViewById(R.id.surveyTimeStamp);
					convertView.setTag(holder);
				}

				String title = survey.getTitle();
				String subtitle = survey.getSubtitle();

				if (UserLanguage.isRTL(survey.getLanguageId())) {

					subtitle = ArabicUtilities.reshape(subtitle);
					title = ArabicUtilities.reshape(title);

				}

				holder.text.setText(title);
				holder.text2.setText(subtitle);

				if (survey.isHistory()) {
					if (Utils.stringIsNullOrEmpty(survey
							.getFormatedCompletedDate()))
						holder.textTimeStamp.setText("");
					else
						holder.textTimeStamp.setText(survey
								.getFormatedCompletedDate());

				} else
					holder.textTimeStamp.setText("");

				String imageUrl = survey.getLogoURL();

				int height = getResources().getInteger(
						R.integer.small_image_height);
				int width = getResources().getInteger(
						R.integer.small_image_width);

				ImageCacheGeneral.getInstance(Surveys.this).startDownload(
						imageUrl, holder.imageView, width, height);

			}

			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.survey_list_group, null);

				holder = new GroupViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.surveyGroup);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			String groupTitle = "";
			int count = 0;

			// The count is read from the activity's surveysAdapter field and stays 0 when the
			// group is missing. Positions other than 0 and 1 get an empty title.
			if (groupPosition >= 0 && surveysAdapter.getItems() != null
					&& surveysAdapter.getItems().get(groupPosition) != null)
				count = surveysAdapter.getItems().get(groupPosition).size();

			switch (groupPosition) {
			case 0:
				groupTitle = getString(R.string.surveys_list_available) + " ("
						+ count + ")";
				break;
			case 1:
				groupTitle = getString(R.string.surveys_list_completed) + " ("
						+ count + ")";
				break;
			}

			if (holder == null) {
				holder = new GroupViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.surveyGroup);
				convertView.setTag(holder);
			}

			holder.text.setText(groupTitle);

			return convertView;
		}
	}

	/**
	 * Action bar action whose performAction does nothing.
	 */
	public static class HomeAction extends ActionBar.AbstractAction {
		public HomeAction(int resource) {
			super(resource);
		}

		@Override
		public void performAction(View view) {

		}
	}

	/**
	 * Action bar action whose performAction does nothing.
	 */
	public static class RewardAction extends ActionBar.AbstractAction {
		public RewardAction(int resource) {
			super(resource);
		}

		@Override
		public void performAction(View view) {

		}
	}

	/**
	 * Parses latitude, then longitude, from the two fields. A parse failure keeps 0 for the value
	 * that failed and for the one after it. For example, latitude "abc" with longitude "10" sends
	 * 0, 0.
	 */
	public void sendMockLoc(View view) {
		EditText txtLat = (EditText) findViewById(R.id.lat);
		EditText txtLon = (EditText) findViewById(R.id.lon);

		double lat = 0;
		double lon = 0;
		try {
			lat = Double.parseDouble(txtLat.getText().toString());
			lon = Double.parseDouble(txtLon.getText().toString());
		} catch (NumberFormatException nfe) {

		}

		Utils.updateMockLocation(this, lat, lon);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////// Begin skeletons implementations, these can be
	// overrided in subclasses //////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void licenseChanged(WelneBexLicense license) {

	}

	/**
	 * Only logs the chart; a null chart throws inside the try and is printed instead.
	 */
	@Override
	public void getChartAsyncTaskCompleted(Object sender, SP_Chart chart,
			boolean hadError) {

		try {
			Log.d("Datta", "Chart:" + chart.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////// End skeletons implementations, these can be overrided
	// in subclasses /////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public class AppInfoAction extends WelneBexAction {
		/**
		 * Info action that opens Settings when tapped.
		 */
		public AppInfoAction(Object tag) {
			super(tag, R.drawable.info);
		}

		@Override
		public void performAction(View view) {

			Intent mIntent = new Intent(Surveys.this, Settings.class);
			startActivity(mIntent);

		}

	}

}
