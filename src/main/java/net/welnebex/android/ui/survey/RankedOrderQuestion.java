/*
 * Lets the user rank the answers of a section's first question by typing a number into each list
 * row. Ranks are kept in the adapter's ranks array by list position, so rows scrolled out of view
 * keep theirs. A focus listener and a text watcher, shared by every row, write into that array
 * through lastPosition. load may shuffle the answers and builds the adapter, which seeds ranks
 * from the saved response. save reads the array, checks the number of ranks against the section's
 * rules and, if they pass, stores answer ids and ranks as parallel lists.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.welnebex.android.URLImageParser;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class RankedOrderQuestion implements ISurveyUI {

	private ListView listView;
	private View view;
	private Context mContext;
	private List<Answer> answers;
	private RankedOrderAdapter adapter;
	private Response response;
	/**
	 * Holds the list position of the rank field that last gained focus, and stays -1 until one
	 * does. The text watcher keeps what is typed there as that position's rank, and isDuplicate
	 * skips this row so a field is not compared with itself.
	 */
	private int lastPosition = -1;

	/**
	 * Set by save and returned by getValidationMessage; it stays empty until save runs.
	 */
	private String validationMsg = "";


	/**
	 * One watcher serves every rank field and writes only to lastPosition. It therefore depends on
	 * the focus listener recording the row before the user types in it.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		private boolean isDuplicate(int current)
		{
			// Compares with the ranks kept for every position, shown or scrolled away; any
			// exception ends the scan and reports no duplicate.
			try {
				for (int i = 0; i < answers.size(); i++) {
					if(i != lastPosition) {
						if(adapter.ranks[i] == current)
							return true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			try {
				int max = answers.size();
				// The focused row's kept rank is dropped first, so empty text leaves it unranked.
				adapter.ranks[lastPosition] = 0;
				// Empty or non-numeric text throws and is ignored. So s.clear() below, which calls
				// back here with "", does not loop.
				int current = Integer.parseInt(s.toString());
				// Accepted ranks run from 1 to the answer count. With 4 answers, 0 and 5 are
				// rejected, and so is a 2 already held by another row.
				if(((current > max) || (current <= 0)) || isDuplicate(current))
				{

					Toast.makeText(mContext,mContext.getResources().getString(R.string.error_rank_range, 1, max) , Toast.LENGTH_SHORT).show();
					s.clear();
				} else {
					adapter.ranks[lastPosition] = current;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}


		}
	};

	/**
	 * requestFocus is posted so it runs after this touch is handled. Returning false lets the
	 * field handle the touch itself. The resulting focus change records the row in lastPosition.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {

			v.post(new Runnable() {
				
				@Override
				public void run() {
					v.requestFocus();					
				}
			});
			
			return false;
		}
	};

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

		mContext = context;
		// The field points at the question's own answer list, which the watcher uses for its upper
		// bound.
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();
		// The view is inflated only once and reused on later loads. The title, list and adapter
		// are rebuilt on every load.
		if(view == null)
		{

			LayoutInflater inflater = LayoutInflater.from(context);
			if(section.isLangRTL()) {
				view = inflater.inflate(R.layout.survey_rankedorder_rtl, parent, false);
			}else{
				view = inflater.inflate(R.layout.survey_rankedorder, parent, false);
            }
		}

		  TextView mQuestionTextView = (TextView) view.findViewById(R.id.surveyQuestion);
		  // Shows the display title when present, otherwise the question text. Both are rendered
		  // as HTML with images loaded by URLImageParser.
		  if(Utils.stringIsNullOrEmpty(section.getDisplayTitle())) { 
		      String qtext = section.getDisplayQuestionText();
		      URLImageParser p = new URLImageParser(mQuestionTextView, mContext, 2); 
		      Spanned htmlSpan = Html.fromHtml(qtext, p, null); 
		      SpannableString spantext = new SpannableString(htmlSpan);
		      mQuestionTextView.setText(spantext); 
		  } 
		  else{
			  URLImageParser p = new URLImageParser(mQuestionTextView, mContext, 2); 
		      Spanned htmlSpan = Html.fromHtml(section.getDisplayTitle(), p, null); 
		      SpannableString spantext = new SpannableString(htmlSpan); 
		      mQuestionTextView.setText(spantext);
		  }

		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		// The shuffle reorders the question's list in place, so the model keeps the new order and
		// the answers field sees it too.
		if (section.isRandom()) { // Randomize if applicable
			long seed = System.nanoTime();
			Collections.shuffle(answers, new Random(seed));
		}
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		// The adapter gets an array copy of the current order. Its positions are the indexes used
		// by ranks and by save.
		adapter = new RankedOrderAdapter(context, section, answersArray);
		listView.setAdapter(adapter);

		return view;
	}

	View.OnFocusChangeListener focusChangeListner = new View.OnFocusChangeListener() {
		
		
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Records the list position of the row that holds the focused field, not its child
			// index among the visible rows.
			if(hasFocus)
			lastPosition = listView.getPositionForView(v);
			
		}
	};




	@Override
	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();

		Utils.hideSoftKeyboard(lv);
		boolean valid = true;
		Question question = section.getQuestions().get(0);
		// The response is cleared before validation, so a rejected save leaves it empty.
		question.getResponse().clear();

		boolean deny = false;

		List<Long> answerIds = new ArrayList<Long>();
		List<Float> ranks = new ArrayList<Float>();
		int mt = 0;
		int filled=0;
		int minAns = section.getMinAnswers();
		// Counts the adapter items, including rows scrolled out of view.
		int ansCount = adapter.getCount();
		// Ranks needed default to the answer count. A positive task count in the section lowers
		// this and switches to the matching message.
		int topRankNeeded =ansCount;
		validationMsg = mContext.getResources().getString(R.string.validation_rank_order, ansCount);
		
		if(section.getNumTasks() >0)
		{
			topRankNeeded = section.getNumTasks();
			validationMsg = mContext.getResources().getString(R.string.validation_rank_order_one, topRankNeeded);
		}

		// Every answer id is added in list order, with its rank or 0f at the same index, so both
		// lists always have ansCount entries.
		for (int i = 0; i < ansCount; i++) {
			Answer answer = adapter.getItem(i);
			answerIds.add(answer.getId());
			// The rank kept for this position, as its row may be scrolled out of view.
			if(adapter.ranks[i] > 0)
			{
				ranks.add((float) adapter.ranks[i]);
				filled++;
			}
			else
			{
				mt++;
				ranks.add(0f);
			}
		}


		// Counts how many ranks form an unbroken run from 1. Ranks {2,1,0,4} contain 1 and 2 but
		// not 3, which gives 2.
		int rankedUpTo = 0;

		for(short i = 1; i <=ansCount; i++)
		{
			if(ranks.contains(Float.valueOf(i)))
			{
				rankedUpTo = i;
			}
			else
			{
				break;
			}
		}

		// With no ranks at all, only a required section is denied. An optional one saves every id
		// with rank 0.
		if(filled ==0)
		{
			if (section.isRequired())
				deny = true;
			else
				deny = false;
		}
		else if(minAns == 0) {
			// With minAns 0, exactly topRankNeeded rows must be ranked. With 4 answers and no task
			// count, all 4 are needed.
			if (filled != topRankNeeded) {
				deny = true;
				validationMsg = String.valueOf(mContext.getResources().getString(R.string.fill_count_not_equat_to_ar_most)
						+String.valueOf(topRankNeeded));
			} else {
				deny = false;
			}
		} else{
			if(minAns==1)
			{
				// With minAns 1, topRankNeeded is an upper limit. With minAns 2, it is a lower
				// limit.
				if(filled>topRankNeeded)
				{
					deny = true;
					validationMsg = String.valueOf(mContext.getResources().getString(R.string.fill_count_grater_than_at_most)
							+String.valueOf(topRankNeeded));
				}else{
					deny = false;
					}
			} else if (minAns==2)
			{
				if(filled<topRankNeeded)
				{
					deny = true;
					validationMsg = String.valueOf(mContext.getResources().getString(R.string.fill_count_less_than_at_most)
							+String.valueOf(topRankNeeded));
				}else{deny = false;}
			}
			else {
				// Any other minAns needs ranks 1 to topRankNeeded all present. With topRankNeeded
				// 3, ranks {1,2,4} give a run of 2 and are denied.
				if (rankedUpTo < topRankNeeded)
					deny = true;
				else
					deny = false;
			}
		}


		valid = !deny;
		if (!deny) {
			// Ids and ranks pair up by index: the rank at i belongs to the answer at i.
			question.getResponse().setAnswerIds(answerIds);
			question.getResponse().setRanks(ranks);
		}

		return valid;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack()
	{
		return true;
	}

	public boolean needsScrollingContainer() {
		return false;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}


	private class RankedOrderAdapter extends ArrayAdapter<Answer> {

		private int[] ranks;
		private LayoutInflater inflater;
		private Section section;

		protected RankedOrderAdapter(Context context, Section section, Answer[] answers) {
			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context);
			// One rank per answer, indexed like the adapter positions. Zero means unranked.
			ranks = new int[answers.length];
			this.section = section;
			// Saved ranks are found through the saved answer ids, as the answers may have been
			// shuffled since; a missing one leaves the rank at 0.
			for (int i = 0; i < answers.length; i++) {
				try {
					// Saved ranks are floats and are rounded to whole numbers here.
					ranks[i] = Math.round(response.getRanks().get(response.getAnswerIds().indexOf(answers[i].getId())));
				} catch (Exception ex) {
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Answer answer = getItem(position);
			// The rank kept for this position, saved or typed; 0 for none.
			int rank = ranks[position];
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ranked_order_item, parent, false);
				holder = new ViewHolder();
				holder.textItem = (TextView) convertView.findViewById(R.id.textItem);
				holder.rank = (EditText) convertView.findViewById(R.id.editRank);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			URLImageParser p = new URLImageParser(holder.textItem, mContext, 2); 
		      Spanned htmlSpan = Html.fromHtml(answer.getText(), p, null); 
		      SpannableString spantext = new SpannableString(htmlSpan);
		      holder.textItem.setText(spantext); 
			// A recycled row shows this position's rank, or none; the watcher is off meanwhile so
			// this is not taken for typing, and it is added once.
			holder.rank.removeTextChangedListener(textWatcher);
			holder.rank.setText(rank>0 ? String.valueOf(rank) : "");
			holder.rank.addTextChangedListener(textWatcher);
			// The touch and focus listeners replace any set on the recycled field, so each field
			// has just one of each.
			holder.rank.setOnTouchListener(touchListener);

			holder.rank.setOnFocusChangeListener(focusChangeListner);
			return convertView;
		}

		private class ViewHolder {
			TextView textItem;
			EditText rank;
		}
	}


}
