package net.welnebex.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the stack trace of a crash to welnebex-stacktrace.txt on external storage, where Home
 * offers to mail it on the next start, then hands the crash on to the previous handler.
 */
public class SurveyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public SurveyUncaughtExceptionHandler(Context context) {
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			PrintWriter out = new PrintWriter(new File(Environment.getExternalStorageDirectory(),
					"welnebex-stacktrace.txt"), "UTF-8");
			out.println(new Date());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
