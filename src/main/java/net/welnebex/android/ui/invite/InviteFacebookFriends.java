/*
 * Runs a Facebook sign-in, a friend checklist and one invite submission. onCreate needs a network
 * connection, then reuses or rebuilds the active Session. It loads friends at once if the session
 * is open, or after the open callback reports it opened. onActivityResult hands the login screen's
 * result to that session. loadFriends fills the friends list and the list adapter in the same
 * order, and item clicks copy each row's checked state into its friend. onClickedInvite sends the
 * selected friends with a single SubmitFriendInvitesTask, whose active flag follows onResume and
 * onPause and which is cancelled in onDestroy.
 */
package net.welnebex.android.ui.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in to Facebook, lists the member's Facebook friends as a checklist and sends invitations
 * to the ticked ones with SubmitFriendInvitesTask, which posts their e-mail addresses (empty when
 * Facebook gives none).
 */
public class InviteFacebookFriends extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

	private ListView friendList;
	/**
	 * In the same order as the adapter's rows, so a row position indexes this list; refilled on
	 * every load.
	 */
	private final List<Friends> friends = new ArrayList<Friends>();
	/**
	 * Not null while invitations are being sent; a second invite click does nothing until
	 * asyncTaskCompleted or onDestroy clears it.
	 */
	private SubmitFriendInvitesTask submitInvitesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_facebook_friends);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.invite_facebook_title);
		setHomeAction(actionBar);

		friendList = (ListView) findViewById(R.id.facebookFriends);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView keeps the checked state; it is copied to the friend at the same
				// position. Tapping row 2 twice leaves friends.get(2) unselected.
				friends.get(position).setSelected(friendList.isItemChecked(position));
			}
		});

		// With no network the activity closes before any session work starts.
		if (!Utils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Session session = Session.getActiveSession();
		// A closed session cannot be opened again, so a fresh one becomes the active session that
		// onActivityResult later reads.
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(getApplicationContext()).build();
			Session.setActiveSession(session);
		}
		if (session.isOpened()) {
			loadFriends(session);
		} else {
			// The callback may run for several state changes: opened loads the friends, closed
			// ends the activity, and any other state waits for the next call.
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						loadFriends(session);
					} else if (state.isClosed()) {
						Toast.makeText(InviteFacebookFriends.this, R.string.facebook_login_failed, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
			session.openForRead(request);
		}
	}

	/** Reads the friends connection of the member's Graph object ({"friends":{"data":[…]}}). */
	private void loadFriends(Session session) {
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// A missing user or missing keys give null, and the loop below then adds nothing,
				// which leaves an empty list.
				JSONObject connection = user == null ? null : user.getInnerJSONObject().optJSONObject("friends");
				JSONArray data = connection == null ? null : connection.optJSONArray("data");
				// Cleared so that a second completed load does not add every friend twice.
				friends.clear();
				List<String> names = new ArrayList<String>();
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject json = data.optJSONObject(i);
					// The opt getters give 0 for a missing id and an empty string for a missing
					// name.
					Friends friend = new Friends(json.optLong("id"), json.optString("name"), null);
					friend.setEmail(json.optString("email"));
					friends.add(friend);
					names.add(friend.getName());
				}
				// The names were added in the loop order, keeping each row's position the same as
				// the index in friends.
				friendList.setAdapter(new ArrayAdapter<String>(InviteFacebookFriends.this,
						R.layout.simple_list_item_multiple_choice_custom, names));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook login screen finish opening the session.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public void onClickedInvite(View target) {
		List<Friends> invited = new ArrayList<Friends>();
		for (Friends friend : friends) {
			if (friend.isSelected()) {
				invited.add(friend);
			}
		}
		// Nothing selected shows an error and sends nothing.
		if (invited.isEmpty()) {
			Toast.makeText(this, R.string.invite_fromContacts_subscreen_invite_err1, Toast.LENGTH_SHORT).show();
		} else if (submitInvitesTask == null) {
			submitInvitesTask = new SubmitFriendInvitesTask(this, this);
			// The task starts with the activity's current foreground flag; onResume and onPause
			// then keep it up to date.
			submitInvitesTask.setIsActive(isActive);
			submitInvitesTask.execute(invited);
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		// Only the running invite task counts. Success closes the screen, and failure keeps the
		// selection so the user can try again.
		if (sender == submitInvitesTask) {
			if (!hadError) {
				Toast.makeText(this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
			}
			// Cleared in both cases so the invite button works again.
			submitInvitesTask = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back in the foreground, so the running task is marked active again.
		if (submitInvitesTask != null) {
			submitInvitesTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground marks the running task inactive.
		if (submitInvitesTask != null) {
			submitInvitesTask.setIsActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (submitInvitesTask != null) {
			// A task still running is cancelled when the activity is destroyed.
			submitInvitesTask.cancelTask();
			submitInvitesTask = null;
		}
	}
}
