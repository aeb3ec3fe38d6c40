package net.welnebex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import net.welnebex.android.model.Section;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Shared helpers: logging, text checks, keyboard, dialogs, notifications and files.
 */
public class Utils {

	private static final String TAG = "Utils";
	private static final String NOTIFICATION_CHANNEL = "welnebex";
	private static Typeface typeface;
	private static int notificationId = 0;

	/** Logs msg at level 'v', 'd', 'i', 'w' or 'e'; other levels log as 'd'. */
	public static void printLog(String tag, String msg, char level) {
		msg = String.valueOf(msg);
		switch (level) {
		case 'v':
			Log.v(tag, msg);
			break;
		case 'i':
			Log.i(tag, msg);
			break;
		case 'w':
			Log.w(tag, msg);
			break;
		case 'e':
			Log.e(tag, msg);
			break;
		default:
			Log.d(tag, msg);
		}
	}

	public static boolean stringIsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isValidEmail(String email) {
		return !stringIsNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of s. */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			printLog(TAG, "MD5 failed: " + e, 'e');
			return "";
		}
	}

	/** The typeface of the app's texts; the app ships no font, so it is the default one. */
	public static Typeface setTypeface(Context ctx) {
		if (typeface == null)
			typeface = Typeface.DEFAULT;
		return typeface;
	}

	public static float convertDpToPixel(float dp, Context ctx) {
		return dp * ctx.getResources().getDisplayMetrics().density;
	}

	/** Shows the section's question text (HTML, images loaded by URLImageParser) in tv. */
	public static void setQuestionText(Context ctx, Section section, TextView tv) {
		URLImageParser parser = new URLImageParser(tv, ctx, 2);
		tv.setText(Html.fromHtml(section.getDisplayQuestionText(), parser, null));
	}

	/** Fades in a validation message and fades it out again a few seconds later. */
	public static void showValidationViewAnimation(Context ctx, final View view) {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		// a new animate() call cancels the previous one, with its pending fade-out
		view.animate().alpha(1f).setStartDelay(0).setDuration(500).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.animate().alpha(0f).setStartDelay(4000).setDuration(500).withEndAction(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	public static void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftKeyboard(View view) {
		if (view != null)
			hideKeyBoard(view, view.getContext());
	}

	public static void hideKeyBoard(View view, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** A progress dialog; a resource id of 0 leaves out the title or message. */
	public static ProgressDialog createProgressDialog(Context ctx, int titleResId, int messageResId) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		if (titleResId != 0)
			dialog.setTitle(ctx.getString(titleResId));
		if (messageResId != 0)
			dialog.setMessage(ctx.getString(messageResId));
		dialog.setIndeterminate(true);
		return dialog;
	}

	/** Posts a notification that starts launchIntent when touched. */
	public static void generateNotification(Context ctx, String message, String title, Intent launchIntent) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int id;
		synchronized (Utils.class) {
			id = ++notificationId;
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(ctx, id, launchIntent, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(ctx).setDefaults(Notification.DEFAULT_SOUND);
		}
		builder.setSmallIcon(R.drawable.appicon).setContentTitle(title).setContentText(message)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
		manager.notify(id, builder.build());
	}

	/** True when a network connection is up. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) WelneBexApplication.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The text of an asset file, or "" when it cannot be read. */
	public static String getStringFromResource(String assetPath, Context ctx) {
		try {
			return SDCardUtils.readText(ctx.getAssets().open(assetPath));
		} catch (IOException e) {
			printLog(TAG, "Cannot read asset " + assetPath + ": " + e, 'e');
			return "";
		}
	}

	/** The image at uri, scaled down by a power of two to about w x h; null when it cannot be read. */
	public static Bitmap decodeFile(Context ctx, Uri uri, int w, int h) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int scale = 1;
			while (opts.outWidth / (scale * 2) >= w && opts.outHeight / (scale * 2) >= h)
				scale *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			in = ctx.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			printLog(TAG, "Cannot decode " + uri + ": " + e, 'e');
			return null;
		}
	}

	/** Sets a test location on the GPS provider (the app must be the device's mock location app). */
	public static void updateMockLocation(Context ctx, double lat, double lon) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationManager.GPS_PROVIDER;
		try {
			lm.addTestProvider(provider, false, false, false, false, true, true, true, 1, 1);
			lm.setTestProviderEnabled(provider, true);
			Location loc = new Location(provider);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setAccuracy(1);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			lm.setTestProviderLocation(provider, loc);
		} catch (Exception e) {
			printLog(TAG, "Mock location failed: " + e, 'e');
		}
	}

	/**
	 * Milliseconds between submissions of LifeMetrix data: once per trigger duration, but not more
	 * often than data is collected (frequency) nor than once a minute. Both are in seconds.
	 */
	public static long getLMDataSubmitInterval(int duration, int frequency) {
		return Math.max(60, Math.max(duration, frequency)) * 1000L;
	}
}
