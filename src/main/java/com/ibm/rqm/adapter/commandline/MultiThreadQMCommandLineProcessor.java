package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AbstractProcessor;
import com.ibm.rqm.adapter.library.data.AdapterConstants;
import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.ILogResult;
import com.ibm.rqm.adapter.library.data.NewRequester;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.abdera.model.Element;

/**
 * This class is used to process information to/from queue. It processes the
 * execution or import requests. This is a multi threaded version of
 * QMCommandLineProcessor<br>
 * 
 * 
 */
public class MultiThreadQMCommandLineProcessor extends AbstractProcessor
		implements AdapterConstants {

	/**
	 * The result logger of this processor; currently unused.
	 */
	@SuppressWarnings("unused")
    private ILogResult logResult = null;

	
	/**
	 * List of commandLineExecutionThreads
	 */
	private List<MultiThreadCommandLineExecutionThread> cmdExeThreads = new ArrayList<MultiThreadCommandLineExecutionThread>();
	/**
	 * Maximum simultaneous tasks execution count. 
	 */
	private int maxAvailable = 1;
	/**
	 * Holds one permit per running task. processExecution takes a permit before starting a thread,
	 * and a permit is given back when a task is cancelled or its thread is removed.
	 */
	private Semaphore available = null;
	
	
	/**
	 * This is the constructor to create a new Command Line Processor.
	 * 
	 * @param requester
	 *            the requester used to interact with server.
	 * @param maxServedRequests
	 *            the maximum number of tasks executed at the same time.
	 */
	public MultiThreadQMCommandLineProcessor(NewRequester requester, int maxServedRequests) {
		super(requester);
		// The fair semaphore hands out permits in the order callers started waiting.
		available = new Semaphore(maxServedRequests, true);
		maxAvailable = maxServedRequests;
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
		// Only CANCEL instructions are handled here; any other type is ignored.
		if (type.equalsIgnoreCase("CANCEL")) {
			if(this.cmdExeThreads!=null){
			  // Counts the entries before the matching task. With no match it ends equal to the
			  // list size, which the check below relies on.
			  int index = 0;
			  for (MultiThreadCommandLineExecutionThread th: this.cmdExeThreads) {
					if (th.getTaskId().equals(task)) {
						th.getCommandLineAdapter().stopExecution();
						break;
					}
					index++;
				}
			  // nothing to remove if the task is no longer running
			  if (index < this.cmdExeThreads.size()) {
			    // Removed by index after the loop has ended, so the list is never changed while it
			    // is being iterated.
			    this.cmdExeThreads.remove(index);
				if (this.cmdExeThreads.size() < maxAvailable) {
					this.available.release();
					// setBusy ignores its argument and recomputes the state from the list size.
					this.setBusy(false);
				}	
			  }
		    }
		}
	}

	/**
	 * This method will create a thread to execute the task from the feed.
	 * 
	 * @param url
	 *            the address of the task you are about to execute. It can
	 *            either be a task definition or an execution result.
	 * @param element
	 *            the element of the task you are about to execute. It can
	 *            either be a task definition or an execution result.
	 */
	@Override
	protected synchronized void processExecution(String url, Element element) {

		try {
			// Blocks until one of the maxAvailable permits is free.
			this.available.acquire();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			// no permit was taken: start no thread, and keep the interrupt for the caller
			Thread.currentThread().interrupt();
			return;
		}
		
		MultiThreadCommandLineExecutionThread cmdExeThread = new MultiThreadCommandLineExecutionThread(
				url, element, requester, this);
		// The thread is listed before it starts, so removeThread can find it when the task ends.
		cmdExeThreads.add(cmdExeThread);
		
		cmdExeThread.start();

		// set adapter busy
		setBusy(true);
	}

	/**
	 * This method will upload a script in the script path to the repository for
	 * the test case in the element if not already uploaded.
	 * 
	 * @param url
	 *            the address of the task you are about to execute. It can
	 *            either be a task definition or an execution result.
	 * @param element
	 *            the element containing the information about the task
	 */
	@Override
	protected void processImport(String url, Element element) {

		// A directory uploads each regular file in it, a single file uploads alone, and a missing
		// path uploads an empty list with a null folder.
		String location = requester.getValue("qmtask:scriptPath", element);
		File folder = new File(location);

		if (folder.exists()) {
			if (!folder.isFile()) {
				// Subdirectories are filtered out and are not uploaded.
				File[] files = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile();
					}
				});
				List<String> resources = new ArrayList<String>(files.length);

				for (int i = 0; i < files.length; i++) {
					resources.add(files[i].getName());
				}
				try {
					requester.uploadResources(url,
							resources.toArray(new String[0]), folder.getPath());
				} catch (AdapterException e) {
					Logger.Log.error("Could not upload resources: "
							+ e.getMessage(), e);
				}
			} else {
				try {
					// A single file is uploaded by name, with its parent directory as the base
					// path.
					requester.uploadResources(url,
							new String[] { folder.getName() }, folder
									.getParentFile().getPath());
				} catch (AdapterException e) {
					Logger.Log.error("Could not upload the file: "
							+ e.getMessage(), e);
				}

			}
		} else {
			try {
				requester.uploadResources(url, new String[0], null);
			} catch (AdapterException e) {
				Logger.Log.error("Could not upload empty array: "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * The argument is ignored. The adapter is busy while the running thread count is at least
	 * maxAvailable. For example, with a maximum of 3, three threads mean busy, and two mean not
	 * busy.
	 */
	@Override
	public synchronized void setBusy(boolean busy){
	
	   if(this.cmdExeThreads.size()>= maxAvailable)
		  super.setBusy(true);
	   else 
		  super.setBusy(false);
	}
	
	/**
	 * Removes the first entry whose task id matches. Matching is by task id, not by thread
	 * identity.
	 */
	public synchronized void removeThread(MultiThreadCommandLineExecutionThread thread) {
		int index = 0;
		boolean removed = false;
		for (MultiThreadCommandLineExecutionThread th: this.cmdExeThreads) {
			if (th.getTaskId().equals(thread.getTaskId())) {
				// Removes by index and breaks at once, so the loop never continues over a changed
				// list.
				this.cmdExeThreads.remove(index);
				removed = true;
				break;
			}
			index++;
		}
		// a cancelled task was removed, and its permit released, already
		if(removed && this.cmdExeThreads.size()< maxAvailable)
		   this.available.release();
		
		// The busy state is recomputed whether or not an entry was found.
		this.setBusy(false);
	}
}
