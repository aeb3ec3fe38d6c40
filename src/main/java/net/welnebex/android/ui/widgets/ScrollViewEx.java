package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import net.welnebex.android.ui.DynamicScrollActivity;

/**
 * Scrolling container of the survey screen. Scrolling can be switched off, and the soft
 * keyboard is reported to the dynamic scroller. After a new section view is added
 * (resetNeedSurgery), the next layout starts at the top and stretches every ListView in it to the
 * full height of its rows, because a ListView inside a ScrollView shows about one row.
 */
public class ScrollViewEx extends ScrollView {
	public static DynamicScrollActivity dynamicScroller;

	private boolean scrollingEnabled = true;
	private boolean needSurgery = false;

	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void enableScrolling(boolean enable) {
		scrollingEnabled = enable;
	}

	public void resetNeedSurgery() {
		needSurgery = true;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (needSurgery && getChildCount() > 0) {
			needSurgery = false;
			expandListViews(getChildAt(0));
			scrollTo(0, 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reportSizeChange(dynamicScroller, this, w, h, oldw, oldh);
	}

	private static void expandListViews(View view) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			ListAdapter adapter = list.getAdapter();
			int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
			if (adapter == null || width <= 0)
				return;
			int height = list.getPaddingTop() + list.getPaddingBottom();
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, list.getChildAt(i - list.getFirstVisiblePosition()), list);
				row.measure(widthSpec, heightSpec);
				height += row.getMeasuredHeight();
			}
			if (adapter.getCount() > 1)
				height += list.getDividerHeight() * (adapter.getCount() - 1);
			ViewGroup.LayoutParams params = list.getLayoutParams();
			if (params != null && params.height != height) {
				params.height = height;
				list.setLayoutParams(params);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				expandListViews(group.getChildAt(i));
		}
	}

	/**
	 * Shared by both survey containers. With the width unchanged, a height change of more than
	 * 100dp is the soft keyboard opening (smaller) or closing (larger). The first size change
	 * after an orientation change belongs to the rotation and clears the flag instead.
	 */
	static void reportSizeChange(DynamicScrollActivity scroller, View view, int w, int h,
			int oldw, int oldh) {
		if (scroller == null || oldw == 0 || oldh == 0)
			return;
		if (scroller.isOrientationJustChanged() || w != oldw) {
			scroller.setOrientationJustChanged(false);
			return;
		}
		float threshold = 100 * view.getResources().getDisplayMetrics().density;
		if (Math.abs(h - oldh) > threshold)
			scroller.onSoftKeyboard(h < oldh);
	}
}
