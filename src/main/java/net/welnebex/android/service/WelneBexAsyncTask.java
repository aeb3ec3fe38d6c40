package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

/** Abstract base class for AsyncTask objects in WelneBex. */
public abstract class WelneBexAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private static final String TAG = "WelneBexAsyncTask";
	protected Context context;
	private IWelneBexAsyncTaskListener<Result> handler;
	private WelneBexAsyncTaskStatus state = WelneBexAsyncTaskStatus.StateNotStarted;
	private String errorMessage;
	private boolean active = false;
	private boolean showedError = false;
	private boolean showProgress = true;
	private ProgressDialog progressDialog;
	private UserRecordUpdates updates;
	protected String appVersion;

	/**
	 * Looks up the version name of the package net.welnebex.android.ui. If that package is
	 * missing or the lookup throws for any other reason, appVersion is "unknown".
	 */
	public WelneBexAsyncTask(Context context, IWelneBexAsyncTaskListener<Result> handler) {
		this.context = context;
		this.handler = handler;
		try {
			this.appVersion = context.getPackageManager().getPackageInfo("net.welnebex.android.ui", 0).versionName;
		} catch (Exception e) {
			this.appVersion = "unknown";
		}
	}

	/** Listener for the completion of a WelneBexAsyncTask. */
	public interface IWelneBexAsyncTaskListener<Result>
	{
		/**
		 * Handles completion of a WelneBexAsyncTask.
		 * @param sender The WelneBexAsyncTask that finished. 
		 * @param result The result from the task.
		 * @param hadError Whether or not the task had an error.
		 */
		public abstract void asyncTaskCompleted(Object sender, Result result, boolean hadError);
	}
	
	/** Gets the task's error message. */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/** Sets the task's error message. */
	public void setErrorMessage(String error) {
		this.errorMessage = error;
	}
	
	/** Gets the task status. */
	public WelneBexAsyncTaskStatus getTaskStatus() {
		return state;
	}
	
	/** Whether the task had an error. */
	public boolean hasError(){
		// A task counts as failed exactly when errorMessage is non-null, so setErrorMessage(null)
		// clears the error state.
		return errorMessage != null;
	}
	
	/** Whether the user saw the task's error message. */
	public boolean getUserSawError(){
		return showedError;
	}
	
	/** Shows the task's error message to the user with a Toast. */
	public void showErrorMessage(){
		Toast myToast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
		myToast.setGravity(Gravity.CENTER, 0, 0);
		myToast.show();
		showedError = true;
	}
	
	/** Sets whether the task is active and started with the activity.  This value is reset to false onPause. */
	public void setIsActive(boolean active){
		this.active = active;
		// Re-evaluates the dialog: becoming active while still loading shows it, and becoming
		// inactive hides it.
		showProgress();
	}
	
	/** Retrieves whether the task is active and started with the activity.  This value is reset to false onPause. */
	public boolean getIsActive(){
		return this.active;
	}

	/** Retrieves whether the task will show the progress dialog when executing. */
	public boolean getShowProgress(){
		return this.showProgress;
	}
	
	/** Sets whether the task will show the progress dialog when executing. */
	public void setShowProgress(boolean showProgress){
		this.showProgress = showProgress;
	}
	
	/** Cancels the task.  Clears out the handler and context from the task to manage memory leaks. */
	public void cancelTask() {
		// cancel(false) lets doInBackground run to its end. Because the task is cancelled,
		// onPostExecute is not called, so the listener is never notified.
		handler = null;
		cancel(false);
		context = null;
		// Dismissing uses only the existing dialog, not context.
		showProgressDialog(false);
	}
	
	/** Applies the common REST endpoint responses. Returns true when the result has no error. */
	protected boolean checkNoErrors(RestResult restPostResult) {
		// Returns true only when restPostResult has no error. Only then are its user record
		// updates kept for onPostExecute to apply.
		boolean noErrors = false;
		
		if (restPostResult.hasError()) {
			this.setErrorMessage(restPostResult.getErrorText());
			noErrors = false;
		}
		else {
			noErrors = true;
			this.updates = restPostResult.getUserRecordUpdates();
		}	
		
		return noErrors;
	}
	
	@Override
	protected void onPreExecute() {
		Utils.printLog(TAG, "RegisterTask.onPreExecute", 'i');
		
		super.onPreExecute();
		
		this.state = WelneBexAsyncTaskStatus.StateLoading;
		
		showProgress();
	}
	
	protected Result doInBackground(Params... params) {
		// Subclasses must override this; the base version fails the assertion and throws.
		Assert.assertEquals(true, false); // Should not be called.
		return null;
	}
	
	protected void onPostExecute(Result result)
	{
		Utils.printLog(TAG, "WelneBexAsyncTask.onPostExecute", 'i');
		
		showProgressDialog(false);
		
		// The error toast appears only while the task is active. An inactive task keeps the
		// message for getErrorMessage, and getUserSawError stays false.
		if (active && errorMessage != null){
			this.showErrorMessage();
		}
		
		if (!this.hasError()){
			// Server-sent user updates are applied before handleSuccess, so subclasses and the
			// listener see the updated current user.
			if (this.updates != null){
				User updateUser = WelneBexApplication.UM.getCurrentUser();
				if(updateUser != null){
					this.updates.updateUser(updateUser);
				}	
			}
			handleSuccess(result);
		}
		else{
			handleError(result);
		}
		
		// The listener runs after handleSuccess or handleError, and never after cancelTask, which
		// clears handler.
		if (handler != null) {
			handler.asyncTaskCompleted(this, result, this.hasError());
		}
		
		// Memory management
		this.context = null;
		handler = null;
	}

	/** Handles a successful result. */
	protected abstract void handleSuccess(Result result);
	
	/** Handles an unsuccessful result. */
	protected abstract void handleError(Result result);

	/** Gets the resource ID of the progress message in String.xml. */
	protected abstract int getProgressMessageId();
	
	/** Gets the resource ID of the progress title in String.xml. */
	protected int getProgressTitleId(){
		return ResourceFinder.getResourceId(context, R.string.class, "progress_title");
	}

	/** Shows the progress dialog during the activity. */
	private void showProgress(){
		// Shows the dialog only while loading and active; any other state hides it.
		showProgressDialog(this.state == WelneBexAsyncTaskStatus.StateLoading && active);
	}
	
	/** Shows the progress dialog. */
	private void showProgressDialog(boolean show){
		// With showProgress false this method neither shows nor dismisses.
		if(showProgress){
			try{
				if (show){
					if (progressDialog == null){
						progressDialog = Utils.createProgressDialog(context, this.getProgressTitleId(), this.getProgressMessageId());
						// Not cancelable, so the user cannot close it while the task runs.
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
				}
				else{
					if (progressDialog != null){
						// Dismiss failures, such as a window that is already gone, are ignored.
						// The reference is cleared either way, so a later show builds a new
						// dialog.
						try{
							progressDialog.dismiss();
						}
						catch(Exception ignored){}
						progressDialog = null;
					}
				}
			}catch(Exception e){
				// On failure while hiding, still try to dismiss the progress dialog.
				if(!show){
					if (progressDialog != null){
						try{
							progressDialog.dismiss();
						}
						catch(Exception ignored){}
						progressDialog = null;
					}
				}
			}
		}
	}
	
}
