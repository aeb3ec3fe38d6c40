/*
 * Lets the user attach a file to a section's first question and keeps its content URI as the
 * answer. load inflates the layout once, choosing the RTL variant when the section asks for it,
 * and restores any saved URI. onClick gets an intent from createChooserIntent and starts it for a
 * result, using captureType as the request code. parseData handles that result, stores the URI and
 * calls fileLoaded. Subclasses customize the flow by overriding these hooks and using the
 * protected fields.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

public class FileUpload implements ISurveyUI, View.OnClickListener {


	
	private View view;
	protected Button btnBrowse;
	protected TextView instruction;
	protected TextView txtFileLoaded;
	protected ViewGroup filePreview;
	protected Uri contentUri;
	protected StringBuilder base64Content;
	protected Context context;
	protected Button btnCapture;
	protected Section curSection;
	protected TakeSurvey activity;

	/**
	 * These values serve both as request codes for startActivityForResult and as the branches in
	 * parseData. captureType holds the one onClick sends, and a subclass may change it before
	 * calling super.onClick.
	 */
	protected static final int CAPTURE=1;
	protected static final int CHOOSE=2;
	
	protected int captureType = CAPTURE;

	public FileUpload(TakeSurvey activity){
		this.activity = activity;
	}
	
	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section) {		
		this.context = context;

		// The layout is built once per instance, so later loads only refresh the question text and
		// the answer.
		if (view == null) {
			LayoutInflater i = LayoutInflater.from(activity);
			if(section.isLangRTL()){
				view = i.inflate(R.layout.survey_file_upload_rtl, null, false);
			}else{
				view = i.inflate(R.layout.survey_file_upload, null, false);
			}
			
			filePreview = (ViewGroup) view.findViewById(R.id.filePreview);
			txtFileLoaded = (TextView) view.findViewById(R.id.txtFileLoaded);
			instruction = (TextView) view.findViewById(R.id.fileUploadQuestion);
			btnBrowse = (Button) view.findViewById(R.id.btnBrowse);
			btnCapture = (Button) view.findViewById(R.id.btnCapture);
			btnBrowse.setOnClickListener(this);
			btnCapture.setOnClickListener(this);
		}

		Utils.setQuestionText(this.context, section, instruction);

		String answer = section.getQuestions().get(0).getResponse().getContentUri();
		// A missing or empty saved URI leaves contentUri and the preview as they were, without
		// resetting them.
		if (answer != null && answer.length() > 0) {
			contentUri = Uri.parse(answer);
			filePreview.setVisibility(View.VISIBLE);
		}

		// parseData writes results into curSection, so a result that arrives after load updates
		// this section's response directly.
		curSection = section;
		return view;
	}

	@Override
	public boolean save(Section section) throws Exception {
		// Without a URI, an optional section passes without writing anything.
		if (contentUri != null) {
			section.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
		} else if (section.isRequired()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public void onClick(View view) {
		Intent intentBrowseFiles = null;
		
		if(view == btnBrowse){			
			intentBrowseFiles = createChooserIntent(CHOOSE);			
		}else if(view == btnCapture){
			intentBrowseFiles = createChooserIntent(CAPTURE);
		}		
			
		if (intentBrowseFiles != null) {
			// Only the browse intent is wrapped in a chooser dialog. The request code is
			// captureType, not the source that was passed to createChooserIntent.
			if(view == btnBrowse){
				activity.startActivityForResult(Intent.createChooser(intentBrowseFiles, "Pick file from"), captureType);
			}else{
				activity.startActivityForResult(intentBrowseFiles, captureType);
			}
			
		}
		
	}

	/**
	 * The base version ignores source and asks for any openable content of any type.
	 */
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		intentBrowseFiles.setType("*/*");
		return intentBrowseFiles;
	}

	public void setBase64Audio(String base64Audio) {
		base64Content = new StringBuilder(base64Audio);
	}

	public StringBuilder getBase64Audio() {
		return base64Content;
	}
	
	public void parseData(Intent data, int captureType)
	{
		
		// The CAPTURE branch takes the URI from the result intent and stores it in the response at
		// once, so it is kept even before save. The CHOOSE branch reports the contentUri that is
		// already set.
		if(captureType == CAPTURE){
			Uri uriFile = data.getData();
			contentUri = uriFile;				
			if(contentUri!=null && curSection!=null){
				curSection.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
			}
			fileLoaded(uriFile);
		}else if(captureType == CHOOSE){
			fileLoaded(contentUri);
		}
			
	}
	
	/**
	 * The base version only reveals the preview area; subclasses add to it and then call this.
	 */
	public void fileLoaded(Uri fileUri){
		filePreview.setVisibility(View.VISIBLE);
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
}
