/*
 * Turns the generic file-upload question into a video upload by adding a preview with a play
 * button and video-specific labels. The constructor inflates the preview once, and load swaps it
 * into the shared preview area after the base class builds its view. The play button opens
 * AudioVideoPlayer on the current content URI, and every click is still passed on to the base
 * handler. createChooserIntent returns a picker for video content when choosing, the VideoCapture
 * screen when capturing, and null for any other source.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.out_smart_flu.R;

public class VideoFileUpload extends FileUpload{
	private View preview;
	private ImageButton play;

	public VideoFileUpload(TakeSurvey activity) {
		super(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The preview is inflated against filePreview for layout parameters but not attached; load
		// attaches it.
		preview = inflater.inflate(R.layout.survey_video_preview, filePreview, false);
		play = (ImageButton) preview.findViewById(R.id.btnPlayVideo);
		play.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		if (view == play) {
			Intent playVideo= new Intent(activity, AudioVideoPlayer.class);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_VIDEO);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, contentUri.toString());
			activity.startActivity(playVideo);
		}
		// Clicks on the base class's own buttons are handled there; the play button's click is
		// passed on too.
		super.onClick(view);
	}
	
	@Override
	public View load(ViewGroup parent, Context context, final Survey survey, final Section section) {
		final View view = super.load(parent, context, survey, section);
		
		// Any preview already in the container is removed first, so repeated loads show a single
		// preview.
		filePreview.removeAllViews();
		filePreview.addView(preview);

		btnBrowse.setText(context.getResources().getString(R.string.choose_video_file));
		txtFileLoaded.setText(context.getResources().getString(R.string.video_file_loaded));
		
		btnCapture.setText(context.getResources().getString(R.string.capture_video));
		btnCapture.setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = null;
		
		if(source==CHOOSE)
		{
			intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			intentBrowseFiles.setType("video/*");
		}
		else if(source==CAPTURE)
		{
			intentBrowseFiles = new Intent(context, VideoCapture.class);
		}
		
		return intentBrowseFiles;
	}
	

}
