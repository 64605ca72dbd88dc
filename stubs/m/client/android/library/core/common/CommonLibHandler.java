// Stand-in for the core library's CommonLibHandler, which this project can't have: only the members netext calls.
package m.client.android.library.core.common;

import android.content.Context;

public class CommonLibHandler {
	private static final CommonLibHandler INSTANCE = new CommonLibHandler();

	public static CommonLibHandler getInstance() {
		return INSTANCE;
	}

	/** The running app's Application, found through the framework as nobody hands it in. */
	public Context getApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no running application", e);
		}
	}
}
