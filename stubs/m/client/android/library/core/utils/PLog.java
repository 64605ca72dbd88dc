// Stand-in for the core library's PLog, which this project can't have: only the members netext calls.
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {
	public static void printTrace(Exception e) {
		Log.e("PLog", Log.getStackTraceString(e));
	}
}
