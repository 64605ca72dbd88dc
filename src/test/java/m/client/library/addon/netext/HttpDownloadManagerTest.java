package m.client.library.addon.netext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import m.client.android.library.core.utils.IOUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadManagerTest {
	/**
	 * Passed as the request header JSON; the tests expect it echoed in every callback and sent as
	 * the X-Token header.
	 */
	private static final String HEADER = "{\"X-Token\":\"t1\"}";
	private static final byte[] BODY = "file body".getBytes(StandardCharsets.UTF_8);

	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final CountDownLatch slowClientGone = new CountDownLatch(1);
	/**
	 * These are volatile because the callback writes them on the download thread and the test
	 * thread reads them.
	 */
	private volatile JSONObject lastResult;
	private volatile long total;
	private volatile long progress;
	private HttpServer server;

	private final HttpDownloadManager.HttpDownloadInterface callback = new HttpDownloadManager.HttpDownloadInterface() {
		public void onSuccess(int statusCode, JSONObject requestHeader, JSONObject resultObject) {
			lastResult = resultObject;
			// Yields lines such as "success 200 {"X-Token":"t1"} {...}", which the tests match by
			// prefix or in full.
			results.add("success " + statusCode + " " + requestHeader + " " + resultObject);
		}

		public void onProgress(long totalBytes, long downloadBytes) {
			total = totalBytes;
			progress = downloadBytes;
		}

		public void onFail(int statusCode, JSONObject requestHeader) {
			results.add("fail " + statusCode + " " + requestHeader);
		}
	};

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		// For the empty 404 body, a length of 0 makes the JDK server send a chunked response with
		// no bytes.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/report", exchange -> {
			// The header names the file data.txt, which the test expects to win over the URL's
			// last segment, "report".
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"data.txt\"");
			respond(exchange, 200, BODY);
		});
		server.createContext("/plain/note.bin", exchange -> respond(exchange, 200, BODY));
		server.createContext("/missing", exchange -> respond(exchange, 404, new byte[0]));
		server.createContext("/echo", exchange -> {
			// Joins the token, the Content-type and the body into one line, so one assertEquals
			// checks all three.
			requests.add(exchange.getRequestHeaders().getFirst("X-Token") + " " + exchange.getRequestHeaders().getFirst("Content-type")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			respond(exchange, 200, BODY);
		});
		server.createContext("/slow", exchange -> {
			// Length 0 sends the body chunked, with no Content-Length. 200 writes of 50 ms take
			// about ten seconds, far longer than the test waits before stopping.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(BODY);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// A write fails once the client has closed, and that opens the latch the stop test
				// waits on.
				slowClientGone.countDown();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private HttpDownloadManager download(String url, String method, String header, String body, String overwrite) {
		// The tests vary only the URL, method, header, body and overwrite flag; the manager is
		// returned so that stopDownload can be called on it.
		return new HttpDownloadManager(context, callback, url, "external://downloads", method, header, body, "UTF-8", "5000", overwrite);
	}

	private String await() throws InterruptedException {
		return results.poll(10, SECONDS);
	}

	private File saved(String name) {
		return new File(IOUtils.getRealPath(context, "external://downloads"), name);
	}

	@Test
	public void getSavesTheBodyUnderTheDispositionName() throws Exception {
		download(url("/files/report"), "GET", HEADER, "", "Y");

		assertTrue(await().startsWith("success 200 " + HEADER));
		File file = saved("data.txt");
		assertEquals(file.getPath(), lastResult.getString("source"));
		assertEquals("downloads/data.txt", lastResult.getString("path"));
		assertEquals("external://downloads/data.txt", lastResult.getString("alias"));
		assertEquals("file body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The total equals the body length because /files/report sends a Content-Length.
		assertEquals(BODY.length, total);
		assertEquals(BODY.length, progress);
	}

	@Test
	public void noOverwriteRenamesAndUrlNamesAFileWithoutDisposition() throws Exception {
		download(url("/files/report"), "GET", HEADER, "", "Y");
		assertTrue(await().startsWith("success 200"));

		// With "N" and data.txt already present, the new file is expected as data(1).txt,
		// following the name(1).ext pattern.
		download(url("/files/report"), "GET", HEADER, "", "N");
		assertTrue(await().startsWith("success 200"));
		assertEquals("downloads/data(1).txt", lastResult.getString("path"));
		// There is no Content-Disposition here, so the name comes from the URL's last segment; no
		// such file exists yet, so no suffix is added.
		download(url("/plain/note.bin"), "GET", HEADER, "", "N");
		assertTrue(await().startsWith("success 200"));
		assertEquals("downloads/note.bin", lastResult.getString("path"));
		assertTrue(saved("data.txt").isFile() && saved("data(1).txt").isFile() && saved("note.bin").isFile());
	}

	@Test
	public void postSendsHeadersAndAFormOrJsonBody() throws Exception {
		// With no Content-type given, the JSON body is expected to go as a URL-encoded form, so "1
		// 2" becomes a=1+2.
		download(url("/echo"), "POST", HEADER, "{\"a\":\"1 2\"}", "Y");
		assertTrue(await().startsWith("success 200"));
		assertEquals("t1 application/x-www-form-urlencoded; charset=UTF-8 a=1+2", requests.poll(5, SECONDS));

		// An explicit JSON Content-type is expected to send the body as given, with the non-ASCII
		// character in UTF-8.
		download(url("/echo"), "POST", "{\"X-Token\":\"t2\",\"Content-type\":\"application/json\"}", "{\"a\":\"1 2 \uD55C\"}", "Y");
		assertTrue(await().startsWith("success 200"));
		assertEquals("t2 application/json {\"a\":\"1 2 \uD55C\"}", requests.poll(5, SECONDS));
	}

	@Test
	public void stopAbortsTheRunningDownload() throws Exception {
		HttpDownloadManager manager = download(url("/slow"), "GET", HEADER, "", "Y");
		// Waits for the first counted bytes, so that the stop hits a download that is already
		// running.
		for (int i = 0; i < 500 && progress == 0; i++) {
			Thread.sleep(10);
		}
		assertTrue(progress > 0);

		manager.stopDownload(url("/slow"));

		assertTrue(slowClientGone.await(5, SECONDS));
		String result = results.poll(1, SECONDS);
		// Either no callback or a failure is acceptable; only a success fails the test.
		assertFalse(result, result != null && result.startsWith("success"));
	}

	@Test
	public void errorPaths() throws Exception {
		// The space makes the URL invalid, so the test expects failure code -1 with the header
		// reported back as given.
		download("http://127.0.0.1:1/bad path", "GET", HEADER, "", "Y");
		assertEquals("fail -1 " + HEADER, await());
		download("http://127.0.0.1:1/bad path", "GET", "", "", "Y");
		// An empty header string is expected to be reported as null.
		assertEquals("fail -1 null", await());

		int closedPort;
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		download("http://127.0.0.1:" + closedPort + "/x", "GET", HEADER, "", "Y");
		assertEquals("fail -1 " + HEADER, await());

		download(url("/missing"), "GET", HEADER, "", "Y");
		// A 404 is still reported through onSuccess, with its status and an empty result object.
		assertEquals("success 404 " + HEADER + " {}", await());
	}
}
