/*
 * End-to-end tests of task handling: scripts downloaded from the server's shared resources, files
 * listed in the attachments file, progress written by a script, cancelling a running task, and
 * imports that send script names. Each test writes task files and preferences, starts one adapter,
 * then waits on the result, progress or import files the server records.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Jobs 4 to 8: shared-resource scripts, the attachments file, the progress file, cancel and import.
 */
public class TaskIT extends EndToEnd {

	@Test
	public void sharedResourceScriptIsDownloadedAndRun() throws Exception {
		write(new File(serverDir, "resources/hello.sh"), "#!/bin/sh", "echo shared ran with $1");
		// Not managed by the adapter: the resource is downloaded to the command's path,
		// scripts/hello.sh, and run with ARG.
		task("shared", "managedbyadapter=false", "command=scripts/hello.sh", "arguments=ARG", "resource=hello.sh");
		// The resource is not on the server, so the result is ERROR with an .err attachment and
		// the last progress update reports response code 500.
		task("missing", "managedbyadapter=false", "command=missing.sh", "resource=missing.sh");
		// The script is found by its relative path, with an empty resource.
		task("path", "managedbyadapter=false", "relativepath=scripts/hello.sh", "arguments=ARG", "resource=");
		// Neither a resource nor a relative path is given, so the task ends in ERROR.
		task("unlinked", "managedbyadapter=false", "command=hello.sh");
		adapter(login());
		await("shared.result", "state: PASSED");
		assertTrue(read(attachment(".out")).startsWith("shared ran with ARG"));
		String result = await("missing.result", "state: ERROR");
		assertTrue(result, result.contains(".err"));
		assertTrue(read(attachment(".err")).contains("Shared resource download failed"));
		assertTrue(await("missing.progress", "progress: 100").endsWith("progress: 100\nresponseCode: 500\n\n"));
		await("path.result", "state: PASSED");
		await("unlinked.result", "state: ERROR");
	}

	@Test
	public void filesListedInAttachmentsFileAreAttached() throws Exception {
		File fixed = new File(tmp.getRoot(), "fixed.attach");
		// The script lists a 6-byte and a 500-byte file; only the one under the 100 limit is
		// uploaded, while the fixed attachments file still keeps both entries.
		preferences("com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize=100",
				"com.ibm.rqm.adapter.resultAttachmentsFile=" + fixed);
		task("t", "command=/bin/sh", "arguments=-c \"echo small > small.txt; head -c 500 /dev/zero > big.bin;"
				+ " echo small=$PWD/small.txt >> $qm_AttachmentsFile; echo big=$PWD/big.bin >> $qm_AttachmentsFile\"");
		adapter(login());
		String result = await("t.result", "state: PASSED");
		assertEquals("small\n", read(attachment("_small")));
		assertFalse(result, result.contains("_big"));
		assertTrue(read(fixed).contains("big="));
	}

	@Test
	public void progressWrittenByScriptReachesServer() throws Exception {
		// CREATE lets the script write progress: 40 with its comment reaches the server as a
		// Status custom property, while the later 150, over 100, never sends "too far".
		preferences("com.ibm.rqm.commandline.executionproperties=CREATE");
		task("t", "command=/bin/sh", "arguments=-c \"printf 'progress=40\\ncomment=halfway\\n' > $qm_ExecutionPropertiesFile;"
				+ " sleep 6; printf 'progress=150\\ncomment=too far\\n' > $qm_ExecutionPropertiesFile; sleep 6\"");
		adapter(login());
		await("t.result", "state: PASSED");
		String progress = await("t.progress", "progress: 100");
		assertTrue(progress, progress.contains("progress: 40\nresponseCode: 200\ncustomProperty name=Status: halfway"));
		assertFalse(progress, progress.contains("too far"));
	}

	@Test
	public void cancelStopsRunningTask() throws Exception {
		// The 60-second sleep must be cut short by the cancel, and the next task still runs; the
		// 30-second bound shows the adapter did not wait for the sleep.
		task("long", "command=/bin/sh", "arguments=-c \"sleep 60\"");
		task("next", "command=/bin/echo", "arguments=next");
		long started = System.currentTimeMillis();
		adapter(login());
		await("long.progress", "progress: 50");
		write(new File(serverDir, "tasks/long.cancel"));
		assertTrue(await("long.result", "state: ERROR").contains("notes: Execution Stopped"));
		await("next.result", "state: PASSED");
		assertTrue(System.currentTimeMillis() - started < 30000);
	}

	@Test
	public void importSendsScriptNames() throws Exception {
		// Folder import lists the top-level a.sh and b.sh but not sub/c.sh; a file path sends just
		// that file, and a missing path sends no script.
		File scripts = tmp.newFolder("scripts");
		write(new File(scripts, "a.sh"));
		write(new File(scripts, "b.sh"));
		write(new File(scripts, "sub/c.sh"));
		task("folder", "kind=import", "scriptPath=" + scripts);
		task("file", "kind=import", "scriptPath=" + new File(scripts, "a.sh"));
		task("none", "kind=import", "scriptPath=" + new File(scripts, "none"));
		adapter(login());
		String folder = await("folder.import", "script: b.sh");
		assertTrue(folder, folder.contains("scriptPath: " + scripts + "\nscript: a.sh\n") && !folder.contains("c.sh"));
		String file = await("file.import", "script: a.sh");
		assertFalse(file, file.contains("b.sh"));
		assertFalse(await("none.import", "").contains("script"));
	}

	/** @return the stand-in's attachment whose name holds part */
	private File attachment(String part) {
		// Returns the first attachment whose name holds part, and fails the test when none does.
		for (File file : new File(serverDir, "attachments").listFiles()) {
			if (file.getName().contains(part)) {
				return file;
			}
		}
		throw new AssertionError("no attachment " + part);
	}
}
