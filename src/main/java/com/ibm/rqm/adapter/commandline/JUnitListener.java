package com.ibm.rqm.adapter.commandline;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Records the test results into a {@link JUnitReport}
 *
 */
public class JUnitListener extends RunListener {

	JUnitReport report = null;
	File screenshotDirectory = null;
	
	/**
	 * Was an error/failure reported during a test method execution.
	 * Used to determine whether {@code testFinished} should report just pass information or if pass information has already been reported
	 */
	boolean errorOrFailureReported = false;

	/**
	 * The list of claimed screenshots that have been reported in past reports during the current suite execution
	 */
	HashSet<File> claimedScreenshots = new HashSet<File>();
	
	/**
	 * Keep the timestamps for when test methods started executing. This is used to fill in the start time of the result entries
	 * reported for a test method
	 */
	HashMap<String, Long> startTimeMap = new HashMap<String, Long>();
	
	/**
	 * The total number of tests in the current suite
	 */
	int numTests = 0;
	
	/**
	 * The number of tests that have been run so far
	 */
	int testsRun = 0;

	/**
	 * Constructs a new instance
	 * 
	 * @param report The data structure where test results will be stored
	 * @param screenShotDirectory Where screenshots will be stored
	 */
	public JUnitListener(JUnitReport report, File screenShotDirectory) {
		this.report = report;
		this.screenshotDirectory = screenShotDirectory;
	}
	
	/**
	 * Resets the number of tests parameter each time a new suite starts
	 */
	@Override
	public void testRunStarted(Description description)	throws Exception {
		// With a test count of 0, the double division gives NaN, which the int cast turns into 0.
		numTests = description.testCount();
		testsRun = 0;
	}
	
	/**
	 * Allows for any required cleanup
	 */
	@Override
	public void testRunFinished(Result result) throws Exception {
		
	}

	/**
	 * Record the test's start time
	 */
	@Override
	public void testStarted(Description description) throws Exception {	
		// Keyed by display name and never removed, so a repeated name overwrites the earlier start
		// time.
		startTimeMap.put(description.getDisplayName(), Long.valueOf(System.currentTimeMillis()));
		// Reset per test so that a failure in one test does not suppress the PASS entry of the
		// next.
		errorOrFailureReported = false;
		// Reports the share finished before this test; for example, 2 of 5 done gives 40.
		updateProgress(description.getDisplayName(), (int)((double)testsRun / numTests * 100.0));
	}

	/**
	 * Records a result entry associated with the test method and with the currently-unclaimed screenshots that have been taken
	 */
	@Override
	public void testFinished(Description description) throws Exception {
		// A failed test already got a FAIL entry in testFailure, and this keeps it from also
		// getting a PASS entry.
		if(!errorOrFailureReported) {
			report.getTestCaseReporter(getTestCaseName(description.getDisplayName())).report(getTestMethodName(description.getDisplayName()), null,
					getUnclaimedScreenshots(), JUnitReportEntryType.PASS, startTimeMap.get(description.getDisplayName()));
		}
		testsRun += 1;
		// For example, 5 of 5 done gives 100, which updateProgress lowers to 99.
		updateProgress(description.getDisplayName(), (int)((double)testsRun / numTests * 100.0));

	}

	/**
	 * Records a result entry associated with the test method, with the thrown exception, and with current unclaimed screenshots.
	 */
	@Override
	public void testFailure(Failure failure) {
		// Each call adds its own FAIL entry. A failure with no matching testStarted has no start
		// time, so the entry's start equals its end.
		errorOrFailureReported = true;
		
		report.getTestCaseReporter(getTestCaseName(failure.getDescription().getDisplayName())).report(getTestMethodName(failure.getDescription().getDisplayName()), 
				getStackTrace(failure.getException()), getUnclaimedScreenshots(), JUnitReportEntryType.FAIL, startTimeMap.get(failure.getDescription().getDisplayName()));
	}	
	
	/**
	 * Extract the test case name from a JUnit description.<br>
	 * e.g.: a displayName of "test(com.foo.TestCase)" returns "com.foo.TestCase"
	 * @param displayName The test method display name
	 * @return The test case name part of the display name
	 */
	private String getTestCaseName(String displayName) {
		try {
			int startOfTestCaseName = displayName.indexOf("(") + 1; //$NON-NLS-1$
			int endOfTestCaseName = displayName.indexOf(")", startOfTestCaseName); //$NON-NLS-1$
			// For "test(com.foo.TestCase)", start is 5 and the ")" is at 21, giving
			// "com.foo.TestCase". With no parentheses, substring(0, -1) throws and the whole name
			// is returned.
			return displayName.substring(startOfTestCaseName, endOfTestCaseName);
		} catch (IndexOutOfBoundsException e) {
			return displayName;
		}
	}

	/**
	 * Extract the test method name from a JUnit description.  The test case name between the parentheses is removed, everything else is kept<br>
	 * e.g: {@code testMethod1(com.foo.TestCase) [1]} returns {@code testMethod1() [1]}
	 * @param displayName The test method display name
	 * @return The display name without the test case name
	 */
	private String getTestMethodName(String displayName) {
		try {
			int startOfTestCaseName = displayName.indexOf("(") + 1; //$NON-NLS-1$
			int endOfTestCaseName = displayName.indexOf(")", startOfTestCaseName); //$NON-NLS-1$ 
			// Both parentheses are kept: "testMethod1(" plus ") [1]".
			return displayName.substring(0, startOfTestCaseName) + displayName.substring(endOfTestCaseName);
		} catch (IndexOutOfBoundsException e) {
			return displayName;
		}
	}
	
	/**
	 * Return a Vector with the screenshots that were taken during test execution that have not been associated with any result entry yet
	 * @return Any unclaimed screenshots taken during the test execution
	 */
	private Vector<File> getUnclaimedScreenshots() {
		Vector<File> unclaimedScreenshots = new Vector<File>();
		
		//Only image files are treated as screenshots, so other files in the directory (e.g.: build.xml) are not reported
		File[] screenshots = screenshotDirectory.listFiles(new FileFilter() {
			// Extensions match in any case, and names ending in .tiff are not accepted.
			public boolean accept(File pathname) {
				if(pathname.getName().toLowerCase().endsWith(".png") || //$NON-NLS-1$
						pathname.getName().toLowerCase().endsWith(".jpg") || //$NON-NLS-1$
						pathname.getName().toLowerCase().endsWith(".jpeg") || //$NON-NLS-1$
						pathname.getName().toLowerCase().endsWith(".gif") || //$NON-NLS-1$
						pathname.getName().toLowerCase().endsWith(".tif") || //$NON-NLS-1$
						pathname.getName().toLowerCase().endsWith(".bmp")) { //$NON-NLS-1$
					return true;
				} else return false;
			}
		});
		
		for(File screenshot : screenshots) {
			// A screenshot goes to the first entry reported after it appears, whichever test took
			// it, and is never reported twice. Files are compared by path.
			if(!claimedScreenshots.contains(screenshot)) {
				unclaimedScreenshots.add(screenshot);
				claimedScreenshots.add(screenshot);
			}
		}

		return unclaimedScreenshots;
	}

	private void updateProgress(String testName, int percentDone) {
		// Progress written here never reaches 100.
		if(percentDone == 100) percentDone = 99;
		// Without this environment variable no progress is written. Each call rewrites the whole
		// file with only the progress and comment keys.
		String path = System.getenv("qm_ExecutionPropertiesFile");
		if(path != null) {
			try {
				FileOutputStream progressStream = new FileOutputStream(new File(path));
				Properties progressProps = new Properties();
				progressProps.put("progress", String.valueOf(percentDone)); //$NON-NLS-1$
				progressProps.put("comment", "Executing test: " + testName);
				progressProps.store(progressStream, "");
				progressStream.close();
			} catch (Exception e) {
				//Progress errors do not stop the test execution
				e.printStackTrace();
			}
		}
	}
	
	private String getStackTrace(Throwable t) {
		// A null throwable gives a null traceback, which is what PASS entries carry.
		if(t == null) return null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
	
	
}
