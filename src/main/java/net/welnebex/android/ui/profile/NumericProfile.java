package net.welnebex.android.ui.profile;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

/**
 * Number profile editor: the single-line editor with a numeric keyboard. save stores the text.
 */
public class NumericProfile extends InputProfile {

	@Override
	public View load(ViewGroup parent, Context context, Profile profile) {
		View view = super.load(parent, context, profile);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		return view;
	}
}
