/*
 * Unit tests of CommandLinePreferences: mapping process exit codes to result states from exitcode
 * entries, and reporting whether a preferences file was loaded, with defaults when it is missing.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExitCodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CommandLinePreferences prefs(String text) throws IOException {
		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return new CommandLinePreferences(file);
	}

	@Test
	public void exitCodesMapToResultStates() throws IOException {
		// Code 3 matches PARTIALLY_BLOCKED and 0 matches PASSED; 7 matches no entry, so the *
		// entry gives ERROR.
		CommandLinePreferences rules = prefs("com.ibm.rqm.commandline.exitcode.PASSED=0\n"
				+ "com.ibm.rqm.commandline.exitcode.PARTIALLY_BLOCKED=3\ncom.ibm.rqm.commandline.exitcode.ERROR=*\n");
		assertEquals(ResultStateEnum.PARTIALLY_BLOCKED, rules.getExitCode(3));
		assertEquals(ResultStateEnum.PASSED, rules.getExitCode(0));
		assertEquals(ResultStateEnum.ERROR, rules.getExitCode(7));

		// Without a * entry, an unmatched code such as 1 yields INCONCLUSIVE.
		CommandLinePreferences noStar = prefs("com.ibm.rqm.commandline.exitcode.FAILED=0\n");
		assertEquals(ResultStateEnum.FAILED, noStar.getExitCode(0));
		assertEquals(ResultStateEnum.INCONCLUSIVE, noStar.getExitCode(1));

		// With no exitcode entries at all, 0 maps to PASSED and a nonzero code such as 2 to
		// FAILED.
		CommandLinePreferences none = prefs("other=1\n");
		assertEquals(ResultStateEnum.PASSED, none.getExitCode(0));
		assertEquals(ResultStateEnum.FAILED, none.getExitCode(2));
	}

	@Test
	public void preferencesReportLoadingAndDefaults() throws IOException {
		assertTrue(prefs("other=1\n").getPropertiesLoaded());
		// A file that does not exist leaves the preferences unloaded, and getProperty falls back
		// to the given default.
		CommandLinePreferences missing = new CommandLinePreferences(new File(tmp.getRoot(), "missing.properties"));
		assertFalse(missing.getPropertiesLoaded());
		assertEquals("false", missing.getProperty("com.ibm.rqm.junit.debug", "false"));
	}
}
