/*
 * Covers FTP uploads, downloads and listings against the fake server, cancelling the progress
 * dialog, and the mode without waiting, which reports only by toasts. Upload results are read back
 * from the fake file system, and download results from external storage.
 */
package m.client.library.addon.netext;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FtpTransManagerTest extends FtpTestBase {
	private String serverFile(String path) throws Exception {
		// The cast assumes a file entry; a directory or a missing path throws instead of returning
		// text.
		return new String(((FileEntry) fs.getEntry(path)).createInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private String downloaded(String name) throws Exception {
		// Expects the download localpath "dl" to land under Android/data/test/dl on external
		// storage.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/test/dl/" + name);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadStoresEachFileUnderItsTargetName() throws Exception {
		// The target names differ from the local names, so the assertions prove the targetname is
		// used.
		transfer("pass", uploadJson(localFile("a.txt", "alpha"), "one.txt", localFile("b.txt", "beta"), "two.txt"), true, 0);

		assertEquals("success:SUCCESS", await());
		assertEquals("alpha", serverFile("/up/one.txt"));
		assertEquals("beta", serverFile("/up/two.txt"));
	}

	@Test
	public void downloadSavesEachServerFileUnderExternalStorage() throws Exception {
		transfer("pass", "{\"localpath\":\"dl\",\"serverfiles\":[\"/srv/x.txt\",\"/srv/y.txt\"]}", true, 1);

		assertEquals("success:SUCCESS", await());
		assertEquals("ex", downloaded("x.txt"));
		assertEquals("why?", downloaded("y.txt"));
	}

	@Test
	public void listGivesOneObjectPerEntry() throws Exception {
		transfer("pass", "{\"serverpath\":\"/srv\"}", true, 2);

		String result = await();
		assertTrue(result, result.startsWith("success:"));
		JSONArray entries = new JSONArray(result.substring("success:".length()));
		Map<String, String> seen = new HashMap<String, String>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			// Entries are keyed by name because the listing order is not relied on; each value is
			// "type size".
			seen.put(entry.getString("name"), entry.getString("type") + " " + entry.getLong("size"));
		}
		assertEquals(3, seen.size());
		assertEquals("file 2", seen.get("x.txt"));
		assertEquals("file 4", seen.get("y.txt"));
		// Only the type is checked for the directory, since its reported size is left to the fake
		// server.
		assertTrue(seen.get("sub"), seen.get("sub").startsWith("directory"));
	}

	@Test
	public void cancellingTheProgressDialogFailsWithTheKindsErrorKey() throws Exception {
		// A loopback socket that is never accepted or answered, so the FTP login stalls and the
		// progress dialog stays up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new FtpTransManager(connection("pass", silent.getLocalPort()), "{\"localpath\":\"dl\",\"serverfiles\":[\"/srv/x.txt\"]}",
					true, callback, activity, 1);
			// Up to 500 rounds of about 10 ms each, until the transfer has shown its dialog.
			for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
				shadowOf(getMainLooper()).idle();
				Thread.sleep(10);
			}
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());

			progress.cancel();

			assertEquals("fail:FTP_FILE_DOWNLOAD_ERROR", await());
			// Checks that cancelling gives exactly one callback, even if the stalled connection
			// fails later.
			assertEquals(null, results.poll(1, SECONDS));
		}
	}

	/**
	 * ShadowToast counts every toast shown in the test, so count is cumulative across the
	 * transfers.
	 */
	private void awaitToasts(int count) throws InterruptedException {
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, ShadowToast.shownToastCount());
	}

	@Test
	public void notWaitingShowsStartAndSuccessToastsAndNoCallback() throws Exception {
		transfer("pass", uploadJson(localFile("a.txt", "alpha"), "one.txt"), false, 0);
		// Two toasts: one at the start and one at the end of the upload.
		awaitToasts(2);
		assertTrue(ShadowToast.showedToast("File upload started."));
		assertEquals("File upload finished.", ShadowToast.getTextOfLatestToast());

		transfer("pass", "{\"localpath\":\"dl\",\"serverfiles\":[\"/srv/x.txt\"]}", false, 1);
		// Four toasts, because the upload's two are still counted.
		awaitToasts(4);
		assertTrue(ShadowToast.showedToast("File download started."));
		assertEquals("File download finished.", ShadowToast.getTextOfLatestToast());

		// One more idle flushes any callback posted late, before checking that none arrived.
		shadowOf(getMainLooper()).idle();
		assertTrue(results.toString(), results.isEmpty());
		assertEquals("alpha", serverFile("/up/one.txt"));
	}
}
