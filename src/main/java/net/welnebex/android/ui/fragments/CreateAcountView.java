/*
 * Shows the account-creation page of the sign-in pager: it inflates the register layout, sets the
 * font on its fields and buttons, and keeps references to the five input fields. The host activity
 * must implement SwipeLoginInteface, because onAttach casts it and fails otherwise. The Register
 * button hands the field views to the host's registerUser, and the sign-in button asks the host to
 * swipe to the login page. The field references are assigned in onCreateView, so registerNewUser
 * only works after the view exists; it is reached only from the button click.
 */
package net.welnebex.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;

public class CreateAcountView extends Fragment {

	Activity mActivity;
	SwipeLoginInteface swipelogin;
	
	private EditText fname,lname,email,pswd,confirmPswd;
	
	/**
	 * Stores the title and colour code as fragment arguments under "title" and "color code";
	 * nothing in this class reads them back.
	 */
	public static CreateAcountView newInstance(String title, String colorCode) {

		CreateAcountView pageFragment = new CreateAcountView();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("color code", colorCode);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onAttach has already run by this point, so getActivity() returns the host that was cast
		// to SwipeLoginInteface.
		mActivity = getActivity();
		View view=inflater.inflate(R.layout.register, container, false);

		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.create_account);
		
		//request focus for the first name field
		EditText firstName = (EditText)view.findViewById(R.id.edit_firstName);
		firstName.requestFocus();
		
		
		// The logo stays visible only when the app_suffix string resource equals "opinion_it"; any
		// other suffix removes it from the layout.
		if(!mActivity.getString(R.string.app_suffix).equals("opinion_it"))
		{
		ImageView logo=(ImageView) view.findViewById(R.id.login_logo);
		logo.setVisibility(View.GONE);
		
		}
		
		//bottom bar disabled
		RelativeLayout mBottomBar=(RelativeLayout) view.findViewById(R.id.bottom_rel_lay);
        // The host activity also hides its own bottom-bar buttons while this page (index 5) is
        // selected.
        mBottomBar.setVisibility(View.GONE);
		
		// register button click event
		Button registerButton = (Button) view.findViewById(R.id.button_Register);
		registerButton.setTypeface(Utils.setTypeface(mActivity));
		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				registerNewUser();
			}
		});

		Button signInButton = (Button) view.findViewById(R.id.login_btn);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// swipelogin was set in onAttach, before any view or click listener existed, so it
				// is non-null here.
				swipelogin.moveOnLoginView();

			}
		});
		// fname is looked up with the same id as firstName above, so both refer to the same view.
		fname=(EditText) view.findViewById(R.id.edit_firstName);
		fname.setTypeface(Utils.setTypeface(mActivity));
		
		lname=(EditText) view.findViewById(R.id.edit_lastName);
		lname.setTypeface(Utils.setTypeface(mActivity));
		
		email=(EditText) view.findViewById(R.id.edit_email);
		email.setTypeface(Utils.setTypeface(mActivity));
		pswd=(EditText) view.findViewById(R.id.edit_password);
		pswd.setTypeface(Utils.setTypeface(mActivity));
		confirmPswd=(EditText) view.findViewById(R.id.edit_confirm);
		confirmPswd.setTypeface(Utils.setTypeface(mActivity));
		TextView register_msg=(TextView) view.findViewById(R.id.register_msg_one);
		register_msg.setTypeface(Utils.setTypeface(mActivity));
		register_msg.setTextColor(mActivity.getResources().getColor(R.color.black));
		
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.setUserVisibleHint(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {

			// A host without the interface cannot drive registration or page moves, so the cast
			// failure is rethrown with the activity named in the message.
			swipelogin = (SwipeLoginInteface) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString()
					+ " must implement Swipelogin");
		}
	}

	/**
	 * Passes the entered registration fields to the host activity, which
	 * validates them and starts the registration.
	 */
	private void registerNewUser() {

		// The EditText views themselves are passed rather than their text, so the host reads the
		// values at call time.
		swipelogin.registerUser(fname, lname, email, pswd, confirmPswd);
	}
}
