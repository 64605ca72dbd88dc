/*
 * Gives each FTP transfer test its own fake FTP server, a Robolectric Activity and a queue of
 * callback outcomes. startServer fills the fake file system, lets the server pick a free control
 * port and starts it before each test, and stopServer stops it after. A test builds the JSON it
 * needs with connection, uploadJson and localFile, and starts an FtpTransManager through transfer.
 * It then calls await, which idles the main looper so that callbacks posted there run, and returns
 * the first outcome queued.
 */
package m.client.library.addon.netext;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A FakeFtpServer on 127.0.0.1 holding /up and /srv, an Activity, and the callbacks as "success:..." / "fail:...". */
@RunWith(RobolectricTestRunner.class)
public abstract class FtpTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for every test method, so the server, file system and queue are
	 * never shared between tests.
	 */
	final FakeFtpServer server = new FakeFtpServer();
	final UnixFakeFileSystem fs = new UnixFakeFileSystem();
	/**
	 * A thread-safe queue, so a callback can add to it from any thread while await polls it from
	 * the test thread.
	 */
	final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	Activity activity;

	final FtpTransManager.FtpTransCallBack callback = new FtpTransManager.FtpTransCallBack() {
		public void onSuccess(String resultData) {
			results.add("success:" + resultData);
		}

		public void onFail(String errorType) {
			results.add("fail:" + errorType);
		}
	};

	@Before
	public void startServer() {
		fs.add(new DirectoryEntry("/up"));
		// The two contents are 2 and 4 bytes long; the listing test checks for these sizes.
		fs.add(new FileEntry("/srv/x.txt", "ex"));
		fs.add(new FileEntry("/srv/y.txt", "why?"));
		fs.add(new DirectoryEntry("/srv/sub"));
		server.setFileSystem(fs);
		server.addUserAccount(new UserAccount("user", "pass", "/"));
		// Port 0 lets the server bind any free port; transfer reads the bound port back after
		// start.
		server.setServerControlPort(0);
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	String connection(String password, int port) {
		return "{\"host\":\"127.0.0.1\",\"username\":\"user\",\"password\":\"" + password + "\",\"port\":\"" + port + "\"}";
	}

	void transfer(String password, String files, boolean wait, int kind) {
		// The constructor itself starts the work, so nothing is kept. The tests pass kind 0 to
		// upload, 1 to download and 2 to list.
		new FtpTransManager(connection(password, server.getServerControlPort()), files, wait, callback, activity, kind);
	}

	/**
	 * Takes local path and target name in pairs, and every target goes to /up. An odd count makes
	 * the last pair read past the array. For ("/t/a.txt", "one.txt") the result is
	 * {"files":[{"localpath":"/t/a.txt","targetdir":"/up","targetname":"one.txt"}]}.
	 */
	String uploadJson(String... localAndTarget) {
		StringBuilder files = new StringBuilder();
		for (int i = 0; i < localAndTarget.length; i += 2) {
			files.append(i == 0 ? "" : ",").append("{\"localpath\":\"").append(localAndTarget[i])
					.append("\",\"targetdir\":\"/up\",\"targetname\":\"").append(localAndTarget[i + 1]).append("\"}");
		}
		return "{\"files\":[" + files + "]}";
	}

	String localFile(String name, String content) throws Exception {
		// The file is made in the rule's folder, which is removed after the test.
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Runs the main looper until the next callback, for ten seconds at most. */
	String await() throws InterruptedException {
		// Each round first runs the tasks posted to the main looper, then waits up to 10 ms for a
		// callback from a worker thread.
		for (int i = 0; i < 1000; i++) {
			shadowOf(getMainLooper()).idle();
			String result = results.poll(10, MILLISECONDS);
			if (result != null) {
				return result;
			}
		}
		// Returning null lets assertEquals show a missing callback as null.
		return null;
	}
}
