/*
 * Loads the profile questions on a GetProfilesTask and shows them among rows the screen builds
 * itself. refresh starts the task only while profilesTask is null. asyncTaskCompleted turns the
 * result into rows through buildRows, sets a fresh ProfileListAdapter and clears the field so the
 * next refresh can run. onItemClick dispatches on the row type: sign-out and metering act in
 * place, other rows open another screen under REQ_EDIT_PROFILE, and onActivityResult reloads when
 * it returns.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Profile tab: the member's name, e-mail and language, the server's profile questions and, with
 * offline support, the surveys waiting to be sent; then app metering and sign-out, which work as
 * on the Settings tab. A tap edits one row in EditProfile (language: SelectLanguage); the list
 * reloads on return.
 */
public class Profiles extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Profile>>, AdapterView.OnItemClickListener {

	/**
	 * Shared by the EditProfile and SelectLanguage launches; onActivityResult does not look at the
	 * result code, so backing out of either screen also reloads the list.
	 */
	private static final int REQ_EDIT_PROFILE = 1;
	private GetProfilesTask profilesTask;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiles);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeLogo(R.drawable.logo);
		actionBar.setTitle(R.string.profile);

		listView = (ListView) findViewById(R.id.profileList);
		listView.setOnItemClickListener(this);
		refresh();
	}

	/** Starts a load unless one is running. */
	@Override
	protected void refresh() {
		// The null check is the only guard against overlapping loads; the field is cleared in
		// asyncTaskCompleted and onDestroy.
		if (profilesTask == null) {
			profilesTask = new GetProfilesTask(this, this);
			profilesTask.setIsActive(true);
			profilesTask.execute(WelneBexApplication.UM.getCurrentUser());
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Profile> result, boolean hadError) {
		// A completion from a task no longer held in profilesTask, such as one cancelled in
		// onDestroy, is ignored.
		if (sender == profilesTask) {
			// The member's own rows are shown even when the questions could not be loaded.
			listView.setAdapter(new ProfileListAdapter(this, buildRows(hadError ? null : result)));
			profilesTask = null;
		}
	}

	private List<Profile> buildRows(List<Profile> questions) {
		User user = WelneBexApplication.UM.getCurrentUser();
		// Joins the names with one space and trims: first "Ann" with last "Lee" gives "Ann Lee",
		// an empty first name with last "Lee" gives "Lee", and two empty names give "".
		String name = Utils.stringIsNullOrEmpty(user.getFirstName()) ? "" : user.getFirstName();
		if (!Utils.stringIsNullOrEmpty(user.getLastName())) {
			name = (name + " " + user.getLastName()).trim();
		}
		List<Profile> rows = new ArrayList<Profile>();
		// Id -1 makes SubmitProfileAsyncTask send the name as first and last name.
		rows.add(newRow(Profile.PROFILE_TYPE_HARDCODE_FNAME, R.string.profile_row_name, name));
		rows.add(newRow(Profile.PROFILE_TYPE_HARDCODE_EMAIL, R.string.profile_row_email, user.getEmail()));
		rows.add(newRow(Profile.PROFILE_TYPE_HARDCODE_LANGUAGE, R.string.profile_row_language,
				user.getDefaultLanguage().toString()));
		// Server questions sit between the language row and the offline, metering and sign-out
		// rows.
		if (questions != null) {
			rows.addAll(questions);
		}
		// The string id comes from ResourceFinder for the name offline_support; only the exact
		// value "true" adds the row, and any other value leaves it out.
		if ("true".equals(getString(ResourceFinder.getResourceId(this, R.string.class, "offline_support")))) {
			rows.add(newRow(Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS, R.string.profile_row_offline_surveys,
					String.valueOf(SubmitResponseInQue.getOfflineSurveysCount(this))));
		}
		// The metering row starts with an empty value, which showAppMetering replaces with yes or
		// no before the row is added.
		Profile metering = newRow(Profile.PROFILE_TYPE_HARDCODE_APP_METERING, R.string.profile_row_app_metering, "");
		showAppMetering(metering, user.isAllowAppMetering());
		rows.add(metering);
		rows.add(newRow(Profile.PROFILE_TYPE_HARDCODE_LOGOUT, R.string.sign_out, ""));
		return rows;
	}

	/** A row of the app's own; its id is its type. */
	private Profile newRow(long type, int nameId, String value) {
		// Id and type get the same value; onItemClick decides by type alone.
		Profile profile = new Profile();
		profile.setId(type);
		profile.setType(type);
		profile.setName(getString(nameId));
		profile.setValue(value);
		return profile;
	}

	private void showAppMetering(Profile row, boolean on) {
		// Keeps the on flag and the shown yes or no in step; onItemClick reads isOn to choose the
		// next state.
		row.setOn(on);
		row.setValue(getString(on ? R.string.yes : R.string.no));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Profile profile = (Profile) parent.getAdapter().getItem(position);
		Intent intent;
		// Sign-out and metering return early; only the language row and the remaining rows reach
		// startActivityForResult.
		if (profile.getType() == Profile.PROFILE_TYPE_HARDCODE_LOGOUT) {
			Settings.signOut(this);
			return;
		} else if (profile.getType() == Profile.PROFILE_TYPE_HARDCODE_APP_METERING) {
			// Same switch as the one on the Settings tab.
			Settings.setAppMetering(this, WelneBexApplication.UM.getCurrentUser(), !profile.isOn());
			// Toggles in place without a reload: a row that is on calls setAppMetering with false
			// and then shows the no string, and the adapter is told to redraw.
			showAppMetering(profile, !profile.isOn());
			((ProfileListAdapter) parent.getAdapter()).notifyDataSetChanged();
			return;
		} else if (profile.getType() == Profile.PROFILE_TYPE_HARDCODE_LANGUAGE) {
			intent = new Intent(this, SelectLanguage.class);
		} else {
			// EditProfile gets a one-element list passed through
			// WelneBexApplication.setIntentParameter under "profiles"; the name and e-mail rows go
			// this way too.
			List<Profile> edited = new ArrayList<Profile>();
			edited.add(profile);
			intent = new Intent(this, EditProfile.class);
			intent.putExtra("profiles", WelneBexApplication.setIntentParameter(edited));
		}
		startActivityForResult(intent, REQ_EDIT_PROFILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_EDIT_PROFILE) {
			refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (profilesTask != null) {
			profilesTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (profilesTask != null) {
			profilesTask.setIsActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (profilesTask != null) {
			// Once cancelled and cleared, any late completion fails the sender check in
			// asyncTaskCompleted.
			profilesTask.cancelTask();
			profilesTask = null;
		}
	}

	public static class ProfileListAdapter extends ListViewBaseAdapter<Profile> {

		public ProfileListAdapter(Context context, List<Profile> items) {
			super(context);
			setItems(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row picks its own layout through getListItemLayout, so one list can mix
			// layouts.
			Profile profile = getItem(position);
			// A recycled row of the other text direction is inflated again.
			if (convertView == null || profile.needToChangeItemLayout(convertView.getId())) {
				convertView = inflater.inflate(profile.getListItemLayout(), parent, false);
			}
			((ImageView) convertView.findViewById(R.id.profileIcon)).setImageResource(profile.getImageResourceId());
			((TextView) convertView.findViewById(R.id.profileName)).setText(profile.getDisplayName());
			((TextView) convertView.findViewById(R.id.profileValue)).setText(profile.getDisplayValue());
			return convertView;
		}
	}
}
