package net.welnebex.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database_helpers.DbBookCache;

import java.io.InputStream;

import net.welnebex.android.Utils;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for retrieving Book content <br/>.
 * 
 */
public class GetBook extends WelneBexAsyncTask<User, Void, EpubBook> {

	private static final String GET_BOOK_METHOD_NAME = "surveyanalytics.welnebex.book";
	/**
	 * Timeouts are in milliseconds: 10000 gives a 10 s connect limit, and 60000 gives a 60 s wait
	 * for data.
	 */
	public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
	public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;
	private Context cntx;

	/**
	 * Creates this web service proxy and assigns dependencies <br/>.
	 * 
	 * @param applicationContext
	 *            the application context
	 * @param asyncTaskListener
	 *            the object to notify of success/failure
	 */
	public GetBook(Context applicationContext,
			IWelneBexAsyncTaskListener<EpubBook> asyncTaskListener) {
		super(applicationContext, asyncTaskListener);

		cntx = applicationContext;
	}

	/**
	 * Returns null when the request fails, when the response has no "book" object, or when parsing
	 * it throws. Otherwise it returns whatever downloadBook yields.
	 */
	@Override
	protected EpubBook doInBackground(User... params) {
		User user = params[0];
		JSONObject obj = new JSONObject();

		try {
			obj.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonPayload = obj.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonPayload);
		request.setObjectPath(GET_BOOK_METHOD_NAME);

		RestResult res = request.getData(null);
		EpubBook result = null;

		if (checkNoErrors(res)) {
			JSONObject jSon = res.getResponse();
			Utils.printLog("Epub", "eBook Result: "
					+ res.getResponse().toString(), 'd');

			JSONObject bookObj;
			try {
				bookObj = jSon.getJSONObject("book");

				result = new EpubBook();

				result.fromJSONObj(bookObj, "");

				// Download book here
				result = downloadBook(result);

			} catch (JSONException e) {
			}

		}
		return result;
	}

	/**
	 * Cache first. A stored book with non-empty HTML is reused and its saved date refreshed.
	 * Otherwise the book is fetched by its URL and saved. Each database handle is closed in a
	 * finally block before the next one is opened.
	 */
	protected EpubBook downloadBook(EpubBook book) {
		EpubBook cachedBook;

		SQLiteDatabase db;

		// Load cached book from local storage, if it exists
		db = (new DbBookCache(cntx)).getReadableDatabase();
		try {
			cachedBook = EpubBook.getBook(db, book.getUrl());
		} finally {
			db.close();
		}

		// If cached book does not exist or if its HTML is empty,
		// try to download it from server
		if (cachedBook == null || cachedBook.getHtml() == null
				|| "".equals(cachedBook.getHtml())) {

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String req = book.getUrl();

			HttpGet httpget = new HttpGet(req);
			try {
				Utils.printLog("Epub", "executing request: " + req, 'i');
				HttpResponse response = httpclient.execute(httpget);
				Utils.printLog("Epub", "status: " + response.getStatusLine(),
						'd');
				// Only a 200 status sets the HTML. On any other status the book is still saved
				// without HTML, so the cache check treats it as missing and the next call
				// downloads again.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent(); // Get the data
																// in the
																// entity

					EpubReader epubReader = new EpubReader();

					Book epub = epubReader
							.readEpub(is);
					// Uses the entry at index 2 of the EPUB contents as the HTML, decoded with the
					// platform default charset. A book with fewer entries throws here; the catch
					// below swallows it and the book is not saved.
					book.setHtml(new String(
							epub.getContents().get(2).getData()));
				}

				// Cache the book in local database
				db = (new DbBookCache(cntx)).getWritableDatabase();
				try {
					book.save(db);
				} finally {
					db.close();
				}

			} catch (Exception e) {

			} finally {
				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}

			// Returned even when the download or save failed, so callers can receive a book whose
			// HTML is null.
			cachedBook = book;
		} else {
			// Refresh the saved date of the cached book
			db = (new DbBookCache(cntx)).getReadableDatabase();
			try {
				cachedBook.updateSavedOn(db);
			} finally {
				db.close();
			}
		}

		return cachedBook;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_book;
	}

	@Override
	protected void handleSuccess(EpubBook result) {

	}

	@Override
	protected void handleError(EpubBook result) {

	}
}
