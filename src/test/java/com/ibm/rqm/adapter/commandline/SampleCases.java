/*
 * Two JUnit tests for the adapter runs: passes() writes a screenshot and needs three system
 * properties set by the run, and fails() always fails.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/**
 * Test data: JUnit test classes that the JUnit/Selenium adapter and JUnitLauncher run.
 */
public class SampleCases {

	@Test
	public void passes() throws Exception {
		new File(System.getProperty("selenium.screenshot.dir"), "shot.png").createNewFile();
		assertEquals("fromprefs", System.getProperty("prefProp"));
		assertEquals("fromtask", System.getProperty("taskProp"));
		assertEquals("fromvar", System.getProperty("VAR1"));
	}

	@Test
	public void fails() {
		fail("expected failure");
	}
}
