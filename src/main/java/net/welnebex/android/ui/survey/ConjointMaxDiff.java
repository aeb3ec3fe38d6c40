/*
 * Shows a max-diff grid in which each answer row has one radio button for the 'most' question and
 * one for the 'least' question, and stores one pick per column. load takes the first two questions
 * of the section and reads any saved answer id for each. It hands them to ConjointMatrixAdapter,
 * which turns them into answer indexes kept in checkedPositions. The adapter's listener unchecks
 * competing buttons so that a column keeps one pick and a row never holds both, and it updates the
 * thumb images. save reads the picks back through getMostAnsId and getLeastAnsId and writes each
 * one as a one-element answer id list. load must run before the list is drawn, because it sets the
 * static inflater that the adapter uses.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class ConjointMaxDiff implements ISurveyUI {

    /**
     * Created anew by each load; save reads the picks from it, so save depends on load having run
     * first.
     */
    private ConjointMatrixAdapter adapter;
    private Question questionMost, questionLeast;
    private Context context;
    /**
     * Static so the static adapter class can inflate rows with it; each load replaces it, so the
     * adapter uses the inflater from the latest load.
     */
    private static LayoutInflater inflator;

    @Override
    public View load(ViewGroup parent, Context context, Survey survey,
                     Section section) {

        this.context = context;
        // The section must hold at least two questions: the first is the 'most' column and the
        // second is the 'least' column.
        this.questionMost = section.getQuestions().get(0);
        this.questionLeast = section.getQuestions().get(1);

        // Zero stands for no saved pick; the adapter then matches an answer only if that answer's
        // id is 0.
        long ansIdMostSelected = 0;
        long ansIdLeastSelected = 0;

        // Only the first saved id is used, since each column holds a single pick.
        if (questionMost.getResponse().getAnswerIds() != null
                && questionMost.getResponse().getAnswerIds().size() > 0)
            ansIdMostSelected = questionMost.getResponse().getAnswerIds()
                    .get(0);

        if (questionLeast.getResponse().getAnswerIds() != null
                && questionLeast.getResponse().getAnswerIds().size() > 0)
            ansIdLeastSelected = questionLeast.getResponse().getAnswerIds()
                    .get(0);

        inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflator.inflate(R.layout.survey_conjoint_max_diff, parent,
                false);
        ListView view = (ListView) root.findViewById(R.id.conjointMainList);
        TextView txtQuestion = (TextView) root.findViewById(R.id.txtQuestion);

        adapter = new ConjointMatrixAdapter(questionMost, questionLeast,
                ansIdMostSelected, ansIdLeastSelected);
        view.setAdapter(adapter);

        Utils.setQuestionText(this.context, section, txtQuestion);
        return root;
    }

    @Override
    public boolean save(Section section) throws Exception {
        boolean saved = false;
        // Fixed at true, so the first test passes only when both columns have a pick.
        boolean isRequired = true; // both selections are always demanded here

        if (!isRequired // skipped not required
                || (adapter.getMostAnsId() != -1 && adapter.getLeastAnsId() != -1)) 
        // Required, but both options are had

        {

            // Inside this branch both checks hold; each column's response is replaced by a new
            // list holding its one id.
            if (adapter.getMostAnsId() != -1) {
                List<Long> ansIdsMost = new ArrayList<Long>();
                ansIdsMost.add(adapter.getMostAnsId());
                questionMost.getResponse().setAnswerIds(ansIdsMost);
            }

            if (adapter.getLeastAnsId() != -1) {

                List<Long> ansIdsLeast = new ArrayList<Long>();
                ansIdsLeast.add(adapter.getLeastAnsId());
                questionLeast.getResponse().setAnswerIds(ansIdsLeast);
            }

            saved = true;
        }

        // With a pick missing, nothing is written, and the section still passes if it is not
        // marked required; e.g. only 'most' picked in an optional section returns true but keeps
        // the old responses.
        return saved || !section.isRequired();
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public boolean requiresScroll() {

        return true;
    }

    @Override
    public String getValidationMessage() {

        // Shown when save returns false, which means a required section lacks a pick in at least
        // one column.
        return context.getString(R.string.error_section_not_answered);
    }

    /**
     * List adapter whose position 0 is a header naming both questions and whose position p of 1 or
     * more shows answer p - 1 of both questions; it also listens to every row's radio buttons.
     */
    public static class ConjointMatrixAdapter extends BaseAdapter implements
            CompoundButton.OnCheckedChangeListener {

        private HashMap<Integer, Question> questions;
        /**
         * answers and radioButtons are keyed the same way as questions, by R.id.chkMost and
         * R.id.chkLeast, which is the value onCheckedChanged gets from btn.getId().
         */
        private HashMap<Integer, List<Answer>> answers;
        /**
         * Maps a column key to the answer index currently picked in that column; a missing key
         * means no pick.
         */
        private HashMap<Integer, Integer> checkedPositions;
        /**
         * Per column, the button drawn for each answer index, or null where no row has been drawn;
         * thumbsLeft and thumbsRight are indexed the same way.
         */
        private HashMap<Integer, List<RadioButton>> radioButtons;
        private List<ImageView> thumbsLeft;
        private List<ImageView> thumbsRight;

        public ConjointMatrixAdapter(Question questionMost,
                                     Question questionLeast, long ansIdMostSelected,
                                     long ansIdLeastSelected) {

            this.questions = new HashMap<Integer, Question>();
            this.answers = new HashMap<Integer, List<Answer>>();
            checkedPositions = new HashMap<Integer, Integer>();
            radioButtons = new HashMap<Integer, List<RadioButton>>();
            thumbsLeft = new ArrayList<ImageView>();
            thumbsRight = new ArrayList<ImageView>();

            // The radio button ids serve as keys for the two questions
            this.questions.put(R.id.chkMost, questionMost);
            this.questions.put(R.id.chkLeast, questionLeast);

            this.answers.put(R.id.chkMost, questionMost.getAnswers());
            this.answers.put(R.id.chkLeast, questionLeast.getAnswers());

            this.radioButtons.put(R.id.chkMost, new ArrayList<RadioButton>());
            this.radioButtons.put(R.id.chkLeast, new ArrayList<RadioButton>());

            // Stored picks count from the start, whether or not their rows are ever drawn.
            for (int i = 0; i < questionMost.getAnswers().size(); i++) {
                if (questionMost.getAnswers().get(i).getId() == ansIdMostSelected)
                    checkedPositions.put(R.id.chkMost, i);
                if (questionLeast.getAnswers().get(i).getId() == ansIdLeastSelected)
                    checkedPositions.put(R.id.chkLeast, i);
            }
        }

        @Override
        public int getCount() {

            // One row per 'most' answer plus the header; e.g. four answers give five positions.
            return answers.get(R.id.chkMost).size() + 1; // Account for
            // header
        }

        @Override
        public Answer getItem(int position) {

            // Position 0 gets an empty placeholder Answer, because the header shows no answer.
            return position == 0 ? new Answer() : answers.get(R.id.chkMost)
                    .get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? 0L // header
                    : answers.get(R.id.chkMost).get(position - 1).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RadioButton chkMost, chkLeast;

            ImageView thumbLeft, thumbRight;
            ViewGroup itemView;
            Answer ansMost = getItem(position);
            boolean isCorrectItem = false;

            // A recycled view is reused only if its root id matches the kind needed here, header
            // or answer row; otherwise a new one is inflated.
            if (convertView != null)
                if (position == 0
                        && convertView.getId() == R.id.conjoint_max_diff_header)
                    isCorrectItem = true;
                else if (position != 0
                        && convertView.getId() == R.id.conjoint_max_diff_row)
                    isCorrectItem = true;

            if (isCorrectItem)
                itemView = (ViewGroup) convertView;
            else if (position == 0) {
                itemView = (ViewGroup) inflator.inflate(
                        R.layout.survey_conjoint_max_diff_header, parent, false);

                TextView txtMost = (TextView) itemView
                        .findViewById(R.id.txtMost);
                TextView txtLeast = (TextView) itemView
                        .findViewById(R.id.txtLeast);

                txtMost.setText(questions.get(R.id.chkMost)
                        .getDisplayQuestionText());
                txtLeast.setText(questions.get(R.id.chkLeast)
                        .getDisplayQuestionText());
            } else {
                itemView = (ViewGroup) inflator.inflate(
                        R.layout.survey_conjoint_max_diff_row, parent, false);

                chkMost = (RadioButton) itemView.findViewById(R.id.chkMost);
                chkLeast = (RadioButton) itemView.findViewById(R.id.chkLeast);
                thumbLeft = (ImageView) itemView
                        .findViewById(R.id.imgThumbLeft);
                thumbRight = (ImageView) itemView
                        .findViewById(R.id.imgThumbRight);

                // RadioButton Selection logic: the current picks, which start as the stored ones
                if (Integer.valueOf(position - 1).equals(checkedPositions.get(R.id.chkMost))) {

                    // These checks run before any listener is set on this new row, so no callback
                    // fires here.
                    chkMost.setChecked(true);
                    thumbLeft.setImageResource(R.drawable.thumbs_up);
                }

                if (Integer.valueOf(position - 1).equals(checkedPositions.get(R.id.chkLeast))) {

                    chkLeast.setChecked(true);
                    thumbRight.setImageResource(R.drawable.thumbs_down);
                }
            }

            // Runs for both new and reused answer rows, so tags, registration and checked state
            // always follow the current position.
            if (position != 0) {
                chkMost = (RadioButton) itemView.findViewById(R.id.chkMost);
                chkLeast = (RadioButton) itemView.findViewById(R.id.chkLeast);

                // The tag carries the answer index that onCheckedChanged reads; e.g. position 3
                // tags both buttons with 2.
                chkMost.setTag(position - 1);
                chkLeast.setTag(position - 1);

                // Buttons and thumbs are registered at index position - 1, in place of the row
                // shown there before. onCheckedChanged finds a row's thumbs by that index, so list
                // index must equal answer index.
                register(radioButtons.get(R.id.chkMost), position - 1, chkMost);
                register(radioButtons.get(R.id.chkLeast), position - 1, chkLeast);
                register(thumbsLeft, position - 1, (ImageView) itemView.findViewById(R.id.imgThumbLeft));
                register(thumbsRight, position - 1, (ImageView) itemView.findViewById(R.id.imgThumbRight));

                // The listener is attached before the setChecked calls below, so changing a reused
                // row's state goes through onCheckedChanged. Unchecking there removes a stored
                // pick only if it points to this same index. That is never the case when the
                // argument below is false, so picks survive scrolling.
                chkMost.setOnCheckedChangeListener(this);
                chkLeast.setOnCheckedChangeListener(this);
                // A reused row shows the picks of the answer it now holds, not of the one before.
                chkMost.setChecked(Integer.valueOf(position - 1).equals(checkedPositions.get(R.id.chkMost)));
                chkLeast.setChecked(Integer.valueOf(position - 1).equals(checkedPositions.get(R.id.chkLeast)));

                TextView txtAnswer = (TextView) itemView
                        .findViewById(R.id.txtAnswer);
                // The row shows the 'most' answer's text, which stands for both columns.
                txtAnswer.setText(ansMost.getText());
            }

            return itemView;
        }

        /**
         * Handles every state change of a registered button, whether it comes from the user or
         * from the setChecked calls here and in getView.
         */
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean checked) {

            // pos is the answer index from the tag, and id is the column key.
            int pos = (Integer) btn.getTag();
            int id = btn.getId();

            if (checked) {

                // Uncheck the other buttons in this column and the opposite
                // button in the same row

                for (int key : radioButtons.keySet()) {

                    for (int i = 0; i < radioButtons.get(key).size(); i++) {
                        RadioButton rdBtn = radioButtons.get(key).get(i);
                        if (rdBtn == null) // a row not drawn yet
                            continue;

                        // Any other registered button with the same id is in the same column.
                        if (rdBtn != btn && key == id)
                            rdBtn.setChecked(false);

                        // In the other column only the button at this row is cleared, so one
                        // answer can't be both 'most' and 'least'. Each setChecked(false)
                        // re-enters this method with checked false, which blanks that row's thumbs
                        // and drops that column's stored pick if it was that row. For example,
                        // with 'most' on index 2, tapping 'least' on index 2 clears the 'most'
                        // pick.
                        if (i == pos && key != id && rdBtn.isChecked()) {
                            rdBtn.setChecked(false);
                        }
                    }
                }

                // The previous pick of this column was already dropped by the unchecks above; this
                // stores the new one.
                checkedPositions.put(id, pos);

                if (id == R.id.chkMost) {
                    // selected most, show thumbs up in this row
                    thumbsLeft.get(pos).setImageResource(R.drawable.thumbs_up);
                    thumbsRight.get(pos).setImageBitmap(null);
                } else {
                    thumbsLeft.get(pos).setImageBitmap(null);
                    thumbsRight
                            .get(pos)
                            .setImageResource(R.drawable.thumbs_down);
                }

            } else {
                // Unchecking blanks both thumbs of the row.
                thumbsLeft.get(pos).setImageBitmap(null);
                thumbsRight.get(pos).setImageBitmap(null);
                // The pick is dropped only if it still points at this row, so clearing a stale row
                // does not erase a pick made elsewhere.
                if (checkedPositions.containsKey(id) && checkedPositions.get(id) == pos)
                    checkedPositions.remove(id);
            }
        }

        /** Puts a row's view at its answer index, replacing the one registered there before. */
        private static <T> void register(List<T> list, int index, T item) {
            // Pads with nulls up to the index; e.g. registering index 5 in a list of size 2 adds
            // four nulls and then sets slot 5.
            while (list.size() <= index)
                list.add(null);
            list.set(index, item);
        }

        /**
         * Returns the picked 'most' answer's id, or -1 when that column has no pick.
         */
        public long getMostAnsId() {

            long id;

            if (checkedPositions.containsKey(R.id.chkMost)) {
                int pos = checkedPositions.get(R.id.chkMost);
                id = answers.get(R.id.chkMost).get(pos).getId();
            } else
                id = -1;

            return id;
        }

        /**
         * Returns the picked 'least' answer's id, or -1 otherwise; this includes the case where
         * the lookup throws, which is printed rather than passed on.
         */
        public long getLeastAnsId() {
            if (checkedPositions.containsKey(R.id.chkMost)) {
                try {
                    int pos = checkedPositions.get(R.id.chkLeast);
                    return answers.get(R.id.chkLeast).get(pos).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return -1; // At least one of these was not selected
        }
    }
}
