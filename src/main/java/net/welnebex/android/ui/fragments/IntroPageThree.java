package net.welnebex.android.ui.fragments;

import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Third intro page of the pager; its text is fixed in its layout.
 */
public class IntroPageThree extends IntroPageOne {

	public static IntroPageThree newInstance(String title, String message) {
		return withArguments(new IntroPageThree(), title, message);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.intro_page_three;
	}
}
