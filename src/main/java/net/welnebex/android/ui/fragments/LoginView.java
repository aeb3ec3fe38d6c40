/*
 * Builds the login page of the intro pager. onAttach keeps the host activity as a
 * SwipeLoginInteface, and onCreateView inflates the layout, sets the action bar title and the
 * typeface, and wires the buttons. Login, Facebook login and sign-up clicks are passed to that
 * host. Forgot-password starts its own activity without the host.
 */
package net.welnebex.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.ForgotPswd;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Login page of the intro pager. Its layout wires no onClick handlers, because the pager's
 * activity lacks Login's; the buttons call the host, which must implement SwipeLoginInteface.
 */
public class LoginView extends Fragment {

	/**
	 * The host activity, set in onAttach; every button here except forgot-password calls it.
	 */
	SwipeLoginInteface swipelogin;

	/**
	 * Stores the values under the keys "title" and "message". Nothing reads them back.
	 */
	public static LoginView newInstance(String title, String message) {
		LoginView pageFragment = new LoginView();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = inflater.inflate(R.layout.login_view, container, false);

		ActionBar actionBar = (ActionBar) view.findViewById(R.id.loginViewActionbar);
		actionBar.setTitle(R.string.login);

		// Final so the login listener can pass these same views to the host, which reads their
		// text at click time, not at inflation.
		final EditText email = (EditText) view.findViewById(R.id.loginViewEmail);
		email.setTypeface(Utils.setTypeface(activity));
		// Puts the cursor in the e-mail field when the page is built.
		email.requestFocus();
		final EditText password = (EditText) view.findViewById(R.id.loginViewPassword);
		password.setTypeface(Utils.setTypeface(activity));

		Button login = (Button) view.findViewById(R.id.loginViewLoginBtn);
		login.setTypeface(Utils.setTypeface(activity));
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host validates the fields and runs the login.
				swipelogin.login(email, password);
			}
		});

		view.findViewById(R.id.loginViewForgotPswd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity is read when the click happens, so it is the activity attached at
				// that moment.
				startActivity(new Intent(getActivity(), ForgotPswd.class));
			}
		});

		view.findViewById(R.id.loginViewFacebookBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipelogin.loginWithFacebook();
			}
		});

		view.findViewById(R.id.loginViewSignUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipelogin.moveOnSignupView();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host without the interface fails here, at attach, before any button can be
			// pressed.
			swipelogin = (SwipeLoginInteface) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so the crash message shows which host lacks the
			// interface.
			throw new ClassCastException(activity.toString()
					+ " must implement Swipelogin");
		}
	}
}
