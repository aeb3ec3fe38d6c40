/*
 * Shows one slider per answer of a section's first question and lets the user spread a fixed total
 * of points over them, restoring saved points and writing all points back as ranks. load reuses
 * its inflated view between calls, resets the rows and running totals, and then calls setUI to
 * build the rows. Each slider's listener keeps answerPoints and maxTotal in step and clamps any
 * move that would go past the total. save reads the sliders back in row order and accepts the
 * section only when the points add up to the total or, for an optional section, are all zero.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class ConstantSumQuestion implements ISurveyUI {
    private TextView pointsAllocTxt;
    private LinearLayout mTableLayout;
    private View view;
    private Context context;
    private TextView pointsRemainigTxt;
    String validationMsg = "";
    /**
     * Points to distribute; load sets this from the section's task count and falls back to 100.
     */
    private int totalSum = 100;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> answerPoints = new HashMap<Integer, Integer>();
    /**
     * Running sum of the points on all sliders, kept equal to the sum of answerPoints.
     */
    private int maxTotal = 0;

    static {
        System.loadLibrary("iconv");
    }

    @Override
    public View load(ViewGroup parent, Context context, Survey survey,
                     Section section) {

        this.context = context;

        if (section.getNumTasks() > 0) {
            totalSum = section.getNumTasks();
        } else
            totalSum = 100;

        // The inflated view is kept, so a second load on the same instance reuses it and only
        // scrolls it back to the top.
        if (view == null)
            view = LayoutInflater.from(context).inflate(
                    R.layout.survey_constantsum, parent, false);
        else {
            // reused view: scroll back to the top
            ScrollView mScrollView = (ScrollView) view
                    .findViewById(R.id.answer_scroll);

            mScrollView.scrollTo(0, 0);
        }
        TextView questionTextView = (TextView) view
                .findViewById(R.id.surveyQuestion);
        Utils.setQuestionText(this.context, section, questionTextView);

        mTableLayout = (LinearLayout) view
                .findViewById(R.id.answerListView);
        // Rows, the running sum and per-answer points are cleared before setUI rebuilds them, so a
        // reload does not count old points twice.
        mTableLayout.removeAllViews();
        maxTotal = 0;
        answerPoints.clear();

        pointsRemainigTxt = ((TextView) view
                .findViewById(R.id.txtRunningTotal));
        pointsAllocTxt = ((TextView) view
                .findViewById(R.id.tvPointsAllocated_val));

        setUI(section);

        // Formatted with the total in use, e.g. 10 when the section has ten tasks.
        validationMsg =
                String.format(context.getString(R.string.error_constant_sum), totalSum);


        return view;
    }

    private void setUI(Section section) {
        Question question = section.getQuestions().get(0);

        List<Answer> answersList = question.getAnswers();
        // Shuffles the list that getAnswers returned, with a new seed on each load.
        if (section.isRandom()) {
            long seed = System.nanoTime();
            Collections.shuffle(answersList, new Random(seed));

        }


        for (int i = 0; i < answersList.size(); i++) {

            Answer answer = answersList.get(i);

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The code reads the label as child 0 and the slider as child 1 of point_layout; save
            // reads the slider the same way.
            View v = mInflater.inflate(R.layout.custom_pointalloc, null);
            RelativeLayout sliderRelLayout = (RelativeLayout) v
                    .findViewById(R.id.point_layout);
            long customID = answer.getId();
            // The row takes its index as id, while the slider takes the answer id below.
            sliderRelLayout.setId(i);

            View breakLine = v.findViewById(R.id.line_break);
            if (i == answersList.size() - 1) {
                breakLine.setVisibility(View.GONE);
            }
            TextView answerLabel = (TextView) sliderRelLayout.getChildAt(0);
            answerLabel.setText(answer.getDisplayText());

            int progressAdded = 0;
            // Starts at zero so the listener always finds an entry for this slider.
            answerPoints.put((int) answer.getId(), progressAdded);
            SeekBar bar = (SeekBar) sliderRelLayout.getChildAt(1);
            // The slider range equals the total, so a single answer can take all the points.
            bar.setMax(totalSum);
            bar.setTag(customID);
            bar.setId((int) answer.getId());
            // Saved points are restored from ranks at the saved index of this answer's id, as a
            // random section may show its answers in another order than when they were saved.
            if (question.getResponse().getAnswerIds() != null) {
                // E.g. saved ids [7, 3] with ranks [60, 40] give 40 to the answer with id 3,
                // wherever that answer now sits.
                progressAdded = question.getResponse().getRanks().get(question.getResponse()
                        .getAnswerIds().indexOf(answer.getId())).intValue();
                // This runs before the listener is attached, so the restored points are added to
                // maxTotal by hand below.
                bar.setProgress(progressAdded);
                this.answerPoints.put((int) customID, progressAdded);
                TextView counter = (TextView) v
                        .findViewById(R.id.counter);
                counter.setText(String.valueOf(progressAdded));
                this.maxTotal += progressAdded;

            }
            TextView counter = (TextView) v.findViewById(R.id.suffix);
            if (!Utils.stringIsNullOrEmpty(answer.getsuffix())) {
                counter.setVisibility(View.VISIBLE);
                counter.setText(answer.getsuffix());
            }
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar,
                                              int progress, boolean fromUser) {
                    // oldPoint is this slider's last stored value; the difference from it updates
                    // the running sum.
                    int oldPoint = answerPoints.get(seekbar.getId());

                    maxTotal += (progress - oldPoint);

                    // E.g. total 100, other sliders at 70, this one moved from 20 to 40: maxTotal
                    // becomes 110 and maxRemain -10, so the slider is pulled back to 30 and
                    // maxTotal is set to 100.
                    int maxRemain = (totalSum - maxTotal);
                    int newPosition = progress;
                    if (maxRemain < 0) {
                        // clamp so the total never exceeds totalSum
                        newPosition += maxRemain;
                        maxTotal = totalSum;
                    }
                    if (progress > newPosition) {

                        // stored first: setProgress calls this listener again at once
                        answerPoints.put(seekbar.getId(), newPosition);
                        seekbar.setProgress(newPosition);
                    } else
                        answerPoints.put(seekbar.getId(), progress);
                    TextView counter = (TextView) v
                            .findViewById(R.id.counter);
                    // Shows the slider's actual progress, which is the clamped value after a
                    // pull-back.
                    counter.setText(String.valueOf(seekbar.getProgress()));
                    pointsAllocTxt.setText(String.valueOf(maxTotal));
                    if (maxTotal > totalSum) {
                        pointsAllocTxt.setTextColor(Color.RED);

                    } else
                        pointsAllocTxt.setTextColor(Color.BLACK);
                    pointsRemainigTxt.setText(String.valueOf(totalSum
                            - maxTotal));

                }
            });
            mTableLayout.addView(sliderRelLayout);
        }
        // Shows the totals for restored points before any slider moves.
        pointsAllocTxt.setText(String.valueOf(maxTotal));
        pointsRemainigTxt.setText(String.valueOf(totalSum
                - maxTotal));
    }

    @Override
    public boolean save(Section section) throws Exception {

        Question question = section.getQuestions().get(0);
        // The response is cleared first and then always rewritten, even when the check below
        // fails.
        question.getResponse().clear();
        SeekBar seekBar;
        boolean deny = false;
        List<Long> answerIds = new ArrayList<Long>();
        List<Float> ranks = new ArrayList<Float>();
        Integer sum = 0;
        int i;
        List<Answer> answersList = question.getAnswers();

        // Rows are read by child index and paired with the answers at the same index, so the row
        // order built by setUI must match answersList.
        for (i = 0; i < answersList.size(); i++) {
            seekBar = (SeekBar) (((RelativeLayout) (mTableLayout.getChildAt(i)))
                    .getChildAt(1));

            // Progress is turned into text and parsed back; the text is never empty, so each
            // answer gets its points as a float rank.
            String progressText = String.valueOf(seekBar.getProgress());

            answerIds.add(answersList.get(i).getId());
            if (progressText != null && !progressText.equals("")) {
                ranks.add(Float.parseFloat(progressText));
                sum += Short.parseShort(progressText);
            } else {
                ranks.add((float) 0);
            }
        }

        // E.g. with a total of 100, a required section needs exactly 100; an optional one passes
        // with 0 or 100 and fails with 60.
        if (section.isRequired() && sum != totalSum) {
            deny = true;
        } else if (sum > 0 && sum != totalSum) {
            deny = true;
        }

        question.getResponse().setAnswerIds(answerIds);
        question.getResponse().setRanks(ranks);
        return !deny;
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
        return false;
    }

    @Override
    public String getValidationMessage() {
        // Set by load; it is empty before the first load.
        return validationMsg;
    }


}
