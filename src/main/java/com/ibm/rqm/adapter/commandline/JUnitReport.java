package com.ibm.rqm.adapter.commandline;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The data structure where the results of a test execution will be stored.  The data structure is storing the following:
 * <ol>
 * 	<li>Test execution description
 *  <li>Test execution platform
 *  <li>{@link Vector} containing one {@link JUnitTestCaseReporter} instance per test case
 * </ol>
 *
 */
public class JUnitReport implements Serializable {

	/**
	 * Java serialization checks this number when the report file is deserialized, and a mismatch
	 * fails the read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The description used for this report
	 */
	private String description = null;
	
	/**
	 * The platform used for this report
	 */
	private String platform = null;
	
	/**
	 * A collection of test case reporters. Every test case that is executing gets an instance of {@link JUnitTestCaseReporter}
	 */
	private Vector<JUnitTestCaseReporter> testCaseReporters = null;

	/**
	 * Build the test report
	 * @param description Report description
	 * @param platform The platform
	 */
	public JUnitReport(String description, String platform) {
		this.description = description;
		this.platform = platform;
		testCaseReporters = new Vector<JUnitTestCaseReporter>();
	}
	
	/**
	 * Retrieve the test case reporter for a particular test case.  This method is NEVER to return null!
	 * If no reporter is registered for a given test case, a new reporter will be created
	 * @param testCaseName The fully-qualified test case name
	 * @return The existing {@link JUnitTestCaseReporter} for the {@code testCaseName} value.  If there is none, a new instance will be created
	 */
	public JUnitTestCaseReporter getTestCaseReporter(String testCaseName) {
		// Linear search in insertion order; reporters stay in the order their test cases first
		// reported.
		Iterator<JUnitTestCaseReporter> iterator = testCaseReporters.iterator();
		while (iterator.hasNext()) {
			JUnitTestCaseReporter testCaseReporter = iterator.next();
			if (testCaseReporter.getTestCaseName().equals(testCaseName)) {
				return testCaseReporter;
			}
		}
		// A name with no match gets a new reporter, so this never returns null.
		JUnitTestCaseReporter newTestCaseReporter = new JUnitTestCaseReporter(testCaseName);
		testCaseReporters.add(newTestCaseReporter);
		return newTestCaseReporter;
	}
	
	/**
	 * Retrieve the {@link Vector} of test case reporters
	 * @return The {@link Vector} of test case reporters
	 */
	public Vector<JUnitTestCaseReporter> getTestCaseReporters() {
		// Returns the live Vector, not a copy, so changes made through it alter the report.
		return testCaseReporters;
	}
	
	/**
	 * Retrieve the report description
	 * @return The report description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Retrieve the platform identifier
	 * @return The platform identifier
	 */
	public String getPlatform() {
		return platform;
	}
	
}
