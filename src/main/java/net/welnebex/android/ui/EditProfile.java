/*
 * Walks the user through a list of Profile entries one at a time, choosing an editor by profile
 * type, and submits the whole list when Next is pressed on the last entry. The list arrives as an
 * id in the "profiles" extra, which is looked up in the application's intent-parameter store.
 * onPause writes the list back under that id while the activity lives on and removes it once the
 * activity is finishing. Next copies the current editor's values into its profile before moving
 * on. Back, from the key or the action bar, steps to the previous entry and closes the screen from
 * the first. Submission runs in SubmitProfileAsyncTask, and only success finishes with RESULT_OK.
 */
package net.welnebex.android.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.service.SubmitProfileAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.profile.CommentProfile;
import net.welnebex.android.ui.profile.DateProfile;
import net.welnebex.android.ui.profile.IProfileEditor;
import net.welnebex.android.ui.profile.InputProfile;
import net.welnebex.android.ui.profile.MultiSelectProfile;
import net.welnebex.android.ui.profile.NotSupportedProfile;
import net.welnebex.android.ui.profile.NumericProfile;
import net.welnebex.android.ui.profile.OfflineSurveysProfile;
import net.welnebex.android.ui.profile.SelectOneProfile;

@SuppressWarnings("unchecked")
public class EditProfile extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

	/**
	 * Index of the entry on screen. Only showUIForProfile changes it, and only after a valid
	 * index.
	 */
	private int currentProfileIndex = 0;

	private IProfileEditor currentEditor = null;
	private ViewGroup editingUIContainer = null;
	private List<Profile> profiles;

	/**
	 * Non-null while a submission runs. save() uses it as a guard against starting a second one;
	 * it is cleared in asyncTaskCompleted and onDestroy.
	 */
	private SubmitProfileAsyncTask asyncTask;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, IProfileEditor> profileUIMap = new HashMap<Integer, IProfileEditor>();
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires extras carrying "profiles". The value is a key into the application's store,
		// not the list itself.
		String importId = getIntent().getExtras().getString("profiles");
		this.profiles = (List<Profile>) WelneBexApplication
				.getIntentParameter(importId);
		setContentView(R.layout.edit_profile);


		// Dynamic icon
		((ImageButton)findViewById(R.id.infoimage)).setImageResource(R.drawable.logo);

		TextView ssdotcom = (TextView) findViewById(R.id.ssdotcom);
		ssdotcom.setText(ResourceFinder.getResourceId(this,R.string.class,"companyName"));

		// Hides the branding footer when that SDK's app_name string equals the literal compared
		// here.
		if (getResources().getString(com.supersonicads.sdk.android.R.string.app_name)
				.equals("Opinion It")) {
			((LinearLayout) findViewById(R.id.brandingFooterContainer))
					.setVisibility(View.GONE);
		}

		this.editingUIContainer = (ViewGroup) this
				.findViewById(R.id.editContainer);

		this.actionBar = (ActionBar) this.findViewById(R.id.actionbar);
		// The tag is null because performAction reaches the outer activity directly.
		this.actionBar.setHomeAction(new ProfileBackAction(null));
		// The tag is this activity; performAction casts it back to EditProfile to reach the
		// private onNextButton.
		this.actionBar.addAction(new WelneBexAction(this,
				R.drawable.next_question_arrow_bg) {
			@Override
			public void performAction(View view) {
				EditProfile profileActivity = (EditProfile) this.getTag();
				profileActivity.onNextButton();

			}
		});

		this.showUIForProfile(this.currentProfileIndex);
	}

	/**
	 * Does nothing while a submission is pending. It passes the current isActive flag and the
	 * whole profiles list to the task.
	 */
	private void save() {
		if (this.asyncTask == null) {
			this.asyncTask = new SubmitProfileAsyncTask(this, this);
			this.asyncTask.setIsActive(isActive);
			this.asyncTask.execute(profiles);
		}
	}

	/**
	 * Saves before navigating so the shown values end up in the profile. Example: with 3 profiles
	 * and index 2, isLast is true and the list is submitted; at index 1, entry 2 is shown instead.
	 */
	private void onNextButton() {
		Profile profile = this.profiles.get(this.currentProfileIndex);
		this.currentEditor.save(profile);

		if (this.isLast()) {
			this.save();
		} else {
			this.showUIForProfile(this.currentProfileIndex + 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an in-flight submission and drops the reference.
		if (this.asyncTask != null) {
			this.asyncTask.cancelTask();
			this.asyncTask = null;
		}
	}

	/**
	 * Out-of-range indexes are ignored and leave the current entry untouched. The title gets
	 * index+1 and the list size; for example, index 0 of 3 formats with 1 and 3. The title is
	 * skipped when app_suffix is "out_smart_flu".
	 */
	private void showUIForProfile(int index) {
		if (index >= 0 && index < this.profiles.size()) {
			if (!this.getString(R.string.app_suffix).equals("out_smart_flu")) {
				this.actionBar.setTitle(String.format(
						this.getString(R.string.profile_progress_format),
						index + 1, this.profiles.size()));
			}

			Profile profile = this.profiles.get(index);
			
			IProfileEditor profileEditor;			
			// Several types share InputProfile. Any unmatched type gets NotSupportedProfile
			// instead of failing.
			if(profile.getType() == Profile.PROFILE_TYPE_INPUT){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_DATE){
				profileEditor = new DateProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_SELECTONE){
				profileEditor = new SelectOneProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_HARDCODE_FNAME){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_HARDCODE_LNAME){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_HARDCODE_EMAIL){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_MULTI_LINE_TEXT){
				profileEditor = new CommentProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_MULTI_SELECT){
				profileEditor = new MultiSelectProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_CA_ZIPCODE){
				profileEditor = new InputProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_NUMERIC){
				profileEditor = new NumericProfile();
			}else if(profile.getType() == Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS){
				profileEditor = new OfflineSurveysProfile();
			}else {
				profileEditor = new NotSupportedProfile();
			}

			this.profileUIMap.put((int) profile.getType(), profileEditor);

			View view = profileEditor.load(this.editingUIContainer, this,
					profile);

			// The container is cleared only if its first child differs from the loaded view. If
			// load returned the view already shown, it is kept and not added a second time.
			if (this.editingUIContainer.getChildCount() > 0
					&& !this.editingUIContainer.getChildAt(0).equals(view)) {
				this.editingUIContainer.removeAllViews();
			}

			if (this.editingUIContainer.getChildCount() == 0) {
				this.editingUIContainer.addView(view);
			}

			// These are updated only after the view is in place, so onNextButton saves through the
			// editor actually shown.
			this.currentEditor = profileEditor;
			this.currentProfileIndex = index;
		}
	}

	private boolean isFirst() {
		return this.currentProfileIndex == 0;
	}

	private boolean isLast() {
		return this.currentProfileIndex == this.profiles.size() - 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the initial press, with repeat count 0, steps back. Repeats from a held key fall
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (!this.isFirst()) {
				this.showUIForProfile(this.currentProfileIndex - 1);
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private boolean isSupported(long profileType) {
		return profileType == Profile.PROFILE_TYPE_DATE
				|| profileType == Profile.PROFILE_TYPE_INPUT
				|| profileType == Profile.PROFILE_TYPE_SELECTONE
				|| profileType == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_
				|| profileType == Profile.PROFILE_TYPE_MULTI_LINE_TEXT
				|| profileType == Profile.PROFILE_TYPE_MULTI_SELECT
				|| profileType == Profile.PROFILE_TYPE_CA_ZIPCODE;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.asyncTask != null) {
			// Forwards the base class's isActive flag, read after super has run, so the task
			// tracks foreground state.
			this.asyncTask.setIsActive(this.isActive);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.asyncTask != null) {
			this.asyncTask.setIsActive(this.isActive);
		}

		// While the activity is not finishing, the edited list is stored back under the same id,
		// which onCreate reads if the activity is recreated. When finishing, the entry is removed
		// from the store.
		String importId = getIntent().getExtras().getString("profiles");
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(importId));

		if (!Utils.stringIsNullOrEmpty(importId)) {
			if (!isFinishing()) {
				WelneBexApplication.setIntentParameter(importId,
						this.profiles);
			} else {
				WelneBexApplication.removeIntentParameter(importId);
			}
		}
	}

	/**
	 * Home action that mirrors the back key: it steps to the previous entry, and from the first
	 * entry it closes the screen.
	 */
	public class ProfileBackAction extends WelneBexAction {
		public ProfileBackAction(Object tag) {
			super(tag, R.drawable.prev_question_arrow_bg);
		}

		public void performAction(View view) {
			if (!EditProfile.this.isFirst()) {
				EditProfile.this
						.showUIForProfile(EditProfile.this.currentProfileIndex - 1);
			} else {
				EditProfile.this.finish();
			}
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, Void result,
			boolean hadError) {
		// Only success returns RESULT_OK and closes the screen. On error the screen stays open.
		if (!hadError) {
			this.setResult(RESULT_OK);
			this.finish();
		}

		// Cleared on both outcomes, so after a failed submission the next Next on the last entry
		// can submit again.
		this.asyncTask = null;
	}
}
