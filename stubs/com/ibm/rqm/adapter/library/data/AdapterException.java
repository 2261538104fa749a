/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

/**
 * A call to the RQM server failed.
 */
public class AdapterException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdapterException(String message) {
		super(message);
	}

	public AdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
