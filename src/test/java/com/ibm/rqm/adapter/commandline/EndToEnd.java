/*
 * Base of the end-to-end tests, run as JUnit rules around each test. Before each test it makes a
 * temporary server folder and adapter folder, links the adapter jar into the adapter folder and
 * starts an RQMServerStandIn that works from the server folder. Tests write task files into the
 * server folder and preferences into the adapter folder, launch the jar as its own JVM, then poll
 * the server's result files. After each test, every launched process is killed and then the server
 * is stopped.
 */
package com.ibm.rqm.adapter.commandline;

import static org.junit.Assert.fail;

import com.ibm.rqm.standin.RQMServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the RQM server stand-in, and the adapter's jar from a folder of its own, as its users do.
 */
public abstract class EndToEnd {
	/**
	 * The build must set the adapter.jar system property; without it new File(null) throws, and
	 * the class fails to load.
	 */
	static final File JAR = new File(System.getProperty("adapter.jar"));
	/**
	 * Launched JVMs use the same Java installation that runs the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected RQMServerStandIn server;
	protected File serverDir;
	protected File adapterDir;
	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void startServer() throws IOException {
		serverDir = tmp.newFolder("server");
		adapterDir = tmp.newFolder("adapter");
		// The link lets the jar run with adapterDir as its working folder, so relative files such
		// as Config2.ini and commandline.properties are read and written there; the file system
		// must support symbolic links.
		Files.createSymbolicLink(new File(adapterDir, JAR.getName()).toPath(), JAR.toPath());
		server = new RQMServerStandIn(0, "alice", "secret", serverDir,
				Collections.singletonMap("default", "Default Project"));
	}

	@After
	public void stop() {
		// Processes are destroyed before the server stops, so no adapter outlives its test.
		for (Process process : processes) {
			process.destroyForcibly();
		}
		server.stop();
	}

	/** @return the arguments of a first start, followed by more */
	protected String[] login(String... more) {
		// CommandLineParser reads arguments as option/value pairs, so more must also come in
		// pairs; login() alone gives 10 entries with the password value at index 5, and
		// login("-projectArea", "nope") gives 12.
		List<String> args = new ArrayList<String>(Arrays.asList("-repository", server.getUrl(), "-user", "alice",
				"-password", "secret", "-adapter", "a1", "-sleepTime", "1"));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[0]);
	}

	/** Starts the program, from the adapter's folder; its output goes to output. */
	protected Process start(File output, String... command) throws IOException {
		// Error output is merged into the output file, so one assertion can match messages from
		// either stream.
		Process process = new ProcessBuilder(command).directory(adapterDir).redirectErrorStream(true)
				.redirectOutput(output).start();
		processes.add(process);
		return process;
	}

	/** Starts the adapter: java -jar with these arguments. */
	protected Process adapter(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-jar", JAR.getName()));
		command.addAll(Arrays.asList(args));
		// Each adapter gets a fresh output file, which no test reads back.
		return start(tmp.newFile(), command.toArray(new String[0]));
	}

	/** Runs the command until it exits. @return its exit code, then its output */
	protected String run(String... command) throws Exception {
		File output = tmp.newFile();
		Process process = start(output, command);
		// On timeout fail throws, so exitValue is only reached once the process has ended; a
		// refused start yields text like "1\nInvalid arguments...", which tests match with
		// "(?s)1\n.*".
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			fail("still running: " + Arrays.asList(command));
		}
		return process.exitValue() + "\n" + read(output);
	}

	/**
	 * Example: {"java", "-jar"} and {"-user", "x"} give {"java", "-jar", "-user", "x"}.
	 */
	static String[] concat(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	protected void task(String id, String... lines) throws IOException {
		// The server reads each task from tasks/<id>.task, one key=value per line.
		write(new File(serverDir, "tasks/" + id + ".task"), lines);
	}

	protected void preferences(String... lines) throws IOException {
		write(new File(adapterDir, "commandline.properties"), lines);
	}

	/** @return the file of the stand-in's results folder once it holds the text */
	protected String await(String name, String text) throws Exception {
		return awaitFile(new File(serverDir, "results/" + name), text);
	}

	protected static String awaitFile(File file, String text) throws Exception {
		// Polls every 100 ms up to 600 times, about 60 seconds; a file that does not exist yet
		// reads as empty text.
		for (int i = 0; i < 600; i++) {
			String content = file.exists() ? read(file) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail(file + " never held " + text);
		return null;
	}

	static void write(File file, String... lines) throws IOException {
		// Parent folders such as tasks/ are created on demand; with no lines the file is written
		// empty, which is how .cancel files are made.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
