/*
 * End-to-end tests of starting the adapter: a first start that registers and saves Config2.ini
 * with an encrypted password, a restart from that file, conversion of a plain-form file, a shell
 * task whose exit code, variables, properties and output reach the result, and starts refused with
 * their messages.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Jobs 1 to 3: start and register, restart from the saved configuration, a command-line task.
 */
public class StartIT extends EndToEnd {

	@Test
	public void startsRegistersAndRestartsFromSavedConfiguration() throws Exception {
		File config = new File(adapterDir, "Config2.ini");
		task("first", "command=/bin/echo", "arguments=one");
		Process first = adapter(login());
		await("first.result", "state: PASSED");
		// Config2.ini is written after registration; the {AES} prefix marks the encrypted
		// password, and the plain password must not appear.
		String saved = awaitFile(config, "{AES}");
		assertFalse(saved.contains("secret"));
		// Waiting for exit keeps the first adapter from polling alongside the second.
		first.destroy();
		first.waitFor();

		task("second", "command=/bin/echo", "arguments=two");
		// Given only -adapterName, every other setting comes from the saved file, which is then
		// rewritten with the new name.
		adapter("-adapterName", "Renamed");
		await("second.result", "state: PASSED");
		awaitFile(config, "Renamed");
	}

	@Test
	public void restartConvertsPlainConfigurationAndRegistersAgain() throws Exception {
		File config = new File(adapterDir, "Config2.ini");
		// A plain key=value file with a Base64 password; CommandLineParser tries the XML form
		// first and falls back to this form.
		write(config, "rqm.repository=" + server.getUrl(), "rqm.user=alice", "rqm.password=c2VjcmV0",
				"rqm.adapterId=old", "rqm.sleepTime=1");
		task("t", "command=/bin/echo", "arguments=converted");
		adapter();
		await("t.result", "state: PASSED");
		String saved = awaitFile(config, "{AES}");
		// The file is saved again in XML form with the password encrypted.
		assertTrue(saved.startsWith("<?xml"));
	}

	@Test
	public void commandLineTaskSendsResultWithVariablesAndProperties() throws Exception {
		// Exit code 3 is mapped to BLOCKED, and team=qa becomes a custom property of the result.
		preferences("com.ibm.rqm.commandline.exitcode.BLOCKED=3", "team=qa");
		// var.IN reaches the script as qm_IN; lines it appends to the files named by
		// qm_ExecutionVariablesFile and qm_CustomPropertiesFile come back as a variable and a
		// custom property.
		task("t", "command=/bin/sh", "var.IN=value",
				"arguments=-c \"echo out $qm_IN; echo err >&2; echo OUT=changed >> $qm_ExecutionVariablesFile;"
						+ " echo scripted=yes >> $qm_CustomPropertiesFile; exit 3\"");
		adapter(login());
		String result = await("t.result", "state: BLOCKED");
		assertTrue(result, result.contains("customProperty name=team: qa"));
		assertTrue(result, result.contains("customProperty name=scripted: yes"));
		assertTrue(result, result.contains("variable name=OUT: changed"));
		String attachments = "";
		// Standard output and error are uploaded as attachments, so their contents are joined
		// before checking.
		for (File attachment : new File(serverDir, "attachments").listFiles()) {
			attachments += read(attachment);
		}
		assertTrue(attachments, attachments.contains("out value") && attachments.contains("err"));
		String progress = await("t.progress", "progress: 100");
		// The final progress update carries the result's web id and the changed variable.
		assertTrue(progress, progress.contains("variable name=RQM_TESTCASE_RESULT_WEBID"));
		assertTrue(progress, progress.contains("variable name=OUT: changed"));
	}

	@Test
	public void mistakesEndWithTheirMessage() throws Exception {
		String[] adapter = { JAVA, "-jar", JAR.getName() };
		// Only -repository, with no saved file to fill the rest, is refused as invalid arguments.
		assertTrue(run(concat(adapter, new String[] { "-repository", server.getUrl() })).matches("(?s)1\n.*Invalid arguments.*"));
		String[] wrongPassword = login();
		wrongPassword[5] = "wrong";
		assertTrue(run(concat(adapter, wrongPassword)).matches("(?s)1\n.*Failed to log in.*"));
		// An unknown project alias fails and lists the project areas with name and alias.
		assertTrue(run(concat(adapter, login("-projectArea", "nope")))
				.matches("(?s)1\n.*\"nope\" failed.*Name: \"Default Project\"\tAlias: default.*"));
		assertTrue(run(concat(adapter, login("-configFile", tmp.newFolder().getPath())))
				.matches("(?s)1\n.*The value passed is a directory.*"));

		// Only echo may run; sh is refused both as the task's command and as the first word of a
		// command line that ends with /bin/echo.
		preferences("com.ibm.rqm.commandline.allowed_executables=echo");
		task("t", "command=/bin/sh", "arguments=-c \"touch ran\"");
		task("u", "command=/bin/sh -c \"touch ran\" /bin/echo");
		adapter(login());
		String result = await("t.result", "state: ERROR");
		assertTrue(result, result.contains("sh is not an allowed program"));
		assertTrue(await("u.result", "state: ERROR").contains("sh is not an allowed program"));
		// No ran file proves sh never started for either task.
		assertFalse(new File(adapterDir, "ran").exists());
	}
}
