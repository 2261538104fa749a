/*
 * Holds the outcome of one execution through plain setters over fields inherited from
 * AbstractLogResult; the execution thread sets status, start and end times, then hands the object
 * to the requester to create the result on the server.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AbstractLogResult;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.ILogEvent;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

/**
 * Represents a result after the execution is completed.
 *
 */
public class CommandLineLogResult extends AbstractLogResult 
{

	public void setBuildId(String buildId)
	{
		
		this.buildId = buildId;
	}

	
	/**
	 * Stores the caller's array reference itself, so later changes to that array show up in this
	 * result.
	 */
	@Override
	public void setCustomProperties(CustomProperty[] customProperties)
	{
		
		this.customProperties = customProperties;
	}

	public void setDefectLinks(String[] defectLinks)
	{
		this.defectLinks = defectLinks;
	}

	public void setEWILink(String link)
	{
		eWILink = link;
	}

	/**
	 * Times are milliseconds from System.currentTimeMillis(); when a run fails before starting,
	 * start and end are set back to back.
	 */
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	
	@Override
	public void setLogEvents(ILogEvent[] logEvents)
	{
		this.logEvents = logEvents;
	}

	
	public void setMachine(String machine)
	{
		this.machine = machine;
	}

	
	public void setPointsAttempted(int pointsAttempted)
	{
		this.pointsAttempted = pointsAttempted;
	}

	
	public void setPointsBlocked(int pointsBlocked)
	{
		this.pointsBlocked = pointsBlocked;
	}

	
	public void setPointsFailed(int pointsFailed)
	{
		this.pointsFailed = pointsFailed;
	}

	
	public void setPointsInconclusive(int pointsInconclusive)
	{
		this.pointsInconclusive = pointsInconclusive;
	}

	
	public void setPointsPassed(int pointsPassed)
	{
		this.pointsPassed = pointsPassed;
	}

	
	/**
	 * Status moves from INPROGRESS to PASSED, FAILED or ERROR; a JUnit report with any failure
	 * gives FAILED.
	 */
	public void setStatus(ResultStateEnum status)
	{
		this.status = status;
	}

	
	public void setTestCaseLink(String testCaseLink)
	{
		this.testCaseLink = testCaseLink;
	}

	
	public void setTestScriptLink(String testScriptLink)
	{
		this.testScriptLink = testScriptLink;
	}
	
}
