// Stand-in for the core library's FtpClient, which this project can't have: only the members netext calls,
// working through commons-net's FTPClient.
package m.client.android.library.core.networks.commonnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FtpClient {
	private static final Charset UTF_8 = StandardCharsets.UTF_8;
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	private final FTPClient client = new FTPClient();
	/** The encoding of file names; the control connection itself stays on ISO-8859-1, byte for byte. */
	private Charset nameEncoding = UTF_8;
	private boolean loggedIn = false;

	public FtpClient() {
		client.setControlEncoding("ISO-8859-1");
	}

	/** Connects and logs in (passive, binary); false on any failure. */
	public boolean ftpConnect(String host, String user, String password, int port, FtpSetupOptions opts) {
		try {
			client.connect(host, port);
			if (FTPReply.isPositiveCompletion(client.getReplyCode()) && client.login(user, password)) {
				loggedIn = true;
				client.enterLocalPassiveMode();
				if (client.setFileType(FTP.BINARY_FILE_TYPE)) {
					return true;
				}
			}
		} catch (IOException e) {
			// reported as false below
		}
		ftpDisconnect();
		return false;
	}

	public boolean ftpIsAvailable() {
		return client.isConnected();
	}

	/** Stores the local file as targetdir/targetname; false when the file is missing or the server refuses. */
	public boolean ftpUpload(String localpath, String targetname, String targetdir) {
		File file = new File(localpath);
		if (!file.isFile()) {
			return false;
		}
		String target = targetdir.endsWith("/") ? targetdir + targetname : targetdir + "/" + targetname;
		try (InputStream in = new FileInputStream(file)) {
			return client.storeFile(toServer(target), in);
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the server file came whole to localPath; no partial file is left otherwise. */
	public boolean ftpDownload(String serverPath, String localPath) {
		File file = new File(localPath);
		boolean done;
		try (OutputStream out = new FileOutputStream(file)) {
			done = client.retrieveFile(toServer(serverPath), out);
		} catch (IOException e) {
			done = false;
		}
		if (!done) {
			file.delete();
		}
		return done;
	}

	/** Adds {"name","size","type"} per entry of serverpath to out; true when the server answered. */
	public boolean ftpPrintFilesList(String serverpath, JSONArray out) {
		try {
			FTPFile[] files = client.listFiles(toServer(serverpath));
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				return false;
			}
			for (FTPFile file : files) {
				JSONObject entry = new JSONObject();
				entry.put("name", fromServer(file.getName()));
				entry.put("size", file.getSize());
				entry.put("type", file.isDirectory() ? "directory" : "file");
				out.put(entry);
			}
			return true;
		} catch (IOException | JSONException e) {
			return false;
		}
	}

	/** Switches the names sent and read between UTF-8 and EUC-KR. */
	public void toggleControlEncodingType() {
		nameEncoding = nameEncoding.equals(UTF_8) ? EUC_KR : UTF_8;
	}

	/** Logs out and disconnects; never throws. */
	public void ftpDisconnect() {
		if (loggedIn) {
			loggedIn = false;
			try {
				client.logout();
			} catch (IOException e) {
				// disconnecting all the same
			}
		}
		try {
			client.disconnect();
		} catch (IOException e) {
			// already gone
		}
	}

	private String toServer(String name) {
		return new String(name.getBytes(nameEncoding), StandardCharsets.ISO_8859_1);
	}

	private String fromServer(String name) {
		return new String(name.getBytes(StandardCharsets.ISO_8859_1), nameEncoding);
	}
}
