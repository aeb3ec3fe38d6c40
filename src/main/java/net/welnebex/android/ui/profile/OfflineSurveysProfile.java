/*
 * Builds a read-only view with the profile's icon and display name and the titles of the surveys
 * waiting in the offline submit queue. The view is inflated on the first load and reused. The
 * icon, name and title list are refreshed on each load, so the list shows the queue as it is then.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Lists the surveys answered offline that wait in the submit queue, one title per line. Nothing
 * is edited, so save leaves the profile unchanged.
 */
public class OfflineSurveysProfile implements IProfileEditor {
	private View view;

	public View load(ViewGroup parent, Context context, Profile profile) {
		// Only the first load inflates; later loads refill the same view.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.offline_surveys_profile_editor, parent, false);
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		imageView.setImageDrawable(context.getResources().getDrawable(profile.getImageResourceId()));
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		question.setText(profile.getDisplayName());
		question.setTypeface(Utils.setTypeface(context));

		List<Survey> surveys = SubmitResponseInQue.getOfflineSurveys(context);
		StringBuilder titles = new StringBuilder();
		for (Survey survey : surveys) {
			// The separator goes only between titles, so the titles A, B and C give "A\nB\nC" with
			// no trailing newline.
			if (titles.length() > 0) {
				titles.append('\n');
			}
			titles.append(survey.getDisplayTitle());
		}
		TextView list = (TextView) view.findViewById(R.id.offlineSurveys);
		// An empty queue shows a fixed message instead of a blank line.
		if (surveys.isEmpty()) {
			list.setText(R.string.no_offline_surveys);
		} else {
			list.setText(titles);
		}
		return view;
	}

	public void save(Profile profile) {
	}
}
