package net.welnebex.android.netcounter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;

/**
 * Owns the net counter model and samples it on a background thread: often while a screen is
 * visible (update policy 1), rarely otherwise (0). Counts only for a user who allows net metering
 * and whose license covers bandwidth metering.
 */
public class NetCounterApplication {

	private static final String TAG = "NetCounterApplication";
	private static final long FOREGROUND_INTERVAL = 10 * 1000L;
	private static final long BACKGROUND_INTERVAL = 15 * 60 * 1000L;
	private static volatile int updatePolicy = 0;

	private final Context context;
	private NetCounterModel model;
	private Handler handler;

	private final Runnable sampler = new Runnable() {
		@Override
		public void run() {
			try {
				User user = WelneBexApplication.UM.getCurrentUser();
				if (user != null && user.isAllowNetMetering() && user.getLicense() != null && user.getLicense().isBandwidthMetering()) {
					getModel().update();
				}
			} catch (Exception e) {
				Utils.printLog(TAG, "Net counter update failed: " + e, 'e');
			}
			handler.postDelayed(this, updatePolicy == 1 ? FOREGROUND_INTERVAL : BACKGROUND_INTERVAL);
		}
	};

	public NetCounterApplication(Context context) {
		this.context = context;
	}

	/** The model of the given class (only NetCounterModel), or null. */
	public Object getAdapter(Class<?> adapter) {
		if (adapter == NetCounterModel.class) {
			return getModel();
		}
		return null;
	}

	private synchronized NetCounterModel getModel() {
		if (model == null) {
			model = new NetCounterModel(context);
		}
		return model;
	}

	/** Starts sampling now, or samples again now and goes on with the current update policy. */
	public synchronized void startService() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("NetCounter");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		handler.removeCallbacks(sampler);
		handler.post(sampler);
	}

	/** 1 = a screen is visible (sample often), 0 = background (sample rarely). */
	public static void setUpdatePolicy(int policy) {
		updatePolicy = policy;
	}
}
