package com.ibm.rqm.adapter.commandline;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * The data structure where test method results are stored. 
 *
 */
public class JUnitReportEntry implements Serializable {

	/**
	 * Checked by Java serialization when the entry is read back, as part of the report file.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The method description (normally, the method name)
	 */
	private String description = null;
	/**
	 * The exception that caused the method to fail, if the method did fail
	 */
	private String exceptionTraceback = null;
	/**
	 * The list of screenshots that were taken during the test method execution
	 */
	private Vector<File> screenshots = null;
	/**
	 * The result type for this entry
	 */
	private JUnitReportEntryType type;
	/**
	 * The time the test method started executing
	 */
	private long startTimestamp;
	/**
	 * The time the test method finished executing
	 */
	private long endTimestamp;

	/**
	 * Creates an entry that ends now
	 * @param message The entry description
	 * @param exceptionTraceback The exception traceback, or null
	 * @param screenshots The screenshots for this entry
	 * @param type The result type
	 * @param entryStartTime The start time; when null, the end time is used
	 */
	public JUnitReportEntry(String message, String exceptionTraceback, Vector<File> screenshots, JUnitReportEntryType type, Long entryStartTime) {
		// The screenshot Vector is stored as given, not copied.
		this.description = message;
		this.exceptionTraceback = exceptionTraceback;
		this.screenshots = screenshots;
		this.type = type;
		// The end time is the construction time, so the entry records when it was reported, not a
		// separately measured finish.
		this.endTimestamp = System.currentTimeMillis();
		// A null start time gives a zero-length entry, with start equal to end.
		this.startTimestamp = entryStartTime != null ? entryStartTime.longValue() : endTimestamp;
	}

	/**
	 * Retrieve the description associated with this result entry
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Retrieve the startTimestamp for this result entry.  This is the time at which the method execution started
	 * @return The method's start timestamp
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Retrieve the endTimestamp for this result entry.  This is the time at which the method execution ended
	 * @return The method's end timestamp
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * Retrieve the traceback associated with an exception that occurred at the end of the method's execution.  Can be null
	 * @return The exception traceback, or null if no exception was thrown
	 */
	public String getExceptionTraceback() {
		return exceptionTraceback;
	}

	/**
	 * Retrieve the list of screenshots taken during method execution
	 * @return The list of screenshots taken during test method execution
	 */
	public Vector<File> getScreenshots() {
		return screenshots;
	}

	/**
	 * Retrieve the result type associated with the test method
	 * @return the test method's result type
	 */
	public JUnitReportEntryType getType() {
		return type;
	}

}
