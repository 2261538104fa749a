/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Logger {
	public static final Log Log = LogFactory.getLog("com.ibm.rqm.adapter.library");

	private Logger() {
	}
}
