package net.welnebex.android.ui.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.survey.SingalSelectRadioButton;

/**
 * Asks for the extra text of a single-choice answer: the dynamic-explode value when a prompt
 * text is given, otherwise the "other" value. OK shows the input read-only through
 * SingalSelectRadioButton; Cancel changes nothing.
 */
public class AlertDialogBuilder {

	/** Extra text per answer id; pre-fills the dialog and keeps the last value entered. */
	public static Map<Long, String> returnValue = new HashMap<Long, String>();

	private Context mContext;
	private String text;
	private long answerId;

	public AlertDialogBuilder(Context context, String text, long answerId) {
		this.mContext = context;
		this.text = text;
		this.answerId = answerId;
	}

	public Dialog createExampleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mContext.getResources().getString(R.string.enter_value));
		final boolean dynamicExplode = !Utils.stringIsNullOrEmpty(text);
		if (dynamicExplode)
			builder.setMessage(text);

		final EditText input = new EditText(mContext);
		String saved = returnValue.get(answerId);
		if (saved != null)
			input.setText(saved);
		input.requestFocus();
		builder.setView(input);

		builder.setPositiveButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						returnValue.put(answerId, value);
						if (dynamicExplode)
							SingalSelectRadioButton.setDinamicText(value);
						else
							SingalSelectRadioButton.setOtherText(value);
					}
				});

		builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
					}
				});

		// The caller shows the dialog after this returns, so the keyboard request is delayed.
		Timer tmr = new Timer();
		tmr.start(100, new Timer.TimerElasped() {

			@Override
			public void elasped(Timer timer, long realElaspedTimeMili) {
				Utils.showSoftKeyboard(input);
			}
		});

		return builder.create();
	}
}
