/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

public class AbstractLogEvent implements ILogEvent {
	public long starttime;
	public long endtime;
	public ResultStateEnum resultState;
	public ElementTypeEnum type;
	public String description;
}
