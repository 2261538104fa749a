package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AbstractProcessor;
import com.ibm.rqm.adapter.library.data.NewRequester;

import org.apache.abdera.model.Element;

/**
 * This class is used to process information to/from queue. It processes the
 * execution or import requests, one task at a time.
 * 
 * @see MultiThreadQMCommandLineProcessor
 */
public class QMCommandLineProcessor extends AbstractProcessor {

	/**
	 * The thread running the current (or last) task
	 */
	private CommandLineExecutionThread cmdExeThread = null;

	/**
	 * This is the constructor to create a new Command Line Processor.
	 * 
	 * @param requester
	 *            the requester used to interact with server.
	 */
	public QMCommandLineProcessor(NewRequester requester) {
		super(requester);
	}

	/**
	 * This method will stop a task
	 * 
	 * @param instruction
	 *            an atom feed entry that represents the task details and
	 *            configuration.
	 */
	@Override
	protected synchronized void processInstruction(Element instruction) {
		String type = instruction.getAttributeValue("type");
		String task = instruction.getAttributeValue("taskId");
		if (type.equalsIgnoreCase("CANCEL") && this.cmdExeThread != null
				&& this.cmdExeThread.getTaskId().equals(task)) {
			CommandLineAdapter toolAdapter = this.cmdExeThread.getCommandLineAdapter();
			// the adapter is gone once the task has ended
			if (toolAdapter != null) {
				toolAdapter.stopExecution();
			}
		}
	}

	/**
	 * This method will create a thread to execute the task from the feed.
	 * The processor is busy until the thread frees it.
	 * 
	 * @param url
	 *            the address of the task you are about to execute.
	 * @param element
	 *            the element of the task you are about to execute.
	 */
	@Override
	protected synchronized void processExecution(String url, Element element) {
		setBusy(true);
		this.cmdExeThread = new CommandLineExecutionThread(url, element, requester, this);
		this.cmdExeThread.start();
	}

	/**
	 * This method will upload the scripts in the script path to the
	 * repository, as {@link MultiThreadQMCommandLineProcessor} does.
	 * 
	 * @param url
	 *            the address of the task you are about to execute.
	 * @param element
	 *            the element containing the information about the task
	 */
	@Override
	protected void processImport(String url, Element element) {
		new MultiThreadQMCommandLineProcessor(requester, 1).processImport(url, element);
	}
}
