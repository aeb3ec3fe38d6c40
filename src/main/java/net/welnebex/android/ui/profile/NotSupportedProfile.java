package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Shown for profile types the app has no editor for. save leaves the profile unchanged.
 */
public class NotSupportedProfile implements IProfileEditor {
	private View view;

	public View load(ViewGroup parent, Context context, Profile profile) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.not_supported, parent, false);
		}
		return view;
	}

	public void save(Profile profile) {
	}
}
