/*
 * Fetches the current user's e-book with GetBook, shows its HTML in a WebView and remembers how
 * far the reader has scrolled. When loading reaches 100%, the saved offset is applied after a 100
 * ms delay. onPause writes the current offset to the book cache database. A successful null result
 * shows a no-book message instead.
 */
package net.welnebex.android.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import database_helpers.DbBookCache;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBook;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

public class EpubViewer extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<EpubBook> {

	private WebView epubView;
	private ActionBar epubActionbar;

	/**
	 * Stays null until a book arrives. onPause skips saving while it is null, and the scroll
	 * restore reads its saved offset.
	 */
	private EpubBook curBook = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.epub_viewer);
		// The task reports back to this activity through asyncTaskCompleted. It is started before
		// the views below are looked up.
		GetBook getBook = new GetBook(EpubViewer.this, EpubViewer.this);
		User user = WelneBexApplication.UM.getCurrentUser();
		getBook.execute(user);
		getBook.setIsActive(true);

		epubActionbar = (ActionBar) this.findViewById(R.id.epubViewerActionbar);
		epubActionbar.setTitle(getResources().getString(
				R.string.epub_book_title));

		epubView = (WebView) findViewById(R.id.epubView);
		epubView.setWebChromeClient(new CustomWebChromeClient());

		epubActionbar.setHomeLogo(R.drawable.logo);

		super.onCreate(savedInstanceState);
	}

	// ---------------
	// WebChromeClient
	// ---------------

	private class CustomWebChromeClient extends WebChromeClient {

		/**
		 *  Once loading completes, restores the saved scroll position after a short delay.
		 */
		
		@Override
		public void onProgressChanged(WebView view, int progress) {

			super.onProgressChanged(view, progress);

			if (progress == 100) {

				// Posted through the WebView, so the scroll runs on the UI thread 100 ms later.
				// Each progress report of 100 posts another scroll.
				view.postDelayed(new Runnable() {

					@Override
					public void run() {

						// scroll to saved position
						EpubViewer.this.epubView.scrollTo(0, curBook.getScrollY());
					}
				}, 100);
			}
		}
	}

	@Override
	protected void onPause() {
		
		// Copies the live offset into the book and then saves it through DbBookCache. The finally
		// block closes the database even if the update throws.
		if(curBook != null) {
			
			curBook.setScrollY(epubView.getScrollY());
			
			DbBookCache helper = new DbBookCache(this);
			SQLiteDatabase db = helper.getWritableDatabase();			
			try	{
			
				curBook.updateScrolly(db);
			}
			finally {
				
				db.close();
			}
		}		
				
		super.onPause();
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, EpubBook result,
			boolean hadError) {
		// On error nothing changes, so the screen keeps its layout defaults. On success the book's
		// HTML is loaded as UTF-8 text/html and its title replaces the generic one.
		if (!hadError) {
			if (result != null) {

				epubView.setVisibility(View.VISIBLE);
				curBook = result;
				epubActionbar.setTitle(result.getTitle());
				epubView.loadData(result.getHtml(), "text/html", "UTF-8");

			} else {
				((TextView) findViewById(R.id.no_book_available))
						.setVisibility(View.VISIBLE);
			}
		}
	}
}
