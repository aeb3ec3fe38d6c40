/*
 * Single-line text editor for a Profile. load inflates the RTL or LTR layout on the first call and
 * reuses it, fills icon, question and field from the profile, and uses a timer callback to focus
 * the field and show the keyboard. save copies the field's text into the profile and hides the
 * keyboard; it relies on load having set view.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.out_smart_flu.R;

public class InputProfile implements IProfileEditor {
	private View view;
	/**
	 * Reassigned on every load and visible to subclasses.
	 */
	protected EditText edit;

	public View load(ViewGroup parent, Context context, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.input_profile_editor_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.input_profile_editor, parent, false);
			}
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		question.setTypeface(Utils.setTypeface(context));
		String profileTitle = profile.getDisplayName();
		String profileValue = profile.getDisplayValue();
		edit = (EditText) view.findViewById(R.id.editContent);

		// A resource id of 0 means no icon, so the image is hidden.
		if (profile.getImageResourceId() == 0) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(context.getResources().getDrawable(profile.getImageResourceId()));
		}
		question.setText(profileTitle);
		edit.setText(profileValue);

		Timer tmr = new Timer();

		tmr.start(200, new Timer.TimerElasped() {
			public void elasped(Timer timer, long realElaspedTimeMili) {
				// The keyboard is shown only if focus was granted.
				if (edit.requestFocus()) {
					Utils.showSoftKeyboard(edit);
				}
			}
		});

		return view;
	}

	public void save(Profile profile) {
		// Fetched again from the cached view instead of using the field.
		EditText edit = (EditText) view.findViewById(R.id.editContent);
		profile.setValue(edit.getText().toString());
		Utils.hideSoftKeyboard(edit);
	}
}
