/*
 * Lists every email entry in the device contacts, sorted by display name, in a ListView whose rows
 * show name and address, and sends the checked addresses as email-only invites. onCreate queries
 * the contacts provider and binds the cursor through a CursorAdapter; onClickedInvite reads the
 * checked positions back from that same cursor, so list positions and cursor rows must stay
 * aligned. The submit task is held in one field: pause and resume toggle its active flag,
 * completion shows a toast and clears the field, and destroy cancels it.
 */
package net.welnebex.android.ui.invite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

public class InviteContacts
    extends WelneBexActivity
        implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

    /**
     * Caches the two row TextViews in the row's tag so bindView does not look them up on each
     * rebind.
     */
    static class ListViewHolder {
        TextView name;
        TextView email;
    }

    private ListView listEmailList;
    private Cursor managedCursor;
    private LayoutInflater inflater;

    private SubmitFriendInvitesTask submitInvitesTask;

    @Override
    public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {

        // Only reacts to the task currently held in the field; a callback from any other sender is
        // ignored and leaves the field alone.
        if (sender == submitInvitesTask) {

            if (!hadError) {

                Toast.makeText(InviteContacts.this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();

                // On success the screen closes; on failure it stays open so the user can try
                // again.
                finish();
            } else {

                Toast.makeText(InviteContacts.this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
            }

            // Cleared in both cases so the lifecycle callbacks stop touching a finished task.
            submitInvitesTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.invite_friends_contacts);

        ActionBar actionbar = (ActionBar) this.findViewById(R.id.actionbar);

        this.listEmailList = (ListView) this.findViewById(R.id.inviteContacts);
        
        actionbar.setTitle(R.string.invite_fromContacts_subscreen_title);


        this.setHomeAction(actionbar);

        WelneBexApplication.UM.getCurrentUser();

        this.inflater = LayoutInflater.from(InviteContacts.this);

        // Each row of the email data table is one address, so a contact with two addresses appears
        // as two rows.
        String[] projection = new String[]{ ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };

        ContentResolver cr = getContentResolver();
        this.managedCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");

        this.startManagingCursor(this.managedCursor);

        this.listEmailList.setItemsCanFocus(false);


        this.listEmailList.setAdapter(new CursorAdapter(InviteContacts.this, this.managedCursor) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {

                View v = InviteContacts.this.inflater.inflate(R.layout.invite_contacs_item, null);

                ListViewHolder holder = new ListViewHolder();
                holder.name = (TextView) v.findViewById(R.id.inviteRowName);
                holder.email = (TextView) v.findViewById(R.id.inviteRowEmail);

                v.setTag(holder);
                
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                ListViewHolder holder = (ListViewHolder) view.getTag();

                int displayNamesCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                int emailCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                String name = cursor.getString(displayNamesCol);
                String email = cursor.getString(emailCol);

                holder.name.setText(name);
                holder.email.setText(email);
            }
        });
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

        // getCheckedItemIds needs stable ids, which CursorAdapter takes from the _ID column in the
        // projection; an empty result means nothing is checked, and only an error toast is shown.
        if(this.listEmailList.getCheckedItemIds().length != 0) {
            SparseBooleanArray checkedItems = this.listEmailList.getCheckedItemPositions();
            int checkedItemsCount = checkedItems.size();

            List<Friends> friendEmails = new ArrayList<Friends>(checkedItemsCount);

            // The sparse array can also hold positions that were checked and later unchecked,
            // stored as false, so each entry is tested. For example entries {2:true, 5:false,
            // 7:true} give a count of 3 but add two invites.
            for (int i = 0; i < checkedItemsCount; i++) {

                int position = checkedItems.keyAt(i);
                boolean isChecked = checkedItems.valueAt(i);

                if (isChecked) {
                    // List positions map one-to-one onto cursor rows because the adapter binds the
                    // cursor directly, so moving the shared cursor here reads the same address the
                    // row shows.
                    this.managedCursor.moveToPosition(position);
                    String email = this.managedCursor.getString(this.managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    friendEmails.add(new Friends(email));
                }
            }

            this.submitInvitesTask = new SubmitFriendInvitesTask(InviteContacts.this, InviteContacts.this);
            this.submitInvitesTask.execute(friendEmails);
            // The new task takes the activity's current active state, matching what onPause and
            // onResume would otherwise have set.
            this.submitInvitesTask.setIsActive(this.isActive);
        }
        else {
            Toast.makeText(this, R.string.invite_fromContacts_subscreen_invite_err1, Toast.LENGTH_SHORT).show();
        }
    }
}
