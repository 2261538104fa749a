package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.NewRequester;

import java.util.Date;
import java.util.Properties;

/**
 * This Class allows for the logging of progress to the adapter
 */
public class LogProgress {
	private NewRequester requester = null;
	private String url = null;
	CustomProperty properties[] = null;
	
	/**
	 * Constructor method
	 * @param url
	 * @param requester
	 */
	protected LogProgress(String url, NewRequester requester) {
		this.url = url;
		this.requester = requester;
		// The slots are fixed: 0 is Status, 1 is Time and 2 is Resource URN. The same three
		// objects are reused by every call.
		properties = new CustomProperty[3];
		properties[0] = new CustomProperty();			
		properties[1] = new CustomProperty();
		properties[2] = new CustomProperty();
		properties[0].setPropertyName("Status");
		properties[1].setPropertyName("Time");
		properties[2].setPropertyName("Resource URN");
	}
	
	/**
	 * Log progress
	 */
	protected void logProgress(int progress, int responseCode) {
				
		// Failures are logged and not rethrown, so progress reporting never stops the caller.
		try {
			requester.logProgress(url, progress, responseCode, null);
		} catch (AdapterException ae) {
			Logger.Log.error("Unable to log execution progress", ae);
		}
	}	
	
	/**
	 * Log progress
	 */
	protected void logProgress(int progress, String status, String urn) {
		logProgress(progress, status, urn, null);
	}

	/**
	 * Log progress
	 */
	protected void logProgress(int progress, String status, String urn, Properties execVars) {
				
		try {
			// Add the information to display in the CustomProperties
			// Status, with value
			// Time
			// Resource URN, if given
			properties[0].setPropertyValue(status);
			properties[1].setPropertyValue(new Date().toString());
			
			// With a null urn, slot 2 keeps the value from the previous call, or stays unset if
			// none was given.
			if (urn != null) {
				properties[2].setPropertyValue(urn);
			}
			
			// Call the RQM adapter to log the progress
			requester.logProgress(url, progress, 200, null, null, properties, execVars);
		} catch (AdapterException ae) {
			Logger.Log.error("Unable to log execution progress", ae);
		}
	}	
	
}
