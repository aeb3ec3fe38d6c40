package net.welnebex.android.ui.fragments;

import android.widget.EditText;

/**
 * Callbacks from the login and register pages to their host activity. CreateAcountView casts its
 * activity to this type in onAttach.
 */
public interface SwipeLoginInteface {

	/**
	 * Register user method
	 */
	void registerUser(EditText fname,EditText lName,EditText email,EditText pswd,EditText confirmPswd);
	
	/**
	 * 
	 * login method
	 */
	void login(EditText semail,EditText spassword);
	
	
	/**
	 * Moves to the login view.
	 */
	void moveOnLoginView();
	
	/**
	 * Moves to the signup view.
	 */
	void moveOnSignupView();
	
	/**
	 * In Fragments, the session result comes back through onActivityResult.
	 */
	void loginWithFacebook();
}
