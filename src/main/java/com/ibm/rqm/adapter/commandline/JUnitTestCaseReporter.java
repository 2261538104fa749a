package com.ibm.rqm.adapter.commandline;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class is used by test cases to report entries in the JUnit Report file
 * consisting of message (and exception traceback) and the corresponding screenshot
 */
public class JUnitTestCaseReporter implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String testCaseName;
	private Vector<JUnitReportEntry> reportEntries;
	/**
	 * Only FAIL and PASS entries are counted. An entry of any other type raises neither counter.
	 */
	private int noOfReportedFailures;
	private int noOfReportedPasses;
	

	/**
	 * 
	 * @param testCaseName Name of the testcase corresponding to this report.
	 */
	public JUnitTestCaseReporter(String testCaseName) {
		
		this.testCaseName = testCaseName;
		this.reportEntries = new Vector<JUnitReportEntry>();
		this.noOfReportedFailures = 0;
		this.noOfReportedPasses = 0;
	}
	
	/**
	 * This function is used by testcase to report an entry.
	 * 
	 * @param message Description of the entry to be reported.
	 * @param exceptionTraceback Exception information 
	 * @param screenshots Screenshots associated with the entry
	 * @param type Type of the entry
	 * @param entryStartTime Start time of the entry
	 */
	public void report(
			String message,
			String exceptionTraceback,
			Vector<File> screenshots,
			JUnitReportEntryType type,
			Long entryStartTime) {
		
		if (type == JUnitReportEntryType.FAIL)
			noOfReportedFailures++;
		else if (type == JUnitReportEntryType.PASS) 
			noOfReportedPasses++;
		
		// Entries keep the order in which they were reported, and that order decides their step
		// numbers in the uploaded log.
		this.reportEntries.add(new JUnitReportEntry(
				message,
				exceptionTraceback,
				screenshots,
				type,
				entryStartTime));
	}
	
	/**
	 * @return the testCaseName
	 */
	public String getTestCaseName() {
		return testCaseName;
	}
	
	/**
	 * @return the reportEntries
	 */
	public Vector<JUnitReportEntry> getReportEntries() {
		// Returns the stored vector itself, so changes made by the caller alter this reporter's
		// entries.
		return reportEntries;
	}
	
	/**
	 * @return the noOfReportedFailures
	 */
	public int getNoOfReportedFailures() {
		return noOfReportedFailures;
	}

	/**
	 * @return the noOfReportedPasses
	 */
	public int getNoOfReportedPasses() {
		return noOfReportedPasses;
	}

}
