/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.connection;

/**
 * Base64 decoding of the passwords that older configuration files hold.
 */
public class Base64 {
	public byte[] decode(byte[] encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
