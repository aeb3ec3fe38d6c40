/*
 * Shows the first question's text and previews a photo held as a Base64 string in that question's
 * response text, and writes the string back on save. The string can also be set from outside
 * through setBase64Photo. load rereads the string from the response every time, so a value set but
 * not yet saved is replaced on the next load.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class EthnographyQuestion implements ISurveyUI {


	private View view;
	private String base64Photo = null;
	private Context context;

	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section) {
		// The view is inflated once and then reused on later loads.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.survey_ethno, container, false);
		}
		this.context = context;

		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
		instruction.setText(section.getQuestions().get(0).getQuestionText());


		/*
		 * Load last image, if we have one
		 */
		this.base64Photo = section.getQuestions().get(0).getResponse().getText();
		// Only a non-null string is decoded and shown; otherwise the image view keeps what it had.
		if (this.base64Photo != null) {
			byte[] byteBmp = Base64.decode(base64Photo, Base64.DEFAULT);
			Bitmap previewBmp = BitmapFactory
					.decodeByteArray(byteBmp, 0, byteBmp.length);
			ImageView preview = (ImageView) view.findViewById(R.id.previewImgVw);
			preview.setImageBitmap(previewBmp);
		}

		return view;
	}

	@Override
	public boolean save(Section section) {

		boolean result = false;
		// Optional sections always pass, and required ones need a non-empty string. The response
		// is written only when the check passes, so a rejected section keeps its old text.
		if (!section.isRequired()) {
			result = true;
		} else {
			if (base64Photo == null || base64Photo.equals("")) {
				result = false;
			} else {
				result = true;
			}
		}
		if (result) {
			section.getQuestions().get(0).getResponse().setText(base64Photo);
		}
		return result;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public String getBase64Photo() {
		return base64Photo;
	}

	public void setBase64Photo(String base64Photo) {
		this.base64Photo = base64Photo;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
}
