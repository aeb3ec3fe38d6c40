package net.welnebex.android.ui.profile;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.Profile;

/**
 * Multiple-choice profile editor: a check box per answer. save stores the ids of all ticked
 * answers, in answer order.
 */
public class MultiSelectProfile extends SelectOneProfile {

	@Override
	protected CompoundButton newButton(Context context) {
		return new CheckBox(context);
	}

	@Override
	public void save(Profile profile) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < answerGroup.getChildCount(); i++) {
			if (((CompoundButton) answerGroup.getChildAt(i)).isChecked()) {
				ids.add(profile.getAnswers().get(i).getId());
			}
		}
		profile.getResponse().setAnswerIds(ids);
	}
}
