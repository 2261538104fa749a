/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import java.io.File;

/**
 * An execution result, sent to the server once the task has run.
 */
public interface ILogResult {
	void addAttachment(File file, String contentType);
}
