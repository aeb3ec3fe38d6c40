package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Picture variant of the file upload. It swaps in an image preview and shows the camera button.
 */
public class Ethnography extends FileUpload {
	
	private View preview;
	private ImageView ethnoPreview;
	/**
	 * Where the camera was last asked to write its photo. Static, so a screen recreated while the
	 * camera is open still finds it.
	 */
	private static Uri photoUri;
	
	public Ethnography(TakeSurvey activity) {
		super(activity);
		LayoutInflater i = LayoutInflater.from(activity);
		preview = i.inflate(R.layout.survey_ethnography_preview, filePreview, false);
		ethnoPreview = (ImageView) preview.findViewById(R.id.ethnoPreview);
	}


	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section) {
		View loadResult = super.load(container, context, survey, section);
		
		/*
		 * Remove the current preview.
		 * Add second one
		 */
		filePreview.removeAllViews();
		filePreview.addView(preview);
		
		btnBrowse.setText(context.getResources().getString(R.string.choose_picture));		
		btnCapture.setText(context.getResources().getString(R.string.capture_picture));
		btnCapture.setVisibility(View.VISIBLE);
		
		txtFileLoaded.setText(context.getResources().getString(R.string.picture_loaded));
		
		if(contentUri!=null){
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, contentUri, 400, 400));
		}
		
		return loadResult;
	}


	@Override
	public Intent createChooserIntent(int source) {
		Intent intent = null;
		if(source == CHOOSE){
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");			
		}else{
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name carries the current time in milliseconds. It is written to the root of
			// external storage.
			String photoName = String.format("Welnebex%d.jpg", Calendar.getInstance().getTime().getTime());
			File photo =  new File(Environment.getExternalStorageDirectory(), photoName);
			Uri photoURI = Uri.fromFile(photo); 
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			// Remembered before the camera starts; parseData takes it as the answer only when the
			// camera returns a photo, so a cancelled camera keeps the answer chosen before.
			photoUri = photoURI;
		}
		
		return intent;
	}
	
	@Override
	public void onClick(View view){
		/*
		 * Set the request code that parseData expects for the result
		 */
		if(view==btnBrowse){
			// The request codes are crossed on purpose: CAPTURE makes parseData read the URI from
			// the result intent, which is what the picker returns. CHOOSE makes it use the photo
			// location, which the camera branch already set.
			captureType = CAPTURE;
		}else if(view==btnCapture){
			captureType = CHOOSE;
		}
		
		/*
		 * Then call super
		 */
		super.onClick(view);
	}


	@Override
	public void parseData(Intent data, int captureType) {
		if (captureType == CHOOSE) // a camera result: the photo is where the camera wrote it
			contentUri = photoUri;
		super.parseData(data, captureType);
	}

	@Override
	public void fileLoaded(Uri fileUri){
		if(fileUri!=null){
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, fileUri, 200, 400));
		}		
		super.fileLoaded(fileUri);
	}
}
