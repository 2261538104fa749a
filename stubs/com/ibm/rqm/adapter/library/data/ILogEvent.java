/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

/**
 * One step of an execution result.
 */
public interface ILogEvent {
}
