package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

/**
 * Editor for one profile on the EditProfile screen: load builds the view for the profile, save
 * copies the edited answer back into it.
 */
public interface IProfileEditor {
	View load(ViewGroup parent, Context context, Profile profile);

	void save(Profile profile);
}
