/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import java.util.HashSet;
import java.util.Set;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

/**
 * An adapter of the RQM server: polls the server for its tasks and instructions and hands them to its processor.
 */
public abstract class RQMAdapter {
	private final AdapterInformation adapter;
	private final NewRequester requester;

	public RQMAdapter(ServerInformation server, AdapterInformation adapter) {
		this.adapter = adapter;
		this.requester = new NewRequester(server, adapter);
	}

	protected abstract AbstractProcessor createProcessor(NewRequester requester);

	public NewRequester getRequester() {
		return requester;
	}

	/**
	 * Starts polling the server, every polling interval, in a new thread.
	 * 
	 * @return the polling thread
	 */
	public Thread start() {
		final AbstractProcessor processor = createProcessor(requester);
		Thread thread = new Thread("RQMAdapter.poll") {
			@Override
			public void run() {
				Set<String> handed = new HashSet<String>();
				while (true) {
					try {
						Feed feed = requester.getTasks();
						for (Element instruction : feed.getExtensions(NewRequester.INSTRUCTION)) {
							processor.processInstruction(instruction);
						}
						for (Entry task : feed.getEntries()) {
							String url = task.getId().toString();
							if (processor.isBusy() || handed.contains(url)) {
								continue;
							}
							handed.add(url);
							if ("import".equals(requester.getValue("qmtask:type", task))) {
								processor.processImport(url, task);
							} else {
								processor.processExecution(url, task);
							}
						}
					} catch (Exception e) {
						Logger.Log.error("Failed to get the tasks of adapter " + adapter.getId() + ": " + e.getMessage());
					}
					try {
						Thread.sleep(adapter.getPollingInterval() * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.start();
		return thread;
	}
}
