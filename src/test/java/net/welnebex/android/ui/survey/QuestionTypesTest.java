/*
 * Runs each question type through one seeded section using the SurveyScreens helpers. open shows a
 * section chosen by survey id and letter codes, and its last flag makes it required. next presses
 * Next and returns the message shown, or "" when the section passes. press taps the view with a
 * label, and held and fetch read the answer StubServer keeps for a question id; fetch gives null
 * when there is none. Most tests check the empty-section message first, then answer and compare
 * the stored answer ids, ranks or text. Answer ids decode by the scheme in the class comment.
 */
package net.welnebex.android.ui.survey;

import static net.welnebex.android.ui.survey.SurveyScreens.drag;
import static net.welnebex.android.ui.survey.SurveyScreens.find;
import static net.welnebex.android.ui.survey.SurveyScreens.held;
import static net.welnebex.android.ui.survey.SurveyScreens.next;
import static net.welnebex.android.ui.survey.SurveyScreens.open;
import static net.welnebex.android.ui.survey.SurveyScreens.press;
import static net.welnebex.android.ui.survey.SurveyScreens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import kankan.wheel.widget.WheelView;

import net.welnebex.android.Launcher;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each question type on its seed section, made required: left empty, Next shows the type's own
 * message; answered, Next sends it and the server holds the answer. Ids: section = survey*100+n,
 * question = section*100+n, answer = question*100+n.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTypesTest {

	private static String ids(JSONObject response) throws Exception {
		// Answer ids come back as JSON text such as "[12010103]", so expected values compare as
		// strings in order.
		return response.getJSONArray("answerIds").toString();
	}

	/**
	 * Callers pass only views that are EditTexts; any other view makes the cast fail.
	 */
	private static void type(View field, String text) {
		((EditText) field).setText(text);
	}

	/** Taps "Other" and enters its text in the dialog that asks for it. */
	private static void other(TakeSurvey s, String text) {
		press(s, "Other");
		// The Other tap opens an AlertDialog whose view is the text field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(shadowOf(dialog).getView(), text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog calls its listener through a message, so the main looper must idle before the
		// text counts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptanceNeedsTheBoxTicked() throws Exception {
		TakeSurvey s = open(13, "Q", "D", true);
		// An unticked acceptance box gets the general validation message.
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		press(s, "I agree");
		assertEquals("", next(s));
		// Passing the section sends a partial submission for survey 13.
		assertTrue(sent("partial", 13));
	}

	@Test
	public void smileyPick() throws Exception {
		TakeSurvey s = open(12, "U", "G", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		press(s, "Great");
		assertEquals("", next(s));
		// 12010103 is answer 03 of question 120101, so Great is the third smiley.
		assertEquals("[12010103]", ids(held(120101)));

		s = open(12, "U", "F", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		press(s, "Sad");
		assertEquals("", next(s));
		// Sad is answer 01 of question 120201.
		assertEquals("[12020101]", ids(held(120201)));
	}

	@Test
	public void selectOneImage() throws Exception {
		TakeSurvey s = open(12, "U", "C", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		press(s, "Red");
		assertEquals("", next(s));
		// Red is answer 02 of question 120301.
		assertEquals("[12030102]", ids(held(120301)));
	}

	@Test
	public void selectImagesUpToTheLimit() throws Exception {
		TakeSurvey s = open(12, "M", "C", true); // at most 1
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		press(s, "Box");
		press(s, "Bag");
		// Two picks exceed the limit of 1, and the message is formatted with that limit.
		assertEquals(s.getString(R.string.please_select_at_most_ans, 1), next(s));
		// Pressing Box again unticks it, which leaves Bag as answer 02.
		press(s, "Box");
		assertEquals("", next(s));
		assertEquals("[12060102]", ids(held(120601)));
	}

	@Test
	public void singleChoiceWithOtherText() throws Exception {
		TakeSurvey s = open(15, "U", "A", true);
		// The single-choice check fails before anything is picked.
		assertEquals(s.getString(R.string.singal_select_required_field), next(s));
		other(s, "A podcast");
		assertEquals("", next(s));
		JSONObject answer = held(150101);
		// Other is answer 03, and its typed text is held in the answer's "text".
		assertEquals("[15010103]", ids(answer));
		assertEquals("A podcast", answer.getString("text"));
	}

	@Test
	public void singleChoiceDropdown() throws Exception {
		TakeSurvey s = open(12, "U", "B", true);
		assertEquals(s.getString(R.string.singal_select_required_field), next(s));
		Spinner spinner = (Spinner) ((ViewGroup) s.findViewById(R.id.spinner_rel_lay)).getChildAt(0);
		spinner.setSelection(3); // after "Select"
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", next(s));
		// Position 3 is stored as answer 03 because position 0 is the "Select" prompt.
		assertEquals("[12040103]", ids(held(120401)));

		press(s, "Back"); // Other with its text, then an ordinary answer instead: the text goes
		((Spinner) ((ViewGroup) s.findViewById(R.id.spinner_rel_lay)).getChildAt(0)).setSelection(5);
		// Position 5 opens the Other dialog once the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(shadowOf(dialog).getView(), "Atlantis");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Next saves Other with its text before the screen goes back again.
		next(s);
		press(s, "Back");
		((Spinner) ((ViewGroup) s.findViewById(R.id.spinner_rel_lay)).getChildAt(0)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		next(s);
		// After position 2 is chosen, the answer must be replaced by 02. The update is sent in the
		// background, so the test polls for it.
		assertTrue(Launcher.settle(() -> "[12040102]".equals(String.valueOf(SurveyScreens.fetch(120401).optJSONArray("answerIds")))));
		// Replacing Other also drops the text it had stored.
		assertFalse(SurveyScreens.fetch(120401).has("text"));
	}

	@Test
	public void singleChoiceOnAWheel() throws Exception {
		TakeSurvey s = open(12, "U", "D", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s)); // "please select one"
		((WheelView) s.findViewById(R.id.wheelView)).setCurrentItem(2);
		assertEquals("", next(s));
		// Wheel item 2 is stored as answer 02 of question 120501.
		assertEquals("[12050102]", ids(held(120501)));
	}

	@Test
	public void selectManyUpToTheLimitWithOtherText() throws Exception {
		TakeSurvey s = open(11, 0, "M", "", true); // at most 2; shown to pet owners only
		// Yes on the earlier question is what shows the later select-many section.
		press(s, "Yes");
		next(s);
		next(s); // pet's name and recommendation are optional
		next(s);
		// The select-many section is reached here and is still empty.
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		press(s, "Food");
		press(s, "Toys");
		press(s, "Medicine");
		// Three ticks exceed the limit of 2.
		assertEquals(s.getString(R.string.please_select_at_most_ans, 2), next(s));
		press(s, "Medicine");
		press(s, "Toys");
		// Unticking Medicine and Toys leaves Food (01), and Other adds 04 with its text.
		other(s, "Treats");
		assertEquals("", next(s));
		JSONObject answer = held(110401);
		assertEquals("[11040101,11040104]", ids(answer));
		assertEquals("Treats", answer.getString("text"));
	}

	@Test
	public void textNumberAndEmailFields() throws Exception {
		TakeSurvey s = open(11, "T", "", true);
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		type(s.findViewById(R.id.commentEdit), "Rex");
		assertEquals("", next(s));
		// Question 110201 holds the typed text as entered.
		assertEquals("Rex", held(110201).getString("text"));

		s = open(13, "T", "D", true); // 0..24, at most 4 characters
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		type(s.findViewById(R.id.commentEdit), "many");
		// A word is rejected as not a number before any range check.
		assertEquals(s.getString(R.string.Input_is_not_a_valid_number), next(s));
		type(s.findViewById(R.id.commentEdit), "30");
		// 30 is above 24, and the message carries the 0 and 24 bounds.
		assertEquals(s.getString(R.string.inout_field_range_validation, 0, 24), next(s));
		// "7.5" is three characters, a decimal inside 0..24, so it passes and is stored as typed.
		type(s.findViewById(R.id.commentEdit), "7.5");
		assertEquals("", next(s));
		assertEquals("7.5", held(131401).getString("text"));

		s = open(13, "T", "E", true);
		type(s.findViewById(R.id.commentEdit), "me@work");
		// An address without a dot in its domain fails the email check.
		assertEquals(s.getString(R.string.register_validEmail), next(s));
		type(s.findViewById(R.id.commentEdit), "me@work.example");
		assertEquals("", next(s));
		assertEquals("me@work.example", held(130801).getString("text"));
	}

	@Test
	public void matrixOfRadioCheckboxTextAndDropdownRows() throws Exception {
		TakeSurvey s = open(13, "B", "A", true);
		assertEquals(s.getString(R.string.singal_select_required_field), next(s));
		// Matrix rows are found by their question id used as a view id: 130101 is Taste and 130102
		// is Price.
		ViewGroup taste = (ViewGroup) s.findViewById(130101);
		ViewGroup price = (ViewGroup) s.findViewById(130102);
		// The radio in Taste's third child is answer 03.
		taste.getChildAt(2).findViewById(R.id.rbMatrixOption).performClick();
		assertEquals(s.getString(R.string.singal_select_required_field), next(s)); // Price left
		price.getChildAt(0).findViewById(R.id.rbMatrixOption).performClick();
		assertEquals("", next(s));
		assertEquals("[13010103]", ids(held(130101)));
		assertEquals("[13010201]", ids(held(130102)));

		s = open(13, "B", "C", true);
		assertEquals(s.getString(R.string.matrix_spreadsheet_required_field), next(s));
		// Child 3 of each spreadsheet row is the cell filled in this case.
		type(((ViewGroup) s.findViewById(130301)).getChildAt(3), "sweet");
		type(((ViewGroup) s.findViewById(130302)).getChildAt(3), "cheap");
		assertEquals("", next(s));
		assertEquals("sweet", held(130301).getString("text"));

		s = open(13, "B", "C", true); // a row passes with input in any cell, the last one empty
		type(((ViewGroup) s.findViewById(130301)).getChildAt(1), "salty");
		// Price is filled in a different cell than Taste, so any non-empty cell satisfies its row.
		type(((ViewGroup) s.findViewById(130302)).getChildAt(2), "fair");
		assertEquals("", next(s));

		s = open(13, "B", "B", true);
		assertEquals(s.getString(R.string.singal_select_required_field), next(s));
		// Checkbox views carry the answer id as their view id, so the click maps straight to an
		// answer.
		s.findViewById(13020102).performClick(); // Taste: Fair
		s.findViewById(13020201).performClick(); // Price: Poor and Good
		s.findViewById(13020203).performClick();
		assertEquals("", next(s));
		assertEquals("[13020102]", ids(held(130201)));
		assertEquals("[13020201,13020203]", ids(held(130202)));

		s = open(13, 14, "B", "B", false); // a default unticked stays unticked on coming back
		s.findViewById(13150102).performClick(); // Tea: Loose
		next(s);
		// Going back rebuilds the section from saved state, and idling lets that finish.
		s.findViewById(R.id.back_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Loose, unticked before Next, stays unticked, while 13150202 keeps its default tick.
		assertFalse(((CheckBox) s.findViewById(13150102)).isChecked());
		assertTrue(((CheckBox) s.findViewById(13150202)).isChecked());

		s = open(13, "B", "D", true);
		assertEquals(s.getString(R.string.singal_select_required_field), next(s));
		((Spinner) ((ViewGroup) s.findViewById(130401)).getChildAt(1)).setSelection(3); // after "Select"
		((Spinner) ((ViewGroup) s.findViewById(130402)).getChildAt(1)).setSelection(1);
		// Idling lets the spinners' selection listeners run before Next reads them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", next(s));
		assertEquals("[13040103]", ids(held(130401)));
		// Position 1 on Price is answer 01 because position 0 is "Select".
		assertEquals("[13040201]", ids(held(130402)));

		s = open(13, "B", "D", false); // a row left at "Select" is not sent
		((Spinner) ((ViewGroup) s.findViewById(130402)).getChildAt(1)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", next(s));
		assertEquals("[13040201]", ids(held(130402)));
		// Taste was left at "Select", so the server holds nothing for 130401.
		assertNull(SurveyScreens.fetch(130401));
	}

	@Test
	public void matrixOfSliders() throws Exception {
		TakeSurvey s = open(13, "B", "E", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		ListView rows = (ListView) s.findViewById(R.id.answerListView);
		// Dragged three quarters along, the first row lands on answer 03.
		drag((SeekBar) rows.getChildAt(0).findViewById(R.id.seekBar), 0.75f); // on to "Often"
		assertEquals(s.getString(R.string.error_section_not_answered), next(s)); // Dinner untouched
		drag((SeekBar) rows.getChildAt(1).findViewById(R.id.seekBar), 0.4f);
		assertEquals("", next(s));
		// 0.75 gives answer 03 on the first row, and 0.4 gives 02 on the second.
		assertEquals("[13050103]", ids(held(130501)));
		assertEquals("[13050202]", ids(held(130502)));

		s = open(13, 16, "B", "E", false); // rows of 3 and of 6 answers: each steps by its own
		rows = (ListView) s.findViewById(R.id.answerListView);
		drag((SeekBar) rows.getChildAt(0).findViewById(R.id.seekBar), 0.75f);
		drag((SeekBar) rows.getChildAt(1).findViewById(R.id.seekBar), 0.4f);
		assertEquals("", next(s));
		assertEquals("[13170103]", ids(held(131701)));
		// The three-answer row reaches 03 at 0.75, and the six-answer row also reaches 03 at only
		// 0.4, because each bar steps by its own answer count.
		assertEquals("[13170203]", ids(held(131702)));
	}

	@Test
	public void netPromoterScore() throws Exception {
		TakeSurvey s = open(11, "N", "", true);
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		drag((SeekBar) s.findViewById(R.id.npsSeekBar), 0.8f);
		assertEquals("", next(s));
		// 0.8 along the NPS bar is stored as answer 09 of question 110301.
		assertEquals("[11030109]", ids(held(110301)));
	}

	@Test
	public void dateOfPurchase() throws Exception {
		TakeSurvey s = open(13, "E", "", true);
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		((DatePicker) s.findViewById(R.id.datePicker)).updateDate(2021, 5, 15);
		assertEquals("", next(s));
		// DatePicker months count from zero, so month 5 appears as 06 in the held text.
		assertTrue(held(130901).getString("text").startsWith("2021-06-15T00:15"));
	}

	@Test
	public void maxDiffMostAndLeast() throws Exception {
		TakeSurvey s = open(12, "Y", "", true); // ticked as the section opens, before any Next
		// find returns the label view, and its parent is the row holding that item's Most and
		// Least buttons.
		View taste = (View) find(s.getWindow().getDecorView(), "Taste").getParent();
		View brand = (View) find(s.getWindow().getDecorView(), "Brand").getParent();
		brand.findViewById(R.id.chkMost).performClick();
		brand.findViewById(R.id.chkLeast).performClick(); // one row is not both: Most is dropped
		assertFalse(((RadioButton) brand.findViewById(R.id.chkMost)).isChecked());
		// Brand has only Least and nothing is marked Most, so the section is still unanswered.
		assertEquals(s.getString(R.string.error_section_not_answered), next(s));
		taste.findViewById(R.id.chkMost).performClick();
		assertEquals("", next(s));
		// Taste's Most is 12100102 and Brand's Least is 12100203.
		assertEquals("[12100102]", ids(held(121001)));
		assertEquals("[12100203]", ids(held(121002)));
	}

	@Test
	public void contactForm() throws Exception {
		TakeSurvey s = open(13, "C", "", true);
		assertEquals(s.getString(R.string.please_fill_all_field), next(s));
		ViewGroup fields = (ViewGroup) s.findViewById(R.id.contactInfoHolder);
		for (int i : new int[] { 0, 3 }) { // First name, City: a text keyboard
			EditText field = (EditText) fields.getChildAt(i).findViewById(R.id.txtAnswer);
			// Masking with TYPE_MASK_CLASS compares the keyboard class and ignores variation
			// flags.
			assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
		}
		String[] values = { "Dana", "Demo", "1 Main St", "Springfield", "12345", "dana@mail" };
		for (int i = 0; i < values.length; i++) {
			type(fields.getChildAt(i).findViewById(R.id.txtAnswer), values[i]);
		}
		// The sixth value has no dot in its domain, so the email check fails.
		assertEquals(s.getString(R.string.register_validEmail), next(s));
		type(fields.getChildAt(1).findViewById(R.id.txtAnswer), "");
		// An emptied required field is named in the message.
		assertEquals(s.getString(R.string.custome_required_field_msg, "Last name"), next(s));
		type(fields.getChildAt(1).findViewById(R.id.txtAnswer), "Demo");
		type(fields.getChildAt(5).findViewById(R.id.txtAnswer), "dana@mail.example");
		assertEquals("", next(s));
		// Question 131004, the fourth field, holds the city.
		assertEquals("Springfield", held(131004).getString("text"));
		assertEquals("", next(recreatedAt(s, 9))); // the answers shown pass as they are
	}

	@Test
	public void notSupportedPassesAlways() throws Exception {
		TakeSurvey s = open(19, "W", "", true);
		assertEquals("", next(s));
		// The unsupported type has nothing to validate, so the section passes and a partial is
		// sent.
		assertTrue(sent("partial", 19));
	}

	@Test
	public void starRating() throws Exception {
		TakeSurvey s = open(12, "4", "A", true);
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		((RatingBar) s.findViewById(R.id.startratingBar)).setRating(4);
		assertEquals("", next(s));
		JSONObject answer = held(121201);
		assertEquals("[12120108]", ids(answer)); // half stars: 4 stars is the 8th answer
		// The answer also carries the star value itself in "ranks".
		assertEquals(4.0, answer.getJSONArray("ranks").getDouble(0), 0);

		s = open(18, "4", "A", true); // two rows: each question gets its own row's answer
		((RatingBar) s.findViewById(180701).findViewById(R.id.startratingBar)).setRating(1);
		((RatingBar) s.findViewById(180702).findViewById(R.id.startratingBar)).setRating(4.5f);
		assertEquals("", next(s));
		// Half-star steps make n stars answer 2n, so 1 star is 02 and 4.5 stars is 09.
		assertEquals("[18070102]", ids(held(180701)));
		answer = held(180702);
		assertEquals("[18070209]", ids(answer));
		// The half star is kept as 4.5 in ranks.
		assertEquals("[4.5]", answer.getJSONArray("ranks").toString());
	}

	@Test
	public void micropanelRecruitment() throws Exception {
		TakeSurvey s = open(13, "K", "", true);
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		ViewGroup fields = (ViewGroup) s.findViewById(R.id.mocropanelHolder);
		type(fields.getChildAt(0).findViewById(R.id.txtAnswer), "Dana");
		type(fields.getChildAt(1).findViewById(R.id.txtAnswer), "Demo");
		type(fields.getChildAt(2).findViewById(R.id.txtAnswer), "dana");
		// A value without an @ fails the email check.
		assertEquals(s.getString(R.string.register_validEmail), next(s));
		type(fields.getChildAt(2).findViewById(R.id.txtAnswer), "dana@mail.example");
		assertEquals("", next(s));
		assertEquals("dana@mail.example", held(131103).getString("text"));
		assertEquals("", next(recreatedAt(s, 10))); // the answers shown pass as they are
	}

	@Test
	public void referenceCode() throws Exception {
		TakeSurvey s = open(13, "J", "1", true);
		assertEquals(s.getString(R.string.generaliz_validation_msg), next(s));
		type(s.findViewById(R.id.reference_edittext), "12345");
		assertEquals("", next(s));
		// The reference code is held as text under 131201.
		assertEquals("12345", held(131201).getString("text"));
	}

	@Test
	public void amountsPerAnswer() throws Exception {
		TakeSurvey s = open(12, "H", "A", true);
		// The amount field is the third child (index 2) of each table row.
		ViewGroup rows = (ViewGroup) s.findViewById(R.id.smart_validator_tablelay);
		type(((ViewGroup) rows.getChildAt(0)).getChildAt(2), "8");
		type(((ViewGroup) rows.getChildAt(1)).getChildAt(2), "7.5");
		assertEquals(s.getString(R.string.please_fill_all_field), next(s)); // Leisure empty
		// A lone "." is rejected as not a number.
		type(((ViewGroup) rows.getChildAt(2)).getChildAt(2), ".");
		assertEquals(s.getString(R.string.Input_is_not_a_valid_number), next(s));
		type(((ViewGroup) rows.getChildAt(2)).getChildAt(2), "4");
		assertEquals("", next(s));
		// Ranks keep the amounts as numbers in row order: 8, 7.5, 4.
		assertEquals("[8,7.5,4]", held(121301).getJSONArray("ranks").toString());
		assertTrue(Launcher.settle(s::isFinishing)); // the last section: submitted

		s = open(18, "H", "B", false); // optional: a field left empty is not sent
		rows = (ViewGroup) s.findViewById(R.id.smart_validator_tablelay);
		// In this variant the amount is child 1 of each row.
		type(((ViewGroup) rows.getChildAt(0)).getChildAt(1), "60");
		type(((ViewGroup) rows.getChildAt(2)).getChildAt(1), "15");
		assertEquals("", next(s));
		JSONObject shares = held(180801);
		// Rows 1 and 3 become answers 01 and 03, with their amounts in the same order.
		assertEquals("[18080101,18080103]", ids(shares));
		assertEquals("[60,15]", shares.getJSONArray("ranks").toString());
	}

	@Test
	public void eachSectionStartsFromItsOwnAnswer() throws Exception {
		// survey 18 repeats each kind of section; TakeSurvey reuses the first one's editor
		TakeSurvey s = open(18, "U", "G", false);
		press(s, "OK");
		next(s);
		next(s); // dinner left untouched
		other(s, "Pet insurance");
		next(s);
		press(s, "Vet");
		next(s);
		// The Other text typed in the section before must not leak into this section's Vet answer.
		JSONObject wouldTry = held(180401);
		assertEquals("[18040101]", ids(wouldTry));
		assertFalse(wouldTry.has("text"));
		// Dinner was left untouched and optional, so nothing is held for it.
		assertNull(SurveyScreens.fetch(180201)); // dinner
		// Lunch holds answer 02, the OK picked first.
		assertEquals("[18010102]", ids(held(180101)));

		((WheelView) s.findViewById(R.id.wheelView)).setCurrentItem(3); // Other
		// On the wheel, choosing Other shows a text field for its text.
		type(s.findViewById(R.id.other_edittext), "Kombucha");
		next(s);
		((WheelView) s.findViewById(R.id.wheelView)).setCurrentItem(1); // Water
		next(s);
		JSONObject lunch = held(180601);
		assertEquals("[18060101]", ids(lunch));
		assertFalse(lunch.has("text"));
		// The Kombucha text stays with question 180501, and the next wheel section (180601) holds
		// only Water.
		assertEquals("Kombucha", held(180501).getString("text"));
	}

	/** The survey screen built anew at section index, as after a rotation, with the answers so far. */
	private static TakeSurvey recreatedAt(TakeSurvey s, int index) {
		// Only the section index is put into the saved state. The answers come back from what the
		// earlier screen saved.
		Bundle state = new Bundle();
		state.putInt("currentSectionIndex", index);
		// The same intent is reused, so the rebuilt screen opens the same survey.
		return Robolectric.buildActivity(TakeSurvey.class, s.getIntent()).setup(state).get();
	}

	@Test
	public void aSavedAnswerOutweighsDefaultsOnReturn() throws Exception {
		TakeSurvey s = open(18, "U", "G", false); // lunch: Great is the default
		press(s, "OK");
		next(s);
		press(s, "Back");
		// Next after Back must keep the saved OK rather than reset the section to its default.
		next(s);
		press(s, "Bad");
		next(s);
		assertEquals("[18020101]", ids(held(180201)));
		// 180101 still holds 02 (OK), not the default Great.
		assertEquals("[18010102]", ids(SurveyScreens.fetch(180101)));

		press(s, "Grooming"); // the default, unchecked
		other(s, "Pet sitter");
		press(s, "None of these"); // exclusive: Other is unchecked, its text dropped
		next(s);
		JSONObject use = held(180301);
		// Only None of these (04) is held, and the Other text is gone.
		assertEquals("[18030104]", ids(use));
		assertFalse(use.has("text"));
		press(s, "Back");
		// After going back, row 1 (the default) stays unchecked, because the saved answer
		// outweighs the default.
		assertFalse(((ListView) s.findViewById(R.id.answerListView)).isItemChecked(1));
	}
}
