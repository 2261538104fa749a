/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.connector;

import com.ibm.rqm.adapter.library.data.ILogResult;

/**
 * Base of a test tool adapter: holds the result that the run fills in.
 */
public abstract class AbstractTestToolAdapter {
	protected ILogResult logResult = null;
}
