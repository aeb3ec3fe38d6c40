/*
 * Tests Rewards, Badges, Games and the IdeaScale tab under Robolectric against the stub server.
 * Most tests skip the login request: they store a User with only a panel member id and an email as
 * the current user, and the id chooses the stub's data. The IdeaScale test instead logs in through
 * LoginTask, then gives the returned user a licence before Home is launched. Screens are built
 * directly and waited on with Launcher.settle while they load, and row clicks, menus and
 * pull-to-refresh use PanelsTest's helpers.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rewards, Badges, Games and the IdeaScale tab; screens the stub's licence refusal hides are started directly. */
@RunWith(RobolectricTestRunner.class)
public class RewardsBadgesGamesTest {

	/**
	 * Each test gets a running stub and a new connector on the application.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		WelneBexApplication.setConnectore(new BaseConnectore(null));
	}

	/**
	 * No request is made; saveNewUser makes this object the current user that the screens read.
	 */
	private static User signIn(long id, String email) {
		User user = new User();
		user.setPanelMemberID(id);
		user.setEmail(email);
		WelneBexApplication.UM.saveNewUser(user);
		return user;
	}

	/**
	 * Clicks the "Coffee voucher" row and confirms with the dialog's positive button.
	 */
	private static void redeem(ListView list) {
		PanelsTest.clickRow(list, "Coffee voucher");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void redeemDeductsPointsOrShowsTheRefusal() throws Exception {
		final User user = signIn(1101, "rewards@welnebex.example"); // 150 points, for this test only
		Rewards rewards = Robolectric.buildActivity(Rewards.class).setup().get();
		final TextView total = (TextView) rewards.findViewById(R.id.rewardsTotal);
		final ListView list = (ListView) rewards.findViewById(R.id.rewardList);
		// Waits until both the points total and the reward list have loaded from the server.
		assertTrue(Launcher.settle(() -> "150 Points".contentEquals(total.getText())
				&& Launcher.texts(list).contains("Cinema ticket")));

		redeem(list); // 100 points
		// 150 − 100 = 50, so the total text becomes "50 Points".
		assertTrue(Launcher.settle(() -> "50 Points".contentEquals(total.getText())));
		assertEquals(rewards.getString(R.string.redeem_reward_success), ShadowToast.getTextOfLatestToast());
		// The deduction is written onto the same User object that was signed in.
		assertEquals(50, user.getCurrentQPoint());

		// Now 50 points are left against a price of 100, so the server refuses the redemption.
		redeem(list);
		assertTrue(Launcher.settle(() -> ShadowToast.showedToast("You do not have enough points for this reward.")));
		// After the refusal the current user still has 50 points.
		assertEquals(50, WelneBexApplication.UM.getCurrentUser().getCurrentQPoint());
	}

	@Test
	public void badgesFromTheBadgeServiceAndRefresh() throws Exception {
		signIn(1001, "Demo@welnebex.example");
		Rewards rewards = Robolectric.buildActivity(Rewards.class).setup().get(); // the badge action opens Badges
		((ViewGroup) ((ViewGroup) rewards.findViewById(R.id.actionbar)).getChildAt(3)).getChildAt(0).performClick();
		Intent opened = shadowOf(rewards).getNextStartedActivity();
		assertEquals(Badges.class.getName(), opened.getComponent().getClassName());
		Badges badges = Robolectric.buildActivity(Badges.class, opened).setup().get();
		final ListView list = (ListView) badges.findViewById(R.id.ListView01);
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("First steps")
				&& Launcher.texts(list).contains("Chatterbox")));
		assertFalse(Launcher.texts(list).contains("Explorer"));
		// The adapter is kept so that the wait below can tell a new adapter set by the refresh
		// from the old one.
		final Object before = list.getAdapter();
		PanelsTest.menu(badges, badges.getString(R.string.menu_refresh));
		assertTrue(Launcher.settle(() -> list.getAdapter() != before && Launcher.texts(list).contains("Chatterbox")));
	}

	@Test
	public void gameLinksPullToRefreshAndOpenInWebView() throws Exception {
		signIn(1001, "demo@welnebex.example");
		Games games = Robolectric.buildActivity(Games.class).setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) games.findViewById(R.id.lstGameItems);
		final ListView list = ptr.getRefreshableView();
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("Word puzzle")));
		// Same check for the pull: the refresh must replace the adapter.
		final Object before = list.getAdapter();
		PanelsTest.pull(ptr);
		assertTrue(Launcher.settle(() -> list.getAdapter() != before && Launcher.texts(list).contains("Quiz")));

		PanelsTest.clickRow(list, "Quiz");
		// Clicking a game row starts WebViewActivity with the link's page.
		Intent intent = shadowOf(games).getNextStartedActivity();
		Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.wvTakeSurvey);
		assertEquals("http://api.welnebex.example/pages/quiz.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void ideaScaleTabShowsTheUsersTokenPage() throws Exception {
		User login = new User();
		login.setEmail("demo@welnebex.example");
		login.setPassword("demo1234");
		// Logs in through the stub for real, so the current user carries the data the server sends
		// at login.
		new LoginTask(RuntimeEnvironment.getApplication(), null).execute(login).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		User user = WelneBexApplication.UM.getCurrentUser();
		WelneBexLicense licence = new WelneBexLicense();
		// The licence turns on the idea-scale flag; the user is saved again so Home reads it.
		licence.fromJSON("{\"ideaScale\":true}", "");
		user.setLicense(licence);
		WelneBexApplication.UM.saveNewUser(user);

		Activity home = Launcher.launch();
		final TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		final String tag = home.getString(R.string.idea_scale);
		// The tab is added only after Home has loaded, so the test waits for its spec.
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(tag) != null));
		// The tab's content is an intent, built here into its WebViewActivity.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.wvTakeSurvey);
		// The page URL carries the signed-in user's token as a query parameter.
		assertEquals("http://api.welnebex.example/pages/ideas.html?token=dana-7f3a", shadowOf(view).getLastLoadedUrl());
		assertEquals(0, ((ViewGroup) ((ViewGroup) web.findViewById(R.id.actionbar)).getChildAt(3)).getChildCount()); // no Done
	}
}
