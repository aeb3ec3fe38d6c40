/*
 * Checks the book viewer, the news list and detail screens, the in-app web page screen and the
 * store locator under Robolectric against the stub server. setUp signs in member 1001, whose panel
 * the stub serves a handbook and news for. Content loads in the background, so tests wait with
 * Launcher.settle. They read visible text through Launcher.texts and drive gestures and pulls
 * through the Screens helpers. Two tests then sign in member 1201 to check the empty states when
 * no book or news is served.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.Screens.find;
import static net.welnebex.android.Screens.pull;
import static net.welnebex.android.Screens.rows;
import static net.welnebex.android.Screens.signIn;
import static net.welnebex.android.Screens.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.RSS;
import net.welnebex.android.service.GetRSS;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The book, the news, in-app web pages and the store locator (seed: panel 1 has the news and the handbook). */
@RunWith(RobolectricTestRunner.class)
public class BookNewsWebTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		signIn(1001, "demo@welnebex.example");
	}

	private static String shown(View screen) {
		// Collects text from the view's whole root, so titles outside the view itself are
		// included.
		return Launcher.texts(screen.getRootView());
	}

	@Test
	public void bookShowsTheServedEpubCachesItAndRestoresThePosition() throws Exception {
		ActivityController<EpubViewer> c = Robolectric.buildActivity(EpubViewer.class).setup();
		final WebView page = (WebView) c.get().findViewById(R.id.epubView);
		// The book arrives as data loaded into the WebView, not as a URL, so the last load data is
		// checked.
		assertTrue(Launcher.settle(() -> shadowOf(page).getLastLoadData() != null));
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Thank you for joining our panel."));
		assertTrue(shown(page).contains("Panel handbook"));
		// Scrolling to 420 and destroying the screen leaves a reading position for the next
		// opening.
		page.scrollTo(0, 420);
		c.pause().stop().destroy();

		// the second time the book comes from the cache, at the place the reader left it
		final WebView again = (WebView) Robolectric.buildActivity(EpubViewer.class).setup().get().findViewById(R.id.epubView);
		assertTrue(Launcher.settle(() -> shadowOf(again).getLastLoadData() != null));
		// Reporting 100 % progress and then moving the looper 200 ms ahead lets the delayed
		// position restore run before getScrollY is read.
		shadowOf(again).getWebChromeClient().onProgressChanged(again, 100);
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		assertEquals(420, again.getScrollY());

		signIn(1201, "nopanel@welnebex.example");
		final Activity none = Robolectric.buildActivity(EpubViewer.class).setup().get();
		// A member without a book sees the no-book notice instead of a page.
		assertTrue(Launcher.settle(() -> none.findViewById(R.id.no_book_available).getVisibility() == View.VISIBLE));
	}

	@Test
	public void newsListRefreshesAndOpensItemsToFlingThrough() throws Exception {
		RssModule news = Robolectric.buildActivity(RssModule.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) news.findViewById(R.id.lstRssItems);
		final ListView list = ptr.getRefreshableView();
		// Each row's text is the item title and summary, each followed by a newline.
		assertTrue(Launcher.settle(() -> rows(list).contains("New surveys this week\nThree new surveys are waiting for you.\n")));
		final ListAdapter first = list.getAdapter();
		pull(ptr);
		// A refresh installs a new adapter, so comparing identity with the first one shows the
		// reload finished.
		assertTrue(Launcher.settle(() -> list.getAdapter() != first));

		shadowOf(list).performItemClick(2); // the second item, below the pull header
		Intent open = shadowOf(news).getNextStartedActivity();
		RssDetail detail = Robolectric.buildActivity(RssDetail.class, open).setup().get();
		ViewFlipper pages = (ViewFlipper) detail.findViewById(R.id.rootFlipper);
		// Position 2 in the list is the news item at index 1 of the flipper.
		assertEquals(1, pages.getDisplayedChild());
		String shown = shown(pages);
		// The item's HTML is shown as text, so title and body appear without raw tags.
		assertTrue(shown, shown.contains("Reward shop restocked") && shown.contains("Coffee vouchers are back.") && !shown.contains("<p>"));
		// The fourth child of each flipper page is the WebView that loads the item's page.
		WebView web = (WebView) ((ViewGroup) pages.getCurrentView()).getChildAt(3);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/news2.html"));

		swipe(web, 20, 200, 300, 200); // to the right: the item before
		// Flinging back shows the first item.
		assertEquals(0, pages.getDisplayedChild());
		assertTrue(shown(pages).contains("New surveys this week"));

		signIn(1201, "nopanel@welnebex.example");
		final Activity empty = Robolectric.buildActivity(RssModule.class).setup().get();
		assertTrue(Launcher.settle(() -> empty.findViewById(R.id.noRSSText).getVisibility() == View.VISIBLE));
	}

	@Test
	public void feedIsTurnedIntoHtml() throws Exception {
		RSS rss = new GetRSS(RuntimeEnvironment.getApplication(), null)
				.execute(WelneBexApplication.UM.getCurrentUser()).get(30, TimeUnit.SECONDS);
		assertTrue(rss.getHtml(), rss.getHtml().contains("Reward shop restocked"));
	}

	@Test
	public void webPageShowsItsTitleAndDoneCloses() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra(WebViewActivity.EXTRA_URL, "http://api.welnebex.example/pages/rules.html")
				.putExtra(WebViewActivity.EXTRA_TITLE, "Panel rules");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wvTakeSurvey);
		assertEquals("http://api.welnebex.example/pages/rules.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shown(web).contains("Panel rules"));
		// a link stays in the page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.welnebex.example/pages/faq.html"));
		assertEquals("http://api.welnebex.example/pages/faq.html", shadowOf(web).getLastLoadedUrl());
		find(page, WebViewActivity.DoneAction.class, null).performClick();
		assertTrue(page.isFinishing());

		// With the Done button switched off, the screen has no Done action.
		i.putExtra(WebViewActivity.EXTRA_SHOW_DONE_BTN, false);
		assertNull(find(Robolectric.buildActivity(WebViewActivity.class, i).setup().get(), WebViewActivity.DoneAction.class, null));
	}

	@Test
	public void storeLocatorOpensThePickedStore() throws Exception {
		RssModule news = Robolectric.buildActivity(RssModule.class).setup().get(); // the news screen's map action
		// The news screen carries the store locator action in its action bar.
		find(news, WelneBexActivity.StoreLocatorAction.class, null).performClick();
		Intent locator = shadowOf(news).getNextStartedActivity();
		assertEquals(StoreLocator.class.getName(), locator.getComponent().getClassName());
		StoreLocator screen = Robolectric.buildActivity(StoreLocator.class, locator).setup().get();
		WheelView wheel = (WheelView) screen.findViewById(R.id.wheelView);
		View row = wheel.getChildAt(4); // two rows below the current one
		// A swipe starting and ending at the row's vertical centre acts as a tap, picking the
		// store two rows below the current one.
		swipe(wheel, 50, (row.getTop() + row.getBottom()) / 2, 50, (row.getTop() + row.getBottom()) / 2);
		find(screen, StoreLocator.GoToLocator.class, null).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		// The picked store's name becomes the web page title, and its page the URL.
		assertEquals("Seal Beach", open.getStringExtra(WebViewActivity.EXTRA_TITLE));
		assertEquals("http://www.storefront.example/stores/seal-beach/", open.getStringExtra(WebViewActivity.EXTRA_URL));
		assertNotNull(Robolectric.buildActivity(WebViewActivity.class, open).setup().get());
	}

	@Test
	public void shopActionOpensTheShop() throws Exception {
		StoreLocator screen = Robolectric.buildActivity(StoreLocator.class).setup().get();
		// The shop action opens the shop page in the in-app WebView screen.
		find(screen, WelneBexActivity.ShopAction.class, null).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		WebView web = (WebView) Robolectric.buildActivity(WebViewActivity.class, open).setup().get().findViewById(R.id.wvTakeSurvey);
		assertEquals("http://www.storefront.example/shop/", shadowOf(web).getLastLoadedUrl());
	}
}
