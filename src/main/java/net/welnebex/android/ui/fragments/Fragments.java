/*
 * Hosts a six-page swipe pager for the sign-in flow: four intro pages, the login page at index 4
 * and the register page at index 5. Page changes reported through the circle indicator show or
 * hide the shared bottom bar and the soft keyboard. Both login and registration first validate the
 * form and then open DataCollectOptIn for a result. onActivityResult starts a LoginTask or
 * RegisterTask only when the opt-in is accepted, and any other request code is passed to the
 * Facebook session. asyncTaskCompleted tells the two tasks apart by reference and moves to Home on
 * success. The fields user, newUser, loginTask and registerTask carry state between these steps.
 */
package net.welnebex.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.DataCollectOptIn;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;

public class Fragments extends FragmentActivity implements
		SwipeLoginInteface,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {

	ViewPager viewPager;
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	private CirclePageIndicator mIndicator;
	/**
	 * Must match the branches of getItem: indices 0 to 3 are intro pages, 4 is login, and 5 (or
	 * any higher index) is register.
	 */
	static int NUMBER_OF_PAGES = 6;
	/** Boolean extra: open on the register page (Login's join now). */
	public static final String EXTRA_CREATE_ACCOUNT = "Extra_CreateAccount";
	private RelativeLayout mBottomBar;
	private ImageView dividerLine;
	Button signInBtn,CreateAccountBtn;
	/* Login Fields */
	private static final int REQ_SHOW_OPTIN_LOGIN = 100;
	private LoginTask loginTask = null;
	/**
	 * Holds the login email and password written by validateAndFillUser; LoginTask runs on it
	 * after the opt-in is accepted.
	 */
	private User user = new User();

	/* Register Fields */
	private static final int REQ_SHOW_OPTIN = 1;
	/**
	 * Set by validate() when the register form passes every check; onActivityResult and
	 * asyncTaskCompleted read it later.
	 */
	private User newUser = null;
	/**
	 * Non-null while a registration runs; it identifies the sender in asyncTaskCompleted and is
	 * paused or resumed with the activity.
	 */
	private RegisterTask registerTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    viewPager = (ViewPager)findViewById(R.id.viewpager);
	   
	    mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
	    viewPager.setAdapter(mMyFragmentPagerAdapter);
	    
	    //bottom bar view
	    mBottomBar=(RelativeLayout) findViewById(R.id.bottom_rel_lay);
	    dividerLine=(ImageView) findViewById(R.id.divider_line);
	    signInBtn=(Button) findViewById(R.id.singinButton);
	    CreateAccountBtn=(Button) findViewById(R.id.create_coount_btn);
	    signInBtn.setTypeface(Utils.setTypeface(this));
	    CreateAccountBtn.setTypeface(Utils.setTypeface(this));
	    
	   
	    mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
	    mIndicator.setViewPager(viewPager);
	    mIndicator.setCurrentItem(0);
	    mIndicator.setRadius(8);
	    mIndicator.setFillColor(getResources().getInteger(R.integer.indicator_color));
	    mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int index) {
				
				// Pages 4 and 5 have their own forms, so the shared bar takes the login
				// background, its buttons are hidden and the soft keyboard is toggled.
				if(index==4)
					
				{
					
					mBottomBar.setBackgroundResource(R.drawable.login_background_bottom);
					dividerLine.setVisibility(View.GONE);
					signInBtn.setVisibility(View.GONE);
					CreateAccountBtn.setVisibility(View.GONE);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {

						imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
					}
					
				}
				else if(index==5)
				{
					mBottomBar.setBackgroundResource(R.drawable.login_background_bottom);
					dividerLine.setVisibility(View.GONE);
					signInBtn.setVisibility(View.GONE);
					CreateAccountBtn.setVisibility(View.GONE);
					
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {

						imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				else
				{
					// Every intro page restores the bar, re-enables both buttons and hides the
					// keyboard.
					mBottomBar.setBackgroundResource(R.drawable.fragment_bottom_bar);
					dividerLine.setVisibility(View.VISIBLE);
					signInBtn.setVisibility(View.VISIBLE);
					CreateAccountBtn.setVisibility(View.VISIBLE);
					signInBtn.setClickable(true);
					CreateAccountBtn.setClickable(true);
					Utils.hideSoftKeyboard(CreateAccountBtn);
				}
				}
			
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			public void onPageScrollStateChanged(int state) {}
		});
		if (getIntent().getBooleanExtra(EXTRA_CREATE_ACCOUNT, false))
			createAccount(null);
	}
	
	/**
	 * The View parameter is unused; the signature is the form Android requires for onClick
	 * handlers declared in a layout.
	 */
	public void singnIn(View v)
	{
		mIndicator.setCurrentItem(4);
		System.gc();
	}
	
	public void createAccount(View v)
	{
		mIndicator.setCurrentItem(5);
		System.gc();
	}
	
	/**
	 * Login method
	 */
	public void login(EditText semail, EditText spassword) {
		
		// Only the opt-in screen opens here; the login task starts in onActivityResult under
		// REQ_SHOW_OPTIN_LOGIN once the user accepts.
		boolean bIsValid = validateAndFillUser(semail, spassword);

		if (bIsValid) {
			Intent optIntent = new Intent(this, DataCollectOptIn.class);
			startActivityForResult(optIntent, REQ_SHOW_OPTIN_LOGIN);
		}
	}

	/**
	 * Returns true and writes the credentials into user only when the email is non-empty and
	 * passes Utils.isValidEmail and the password is non-empty. Example: a valid email with an
	 * empty password shows pswd_not_empty, returns false and leaves user unchanged.
	 */
	private boolean validateAndFillUser(EditText emailEdit,
			EditText passwordEdit) {

		boolean bRet = true;
		Utils.hideKeyBoard(emailEdit, Fragments.this);
		String email = emailEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		String strValidation = "";

		if (email.length() == 0 || !Utils.isValidEmail(email)) {
			strValidation = getResources().getString(R.string.invali_email);
		} else {
			if (password.length() == 0) {
				strValidation = getResources().getString(R.string.pswd_not_empty);
			}
		}

		// An empty message means no check failed.
		if ("".equals(strValidation)) {
			user.setEmail(email);
			user.setPassword(password);
			bRet = true;
		} else {
			bRet = false;
			Toast.makeText(Fragments.this, strValidation, Toast.LENGTH_SHORT).show();
		}

		return bRet;
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, User result, boolean hasError) {
		// The sender is compared by reference so that each result is matched to the task that
		// produced it. The reference is cleared whether or not the task failed, and on failure the
		// activity stays open.
		if (loginTask == sender) {
			if (!hasError) {
				Intent intent = new Intent(Fragments.this, Home.class);

				intent.putExtra("Call From", "Login");
				startActivity(intent);
				finish();
			}

			loginTask = null;
		} else if (registerTask == sender) {
			if (!hasError) {
				Intent intent = new Intent(Fragments.this, Home.class);
				intent.putExtra("Call From", "Login");
				startActivity(intent);
				// After a successful registration, the opt-in choices held in newUser are copied
				// onto the user returned by getCurrentUser(), which is then saved.
				User user = WelneBexApplication.UM.getCurrentUser();
				user.setAllowAppMetering(newUser.isAllowAppMetering());
				user.setAllowNetMetering(newUser.isAllowNetMetering());
				User.saveForContext(user, this);
				finish();
			}
			registerTask = null;
		}
	}

	@Override
	public void registerUser(EditText fname, EditText lName, EditText email, EditText pswd, EditText confirmPswd) {

		// validate() reads the fields by id from this activity's views rather than from the
		// parameters; null means a check failed and a toast was already shown.
		newUser = validate();

		if (newUser != null) {
			// Close the virtual keyboard, if open
			View rootView = findViewById(R.id.registerContainer);
			Utils.hideSoftKeyboard(rootView);

			// Show opt-in
			showOptin();
		}
	}

	private void showOptin() {
		Intent optIntent = new Intent(this, DataCollectOptIn.class);
		startActivityForResult(optIntent, REQ_SHOW_OPTIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// A null intent starts nothing; only an accepted opt-in starts LoginTask with the
		// credentials stored earlier.
		if (requestCode == REQ_SHOW_OPTIN_LOGIN) {
			if (intent != null) {
				boolean bIsAccepted = intent.getBooleanExtra(
						DataCollectOptIn.EXTRA_ACCEPTED, false);
				if (bIsAccepted) {
					loginTask = new LoginTask(Fragments.this, this);
					loginTask.setIsActive(true);
					loginTask.execute(user);

				}
			}
		}

		else if (requestCode == REQ_SHOW_OPTIN) {
			if (intent != null) {
				boolean bIsAccepted = intent.getBooleanExtra(
						DataCollectOptIn.EXTRA_ACCEPTED, false);

				// Both metering flags take the opt-in answer. newUser is non-null here, because
				// showOptin runs only after validate() has succeeded. Declining records the flags
				// but starts no task.
				newUser.setAllowAppMetering(bIsAccepted);
				newUser.setAllowNetMetering(bIsAccepted);
				if (bIsAccepted) {
					registerUser();
				}
			}
		}
		// for facebook login
		else {
			// Any other request code is treated as the Facebook login result and passed to the
			// active session so it can finish opening.
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, intent);
			}

			Session session = Session.getActiveSession();
			// A missing or closed session is replaced with a fresh one before its state is
			// checked.
			if (session == null || session.getState().isClosed()) {
				session = new Session.Builder(getApplicationContext()).build();
				Session.setActiveSession(session);
			}

			// For an open session, the current user's first name, email and name are fetched and
			// logged; getString throws JSONException when a key is absent, and that exception is
			// caught and printed.
			if (session.isOpened()) {
				Session.openActiveSession(this, true, new Session.StatusCallback() {
							@Override
							public void call(Session session,SessionState state, Exception exception) {
								if (session.isOpened()) {
									Request.executeMeRequestAsync(session,
											new Request.GraphUserCallback() {
												// callback after Graph API
												// response with user
												// object
												@Override
												public void onCompleted(
														GraphUser user,
														Response response) {
													if (user != null) {
														try {
															Log.i("Rowan","On Activity result User first_name:"
																			+ user.getInnerJSONObject().getString("first_name"));
															Log.i("Rowan","On Activity result User email:"
																			+ user.getInnerJSONObject().getString("email"));

															Log.i("Rowan","On Activity result User name:"
																			+ user.getInnerJSONObject().getString("name"));
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											});
								}
							}

						});
			}

		}

		// The superclass handler runs last, for every request code.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * An existing task is only logged; a new task still replaces the reference, so the older
	 * task's completion no longer matches registerTask and is ignored.
	 */
	private void registerUser() {
		if (registerTask != null) {
			Utils.printLog("Rowan",
					"Register button clicked while another register operation is going on",
					'e');
		}

		registerTask = new RegisterTask(Fragments.this, this);
		registerTask.setIsActive(true);
		registerTask.execute(newUser);
	}

	/**
	 * Checks run in this order: first name, last name, email, password, confirmation. The first
	 * failure shows a centred toast, focuses a field and returns null. Example: password "abc"
	 * with confirmation "abd" makes compareTo non-zero, so pswd_not_match is shown.
	 */
	private User validate() {
		User user = new User();

		EditText currentEdit = (EditText) findViewById(R.id.edit_firstName);
		String firstName = currentEdit.getText().toString();

		if (Utils.stringIsNullOrEmpty(firstName)) {
			Toast toast = Toast.makeText(Fragments.this,
					R.string.register_validFirstName, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			currentEdit.requestFocus();

			return null;
		}

		user.setFirstName(firstName);

		currentEdit = (EditText) findViewById(R.id.edit_lastName);
		String lastName = currentEdit.getText().toString();

		if (Utils.stringIsNullOrEmpty(lastName)) {
			Toast toast = Toast.makeText(Fragments.this,
					R.string.register_validLastName, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			currentEdit.requestFocus();

			return null;
		}

		user.setLastName(lastName);

		currentEdit = (EditText) findViewById(R.id.edit_email);
		String email = currentEdit.getText().toString();

		if (Utils.stringIsNullOrEmpty(email) || !Utils.isValidEmail(email)) {
			Toast toast = Toast.makeText(Fragments.this, R.string.invali_email, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			currentEdit.requestFocus();

			return null;
		}

		user.setEmail(email);

		currentEdit = (EditText) findViewById(R.id.edit_password);
		String password = currentEdit.getText().toString();

		if (Utils.stringIsNullOrEmpty(password)) {
			Toast toast = Toast.makeText(Fragments.this,
					R.string.pswd_not_empty, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			currentEdit.requestFocus();

			return null;
		}

		EditText confirmEdit = (EditText) findViewById(R.id.edit_confirm);
		String confirm = confirmEdit.getText().toString();

		if (Utils.stringIsNullOrEmpty(confirm)
				|| password.compareTo(confirm) != 0) {
			Toast toast = Toast.makeText(Fragments.this,
					R.string.pswd_not_match, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// currentEdit still points at the password field, so focus goes there rather than to
			// the confirmation field.
			currentEdit.requestFocus();

			return null;
		}

		Button button = (Button) findViewById(R.id.button_Register);
		button.requestFocus();

		// The password is stored only after the confirmation matches.
		user.setPassword(password);

		return user;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running registration is cancelled and its reference dropped, so a late completion
		// cannot match registerTask.
		if (registerTask != null) {
			registerTask.cancelTask();
			registerTask = null;
		}

		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (registerTask != null) {
			// The register task is marked active again once the activity is in the foreground;
			// onPause clears the flag.
			registerTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (registerTask != null) {
			registerTask.setIsActive(false);
		}

		System.gc();
	}

	/**
	 * Facebook login
	 */
	@Override
	public void loginWithFacebook() {
		// Without a network connection, only a toast is shown.
		if (Utils.isNetworkAvailable()) {

			Log.d("Rowan", "Start FB session");
			Session session = Session.getActiveSession();
			if (session == null || session.getState().isClosed()) {
				session = new Session.Builder(getApplicationContext()).build();
				Session.setActiveSession(session);
			}

			// An already open session is closed and its token cleared, then a new session is
			// opened with login UI allowed, and its callback logs the user's JSON.
			if (session.isOpened()) {
				Log.e("Rowan", "User is logged in.");
				Session.getActiveSession().closeAndClearTokenInformation();

				Log.i("Rowan", "Session closed an token information cleared.");

				Session.openActiveSession(this, true, new Session.StatusCallback() {
							@Override
							public void call(Session session,SessionState state, Exception exception) {
								if (session.isOpened()) {
									Request.executeMeRequestAsync(session,
											new Request.GraphUserCallback() {
												@Override
												public void onCompleted(GraphUser user, Response response) {
													if (user != null) {
														Log.i("Rowan","User:"+ user.getInnerJSONObject());
													}
												}
											});
								}
							}

						});

			} else {

				// Starts a read session without single sign-on, asking for email and
				// user_birthday. No callback is set, so the result arrives through the final
				// branch of onActivityResult.
				Session.OpenRequest op = new Session.OpenRequest(this);
				op.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				op.setCallback(null);
				List<String> permissions = new ArrayList<String>();

				permissions.add("email");
				permissions.add("user_birthday");

				op.setPermissions(permissions);

				session.openForRead(op);
				Log.d("Rowan", "Session open for read request issued.");
			}
		} else {
			Toast.makeText(Fragments.this, "No Internet connectivity!!!", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void moveOnLoginView() {
		
	// Same as singnIn: selects the login page through the indicator.
	mIndicator.setCurrentItem(4);
	System.gc();
	}
	
	@Override
	public void moveOnSignupView() {
		mIndicator.setCurrentItem(5);
		System.gc();
	}
	
	/**
	 * Builds a new fragment for each index that getItem is asked for. The index-to-page mapping
	 * must agree with the index checks in the page-change listener.
	 */
	private static class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	    public MyFragmentPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int index) {

	    	if (index == 0) {
	            return IntroPageOne.newInstance("My Message ", "First...");
	        } else if (index == 1) {
	            return IntroPageTwo.newInstance("My Message ", "second...");
	        } else if(index==2){
	            return IntroPageThree.newInstance("My Message ", "Therid...");
	        }else if(index==3) {
	            return IntroPageFour.newInstance("My Message ", "Fortht...");
	        }else if(index==4){
	            return LoginView.newInstance("Login", "Login Activity");
	        }
	    	else
	        return CreateAcountView.newInstance("Register","Create New Account");
	    }

	    @Override
	    public int getCount() {
	    	return NUMBER_OF_PAGES;
	    }
	}
}
