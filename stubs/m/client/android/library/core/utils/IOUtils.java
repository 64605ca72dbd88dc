// Stand-in for the core library's IOUtils, which this project can't have: only the members netext calls.
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

public class IOUtils {
	private static final String INTERNAL = "internal://";
	private static final String EXTERNAL = "external://";
	private static final String[] SCHEMES = {INTERNAL, EXTERNAL};

	private static String root(Context context, String scheme) {
		File dir = scheme.equals(INTERNAL) ? context.getFilesDir() : context.getExternalFilesDir(null);
		return dir.getAbsolutePath();
	}

	/** A scheme path resolves under its root, an absolute path stays, any other path is taken under internal. */
	public static String getRealPath(Context context, String path) {
		for (String scheme : SCHEMES) {
			if (path.startsWith(scheme)) {
				return new File(root(context, scheme), path.substring(scheme.length())).getAbsolutePath();
			}
		}
		if (path.startsWith(File.separator)) {
			return path;
		}
		return new File(root(context, INTERNAL), path).getAbsolutePath();
	}

	/** The scheme whose root holds fullpath and the path below that root, or null when no root holds it. */
	private static String[] splitFullpath(String fullpath) {
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		for (String scheme : SCHEMES) {
			String root = root(context, scheme) + File.separator;
			if (fullpath.startsWith(root)) {
				return new String[] {scheme, fullpath.substring(root.length())};
			}
		}
		return null;
	}

	public static String getRelativePathFromFullpath(String fullpath) {
		String[] split = splitFullpath(fullpath);
		return split == null ? fullpath : split[1];
	}

	public static String getSchemeFromFullpath(String fullpath) {
		String[] split = splitFullpath(fullpath);
		return split == null ? fullpath : split[0] + split[1];
	}
}
