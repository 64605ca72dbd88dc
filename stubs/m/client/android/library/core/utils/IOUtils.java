// Stand-in for the core library's IOUtils, which this project can't have: only the members netext calls.
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

public class IOUtils {
	private static final String INTERNAL = "internal://";
	private static final String EXTERNAL = "external://";

	private static String root(Context context, String scheme) {
		File dir = scheme.equals(INTERNAL) ? context.getFilesDir() : context.getExternalFilesDir(null);
		return dir.getAbsolutePath();
	}

	/** A scheme path resolves under its root, an absolute path stays, any other path is taken under internal. */
	public static String getRealPath(Context context, String path) {
		for (String scheme : new String[] {INTERNAL, EXTERNAL}) {
			if (path.startsWith(scheme)) {
				return new File(root(context, scheme), path.substring(scheme.length())).getAbsolutePath();
			}
		}
		if (path.startsWith(File.separator)) {
			return path;
		}
		return new File(root(context, INTERNAL), path).getAbsolutePath();
	}

	/** The scheme whose root holds fullpath, or null. */
	private static String schemeOf(String fullpath) {
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		for (String scheme : new String[] {INTERNAL, EXTERNAL}) {
			if (fullpath.startsWith(root(context, scheme) + File.separator)) {
				return scheme;
			}
		}
		return null;
	}

	public static String getRelativePathFromFullpath(String fullpath) {
		String scheme = schemeOf(fullpath);
		if (scheme == null) {
			return fullpath;
		}
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		return fullpath.substring(root(context, scheme).length() + 1);
	}

	public static String getSchemeFromFullpath(String fullpath) {
		String scheme = schemeOf(fullpath);
		return scheme == null ? fullpath : scheme + getRelativePathFromFullpath(fullpath);
	}
}
