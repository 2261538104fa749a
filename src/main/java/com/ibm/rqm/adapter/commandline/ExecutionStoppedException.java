package com.ibm.rqm.adapter.commandline;

/**
 * Thrown when the test execution has been stopped.
 *
 */
public class ExecutionStoppedException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown without being declared, and the message is fixed.
	 */
	public ExecutionStoppedException() {
		super("Execution Stopped"); //$NON-NLS-1$
	}

}
