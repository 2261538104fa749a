/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import org.apache.abdera.model.Element;

/**
 * Handles the tasks and instructions that {@link RQMAdapter} receives from the server.
 */
public abstract class AbstractProcessor {
	protected NewRequester requester;
	private volatile boolean busy = false;

	public AbstractProcessor(NewRequester requester) {
		this.requester = requester;
	}

	protected abstract void processExecution(String url, Element element);

	protected abstract void processImport(String url, Element element);

	protected abstract void processInstruction(Element instruction);

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isBusy() {
		return busy;
	}
}
