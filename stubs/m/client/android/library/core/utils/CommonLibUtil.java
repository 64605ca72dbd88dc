// Stand-in for the core library's CommonLibUtil, which this project can't have: only the members netext calls.
package m.client.android.library.core.utils;

import android.content.Context;

public class CommonLibUtil {
	/** The string resource called name in the context's package. */
	public static String getResourceString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}
}
