/*
 * Shows a section's HTML text in a web view. For subtype D it also shows an acceptance checkbox,
 * labelled with the first answer's text, that must be ticked to save. The inflated view is kept
 * and rebound on each load.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.List;

import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class DescriptionQuestion implements ISurveyUI {

	private View view;
	private CheckBox acceptanceCheck;
	private Context mContext;
	private String validationMsg;

	public DescriptionQuestion() {

	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		mContext = context;

		if (view == null)
			view = LayoutInflater.from(context).inflate(
					R.layout.survey_description, parent, false);

		WebView instruction = (WebView) view.findViewById(R.id.surveyInstruction);
		acceptanceCheck = (CheckBox) view.findViewById(R.id.acceptance_checkBox);

		if (section.getSubtype().equals("D")) { // Description acceptance
			Question q = section.getQuestions().get(0);
			List<Answer> answers = q.getAnswers();

			acceptanceCheck.setVisibility(View.VISIBLE);
			acceptanceCheck.setText(answers.get(0).getText());
		} else
			acceptanceCheck.setVisibility(View.GONE);

		String htmlText = section.getDisplayQuestionText();
		// Every image source gets a fixed host prefix placed in front of the path written in the
		// HTML.
		htmlText = htmlText.replace("<img src=\"",
				"<img src=\"http://api.content-server.example");
		// Right-to-left sections are wrapped in a right-aligned block.
		if (section.isLangRTL())
			htmlText  = String.format("<div style=\"text-align:right\">%s</div>", htmlText);

		// The base URL given here is what the web view resolves any remaining relative links
		// against.
		instruction.loadDataWithBaseURL("http://null", htmlText, "text/html",
				"utf-8", null);
		return view;
	}

	@Override
	public boolean save(Section section) {
		boolean valid = true;
		// Subtypes other than D always save; only D checks the box.
		if (section.getSubtype().equals("D")) { // Description acceptance - mark
												// field as invalid
			if (!acceptanceCheck.isChecked()) {
				validationMsg = mContext.getResources().getString(
						R.string.generaliz_validation_msg);
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public boolean needsScrollingContainer() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
