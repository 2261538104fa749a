package com.ibm.rqm.adapter.commandline;

import java.io.Serializable;

/**
 * The possible result types for results reported in the JUnitReport data structure
 *
 */
public enum JUnitReportEntryType implements Serializable {
	
	/**
	 *  The tests mapping to this result entry passed 
	 */
	PASS,
	/**
	 *  The tests mapping to this result entry failed
	 */
	FAIL;
	
}
