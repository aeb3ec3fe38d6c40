package net.welnebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.welnebex.android.model.User;
import net.welnebex.connector.BaseConnectore;

import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on a screen: find a button, read a list, pull it, press a dialog button. */
public final class Screens {

	/** Signs the member in as the app keeps it, with the connector Splash sets up. */
	public static void signIn(int panelMemberId, String email) {
		User user = new User();
		user.setPanelMemberID(panelMemberId);
		user.setEmail(email);
		WelneBexApplication.UM.saveNewUser(user);
		WelneBexApplication.setConnectore(new BaseConnectore(null));
	}

	/** The view whose tag is an action of this type (an action bar button), or a button with this text. */
	public static View find(View v, Class<?> action, String text) {
		if (action != null && action.isInstance(v.getTag())
				|| text != null && v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), action, text);
			if (found != null)
				return found;
		}
		return null;
	}

	public static View find(Activity a, Class<?> action, String text) {
		return find(a.getWindow().getDecorView(), action, text);
	}

	/** The texts of all rows the list's adapter makes. */
	public static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.append(Launcher.texts(adapter.getView(i, null, list)));
		return out.toString();
	}

	/** A finger pulling the view down and letting go. */
	public static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 450; y += 30)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
	}

	/** A finger moving across the view from one point to another in 50 ms. */
	public static void swipe(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
	}

	/** Presses a button of the dialog on screen. */
	public static void press(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
