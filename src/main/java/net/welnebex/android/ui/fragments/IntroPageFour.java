package net.welnebex.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Fourth intro page of the pager; its text is fixed in its layout.
 */
public class IntroPageFour extends Fragment {

	/**
	 * Stores the values under the keys "title" and "message". Nothing reads them back.
	 */
	public static IntroPageFour newInstance(String title, String message) {
		IntroPageFour pageFragment = new IntroPageFour();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_page_four, container, false);
		((TextView) view.findViewById(R.id.intro_title)).setTypeface(Utils.setTypeface(getActivity()));
		((TextView) view.findViewById(R.id.intro_text)).setTypeface(Utils.setTypeface(getActivity()));
		return view;
	}
}
