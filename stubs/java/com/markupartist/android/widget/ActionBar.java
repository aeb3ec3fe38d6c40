/*
 * Stand-in for the markupartist android-actionbar widget (never released to a registry): the bar
 * is built in code (home logo or home action, title, action buttons) and needs no library
 * resources. As the app's copy did, addAction returns the index it added at and enableActionAt
 * switches one action on or off.
 */
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.welnebex.android.ui.out_smart_flu.R;

public class ActionBar extends LinearLayout implements View.OnClickListener {

	private final ImageView mHomeLogo;
	private final ImageButton mHomeBtn;
	private final TextView mTitleView;
	private final LinearLayout mActionsView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(45));
		if (getBackground() == null)
			setBackgroundColor(0xFF2B2B2B);

		mHomeLogo = new ImageView(context);
		mHomeLogo.setVisibility(GONE);
		addView(mHomeLogo, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(45)));

		mHomeBtn = newButton(context);
		mHomeBtn.setVisibility(GONE);
		addView(mHomeBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(45)));

		mTitleView = new TextView(context);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setSingleLine(true);
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setPadding(dp(8), 0, dp(8), 0);
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mActionsView = new LinearLayout(context);
		addView(mActionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(45)));
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private ImageButton newButton(Context context) {
		ImageButton button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setOnClickListener(this);
		return button;
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}

	/** Shows a plain, non-clickable logo in the home place. */
	public void setHomeLogo(int resId) {
		mHomeLogo.setImageResource(resId);
		mHomeLogo.setVisibility(VISIBLE);
		mHomeBtn.setVisibility(GONE);
	}

	public void setHomeAction(Action action) {
		mHomeBtn.setImageResource(action.getDrawable());
		mHomeBtn.setTag(action);
		mHomeBtn.setVisibility(VISIBLE);
		mHomeLogo.setVisibility(GONE);
	}

	/** Adds an action button after the ones already there and returns its index. */
	public int addAction(Action action) {
		int index = mActionsView.getChildCount();
		ImageButton button = newButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setTag(action);
		mActionsView.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
		return index;
	}

	/** A disabled action is dimmed and ignores clicks. */
	public void enableActionAt(int index, boolean enabled) {
		View button = mActionsView.getChildAt(index);
		button.setEnabled(enabled);
		button.setAlpha(enabled ? 1f : 0.4f);
	}

	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if (view.isEnabled() && tag instanceof Action)
			((Action) tag).performAction(view);
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int mDrawable;

		public AbstractAction(int drawable) {
			mDrawable = drawable;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}
	}

	/** Starts its intent; a toast tells when no activity takes it. */
	public static class IntentAction extends AbstractAction {
		private final Context mContext;
		private final Intent mIntent;

		public IntentAction(Context context, Intent intent, int drawable) {
			super(drawable);
			mContext = context;
			mIntent = intent;
		}

		@Override
		public void performAction(View view) {
			try {
				mContext.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, mContext.getText(R.string.actionbar_activity_not_found),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
