/*
 * Edits a date and time for a Profile. load parses getDateTime() in RECEIVED_DATE_FORMAT as GMT to
 * set the DatePicker and reads hour and minute from fixed character positions for the TimePicker.
 * save combines both pickers into a Calendar and stores it in the profile in DATE_FORMAT_NEW, so
 * the text read and the text written use different formats. The TimePicker is hidden when app_name
 * equals "OutSmart Flu", yet save still reads it.
 */
package net.welnebex.android.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.out_smart_flu.R;

public class DateProfile implements IProfileEditor {
	private static final String TAG = "DateProfile";
	/**
	 * Format of getDateTime() that load expects, e.g. 03/15/2012 02:30 PM; the hour and minute
	 * helpers depend on its fixed positions.
	 */
	public static final String RECEIVED_DATE_FORMAT = "MM/dd/yyyy hh:mm a";
	public static final String DATE_FORMAT = "MM-dd-yyyy";
	/**
	 * Format written by save, with a 24-hour clock, e.g. 03-15-2012 14:30.
	 */
	public static final String DATE_FORMAT_NEW = "MM-dd-yyyy HH:mm";
	
	
	private View view;
	/**
	 * Created on the first save and reused on later saves.
	 */
	private Calendar selectedDate = null;

	@SuppressLint("SimpleDateFormat")
	public View load(ViewGroup parent, Context context, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if(profile.isLangRTL()){
				view = inflater.inflate(R.layout.date_profile_editor_rtl, parent, false);
			} else{
				view = inflater.inflate(R.layout.date_profile_editor, parent, false);
			}
		}

		String profileTitle = profile.getDisplayName();
		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

		if (profile.getImageResourceId() == 0) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(context.getResources().getDrawable(profile.getImageResourceId()));
		}

		question.setText(profileTitle);
		question.setTypeface(Utils.setTypeface(context));
		TimePicker mTimePicker= (TimePicker) view.findViewById(R.id.timePicker);
		Resources res=context.getResources();
		String appName=res.getString(R.string.app_name);
		if(appName.equals("OutSmart Flu")){
			mTimePicker.setVisibility(View.GONE);
		}
		// Hour and minute are set in separate try blocks, so a failure on one still lets the other
		// run; on a null or short string the picker keeps its current value.
		try {
			mTimePicker.setCurrentHour(getCurrentHour(profile.getDateTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mTimePicker.setCurrentMinute(getCurrentMinute(profile.getDateTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date dateObj = null;

		Calendar c = Calendar.getInstance();

		

		// An empty value leaves dateObj null, and so does a parse failure.
		if(Utils.stringIsNullOrEmpty(profile.getValue())) {

		} else {
			Utils.printLog(TAG, "Current profile date value: " + profile.getDateTime(), 'i');
			SimpleDateFormat f = new SimpleDateFormat(RECEIVED_DATE_FORMAT);
			// Parsing and the Calendar below both use GMT, so the fields read back match the text:
			// 03/15/2012 02:30 PM gives year 2012, month index 2, day 15.
			TimeZone tz = TimeZone.getTimeZone("GMT");
			f.setTimeZone(tz);

			try {
				dateObj = f.parse(profile.getDateTime());
			} catch (ParseException e) {
				dateObj = null;
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}

		try {
			c.setTimeZone(TimeZone.getTimeZone("GMT"));
			// setTime(null) throws, sending an empty or unparsable value to the fixed values in
			// the catch.
			c.setTime(dateObj);
			datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} catch(Exception e) {
			datePicker.updateDate(1970, 1, 1);
		}

		return view;
	}
	
	/**
	 * Reads characters 11–12, the hh field, as a 24-hour value: "03/15/2012 02:30 PM" gives 14,
	 * and 12 AM gives 0. Throws on shorter or non-numeric text.
	 */
	private Integer getCurrentHour(String dateTime) {
		return Integer.parseInt(dateTime.substring(11, 13)) % 12 + (dateTime.endsWith("PM") ? 12 : 0);
	}
	
	private Integer getCurrentMinute(String dateTime) {
		// Characters 14–15 are the minutes: 03/15/2012 02:30 PM gives 30.
		return Integer.parseInt(dateTime.substring(14, 16));
	}

	@SuppressLint("SimpleDateFormat")
	public void save(Profile profile) {
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		
		if(selectedDate == null) {
			selectedDate = Calendar.getInstance();
		}
		// Only year through minute are set; seconds and milliseconds stay from creation but are
		// not formatted.
		selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
		datePicker.clearFocus();
		// Calendar and formatter both use the default zone, so the picked fields come out
		// unchanged: 2012, month index 2, day 15, 14:30 becomes 03-15-2012 14:30.
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_NEW);
		
		Calendar c = Calendar.getInstance();
		

		profile.setValue(f.format(selectedDate.getTime()));
		Utils.printLog("Datta","Date tiem value at the time of submit:"+profile.getValue(), 'd');
		
		Utils.hideSoftKeyboard(datePicker);
		

		Utils.printLog(TAG, "ProfileDate set to time " + profile.getDateTime(), 'i');
	}
	
}
