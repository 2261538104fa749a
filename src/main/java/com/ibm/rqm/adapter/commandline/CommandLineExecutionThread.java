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
 * Represents a thread associated with single execution of the external tool.
 * 
 * Adapter sends the result back to server from this thread and once it finishes,
 * the processor is set from busy back to free.
 */
public class CommandLineExecutionThread extends Thread {
	
	/**
	 * Reference to adapter
	 */
	private CommandLineAdapter toolAdapter;
	
	/**
	 * Reference to the result that will be sent back to server
	 */
	private CommandLineLogResult logResult;
	
	/**
	 * Execution request URL
	 */
	private String url;
	
	/**
	 * Instance of requester
	 */
	private NewRequester requester;
	
	/**
	 * Request from server
	 */
	private Element element;
	
	/**
	 * Reference of {@link QMCommandLineProcessor}.
	 */
	private QMCommandLineProcessor processor;

	/**
	 * Task Identifier
	 */
	private String taskId = "";
	
	/**
	 * Constructs the instance of the thread
	 * @param url
	 * @param element
	 * @param requester
	 * @param processor
	 */
	public CommandLineExecutionThread(String url, Element element, NewRequester requester, QMCommandLineProcessor processor) {
		this.url = url;
		this.element = element;
		this.requester = requester;
		this.processor = processor;
		// Read once at construction, so getTaskId answers from the request even before run starts
		// and after it ends.
		this.taskId = requester.getValue("dc:identifier", element);
	}
	
	/**
	 * Thread life cycle method, runs the external tool and waits until the execution is complete.
	 */
	@Override
	public void run() {
		// Locking on the shared requester means executions using the same requester run one at a
		// time, from busy flag through result upload and cleanup.
		synchronized (this.requester) {
			// Be sure to reset the isBusy flag once this method ends, wrapping all of the method in a try/finally block.
			try {
			// Set this processor to busy so that it can handle no other requests
			this.processor.setBusy(true);			
			this.toolAdapter = new CommandLineAdapter();
			this.logResult = new CommandLineLogResult();
			this.toolAdapter.setLogResult(this.logResult);
			String command = null;
			String relativepath = null;
			String fullpath = null;
			String manage= null;
			File tempFile = null;
			File parentDirectory = null;
			boolean success = true;
			
			// Determine if this execution is for a Selenium test (used for specialized processing later).
			boolean isJUnitSelenium =
					requester.getAdapter().getType().equals("com.ibm.rqm.adapter.selenium");
			File junitReportFile = null;
			File junitScreenshotDir = null;
			
			LogProgress progress = new LogProgress(url, requester);
			this.toolAdapter.setLogProgress(progress);
				// if true, the intermediate progress updates below are skipped.
			boolean executionMonitor = false;				
				// Any non-empty value of this preference turns on executionMonitor, which
				// suppresses the fixed percentages (15/20/50 and 70/80/90/99) sent below.
				String monitorProperties = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.executionproperties", "");
				if (monitorProperties != null && !monitorProperties.equals("")) {
					executionMonitor = true;
				}
				
			try {
				progress.logProgress(0, "Starting ...", null);
				
				String args = requester.getValue("qmtask:arguments", element);
				
				manage = requester.getValue("qmtask:managedbyadapter", element);
				command = requester.getValue("qmtask:command", element);
				fullpath = requester.getValue("qmtask:fullpath", element);
				relativepath = requester.getValue("qmtask:relativepath", element);
				
				// The literal text "null" counts as absent, the same as null or empty, so it is
				// never run as a command.
				if (command == null || "".equals(command) || "null".equals(command)) {
					command = null;
				}
				
				if (fullpath == null || "".equals(fullpath) || "null".equals(fullpath)) {
					fullpath = null;
				}
				
				if (relativepath == null || "".equals(relativepath) || "null".equals(relativepath)) {
					relativepath= null;
				}

				// Checks if the value of manage is false
				if(manage != null && "false".equals(manage)){
					
					// File name source in order of preference: command, then relative path, then
					// full path.
					String tempCommand = command;
					
					if(tempCommand == null){
						tempCommand = relativepath;
					}
					
					if(tempCommand == null){
						tempCommand = fullpath;
					}
				
					String[] commands = null;
					if(tempCommand != null){
						// Splits on backslash, slash or colon so the last piece is the file name,
						// e.g. "C:\scripts\run.bat" gives "run.bat". A value made only of
						// separators, such as "/", yields an empty array.
						commands = tempCommand.split("[\\\\/:]");
					}
					
					//Checks if there is no value
					if(commands == null || commands.length == 0){
						Logger.Log.error(INVALID_RESOURCE_PATH_ERROR);
						progress.logProgress(5, "Unable to get file Path.Invalid or Incorrect Resource Path", null);
						// Sending the error message to server who creates a new result
						this.toolAdapter.setErrorMessage(INVALID_RESOURCE_PATH_ERROR);
						this.toolAdapter.uploadError(INVALID_RESOURCE_PATH_ERROR, this.logResult);
						this.logResult.setStatus(ResultStateEnum.ERROR);
						this.logResult.setStartTime(System.currentTimeMillis());
						this.logResult.setEndTime(System.currentTimeMillis());
						this.requester.createResult(null, this.element, this.logResult);
						progress.logProgress(100, 500);
						return;
					}
					
					String fileName = commands[commands.length-1];
					
					String reqUrl = this.requester.getLinkHref("qm:resource", this.element);
					
					// split drops trailing empty strings, so a length of 1 plus a trailing "="
					// means the link has exactly one "=", at its end; the script path is then
					// appended, e.g. "...resourceURN=" becomes "...resourceURN=scripts/run.sh".
					if(reqUrl != null){
						String[] elements = reqUrl.split("=");
						if(elements.length == 1 && reqUrl.endsWith("=")){
							reqUrl = reqUrl.concat(tempCommand);
						}
					}
					
					FileOutputStream os = null;
					command = null;

					// Progress shows only the part after "resourceURN=", or the whole link if the
					// marker is absent or has nothing after it.
					int start = reqUrl.indexOf(RESOURCE_URN);
					String name = reqUrl;
					if(start > -1 && reqUrl.length() > start + RESOURCE_URN.length()){
						name = reqUrl.substring(start + RESOURCE_URN.length());
					}
					progress.logProgress(5, "Downloading resource ...", name);

					try {
						// Each download gets its own folder under java.io.tmpdir named by the
						// current milliseconds; if that name exists but is not a directory, a
						// second millisecond value is appended.
						StringBuffer tempPathBuffer = new StringBuffer(System.getProperty("java.io.tmpdir"));
						if (!tempPathBuffer.toString().endsWith(File.separator))
							tempPathBuffer.append(File.separator);
						
						tempPathBuffer.append(System.currentTimeMillis());
						String path= tempPathBuffer.toString();
						parentDirectory = new File(path);
						if(!parentDirectory.exists()){
							parentDirectory.deleteOnExit();
							parentDirectory.mkdirs();
						}
						if(!parentDirectory.isDirectory()){
							path +=  System.currentTimeMillis();
							parentDirectory = new File(path);
							parentDirectory.deleteOnExit();
							parentDirectory.mkdirs();
						}
						tempFile = new File(path , fileName);
						os = new FileOutputStream(tempFile);
						// URL encode the URN on the resource link (just in case there are spaces or other non-URI-legal characters in the URN).
						StringBuffer encodedLinkURLBuffer = new StringBuffer();
						// Only the part after the marker is URL-encoded, e.g. "my script.sh"
						// becomes "my+script.sh"; without the marker the encoded part is empty and
						// the link is sent as is.
						int urnStart = start > -1 ? start + RESOURCE_URN.length() : reqUrl.length();
						encodedLinkURLBuffer.append(reqUrl.substring(0, urnStart));
						encodedLinkURLBuffer.append(URLEncoder.encode(reqUrl.substring(urnStart), "UTF-8"));
						// Now we should have a URL which is compliant with URI rules.
						Map<String, Object> map = requester.downloadResource(encodedLinkURLBuffer.toString(), os, -1L);
						String responseCode = map.get("rqm_responseCode").toString();
						// Any code other than 200, including other 2xx codes, counts as a failed
						// download.
						if(Integer.decode(responseCode).intValue() != 200)
						{
							String errorMessage = "";
							success = false;
							Set<String> keys = map.keySet();
							// Log an error which includes all of the HTTP response headers (so that the issue can be debugged by looking ot these values
							// in the log).
							Logger.Log.error("Shared resource download failed from URL " + encodedLinkURLBuffer.toString() + " - HTTP response set follows:");
							errorMessage = " Shared resource download failed from URL " + reqUrl + " - HTTP response set follows:";
							progress.logProgress(10, "Download Failed.", null);
							for (String key : keys) {
								Logger.Log.error(key + ": " + map.get(key));
								errorMessage = errorMessage.concat(key + ": " + map.get(key));
							}
							toolAdapter.setErrorMessage(errorMessage);
							// Caught just below, which uploads the error and returns; the finally
							// block then records the ERROR result because success is false.
							throw new Exception(errorMessage);
						}
						progress.logProgress(10, "Downloading Successful.", name);

						command = tempFile.getAbsolutePath();
					}
					catch (Exception e){
						success = false;
						StringBuffer buffer = new StringBuffer();
						buffer.append("Failed to create temporary file for the command: ");
						buffer.append(e.getMessage());
						Logger.Log.error(buffer.toString(), e);
						progress.logProgress(10, "Download Failed.", null);
						this.toolAdapter.uploadError(buffer.toString(), this.logResult);	
						return;
					}
					finally{
						// The stream is closed before the file is made executable or run, so the
						// full download is on disk.
						if(os != null){
							try {
								os.flush();
								os.close();
							} 
							catch (IOException e) {
							}
						}
						if(!success) {
							this.logResult.setStatus(ResultStateEnum.ERROR);
							this.logResult.setStartTime(System.currentTimeMillis());
							this.logResult.setEndTime(System.currentTimeMillis());
							this.requester.createResult(null, this.element, this.logResult);
							progress.logProgress(100, 500);
						}
					}
					// Make the downloaded resource executable where the file separator is '/'
					if('/' == File.separatorChar){
						try {
							Process p = Runtime.getRuntime().exec(new String[]{"chmod", "+x", command});
							p.waitFor();
						} 
						catch (Exception e) {
							success = false;
							if(Logger.Log.isDebugEnabled())
								Logger.Log.debug("Failed to change file attributes: " + e.getMessage() ,e);
							progress.logProgress(100, "Downloaded File does not have Execute permission.", null);
						}
					}
					
				}// Otherwise fall back to the full path when no command is given
				else if(command == null){
					command = fullpath;
				}
				
			if (!executionMonitor) {
				progress.logProgress(15,200);
				progress.logProgress(20,200);
				progress.logProgress(50,200);				
			}
				this.logResult.setStatus(ResultStateEnum.INPROGRESS);
				this.logResult.setStartTime(System.currentTimeMillis());
				
				if (isJUnitSelenium) {
					// Run the JUnit test as a separate process.  Set up the reporting path/file so that we can capture results from JUnit
					// and set up custom properties.
					junitReportFile = File.createTempFile("QMAdapterJUnitReport",".ser");
					junitScreenshotDir =
							new File(junitReportFile.getParentFile(),"QMAdapterJUnitImgs_" + System.currentTimeMillis());
					StringBuffer javaProperties = new StringBuffer();
					String adapterCustomProperties =
							requester.getValue("qmtask:properties", element);
					String adapterSystemProperties =
							CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.system.properties",null);
					Properties execVars = requester.getExecutionVariables(element);
					// System properties come first, followed by custom properties and execution variables, comma separated.
					if (adapterSystemProperties != null) {
						javaProperties.append(adapterSystemProperties);
					}
					if (adapterCustomProperties != null) {
						if (javaProperties.length()>0) {
							javaProperties.append(",");
						} // end if a prior adapter property was provided by the user
						javaProperties.append(adapterCustomProperties);
					} // end if adapter custom properties was provided by user
					
					if (execVars != null && !execVars.isEmpty()) {
						Enumeration<Object> enumeration = execVars.keys();
						while (enumeration.hasMoreElements()) {
							// Execution variable keys must be Strings or this cast throws.
							String currentKey = (String)enumeration.nextElement();
							String currentValue = execVars.getProperty(currentKey);
							// Add a property with this key/value to the Java system property string that will be passed into the
							// run with JUnit.
							if (javaProperties.length()>0) {
								javaProperties.append(",");
							} 
							javaProperties.append(currentKey + "=" + currentValue);
						} // end while iterating through execution variables
					} // end if execution variables are not null
					// Create the classpath to use for test.
	    			StringBuffer javaArgs = new StringBuffer();
	    			// Add debug settings if debug is enabled
	    			String debug =
	    					CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.debug", "false");
	    			if (debug.equals("true")) {
	    				// With suspend=y the test JVM waits on port 8000 until a debugger
	    				// attaches.
	    				javaArgs.append("-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=8000 ");
	    			}
					String seleniumClasspath = 
	    					CommandLinePreferences.prefs().getProperty("com.ibm.rqm.selenium.seleniumClasspath", null);
	    			String junitClasspath = 
	    					CommandLinePreferences.prefs().getProperty("com.ibm.rqm.junit.classpath", null);
	    			// Classpath order: adapter entry, the task arguments, the JUnit classpath,
	    			// then the Selenium classpath, all inside one quoted argument. For Selenium
	    			// tasks the arguments are treated as classpath, not as command arguments.
	    			javaArgs.append("-cp \"");
	    			javaArgs.append(this.cmdlineAdapterClasspathEntry());
	    			// Append the user's selenium developed classpath to the basic classpath.
	    			if (args != null) {
		    			javaArgs.append(File.pathSeparator);
		    			javaArgs.append(this.includeJarFiles(args.trim()));
	    			}
	    			// Append the JUnit classpath entry if specified in the preferences.
	    			if (junitClasspath != null) {
		    			javaArgs.append(File.pathSeparator);
		    			javaArgs.append(this.includeJarFiles(junitClasspath.trim()));
	    			}
	    			// Append the Selenium classpath entry if specified in the preferences.
	    			if (seleniumClasspath != null) {
		    			javaArgs.append(File.pathSeparator);
		    			javaArgs.append(this.includeJarFiles(seleniumClasspath.trim()));
	    			}
	    			javaArgs.append("\" com.ibm.rqm.adapter.commandline.JUnitLauncher ");
	    			javaArgs.append("-test");
	    			javaArgs.append(" \"");
	    			javaArgs.append(command);
	    			javaArgs.append("\" ");
	    			javaArgs.append("-reportFile");
	    			javaArgs.append(" \"");
	    			javaArgs.append(junitReportFile.getCanonicalPath());
	    			javaArgs.append("\" ");
	    			// Add the screenshot directory to the Java arguments that will be passed to the JUnitLauncher.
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
	    			} // end if there are system/custom properties to add.
	    			if (Logger.Log.isDebugEnabled()) {
	    				Logger.Log.debug("Executing command: java " + javaArgs.toString());
	    			}
	    			// All Java arguments are passed as a single array element, with true marking
	    			// the JUnit launch.
	    			this.toolAdapter.runTest(
	    					new String[]{"java",javaArgs.toString()},
	    					this.requester.getExecutionVariables(this.element),true);
					
				} else {
					this.toolAdapter.runTest(new String[]{command, args}, this.requester.getExecutionVariables(this.element),false);
				}
				this.toolAdapter.setStatus(CommandLineAdapter.STATUS_EXECUTION_DONE);
				this.logResult.setEndTime(System.currentTimeMillis());
				File stdOutFile = toolAdapter.getStdOutFile();
				File stdErrFile = toolAdapter.getStdErrFile();
				try {
					// Only non-empty stdout and stderr files are attached.
					if (stdOutFile != null && stdOutFile.getCanonicalFile().length() != 0)
						logResult.addAttachment(stdOutFile.getCanonicalFile(), "text/plain");
					if (stdErrFile != null && stdErrFile.getCanonicalFile().length() != 0)
						logResult.addAttachment(stdErrFile.getCanonicalFile(), "text/plain");
				}
				catch(IOException ie) {
					Logger.Log.error(ie.getMessage(), ie);
				}
				if (!executionMonitor) {
					progress.logProgress(70, 200);
					progress.logProgress(80, 200);
					progress.logProgress(90, 200);
					progress.logProgress(99, null, null);
				}

			} 
			catch (Exception e) {
				success = false;
				Logger.Log.error(e.getMessage(), e);
				this.logResult.setStatus(ResultStateEnum.ERROR);
			}

			// The tool may have changed the variables; they are read back after the run and the
			// file deleted. If the file is missing or unreadable, execVars stays null and the
			// result id lookup below is skipped.
			Properties execVars = null;
			try {
				File execVarsFile = toolAdapter.getExecVariablesFile(); 
				if(execVarsFile != null) {
					try (InputStream varsIn = new FileInputStream(execVarsFile)) {
						execVars = new Properties();
						execVars.load(varsIn);
						varsIn.close();
						// Set the (possibly modified) execution variables on the log result.
						logResult.setExecutionVariables(execVars);
						// Delete the execution variables file since it is no longer needed.
						execVarsFile.delete();
					} catch (FileNotFoundException e){
						execVars = null;
						Logger.Log.error("Failed to find execution variables file " + execVarsFile.getPath() + ".  Unable to pass on any modified variable values.");
					} catch(IOException ioe) {
						execVars = null;
						Logger.Log.error("Errors encountered trying to load execution variables after execution of task.  Unable to pass on any modified variable values. " + ioe.getLocalizedMessage());
					}
				}

				// PASSED only with zero failures. Any failure to read the report, including a
				// report that was never created, sets ERROR and overrides earlier status.
				if (isJUnitSelenium) {
					// Deserialize the JUnit report and create step results based on the results that were
					// reported for the test cases.
					FileInputStream fis = null;
					ObjectInputStream ois = null;
					try {
						fis = new FileInputStream(junitReportFile);
						ois = new ObjectInputStream(fis);
						JUnitReport report = (JUnitReport)ois.readObject();
						JUnitReportLogger jLogger = new JUnitReportLogger(this.logResult,this.requester);
						int numFailures = jLogger.log(report);
						logResult.setStatus(numFailures > 0 ? ResultStateEnum.FAILED : ResultStateEnum.PASSED);
					} catch (FileNotFoundException e) {
						StringBuffer sb = new StringBuffer();
						sb.append("Failed to find JUnit report file ");
						sb.append(junitReportFile.getPath());
						sb.append(".  Result will not contain step results for individual JUnit tests.");
						Logger.Log.error(sb.toString());
						// Set a result status of error since the execution did not return the expected results.
						logResult.setStatus(ResultStateEnum.ERROR);
					} catch(Exception e) {
						StringBuffer sb = new StringBuffer();
						sb.append("Failed to read serialized JUnit report object: ");
						sb.append(e.getLocalizedMessage());
						sb.append("  Execution result will not contain step results for individual JUnit tests.");
						Logger.Log.error(sb.toString());
						// Set a result status of error since the execution did not return the expected results.
						logResult.setStatus(ResultStateEnum.ERROR);
					} finally {
						try {
							// Close the input streams and delete the temporary report file.
							if (ois != null) {
								ois.close();
							} // end if object input stream is not null
							if (fis != null) {
								fis.close();
							} // end if file input stream is not null
							// Delete the report file if it was generated.
							if (junitReportFile != null && junitReportFile.exists()) {
								junitReportFile.delete();
							} // end if the report file temporary file still exists.
							// Clean up the screenshot directory if it was used.
							if (junitScreenshotDir != null && junitScreenshotDir.exists() && junitScreenshotDir.isDirectory()) {
								for (File screenshot : junitScreenshotDir.listFiles()) {
									screenshot.delete();
								}
								junitScreenshotDir.delete();
							} // end if the screenshot directory exists
						} catch(IOException ioe) {}
					} // end of try/catch deserializing the JUnit report
					// Selenium results go up with per-test step elements; other tasks create a
					// plain result.
					requester.createResultWithElements(null, this.element, this.logResult);
				} else {
					// Create a result on the server.
					requester.createResult(null, this.element, this.logResult);
				}
			
			//
			// If the result web id and name are both missing, take them from the latest request on the server.
			//
			if (execVars != null && (!execVars.containsKey("RQM_TESTCASE_RESULT_WEBID") && !execVars.containsKey("RQM_TESTCASE_RESULT_NAME"))) {
				Element latestRequest = requester.getResponse(url);
				Properties allExecVars = requester.getExecutionVariables(latestRequest);
				if (allExecVars != null && (allExecVars.containsKey("RQM_TESTCASE_RESULT_WEBID") && allExecVars.containsKey("RQM_TESTCASE_RESULT_NAME"))) {
					execVars.put("RQM_TESTCASE_RESULT_WEBID", allExecVars.get("RQM_TESTCASE_RESULT_WEBID"));
					execVars.put("RQM_TESTCASE_RESULT_NAME", allExecVars.get("RQM_TESTCASE_RESULT_NAME"));
				}
			}

			String status = success ? "Done !" : "Done with error(s) !";
			progress.logProgress(100, status, null, execVars);
			
		} catch (AdapterException e) {
			Logger.Log.error("Failed to log an execution complete with the server: " + e.getMessage(),  e);
		}
		
		// The folder is removed only after its file is gone, since File.delete removes only empty
		// directories.
		deleteFile(tempFile);
		if (tempFile != null && !tempFile.exists())
			if(parentDirectory != null && parentDirectory.exists()){
				deleteFile(parentDirectory);
			}
			} catch (ExecutionStoppedException stopEx) {
				Logger.Log.error("Excecution cancelled under UI: " + stopEx.getMessage(), stopEx);				
			} finally {
				// Always frees the processor and drops the adapter and result, so
				// getCommandLineAdapter returns null after run ends.
				this.processor.setBusy(false);
				this.toolAdapter.cleanupOutFiles();
				this.logResult = null;
				this.toolAdapter = null;
			}
		}
	}
	
	/**
	 * Deletes files
	 * @param file
	 */
	private static void deleteFile(File file)
	{
		if (file != null)
			file.delete();
	}
	
	/**
	 * Returns the instance of the adapter for this thread
	 * @return
	 */
	public CommandLineAdapter getCommandLineAdapter()
	{
		// Null before run starts and after it finishes.
		return toolAdapter;
	}

	/**
	 * Returns the task Identifier of the respective executable thread.
	 * @return
	 */
	public String getTaskId() {
		return taskId;
	}
	
	 private final String RESOURCE_URN = "resourceURN=";

	 private final String INVALID_RESOURCE_PATH_ERROR = "Invalid or Incorrect Resource Path";
	 
	/**
	 * Returns the classpath entry of the com.ibm.rqm.adapter.commandline JAR file
	 * used to run the JUnit for Selenium tests.
	 */
	private String cmdlineAdapterClasspathEntry() {
		// If the com.ibm.rqm.isDevEnv property is present, then this is a test environment where the tests
		// should be run against the local runtime classes in the bin folder of the basic adapter.
		if (System.getProperty("com.ibm.rqm.isDevEnv") != null) {
			return "./bin";
		} // end if this is a development environment
		// Returns the bare name of the first working-directory entry with the JAR prefix;
		// listFiles order is unspecified, so with several matches the choice is not defined. Null
		// if none matches.
		File adapterDir = new File(".");
		File[] dirFiles = adapterDir.listFiles();
		if (dirFiles != null) {
    		for(File f: dirFiles) {
    			if (f.getName().startsWith("com.ibm.rqm.adapter.commandline")) {
    				return f.getName();
    			} // end if this file matches the name of the JAR.
    		} // end for iterating through the files in dirFiles
		} // end if the dirFiles collection is not null
		Logger.Log.error("Failed to find com.ibm.rqm.adapter.commandline jar file");
		return null;
	}
	
	/**
	 * Generates a Java classpath argument containing the specified locations and, for each
	 * directory among them, the JAR files it contains.
	 * 
	 * @return the expanded classpath
	 */
	private String includeJarFiles(String cp) {
		
		// Keeps every entry and follows each directory with the absolute paths of its own .jar
		// files, not subfolders, e.g. "lib:x.jar" with lib/a.jar gives "lib:/abs/lib/a.jar:x.jar".
		StringBuffer sb = new StringBuffer();
		boolean needSeparator = false;
		for (String item:cp.split(File.pathSeparator)) {
			if (needSeparator)
			   sb.append(File.pathSeparator);
			sb.append(item);
			needSeparator = true;

			// IF this is a folder use all .jar files contained in it
			File fileItem = new File(item);
			if (fileItem.isDirectory()) {
				for (File f : fileItem.listFiles()) {
					// The suffix check is case-sensitive, so ".JAR" files are skipped.
					if (f.getName().endsWith(".jar"))
					{
						sb.append(File.pathSeparator);
						sb.append(f.getAbsolutePath());
					}
				}
			}
		}
		return sb.toString();
	}
	
} //End of class CommandLineExecutionThread
