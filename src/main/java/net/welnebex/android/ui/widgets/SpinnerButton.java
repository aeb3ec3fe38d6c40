package net.welnebex.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;

/**
 * Button that shows its current choice and, when clicked, opens a single-choice list of the
 * adapter's rows. A pick shows the row's text and is reported to the listener with this button
 * as the view argument.
 */
public class SpinnerButton extends Button {
	private ListAdapter adapter;
	private AdapterView.OnItemSelectedListener listener;
	private int selectedPosition = -1;

	public SpinnerButton(Context context) {
		super(context);
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSelectedListner(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		selectedPosition = -1;
	}

	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	/** Shows the row with this id as chosen, without telling the listener. */
	public void setSelectedId(long id) {
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				showSelection(i);
				return;
			}
		}
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (adapter == null || adapter.getCount() == 0)
			return handled;

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(adapter, selectedPosition,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showSelection(which);
								if (listener != null)
									listener.onItemSelected(null, SpinnerButton.this, which,
											adapter.getItemId(which));
							}
						}).show();
		return true;
	}

	private void showSelection(int position) {
		selectedPosition = position;
		setText(String.valueOf(adapter.getItem(position)));
	}
}
