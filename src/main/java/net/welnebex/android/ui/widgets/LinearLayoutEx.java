package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.welnebex.android.ui.DynamicScrollActivity;

/**
 * Non-scrolling container of the survey screen; reports the soft keyboard to the dynamic
 * scroller like ScrollViewEx.
 */
public class LinearLayoutEx extends LinearLayout {
	public static DynamicScrollActivity dynamicScroller;

	public LinearLayoutEx(Context context) {
		super(context);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ScrollViewEx.reportSizeChange(dynamicScroller, this, w, h, oldw, oldh);
	}
}
