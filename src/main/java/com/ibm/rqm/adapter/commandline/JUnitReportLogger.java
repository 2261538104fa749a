/*
 * Converts a JUnit report into log events on an execution result and uploads each entry's
 * screenshots as attachments. log walks every test case reporter and each of its entries in order,
 * building one REPORTING event per entry with the test case name prefixed to the description and
 * any exception traceback appended on a new line. Each uploaded screenshot is added to the result
 * both as an attachment id and as a namespaced custom property tied to its step number.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AbstractLogEvent;
import com.ibm.rqm.adapter.library.data.AbstractLogResult;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.ElementTypeEnum;
import com.ibm.rqm.adapter.library.data.ILogEvent;
import com.ibm.rqm.adapter.library.data.Messages;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * read junit report object for log to ALM
 */
public class JUnitReportLogger {
	
	public AbstractLogResult log = null;
    public NewRequester requester = null;
    
    public JUnitReportLogger(AbstractLogResult log, NewRequester requester) {
    	this.log = log;
    	this.requester = requester;
    }

	public AbstractLogResult getLog() {
		return log;
	}

	public void setLog(AbstractLogResult log) {
		this.log = log;
	}
	
	/**
	 * Returns the number of entries marked failed, not the total; the result's log events are
	 * replaced at the end rather than appended to.
	 */
	public int log(JUnitReport report) {
		
		int entriesLogged = 0;
		int testsFailed = 0;
		int testsPassed = 0;
		
		// With a null result or report nothing is changed and 0 is returned.
		if (log == null || report == null) {
			return testsFailed;
		}
		
		List<AbstractLogEvent> logEvents = new ArrayList<AbstractLogEvent>();
		
		for (JUnitTestCaseReporter tcReporter : report.getTestCaseReporters()) {
			
			for(JUnitReportEntry reportEntry : tcReporter.getReportEntries()) {
				
				// Counted across all test cases, so steps are numbered over the whole report: if
				// the first case has two entries, the second case's first entry is step 3.
				entriesLogged++;
				AbstractLogEvent event = new AbstractLogEvent();
				event.starttime = reportEntry.getStartTimestamp();
				event.endtime = reportEntry.getEndTimestamp();
				
				// Any type other than PASS counts as a failure.
				event.resultState = (reportEntry.getType() == JUnitReportEntryType.PASS) ? ResultStateEnum.PASSED: ResultStateEnum.FAILED;
				
				if (event.resultState == ResultStateEnum.PASSED) {
					testsPassed++;
				} else {
					testsFailed++;
				}
				
				event.type = ElementTypeEnum.REPORTING;
				event.description = tcReporter.getTestCaseName() + ":" + reportEntry.getDescription();
				
				if (reportEntry.getExceptionTraceback() != null) {
					
					StringBuffer sb = new StringBuffer();
					sb.append(event.description);
					sb.append(System.getProperty("line.separator"));
					sb.append(reportEntry.getExceptionTraceback());
					
					event.description = sb.toString();
				}
					
				int screenShotCnt = 1;
				// Starts from the result's current properties, so screenshot properties added for
				// earlier entries survive when the array is replaced.
				ArrayList<CustomProperty> custPropList = new ArrayList<CustomProperty>(Arrays.asList(log.getCustomProperties()));
				
				
				for (File screenshot : reportEntry.getScreenshots()) {
					
					String filename = screenshot.getAbsolutePath();
					
					String attachmentId = null;
					try {
						/**
						 * upload the file under a hidden name with a guessed content type
						 */
						attachmentId = requester.createAttachment(screenshot.getAbsoluteFile(), URLConnection.guessContentTypeFromName(filename), URLEncoder.encode("RQMHIDDEN_" + screenshot.getName(), "UTF-8"));
						
						log.addAttachmentId(attachmentId);
						// The local file is deleted only after the upload and id registration
						// succeed.
						screenshot.delete();
						
					} catch (IOException e) {
						com.ibm.rqm.adapter.library.data.Logger.Log.error(Messages.getString("NewRequester.296") + filename + e.getLocalizedMessage());
						// A failed upload skips this screenshot without using up a number, so
						// screenshot numbers stay consecutive among uploaded files.
						continue;
					}
					
					
					
					CustomProperty custProp = new CustomProperty();
					//create the name of the screenshot in step
					StringBuffer propName = new StringBuffer();
					propName.append("Step");
					propName.append(String.valueOf(entriesLogged));
					propName.append("_");
					propName.append("Screenshot");
					// For step 3's first uploaded screenshot this builds Step3_Screenshot1.
					propName.append(String.valueOf(screenShotCnt++));
					
					custProp.setPropertyName(propName.toString());
					custProp.setPropertyValue(attachmentId);
					custProp.setNameSpaceWithPrefix("rqmscreenshot", "http://jazz.net/xmlns/alm/rqm/common/resultScreenShot");
					
					custPropList.add(custProp);
				}
				
				// Properties are written back only when at least one screenshot was uploaded.
				if (screenShotCnt > 1) {
					log.setCustomProperties(custPropList.toArray(new CustomProperty[custPropList.size()]));
				}
				
				logEvents.add(event);
			}
		}

		log.setLogEvents(logEvents.toArray(new ILogEvent[0]));
		
		return testsFailed;
	}
}
