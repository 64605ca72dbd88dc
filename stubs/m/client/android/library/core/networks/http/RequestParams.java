// Stand-in for the core library's RequestParams, which this project can't have: only the members netext calls.
package m.client.android.library.core.networks.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/** The values are kept as given; encoding is applied by whoever sends them. */
	public RequestParams(String encoding) {
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public String get(String key) {
		return params.get(key);
	}

	/** The keys in the order they were put. */
	public Enumeration<String> getKeys() {
		return Collections.enumeration(params.keySet());
	}
}
