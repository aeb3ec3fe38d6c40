package net.welnebex.android.ui.fragments;

import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Fourth intro page of the pager; its text is fixed in its layout.
 */
public class IntroPageFour extends IntroPageOne {

	public static IntroPageFour newInstance(String title, String message) {
		return withArguments(new IntroPageFour(), title, message);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.intro_page_four;
	}
}
