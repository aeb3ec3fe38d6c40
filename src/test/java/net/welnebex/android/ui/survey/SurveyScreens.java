package net.welnebex.android.ui.survey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: opens TakeSurvey on a seed survey at one section, presses Next and reads the
 * message, and reads the responses the stub server holds.
 */
public final class SurveyScreens {
	private static long memberId;

	private SurveyScreens() {
	}

	/**
	 * Signs up a new member (fresh server state), loads the surveys with GetSurveysTask and opens
	 * TakeSurvey as Surveys does, recreated at the first section of type/subtype. required makes
	 * that section and its questions required (in the member's copy of the survey).
	 */
	public static TakeSurvey open(long surveyId, String type, String subtype, boolean required)
			throws Exception {
		return open(surveyId, -1, type, subtype, required);
	}

	/** As above, but recreated at section startAt (from 0) when it is not -1. */
	public static TakeSurvey open(long surveyId, int startAt, String type, String subtype,
			boolean required) throws Exception {
		StubServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		WelneBexApplication.setConnectore(new BaseConnectore(null)); // Splash's part
		User u = new User();
		u.setEmail(UUID.randomUUID() + "@welnebex.example"); // the clock stands still here
		u.setPassword("secret");
		u = new RegisterTask(ctx, null).execute(u).get(30, TimeUnit.SECONDS);
		memberId = u.getPanelMemberID();
		shadowOf(Looper.getMainLooper()).idle(); // signed in
		new GetSurveysTask(ctx, null).execute(u).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// the server's JSON as GetSurveysTask cached it
		JSONArray all = new JSONObject(SDCardUtils.readAsText(ctx, "GET_JSON_DIR",
				GetSurveysTask.GET_SURVEYS_METHOD_NAME)).getJSONArray("surveys");
		JSONObject json = null;
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("surveyID") == surveyId) {
				json = all.getJSONObject(i);
			}
		}
		JSONArray sections = json.getJSONArray("sections");
		int index = 0;
		JSONObject sec;
		while (!type.equals((sec = sections.getJSONObject(index)).getString("type"))
				|| !subtype.equals(sec.getString("subtype"))) {
			index++;
		}
		if (required) {
			sec.put("required", true);
			JSONArray qs = sec.getJSONArray("questions");
			for (int i = 0; i < qs.length(); i++) {
				qs.getJSONObject(i).put("required", true);
			}
		}
		List<Survey> parsed = Survey.fromJSONArray(new JSONArray().put(json), "surveys");

		Intent intent = new Intent(ctx, TakeSurvey.class);
		intent.putExtra("survey", WelneBexApplication.setIntentParameter(parsed.get(0)));
		Bundle state = new Bundle();
		state.putInt("currentSectionIndex", startAt < 0 ? index : startAt);
		return Robolectric.buildActivity(TakeSurvey.class, intent).setup(state).get();
	}

	/** Presses Next; the validation message this press shows ("" for none). */
	public static String next(TakeSurvey screen) {
		TextView msg = (TextView) screen.findViewById(R.id.error_msg_textview);
		msg.setText("");
		screen.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return msg.getText().toString();
	}

	/** Taps the first shown view with this text. */
	public static void press(TakeSurvey screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("nothing shows " + text);
		}
		// as a tap: the first clickable view from it up, or the list row holding it
		while (!v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof ListView) {
				ListView list = (ListView) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a slider's thumb from its left end to this fraction of its width, as a finger would. */
	public static void drag(SeekBar bar, float fraction) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first shown view with this text under root, or null. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The answer to question questionId that the server holds (final or partial submit), or null. */
	public static JSONObject held(final long questionId) throws Exception {
		final JSONObject[] found = new JSONObject[1];
		Launcher.settle(() -> (found[0] = fetch(questionId)) != null);
		return found[0];
	}

	/** As held, without waiting: null when the server holds no answer to the question. */
	static JSONObject fetch(long questionId) {
		try {
			JSONObject m = StubServer.member(memberId);
			for (String kind : new String[] { "answers", "partial" }) {
				JSONObject bySurvey = m.getJSONObject(kind);
				for (Iterator<String> it = bySurvey.keys(); it.hasNext();) {
					JSONArray rs = bySurvey.getJSONObject(it.next()).getJSONArray("responses");
					for (int i = 0; i < rs.length(); i++) {
						JSONObject r = rs.getJSONObject(i);
						if (r.getLong("parentId") == questionId && r.length() > 1) { // more than the id
							return r;
						}
					}
				}
			}
		} catch (Exception e) {
			// not there yet
		}
		return null;
	}

	/** Waits until the server holds a "partial" or final ("answers") submit of the survey. */
	public static boolean sent(String kind, long surveyId) throws Exception {
		return Launcher.settle(() -> {
			try {
				return StubServer.member(memberId).getJSONObject(kind).has(String.valueOf(surveyId));
			} catch (Exception e) {
				return false;
			}
		});
	}
}
