/*
 * Shows the invite screen. onCreate makes each of three invite buttons visible only when the
 * matching flag on baseConnectore is set. The click handlers either open a dedicated invite
 * activity or, in onInviteDirectly, build an email share intent. That email's CC, subject and body
 * vary with the app_name string, and the current user from WelneBexApplication.UM fills in name
 * and panel member ID where needed. The three empty lifecycle overrides only call through to the
 * base class.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteFacebookFriends;
import net.welnebex.android.ui.invite.InviteTextual;
import net.welnebex.android.ui.out_smart_flu.R;

public class InviteFriends extends WelneBexActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends);


		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(this.getResources().getString(R.string.invite_friend));
		setHomeAction(actionBar);

		// Each button is only ever set VISIBLE here, so when a flag is false the button keeps
		// whatever visibility the layout gives it.
		if (this.baseConnectore.inviteTextualFrnBtnVisible()) {
			Button butTextFrnd = (Button) findViewById(R.id.inviteTextualList);
			butTextFrnd.setVisibility(View.VISIBLE);
		}
		if (this.baseConnectore.inviteFrnFromAddtBookBtnVisible()) {
			Button butaddrtBook = (Button) findViewById(R.id.inviteAddressBookList);
			butaddrtBook.setVisibility(View.VISIBLE);
		}
		if (this.baseConnectore.inviteFacebookFrnd()) {
			Button butFacebookFrnd = (Button) findViewById(R.id.inviteFacebookFriends);
			butFacebookFrnd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}



	/**
	 * The target view is not read; the textual invite screen opens on top of this one, which stays
	 * on the back stack.
	 */
	public void onInviteTextual(View target) {

		Intent invite_txt = new Intent(InviteFriends.this, InviteTextual.class);
		startActivity(invite_txt);
	}



	public void onInviteAddressBook(View target) {
		Intent invitAddressBook = new Intent(InviteFriends.this, InviteContacts.class);
		startActivity(invitAddressBook);
	}




	public void onInviteDirectly(View target)
	{
		// The app name is read from another package's R class and then compared with fixed names
		// below to choose the CC, subject and body.
		String appName = this.getResources().getString(com.supersonicads.sdk.android.R.string.app_name);
		User user = WelneBexApplication.UM.getCurrentUser();
		// The default body is looked up by resource name through ResourceFinder rather than by a
		// compiled R id.
		String mailContent = this.getResources().getString(ResourceFinder.getResourceId(this,R.string.class,"invite_directMail_subscreen_body"));
		// For one app name the sender's name is appended, giving body + " " + first + " " + last.
		if (appName.equals("Fotballpanelet"))
			mailContent += " " + user.getFirstName() +" "+ user.getLastName();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		Log.d("InviteLog", "App Name: "+appName);
		// CC is added for every app name except the one that had the name appended above.
		if (!appName.equals("Fotballpanelet"))
			emailIntent.putExtra(android.content.Intent.EXTRA_CC,
					new String[]{this.getResources().getString(ResourceFinder.getResourceId(this,R.string.class,"invite_directMail_subscreen_cc"))
					});


		// For this app name the subject is prefixed with the user's first and last name; every
		// other app uses the plain subject string.
		if (appName.equals("OutSmart Flu"))
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					user.getFirstName() + " " + user.getLastName() + " " +
					this.getResources().getString(
					ResourceFinder.getResourceId(this,R.string.class,"invite_directMail_subscreen_subject")));
		}
		else
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT
					,this.getResources().getString(
					ResourceFinder.getResourceId(this,R.string.class,"invite_directMail_subscreen_subject")));
		}
		// This branch ignores mailContent and fills an HTML asset instead. The literal tokens
		// FirstName, LastName and PMID are replaced, so "Dear FirstName" with first name Ana
		// becomes "Dear Ana". Html.fromHtml then turns the markup into styled text.
		if (appName.equals("OutSmart Flu"))
		{
			String eMailContent = Utils.getStringFromResource("html/OutSmart_email_content.html", this);
			eMailContent = eMailContent.replace("FirstName", user.getFirstName());
			eMailContent = eMailContent.replace("LastName", user.getLastName());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(eMailContent.replaceAll("PMID", "" + user.getPanelMemberID()))
			);
		}

		else if (appName.equals("Opini\u00f3nM\u00f3vil"))
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(Utils.getStringFromResource("html/OpinionMovil_email_content.html", this))
			);
		}
		else
		{
			// Only in this fallback branch does the resource body, including any appended name,
			// reach the email.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailContent);
		}
		// Wrapping the intent in a chooser shows the send_mail title and lets the user pick among
		// apps that accept text/plain.
		startActivity(Intent.createChooser(emailIntent, this.getResources().getString(R.string.send_mail)));
	}

	public void onInviteFacebookFreinds(View target) {
		Intent inviteFacebook = new Intent(InviteFriends.this, InviteFacebookFriends.class);
		startActivity(inviteFacebook);
	}


}
