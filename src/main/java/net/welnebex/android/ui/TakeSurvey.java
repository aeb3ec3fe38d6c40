/*
 * Runs one survey on screen, section by section, and submits the answers. onCreate gets the Survey
 * from the application's parameter store, optionally sets up the JavaScript engine for branching,
 * scoring and piping, and shows the starting section. Next and back move between sections through
 * showUIForSection, which picks a reusable editor in renderSection. A history stack and an index
 * list record the path, and a per-section score map tracks each section's share of the script's
 * running total. Each step forward sends a partial submission, and the last section sends the full
 * one through save; its completion finishes the activity.
 */
package net.welnebex.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.markupartist.android.widget.ActionBar;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyViewNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.LifeMetrixTrigger;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.service.GetHyperFieldTask;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LMTriggering;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.NotifySurveyStartedTask;
import net.welnebex.android.service.RhinoJavaScript;
import net.welnebex.android.service.SubmitHyperProfileService;
import net.welnebex.android.service.SubmitSurveyAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.survey.AudioFileUpload;
import net.welnebex.android.ui.survey.BarcodeQuestion;
import net.welnebex.android.ui.survey.ConjointMaxDiff;
import net.welnebex.android.ui.survey.ConstantSumQuestion;
import net.welnebex.android.ui.survey.ContactInfoQuestion;
import net.welnebex.android.ui.survey.DateTimeQuestion;
import net.welnebex.android.ui.survey.DescreteChoiceQuestion;
import net.welnebex.android.ui.survey.DescriptionQuestion;
import net.welnebex.android.ui.survey.DraggableRankedOrderQuestion;
import net.welnebex.android.ui.survey.DynamicLookUpTable;
import net.welnebex.android.ui.survey.Ethnography;
import net.welnebex.android.ui.survey.EthnographyQuestion;
import net.welnebex.android.ui.survey.FileUpload;
import net.welnebex.android.ui.survey.FreeFormQuestion;
import net.welnebex.android.ui.survey.ISurveyUI;
import net.welnebex.android.ui.survey.MatrixQuestion;
import net.welnebex.android.ui.survey.MatrixTypeQuestions;
import net.welnebex.android.ui.survey.MicropanelRecruitment;
import net.welnebex.android.ui.survey.NotSupportedQuestion;
import net.welnebex.android.ui.survey.NpsQuestion;
import net.welnebex.android.ui.survey.ReferenceValidatedDataQuestion;
import net.welnebex.android.ui.survey.SelectImage;
import net.welnebex.android.ui.survey.SelectManyQuestion;
import net.welnebex.android.ui.survey.SelectOneQuestion;
import net.welnebex.android.ui.survey.SignatureQuestion;
import net.welnebex.android.ui.survey.SingalSelectRadioButton;
import net.welnebex.android.ui.survey.SmartValidatoreQuestios;
import net.welnebex.android.ui.survey.SmileyMultiple;
import net.welnebex.android.ui.survey.StarRattingQuestion;
import net.welnebex.android.ui.survey.TimerQuestion;
import net.welnebex.android.ui.survey.TubePulseQuestion;
import net.welnebex.android.ui.survey.VideoFileUpload;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeSurvey extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>,
		ILocationParticipant {

	private static final String TAG = "TakeSurvey";

	/**
	 * Request code for the camera capture started by the photo button; the result is turned into a
	 * base64 photo for ethnoEditor.
	 */
	public static final int IMAGE_CAPTURED = 35;
	/**
	 * Request codes whose results are passed to uploadEditor.parseData unchanged.
	 */
	public static final int PICK_FILE = 1;
	public static final int TAKE_PICTURE = 2;
	/**
	 * Index into survey.getSections() of the section on screen; it survives recreation through the
	 * instance state.
	 */
	private int currentSectionIndex = 0;
	/**
	 * Editors cached by "type" or "type_subtype" key so that sections of the same kind reuse one
	 * instance, e.g. "U_G" or just "Q" when there is no subtype.
	 */
	private HashMap<String, ISurveyUI> surveyUIMap = new HashMap<String, ISurveyUI>();
	private ISurveyUI currentEditor;
	/**
	 * The most recent file, audio, video or ethnography editor, kept so onActivityResult can give
	 * it picked files or pictures.
	 */
	private FileUpload uploadEditor;
	private RhinoJavaScript jsEngine;
	private Location receivedLocation = null;
	private LocationService locationService;
	/**
	 * Indexes pushed each time a section is entered going forward; back navigation pops them, and
	 * falls back to index minus one when the stack is empty.
	 */
	private Stack<Integer> questionIndexHistroy = new Stack<Integer>();
	/**
	 * Wall-clock start in milliseconds; kept across recreation so the submitted duration covers
	 * the whole session.
	 */
	private long surveyStartedAtMili = 0;
	private String mTotleScore;
	/**
	 * Score share per section index: the part of the script's running total that was added while
	 * that section was answered, so going back can hand it back.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> mCurrentScore = new HashMap<Integer, String>();

	private ImageCacheGeneral imageCache;
	private String appSuffix;
	private ActionBar actionBar;
	private SubmitSurveyAsyncTask submitSurveyAsyncTask;
	private NotifySurveyStartedTask surveyStartedAsyncTask;
	private TextView mErrorMessages;
	private Survey survey;
	private Uri photoURI;
	/**
	 * Editor of the section whose layout had a photo button; it receives the captured photo.
	 */
	private EthnographyQuestion ethnoEditor;

	private AudioPlayer audioPlayerTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that a saved start time, if any, replaces it below.
		surveyStartedAtMili = Calendar.getInstance().getTimeInMillis();
		if (savedInstanceState != null) {
			currentSectionIndex = savedInstanceState.getInt(
					"currentSectionIndex", 0);
			surveyStartedAtMili = savedInstanceState.getLong(
					"surveyStartedAtMili", surveyStartedAtMili);
			photoURI = savedInstanceState.getParcelable("photoURI");
		}

		try {
			// The extra is a key, not the survey; the survey object itself sits in the
			// application's parameter store, and onPause writes it back under the same key.
			String key = getIntent().getExtras().getString("survey");
			survey = (Survey) WelneBexApplication.getIntentParameter(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Only surveys with logic get an engine; later calls such as sectionInit and getScore
			// run inside try blocks, so a missing engine ends up in those catch blocks.
			if (survey.hasLogic()) {
				jsEngine = new RhinoJavaScript();
				jsEngine.surveyInit(survey.getLogic());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		List<Profile> profileList = new ArrayList<Profile>();

		if (survey.hasLogic()) {
			try {
				// Reads the profile list saved to storage by the profiles task; if the file or
				// JSON can't be read the exceptions are only printed and the list stays empty.
				String jsonText = SDCardUtils.readAsText(this,
						"GET_JSON_DIR",
						GetProfilesTask.GET_PROFILES_METHOD_NAME);
				JSONObject jsonObj = new JSONObject(jsonText);
				profileList = Profile.fromJSONArray(jsonObj
						.getJSONArray("profile"));

				// A new engine is created here and given the profiles and the survey, and it
				// replaces the one built a few lines above.
				jsEngine = new RhinoJavaScript();
				jsEngine.addCustomeVariable(profileList, survey);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		setContentView(R.layout.take_survey);

		ImageButton infoimage = (ImageButton) findViewById(R.id.infoimage);
		infoimage.setImageResource(R.drawable.logo);

		TextView ssdotcom = (TextView) findViewById(R.id.ssdotcom);
		ssdotcom.setText(ResourceFinder.getResourceId(this, R.string.class,
				"companyName"));

		mErrorMessages = (TextView) findViewById(R.id.error_msg_textview);

		scrollingContainer = (ScrollViewEx) findViewById(R.id.scrollingSurveyUIContainer);
		nonscrollingContainer = (LinearLayoutEx) findViewById(R.id.nonScrollingSurveyUIContainer);

		// Both containers start hidden; renderSection makes exactly one of them visible.
		scrollingContainer.setVisibility(View.GONE);
		nonscrollingContainer.setVisibility(View.GONE);

		actionBar = (ActionBar) findViewById(R.id.actionbar);

		actionBar.setHomeAction(new SurveyBackAction(null));

		imageCache = ImageCacheGeneral.getInstance(this);

		appSuffix = getResources().getString(R.string.app_suffix);

		// The branding footer is hidden for this one app flavour.
		if (appSuffix.equals("Opinion It")) {
			((RelativeLayout) findViewById(R.id.brandingFooterContainer))
					.setVisibility(View.GONE);
		}

		String url = survey.getLogoURL();

		ImageView iv = (ImageView) findViewById(R.id.brandIcon);

		// This flavour never shows the survey logo; other flavours download it into the icon at
		// the configured small size.
		if (appSuffix.equals("out_smart_flu")) {
			iv.setVisibility(View.GONE);
		} else if (!Utils.stringIsNullOrEmpty(url)) {
			int width = getResources().getInteger(R.integer.small_image_width);
			int height = getResources()
					.getInteger(R.integer.small_image_height);
			imageCache.startDownload(survey.getLogoURL(), iv, width, height);
		}

		actionBar
				.addAction(new WelneBexAction(this,
						R.drawable.next_question_arrow_bg) {

					@Override
					public void performAction(View view) {
						Utils.hideSoftKeyboard(view);

						// The action was built with this activity as its tag, so the tag is cast
						// back to reach onNextButton.
						TakeSurvey takeSurveyActivity = (TakeSurvey) getTag();
						takeSurveyActivity.onNextButton();
					}
				});

		// Shows the saved or first section and records it as the first entry of sectionIndexes,
		// which onBackButton later empties to decide when to finish.
		showUIForSection(currentSectionIndex, true);
		sectionIndexes.add(currentSectionIndex);
		// Tells the server the survey has started; the task is kept so onDestroy can cancel it.
		surveyStartedAsyncTask = new NotifySurveyStartedTask(this);
		surveyStartedAsyncTask.execute(survey);

		// Trigger point 0 marks survey start; showNextSection uses 1 when the last section is
		// submitted.
		startLMTriggering(0);

		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);

		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Utils.hideSoftKeyboard(view);

				onNextButton();
			}
		});
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				onBackButton(v);

			}
		});

	}

	@SuppressLint("CommitPrefEdits")
	private void startLMTriggering(int triggerAt) {
		// check already running triggers are on or not
		Utils.printLog(
				"Morvan",
				LMTriggering.runningTriggerId() + " Is LM Trigger on while take survey: "+LMTriggering.isTriggerOn(),'d');
		
		User user = WelneBexApplication.UM.getCurrentUser();
		Log.d("Morvan", "isApplicationmetering:"
				+ user.getLicense().isApplicationMetering() + "   isAllowAppmetering:"+user.isAllowAppMetering());
		if (LMTriggering.isTriggerOn()
				|| !user.getLicense().isApplicationMetering() || !user.isAllowAppMetering())
			return;
		
		try {
			// read saved json to get getHyperFields(triggers)
			String jsonText = SDCardUtils.readAsText(this,
					"GET_JSON_DIR", GetHyperFieldTask.GET_HYPER_PROFILES_METHOD_NAME);
			JSONObject jsonObj = new JSONObject(jsonText);
			List<LifeMetrixTrigger> list = new ArrayList<LifeMetrixTrigger>();
			list = LifeMetrixTrigger.fromJSONArray(jsonObj
					.getJSONArray("triggers"));
			// start triggers
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getType() == 1
						&& list.get(i).getSurveyID() == (int) survey.getSurveyID()) {
					if (list.get(i).getTriggerAt() == triggerAt) {
						Utils.printLog("Morvan",
								"LM trigger name to start data collection:"
										+ list.get(i).getName(),
								'd');
						// The flag and start time go to shared preferences before collection
						// starts; commit writes them synchronously.
						SharedPreferences.Editor edt = getSharedPreferences(
								SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME, MODE_PRIVATE).edit();
						edt.putLong(
								LMTriggering.PREF_KEY_LM_TRIGGER_ON_TIME,
								Calendar.getInstance().getTimeInMillis());
						edt.putBoolean(
								LMTriggering.PREF_KEY_IS_LM_TRIGGER_ON,
								true);
						edt.commit();
						LMTriggering.enableDataCollection(this, true,
								list.get(i), 0);
					}
					break;
				}
			}
		} catch (IOException e) {
			// something getting wrong while fatching values from json
			e.printStackTrace();
		} catch (JSONException e) {
			// something getting wrong while fatching values from json
			e.printStackTrace();
		}
	}

	/**
	 * Empties the responses of every question in every section, sets any content URI to an empty
	 * string and clears rank lists, then returns the same survey object. A failure on one question
	 * is caught inside the inner loop, so the remaining questions are still cleared.
	 */
	private Survey clearResponcess(Survey survey) {
		try {
			for (int i = 0; i < survey.getSections().size(); i++) {
				Section section = survey.getSections().get(i);

				for (int j = 0; j < section.getQuestions().size(); j++) {
					try {
						section.getQuestions().get(j).getResponse().clear();
						if (section.getQuestions().get(j).getResponse()
								.getContentUri() != null) {
							section.getQuestions().get(j).getResponse()
									.setContentUri("");
						}
						if (section.getQuestions().get(j).getResponse()
								.getRanks() != null) {
							section.getQuestions().get(j).getResponse()
									.getRanks().clear();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			return survey;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return survey;
	}

	/**
	 * Sends the complete survey once. A missing location falls back to the last known one, the
	 * script's custom variables and score are added, and the time spent is computed in whole
	 * seconds. Only one submit task exists at a time; asyncTaskCompleted clears the field, so
	 * after a failed submission the next call can send again.
	 */
	private void save(boolean endByBranching) {
		User curUser = WelneBexApplication.UM.getCurrentUser();
		if (receivedLocation == null) {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			crit.setCostAllowed(false);
			try {
				// Failures here are swallowed, so the survey may be sent with a null location.
				LocationService locationService = new LocationService(this);
				receivedLocation = locationService.getLastKnownLocation();

			} catch (Exception e) {

			}
		}
		curUser.setLocation(receivedLocation);

		JSONArray customVars = null;

		String totalScore = "";
		try {
			// An empty result means no custom variables, so customVars stays null instead of
			// failing to parse.
			String result = jsEngine.getCustomVariables();
			if (!"".equals(result)) {
				customVars = new JSONArray(result);
			}

			totalScore = jsEngine.getScore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** To calculate total time spend in Taking Survey */
		if (submitSurveyAsyncTask == null) {
			// Integer division truncates, e.g. 90,500 ms since the start gives 90 seconds.
			long timeSpendOnSurvey = (Calendar.getInstance().getTimeInMillis() - surveyStartedAtMili) / 1000;
			submitSurveyAsyncTask = new SubmitSurveyAsyncTask(this,
					locationService, timeSpendOnSurvey, customVars, totalScore,
					this);
			submitSurveyAsyncTask.setEndByBranching(endByBranching);
			submitSurveyAsyncTask.setIsActive(isActive);
			submitSurveyAsyncTask.execute(survey);
		}
	}

	private static final String SCREEN_LABEL = "Answer Survey Screen";

	private ArrayList<Integer> sectionIndexes = new ArrayList<Integer>();

	/**
	 * Handles the photo button that renderSection wires up, and marks a matrix editor answered
	 * when its list view is clicked.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@SuppressLint("DefaultLocale")
		public void onClick(View v) {
			if (v.getId() == R.id.takePhotoBtn) {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The file name holds the current time in milliseconds, so each capture gets its
				// own file on external storage.
				String name = String
						.format("Welnebex%d.jpg", Calendar.getInstance()
								.getTime().getTime());
				File photo = new File(Environment.getExternalStorageDirectory()
						+ File.separator + name);
				// Kept in a field and in the instance state because the camera app writes to this
				// URI and the activity may be recreated before the result comes back.
				photoURI = Uri.fromFile(photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(intent, IMAGE_CAPTURED);

			} else if (v.getId() == R.id.answerListView) {
				((MatrixQuestion) currentEditor).setAnswered(true);
			}

		}
	};

	/**
	 * Sends the answers so far, with the current section index, on a task that is not stored. Its
	 * completion callback therefore never matches submitSurveyAsyncTask, so a partial submit never
	 * finishes the activity.
	 */
	private void submitPartial() {
		SubmitSurveyAsyncTask asyncTaskPartialSubmit = new SubmitSurveyAsyncTask(
				TakeSurvey.this, null, 0, null, null, this);
		asyncTaskPartialSubmit.setIsActive(false);
		asyncTaskPartialSubmit.setEndByBranching(true);
		asyncTaskPartialSubmit.execute(survey, currentSectionIndex);
	}

	/**
	 * Validates and stores the current section's answers, then moves on. If the editor's save
	 * fails, its message, when there is one, is shown with an animation and the section stays. A
	 * valid save copies answers from the displayed section into the section itself and records the
	 * index in sectionIndexes; rank-order sections ask for confirmation before moving.
	 */
	private void onNextButton() {
		final Section section = survey.getSections().get(currentSectionIndex);

		try {
			if (!currentEditor.save(section.getSectionToShow())) {
				String msg = currentEditor.getValidationMessage();
				if (!Utils.stringIsNullOrEmpty(msg)) {
					mErrorMessages.setText(msg);
					Utils.showValidationViewAnimation(this, mErrorMessages);
				}

				return;
			}

			// The editor writes into the section it showed, which may be a randomized or piped
			// copy, so the answers are copied back to the section itself.
			section.copyResponseFrom(section.getSectionToShow());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		sectionIndexes.add(currentSectionIndex);
		// R corresponds to rank order question type
		if (section.getType().equalsIgnoreCase("R")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.confirm));
			builder.setMessage(getResources().getString(
					(R.string.rank_order_confirmation_msg)));
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showNextSection(section);
						}
					});

			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						// Choosing no keeps the user on the section.
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});

			builder.create();
			builder.show();
		} else {
			showNextSection(section);
		}
	}

	/**
	 * On the last section, starts trigger point 1 and submits the survey. Otherwise it sends a
	 * partial submit and goes to the next index, or to the section the section's logic names. When
	 * the logic names no known section or throws, the survey is submitted as ended by branching.
	 */
	private void showNextSection(Section section) {
		if (isLast()) {
			startLMTriggering(1);
			save(false);
		} else {
			submitPartial();

			if (!section.hasLogic()) {
				showUIForSection(currentSectionIndex + 1, true);
			} else {
				int nextSectionIndx = -1;
				try {
					int nextSectionId;
					// The script gets the section's logic, its id and the survey and responses as
					// JSON, and returns the id of the section to go to next.
					nextSectionId = jsEngine.sectionInit(
							section.getLogic(),
							RhinoJavaScript.Logic.Logic,
							section.getSectionID(),
							survey.toJSONObj().toString(),
							survey.getResponse().toString());
					// Recorded after the logic runs and before the index changes, so the share is
					// stored under the section just answered.
					updateScore();
					nextSectionIndx = survey.findSectionIndex(nextSectionId);

					// A valid target returns here, and the finally block below shows it.
					if (nextSectionIndx >= 0) {
						return;
					}
					save(true);
				} catch (Exception ex) {
					ex.printStackTrace();

					save(true);
				} finally {
					// runs on every path; an index of -1 is ignored by showUIForSection
					showUIForSection(nextSectionIndx, true);
				}
			}
		}
	}

	/**
	 * Connects to Tapjoy with the app id and secret key from baseConnectore, with logging on,
	 * clears the earned-points notifier, registers view callbacks that do nothing, and reports the
	 * engagement action as complete.
	 */
	private void callTapjoy() {
		Log.d("Morvan", "call tapjoy............");
		Hashtable<String, String> flags = new Hashtable<String, String>();
		flags.put("enable_logging", "true");
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(),
				baseConnectore.TapjoyAppId(), baseConnectore.TapjoySecretKey(),
				flags);

		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(null);

		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
				new TapjoyViewNotifier() {

					public void viewWillOpen(int viewType) {
					}

					public void viewWillClose(int viewType) {
					}

					public void viewDidOpen(int viewType) {
					}

					public void viewDidClose(int viewType) {
					}

				});

		TapjoyConnect.getTapjoyConnectInstance().actionComplete(baseConnectore
				.TapjoyEngagementID());
	}

	/**
	 * Cancels the running tasks and image downloads and stops the location receiver so none of
	 * them calls back into a destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (submitSurveyAsyncTask != null) {
			submitSurveyAsyncTask.cancelTask();
			submitSurveyAsyncTask = null;

		}
		if (imageCache != null) {
			imageCache.cancelDownloads();
			imageCache = null;
		}

		if (surveyStartedAsyncTask != null) {
			surveyStartedAsyncTask.cancelTask();
			surveyStartedAsyncTask = null;
		}

		LocationReceiver.stopService();
	}

	/**
	 * Shows the section at the given index and makes it current; indexes outside the section list
	 * are ignored. Show/hide logic may submit the survey when it names no known section, or
	 * redirect by calling this method again with the target. A preprocessor runs only going
	 * forward and stores its result as the section's randomized version. Going forward pushes the
	 * previous index on the history stack before currentSectionIndex changes.
	 */
	private void showUIForSection(int nextSectionIndx, boolean goingForward) {
		if (nextSectionIndx < 0 || nextSectionIndx >= survey.getSections().size())
			return;
		
		Section curSection = survey.getSections().get(nextSectionIndx);
		if(curSection.hasShowHideLogic()){
			try {
				// Returns the id of the section to show; the current section's own id means show
				// it.
				int nextSectionId = jsEngine.sectionInit(curSection.getShowHideLogic(), RhinoJavaScript.Logic.ShowHideLogic, curSection.getSectionID(), survey.toJSONObj().toString(), survey.getResponse().toString());
				nextSectionIndx = survey.findSectionIndex(nextSectionId);
				
				if (nextSectionIndx == -1){
					save(false);
					return;
				}
				
				if (nextSectionId != curSection.getSectionID()) {
					// The redirect target goes through the same checks, including its own
					// show/hide logic, before anything is shown.
					showUIForSection(nextSectionIndx, goingForward);
					return;
				}

				if (nextSectionIndx >= 0)
					curSection = survey.getSections().get(nextSectionIndx);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Piping runs only going forward, so going back shows the section as it was built before.
		if(curSection.getPreprocessor() != null && !"".equals(curSection.getPreprocessor()) && goingForward) {
			try {
				String preProcResult = jsEngine.execPreprocessorForpiping(curSection.getPreprocessor(), survey, curSection);
				Section newSection = new Section();
				// The script result is parsed as section JSON and set as the section's randomized
				// version.
				newSection.fromJSON(preProcResult, "");
				curSection.setRandomizedSection(newSection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The section actually displayed, which may be the randomized or piped version set above.
		Section section = curSection.getSectionToShow();

		/** Set Header Text */

		if (appSuffix.equals("out_smart_flu") == false) {
			// Shows 1-based progress, e.g. index 2 of 5 sections gives 3 and 5 in the format.
			actionBar.setTitle(String.format(
					getString(R.string.survey_progress_format),
					(nextSectionIndx + 1), survey.getSections().size()));
		}			

		ISurveyUI editor = renderSection(section);

		// On the first call from onCreate this pushes the starting index itself, so the stack
		// begins with one entry.
		if (goingForward)
			questionIndexHistroy.push(currentSectionIndex);

		currentEditor = editor;
		currentSectionIndex = nextSectionIndx;

	}

	/**
	 * Records the score share of the section currently answered. The share is the script's running
	 * total minus all shares already recorded, or the whole total when none are recorded. For
	 * example, a total of 10 after section 0 stores 10; a total of 15 after section 1 stores 5
	 * under index 1. A total that can't be parsed is only printed and nothing is stored.
	 */
	public void updateScore() {
		try {
			mTotleScore = jsEngine.getScore();
			if (mCurrentScore.size() != 0) {
				double totleScore = 0;
				// Sums every recorded share, whatever section indexes they sit under.
				for (String share : mCurrentScore.values()) {
					totleScore = totleScore
							+ Double.parseDouble(share);

				}
				// Answering the same index again overwrites its entry, since put replaces the
				// value for that key.
				double curScore = Double.parseDouble(mTotleScore) - totleScore;
				mCurrentScore.put(currentSectionIndex, String.valueOf(curScore));

			} else
				mCurrentScore.put(currentSectionIndex, mTotleScore);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the editor for the section's type and subtype, loads it into the scrolling or
	 * non-scrolling container, and returns it. The subtype is read with equals calls for most
	 * types, so those branches expect a non-null subtype.
	 */
	private ISurveyUI renderSection(Section section) {
		Utils.printLog("Morvan", "Section type: "+section.getType(), 'd');
		Utils.printLog("Morvan", "Section sub type: "+section.getSubtype(), 'd');
		ISurveyUI editor = null;

		// For example type "U" with subtype "G" gives "U_G"; a null subtype gives just "U".
		String typeSubtypeCode = section.getType()
				+ (section.getSubtype() != null ? "_" + section.getSubtype()
						: "");

		if (surveyUIMap.containsKey(typeSubtypeCode))
			editor = surveyUIMap.get(typeSubtypeCode);
		else {
			if (section.getType().equalsIgnoreCase("Q"))
				editor = new DescriptionQuestion();
			else if (section.getType().equalsIgnoreCase("U")) {
				if (section.getSubtype().equalsIgnoreCase("G"))
					editor = new SmileyMultiple();
				else if (section.getSubtype().equalsIgnoreCase("F"))
					editor = new SmileyMultiple();
				else if (section.getSubtype().equalsIgnoreCase("C"))
					editor = new SelectImage(false);
				else if (section.getSubtype().equalsIgnoreCase("A"))
					editor = new SingalSelectRadioButton();
				else if (section.getSubtype().equalsIgnoreCase("B"))
					editor = new SingalSelectRadioButton();
				else
					editor = new SelectOneQuestion();
			} else if (section.getType().equalsIgnoreCase("M")) {
				if (section.getSubtype().equalsIgnoreCase("C"))
					editor = new SelectImage(true);
				else
					editor = new SelectManyQuestion();
			} else if (section.getType().equalsIgnoreCase("T")) {
				// Type T compares subtypes case-sensitively, unlike most other types.
				if (section.getSubtype().equals("S"))
					editor = new TimerQuestion();
				else if (section.getSubtype().equals("F"))
					editor = new BarcodeQuestion();
				else
					editor = new FreeFormQuestion();
			} else if (section.getType().equalsIgnoreCase("B")) {
				if (section.getSubtype().equalsIgnoreCase("B")
						|| section.getSubtype().equalsIgnoreCase("C")
						|| section.getSubtype().equalsIgnoreCase("A")
						|| section.getSubtype().equalsIgnoreCase("D"))
					editor = new MatrixTypeQuestions();
				else
					editor = new MatrixQuestion();
			} else if (section.getType().equalsIgnoreCase("R")) {
				if (section.getSubtype().equalsIgnoreCase("C")) {
					editor = new DraggableRankedOrderQuestion();
				}

				else {
					editor = new DraggableRankedOrderQuestion();
				}
			} else if (section.getType().equalsIgnoreCase("S")) {
				editor = new ConstantSumQuestion();
			} else if (section.getType().equalsIgnoreCase("L")) {
				// File-upload subtypes also become uploadEditor so activity results can reach
				// them.
				if (section.getSubtype().equalsIgnoreCase("D")) {
					uploadEditor = new AudioFileUpload(this);
					editor = uploadEditor;
				} else if (section.getSubtype().equalsIgnoreCase("C")) {
					uploadEditor = new VideoFileUpload(this);
					editor = uploadEditor;
				} else if (section.getSubtype().equalsIgnoreCase("E")) {
					editor = new SignatureQuestion();
				} else if (section.getSubtype().equalsIgnoreCase("B")) {
					uploadEditor = new Ethnography(this);
					editor = uploadEditor;
				} else {
					uploadEditor = new Ethnography(this);
					editor = uploadEditor;
				}
			} else if (section.getType().equalsIgnoreCase("N")) {
				editor = new NpsQuestion();
			} else if (section.getType().equalsIgnoreCase("E")) {
				editor = new DateTimeQuestion();
			} else if (section.getType().equalsIgnoreCase("Y")) {
				editor = new ConjointMaxDiff();
			} else if (section.getType().equalsIgnoreCase("C")) {
				editor = new ContactInfoQuestion();
			} else if (section.getType().equalsIgnoreCase("W")) {
				editor = new NotSupportedQuestion();
			} else if (section.getType().equalsIgnoreCase("O")) {
				editor = new DynamicLookUpTable();
			} else if (section.getType().equals("4")) {
				if (section.getSubtype().equals("A"))
					editor = new StarRattingQuestion();
				else
					editor = new NotSupportedQuestion();
			} else if (section.getType().equals("K")) {
				editor = new MicropanelRecruitment();
			} else if (section.getType().equals("P")) {
				editor = new TubePulseQuestion();
			} else if (section.getType().equals("J")) {
				editor = new ReferenceValidatedDataQuestion();
			} else if (section.getType().equals("H")) {
				editor = new SmartValidatoreQuestios();
			} else
				editor = new NotSupportedQuestion();

			/* reuse the UI instance for the selected type. */
			if (! (section.getType().equalsIgnoreCase("L") || section.getType().equalsIgnoreCase("T")) )
				surveyUIMap.put(typeSubtypeCode, editor);
		}

		// The editor decides which container it lives in; both are emptied before loading so no
		// view from the previous section remains.
		if (editor.requiresScroll()) {
			scrollingContainer.enableScrolling(true);
		} else {
			scrollingContainer.enableScrolling(false);
		}

		scrollingContainer.removeAllViews(); // empty scrollview
		nonscrollingContainer.removeAllViews(); // empty nonscrollview

		if (!editor.requiresScroll()) {
			lastContainedView = editor.load(nonscrollingContainer, this,
					survey, section);

			// An editor may already have added its view to the container while loading; the check
			// avoids adding it a second time.
			if (nonscrollingContainer.indexOfChild(lastContainedView) == -1)
				nonscrollingContainer.addView(lastContainedView);

			scrollingContainer.setVisibility(View.GONE);
			nonscrollingContainer.setVisibility(View.VISIBLE);
		} else {
			lastContainedView = editor.load(scrollingContainer, this, survey,
					section);

			if (scrollingContainer.indexOfChild(lastContainedView) == -1)
				scrollingContainer.addView(lastContainedView);

			scrollingContainer.resetNeedSurgery();
			scrollingContainer.setVisibility(View.VISIBLE);
			nonscrollingContainer.setVisibility(View.GONE);
		}

		// A photo button in the section's layout is wired to the camera flow handled under
		// IMAGE_CAPTURED, which hands the photo to this section's photo editor.
		Button btnTakePhoto = (Button) lastContainedView
				.findViewById(R.id.takePhotoBtn);
		if (btnTakePhoto != null) {
			btnTakePhoto.setOnClickListener(clickListener);
			// A section layout with a photo button is expected to come from an EthnographyQuestion
			// editor; otherwise this cast throws.
			ethnoEditor = (EthnographyQuestion) editor;
		}

		return editor;
	}

	/**
	 * Position checks against the section list; they look only at the index, not at the history.
	 */
	private boolean isFirst() {
		return currentSectionIndex == 0;
	}

	private boolean isLast() {
		return currentSectionIndex == (survey.getSections().size() - 1);
	}

	/**
	 * Lets the editor refuse the hardware back key, e.g. while it handles the key itself. When
	 * allowed and not on the first section, it shows the previous section. Unlike onBackButton, it
	 * leaves responses, sectionIndexes and scores unchanged. On the first section the key goes to
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!currentEditor.goingBack())
				return handled; // do not let the back button perform the default
								// stuff.
			else {
				if (!isFirst()) {
					int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
					showUIForSection(prvSectionIndex, false);
					return handled;
				}
			}
		}

		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Pops the last recorded index, e.g. after going 0 to 1 to 3 the stack holds 0, 0, 1 and going
	 * back from 3 gives 1. With an empty stack it returns the current index minus one.
	 */
	public int getPrevQuestionIndex(int curIndex) {
		int curIdx = 0;
		if (questionIndexHistroy.size() > 0) {
			curIdx = questionIndexHistroy.pop();
		} else {
			curIdx = curIndex - 1;
		}
		return curIdx;
	}

	/**
	 * Stores the position, start time and pending photo URI, and asks the editor to write its
	 * current answers into the section without acting on whether they are valid, so unfinished
	 * input is kept in the survey object.
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("currentSectionIndex", currentSectionIndex);
		savedInstanceState.putLong("surveyStartedAtMili", surveyStartedAtMili);
		savedInstanceState.putParcelable("photoURI", photoURI);

		Section section = survey.getSections().get(currentSectionIndex);
		try {
			currentEditor.save(section.getSectionToShow());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A new location service is registered on every resume; onPause unregisters it. The audio
	 * player is fetched again here because onPause stops it.
	 */
	protected void onResume() {
		super.onResume();

		this.locationService = new LocationService(this);
		locationService.registerForLocationUpdate();

		if (this.submitSurveyAsyncTask != null) {
			submitSurveyAsyncTask.setIsActive(isActive);
		}

		LocationReceiver.startService(this, this, false);
		audioPlayerTask = AudioPlayer.getPlayer(this);

		if (baseConnectore.isActivateGoogleAnalytics())
			WelneBexApplication.getGaTracker().send(
					MapBuilder.createAppView().build());
	}

	/**
	 * These audio calls use the player taken in onResume, so editors must call them only while the
	 * activity is resumed.
	 */
	public void startAudio(String path) {
		audioPlayerTask.execute(path);
	}

	public boolean isAudioStarted() {
		return audioPlayerTask.isAudioStarted();
	}

	public void pauseAudio() {
		audioPlayerTask.pause();
	}

	public void resumeAudio() {
		audioPlayerTask.resume();
	}

	public void stopAudio() {
		audioPlayerTask.stop();
	}

	public void setAudioPath(String path) {
		audioPlayerTask.setAudioPath(path);
	}

	/**
	 * Writes the survey object back to the parameter store under its key so a recreated activity
	 * finds it, or removes it when the activity is finishing.
	 */
	protected void onPause() {
		super.onPause();

		this.locationService.unregisterLocationUpdate();

		if (this.submitSurveyAsyncTask != null) {
			submitSurveyAsyncTask.setIsActive(isActive);
		}

		String key = getIntent().getExtras().getString("survey");
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(key));
		if (!Utils.stringIsNullOrEmpty(key)) {
			if (!isFinishing())
				WelneBexApplication.setIntentParameter(key, survey);
			else
				WelneBexApplication.removeIntentParameter(key);
		}
		audioPlayerTask.stop();
	}

	/**
	 * Only the full submission is acted on; partial submits are ignored. A success sets RESULT_OK
	 * and finishes; either way the field is cleared so a later save can send again.
	 */
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		if (sender.equals(submitSurveyAsyncTask)) {
			if (!hadError) {
				setResult(RESULT_OK);

				Utils.printLog("Morvan", "Submit survey successfully....",'d');
				finish();
			}
			this.submitSurveyAsyncTask = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user's default language is set again first, since returning from another app may
		// have left a different locale.
		User user = WelneBexApplication.UM.getCurrentUser();
		int deflang = user.getDefaultLanguage().getLanguageId();
		ManageLanguages.setLanguage(this, deflang);

		switch (requestCode) {
			case PICK_FILE:
				if (resultCode == RESULT_OK) {
					if (uploadEditor != null) {
						uploadEditor.parseData(data, PICK_FILE);
					}
				}

				break;
			case TAKE_PICTURE:
				if (resultCode == RESULT_OK) {
					if (uploadEditor != null) {
						uploadEditor.parseData(data, TAKE_PICTURE);
					}
				}
				break;
			case IMAGE_CAPTURED:
				
				if (resultCode == RESULT_OK) {
					// Notifies observers of the URI before the bitmap is read from it.
					getContentResolver().notifyChange(photoURI, null);
					Bitmap bitmap;
					try {
						bitmap = android.provider.MediaStore.Images.Media
								.getBitmap(getContentResolver(), photoURI);

						// Scales to a fixed 320 by 480 whatever the original aspect ratio; the
						// full-size bitmap is recycled and its file deleted once the scaled copy
						// exists.
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320,
								480, true);
						bitmap.recycle();
						File photoFile = new File(photoURI.getPath());
						if(photoFile.exists())
							photoFile.delete();
						ImageView imageView = (ImageView) findViewById(R.id.previewImgVw);
						imageView.setImageBitmap(scaledBitmap);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG ignores the quality value; the bytes are base64 encoded and handed
						// to the photo editor.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100,
								baos);
						byte[] imageBytes = baos.toByteArray();
						// Base64.DEFAULT breaks the output into lines.
						String bmpString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
						ethnoEditor.setBase64Photo(bmpString);
					} catch (Exception e) {
						// Any failure, including a missing photo editor, only shows a short error
						// toast.
						Toast.makeText(this, R.string.question_ethno_photo_err, Toast.LENGTH_SHORT).show();
						Utils.printLog("TakeSurvey", e.toString(), 'e');
					}
				}

				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the first fix for save and stops the receiver, so the survey uses that location rather
	 * than later updates.
	 */
	@Override
	public void onLocationUpdate(Location location, boolean firstFix) {
		receivedLocation = location;
		LocationReceiver.stopService();
	}

	@Override
	public void onFirstFixCancelled() {

	}

	/**
	 * Discrete-choice editors rebuild their layout after a configuration change; others keep
	 * theirs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DescreteChoiceQuestion.class.isInstance(currentEditor)) {
			((DescreteChoiceQuestion) currentEditor).reLoad();
		}
	}

	public class SurveyHomeAction extends WelneBexAction {
		public SurveyHomeAction(Object tag) {
			super(tag, R.drawable.home);
		}

		public void performAction(View view) {
			finish();
		}
	}

	/**
	 * The action bar's home action, which behaves exactly like the back button.
	 */
	public class SurveyBackAction extends WelneBexAction {
		public SurveyBackAction(Object tag) {
			super(tag, R.drawable.prev_question_arrow_bg);
		}

		public void performAction(View view) {
			onBackButton(view);
		}
	}

	/**
	 * Goes back one section while undoing the current one. It drops the last sectionIndexes entry,
	 * releases the camera for barcode sections, and clears the current section's responses,
	 * content URIs, signature paths and ranks. It then hands the previous section's score share
	 * back to the script and shows that section. With nothing left to go back to it finishes the
	 * activity.
	 */
	private void onBackButton(View view) {
		Utils.hideSoftKeyboard(view);

		// onCreate adds the first entry and each valid next adds one more, so on the first section
		// this leaves the list empty and the check below finishes the activity.
		sectionIndexes.remove(sectionIndexes.size() - 1);
		// Popped before anything else, so the history shrinks even when the activity finishes
		// below.
		int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
		Section curSection = survey.getSections().get(currentSectionIndex);

		try {
			if (curSection.getType().equals("T")
					&& curSection.getSubtype().equals("F")) {
				BarcodeQuestion.releaseCamera();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			for (int j = 0; j < curSection.getQuestions().size(); j++) {
				curSection.getQuestions().get(j).getResponse().clear();
				if (curSection.getQuestions().get(j).getResponse()
						.getContentUri() != null) {
					curSection.getQuestions().get(j).getResponse()
							.setContentUri("");
				}
				if (curSection.getQuestions().get(j).getResponse()
						.getSignaturePath() != null) {
					curSection.getQuestions().get(j).getResponse()
							.setSignaturePath(null);
				}
				if (curSection.getQuestions().get(j).getResponse().getRanks() != null) {
					curSection.getQuestions().get(j).getResponse().getRanks()
							.clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isFirst() && sectionIndexes.size() > 0) {
			if (mCurrentScore.size() > 0) {
				try {
					// The share stored under the previous index is the score added when that
					// section was answered, so it is handed back before the section is shown
					// again; a missing entry throws and is only printed.
					jsEngine.updateScore(Double.parseDouble(mCurrentScore
							.get(prvSectionIndex)));
					// The share is handed back, so its entry goes; the section records it again
					// when it is answered again.
					mCurrentScore.remove(prvSectionIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			showUIForSection(prvSectionIndex, false);
		} else
			finish();

	}
}
