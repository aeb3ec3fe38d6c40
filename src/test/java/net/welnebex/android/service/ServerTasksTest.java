/*
 * Runs the app's server tasks (login, register, surveys, survey submit, redeem, licence) against
 * the stub server and checks their results, error text and the signed-in member. run executes a
 * task, blocks up to 30 s for its result, then idles the main looper so onPostExecute has run
 * before any assertion. register creates a new member with a unique e-mail, and later steps in the
 * same test sign in or submit as that member. The demo member 1001 is seeded in the stub.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Reward;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's tasks against the stub server (member demo@welnebex.example / demo1234). */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@SafeVarargs
	private static <P, R> R run(WelneBexAsyncTask<P, Integer, R> task, P... params) throws Exception {
		R result = task.execute(params).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle(); // onPostExecute
		return result;
	}

	private static User user(String email, String password) {
		User u = new User();
		u.setEmail(email);
		u.setPassword(password);
		return u;
	}

	private User register() throws Exception {
		RegisterTask task = new RegisterTask(ctx, null);
		// nanoTime makes the address new for each registration.
		User u = user("t" + System.nanoTime() + "@welnebex.example", "secret");
		u.setFirstName("Test");
		u.setLastName("Member");
		return run(task, u);
	}

	@Test
	public void loginWithRightPassword() throws Exception {
		User u = run(new LoginTask(ctx, null), user("demo@welnebex.example", "demo1234"));
		// A successful login returns the member and also makes it the current user.
		assertEquals(1001, u.getPanelMemberID());
		assertEquals("Dana", WelneBexApplication.UM.getCurrentUser().getFirstName());
	}

	@Test
	public void loginWithWrongPasswordShowsServerText() throws Exception {
		LoginTask task = new LoginTask(ctx, null);
		// A refused login returns null, and the server's own message becomes the task's error
		// text.
		assertNull(run(task, user("demo@welnebex.example", "wrong")));
		assertEquals("The e-mail address or password is incorrect.", task.getErrorMessage());
	}

	@Test
	public void registerThenLogin() throws Exception {
		User registered = register();
		LoginTask task = new LoginTask(ctx, null);
		User u = run(task, user(registered.getEmail(), "secret"));
		assertFalse(task.hasError());
		assertEquals(registered.getPanelMemberID(), u.getPanelMemberID());
	}

	@Test
	public void submittedSurveyMovesToHistory() throws Exception {
		User u = register();
		// Index 0 holds the open surveys and index 1 the history; a new member's history starts
		// empty.
		List<Survey>[] lists = run(new GetSurveysTask(ctx, null), u);
		Survey survey = lists[0].get(0);
		assertTrue(lists[1].isEmpty());

		SubmitSurveyAsyncTask submit = new SubmitSurveyAsyncTask(ctx, null, 5, null, "", null);
		// The cast makes the survey the single Object parameter instead of letting varargs infer
		// another type.
		run(submit, (Object) survey);
		assertFalse(submit.hasError());

		lists = run(new GetSurveysTask(ctx, null), u);
		// After the submit, the survey heads the history with a completion date and is gone from
		// the open list.
		assertEquals(survey.getSurveyID(), lists[1].get(0).getSurveyID());
		assertNotNull(lists[1].get(0).getCompletedDate());
		for (Survey s : lists[0]) {
			assertTrue(s.getSurveyID() != survey.getSurveyID());
		}
		assertEquals(50, WelneBexApplication.UM.getCurrentUser().getCurrentQPoint()); // from the reply's record
	}

	@Test
	public void redeemWithTooFewPointsIsRefused() throws Exception {
		User u = register();
		Reward reward = new Reward();
		reward.setId("R1");
		RedeemRewardTask task = new RedeemRewardTask(ctx, null);
		// Member and reward travel as one list parameter; a new member's balance is too low, so
		// the stub refuses with its message.
		run(task, (Object) Arrays.<Object>asList(u, reward));
		assertEquals("You do not have enough points for this reward.", task.getErrorMessage());
	}

	@Test
	public void licenseInfoGrantsNothing() throws Exception {
		User u = new User();
		u.setPanelMemberID(1001);
		WelneBexLicense license = run(new GetLicenseInfo(ctx, null), u);
		// Either the task yields no licence or one without surveys or rewards.
		assertTrue(license == null || !(license.isSurveys() || license.isRewards()));

		RestRequest request = new RestRequest();
		request.setPayload("{\"panelMemberID\":1001}");
		request.setObjectPath("surveyanalytics.welnebex.licenseInfo");
		RestResult res = request.getData(null);
		// The raw call confirms the stub answers with an error and no license key.
		assertTrue(res.hasError());
		assertFalse(res.getResponse().has("license"));
	}
}
