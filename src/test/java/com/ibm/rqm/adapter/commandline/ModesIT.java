/*
 * End-to-end tests of three ways the jar runs: several tasks at once under maxservedrequests, the
 * JUnit/Selenium adapter selected by a selenium.properties file in the adapter folder, and
 * JUnitLauncher run directly to write a serialized JUnitReport. The SampleCases test classes are
 * the JUnit tests being run, located on disk through testClasses(). Each test checks the exit code
 * and output of a refused start first, then the results the server records.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 9 to 11: several tasks at once, the JUnit/Selenium adapter, JUnitLauncher on its own.
 */
public class ModesIT extends EndToEnd {
	static final String SAMPLES = SampleCases.class.getName();

	private static String testClasses() throws Exception {
		// The folder or jar that SampleCases was loaded from, passed as a classpath so the
		// launched JVMs can load the sample tests.
		return new File(SampleCases.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void severalTasksRunAtOnce() throws Exception {
		File selenium = new File(adapterDir, "sel.properties");
		write(selenium, "com.ibm.rqm.selenium.seleniumClasspath=lib", "com.ibm.rqm.commandline.maxservedrequests=2");
		// A preferences file that also sets a Selenium classpath makes the maxservedrequests entry
		// invalid, so the start ends with exit code 1.
		String refused = run(concat(new String[] { JAVA, "-jar", JAR.getName(), "-preferences", selenium.getPath() }, login()));
		assertTrue(refused, refused.matches("(?s)1\n.*maxservedrequests entry is alllowed only for com.ibm.rqm.adapter.commandline.*"));

		// With two requests served at once, m1 and m2 (4 s each) overlap, and afterwards m3 (60 s)
		// and m4 (6 s) run side by side.
		preferences("com.ibm.rqm.commandline.maxservedrequests=2");
		task("m1", "command=/bin/sh", "arguments=-c \"sleep 4\"");
		task("m2", "command=/bin/sh", "arguments=-c \"sleep 4\"");
		task("m3", "command=/bin/sh", "arguments=-c \"sleep 60\"");
		task("m4", "command=/bin/sh", "arguments=-c \"sleep 6\"");
		adapter(login());
		await("m1.progress", "progress: 0");
		long started = System.currentTimeMillis();
		await("m1.result", "PASSED");
		await("m2.result", "PASSED");
		// Run one after the other, m1 and m2 would take at least 8 s from m1's start; under 7.5 s
		// shows they overlapped.
		assertTrue(System.currentTimeMillis() - started < 7500);
		await("m3.progress", "progress: 50");
		await("m4.progress", "progress: 50");
		// An empty m3.cancel file asks for m3 to be cancelled while m4 keeps running to PASSED.
		write(new File(serverDir, "tasks/m3.cancel"));
		assertTrue(await("m3.result", "state: ERROR").contains("Execution Stopped"));
		await("m4.result", "state: PASSED");
	}

	@Test
	public void seleniumAdapterRunsJUnitClasses() throws Exception {
		File selenium = new File(adapterDir, "selenium.properties");
		// Started with no -preferences, the jar still finds selenium.properties in its folder and
		// refuses to start, because no seleniumClasspath is set.
		write(selenium, "com.ibm.rqm.junit.classpath=");
		String refused = run(concat(new String[] { JAVA, "-jar", JAR.getName() }, login()));
		assertTrue(refused, refused.matches("(?s)1\n.*seleniumClasspath is not set correctly.*"));

		write(selenium, "com.ibm.rqm.selenium.seleniumClasspath=" + testClasses(),
				"com.ibm.rqm.junit.system.properties=prefProp=fromprefs");
		// A class that does not exist gives an ERROR result whose attachment holds the
		// ClassNotFoundException.
		task("typo", "command=demo.NoSuchTests", "arguments=" + testClasses());
		task("unlinked", "managedbyadapter=false", "command=demo.NoSuchTests");
		adapter(login());
		String error = await("typo.result", "state: ERROR");
		// Pulls the local path out of the parentheses in the result's "attachment: name (path)"
		// line.
		String attachment = error.replaceAll("(?s).*\nattachment: \\S+ \\((.*?)\\)\n.*", "$1");
		assertTrue(error, read(new File(attachment)).contains("ClassNotFoundException: demo.NoSuchTests"));
		await("unlinked.result", "state: ERROR");
		// The three values reach SampleCases.passes() as system properties from the preferences,
		// the task and a task variable; fails() makes the whole result FAILED.
		task("j", "command=" + SAMPLES, "arguments=" + testClasses(), "properties=taskProp=fromtask", "var.VAR1=fromvar");
		String result = await("j.result", "state: FAILED");
		assertTrue(result, result.contains(": " + SAMPLES + ":passes()\n"));
		assertTrue(result, result.contains("step state=FAILED"));
		assertTrue(result, result.contains(SAMPLES + ":fails()\njava.lang.AssertionError: expected failure"));
		assertTrue(result, result.contains("customProperty name=Step"));
		// The screenshot that passes() writes is attached under a name holding this prefix.
		assertTrue(result, result.contains("RQMHIDDEN_shot.png"));
	}

	@Test
	public void junitLauncherWritesReport() throws Exception {
		// With no arguments the launcher prints its usage and exits with 1.
		assertTrue(run(JAVA, "-cp", JAR.getName(), JUnitLauncher.class.getName()).matches("(?s)1\n.*Usage: -test.*"));

		File reportFile = new File(tmp.getRoot(), "report.ser");
		// SampleCases is listed twice, so its two methods give four entries under one reporter;
		// the quotes around fromtask are dropped, as passes() expects the bare value.
		String ran = run(JAVA, "-cp", JAR.getName() + File.pathSeparator + testClasses(), JUnitLauncher.class.getName(),
				"-test", SAMPLES + ", " + SAMPLES, "-reportFile", reportFile.getPath(), "-properties", "prefProp=fromprefs,taskProp='fromtask',VAR1=fromvar");
		// Exit code 0 with empty output, even though one sample test fails.
		assertEquals("0\n", ran);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(reportFile));
		JUnitReport report = (JUnitReport) in.readObject();
		in.close();
		List<JUnitReportEntry> entries = report.getTestCaseReporter(SAMPLES).getReportEntries();
		assertEquals(4, entries.size());
		for (JUnitReportEntry entry : entries) {
			boolean passes = entry.getDescription().equals("passes()");
			assertEquals(passes ? JUnitReportEntryType.PASS : JUnitReportEntryType.FAIL, entry.getType());
			assertTrue(passes || entry.getExceptionTraceback().contains("expected failure"));
		}
	}
}
