/*
 * Takes a drawn signature as the answer and restores an earlier drawing path when the response
 * already has a content URI. save asks the canvas for an image tied to the question id and stores
 * both its URI and the drawing path on the response, while the clear button drops both. question
 * and signatureCanvas are set by load and used by save, so load must run first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.widgets.SignatureCanvas;

public class SignatureQuestion implements ISurveyUI {

	private View view;
	private Context context;
	private SignatureCanvas signatureCanvas;
	private Question question;

	@Override
	public View load(final ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated again on every load, so the canvas never keeps strokes from a previous call.
		view = inflater.inflate(R.layout.survey_signature_question, parent, false);
		question = section.getQuestions().get(0);
		// loading view
		TextView txtQuestion = (TextView) view.findViewById(R.id.surveyQuestion);
		Button btnClear = (Button) view.findViewById(R.id.btnClear);
		signatureCanvas = (SignatureCanvas) view.findViewById(R.id.signatureCanvas);
		// The stored URI decides whether to restore, but the canvas is given the stored path.
		if(!Utils.stringIsNullOrEmpty(question.getResponse().getContentUri())){
			Log.d("Devon","set ");
			signatureCanvas.setPath(question.getResponse().getSignaturePath());
		}
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the stored path and image means a required section then passes save() only
				// if the canvas yields a new image, and an optional one sends no old image.
				question.getResponse().setSignaturePath(null);
				question.getResponse().setContentUri(null);
				signatureCanvas.clear();
			}
		});
		Utils.setQuestionText(this.context, section, txtQuestion);
		return view;
	}
	
	public boolean needsScrollingContainer() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public boolean save(Section section) {
		// A null result means the canvas produced no image, and the stored response is then left
		// as it was.
		String imagePath = signatureCanvas.getSignatureImageUri(question.getQuestionId());
		if (imagePath != null){
			question.getResponse().setContentUri(imagePath);
			question.getResponse().setSignaturePath(signatureCanvas.getPath());
		}
		// Passes when a new image exists, when the section is optional, or when a path from an
		// earlier save is still stored. After the clear button, only the first two can hold.
		return (imagePath != null || !section.isRequired() || question.getResponse().getSignaturePath() != null);
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

}
