package net.welnebex.android.ui.fragments;

import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Second intro page of the pager; its text is fixed in its layout.
 */
public class IntroPageTwo extends IntroPageOne {

	public static IntroPageTwo newInstance(String title, String message) {
		return withArguments(new IntroPageTwo(), title, message);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.intro_page_two;
	}
}
