/*
 * Stopwatch question whose elapsed time is saved as "mm:ss" text. Start toggles between running
 * and stopped, and Reset stops the clock and zeroes it; both share one click listener that tells
 * them apart by their tags. load turns the saved text back into milisPassed so a new run carries
 * on from it. While running, SS_Timer posts the elapsed time every 250 ms through a Handler to
 * handleMessage, which updates the display. save stops a running timer and stores the shown text.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Closeable;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class TimerQuestion implements ISurveyUI,Handler.Callback {

    private TextView txtTimer;
    private Button btnStart;
    private Button btnReset;

    private SS_Timer timer;
    private View view;
    private Context mContext;
    Section section;
    /**
     * Elapsed milliseconds kept across stops; the next run starts from this offset.
     */
    private long milisPassed = 0;

    public View load(ViewGroup root, Context context, Survey survey, Section section) {
		mContext = context;
		this.section = section; 
    	if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.survey_timer, root, false);
        }
        
        TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
        Utils.setQuestionText(mContext, section, instruction);
        
        txtTimer = (TextView) view.findViewById(R.id.txtTimer);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStart.setBackgroundResource(R.drawable.start_timer_btn);
        btnReset = (Button) view.findViewById(R.id.btnReset);
		btnReset.setBackgroundResource(R.drawable.reset_timer_disable);
		// Reset's tag never changes, while Start's switches between "started" and "stopped".
		btnReset.setTag("reset");
		
		//retrieve saved value, stored as mm:ss
		String val = section.getQuestions().get(0).getResponse().getText();
		if(Utils.stringIsNullOrEmpty(val)) {
		    val = "00:00";
        }

        try {
			// For example "02:30" gives 2 * 60 + 30 = 150 s, so 150000 ms. Text that doesn't yield
			// two numbers leaves milisPassed unchanged but is still displayed.
			String[] mval = val.split(":");

            int iMin = Integer.parseInt(mval[0]);
            int iSec = Integer.parseInt(mval[1]);
    		
    		milisPassed = (iMin*60+ iSec)*1000;
    		if(milisPassed > 0) {
    		    btnReset.setEnabled(true);
            }
		} catch(Exception e) {}

		txtTimer.setText(val);
        
        View.OnClickListener btnListner = new View.OnClickListener() {
			public void onClick(View v) {
				Button btn = (Button) v;
				// A Stop press or a Reset press keeps the elapsed time, shows Start again and
				// enables Reset.
				if ("started".equals(btn.getTag()) || "reset".equals(btn.getTag())) {
					if(timer!=null) {
						milisPassed = timer.stop();
						}
							
					btnStart.setText(mContext.getResources().getString(R.string.start));
					btnStart.setBackgroundResource(R.drawable.start_timer_btn);
				    btnReset.setBackgroundResource(R.drawable.reset_timer_btn);
					btnReset.setEnabled(true);
					btnStart.setTag("stopped"); 
					
					// Reset also clears the display and the elapsed time and disables itself.
					if("reset".equals(btn.getTag())){
						txtTimer.setText("00:00");
						milisPassed = 0;
						btnReset.setEnabled(false);
					}
					
				} else {
                    // A new SS_Timer for each run, started from milisPassed so time adds up across
                    // runs; Reset stays disabled while it runs.
                    timer = new SS_Timer();
					timer.start(0, TimerQuestion.this, milisPassed);
					btnStart.setText(mContext.getResources().getString(R.string.stop));
					btnStart.setBackgroundResource(R.drawable.stop_timer_btn);
					btnReset.setBackgroundResource(R.drawable.reset_timer_disable);
					btnReset.setEnabled(false);
					btnStart.setTag("started");
					
				}
			}
		};
		
		btnStart.setOnClickListener(btnListner);
		btnReset.setOnClickListener(btnListner);

		return view;
    }

    /**
     * Runs on the thread that called start, the click handler's thread, and shows the text the
     * timer built.
     */
    public boolean handleMessage(Message msg) {
    	String timePassed = (String)msg.obj;
    	txtTimer.setText(timePassed);
		return false;
	}

    public boolean save(Section section) {
        // A running timer is stopped so the saved text matches what is shown; a later start
        // resumes from the time kept here.
        if("started".equals(btnStart.getTag())){
            milisPassed = timer.stop();
            btnStart.setText(mContext.getResources().getString(R.string.start));
            btnStart.setBackgroundResource(R.drawable.start_timer_btn);
            btnStart.setTag("stopped");
        }

        boolean ret;
        // The check compares the shown text, so a run shorter than one second still counts as
        // unanswered.
        if (section.isRequired() && "00:00".equals(txtTimer.getText().toString())) {
            ret = false;
        }
        else {
            ret = true;
        }
        
        if(ret) {
            section.getQuestions().get(0).getResponse().setText(txtTimer.getText().toString());
        }
        return ret;
    }
    
    public boolean requiresScroll() {
        return true;
    }

    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return true;
    }
    
    public String getValidationMessage() {
    	return mContext.getResources().getString(R.string.start_time_to_give_ans);
    }

    /**
     * start back-dates startedAt by the time already elapsed, so now minus startedAt is the
     * running total.
     */
    static class SS_Timer implements Closeable {

        Timer timer = null;
        long startedAt;

        Handler handler = null;

        private SS_Timer() {}

        public void start(int hoursToTimeout, Handler.Callback onTime, long starTime) {
            timer = new Timer();
            handler = new Handler(onTime);

            startedAt = Calendar.getInstance().getTimeInMillis();
            // With starTime 150000, startedAt lies 150 s in the past and the first tick shows
            // 02:30.
            startedAt = startedAt - starTime;
            TimerTask task = new TimerTask() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    long currTime = Calendar.getInstance().getTimeInMillis();
                    Message m = handler.obtainMessage(0);
                    // Seconds are truncated, e.g. 75400 ms gives 75 s and "01:15"; minutes are not
                    // wrapped into hours.
                    int seconds = (int) (currTime - startedAt) / (1000);
                    int min = seconds/60;
                    int sec = seconds%60;

                    String fStr = String.format("%02d:%02d", min, sec);
                    m.obj = fStr;
                    handler.sendMessage(m);
                }

            };
            // First tick at once, then every 250 ms on the Timer's own thread; the Handler moves
            // the text to its thread.
            timer.schedule(task, 0, 250);
        }
        
        /**
         * Returns the total elapsed time including the back-dated start, and removes queued ticks
         * before cancelling the Timer.
         */
        public long stop() {
        	long currTime = Calendar.getInstance().getTimeInMillis();
        	long r = (currTime-startedAt);
        	if(handler!=null){
        		handler.removeMessages(0);
        	}
        	
        	close();
			return r;
        }

        /**
         * Only cancels the Timer; the Handler is left as it is.
         */
        public void close() {
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
