/*
 * Renders a matrix-style section in which the section's subtype letter picks the widgets: A gives
 * a row of single-choice options per question, B a checkbox grid, C a grid of small text fields
 * and D a dropdown per question. B and C share a header row built from the first question's answer
 * texts. load builds the views once and records the subtype as a numeric code, and save switches
 * on that code. For A to C, save finds the widgets again through view ids taken from question and
 * answer ids and reads their state. For D, choices are recorded in resultMap as they are made, and
 * save copies them out. save never rejects input, so it always lets the user proceed.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welnebex.android.URLImageParser;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class MtrixTypeQuestions implements ISurveyUI {

    /**
     * Container that receives every question row built by setQuestionView.
     */
    private TableLayout mTableLayout;
    private Context context;
    private View view;

    /**
     * Filled once in load from the section; save walks it in the same order to find each
     * question's row.
     */
    Question[] questionsArray;
    /**
     * Codes 10 to 13 stand for subtypes A to D. An unrecognised subtype leaves 0, which matches no
     * case in save.
     */
    private int queSubType;
    /**
     * Question id to chosen answer id, filled only by the subtype D dropdown listener.
     */
    Map<Long,Long> resultMap=new HashMap<Long,Long>(); 

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {

        this.context = context;
        // The view is built once per instance; later calls return it with its widgets' state
        // intact and only refresh the context.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.survey_matrix_types, parent, false);
            TextView question = (TextView) view.findViewById(R.id.surveyQuestion);

            // With no title only the question text is shown; otherwise title and question text are
            // joined with a line break into one HTML string.
            if(Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ){
                String qtext = section.getDisplayQuestionText();
                URLImageParser parser = new URLImageParser(question, this.context,2);
                // Html.fromHtml hands any img tags to the parser and returns styled text for the
                // TextView.
                Spanned htmlSpan = Html.fromHtml(qtext,parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                question.setText(spantext);
            }else{
                URLImageParser parser = new URLImageParser(question, this.context,2);
                Spanned htmlSpan = Html.fromHtml(section.getDisplayTitle()+"<br>"+section.getDisplayQuestionText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                question.setText(spantext);
            }
               

            mTableLayout = (TableLayout) view.findViewById(R.id.containerTableView);

            // Copied into an array so save can index questions in the order they were laid out.
            questionsArray = new Question[section.getQuestions().size()];
            section.getQuestions().toArray(questionsArray);

            setQuestionView(section);
        }

        return view;
    }

    /**
     * Subtype letters are compared case-insensitively; getSubtype must not return null, or the
     * first comparison throws.
     */
    private void setQuestionView(Section section) {

        if (section.getSubtype().equalsIgnoreCase("A")) {
            // Subtype A: each question gets its own inflated block with its text and one option
            // view per answer.
            queSubType=10;
            for (int i = 0; i < questionsArray.length; i++) {

                final Question q = questionsArray[i];

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = mInflater.inflate(R.layout.standard_matrix, null);

                TextView mQuestionTextview = (TextView) v.findViewById(R.id.tvQuestion);
                URLImageParser parser = new URLImageParser(mQuestionTextview, context,2);
                Spanned htmlSpan = Html.fromHtml(q.getQuestionText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                mQuestionTextview.setText(spantext);
                
                final LinearLayout mOptionsll = (LinearLayout) v.findViewById(R.id.llMatrixOptions);
                mOptionsll.setTag(q);
                // The container id is the question id cast to int, which keeps only its low 32
                // bits; save looks the container up by this id.
                mOptionsll.setId((int)q.getQuestionId());

                final List<Answer> currentAnswers = q.getAnswers();

                for (int j = 0; j < currentAnswers.size(); j++) {

                    final View mOptionsView = mInflater.inflate(R.layout.standard_matrix_radio_option, mOptionsll, false);

                    LinearLayout.LayoutParams layoutParameter = (LinearLayout.LayoutParams) mOptionsView.getLayoutParams();
                    mOptionsView.setLayoutParams(layoutParameter);

                    final RadioButton rbMatrixOption = (RadioButton) mOptionsView.findViewById(R.id.rbMatrixOption);

                    TextView mOptionTextview = (TextView) mOptionsView.findViewById(R.id.tvMatrixOption);
                    URLImageParser parser1 = new URLImageParser(mOptionTextview, context,2);
                    Spanned htmlSpan1 = Html.fromHtml(currentAnswers.get(j).getText(),parser1,null);
                    SpannableString spantext1=new SpannableString(htmlSpan1);
                    mOptionTextview.setText(spantext1);
                    // The answer id is stored as an Integer tag, and save parses its string form
                    // back to a long.
                    Integer rbID=(int)currentAnswers.get(j).getId();
                    rbMatrixOption.setTag(rbID);
                    rbMatrixOption.setButtonDrawable(R.drawable.radio);
                    // The buttons are not in a RadioGroup, so this handler makes them exclusive
                    // itself: it unchecks every option in this question's container, then checks
                    // the clicked one. With three options and the second clicked, the first and
                    // third end unchecked.
                    rbMatrixOption.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            for(int x=0;x<mOptionsll.getChildCount();x++){
                                RadioButton rb=(RadioButton ) ((LinearLayout)mOptionsll.getChildAt(x)).findViewById(R.id.rbMatrixOption);
                                rb.setChecked(false);
                                rb.setButtonDrawable(R.drawable.radio_button);
                            }
                            ((RadioButton )v).setChecked(true);
                            ((RadioButton )v).setButtonDrawable(R.drawable.radion_active);
                        }
                    });
                    
                    // Answers marked default start checked; nothing here stops more than one
                    // default from being checked together.
                    if (currentAnswers.get(j).getIsDefault()) {
                        rbMatrixOption.setChecked(true);
                        rbMatrixOption.setButtonDrawable(R.drawable.radion_active);
                    } 
  
                    // Each pass overwrites this tag, so it ends holding the last option's button.
                    mQuestionTextview.setTag(rbMatrixOption);
                    mOptionsll.addView(mOptionsView);
                }
                mTableLayout.addView(v);
            }
        } else if (section.getSubtype().equalsIgnoreCase("B")) {
            // Subtype B: a header row of answer labels, then one row per question with a checkbox
            // for each answer.
            queSubType=11;
            // One params object is shared by the spacer and every label, giving them the same
            // margins.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 25;

            // Each data row begins with its question label, so the header begins with an invisible
            // cell; this lines the answer labels up over their columns.
            TableRow mTitleRow = new TableRow(context);
            TextView tempView=new TextView(context);
            tempView.setVisibility(View.INVISIBLE);
            mTitleRow.addView(tempView,layoutParams);
            // Header labels come from the first question's answers, so the section needs at least
            // one question, or index 0 throws.
            for (int i = 0; i < questionsArray[0].getAnswers().size(); i++) {
                TextView qLabel = new TextView(context);
                URLImageParser parser = new URLImageParser(qLabel, context,2);
                Spanned htmlSpan = Html.fromHtml(questionsArray[0].getAnswers().get(i).getText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                qLabel.setText(spantext);
                mTitleRow.addView(qLabel, layoutParams);
            }

            mTableLayout.addView(mTitleRow);
            for (int i = 0; i < questionsArray.length; i++) {

                Question q = questionsArray[i];
                final TableRow row = new TableRow(context);
                // Row id is the question id, which save uses to find the row.
                row.setId((int)q.getQuestionId());
                TextView qLabel = new TextView(context);
                URLImageParser parser = new URLImageParser(qLabel, context,2);
                Spanned htmlSpan = Html.fromHtml(q.getQuestionText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                qLabel.setText(spantext);
                row.addView(qLabel, layoutParams);


                Answer[] currentAnswers = new Answer[q.getAnswers().size()];
                q.getAnswers().toArray(currentAnswers);
                for (int j = 0; j < currentAnswers.length; j++) {
                    CheckBox cb = new CheckBox(context);
                    // The checkbox id is the answer id, which save reads back as the chosen
                    // answer.
                    cb.setId((int)currentAnswers[j].getId());
                    cb.setButtonDrawable(R.drawable.checkbox);
                    if (currentAnswers[j].getIsDefault()) {
                        cb.setChecked(true);
                        cb.setButtonDrawable(R.drawable.checkbox_active);
                    } 
       
                    // Checkboxes follow the label, so in the row they sit at child index 1 onward.
                    row.addView(cb);
                }
                mTableLayout.addView(row);
            }
        } else if (section.getSubtype().equalsIgnoreCase("C")) {
            // Subtype C: same header layout as B, but each cell is an EditText instead of a
            // checkbox.
            queSubType=12;
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 25;

            TableRow mTitleRow = new TableRow(context);
            TextView tempView=new TextView(context);
            tempView.setVisibility(View.INVISIBLE);
            mTitleRow.addView(tempView,layoutParams);
            for (int i = 0; i < questionsArray[0].getAnswers().size(); i++) {
                TextView qLabel = new TextView(context);
                 URLImageParser parser = new URLImageParser(qLabel, context,2);
                 Spanned htmlSpan = Html.fromHtml(questionsArray[0].getAnswers().get(i).getText(),parser,null);
                 SpannableString spantext=new SpannableString(htmlSpan);
                 qLabel.setText(spantext);
                mTitleRow.addView(qLabel, layoutParams);
            }

            mTableLayout.addView(mTitleRow);

            for (int i = 0; i < questionsArray.length; i++) {

                Question q = questionsArray[i];

                final TableRow row = new TableRow(context);
                row.setId((int)q.getQuestionId());
                TextView qLabel = new TextView(context);
                URLImageParser parser = new URLImageParser(qLabel, context,2);
                Spanned htmlSpan = Html.fromHtml(q.getQuestionText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                qLabel.setText(spantext);
                row.addView(qLabel, layoutParams);

                Answer[] currentAnswers = new Answer[q.getAnswers().size()];
                q.getAnswers().toArray(currentAnswers);
                for (int j = 0; j < currentAnswers.length; j++) {

                    // Fixed size of 50 by 45 in pixels, since TableRow.LayoutParams takes raw
                    // pixel values here.
                    TableRow.LayoutParams param = new TableRow.LayoutParams(50, 45);
                    param.leftMargin = 3;
                    param.rightMargin = 3;
                    param.topMargin = 5;
                    param.bottomMargin = 5;

                    EditText editText = new EditText(context);
                    editText.setId((int)currentAnswers[j].getId());
                    editText.setTextSize(12);
                    row.addView(editText, param);
                }
                mTableLayout.addView(row);
            }
        } else if (section.getSubtype().equalsIgnoreCase("D")) {
            // Subtype D: one row per question with a label and a dropdown of its answers, with no
            // header row.
            queSubType=13;
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 25;

            for (int i = 0; i < questionsArray.length; i++) {

                Question q = questionsArray[i];

                final TableRow row = new TableRow(context);
                row.setId((int)q.getQuestionId());
                TextView qLabel = new TextView(context);
                URLImageParser parser = new URLImageParser(qLabel, context,2);
                Spanned htmlSpan = Html.fromHtml(q.getQuestionText(),parser,null);
                SpannableString spantext=new SpannableString(htmlSpan);
                qLabel.setText(spantext);
                row.addView(qLabel, layoutParams);

                Answer[] currentAnswers = new Answer[q.getAnswers().size()];
                q.getAnswers().toArray(currentAnswers);

                List<String> list = new ArrayList<String>();
                // The placeholder takes position 0, so answer j appears at position j + 1.
                list.add("Select");
                for (int j = 0; j < currentAnswers.length; j++) {
                    list.add(currentAnswers[j].getText());
                }

                final Spinner spinner = new Spinner(context);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
                spinner.setAdapter(adapter);
                // The listener gets this question and its answers array, so it can turn a position
                // back into an answer.
                spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(q, currentAnswers));

                row.addView(spinner);

                mTableLayout.addView(row);
            }

        }
    }
    /**
     * Inner, not static, because it writes into the outer instance's resultMap.
     */
    public class CustomOnItemSelectedListener implements  AdapterView.OnItemSelectedListener {
        Question que;
        Answer[] currentAnswers;
        
        public CustomOnItemSelectedListener(Question q ,Answer[] currentAnswers) {
            que=q;
            this.currentAnswers=currentAnswers;
        }
  
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                long arg3) {
            // position 0 is the "Select" placeholder
            if(arg2>0){
                Utils.printLog("Rowan", que.getQuestionId()+"    "+currentAnswers[arg2-1].getId()+"  :Current answer id: "+currentAnswers[arg2-1].getText(), 'd');
                // Position 2, for example, maps to currentAnswers[1]. Picking the placeholder
                // again leaves any earlier entry in the map.
                resultMap.put(que.getQuestionId(), currentAnswers[arg2-1].getId());
            }
           
        }
  
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
           
        }
  
    }

    /**
     * Returns true for every subtype; the values read from the widgets go into each question's
     * Response.
     */
    @Override
    public boolean save(Section section) throws Exception {
        
        boolean checked = false;
        
        switch (queSubType) {
            case 10:
    
                for(int i=0;i<questionsArray.length;i++){
                    Question curQuestion = questionsArray[i];
                    int ROW_ID = (int)curQuestion.getQuestionId();
                    // Finds the option container that load gave the question id as its view id.
                    LinearLayout ll = (LinearLayout) view.findViewById(ROW_ID);
                    List<Long> answerIds=new  ArrayList<Long>();
                    // setAnswerIds runs on every pass with the same list as it grows, so the final
                    // call holds every checked id. With options 5, 6 and 7 and only 6 checked, the
                    // result is [6].
                    for(int j=0;j<ll.getChildCount();j++){
                        RadioButton rb=(RadioButton) ((LinearLayout)ll.getChildAt(j)).findViewById(R.id.rbMatrixOption);
                        if(rb.isChecked()) {
                            checked = true;
                            answerIds.add(Long.parseLong(rb.getTag().toString()));
                        }
                        curQuestion.getResponse().setAnswerIds(answerIds);
                    }
                    if (checked == true) {
                        checked = false;
                    }
                }
                
                break;
            case 11:
                
       
    
                for (int i = 0; i < questionsArray.length; i++) {
                    Question curQuestion = questionsArray[i];
                    int ROW_ID = (int)curQuestion.getQuestionId();
                    TableRow tr = (TableRow) view.findViewById(ROW_ID);
                    List<Long> answerIds=new  ArrayList<Long>();
                    // Starts at 1 to skip the question label in child 0; each checked box adds its
                    // id, which is an answer id.
                    for (int j = 1; j < tr.getChildCount(); j++) {
                        CheckBox cb = (CheckBox) tr.getChildAt(j);
                        if (cb.isChecked()) {
                            checked = true;
                            answerIds.add((long) cb.getId());
                        }
                        curQuestion.getResponse().setAnswerIds(answerIds);
                    }
                    if (checked == true) {
                        checked = false;
                    }
                }
                break;
            case 12:
      

                for (int i = 0; i < questionsArray.length; i++) {
                    Question curQuestion = questionsArray[i];
                    int ROW_ID = (int)curQuestion.getQuestionId();
                    TableRow tr = (TableRow) view.findViewById(ROW_ID);
                    // Each non-empty field overwrites the response text, so the last non-empty one
                    // wins. Fields "3", "" and "5" leave "5". Answer ids are not set here.
                    for (int j = 1; j < tr.getChildCount(); j++) {
                        EditText editText = (EditText) tr.getChildAt(j);
                        if (editText.getText().toString().length() > 0) {
                            Utils.printLog("Rowan", "Responce: "+i+":"+j+"  "+editText.getText().toString(),'d');
                            curQuestion.getResponse().setText(editText.getText().toString());
                        }
                    }
                    if (checked == true) {
                        checked = false;
                    }
                }
                break;
            case 13:


                for(int i=0;i<questionsArray.length;i++){
                    Question curQuestion = questionsArray[i];
                    // Questions whose dropdown was never moved off the placeholder have no entry
                    // and keep their Response unchanged.
                    Long answerId = resultMap.get(curQuestion.getQuestionId());
                    if (answerId == null) {
                        continue;
                    }
                    Utils.printLog("Rowan", "Final answer:"+String.valueOf(answerId), 'd');
                    List<Long> answerIds=new  ArrayList<Long>();
                    answerIds.add(answerId);
                    curQuestion.getResponse().setAnswerIds(answerIds);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    /**
     * Null, since save never rejects input and so never has a message to give.
     */
    @Override
    public String getValidationMessage() {
        return null;
    }

}
