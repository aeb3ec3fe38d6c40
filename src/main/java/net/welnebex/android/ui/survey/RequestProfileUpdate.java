/*
 * Asks the user to update their profile now or later. updateNow fetches the current user's
 * profiles in an async task. When that same task reports success, the profiles are passed to
 * EditProfile and this screen closes. Back is ignored, so the screen is left only through
 * updateLater or a successful fetch.
 */
package net.welnebex.android.ui.survey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.EditProfile;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

public class RequestProfileUpdate extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Profile>> {
	private List<Profile> profiles;

	private GetProfilesTask getProfilesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.printLog("Morrow", "RequestProfileUpdate", 'd');
		setContentView(R.layout.request_profile_update);
		ActionBar updProfileActionBar = (ActionBar) findViewById(R.id.reqProfileUpdActionbar);
		setHomeAction(updProfileActionBar);
		updProfileActionBar.setTitle("Update Profile");
		Button btnUpdProfileNow = (Button) findViewById(R.id.btnUpdProfileNow);
		btnUpdProfileNow.requestFocus();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each call starts a new task and replaces the field, so only the latest task's result is
	 * acted on.
	 */
	public void updateNow(View sender) {

		User user = WelneBexApplication.UM.getCurrentUser();
		getProfilesTask = new GetProfilesTask(RequestProfileUpdate.this, RequestProfileUpdate.this);
		getProfilesTask.setIsActive(true);
		getProfilesTask.execute(user);

	}

	public void updateLater(View sender) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// do nothing (prevent the user from navigating away)
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Profile> result, boolean hadError) {
		// Results from any other sender are ignored.
		if (sender == getProfilesTask) {
			if (!hadError) {
				profiles = result;
				Intent editIntent = new Intent(this, EditProfile.class);
				editIntent.putExtra("profiles", WelneBexApplication.setIntentParameter(result));
				startActivity(editIntent);
				finish();
				
			} 
			
			// Cleared after an error too. The screen then stays open, so the user can try again or
			// choose later.
			getProfilesTask = null;
		}
	}
}
