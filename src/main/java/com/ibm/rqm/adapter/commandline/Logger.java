/*
 * Holds the single shared commons-logging Log for the command line adapter; the private
 * constructor prevents instances.
 */
package com.ibm.rqm.adapter.commandline;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log of the command line adapter.
 * 
 */
public class Logger
{
	private static final String BUNDLE_ID = "com.ibm.rqm.adapter.commandline";
	public static final Log Log = LogFactory.getLog(BUNDLE_ID);

	private Logger()
	{
	}
}
