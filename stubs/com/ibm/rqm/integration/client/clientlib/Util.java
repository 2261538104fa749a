/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.integration.client.clientlib;

public class Util {

	/**
	 * Returns s without the leading and trailing characters found in chars.
	 */
	public static String strip(String s, String chars) {
		int start = 0;
		int end = s.length();
		while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
			end--;
		}
		return s.substring(start, end);
	}
}
