/*
 * Shows one diary entry's text and posting time and, below it, that entry's comments, which are
 * fetched in the background and can be reloaded by pulling the list down. Users add a comment
 * through a dialog; the submit task and the fetch task both report to asyncTaskCompleted, which
 * rebuilds the list from the returned comments and clears the field of whichever task finished.
 * Location updates are active only between onResume and onPause, and the same LocationService is
 * handed to each submit task. A popup built once in onCreate opens DiaryMultimediaActivity to
 * capture or pick an image, audio or video item.
 */
package net.welnebex.android.ui.diary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import net.welnebex.Timer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.GetDiaryComments;
import net.welnebex.android.service.SubmitNewDiaryComment;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

public class DiaryComments extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryComment>>{
	
	/**
	 * Intent extra keys: the id is read as an int and becomes 0 when absent, and the JSON string
	 * is parsed into the DiaryItem whose text heads the screen.
	 */
	public static final String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
	public static final String EXTRA_DIARY_JSON = "EXTRA_DIARY_JSON";
	public static final int PICK_FILE = 1;
	public static final int TAKE_PICTURE = 2;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lstDiaryComments;
	private int topicId;
	/**
	 * Each field holds the task started most recently; asyncTaskCompleted compares the sender
	 * against both fields to tell a submit result from a fetch result.
	 */
	private SubmitNewDiaryComment submitCommentTask = null;
	private GetDiaryComments getDiaryCommentsTask = null;
	private TextView mErrorMessages;
	private LocationService locationService;
	private DiaryItem diaryItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_comments);
		
		//init location service
		locationService = new LocationService(this);
		
		mErrorMessages = (TextView)findViewById(R.id.error_msg_textview);
        
		// With no id extra this is 0, and that 0 is still sent to every fetch and submit call.
		topicId =getIntent().getIntExtra(EXTRA_DIARY_ID,0);
		String diaryItemJson = getIntent().getStringExtra(EXTRA_DIARY_JSON);
		diaryItem = new DiaryItem();
		diaryItem.fromJSON(diaryItemJson,"");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

	    setHomeAction(actionBar);
	    
	    actionBar.setTitle(R.string.diary_comments);
	    mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lstDiaryComments);
	    // Set a listener to be invoked when the list should be refreshed.
	    mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The pull header already shows progress, so this reload runs without a progress
				// dialog.
				refresh(false);
			}
		});
	    
	    mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
	    
		// The inner ListView receives the adapter; the pull wrapper only handles the gesture and
		// its header.
		lstDiaryComments = mPullToRefreshListView.getRefreshableView();
		
		// Tiles the background bitmap by repeating it horizontally and mirroring it vertically.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rss_item_bg_odd); 
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp); 
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
		
		final TextView txtDiaryNote = (TextView) findViewById(R.id.txtDiaryNote);
		final TextView txtTimePosted = (TextView) findViewById(R.id.txtTimePosted);
		
		txtDiaryNote.setText(diaryItem.getText());
		txtTimePosted.setText(diaryItem.getTimePosted());
		
	    // The first load shows a progress dialog, unlike pull-to-refresh reloads.
	    refresh(true);
	    // The popup is built once here and shown again on every AddDiary action.
	    optionsPopupWindow = popupWindowUploadOption();
	}
		
	/**
	 * Registering here and unregistering in onPause limits location updates to the time the screen
	 * is in the foreground.
	 */
	protected void onResume() {
		locationService.registerForLocationUpdate();	
		super.onResume();
	}
	
	protected void onPause() {	
		locationService.unregisterLocationUpdate();
		super.onPause();
	}
	
	/**
	 * Replaces the stored task, so an older fetch that finishes later no longer matches
	 * getDiaryCommentsTask and does not clear it. The same flag controls both the progress display
	 * and the task's active state.
	 */
	protected void refresh(boolean isShowProgress){
		getDiaryCommentsTask = new GetDiaryComments(this,this);
		getDiaryCommentsTask.setShowProgress(isShowProgress);
		getDiaryCommentsTask.setIsActive(isShowProgress);
		getDiaryCommentsTask.execute(WelneBexApplication.UM.getCurrentUser(), topicId);		
	}
	
	public void onAddCommentClicked(View target){
		    		 
		// The listeners of both dialog buttons capture this EditText.
		final EditText input = new EditText(this);
		input.setText("");
		input.requestFocus();
	    new AlertDialog.Builder(this)
	    .setIcon(getResources().getDrawable(R.drawable.logo))
	    .setTitle(getResources().getString(R.string.add_comment))
	    .setView(input)
	    .setPositiveButton(getResources().getString(R.string.forum_comments_send_btn), 
				    	new DialogInterface.OnClickListener() {			
				        public void onClick(DialogInterface dialog, int whichButton) {				            
				        	// Trimming makes whitespace count as empty, e.g. "   " becomes "" and
				        	// takes the validation branch.
				        	String comment = input.getText().toString().trim();		        	
				    		if("".equals(comment)){
				    			// The dialog closes on either button, so the error appears as a
				    			// toast and as the animated inline message instead of inside the
				    			// dialog.
				    			Toast.makeText(DiaryComments.this, R.string.validation_enter_comment, Toast.LENGTH_LONG).show();		    			
				    			mErrorMessages.setText(getResources().getString(R.string.validation_enter_comment));
				    			Utils.showValidationViewAnimation(DiaryComments.this.getApplicationContext(), mErrorMessages);
				    		}else{
				    			Utils.hideSoftKeyboard(input);
				    			// This task also reports to this activity, so its returned comment
				    			// list replaces the list on screen.
				    			submitCommentTask = new SubmitNewDiaryComment(DiaryComments.this,locationService,DiaryComments.this);
				    			submitCommentTask.setIsActive(true);
				    			submitCommentTask.execute(WelneBexApplication.UM.getCurrentUser(), topicId, comment);
				    		}		    		
				        }
	    }).setNegativeButton(getResources().getString(R.string.forum_comments_clear_btn), 
	    			new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	Utils.hideSoftKeyboard(input);
				        }
	    }).show();
	    // Opens the soft keyboard about 100 ms after show() is called, on the Timer callback.
	    Timer tmr = new Timer();
	    tmr.start(100, new Timer.TimerElasped() {
	    	@Override
	    	public void elasped(Timer timer, long realElaspedTimeMili) {
	    		Utils.showSoftKeyboard(input);
	    	}
	    });
	}

	/**
	 * On error, or on an empty list, the adapter and list visibility stay as they were. The field of
	 * the task that finished is cleared and the pull indicator is reset in every case.
	 */
	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryComment> result,
			boolean hadError) {
		if(!hadError){			
			// An empty result leaves the current adapter and the hidden or visible state of the
			// list layout unchanged.
			if(result.size() > 0){	
				LinearLayout mListLayout = (LinearLayout) findViewById(R.id.list_layout);
				mListLayout.setVisibility(View.VISIBLE);
				// A new adapter is built for every non-empty result instead of updating the
				// existing one.
				DiaryCommentListAdapter adpt = new DiaryCommentListAdapter(this, result);				
				lstDiaryComments.setAdapter(adpt);	
				// Only a non-empty result from the submit task sets the static Diary.needsRefresh
				// flag.
				if(sender.equals(submitCommentTask)){ 
					Diary.needsRefresh = true;
				}
			}
		}
		// These are identity checks, so only the task currently stored in a field clears that
		// field.
		if(sender == submitCommentTask)
			submitCommentTask = null;
		if(sender == getDiaryCommentsTask)
			getDiaryCommentsTask = null;
		// Resets the pull header even when the load was not started by a pull.
		mPullToRefreshListView.onRefreshComplete();
		
	}
	
	
	/**
	 * Builds rows from the diary_list_item layout and reuses recycled views through the view tag.
	 */
	public class DiaryCommentListAdapter extends ListViewBaseAdapter<DiaryComment>{
		
		public DiaryCommentListAdapter(Context context, List<DiaryComment> items){		
			super(context);
			setItems(items);		
		}

		
		@Override		
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			ViewGroup listItemView;
			if (convertView == null) {
				// Passing false attaches nothing here, because the ListView itself adds the
				// returned row.
				listItemView = (ViewGroup) inflater.inflate(R.layout.diary_list_item, parent, false);
		    } else{
		    	listItemView = (ViewGroup) convertView;
		    }
			
			// Only rebind when the recycled view shows a different comment
			if(listItemView.getTag() == null || !listItemView.getTag().equals(getItem(position).getId())){
				// Storing the comment id in the tag lets a later call skip binding when the
				// recycled row already shows this comment.
				listItemView.setTag(getItem(position).getId());
			
				final TextView txtNote = (TextView) listItemView.findViewById(R.id.txtNote);
				// The view with id txtCommentCount shows the author line in this row.
				final TextView txtAuthor = (TextView) listItemView.findViewById(R.id.txtCommentCount);			
				final TextView txtWeekDay = (TextView) listItemView.findViewById(R.id.txtWeekDay);
				final TextView txtDay = (TextView) listItemView.findViewById(R.id.txtDay);
				final TextView txtMonth = (TextView) listItemView.findViewById(R.id.txtMonth);
				ImageView imgArrow = (ImageView) listItemView.findViewById(R.id.imgArrow); 
				LinearLayout datelayout = (LinearLayout) listItemView.findViewById(R.id.date_layout);
				datelayout.setVisibility(View.GONE);
				imgArrow.setVisibility(View.GONE);
				
				txtNote.setText(getItem(position).getText());
				// Joins the "by" string and the source name directly, with no separator added in
				// code.
				txtAuthor.setText(new StringBuilder(getResources().getString(R.string.by)).append(getItem(position).getSourceName()).toString());	
				
				Calendar c = getItem(position).getCreationDateObj();			
				// Locale.US fixes English output: %ta gives the short weekday such as "Mon", %tb
				// the short month such as "Jan", and %td the two-digit day such as "05".
				String day = new Formatter(Locale.US).format("%ta", c).toString();
				String month = new Formatter(Locale.US).format("%tb", c).toString();
				String date = new Formatter(Locale.US).format("%td", c).toString();
				
				txtWeekDay.setText(day); 
				txtDay.setText(date); 
				txtMonth.setText(month); 
			}
			
			return listItemView;
		}
	}
	
	/**
	 * Created in onCreate and shown by AddDiary, so the popup must exist before that action can
	 * run.
	 */
	PopupWindow optionsPopupWindow;
	public class AddDiary extends WelneBexAction {
		public AddDiary(Object tag) {
			super(tag, R.drawable.upload);
		}
		@Override
		public void performAction(View view) {
			// Drops the popup below the tapped view, shifted 50 px right and 5 px down.
			optionsPopupWindow.showAsDropDown(view,50, 5);
		}
	}
		
	
	/**
	 * Each of the three buttons starts DiaryMultimediaActivity with the "type" extra set to
	 * "Image", "Audio" or "Video", shows a toast and then dismisses the popup.
	 */
	public PopupWindow popupWindowUploadOption() {	        
        // initialize a pop up window type
        final PopupWindow popupWindow = new PopupWindow(this);

        final View contentView = LayoutInflater.from(this).inflate(R.layout.upload_options_popup, null); 
        Button mCapturePhotoBtn = (Button) contentView.findViewById(R.id.capture_photo);
        mCapturePhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mMultimediIntent = new Intent(DiaryComments.this, DiaryMultimediaActivity.class);
				mMultimediIntent.putExtra("type", "Image");
				startActivity(mMultimediIntent);
				Toast.makeText(DiaryComments.this, "Capture Photo", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		});
		Button mCaptureAudeoBtn = (Button) contentView.findViewById(R.id.capture_audio);
		mCaptureAudeoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mMultimediIntent = new Intent(DiaryComments.this, DiaryMultimediaActivity.class);
				mMultimediIntent.putExtra("type", "Audio");
				startActivity(mMultimediIntent);
				Toast.makeText(DiaryComments.this, "Capture Audeo", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		});
		Button mCaptureVideoBtn = (Button) contentView.findViewById(R.id.capture_video);
		mCaptureVideoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mMultimediIntent = new Intent(DiaryComments.this, DiaryMultimediaActivity.class);
				mMultimediIntent.putExtra("type", "Video");
				startActivity(mMultimediIntent);
				Toast.makeText(DiaryComments.this, "Capture Video", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		});

        // set pop up window feature
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        return popupWindow;
    }

}
