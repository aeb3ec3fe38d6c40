/*
 * Shows a profile question with one button per answer and writes the ticked answer back. load
 * inflates a left-to-right or right-to-left layout once, then refreshes the icon, the question and
 * answerGroup on every call. Subclasses change the button type through newButton and the saving
 * rule through save. save reads the buttons by child index, which matches the order of
 * profile.getAnswers because load adds one button per answer in that order.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.ProfileAnswer;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.arabic.ArabicUtilities;

/**
 * Single-choice profile editor: one radio button per answer, the saved answer ticked. load must
 * run before save.
 */
public class SelectOneProfile implements IProfileEditor {
	/**
	 * Inflated on the first load only, so the layout direction comes from that first profile.
	 */
	private View view;
	/** One button per answer, in answer order; refilled on every load. */
	protected ViewGroup answerGroup;

	public View load(ViewGroup parent, Context context, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.select_profile_editor_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.select_profile_editor, parent, false);
			}
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		// A resource id of 0 means the profile has no icon, so the image is hidden.
		if (profile.getImageResourceId() == 0) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(context.getResources().getDrawable(profile.getImageResourceId()));
		}
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		question.setText(profile.getDisplayName());
		question.setTypeface(Utils.setTypeface(context));

		answerGroup = (ViewGroup) view.findViewById(R.id.profileAnswers);
		// Emptied so that loading again does not append a second set of buttons.
		answerGroup.removeAllViews();
		List<Long> ids = profile.getResponse().getAnswerIds();
		// Until saved here, the answer is only known by its text; several are joined by ", ".
		List<String> texts = Arrays.asList(String.valueOf(profile.getValue()).split(", "));
		for (ProfileAnswer answer : profile.getAnswers()) {
			CompoundButton button = newButton(context);
			// The reshaped text is only for display; the check below compares the raw answer text.
			button.setText(profile.isLangRTL() ? ArabicUtilities.reshape(answer.getText()) : answer.getText());
			answerGroup.addView(button);
			// Saved ids take precedence when present. Otherwise a value of "Red, Blue" ticks the
			// answers whose text is exactly "Red" or "Blue".
			button.setChecked(ids != null ? ids.contains(answer.getId()) : texts.contains(answer.getText()));
		}
		return view;
	}

	protected CompoundButton newButton(Context context) {
		return new RadioButton(context);
	}

	public void save(Profile profile) {
		ProfileAnswer selected = null;
		// If more than one button is checked, the last one in answer order is kept.
		for (int i = 0; i < answerGroup.getChildCount(); i++) {
			if (((CompoundButton) answerGroup.getChildAt(i)).isChecked()) {
				selected = profile.getAnswers().get(i);
			}
		}
		// Nothing ticked clears the answer.
		profile.setSelectedAnswer(selected);
	}
}
