/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The result of one execution, as the requester sends it to the server.
 */
public abstract class AbstractLogResult implements ILogResult {
	protected String buildId;
	protected CustomProperty[] customProperties;
	protected String[] defectLinks;
	protected String eWILink;
	protected long startTime;
	protected long endTime;
	protected ILogEvent[] logEvents;
	protected String machine;
	protected int pointsAttempted;
	protected int pointsBlocked;
	protected int pointsFailed;
	protected int pointsInconclusive;
	protected int pointsPassed;
	protected ResultStateEnum status;
	protected String testCaseLink;
	protected String testScriptLink;
	protected Properties executionVariables;
	protected String notes;
	/** Files to upload with the result, with their content types */
	protected Map<File, String> attachments = new LinkedHashMap<File, String>();
	/** Attachments already on the server */
	protected List<String> attachmentIds = new ArrayList<String>();

	public abstract void setCustomProperties(CustomProperty[] customProperties);

	public abstract void setLogEvents(ILogEvent[] logEvents);

	public CustomProperty[] getCustomProperties() {
		return customProperties != null ? customProperties : new CustomProperty[0];
	}

	public void setExecutionVariables(Properties executionVariables) {
		this.executionVariables = executionVariables;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void addAttachment(File file, String contentType) {
		attachments.put(file, contentType);
	}

	public void addAttachmentId(String attachmentId) {
		attachmentIds.add(attachmentId);
	}
}
