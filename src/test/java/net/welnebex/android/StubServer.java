/*
 * Runs a local stub HTTP/HTTPS server for the tests, or reuses one, and points the JVM's default
 * TLS setup at its certificate. start probes port 80 and, if nothing answers, spawns the Python
 * script, polling every 100 ms for up to 30 s. It then calls trustCertificate and sets ready.
 * Being synchronized and guarded by ready, calls from each test's setup after the first success
 * return at once. member reads a member's server-side state as JSON so tests can assert on what
 * the app sent.
 */
package net.welnebex.android;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Starts stubs/server/server.py (ports 80 and 443) once per test JVM, or uses one already
 * listening, and makes the JVM trust its self-signed certificate.
 */
public final class StubServer {
	private static boolean ready;

	private StubServer() {
	}

	public static synchronized void start() throws Exception {
		// ready is set only after the certificate step succeeds, so a start that throws is tried
		// again by the next call.
		if (ready) {
			return;
		}
		if (!listening(80)) {
			File dir = new File(System.getProperty("basedir", "."));
			ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server/server.py", "--quiet");
			pb.directory(dir).redirectErrorStream(true)
					.redirectOutput(new File(dir, "target/stub-server.log"));
			final Process process = pb.start();
			// The hook ends the spawned process when the test JVM exits; a server found already
			// listening is left running.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			long end = System.currentTimeMillis() + 30000;
			while (!listening(80)) {
				// Checking isAlive stops the wait as soon as the script exits, for example when it
				// cannot bind its ports, instead of waiting the full 30 s.
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stub server did not start; see target/stub-server.log");
				}
				Thread.sleep(100);
			}
		}
		trustCertificate();
		ready = true;
	}

	/** What the server holds for a member (its devices, passive data, unlocked surveys...). */
	public static JSONObject member(long id) throws Exception {
		try (Scanner in = new Scanner(new URL("http://localhost/stub/members/" + id).openStream(), "UTF-8")) {
			// With \A as the delimiter, next() returns the whole response body as one token.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The server hands out its certificate over HTTP; none when it runs without HTTPS. */
	private static void trustCertificate() throws Exception {
		if (!listening(443)) {
			return;
		}
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The key store is loaded empty, so the stub certificate is its only entry and the only
		// one the new trust managers hold.
		ks.load(null, null);
		try (InputStream in = new URL("http://localhost/stub/cert.pem").openStream()) {
			ks.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		// Both the JVM-wide default SSLContext and the default factory of HttpsURLConnection are
		// replaced.
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}
}
