/*
 * Shows a date picker for the first question of a section, plus a time picker when the section's
 * isRandom flag is set. On save it writes the picked moment to that question's Response as text in
 * DATE_FORMAT. load seeds the pickers from any earlier answer in that format, and the picker
 * listeners mark the value as changed. save then checks that flag, a year range and an optional
 * JavaScript rule. load must run before save, since save reads the pickers, context and survey
 * that load stored.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.RhinoJavaScript;
import net.welnebex.android.ui.out_smart_flu.R;

public class DateTimeQuestion implements ISurveyUI {

	private Context context;
	private Survey mSurvey;
	private RhinoJavaScript jsEngine;
	private Section section;
	private Calendar selectedDate = null;
	private Context mContext;
	private boolean showTimeAlso = false;
	/**
	 * Used both to store answers and to parse them back; Z writes the zone as a numeric offset.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String RECEIVED_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
	private static final String TAG = "DateProfile";
	private DatePicker datePicker;
	private TimePicker timePicker;
	private View view;
	private Button btnDateTime;
	/**
	 * True once the user moves a picker or an earlier answer was parsed; a required section passes
	 * only when this is set.
	 */
	private boolean valueChanged = false;
	private String validationMsg;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		// The inflated view is kept, so a later load rebinds the same widgets instead of inflating
		// again.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.survey_date_time,
					parent, false);

		mContext = context;
		this.section = section;
		validationMsg = context.getResources().getString(
				R.string.generaliz_validation_msg);
		this.context = context;
		this.mSurvey = survey;

		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		showTimeAlso = this.section.isRandom();
		
		if(!showTimeAlso) {
			timePicker.setVisibility(View.GONE);
		} else {
			timePicker.setVisibility(View.VISIBLE);
		}
		
		Utils.setQuestionText(mContext, section, question);
		Date dateObj = null;
		Calendar c = Calendar.getInstance();

		String selectedAns = this.section.getQuestions().get(0).getResponse()
				.getText();
		// An answer that fails to parse is logged, and the pickers fall back to the current date
		// and time.
		if (!Utils.stringIsNullOrEmpty(selectedAns)) {
			DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

			try {
				dateObj = dateFormat.parse(selectedAns);
			} catch (ParseException e) {
				dateObj = null;
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}

		try {
			
			if (dateObj != null) {
				c.setTime(dateObj);
				valueChanged = true;
			}

			selectedDate = c;
			datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					Utils.printLog("DateTime", "Date changed", 'i');
					dateTimeChanged();
				}
				
			});
			
			if (showTimeAlso) {
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						Utils.printLog("DateTime", "Time changed", 'i');
						dateTimeChanged();
					}
					
				});
			}
			
		} catch (Exception ex) {

		}

		// With no earlier answer this clears any flag left from an earlier load of the same
		// instance, so the section starts unchanged.
		if (Utils.stringIsNullOrEmpty(selectedAns))
			valueChanged = false;

		return view;
	}
	
	private void dateTimeChanged() {
		valueChanged = true;
	}

	@Override
	public boolean save(Section section) {
		boolean hasValue = false;
		if (selectedDate == null)
			selectedDate = Calendar.getInstance();
		
		boolean inRange = false;
		
		if(showTimeAlso)
			selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		else
			selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 15);

		DateFormat f = new SimpleDateFormat(DATE_FORMAT);
		String ans = f.format(selectedDate.getTime());
		// The answer is stored before any check below, so it stays on the Response even when save
		// returns false.
		section.getQuestions().get(0).getResponse().setText(ans);
		// The formatted string is never empty, so this branch always runs and the outcome comes
		// down to valueChanged; when nothing changed the general message is set again.
		if (section.isRequired() || ans != null && !ans.equals(""))
			if (valueChanged)
				hasValue = true;
			else
				validationMsg = context.getResources().getString(
						R.string.generaliz_validation_msg);
		else
			hasValue = true;
		
		// Max and min answers serve as year bounds, and 0 switches either bound off; with min 1900
		// and max 2000, picking 2005 fails with a message showing both bounds.
		if(section.getMaxAnswers() != 0 && section.getMaxAnswers() < datePicker.getYear() || section.getMinAnswers() != 0 && section.getMinAnswers() > datePicker.getYear()){
			validationMsg = String.format(mContext.getResources().getString(R.string.year_range), section.getMinAnswers(), section.getMaxAnswers());
		}
		else
			inRange = true;

		 // Validating through JS
		 if(!Utils.stringIsNullOrEmpty(section.getJavascriptValidationLogic()))
			try {
				jsEngine = new RhinoJavaScript();
				String validatJs = jsEngine.execValidationLogic(
						section.getJavascriptValidationLogic(), mSurvey);
				Utils.printLog("JsCheck", "JS validation result:" + validatJs, 'd');
				// The script result arrives as text; 0.0 means the rule rejected the answer, and
				// the script's own message is shown unless it is empty.
				if(validatJs.equals("0.0")){
					String validationMs = jsEngine.getValidationMsg(mSurvey);
					if("".equals(validationMs))
						validationMsg = mContext.getResources().getString(R.string.invalide_date);
					else
						validationMsg = validationMs;
					return false;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// Any error while running the script also blocks saving.
				return false;
			}

		return (!section.isRequired() || hasValue) && inRange;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
