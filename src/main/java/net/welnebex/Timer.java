package net.welnebex;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One-shot timer whose callback runs on the UI thread.
 */
public class Timer {

	public interface TimerElasped {
		void elasped(Timer timer, long realElaspedTimeMili);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Calls listener once, after delayMili, with the milliseconds that really passed.
	 */
	public void start(long delayMili, final TimerElasped listener) {
		final long startedAt = SystemClock.elapsedRealtime();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.elasped(Timer.this, SystemClock.elapsedRealtime() - startedAt);
			}
		}, delayMili);
	}
}
