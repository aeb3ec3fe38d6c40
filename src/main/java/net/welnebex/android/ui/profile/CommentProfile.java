/*
 * Shows a free-text editor for a Profile and writes the edited text back. load inflates the RTL or
 * LTR layout once, caches it, then fills the icon, question and text field from the profile and
 * asks the timer to focus the field and raise the keyboard. save reads the same field into the
 * profile and hides the keyboard, so it must follow load, which is where view gets set.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.out_smart_flu.R;

public class CommentProfile implements IProfileEditor  {
    private View view;

    public boolean needsScrollingContainer() {
        return true;
    }

	public View load(ViewGroup parent, Context context, Profile profile) {
		// The cached view is reused on later calls, so the layout direction picked on the first
		// load sticks.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if(profile.isLangRTL()){
				view = inflater.inflate(R.layout.profile_comment_rtl, parent, false);
			} else{
				view = inflater.inflate(R.layout.profile_comment, parent, false);
			}
		}

        ImageView imageView = (ImageView) view.findViewById(R.id.mlprofileTypeIcon);
        // An image resource id of 0 means the profile has no icon.
        if (profile.getImageResourceId() == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(profile.getImageResourceId()));
        }

        TextView instruction = (TextView) view.findViewById(R.id.mlprofileQuestion);
        String profileTitle = profile.getDisplayName();
        String profileValue = profile.getDisplayValue();
        
        instruction.setText(profileTitle);
        instruction.setTypeface(Utils.setTypeface(context));
        
        final EditText text = (EditText) view.findViewById(R.id.mlcommentEdit);
        text.setText(profileValue);
        
        Timer tmr = new Timer();
        // Focus and keyboard are requested from the timer callback rather than immediately, and
        // the keyboard appears only if requestFocus succeeds.
        tmr.start(200, new Timer.TimerElasped() {

            public void elasped(Timer timer, long realElaspedTimeMili) {
                if(text.requestFocus())
                	Utils.showSoftKeyboard(text);
            }
        });


        return view;
	}
    

    public void save(Profile profile) {
        // Looks the field up again in the cached view; throws if load was never called.
        EditText text = (EditText) view.findViewById(R.id.mlcommentEdit);
        profile.setValue(text.getText().toString());
        
        Utils.hideSoftKeyboard(text);
    }
}
