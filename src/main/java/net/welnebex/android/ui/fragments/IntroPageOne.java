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
 * First intro page of the pager; its text is fixed in its layout. The other pages differ only in
 * their layout.
 */
public class IntroPageOne extends Fragment {

	public static IntroPageOne newInstance(String title, String message) {
		return withArguments(new IntroPageOne(), title, message);
	}

	/**
	 * Stores the values under the keys "title" and "message". Nothing reads them back.
	 */
	static <T extends Fragment> T withArguments(T pageFragment, String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	protected int getLayoutId() {
		return R.layout.intro_page_one;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		((TextView) view.findViewById(R.id.intro_title)).setTypeface(Utils.setTypeface(getActivity()));
		((TextView) view.findViewById(R.id.intro_text)).setTypeface(Utils.setTypeface(getActivity()));
		return view;
	}
}
