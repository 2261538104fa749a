/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import java.util.HashMap;
import java.util.Map;

public class Messages {
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put("NewRequester.296", "Failed to upload the screenshot ");
	}

	public static String getString(String key) {
		String message = MESSAGES.get(key);
		return message != null ? message : "!" + key + "!";
	}
}
