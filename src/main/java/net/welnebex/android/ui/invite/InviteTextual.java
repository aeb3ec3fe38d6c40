/*
 * Takes a newline-separated list of email addresses typed into a text field, checks each line, and
 * sends them as email-only invites only when every line passes. The submit task lives in one field
 * that onPause and onResume mark inactive and active, that asyncTaskCompleted clears after showing
 * a success or failure toast, and that onDestroy cancels.
 */
package net.welnebex.android.ui.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

public class InviteTextual
        extends WelneBexActivity
        implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

    private SubmitFriendInvitesTask submitInvitesTask;

    private EditText editEmailInput;

    @Override
    public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {

        // Callbacks from any sender other than the held task are ignored.
        if (sender == this.submitInvitesTask) {

            if (!hadError) {

                Toast.makeText(InviteTextual.this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();

                // Success closes the screen; failure leaves the typed text in place for another
                // try.
                this.finish();
            } else {

                Toast.makeText(InviteTextual.this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
            }

            this.submitInvitesTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends_textual);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(R.string.invite_textualLst_subscreen_title);
        
        this.setHomeAction(actionbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.submitInvitesTask != null) {
            this.submitInvitesTask.cancelTask();
            this.submitInvitesTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.submitInvitesTask != null) {
            this.submitInvitesTask.setIsActive(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.submitInvitesTask != null) {
            this.submitInvitesTask.setIsActive(false);
        }
    }

    public void onClickedInvite(View target) {

        this.editEmailInput = (EditText) this.findViewById(R.id.emailsInput);

        // An empty field produces only an error toast and no task.
        if (!this.editEmailInput.getText().toString().equals("")) {

            // Each line is treated as one address and is passed to the validity check as typed,
            // without trimming.
            String[] emailAddresses = this.editEmailInput.getText().toString().split("\n");

            List<Friends> friendsEmails = new ArrayList<Friends>();

            boolean allEmailsValid = true;

            for (int i = 0; i < emailAddresses.length; i++) {

                if (Utils.isValidEmail(emailAddresses[i])) {
                    friendsEmails.add(new Friends(emailAddresses[i]));
                } else {
                    allEmailsValid = false;

                    Toast.makeText(InviteTextual.this,
                            String.format(getResources().getString(R.string.email_at_line_not_valid), i + 1),
                            Toast.LENGTH_LONG).show();
                }
            }

            if (allEmailsValid) {

                this.submitInvitesTask = new SubmitFriendInvitesTask(InviteTextual.this, InviteTextual.this);
                this.submitInvitesTask.execute(friendsEmails);
                // Gives the new task the activity's current active state.
                this.submitInvitesTask.setIsActive(this.isActive);
            }

        } else {
            Toast.makeText(this, R.string.invite_textualLst_subscreen_invite_err1, Toast.LENGTH_SHORT).show();
        }
    }
}
