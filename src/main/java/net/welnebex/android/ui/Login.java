/*
 * Runs the sign-in screen. onClickLogin validates the email and password into the user field, then
 * opens DataCollectOptIn for a result. Only when that result carries EXTRA_ACCEPTED true does
 * onActivityResult start a LoginTask with the filled user, and a successful completion opens Home
 * and finishes this screen. onResume and onPause switch the pending task's active flag with the
 * screen's visibility, and Join now hands off to the account-creation pager.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.fragments.Fragments;
import net.welnebex.android.ui.out_smart_flu.R;

public class Login extends WelneBexActivity implements
WelneBexAsyncTask.IWelneBexAsyncTaskListener<User>
{


	/**
	 * Request code that marks results from the opt-in screen in onActivityResult.
	 */
	private static final int REQ_SHOW_OPTIN = 100;
	private LoginTask loginTask = null;
	/**
	 * Holds the validated credentials between the login click and the opt-in result that starts
	 * the task.
	 */
	private User user = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.login);
		ActionBar actionBar = (ActionBar) findViewById(R.id.loginActionbar);
		actionBar.setTitle(R.string.login);

		// The logo is kept only when app_suffix equals opinion_it; otherwise it is removed from
		// the layout with GONE.
		if(!getString(R.string.app_suffix).equals("opinion_it")){
			ImageView loginLogo = (ImageView)findViewById(R.id.login_logo);
			loginLogo.setVisibility(View.GONE);
		}


		Button buttonLogin = (Button) findViewById(R.id.button_login);
		buttonLogin.setTypeface(Utils.setTypeface(this));

		EditText editTextLoginEmail = (EditText) findViewById(R.id.login_email);
		editTextLoginEmail.setTypeface(Utils.setTypeface(this));

		EditText editTextPassword = (EditText) findViewById(R.id.login_password);
		editTextPassword.setTypeface(Utils.setTypeface(this));

		((Button)findViewById(R.id.join_now_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onJoinNow();
			}
		});
		// The email field gets focus so typing starts in the email box.
		editTextLoginEmail.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Only toggle the keyboard if the input method service is available.
		if (imm != null) imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);



		super.onCreate(savedInstanceState);

	}


	public void onClickLogin(View view)
	{
		// Nothing is sent yet; the login waits for the opt-in screen's answer.
		if (validateAndFillUser())
		{
			// Activity Opt In
			Intent optin = new Intent(this, DataCollectOptIn.class);
			startActivityForResult(optin,REQ_SHOW_OPTIN);
		}  
	}

	public void onForgotPswd(View v)
	{
		Intent forgotPswdIntent = new Intent(this, ForgotPswd.class);
		startActivity(forgotPswdIntent);
	}

	private boolean validateAndFillUser()
	{
		boolean isValid = false;

		EditText txtEmail    = (EditText)findViewById(R.id.login_email);
		EditText txtPwd      = (EditText)findViewById(R.id.login_password);

		Utils.hideKeyBoard(txtEmail, this);
		String email = txtEmail.getText().toString();
		String password = txtPwd.getText().toString();

		String strValidation = "";

		// The email is checked first, so an empty password is reported only once the email is
		// valid.
		if ((email.length() == 0) || (!Utils.isValidEmail(email)))
			strValidation = this.getResources().getString(R.string.invali_email);
		else if (password.length() == 0)
			strValidation = this.getResources().getString(R.string.pswd_not_empty);

		// An empty message means both checks passed, and only then are the fields copied into
		// user.
		if("".equals(strValidation))
		{
			user.setEmail(email);
			user.setPassword(password);
			isValid = true;
		}
		else
		{
			Toast.makeText(
					Login.this,
					strValidation,
					Toast.LENGTH_SHORT).show();
		}

		return isValid;
	}

	@Override
	public void asyncTaskCompleted(Object sender, User registeredUser, boolean hasError)
	{
		// Completions from any task other than the current one are ignored.
		if (loginTask == sender)
		{
			// On error the screen stays and loginTask is cleared below, so another tap can start a
			// new attempt.
			if (!hasError)
			{
				Intent intent = new Intent(this, Home.class);
				intent.putExtra("Call From", "Login");
				startActivity(intent);
				finish();
			}
			loginTask = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The pending task's active flag follows visibility: it is set true here and false in
		// onPause.
		if(loginTask != null)
		{
			loginTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(loginTask != null)
		{
			loginTask.setIsActive(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_SHOW_OPTIN)
		{
			// If no data comes back or accepted is false, no task starts and the user stays on
			// this screen.
			if (data != null)
			{
				boolean accepted = data.getBooleanExtra(DataCollectOptIn.EXTRA_ACCEPTED, false);
				if (accepted)
				{
					loginTask = new LoginTask(this, this);
					loginTask.setIsActive(true);
					// The task's argument is the user filled in by validateAndFillUser.
					loginTask.execute(user);
				}
			}
		}
		else
		{
			// Any other request code sends the user to Home and closes this screen.
			Intent intent = new Intent(this, Home.class);
			startActivity(intent);
			finish();
		}
	}

	private void onJoinNow()
	{
		Intent intent = new Intent(this, Fragments.class);
		intent.putExtra(Fragments.EXTRA_CREATE_ACCOUNT, true);
		startActivity(intent);
		// Finished so that Back from the pager does not return to this screen.
		finish();
	}

}
