/*
 * Runs one test-execution task on its own thread. It reads the command, path and argument fields
 * from the task element. It may download a shared script into a fresh temp directory. It then
 * launches the script through a CommandLineAdapter, either directly or wrapped in a JUnitLauncher
 * java process. Progress goes to the server through a LogProgress bound to the task URL, and the
 * outcome is gathered in a CommandLineLogResult that the requester posts as a result. Execution
 * variables changed by the run are read back from a file and sent with the final progress update,
 * and the owning processor is told to drop this thread when run exits.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.abdera.model.Element;

/**
 * One instance serves exactly one task element; all state lives in fields set by the constructor
 * or created in run, so an instance is not meant to be started twice.
 */
public class MultiThreadCommandLineExecutionThread extends Thread {
	
	/**
	 * Created fresh in run and set to null in the finally block, so the getter returns null before
	 * run starts and after it ends.
	 */
	private CommandLineAdapter toolAdapter;
	private CommandLineLogResult logResult;
	private String url;
	private NewRequester requester;
	private Element element;
	private MultiThreadQMCommandLineProcessor processor;
	/**
	 * Read from the element's dc:identifier in the constructor; used in debug logs and passed to
	 * the launched process as TASK_IDENTIFIER.
	 */
	private String taskId = "";
 
	/**
	 * Marker looked for in the resource link; only the text after it is URL-encoded for the
	 * download and shown as the resource name in progress messages.
	 */
	private final String RESOURCE_URN="resourceURN=";
	private final String INVALID_RESOURCE_PATH_ERROR="Invalid or Incorrect Resource Path";
	
	public MultiThreadCommandLineExecutionThread(String url, Element element, NewRequester requester, MultiThreadQMCommandLineProcessor processor) {
		this.url = url;
		this.element = element;
		this.requester = requester;
		this.processor = processor;
		taskId = requester.getValue("dc:identifier", element);
	}

	/**
	 * Order matters: fields are fetched and the resource downloaded, then the test runs, outputs
	 * are attached, the result is posted, and the final progress carries the execution variables.
	 * Failures before the result is posted still produce an ERROR result, either inline or through
	 * the outer catch.
	 */
	public void run() {
		try{
			if(Logger.Log.isDebugEnabled()) {
				Logger.Log.debug("Entering run.... thread id " + getId()  + "[" + getName() + "]"+ " taskId:"+ taskId);
			}	
			
			// Clears the processor's busy flag on entry; the finally block clears it again on
			// exit.
			processor.setBusy(false);
			
			toolAdapter = new CommandLineAdapter();
			logResult = new CommandLineLogResult();
			toolAdapter.setLogResult(logResult);

			String command = null;
			String relativepath = null;
			String fullpath = null;
			File tempFile = null;
			File parentDirectory = null;
			boolean success = true;
			// JUnit/Selenium mode is chosen only by the exact adapter type string; every other
			// type runs the command directly.
			boolean isJUnitSelenium = requester.getAdapter().getType().equals("com.ibm.rqm.adapter.selenium");
			File junitReportFile=null;
			File junitScreenshotDir=null;
			LogProgress progress = new LogProgress(url,requester);
			toolAdapter.setLogProgress(progress);
			boolean executionMonitor = false;
			// A non-empty execution-properties preference turns on execution monitoring, which
			// suppresses the fixed intermediate progress steps below.
			String monitorProperties = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.executionproperties", "");
			if(monitorProperties!=null && !monitorProperties.equals("")) {
				executionMonitor = true;
			}
			try{

				/*Logging Progress and storing result - Started*/
				progress.logProgress(0,"Starting ...",null);
				String args = requester.getValue("qmtask:arguments", element);
				String manage = requester.getValue("qmtask:managedbyadapter",element);
				command = requester.getValue("qmtask:command", element);
				fullpath = requester.getValue("qmtask:fullpath", element);
				relativepath =  requester.getValue("qmtask:relativepath", element);
				// The literal text "null" is treated like a missing or empty value, so later code
				// only has to test for Java null.
				if(command == null || "".equals(command) || "null".equals(command)) command = null;
				if(fullpath == null || "".equals(fullpath) || "null".equals(fullpath)) fullpath = null;
				if(relativepath == null || "".equals(relativepath) || "null".equals(relativepath)) relativepath = null;
				
				// Only a managedbyadapter value of exactly "false" triggers the download path; a
				// missing value or any other value runs the local path below.
				if(manage != null && "false".equals(manage)) {
					String tempName = command;

					// The file name comes from the first non-null of command, relativepath and
					// fullpath, in that order.
					if(tempName == null){
						tempName = relativepath;

					}if(tempName == null) {
						tempName = fullpath;
						
						
					}
					String[] parts = null;
					if(tempName != null)
					 parts = tempName.split("[\\\\/:]");
					// The error path posts an ERROR result whose start and end times are equal,
					// sends final progress with code 500, and returns; the outer finally still
					// runs.
					if(parts== null ||parts.length==0){		
						Logger.Log.error(INVALID_RESOURCE_PATH_ERROR);
						progress.logProgress(5,"Unable to get file Path."+INVALID_RESOURCE_PATH_ERROR,null);
						toolAdapter.setErrorMessage(INVALID_RESOURCE_PATH_ERROR);
						toolAdapter.uploadError(INVALID_RESOURCE_PATH_ERROR, logResult);
						logResult.setStatus(ResultStateEnum.ERROR);
						logResult.setStartTime(System.currentTimeMillis());
						logResult.setEndTime(System.currentTimeMillis());
						requester.createResult(null, element, logResult);
						progress.logProgress(100, 500);
						return;
					}
					
					tempName = parts[parts.length-1];
					
					String resourceUrl = requester.getLinkHref("qm:resource", element);
					if (resourceUrl != null) {
						// A link with a single "=" at its very end splits into one piece, e.g.
						// "x?resourceURN=" gives ["x?resourceURN"]. In that case the raw command
						// or path is appended to form the full resource reference.
						String resParts[] = resourceUrl.split("=");
						if (resParts.length == 1 && resourceUrl.endsWith("=")) {
							resourceUrl = resourceUrl.concat(command != null ? command : relativepath != null ? relativepath : fullpath);
						}
					}
					FileOutputStream os = null;
					// Cleared so that command holds the downloaded file's absolute path only when
					// the download succeeds.
					command = null;
					int indexOfUrn = resourceUrl.indexOf(RESOURCE_URN);
					String resource = resourceUrl;
					// The display name is the text after "resourceURN="; when the marker is absent
					// or nothing follows it, the whole link is shown.
					if (indexOfUrn > -1 && resourceUrl.length() > indexOfUrn+RESOURCE_URN.length()) {
						resource = resourceUrl.substring(indexOfUrn+RESOURCE_URN.length());
					}
					progress.logProgress(5,"Downloading resource ...",resource);

					try {
						// Generate a unique file name for the download
						// directory based on the current time for use by
						// any concurrency ...
						StringBuffer sb = new StringBuffer(System.getProperty("java.io.tmpdir"));
						if (!sb.toString().endsWith(File.separator)) {
							sb.append(File.separator);
						}
						// The directory name is the temp dir plus the current millis, "_" and this
						// thread's id, which keeps directories apart for threads running at the
						// same time.
						sb.append(System.currentTimeMillis()).append('_').append(getId());

						String parentPath = sb.toString();
						parentDirectory = new File(parentPath);
						if (!parentDirectory.exists()) {
							// deleteOnExit is registered before mkdirs; the JVM removes the
							// directory at exit only if it is then empty.
							parentDirectory.deleteOnExit();
							parentDirectory.mkdirs();							
						}

						// ... but possibly add another element to the
						// unique name if we failed to create the
						// download directory because someone else just
						// created it !
						if (!parentDirectory.isDirectory()) {
							parentPath = parentPath + System.currentTimeMillis();
							parentDirectory = new File(parentPath);
							parentDirectory.deleteOnExit();
							parentDirectory.mkdirs();	
						}

 
						tempFile = new File(parentPath, tempName);
					
						os = new FileOutputStream(tempFile);

						sb = new StringBuffer();
						// Only the part after the marker is encoded, e.g. "a?resourceURN=dir/x
						// y.sh" is sent as "a?resourceURN=dir%2Fx+y.sh". Without the marker,
						// urnStart equals the length and nothing is encoded.
						int urnStart = indexOfUrn > -1 ? indexOfUrn+RESOURCE_URN.length() : resourceUrl.length();
						sb.append(resourceUrl.substring(0,urnStart));
						sb.append(URLEncoder.encode(resourceUrl.substring(urnStart),"UTF-8"));

						// The body is streamed straight into the temp file; the response map
						// carries the status under rqm_responseCode.
						Map<String, Object> response = requester.downloadResource(sb.toString(), os, -1L);
						String responseCode = response.get("rqm_responseCode").toString();

						// Integer.decode parses the status code. Any code other than 200 gathers
						// every response entry into the error text and throws, which lands in the
						// catch below.
						if(Integer.decode(responseCode).intValue() != 200) {
							String downloadErr = "";
							success = false;

							Set<String> keySet = response.keySet();

							Logger.Log.error("Shared resource download failed from URL " + sb.toString() + " - HTTP response set follows:");
							downloadErr = " Shared resource download failed from URL " +resourceUrl  + " - HTTP response set follows:";
							progress.logProgress(10,"Download Failed.",null);
							for(String key: keySet) {
								Logger.Log.error(key + ": " + response.get(key));
								downloadErr = downloadErr.concat(key + ": " + response.get(key));
							}
							toolAdapter.setErrorMessage(downloadErr);
							throw new Exception(downloadErr);
						} else {
							progress.logProgress(10,"Downloading Successful.",resource);
							command = tempFile.getAbsolutePath();


						}

					} catch (Exception e) {
						success = false;
						StringBuffer message = new StringBuffer("Failed to create temporary file for the command: ");
						message.append(e.getMessage());
						Logger.Log.error(message.toString(), e);
						progress.logProgress(10,"Download Failed.",null);
						toolAdapter.uploadError(message.toString(), logResult);
						return;
					} finally {
						if (os != null) {
							try {
								os.flush();
								os.close();
							} catch (IOException e) {
								// ignore
							}
						}
						// Posting the ERROR result here covers every failure in the try above,
						// since those paths return right after the finally block.
						if (!success) {
							logResult.setStatus(ResultStateEnum.ERROR);
							logResult.setStartTime(System.currentTimeMillis());
							logResult.setEndTime(System.currentTimeMillis());
							requester.createResult(null, element, logResult);
							progress.logProgress(100, 500);
						}
					}

					// On systems whose separator is "/", the downloaded file is made executable
					// with chmod. A failure only logs and marks the run unsuccessful; execution
					// still goes ahead.
					if ('/' == File.separatorChar) {
						// change permissions on the temp file to
						// allow execution of the file as a command
						try {

							Process p = java.lang.Runtime.getRuntime().exec(new String[] {"chmod", "+x", command});
							p.waitFor();
						} catch (Exception e) {
							success = false;
							if (Logger.Log.isDebugEnabled()) {
								Logger.Log.debug("Failed to change file attributes: " + e.getMessage(), e);
							}
							progress.logProgress(100,"Downloaded File does not have Execute permission.", null);
						}
					}

				} else {
					// For locally managed scripts the command field wins over fullpath, and
					// relativepath is not used.
					if(command == null) command = fullpath;

				}

				// Without execution monitoring, progress advances through fixed steps with status
				// code 200, because no real progress is reported.
				if(!executionMonitor){
					progress.logProgress(15, 200);
					progress.logProgress(20, 200);
					progress.logProgress(50, 200);
				}

				// The start time is taken just before launch, so download time is not counted.
				logResult.setStatus(ResultStateEnum.INPROGRESS);
				logResult.setStartTime(System.currentTimeMillis());
				
				if (isJUnitSelenium) {
					// The serialized report file goes in the default temp directory, and the
					// screenshot directory is a timestamped sibling of it. Both are deleted after
					// the report is read.
					junitReportFile = File.createTempFile("QMAdapterJUnitReport", ".ser");

					junitScreenshotDir = new File(junitReportFile.getParentFile(), "QMAdapterJUnitImgs_" + 
																					System.currentTimeMillis());
		
					// Work out the system properties to send to the JUnit Launcher
					StringBuffer javaProperties = new StringBuffer();
					// System properties are comma-joined in this order: adapter preference, script
					// properties, then each execution variable as key=value. For example "a=1",
					// "b=2" and variable c=3 give "a=1,b=2,c=3".
					String scriptProps = requester.getValue("qmtask:properties", element);
					String adapterProps = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.system.properties", null);
					Properties executionVars = requester.getExecutionVariables(element);
					if (adapterProps != null) {
						javaProperties.append(adapterProps);
					}
					if (scriptProps != null) {
						if (javaProperties.length() > 0) {
							javaProperties.append(",");
						}
						javaProperties.append(scriptProps);
					}

					if(executionVars != null && !executionVars.isEmpty()){
						Enumeration<Object> keys = executionVars.keys();
						while(keys.hasMoreElements()){
							String key = (String)keys.nextElement();
							String value = executionVars.getProperty(key);
							if (javaProperties.length() > 0) {
								javaProperties.append(",");
							}
							javaProperties.append(key + "="+ value);
						}
					}
					
					// Work out the arguments to send to java
					
					StringBuffer javaArgs = new StringBuffer();
					String debugProps = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.debug", "false");
				
					// Debug mode starts the JVM with a JDWP socket on port 8000 and suspend=y, so
					// the test waits until a debugger attaches.
					if(debugProps.equals("true")) {
					    javaArgs.append("-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=8000 ");
					}
					// Work out the classpath as best we can
					String seleniumClasspath = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.selenium.seleniumClasspath", null);
					String junitClasspath = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.classpath", null);
					// Classpath order is the adapter jar, the task arguments, the JUnit classpath,
					// then the Selenium classpath, each expanded by includeJarFiles. In this mode
					// the task arguments serve as classpath entries, not program arguments.
					javaArgs.append("-cp \"");
					 javaArgs.append(cmdlineAdapterClasspathEntry());

					if (args != null) {
						javaArgs.append(File.pathSeparator);
						javaArgs.append(includeJarFiles(args.trim()));
					}
					if (junitClasspath != null) {
						javaArgs.append(File.pathSeparator);
						javaArgs.append(includeJarFiles(junitClasspath.trim()));
					}
					if (seleniumClasspath != null) {
						javaArgs.append(File.pathSeparator);
						javaArgs.append(includeJarFiles(seleniumClasspath.trim()));
					}
					javaArgs.append("\" com.ibm.rqm.adapter.commandline.JUnitLauncher ");
					// JUnit test class to run
					javaArgs.append("-test");
					javaArgs.append(" \"");
					javaArgs.append(command);
					javaArgs.append("\" ");
					// JUnit report file
					javaArgs.append("-reportFile");
					javaArgs.append(" \"");
					javaArgs.append(junitReportFile.getCanonicalPath());
					javaArgs.append("\" ");
					// JUnit screen shot directory
					javaArgs.append("-screenshotDir");
					javaArgs.append(" \"");
					javaArgs.append(junitScreenshotDir.getCanonicalPath());
					javaArgs.append("\"");
					if (javaProperties.length() > 0) {				
						javaArgs.append(" ");
						javaArgs.append("-properties");
						javaArgs.append(" \"");
						javaArgs.append(javaProperties.toString());
						javaArgs.append("\"");
					}
					if (Logger.Log.isDebugEnabled()) {
						Logger.Log.debug("Executing command: java"  + " " + javaArgs.toString());
					}

					Properties executionVariables = requester.getExecutionVariables(element);
					executionVariables.put("TASK_IDENTIFIER", taskId);
					// The whole quoted argument string is passed as a single second array element
					// after "java"; the true flag marks JUnit mode for the adapter.
					toolAdapter.runTest(new String[] {"java", javaArgs.toString() }, executionVariables, true);
				} else {
					// A new copy of the variables is fetched for each branch, and TASK_IDENTIFIER
					// is added so the launched process can identify its task.
					Properties executionVariables = requester.getExecutionVariables(element);
					executionVariables.put("TASK_IDENTIFIER", taskId);
					toolAdapter.runTest(new String[] {command,args},executionVariables,false);
				}
				toolAdapter.setStatus(CommandLineAdapter.STATUS_EXECUTION_DONE);
				logResult.setEndTime(System.currentTimeMillis());

				File stdOutFile = toolAdapter.getStdOutFile();
				File stdErrFile = toolAdapter.getStdErrFile();

				try{
					// Standard output and error are attached as plain text only when the files
					// exist and are non-empty.
					if(stdOutFile != null && stdOutFile.getCanonicalFile().length() != 0){
						logResult.addAttachment(stdOutFile.getCanonicalFile(), "text/plain");
					}

					if(stdErrFile != null && stdErrFile.getCanonicalFile().length() != 0){
						logResult.addAttachment(stdErrFile.getCanonicalFile(), "text/plain");  
					}
				}catch(IOException e){
					Logger.Log.error(e.getMessage(),e);
				}

				if(!executionMonitor) {
					progress.logProgress(70, 200);
					progress.logProgress(80, 200);
					progress.logProgress(90, 200);
					progress.logProgress(99,null,null);
				}
			}catch(Exception e) {
				success = false;
				Logger.Log.error(e.getMessage(), e);
				logResult.setStatus(ResultStateEnum.ERROR);
			}

			/*Logging Progress and storing result - Ended*/
			try {

				/**
				 * Get the execution variables (if any) stored after running
				 * the test.
				 */
				Properties execVars = null;

				// The adapter may leave a properties file holding the variables the run changed.
				// It is loaded, set on the result before posting, and then deleted.
				File execVarsFile = toolAdapter.getExecVariablesFile();
				if (execVarsFile != null) {
					try (InputStream varsIn = new FileInputStream(execVarsFile)) {
						execVars = new Properties();
						execVars.load(varsIn);
						varsIn.close();
						// Set the execution variables read on the result before
						// creating the result.
						logResult.setExecutionVariables(execVars);
						execVarsFile.delete();
					} catch (FileNotFoundException e) {
						execVars = null;
						Logger.Log.error("Failed to find execution variables file " + execVarsFile.getPath() + ".  Unable to pass on any modified variable values.");
					} catch (IOException ioe) {
						execVars = null;
						Logger.Log.error("Errors encountered trying to load execution variables after execution of task.  Unable to pass on any modified variable values. " + ioe.getLocalizedMessage());
					}
				}

				// The JUnit status is worked out from the deserialized report: any failure count
				// above zero gives FAILED, otherwise PASSED. This replaces the status set earlier.
				if (isJUnitSelenium) {
					/*
					 * Convert the JUnitReport file, which is a serialized
					 * JUnitReport object using serialization, into a QuM execution
					 * result with results for the individual JUnit tests.
					 */
					FileInputStream fis = null;
					ObjectInputStream ois = null;
					int numFailures = 0;
					try {
						fis = new FileInputStream(junitReportFile);
						ois = new ObjectInputStream(fis);
						JUnitReport report = (JUnitReport)ois.readObject();
						JUnitReportLogger jLogger = new JUnitReportLogger(logResult, requester);
						numFailures = jLogger.log(report);
						logResult.setStatus(numFailures > 0 ? ResultStateEnum.FAILED : ResultStateEnum.PASSED);
					} catch (FileNotFoundException e) {
						StringBuffer sb = new StringBuffer();
						sb.append("Failed to find JUnit report file ");
						sb.append(junitReportFile.getPath());
						sb.append(".  Result will not contain step results for individual JUnit tests.");
						Logger.Log.error(sb.toString());
						logResult.setStatus(ResultStateEnum.ERROR);
					} catch (Exception e) {
						StringBuffer sb = new StringBuffer();
						sb.append("Failed to read serialized JUnit report object: ");
						sb.append(e.getLocalizedMessage());
						sb.append("  Execution result will not contain step results for individual JUnit tests.");
						Logger.Log.error(sb.toString());
						logResult.setStatus(ResultStateEnum.ERROR);
					} finally {
						try {
							// clean up our temparary files ...
							if (ois != null) {
								ois.close();
							}
							if (fis != null) {
								fis.close();
							}
							if (junitReportFile != null && junitReportFile.exists()) {
								junitReportFile.delete();
							}
							if (junitScreenshotDir != null && junitScreenshotDir.exists() && junitScreenshotDir.isDirectory()) {
								// Screenshots are deleted one by one first, since File.delete
								// cannot remove a non-empty directory.
								for (File screenshot : junitScreenshotDir.listFiles()) {
									screenshot.delete();
								}
								junitScreenshotDir.delete();
							}
						} catch (IOException ioe) {
							// Ignore any file i/o exceptions around deleting
							// temp files.
						}
					}
					/**
					 * Create a result with results for each JUnit test.
					 */
					requester.createResultWithElements(null, element, logResult);

				} else {

					// Non-JUnit runs post a plain result without per-test step elements.
					requester.createResult(null, element, logResult);
				}
				
				// When the returned variables lack the result web id and name, the task is fetched
				// again from its URL. Both values are copied only if that fresh element holds both
				// of them.
				if (execVars != null && !execVars.containsKey("RQM_TESTCASE_RESULT_WEBID") &&
					!execVars.containsKey("RQM_TESTCASE_RESULT_NAME")) {

					Element latestRequest = requester.getResponse(url);
					Properties allExecVars = requester.getExecutionVariables(latestRequest);
					if (allExecVars != null && allExecVars.containsKey("RQM_TESTCASE_RESULT_WEBID") &&
												allExecVars.containsKey("RQM_TESTCASE_RESULT_NAME")) {
						execVars.put("RQM_TESTCASE_RESULT_WEBID", allExecVars.get("RQM_TESTCASE_RESULT_WEBID"));
						execVars.put("RQM_TESTCASE_RESULT_NAME", allExecVars.get("RQM_TESTCASE_RESULT_NAME"));				
					}
				
				}
				// success is false after a download or chmod failure, or an execution exception,
				// even when a result was posted.
				String message = success ? "Done !" : "Done with error(s) !";
				progress.logProgress(100, message, null, execVars);
			} catch(AdapterException e){
				Logger.Log.error("Failed to log an execution complete with the server: "+e.getMessage(),e);
			}

			// The download directory is removed only after the temp file is gone, since deleting a
			// non-empty directory fails.
			deleteFile(tempFile);
			if (tempFile != null && !tempFile.exists() && parentDirectory != null && parentDirectory.exists()) {
				deleteFile(parentDirectory);
			}
			
		}catch(ExecutionStoppedException e) {
			// A stop requested by the user ends the run here; the finally block still releases the
			// thread from the processor.
			Logger.Log.error("Excecution cancelled under UI: " + e.getMessage(), e);
		}finally {
			if(Logger.Log.isDebugEnabled()) {
				Logger.Log.debug("Exiting run.... thread id " + getId()  + "[" + getName() + "]"+ " taskId:"+ taskId);
			}	
			
			// Always runs: unregisters this thread, clears the busy flag, removes the adapter's
			// output files and drops the per-run objects.
			processor.removeThread(this);
			processor.setBusy(false);
			toolAdapter.cleanupOutFiles();
			logResult = null;
			toolAdapter = null;
			
		}
		
	}
	
	/**
	 * Null-tolerant delete; the boolean result is ignored.
	 */
	private static void deleteFile(File file){
		if(file != null)
			file.delete();
	}
	
	public CommandLineAdapter getCommandLineAdapter() {
		return toolAdapter;
	}

	public String getTaskId() {
		return taskId;
	}
	
    /**
     * Returns "./bin" when the development-environment property is set. Otherwise it returns the
     * first name in the working directory that starts with the adapter's package name, or null
     * after logging an error when none is found.
     */
    private String cmdlineAdapterClasspathEntry() {
        if (System.getProperty("com.ibm.rqm.isDevEnv") != null) {
            // the magic property is defined for the development environment,
            // where the adapter classes are found in ./bin
            return "./bin";
        }
        // Assume the process was launched from the same directory as the
        // com.ibm.rqm.adapter.commandline jar can be found, so we'll simply
        // search the current directory for com.ibm.rqm.adapter.commandline*
        File[] fileList = (new File(".")).listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                if (f.getName().startsWith("com.ibm.rqm.adapter.commandline")) {
                    return f.getName();
                }
            }
        }
        Logger.Log.error("Failed to find com.ibm.rqm.adapter.commandline jar file");
        return null;
    }
    
	/**
	 * Keeps each path-separated entry in order. After any entry that is a directory, it appends
	 * the absolute path of every ".jar" file directly inside it, e.g. "lib:x.jar" with lib holding
	 * a.jar becomes "lib:/abs/lib/a.jar:x.jar". Subdirectories are not searched, and the jar order
	 * follows listFiles.
	 */
	private String includeJarFiles(String cp) {
		StringBuffer sb = new StringBuffer();
		boolean needSeparator = false;
		for (String item : cp.split(File.pathSeparator)) {
			if (needSeparator) {
				sb.append(File.pathSeparator);
			}
			sb.append(item);
			needSeparator = true;
			File fileItem = new File(item);
			if (fileItem.isDirectory()) {
				for (File f : fileItem.listFiles()) {
					if (f.getName().endsWith(".jar")) {
						sb.append(File.pathSeparator);
						sb.append(f.getAbsolutePath());
					}
				}
			}
		}
		return sb.toString();
	}
}
