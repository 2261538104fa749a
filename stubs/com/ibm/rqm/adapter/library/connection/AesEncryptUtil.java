/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.connection;

public class AesEncryptUtil {

	/**
	 * Tells whether the value is a password that {@link AdapterEncryption#encrypt(String)} produced.
	 */
	public static boolean isRQMErypted(String value) {
		return value != null && value.startsWith(AdapterEncryption.PREFIX);
	}
}
