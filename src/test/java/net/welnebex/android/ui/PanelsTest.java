/*
 * Exercises the community list screen and its detail screen against the stub server. It covers
 * switching between the my, public and private views, refreshing from the menu and by a pull
 * gesture, the offline cache, and joining by invitation code or from a public community's detail.
 * It also covers opening links and the ad buttons. setUp installs a connector whose showAdds reply
 * comes from a static field, then registers a new member so joins made in one test do not show in
 * another. Helpers click list rows by visible text, select options-menu items by title through a
 * RoboMenu, and synthesize a drag gesture. Conditions that may hold only later are asserted
 * through Launcher.settle and judged by list texts, toasts, visibility and activity results.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Community tab (Panels, started directly: the stub refuses its licence) and PanelDetail. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
	/**
	 * Static so the anonymous connector can read it; setUp resets it to 0, and a test sets it
	 * before building Panels.
	 */
	private static int showAdds;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Only showAdds is overridden; the rest of BaseConnectore is unchanged.
		WelneBexApplication.setConnectore(new BaseConnectore(null) {
			@Override
			public int showAdds() {
				return showAdds;
			}
		});
		showAdds = 0;
		// a new member per test: joins change the server's state
		User u = new User();
		// nanoTime keeps the address unique across tests in the same run.
		u.setEmail("c" + System.nanoTime() + "@welnebex.example");
		u.setPassword("secret");
		// Registration runs as an async task, and get fails with a timeout if it has not finished
		// within 30 s.
		new RegisterTask(RuntimeEnvironment.getApplication(), null).execute(u).get(30, TimeUnit.SECONDS);
		// Runs the task's main-thread completion work before the test body starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity panels) {
		// The pull-to-refresh widget wraps the real ListView, which holds the rows and the
		// adapter.
		return ((PullToRefreshListView) panels.findViewById(R.id.panel_listview)).getRefreshableView();
	}

	/** Clicks the row showing the text, as a tap would. */
	static void clickRow(ListView list, String text) {
		// Only rows currently laid out as children are searched, so a row scrolled out of view is
		// not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Launcher.texts(row).contains(text)) {
				// The position is taken from the row view rather than the loop index, since the
				// two differ once the list is scrolled.
				list.performItemClick(row, list.getPositionForView(row), 0);
				return;
			}
		}
		// The message lists every text in the list, to show what was there instead.
		throw new AssertionError("no row " + text + " in " + Launcher.texts(list));
	}

	/**
	 * A new RoboMenu is filled by the activity's own onCreateOptionsMenu, then the first item
	 * whose title matches exactly goes to onOptionsItemSelected.
	 */
	static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static Panels open() throws Exception {
		final Panels panels = Robolectric.buildActivity(Panels.class).setup().get();
		// Home Panel appears in the default My view once loading has finished.
		assertTrue(Launcher.settle(() -> Launcher.texts(list(panels)).contains("Home Panel")));
		return panels;
	}

	@Test
	public void myPublicAndPrivateViewsRefreshAndOfflineCache() throws Exception {
		final Panels panels = open();
		final ListView list = list(panels);
		// Before switching views, the public community is not in the My view.
		assertFalse(Launcher.texts(list).contains("Food Lovers"));

		panels.findViewById(R.id.publicCommunitiesButton).performClick();
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("Food Lovers")));
		assertFalse(Launcher.texts(list).contains("Home Panel"));
		assertFalse(Launcher.texts(list).contains("Beta Testers")); // private: only by invitation

		// menu Refresh reloads the shown view; offline, the saved reply shows (offline_support "true")
		ConnectivityManager cm = (ConnectivityManager) panels.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen has to fall back on its saved reply.
		shadowOf(cm).setActiveNetworkInfo(null);
		// A new adapter instance shows the list was really reloaded and not just left as it was.
		final Object before = list.getAdapter();
		menu(panels, panels.getString(R.string.menu_refresh));
		assertTrue(Launcher.settle(() -> list.getAdapter() != before && Launcher.texts(list).contains("Food Lovers")));

		// the third button shows the private view
		View privateButton = ((ViewGroup) panels.findViewById(R.id.myCommunitiesButton).getParent()).getChildAt(2);
		privateButton.performClick();
		assertEquals(View.VISIBLE, panels.findViewById(R.id.privateCommunityContainer).getVisibility());
		// The private view swaps the list for the code-entry container.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsTheList() throws Exception {
		final Panels panels = open();
		final ListView list = list(panels);
		final Object before = list.getAdapter();
		pull((PullToRefreshListView) panels.findViewById(R.id.panel_listview));
		// A reload shows as a new adapter that still lists Home Panel.
		assertTrue(Launcher.settle(() -> list.getAdapter() != before && Launcher.texts(list).contains("Home Panel")));
	}

	/** A finger drags the list down and lets go. */
	static void pull(View view) {
		// All events share one down time t, and each event's time steps on by its y offset, so the
		// moves form a steady drag down the middle of the view.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y : new int[] {40, 80, 200, 400}) { // short of the header, then past it
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
	}

	@Test
	public void joinPrivateCommunityWithInvitationCode() throws Exception {
		final Panels panels = open();
		final ListView list = list(panels);
		((ViewGroup) panels.findViewById(R.id.myCommunitiesButton).getParent()).getChildAt(2).performClick();
		EditText code = (EditText) panels.findViewById(R.id.rewardCodeEdit);
		View join = panels.findViewById(R.id.joinPrivateButton);

		// An empty code is rejected with the invalid-code toast.
		join.performClick();
		assertEquals(panels.getString(R.string.error_invalid_invitation_code), ShadowToast.getTextOfLatestToast());

		code.setText("NO-SUCH-CODE");
		join.performClick();
		// An unknown code shows a toast with that text, which is not taken from resources.
		assertTrue(Launcher.settle(() -> ShadowToast.showedToast("Unknown invitation code.")));
		// Runs the remaining main-looper work so a late success toast would be caught by the next
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		String joined = panels.getString(R.string.success_joining_private_community);
		assertFalse(ShadowToast.showedToast(joined));

		// A code the stub server accepts.
		code.setText("beta2024");
		join.performClick();
		assertTrue(Launcher.settle(() -> ShadowToast.showedToast(joined)));
		panels.findViewById(R.id.myCommunitiesButton).performClick();
		// After joining, the My view lists the private community.
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("Beta Testers")));
	}

	@Test
	public void detailShowsLinksAndJoinsPublicCommunity() throws Exception {
		final Panels panels = open();
		final ListView list = list(panels);
		clickRow(list, "Home Panel");
		// The detail is started for a result, which Panels receives later in this test.
		Intent detailIntent = shadowOf(panels).getNextStartedActivityForResult().intent;
		final PanelDetail detail = Robolectric.buildActivity(PanelDetail.class, detailIntent).setup().get();
		String texts = Launcher.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Home Panel") && texts.contains("Our main community"));
		final ImageView logo = (ImageView) detail.findViewById(R.id.detailIcon);
		assertTrue(Launcher.settle(() -> logo.getDrawable() != null));

		// a link opens its URL; when no app can, a toast says so
		ListView links = (ListView) detail.findViewById(R.id.ListView01);
		// Clicking a link fires ACTION_VIEW with its URL.
		clickRow(links, "Panel rules");
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.welnebex.example/pages/rules.html", view.getDataString());
		// With activity checking on, startActivity throws ActivityNotFoundException for the
		// unresolved view intent, so the screen must show its failure toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickRow(links, "Panel rules");
		assertEquals(detail.getString(R.string.error_failed_to_view_url), ShadowToast.getTextOfLatestToast());
		// Checking is turned off again so later starts are only recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// a public community's join action joins it
		panels.findViewById(R.id.publicCommunitiesButton).performClick();
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("Food Lovers")));
		clickRow(list, "Food Lovers");
		Intent intent = shadowOf(panels).getNextStartedActivityForResult().intent;
		final PanelDetail pub = Robolectric.buildActivity(PanelDetail.class, intent).setup().get();
		// The fourth child of the action bar holds the actions; its first child is the join
		// action.
		ViewGroup actions = (ViewGroup) ((ViewGroup) pub.findViewById(R.id.actionbar)).getChildAt(3);
		// a join the server refuses (it no longer knows the member) leaves the screen open
		User me = WelneBexApplication.UM.getCurrentUser();
		long id = me.getPanelMemberID();
		// Member id 0 gets the join refused; the id is restored afterwards so the second attempt
		// succeeds.
		me.setPanelMemberID(0);
		actions.getChildAt(0).performClick();
		assertTrue(Launcher.settle(() -> ShadowToast.showedToast("Unknown member. Please sign in again.")));
		assertFalse(pub.isFinishing());
		me.setPanelMemberID(id);
		actions.getChildAt(0).performClick();
		assertTrue(Launcher.settle(pub::isFinishing));
		assertEquals(pub.getString(R.string.success_joining_public_community), ShadowToast.getTextOfLatestToast());
		// RESULT_OK is what Panels receives back when the join succeeds.
		assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
		// The result is delivered by hand because the detail activity was built apart from Panels.
		shadowOf(panels).receiveResult(intent, Activity.RESULT_OK, null);
		// Panels is still on the public view, which no longer lists the community just joined.
		assertTrue(Launcher.settle(() -> list.getAdapter() != null && !Launcher.texts(list).contains("Food Lovers")));
		panels.findViewById(R.id.myCommunitiesButton).performClick();
		menu(panels, panels.getString(R.string.menu_refresh)); // the My view shows its cache till then
		assertTrue(Launcher.settle(() -> Launcher.texts(list).contains("Food Lovers")));
	}

	@Test
	public void offerWallButtonsCallTheAdServices() throws Exception {
		ShadowLog.clear();
		// 3 shows both ad buttons; 1 hides the first one.
		showAdds = 3;
		Panels panels = Robolectric.buildActivity(Panels.class).setup().get();
		// Both buttons sit in one layout, and children 0 and 1 are clicked in turn.
		ViewGroup both = (ViewGroup) panels.findViewById(R.id.adds_layout);
		assertEquals(View.VISIBLE, both.getVisibility());
		both.getChildAt(0).performClick();
		both.getChildAt(1).performClick();
		showAdds = 1;
		panels = Robolectric.buildActivity(Panels.class).setup().get();
		assertEquals(View.GONE, panels.findViewById(R.id.tapjoy_button).getVisibility());
		panels.findViewById(R.id.supersonic_button).performClick();
		String member = String.valueOf(WelneBexApplication.UM.getCurrentUser().getPanelMemberID());
		// Two entries under this tag, one for each click reaching that button, and the first names
		// the member id.
		assertEquals(2, ShadowLog.getLogsForTag("SupersonicStub").size());
		assertTrue(ShadowLog.getLogsForTag("SupersonicStub").get(0).msg.endsWith("for " + member));
		// The other tag must log showOffers exactly once, from the first Panels.
		assertEquals(1, ShadowLog.getLogsForTag("TapjoyStub").stream().filter(l -> l.msg.equals("showOffers")).count());
	}
}
