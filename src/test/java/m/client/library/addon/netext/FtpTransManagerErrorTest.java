/*
 * Checks that a bad login, a missing local file, a missing server file and an unknown kind each
 * end in a single onFail. That onFail carries the operation's error key, and the unknown kind gets
 * the upload key.
 */
package m.client.library.addon.netext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.command.RetrCommandHandler;
import org.robolectric.shadows.ShadowToast;

public class FtpTransManagerErrorTest extends FtpTestBase {
	@Test
	public void wrongPasswordFailsTheUpload() throws Exception {
		transfer("wrong", uploadJson(localFile("a.txt", "alpha"), "one.txt"), true, 0);

		assertEquals("fail:FTP_FILE_UPLOAD_ERROR", await());
	}

	@Test
	public void missingLocalFileFailsTheUpload() throws Exception {
		// This path lies in the temporary folder but is never created.
		transfer("pass", uploadJson(tmp.getRoot() + "/absent.txt", "one.txt"), true, 0);

		assertEquals("fail:FTP_FILE_UPLOAD_ERROR", await());
		// The failed upload must leave no file on the server.
		assertEquals(null, fs.getEntry("/up/one.txt"));
	}

	@Test
	public void missingServerFileFailsTheDownloadAfterTheRetry() throws Exception {
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Wraps the normal RETR handling so that each requested path is recorded and download
		// attempts can be counted.
		server.setCommandHandler("RETR", new RetrCommandHandler() {
			protected void handle(Command command, Session session) {
				asked.add(command.getParameter(0));
				super.handle(command, session);
			}
		});
		transfer("pass", "{\"localpath\":\"dl\",\"serverfiles\":[\"/srv/absent.txt\"]}", true, 1);

		assertEquals("fail:FTP_FILE_DOWNLOAD_ERROR", await());
		// Two identical entries mean the download asked for the file a second time before it
		// failed.
		assertEquals("[/srv/absent.txt, /srv/absent.txt]", asked.toString());
	}

	@Test
	public void unknownKindShowsItsToastAndFails() throws Exception {
		transfer("pass", "{}", true, 7);

		assertEquals("fail:FTP_FILE_UPLOAD_ERROR", await());
		assertTrue(ShadowToast.showedToast("The transfer type is incorrect."));
	}
}
