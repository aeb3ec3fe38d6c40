/*
 * Shows the forgot-password layout; it registers as a listener for User task results, but its
 * completion callback does nothing with them.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import net.welnebex.android.model.User;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

public class ForgotPswd extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pswd);

	}

	@Override
	public void asyncTaskCompleted(Object sender, User result, boolean hadError) {
	}
}
