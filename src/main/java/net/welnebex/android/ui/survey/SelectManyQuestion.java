package net.welnebex.android.ui.survey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

/***
 * Implementation of the multiple choice part of any given panel.
 * Maps to multiple choice list.
 * 
 *
 */
public class SelectManyQuestion implements ISurveyUI, AdapterView.OnItemClickListener {
	private MultipleChoiceAdapter adapter;
	private View view; // The created view
	private Context context;
	private String validationMsg = "";
	private ListView listView;
	private EditText mOtherEditText;

	@Override
	public View load(ViewGroup parent, Context context, Survey surveyQuestion, Section section) {
		
		this.context = context;
		// The view is inflated only on the first load and reused afterwards, so the RTL layout
		// choice is fixed then. It is not attached to parent.
		if (this.view == null) {
			LayoutInflater i = LayoutInflater.from(context);
			
			if (section.isLangRTL()) {
				view = i.inflate(R.layout.survey_selectmany_rtl, parent, false);
			} else {
				view = i.inflate(R.layout.survey_selectmany, parent, false);
			}
		}
		
		TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(context, section, questionTextView);

		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);	
		mOtherEditText = (EditText) view.findViewById(R.id.other_text_edittext);
		
		adapter = new MultipleChoiceAdapter(context, section, answersArray);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// Defaults are checked only while no answer is saved; the saved response is applied on top.
		boolean answered = q.getResponse().getAnswerIds() != null && q.getResponse().getAnswerIds().size() > 0;
		for (int i = 0; i < answersArray.length; i++) {
			listView.setItemChecked(i, answersArray[i].getIsDefault() && !answered);
		}
		adapter.selectFromCurrentResponse(listView);
		
		Response response = q.getResponse();
		// Saved "other" text is shown read-only; without one the field starts empty and hidden.
		if(!Utils.stringIsNullOrEmpty(response.getText())){
			mOtherEditText.setVisibility(View.VISIBLE);
			mOtherEditText.setEnabled(false);
			mOtherEditText.setText(response.getText());
		} else {
			mOtherEditText.setVisibility(View.GONE);
			mOtherEditText.setText("");
		}
		
		return view;
	}

	
	@Override
	public boolean save(Section section) {
		
		boolean valid = false;
		boolean saved = true;
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);		
		Question question = section.getQuestions().get(0);
		// The response is cleared before any check, so it is reset even when validation fails.
		question.getResponse().clear();
		validationMsg = "";

		
		// The array can hold positions mapped to false after an item is unchecked, so each
		// position is tested with get(i). A non-empty array can still yield no ids.
		SparseBooleanArray sparseArray = lv.getCheckedItemPositions();
		//SparseBooleanArray has position and true or false value associated with each position.
		
		if (sparseArray != null && sparseArray.size() > 0) {
			// The SparseBooleanArray may not be a list of sequential items,
			// we will need to make our own list of ids
			List<Long> answerIds = new ArrayList<Long>();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (sparseArray.get(i)) {
					Answer answer = adapter.getItem(i);
					answerIds.add(answer.getId());
				}
			}
			
			Utils.printLog("DevLog", "Other field text: "+mOtherEditText.getText().toString(), 'd');
			
			
			// Other text is stored only when non-empty and only when some item is checked.
			if(!Utils.stringIsNullOrEmpty(mOtherEditText.getText().toString()))
			{
				question.getResponse().setText(mOtherEditText.getText().toString());
			}
			
			if (section.isRequired()) {
				//Check is required or at most n answer
				if(section.isExactMinAnswers()){
					//Check for exact answers
					if(answerIds.size() == section.getMinAnswers()){	
						question.getResponse().setAnswerIds(answerIds);
						valid = saved;
					}else{
						valid = false;
						validationMsg = String.format(context.getResources().getString(R.string.please_select_exactly_ans), section.getMinAnswers());
					}
				}else{
					// getMinAnswers is an upper bound here. With 2: one or two ids pass, zero
					// gives "not answered", three gives "at most".
					if (answerIds.size() > 0 && answerIds.size() <= section.getMinAnswers()){
						question.getResponse().setAnswerIds(answerIds);						
						valid = saved;
					}else{
						if(answerIds.size() <= 0){
							validationMsg = context.getString(R.string.error_section_not_answered);							
						}else{
							validationMsg = String.format(context.getResources().getString(R.string.please_select_at_most_ans), section.getMinAnswers());
						}
						valid = false;
					}
				}
			} else {
				// An optional section with no ids leaves the response as cleared.
				if (answerIds.size() > 0) {
					question.getResponse().setAnswerIds(answerIds);
				}
				valid = saved;
			}
			
		} else {
			if(section.isRequired()){
				validationMsg = context.getString(R.string.error_section_not_answered);
				valid = false;
			}else{
				valid = saved;
			}
		}
		return valid;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}
	@Override
	public boolean goingBack() {
		return true;
	}

	public boolean needsScrollingContainer() {
		// This view has a scrollable view control
		return false;
	}

	/***
	 * Returns a resource ID for the list item's layout
	 * 
	 * @param section
	 *            The section this will be used in to test RightToLeft.
	 * @return Layout ID of either a LTR or RTL list item layout.
	 */
	private static int getListItemLayout(Section section) {
		// Item layout follows the answer language's direction, which is set separately from the
		// question layout's direction.
		return (section.isAnswerLangRTL()) 
		        ? R.layout.simple_list_item_multiple_choice_custom_rtl 
		        : R.layout.simple_list_item_multiple_choice_custom;
	}
	
	/***
	 * Adapter handling the response content of a selectmany
	 * question to a listview.
	 * 
	 */
	private class MultipleChoiceAdapter extends ArrayAdapter<Answer> {
		private Section section;

		protected MultipleChoiceAdapter(Context context, Section section, Answer[] answers) {
			super(context, getListItemLayout(section), answers);
			this.section = section;
		}

		/***
		 * Determines the selected item indices based on the current response
		 * 
		 * @return Selected item indices
		 */
		private List<Integer> getIndecesForCurrentResponse() {
			Question q = section.getQuestions().get(0);
			Response response = q.getResponse();
			List<Integer> selectedIds = new ArrayList<Integer>();
			if ((response.getAnswerIds() != null) && 
				(response.getAnswerIds().size() > 0)) 
			{
				// If the response has answers
				for (int j = 0; j < response.getAnswerIds().size(); j++) {
					long id = response.getAnswerIds().get(j);
					// Maps saved ids to list positions. Ids with no matching answer are skipped.
					for (int i = 0; i < q.getAnswers().size(); i++) {
						Answer a = q.getAnswers().get(i);
						if (id == a.getId()) {
							selectedIds.add(i);
						}
					}
				}
				return selectedIds;
			}
			return selectedIds;
		}

		
		/***
		 * Select the items in the listview using the current responses saved ids.
		 * 
		 * @param parent
		 *            ListView to select items from
		 */
		private void selectFromCurrentResponse(ListView parent) {
			List<Integer> indexesToSelect = getIndecesForCurrentResponse();
			for (int i = 0; i < indexesToSelect.size(); i++) {
				parent.setItemChecked(indexesToSelect.get(i), true);
			}
		}

	}


	@Override
	public String getValidationMessage() {
		return validationMsg;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		boolean checked = listView.isItemChecked(position);
		Answer ans = adapter.getItem(position);
		int isExclusive = ans.getExclusiveOption();

		if(checked)
		{
			for (int i = 0; i < listView.getCount(); i++) 
			{
				Answer curAns = adapter.getItem(i);
				
				// When an item is checked, every other item with a different exclusive flag is
				// unchecked. If the checked item is exclusive, all others are unchecked. Example:
				// checking a normal item clears exclusive ones and keeps other normal ones.
				if ((i != position) 
					&& ((curAns.getExclusiveOption() != isExclusive) 
					|| (isExclusive == 1))) 
				{					
					listView.setItemChecked(i, false);
					// An unchecked "other" row hides and empties the text field, so save does not
					// store it.
					if(curAns.getOtherOption() == 1) {
						mOtherEditText.setVisibility(View.GONE);
						mOtherEditText.setText("");
					}
					
				}
			}
			
			Utils.printLog("DevLog", "Other option Value: "+adapter.getItem(position).getOtherOption(), 'd');
			if(adapter.getItem(position).getOtherOption() == 1)
			{
				if(listView.isItemChecked(position))
				{
					AlertDialogBuilderLocal alertDialogBuilder = new AlertDialogBuilderLocal(context, adapter.getItem(position).getId());
					alertDialogBuilder.createExampleDialog().show();
				}
				else{
					mOtherEditText.setVisibility(View.GONE);
				}
			}
		}
		else if(adapter.getItem(position).getOtherOption() == 1)
		{
			// Emptying the text keeps save from storing it for an unchecked "other" row.
			mOtherEditText.setVisibility(View.GONE);
			mOtherEditText.setText("");
		}
		
		
	}
	
	public class AlertDialogBuilderLocal extends View
	{
		Context mContext;
		long answerId;	
		
		public AlertDialogBuilderLocal(Context context, long anserId) {
			super(context);
			this.mContext = context;
			this.answerId = anserId; 
		}
		
		
		/**
		 * Builds the dialog that asks for the "other" value. OK copies the input into the
		 * read-only field. Cancel leaves the row checked and the field unchanged.
		 */
		public Dialog createExampleDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setTitle(mContext.getResources().getString(R.string.enter_value));

			final EditText input = new EditText(mContext); 
			input.requestFocus();
			builder.setView(input);
			
			builder.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
			    public void onClick(DialogInterface dialog, int whichButton) {
			      
			    	mOtherEditText.setText(input.getText().toString());
			    	mOtherEditText.setVisibility(View.VISIBLE);
			    	mOtherEditText.setEnabled(false);
			    	mOtherEditText.setFocusable(false);
			    	
			    }
			});

			builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			    public void onClick(DialogInterface dialog, int which) { 
			        // Canceled.
			    }
			});
			
			// The dialog is shown by the caller after this returns, so the keyboard request is
			// delayed 100 ms.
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
	

}
