/*
 * Adapts the inherited file-upload survey widget to audio: it swaps the preview area for play,
 * pause and stop buttons, relabels the capture and browse buttons, and builds an intent that
 * either picks an existing audio file or opens a sound recorder. Playback goes through the hosting
 * TakeSurvey activity, using the content URI of the loaded file, while clicks on any other view go
 * to the parent class. The constructor builds the controls once, and load attaches them after the
 * parent has built its view.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

public class AudioFileUpload extends FileUpload {

    private ImageButton play;
    private ImageButton pause;
    private ImageButton stop;
    private View preview;

    public AudioFileUpload(TakeSurvey activity) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // replace the picture preview with the audio playback controls.
        preview = inflater.inflate(R.layout.survey_audio_preview, filePreview, false);
        play = (ImageButton) preview.findViewById(R.id.btnPlayAudio);
        pause = (ImageButton) preview.findViewById(R.id.btnPauseAudio);
        stop = (ImageButton) preview.findViewById(R.id.btnStopAudio);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        stop.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == play) {
            // The first press starts playback from the URI; once the activity reports audio as
            // started, later presses set the path again and resume instead.
            if (!activity.isAudioStarted()) {
                if (contentUri != null) {
                    activity.startAudio(contentUri.toString());
                }
            } else {
                activity.setAudioPath(contentUri.toString());
                activity.resumeAudio();
            }
        } else if (v == pause) {
            activity.pauseAudio();
        } else if (v == stop) {
            activity.stopAudio();
        } else {
            super.onClick(v);
        }
    }

    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        View view = super.load(parent, context, survey, section);
        // Clearing first leaves the audio controls as the only child, and lets load run again
        // without adding the same view twice.
        filePreview.removeAllViews();
        filePreview.addView(preview);

        btnCapture.setText(context.getResources().getString(R.string.record));
        btnBrowse.setText(context.getResources().getString(R.string.choose_audio_file));

        btnCapture.setVisibility(View.VISIBLE);
        txtFileLoaded.setText(context.getResources().getString(R.string.audio_file_loaded));
        return view;
    }

    @Override
    public Intent createChooserIntent(int source) {
        Intent intent;

        // CHOOSE browses for an existing file, anything else records
        if (source == CHOOSE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
        } else {
            intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
        return intent;

    }
}
