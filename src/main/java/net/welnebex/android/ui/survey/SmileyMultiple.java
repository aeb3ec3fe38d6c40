/*
 * Shows the answers of a section's first question as tappable smiley items, each with a downloaded
 * image and a caption, and records one tapped item as the answer. load chooses a normal or
 * right-to-left layout on first inflation, rebuilds the items and highlights the saved answer or
 * the default ones. The inner click listener clears all highlights and marks the tapped item as
 * selectedSmiley. save reads the Answer stored in that item's tag and replaces the response with
 * its single id.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class SmileyMultiple implements ISurveyUI {
    private View view;
    private Context context;
    /**
     * Items of the current load in answer order; the click listener walks them to clear
     * highlights.
     */
    private View[] smileyes = null;
    private View selectedSmiley = null;
    private Section section;

    public View load(ViewGroup root, Context context, Survey survey, Section section) {
        this.context = context;
        this.section = section;
        selectedSmiley = null; // each section starts from its own response
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is chosen only when view is first inflated; later loads reuse it whatever
            // the section's direction.
            if(section.isLangRTL()) {
                view = inflater.inflate(R.layout.survey_smiley_multiple_rtl, root, false);
            } else {
                view = inflater.inflate(R.layout.survey_smiley_multiple, root, false);
            }
        }

        ViewGroup multiSmileys = (ViewGroup) view.findViewById(R.id.smileyMultiType);
        // Items from an earlier load are removed so they are not shown twice.
        multiSmileys.removeAllViews();

        // A single listener instance serves every item.
        SmileyClicked smileyClickedListner = new SmileyClicked();
        
        TextView question = (TextView) view.findViewById(R.id.smileyQuestion);
        Utils.setQuestionText(context, section, question);

        if (section.getQuestions() != null && section.getQuestions().size() > 0) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<Answer> answers = section.getQuestions().get(0).getAnswers();
            // Position of the saved answer, or -1 when there is none.
            int selectedIndex = loadCurrentResponse();
            for (int i = 0; i < answers.size(); i++) {
                // Passing a root makes each inflate append one item to multiSmileys, so child i
                // stands for answer i.
                inflator.inflate(R.layout.survey_smiley_item, multiSmileys);
            }
            if (multiSmileys.getChildCount() > 0) {
                smileyes = new View[multiSmileys.getChildCount()];
            }
            for (int i = 0; i < multiSmileys.getChildCount(); i++) {
                smileyes[i] = multiSmileys.getChildAt(i);
                smileyes[i].setOnClickListener(smileyClickedListner);
                
                TextView smileyText = (TextView) smileyes[i].findViewById(R.id.txtsmiley);
                ImageView smileyImage = (ImageView) smileyes[i].findViewById(R.id.imgSmiley);
                
                int width = context.getResources().getInteger(R.integer.icon_image_width);
                int height = context.getResources().getInteger(R.integer.icon_image_height);

                // The image address is a fixed host followed by the answer's URL, sized by the
                // icon dimensions from resources.
                ImageCacheGeneral.getInstance(context).startDownload("http://api.media-host.example" + answers.get(i).getUrl(), smileyImage, width, height);
                
                // The saved answer is highlighted, or without one every default answer;
                // selectedSmiley ends up as the last matching item in list order.
                if(selectedIndex == i || (selectedIndex == -1 && answers.get(i).getIsDefault())) {
                    selectedSmiley = smileyes[i];
                    smileyes[i].setBackgroundColor(Color.rgb(0, 129, 179));
                } else {
                    smileyes[i].setBackgroundColor(Color.TRANSPARENT);
                }
                
                // save reads this Answer back from the selected item.
                smileyes[i].setTag(answers.get(i));
                smileyText.setText(answers.get(i).getDisplayText());
            }
        }
        return view;
    }

    /**
     * Checks only the first saved id and returns its position in the answer list, or -1 when
     * nothing is saved or no answer has that id.
     */
    private int loadCurrentResponse(){
        int selectesItem = -1;
        Question q = section.getQuestions().get(0);
        Response r = q.getResponse();
        if(r.getAnswerIds() != null){
            long id = r.getAnswerIds().get(0);
            for(int i =0;i<q.getAnswers().size();i++){
                Answer a = q.getAnswers().get(i);
                if(id == a.getId()){
                    selectesItem = i;
                    break;
                }
            }
        }
        return selectesItem;
    }

    /**
     * Without a selection a required section fails and an optional one keeps its response
     * unchanged. With one, the response is cleared before the single id is set.
     */
    public boolean save(Section section) throws Exception {
        Question question = section.getQuestions().get(0);
        if(selectedSmiley != null && selectedSmiley.getTag() != null) {
            Answer answer = (Answer)selectedSmiley.getTag();
            question.getResponse().clear();

            List<Long> answerIds = new ArrayList<Long>();
            answerIds.add(answer.getId());

            question.getResponse().setAnswerIds(answerIds);
        } else {
            if(section.isRequired()) {
                return false;
            }
        }

        return true;
    }

    public boolean requiresScroll() {
        return true;
    }

    public boolean goingBack() {
        return true;
    }
    
    /**
     * One message fits every failure, since save fails only for an unanswered required section.
     */
    public String getValidationMessage() {
        return context.getString(R.string.error_section_not_answered);
    }

    final class SmileyClicked implements View.OnClickListener {

        public void onClick(View v) {
            for(int i =0; i < smileyes.length; i++) {
                smileyes[i].setBackgroundColor(Color.TRANSPARENT);
            }

            // save reads this selection; the colour matches the highlight load gives a saved
            // answer.
            selectedSmiley = v;
            v.setBackgroundColor(Color.rgb(0, 129, 179));
        }
    }
}
