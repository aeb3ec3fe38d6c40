/*
 * Shows the first question of a section as a list of its answers that the user reorders by
 * dragging, and writes the final order to that question's response on save. load creates a
 * response if there is none, builds the adapter over the question's answers, and wires the drop
 * and remove listeners. For subtype "C" it also wires a tap that opens an image preview. The
 * orderChanged flag is set only by a drop and is read by both save and getView: until the first
 * drop, rows show no rank numbers and save records empty lists.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.widgets.TouchListView;

public class DraggableRankedOrderQuestion implements ISurveyUI{

	private List<Answer> answers;

	private IconicAdapter adapter = null;
	private LayoutInflater inflator;
	private ImageView img;
	private Response response;
	private Context mContext;
	private TextView txtQuestion;
	private Section section;
	/**
	 * Set only by the drop listener and never reset here. While it is false, save writes empty id
	 * and rank lists and rejects required sections.
	 */
	private boolean orderChanged = false;

	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section) {
		mContext = context;
		this.section = section;
		// Only the first question of the section is used, both for its answers and for its
		// response.
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();
		// A fresh response is attached to the question so that save always has an object to write
		// into.
		if (response == null) {
			response = new Response();
			section.getQuestions().get(0).setResponse(response);
		}

		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflator.inflate(R.layout.survey_draggable_rankorder, null);

		txtQuestion = (TextView) rootView.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(mContext, section, txtQuestion);
		
		TouchListView touchListView = (TouchListView) rootView.findViewById(android.R.id.list);
		adapter = new IconicAdapter();
		touchListView.setAdapter(adapter);
		touchListView.setDropListener(onDrop);
		touchListView.setRemoveListener(onRemove);
		
		// Only subtype "C" sections show answer images, and only they open a preview when a row is
		// tapped.
		if(section.getSubtype().equalsIgnoreCase("C")){
			touchListView.setOnItemClickListener(onClick);
		}
		return rootView;
	}

	@Override
	public boolean save(Section section) throws Exception {
		ArrayList<Long> answerIds = new ArrayList<Long>();
		ArrayList<Float> ranks = new ArrayList<Float>();
		
		if(orderChanged){
			// Ranks are the rows' current adapter positions, starting at 1. For example, an order
			// B, A, C saves ids [B, A, C] with ranks [1.0, 2.0, 3.0].
			for (int i = 0; i < adapter.getCount(); i++) {
				Answer ans = adapter.getItem(i);
				answerIds.add(ans.getId());
				ranks.add(i + 1.0f);
			}
		}
		
		// The lists are written even when they are empty, so an untouched order replaces any
		// earlier ranking with empty lists.
		response.setAnswerIds(answerIds);
		response.setRanks(ranks);
		
		// The response was already updated above, so a rejected required section still has its
		// lists cleared.
		if (!orderChanged && section.isRequired()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A move is a remove followed by an insert at the target index, and the item is read
			// before removal. Dragging row 0 to index 2 in A, B, C gives B, C, A.
			Answer item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
			orderChanged = true;
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removing a row does not set orderChanged, so a removal alone still counts as
			// unanswered.
			adapter.remove(adapter.getItem(which));
		}
	};
	
	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int pos, long id) {
			Intent i = new Intent(mContext, ImagePreview.class);
			// The preview URL is a fixed media host followed by the answer's relative URL, and the
			// preview gets an empty title.
			i.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://media.questionnaire.example"+adapter.getItem(pos).getUrl());
			i.putExtra(ImagePreview.EXTRA_TITLE, "");
			mContext.startActivity(i);
			
		}
		
	};
	
	class IconicAdapter extends ArrayAdapter<Answer> {

		/**
		 * Rows are cached by answer id instead of reusing convertView. Each answer therefore keeps
		 * its own row and image tag when it moves to a new position.
		 */
		HashMap<Long, View> usedViews = new HashMap<Long, View>();
		
		IconicAdapter() {
			super(mContext, R.layout.survey_draggable_item, answers);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Answer ans = getItem(position);
			View row=usedViews.get(ans.getId());

			if(row == null){
				row = inflator.inflate(R.layout.survey_draggable_item, parent, false);
				usedViews.put(ans.getId(), row);
			}
			
			img = (ImageView) row.findViewById(R.id.icon);
			if(section.getSubtype().equalsIgnoreCase("C")){
				// The tag holds the URL last requested for this image view. A download starts only
				// when that URL differs, so redraws after a drag do not fetch the image again.
				if(!("http://media.questionnaire.example"+ans.getUrl()).equals(img.getTag())){
					img.setTag("http://media.questionnaire.example"+ans.getUrl());
					int width = mContext.getResources().getInteger(R.integer.icon_image_width);
					int height = mContext.getResources().getInteger(R.integer.icon_image_height);
					ImageCacheGeneral.getInstance(mContext).startDownload("http://media.questionnaire.example"+ans.getUrl(), img, width, height);
				}
			}else{
				// Non-"C" sections show text only, so the icon is removed from the layout.
				img.setVisibility(View.GONE);
			}
			TextView txtAnswer = (TextView) row.findViewById(R.id.txtOption);
			txtAnswer.setText(ans.getText());
			TextView txtIndex = (TextView) row.findViewById(R.id.txtIndex);
			// Numbers appear only after the first drop and are 1-based, so the row at position 0
			// shows "1".
			if (orderChanged) {
				txtIndex.setText(String.valueOf(position + 1));
			} else {
				txtIndex.setText("");
			}

			return (row);
		}

	}

	@Override
	public String getValidationMessage() {
		return mContext.getString(R.string.error_section_not_answered);
	}
}
