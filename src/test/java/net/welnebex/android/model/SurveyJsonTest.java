/*
 * Parses a canned reply shaped like the server's survey list with Survey.fromJSONArray, as
 * GetSurveysTask does. It then checks the model: sections, questions, answers and the saved
 * response, Java serialization of a survey, and the JSON handed to the survey logic.
 */
package net.welnebex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyJsonTest {

	/**
	 * One available survey holds a required section of type U, subtype A, whose single question
	 * already has a response choosing the second answer, and a section of type T. The history
	 * entry has a completion date and no sections.
	 */
	private static final String REPLY = "{\"surveys\":[{\"surveyID\":11,\"invitationID\":5011,\"title\":\"About you\","
			+ "\"subtitle\":\"50 Points\",\"logic\":\"function f(){}\",\"sections\":["
			+ "{\"sectionID\":1101,\"type\":\"U\",\"subtype\":\"A\",\"required\":true,\"questions\":[{\"id\":110101,"
			+ "\"text\":\"Do you have a pet?\",\"answers\":[{\"id\":11010101,\"text\":\"Yes\"},{\"id\":11010102,\"text\":\"No\"}],"
			+ "\"response\":{\"answerIds\":[11010102]}}]},"
			+ "{\"sectionID\":1102,\"type\":\"T\",\"questions\":[{\"id\":110201,\"text\":\"Pet's name?\"}]}]}],"
			+ "\"history\":[{\"surveyID\":12,\"title\":\"Done\",\"completedDate\":\"2024-03-05 14:30:00.0\",\"sections\":[]}]}";

	@Test
	public void parsesSurveysAndHistoryAsGetSurveysTaskDoes() throws Exception {
		JSONObject reply = new JSONObject(REPLY);
		List<Survey> available = Survey.fromJSONArray(reply.getJSONArray("surveys"), "surveys");
		// Only the history list is parsed with the extra true argument, and the test expects
		// isHistory on its entries.
		List<Survey> history = Survey.fromJSONArray(reply.getJSONArray("history"), "history", true);

		Survey survey = available.get(0);
		assertEquals(11L, survey.getSurveyID());
		assertTrue(survey.hasLogic());
		assertEquals(2, survey.getSections().size());
		// findSectionIndex maps a section id to its list position: 1102 is the second section, so
		// it gives 1.
		assertEquals(1, survey.findSectionIndex(1102));
		Section section = survey.getSections().get(0);
		assertEquals("U", section.getType());
		assertTrue(section.isRequired() && section.isSupported());
		Question question = section.getQuestions().get(0);
		assertEquals("Yes", question.getAnswers().get(0).getText());
		assertEquals(Long.valueOf(11010102L), question.getResponse().getAnswerIds().get(0));
		question.getResponse().setSignaturePath(new Path()); // a drawn signature; the survey still goes into an intent
		// writeObject throws NotSerializableException if any object reachable from the survey
		// cannot be serialized, so this passes only if the response holding the Path can be
		// written.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(survey);

		// the saved response goes to the survey logic marked with its question's id
		JSONObject response = survey.getResponse().getJSONObject(0);
		// parentId carries the question's id, 110101, not the id of the chosen answer.
		assertEquals(110101L, response.getLong("parentId"));

		Survey done = history.get(0);
		assertTrue(done.isHistory());
		assertNotNull(done.getCompletedDate());
		assertEquals(0, done.getSections().size());
	}
}
