/*
 * Checks how RestResult sorts failures. A refused connection and an HTTP 5xx reply count as
 * server-or-network errors; a stub refusal is an error with a status and the server's message, but
 * not a server-or-network error. Only replies carrying a member record give user-record updates.
 * call builds a RestRequest from a method path and a JSON payload, keeps the default base URL when
 * given null, and runs it synchronously through getData.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import net.welnebex.android.StubServer;
import net.welnebex.android.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server/network failures versus refusals, and which replies carry user updates. */
@RunWith(RobolectricTestRunner.class)
public class RestResultTest {

	private static RestResult call(String baseUrl, String method, String payload) {
		RestRequest request = new RestRequest();
		// Leaving the base URL unset sends the request to the default server, which is the stub
		// here.
		if (baseUrl != null) {
			request.setBaseUrl(baseUrl);
		}
		request.setPayload(payload);
		request.setObjectPath(method);
		return request.getData(null);
	}

	@Test
	public void noConnectionIsServerOrNetError() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed at once, so the request meets
		// a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RestResult res = call("http://localhost:" + port + "/", "x", "{}");
		assertTrue(res.hasError() && res.hasServerOrNetError());
		assertNotNull(res.getErrorText());
		// With no reply at all, the response is an empty JSON object and no status is recorded.
		assertEquals(0, res.getResponse().length());
		assertNull(res.getStatus());
	}

	@Test
	public void http5xxIsServerOrNetError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path is answered with 503 and no body; -1 declares a zero-length response.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		try {
			RestResult res = call("http://localhost:" + server.getAddress().getPort() + "/", "x", "{}");
			assertTrue(res.hasServerOrNetError());
			assertEquals(503, res.getStatus().getResponseCode());
			assertNotNull(res.getErrorText());
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges, whether or not the
			// assertions passed.
			server.stop(0);
		}
	}

	@Test
	public void refusalIsNotServerOrNetError() throws Exception {
		StubServer.start();
		RestResult res = call(null, "surveyanalytics.welnebex.login",
				"{\"emailAddress\":\"demo@welnebex.example\",\"password\":\"wrong\"}");
		assertTrue(res.hasError());
		assertFalse(res.hasServerOrNetError());
		assertEquals(403, res.getStatus().getResponseCode());
		assertEquals("The e-mail address or password is incorrect.", res.getErrorText());
	}

	@Test
	public void userUpdatesOnlyFromMemberRecord() throws Exception {
		StubServer.start();
		RestResult res = call(null, "surveyanalytics.welnebex.rewards", "{\"panelMemberID\":1001}");
		// A rewards reply includes the member record, so updates are extracted.
		assertNotNull(res.getUserRecordUpdates());

		RestRequest badges = new RestRequest(); // https host, reply without user keys
		badges.setBaseUrl("https://api.badgefarm.com/");
		// An array reply over https, fetched with GET on a path built from the e-mail's MD5, which
		// holds no user keys.
		badges.setResponseIsArray(true);
		badges.setAction(RestAction.GET);
		badges.setObjectPath("services/rest/members/" + Utils.getMD5("demo@welnebex.example") + "/badges");
		res = badges.getData(null);
		assertFalse(res.getErrorText(), res.hasError());
		assertEquals(2, res.getArrayResponse().length());
		// Without member keys in the reply, the updates stay null.
		assertNull(res.getUserRecordUpdates());
	}
}
