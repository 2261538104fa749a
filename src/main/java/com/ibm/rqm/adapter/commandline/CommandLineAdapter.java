/*
 * Runs one external program per test and records its outcome in a CommandLineLogResult. runTest
 * checks the program name against a configured allow list, starts a TrackProgress daemon that
 * settles the optional progress file and opens the execPropertiesAreSet latch, then startProcess
 * splits the command line, writes side files whose paths reach the process as qm_ environment
 * variables, and launches it. Two StreamToFile threads copy stdout and stderr to temp files while
 * runTest waits for the exit code, which preferences map to a result state. Status changes go
 * through the synchronized setStatus, which is how stopExecution interrupts a run.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.connector.AbstractTestToolAdapter;
import com.ibm.rqm.adapter.library.data.AbstractLogEvent;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.ElementTypeEnum;
import com.ibm.rqm.adapter.library.data.ILogEvent;
import com.ibm.rqm.adapter.library.data.ILogResult;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;
import com.ibm.rqm.integration.client.clientlib.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command line test runner for RQM
 */
public class CommandLineAdapter extends AbstractTestToolAdapter {

	/**
	 * Temp files that StreamToFile fills with the process's stdout and stderr; each createOutFiles
	 * call replaces both references with new files.
	 */
	private File stdOutFile = null;
	private File stdErrFile = null;
	/**
	 * Side files whose paths startProcess hands to the process; the exec properties file comes
	 * from the monitor thread and may be null.
	 */
	private File execVariablesFile = null;
	private File custPropertiesFile = null;
	private File execPropertiesFile = null;
	/**
	 * Extra text appended after the exception message when a failed run's error is written to the
	 * stderr file.
	 */
	private String errorMessage = "";
	/**
	 * Kept so stopExecution can destroy the running child.
	 */
	private Process process = null;
	private TrackProgress trackProgress = null;
	private LogProgress logProgress = null;

	/**
	 * Run states in order; STATUS_STOPPED can be entered from any state except
	 * STATUS_EXECUTION_DONE, as setStatus enforces.
	 */
	public final static int STATUS_NOTSTARTED = 0;
	public final static int STATUS_INITIALIZED = 1;
	public final static int STATUS_EXECUTING = 2;
	public final static int STATUS_EXECUTION_DONE = 3;
	public final static int STATUS_DONE = 4;
	public final static int STATUS_STOPPED = 5;
	int status = STATUS_NOTSTARTED;
	/**
	 * Value of the executionproperties preference that asks for a fresh temp progress file instead
	 * of a fixed path.
	 */
	private final static String CREATE_EXEC_PROPERTIES = "CREATE";
	/**
	 * Opened once the monitor thread has decided on the exec properties file, so startProcess
	 * never reads it earlier; with a count of one it opens only once per adapter.
	 */
	private final CountDownLatch execPropertiesAreSet = new CountDownLatch(1);
	/**
	 * winOS must stay declared above commands: static fields initialize in textual order, and
	 * initAllowedExecutablesSet reads winOS, which would still be false otherwise.
	 */
	public static boolean winOS =  isWinOs();
	/**
	 * Allowed executable names, or null when none are configured, in which case validateExe
	 * accepts any name.
	 */
	public static final HashSet<String> commands = initAllowedExecutablesSet();
	/**
	 * A token is either a double-quoted run with no inner quotes or a run of non-space characters;
	 * for a "b c" d it yields a, "b c" and d.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"[^\"]+\"|\\S+");


	public String[] getResources(String testName) {
		return null;
	}

	/**
	 * Copies a stream into a file on its own thread, so both process pipes are drained at the same
	 * time while runTest waits.
	 */
	public static class StreamToFile extends Thread {
		private InputStream stream;

		private File file;
		public StreamToFile(InputStream stream, File file) {
			this.stream = stream;
			this.file = file;
		}
		public void run() {
			// Reads in 4 KB chunks until read returns -1; the file is overwritten, not appended,
			// and an IOException is only printed, ending the copy.
			int amount = 0;
			byte b[] = new byte[1024*4];
			try (BufferedInputStream bis = new BufferedInputStream(stream);
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				while ((amount = bis.read(b)) >= 0) {
					out.write(b, 0, amount);
				}

				bis.close();
				out.close();
				stream.close();
			} catch ( IOException ioe) {
				ioe.printStackTrace();
			}

		}
	}


	public void setErrorMessage(String mesg) {
		this.errorMessage = mesg;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}


	/**
	 * Runs with no execution variables and with executable validation on.
	 */
	public void runTest(final String[] args) {
		runTest(args, null, false);
	}

	/**
	 * args[0] is the program and args[1] an optional argument string appended after a space;
	 * logResult must be a CommandLineLogResult, and runningJUnit skips the allow-list check.
	 */
	public void runTest(final String[] args, final Properties executionVariables, final boolean runningJUnit) {
		setStatus(STATUS_NOTSTARTED);
		StringBuffer commandLine = new StringBuffer();
		// On Windows the program path is quoted so ARGUMENT keeps a path with spaces as one token:
		// C:\Program Files\t.bat with args[1] -x 1 gives three tokens, the first being the full
		// path.
		if ( '\\' == File.separatorChar) {
			commandLine.append("\"");
			commandLine.append(args[0]);
            commandLine.append("\"");
		} else {
			commandLine.append(args[0]);
		}
		if (args[1] != null) {
			commandLine.append(" ");
			commandLine.append(args[1]);
		}

		try {
			if (!runningJUnit) {
				// the program started is the first argument of the command line, as startProcess splits it
				Matcher exe = ARGUMENT.matcher(commandLine);
				// Only the file name part is checked, so /opt/x/run.sh is validated as run.sh; an
				// empty command line yields an empty name.
				File exeFile = new File(exe.find() ? Util.strip(exe.group(), "\"'") : "");
				validateExe(exeFile.getName());
			}
			List<AbstractLogEvent> logEvents = new ArrayList<AbstractLogEvent>();
			// A new monitor per run; it must start before startProcess, which blocks in
			// getExecPropertiesFile until the monitor thread has set that file.
			this.trackProgress = new TrackProgress();
			AbstractLogEvent event = new CLALogEvent();
			setStatus(STATUS_INITIALIZED);
			// Stays ERROR unless the process finishes and its exit code is mapped.
			ResultStateEnum result = ResultStateEnum.ERROR;
			try {
				trackProgress.start();
				this.createOutFiles();
				event.starttime = System.currentTimeMillis();
				process = startProcess(commandLine.toString(), executionVariables);
				trackProgress.setProcess(process);
				StreamToFile outFd = new StreamToFile(process.getInputStream(), this.stdOutFile);
				outFd.start();
				StreamToFile errFd = new StreamToFile(process.getErrorStream(), this.stdErrFile);
				errFd.start();
				setStatus(STATUS_EXECUTING);
				// When stopExecution destroys the process, waitFor returns and the following
				// setStatus throws, because the status is STOPPED.
				int exitValue = process.waitFor();
				setStatus(STATUS_EXECUTION_DONE);
				// Waits at most 3 s per copy thread for the remaining output to reach the files.
				outFd.join(3*1000);
				errFd.join(3*1000);				
				trackProgress.stop();
				System.out.println("ExitCode: " + exitValue);
				// Preferences map the exit code to a result state; a null mapping is reported as
				// UNKNOWN.
				result = CommandLinePreferences.prefs().getExitCode(exitValue);
				((CommandLineLogResult)this.logResult).setStatus(result != null ? result : ResultStateEnum.UNKNOWN);
				((CommandLineLogResult)this.logResult).setCustomProperties(this.getCustomProperties());
				((CommandLineLogResult)this.logResult).setExecutionVariables(executionVariables);
			} catch (Exception e) {
				// A stop is rethrown to the outer handler, which marks the run ERROR without
				// writing the message to the stderr file.
				if (status == STATUS_STOPPED) {
					throw e;
				}
				Logger.Log.error(e.getMessage(), e);
				((CommandLineLogResult)this.logResult).setStatus(result);
				((CommandLineLogResult)this.logResult).setNotes(e.getMessage());
				// Overwrites the stderr file with the exception message followed by errorMessage,
				// where a null message becomes the text null; join waits for the copy to finish.
				ByteArrayInputStream errStream = new ByteArrayInputStream((e.getMessage() + this.getErrorMessage()).getBytes("UTF-8"));
				StreamToFile errFd = new StreamToFile(errStream, this.stdErrFile);
				errFd.start();
				errFd.join();
			}finally{
				// Stops the monitor on every path; stop does nothing if the thread already ended.
				trackProgress.stop();
			}
			// The event spans from just before process start to now and carries the raw result,
			// which is null when the exit code has no mapping.
			event.resultState = result;
			event.type = ElementTypeEnum.REPORTING;
			event.endtime = System.currentTimeMillis();
			logEvents.add(event);
			((CommandLineLogResult)logResult).setLogEvents(logEvents.toArray(new ILogEvent[0]));

		} catch (Exception e) {
			Logger.Log.error(e.getMessage(), e);
			((CommandLineLogResult)this.logResult).setNotes(e.getMessage());
			((CommandLineLogResult)this.logResult).setStatus(ResultStateEnum.ERROR);
		}


	}

	/**
	 * Each call creates two new QMAdapter temp files; the earlier ones are not deleted here.
	 */
	public void createOutFiles() throws IOException {
		this.stdOutFile = File.createTempFile("QMAdapter", ".out");
		this.stdErrFile = File.createTempFile("QMAdapter", ".err");
	}

	/**
	 * Deletes the stdout and stderr files only; the vars, props and attachments files are left in
	 * place.
	 */
	public void cleanupOutFiles() {
		if(this.stdOutFile != null){
			this.stdOutFile.delete();
		}
		if(this.stdErrFile != null){
			this.stdErrFile.delete();
		}		
	}

	public void setLogResult(ILogResult logResult) {
		this.logResult = logResult;
	}
	
	public void setLogProgress(LogProgress logProgress) {
		this.logProgress = logProgress;
	}

	public File getStdOutFile() {
		return this.stdOutFile;
	}

	public File getStdErrFile() {
		return this.stdErrFile;
	}

	/**
	 * Writes the message as UTF-8, falling back to the platform default, into the stderr file,
	 * creating out files if none exist yet, and attaches the file only when it is not empty.
	 * Returns true even if attaching fails with an IOException, and false on any other failure,
	 * such as in createOutFiles or the join.
	 */
	public boolean uploadError(String errorMessage, ILogResult logResult) {
		ByteArrayInputStream bais = null;
		try {
			byte[] messageBytes;
			try {
				messageBytes = errorMessage.getBytes("UTF-8");
			} 
			catch (UnsupportedEncodingException e) {
				messageBytes = errorMessage.getBytes();
			}
			bais = new ByteArrayInputStream(messageBytes);
			File stdErrFile = getStdErrFile();
			if(stdErrFile == null) {
				createOutFiles();
				stdErrFile = getStdErrFile();
			}
			StreamToFile stdErrorThread = new StreamToFile(bais, stdErrFile);
			stdErrorThread.start();
			stdErrorThread.join();	
			try {
				if(stdErrFile != null) {
					if(stdErrFile.getCanonicalFile().length() != 0)
						logResult.addAttachment(stdErrFile.getCanonicalFile(), "text/plain");
				}
			} 
			catch (IOException e) {
				Logger.Log.error(e.getMessage(), e);
			}
			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Splits the command line with ARGUMENT, then gives the process its side files through qm_
	 * environment variables and one extra trailing argument.
	 */
	private Process startProcess(String commandline, Properties vars) throws IOException {
		ArrayList<String> cmd = new ArrayList<String>();
		Matcher m = ARGUMENT.matcher(commandline);
		while (m.find()) {
			cmd.add(Util.strip(m.group(), "\"'"));
		}
		ProcessBuilder pb =  new ProcessBuilder(cmd);
		Map<String, String> env = pb.environment();
		/*
		 * Execution variable creation
		 * ExecutionVariable file is always created, even  if there are no variables present ( empty )
		 */
		setExecVariablesFile(File.createTempFile("QMAdapter", ".vars"));
		String execVarsPath = getExecVariablesFile().getPath();
	 	env.put("qm_ExecutionVariablesFile", execVarsPath);
		if (vars != null) {
			try (OutputStream varsOut = new FileOutputStream(execVarsPath)) {
				vars.store(varsOut, "Execution Variables");
			}
			Enumeration<Object> keys = vars.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = vars.getProperty(key);
				// Each variable is also exported as qm_ plus its cleaned name, so build.id becomes
				// qm_build_id.
				env.put("qm_"+cleanPropertyName(key), value);
			}
		}
		
		/*
		 * Custom property creation
		 * CustomPropertiesFile is always created, even  if there are no properties present ( empty )
		 */
		setCustPropertiesFile(File.createTempFile("QMAdapter", ".props"));
		String custPropertiesPath = getCustPropertiesFile().getPath();
		env.put("qm_CustomPropertiesFile", custPropertiesPath);
		
		/*
		 * getting the execution properties file from the monitor thread
		 */
		File execPropFile = getExecPropertiesFile();
		if (execPropFile != null) { 
			env.put("qm_ExecutionPropertiesFile", execPropFile.getPath());
		} else {
			Logger.Log.debug("qm_ExecutionPropertiesFile not found, continuing without support for Execution variables transfer");
		}
		
		/*
		 * updating the list of properties to allow the addition of the attachments environment properties
		 */
		File f = null;
		// A configured path that is a directory is replaced by a temp file, an existing file is
		// emptied by delete and create, and a missing one is created; with no setting a temp file
		// is used.
		String attachmentsPath = CommandLinePreferences.prefs().getProperty(
				"com.ibm.rqm.adapter.resultAttachmentsFile", "");

		if (attachmentsPath != null && attachmentsPath.length() > 0) {
			f = new File(attachmentsPath);
			if (f.exists()) {
				if (f.isDirectory()) {
					f = File.createTempFile("QMAdapter", ".attach");
					Logger.Log.error(attachmentsPath
							+ " is a directory, using attachments file "
							+ f.getCanonicalPath());
				} else {
					f.delete();
					f.createNewFile();
				}
			} else {
				f.createNewFile();
			}
		} else {
			f = File.createTempFile("QMAdapter", ".attach");
		}
		// Get the canonical representation, in case it was specified as a relative path.
		attachmentsPath = f.getCanonicalPath();

		// Overwrites the file with a single hint line telling scripts to double backslashes in
		// paths.
		String comment = "# Be sure to escape any backslash characters in pathnames.  For example, MyAttachedFile=c:\\\\tmp\\\\log.txt\n";
		FileOutputStream fos = new FileOutputStream(attachmentsPath);
		fos.write(comment.getBytes("UTF-8"));
		fos.close();
		
		/*
		 * the attachments file location is also passed on the command line below
		 */
		env.put("qm_AttachmentsFile", attachmentsPath);
		
		/*
		 * First taking the command array from the ProcessBuilder 
		 */
		List<String> commands = pb.command();

		// pb.command() is the builder's own list, so this adds a last argument to the launched
		// command; this local commands shadows the static allow-list set, which stays untouched.
		commands.add("com.ibm.rqm.adapter.resultAttachmentsFile=" + attachmentsPath);

		// Also set as a JVM-wide system property, so it holds the path of the latest run for all
		// code in this JVM.
		System.setProperty("com.ibm.rqm.adapter.resultAttachmentsFile", attachmentsPath);

		return pb.start();
	}


	/**
	 * Replaces each character not allowed in a Java identifier with an underscore, so run-id.2
	 * becomes run_id_2.
	 */
	private String cleanPropertyName(String name){
		char[] chars = name.toCharArray();
		int length = chars != null ? chars.length : 0;
		for(int i = 0; i < length; ++i){
			if( !Character.isJavaIdentifierPart(chars[i])){
				chars[i] = '_';
			}
		}
		return new String(chars);
	}
	
	/**
	 * Merges, with later sources overriding earlier keys: non-RQM preferences, then os. and user.
	 * system properties if the systemproperties preference is true, then what the script wrote to
	 * the custom properties file, which is read once and deleted.
	 */
	private CustomProperty[] getCustomProperties() {
		Map<String, String> props = CommandLinePreferences.prefs().getNonRqmProperties();
		if ( CommandLinePreferences.prefs().getBooleanProperty("com.ibm.rqm.commandline.systemproperties", false) ){
			Properties systemProps = System.getProperties();
			Enumeration<Object> keys = systemProps.keys();
			while(keys.hasMoreElements()){
				String key = (String) keys.nextElement();
				if ( key.startsWith("os.") || key.startsWith("user.") ){
					props.put(key, systemProps.getProperty(key));
				}
			}
		}
		/*
		 * Read in the custom properties written by this script run, if there's any
		 */
		try{
			// A missing or unreadable file leaves props as collected so far.
			FileInputStream scriptCustPropertyFile = new FileInputStream(getCustPropertiesFile());
			Properties scriptProperties = new Properties();
			scriptProperties.load(scriptCustPropertyFile);
			scriptCustPropertyFile.close();
			getCustPropertiesFile().delete();
			Enumeration<Object> keys = scriptProperties.keys();
			while(keys.hasMoreElements()){
				String key = (String) keys.nextElement();
				props.put(key, scriptProperties.getProperty(key));
			}						
		}catch(IOException e){
			// todo report that the custom properties file does not exist.
		}
		// Each entry becomes a CustomProperty in the rqmprop namespace, in the map's key iteration
		// order.
		CustomProperty[] result = new CustomProperty[props.size()];
		Set<String> keys = props.keySet();
		Iterator<String> iter = keys.iterator();
		int index = 0;
		while ( iter.hasNext() ){
			String key = iter.next();
			CustomProperty prop = new CustomProperty();
			prop.setPropertyName(key);
			String value = props.get(key);
			value.replaceAll("<", "&lt;");
			value.replaceAll(">", "&gt;");
			prop.setPropertyValue(value);
			prop.setNameSpaceWithPrefix("rqmprop", "http://jazz.net/xmlns/alm/rqm/common");
			result[index++] = prop;
		}
		return result;
	}

		
	/**
	 * Marks the run stopped before destroying the process so the waiting runTest treats the wakeup
	 * as a stop; once the status is EXECUTION_DONE it stays so, though the process is still
	 * destroyed.
	 */
	public void stopExecution() {
		setStatus(STATUS_STOPPED);
		if ( process != null ){
			process.destroy();
		}
		if ( trackProgress != null ){
			trackProgress.stop();
		}
	}
	/**
	 * Returns the resulting status. EXECUTION_DONE is final and returned unchanged for any
	 * request; STOPPED is accepted from any other state; after STOPPED any other transition throws
	 * ExecutionStoppedException, so runTest on a stopped adapter throws from its first line.
	 */
	public synchronized int setStatus(int newStatus) {
		// if we are in the middle of reporting stopped status will not be miss out
		if (status == STATUS_EXECUTION_DONE) return status;
		
		if(newStatus == STATUS_STOPPED) {
			status = newStatus;
			return status;
		}
		
		if(status == STATUS_STOPPED){
			throw new ExecutionStoppedException();
		}
		
		status = newStatus;
		return newStatus;
	}

	/**
	 * Owns the monitor thread: creates the progress file, releases the latch, and polls the file
	 * to report progress.
	 */
	private class TrackProgress {
		Thread thread = null;
		boolean running = false;
		Process process = null;
		
		/**
		 * Starts a daemon thread only if none is running and returns the current thread; running
		 * is cleared when monitorExecution returns.
		 */
		public synchronized Thread start() {
			if ( !running ){
				running = true;
				thread =  new Thread (
						new Runnable () {
							public void run() {
								monitorExecution();
								running = false;
							}
						}
				);
				thread.setDaemon(true);
				thread.setName("CommandLineAdapter.TrackProgress");
				thread.start();
			}
			return thread;
		}
		
		/**
		 * Clears running and interrupts the sleep so the poll loop exits at its next check.
		 */
		public synchronized void stop() {
			if ( running ){
				running = false;
				thread.interrupt();
			}
		}
		public void setProcess(Process process) {
			this.process = process;
		}
		private void monitorExecution() {
			// An empty setting means no progress file, CREATE means a temp file, and any other
			// value is a path whose old file is deleted and recreated empty.
			String monitorProperties = CommandLinePreferences.prefs()
					.getProperty("com.ibm.rqm.commandline.executionproperties", "");
			File monitor = null;
			try{
				if ( monitorProperties != null && monitorProperties.length() > 0 ){ 
					if(CREATE_EXEC_PROPERTIES.equals(monitorProperties)){	
						monitor = File.createTempFile("QMAdapter", ".execprop");
					}else{	
						monitor = new File(monitorProperties);
						if(monitor.exists()){
							monitor.delete();
						}
						monitor.createNewFile();
					}
				}
			}catch( IOException ioexc){
				System.out.println("Monitor thread failed to create monitor file: [" + monitorProperties +"], " + ioexc.getLocalizedMessage());
				monitor = null;
			}
			
			// Reached with null after a create failure too, so the latch opens and startProcess is
			// released.
			setExecPropertiesFile(monitor);
			if(null != logProgress){
				if ( monitor != null ){
					System.out.println("Monitor Progress: [" + monitor.getPath() + "]");
					// since starts at -1 so the first poll reads the file; later polls read it
					// only when lastModified has changed.
					long since = -1;
					while (running){
						try{
							// Polls every 5 s until stop clears running; the file is read only
							// once the process has been set and while the file exists.
							Thread.sleep(5000);
							if (process != null && monitor.exists() ){
								if ( since != monitor.lastModified() ){
									Properties props = new Properties();
									try{
										FileInputStream stream = new FileInputStream(monitor);
										props.load(stream);
										stream.close();
										String comment = "<progress must be in 0..99>";
										// For progress=42 and comment=build, logProgress gets 42
										// and build; values outside 0..99, such as 150, are only
										// printed with the range hint as comment.
										int progress = parseInt(props.getProperty("progress", "0"));
										if ( progress >= 0 && progress <= 99 ){
											comment = props.getProperty("comment", "");
											logProgress.logProgress(progress, comment, null );
										}
										System.out.println("Progress: " + progress + ": " + comment);
									}catch ( IOException ioexc ){
										System.out.println(ioexc.toString());
									}
									// Updated even after a read error, so a broken file is read
									// again only after it changes.
									since = monitor.lastModified();
								}
								
							}
						}catch(InterruptedException intexc){
							// An interrupt from stop ends the loop; one while still running is
							// printed and polling continues.
							if ( running ){
								System.out.println("Monitor thread interrupted");
							}
						}
					}
				}
			}
		}
		/**
		 * A null process counts as alive; otherwise exitValue throws IllegalThreadStateException
		 * while the process still runs.
		 */
		private boolean isProcessAlive(Process process) {
			if ( process == null ){
				return true;
			}
			boolean result = false;
			try{
				process.exitValue();
			}catch(IllegalThreadStateException e){
				result = true;
			}
			return result;
		}
		/**
		 * Trims before parsing; null or an unparsable value gives 0, so " 7 " gives 7 and abc
		 * gives 0.
		 */
		private int parseInt(String number){
			int result = 0;
			try{
				result = number != null ? Integer.parseInt(number.trim()) : 0;
			}catch ( NumberFormatException ex){
				// do nothing
			}
			return result;
		}
		
	}

	/**
	 * initializes a HashSet with the executables specified in commandline.properties
	 * this is ESSENTIAL to ensure arbitrary commands are not run via the adapter
	 *
	 */
	public static HashSet<String> initAllowedExecutablesSet()
	{
		// Runs once, when the class initializes the static commands field.
		String allowedExecutables = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.allowed_executables", "");
		if ((allowedExecutables == null) || (allowedExecutables.length() == 0))
		{
			// null rather than an empty set, which validateExe reads as no restriction.
			return null;
		}

		// Read each allowed executable name into a set
		StringTokenizer st = new StringTokenizer(allowedExecutables, ",");
		// Splits on commas and trims each name, lowercasing on Windows, so Run.BAT, test.sh
		// becomes run.bat and test.sh there.
		HashSet<String> hs = new HashSet<String>();
		while(st.hasMoreTokens())
		{
			if(winOS)
				hs.add( st.nextToken().trim().toLowerCase() ); // make lowercase if on Windows (windows treats upper and lower case the same)
			else
				hs.add( st.nextToken().trim() );
		}
		return hs;
	}
	//determine whether we're on windows or not.  need to know this for executable comparison
	public static boolean isWinOs() {
		// Any separator other than / counts as Windows.
		if ('/' == File.separatorChar) {
			return false;
		}
		return true;
	}


	//check if the executable given in the TMS command is allowed
	private void validateExe(String command) throws Exception
	{
		// Lowercases on Windows to match how the set was built; a null set accepts every name,
		// otherwise an unlisted name aborts the run, which runTest records as ERROR.
		if(winOS)
			command = command.toLowerCase(); // make lowercase if on Windows (windows treats upper and lower case the same)
		if(commands != null && !commands.contains(command))
		{
			throw new Exception(command + " is not an allowed program specified in " + 
					"commandline.properties");
		}
	}

	public File getExecVariablesFile() {
		return execVariablesFile;
	}

	public void setExecVariablesFile(File execVariablesFile) {
		this.execVariablesFile = execVariablesFile;
	}

	public File getCustPropertiesFile() {
		return custPropertiesFile;
	}

	public void setCustPropertiesFile(File custPropertiesFile) {
		this.custPropertiesFile = custPropertiesFile;
	}

	/**
	 * Waits for the monitor thread's setExecPropertiesFile; an interrupt ends the wait early and
	 * returns whatever is set, possibly null.
	 */
	public File getExecPropertiesFile() {
		try{
			execPropertiesAreSet.await();
		}catch( InterruptedException e){
			// do nothing
		}
		return execPropertiesFile;
	}

	/**
	 * Counting down a latch already at zero has no effect, so only the first call releases
	 * waiters; the field is still updated each time.
	 */
	public void setExecPropertiesFile(File execPropertiesFile) {
		this.execPropertiesFile = execPropertiesFile;
		this.execPropertiesAreSet.countDown();
	}
}
