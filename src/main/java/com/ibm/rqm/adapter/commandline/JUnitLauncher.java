package com.ibm.rqm.adapter.commandline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.runner.JUnitCore;

/**
 * Command line application for executing JUnit tests.  The arguments to this command line utility are:
 * <p>
 * -test <Comma separated list of test cases or suites>
 * <p>
 * [-reportFile <Path to report file>] [-platform <Platform Description>]
 * <p>
 * [-description <Simple description of the test results>]
 * <p>
 * [-screenshotDir <Path to folder to be searched for screenshots after each test case>]
 *
 */
public class JUnitLauncher {
	
	//Command line arguments for this class
	public static final String COMMAND_LINE_ARGUMENT_TEST = "-test"; //$NON-NLS-1$
	public static final String COMMAND_LINE_ARGUMENT_REPORT_FILE = "-reportFile"; //$NON-NLS-1$
	public static final String COMMAND_LINE_ARGUMENT_PLATFORM = "-platform"; //$NON-NLS-1$
	public static final String COMMAND_LINE_ARGUMENT_DESCRIPTION = "-description"; //$NON-NLS-1$
	public static final String COMMAND_LINE_ARGUMENT_SCREENSHOT_DIR = "-screenshotDir"; //$NON-NLS-1$
	public static final String COMMAND_LINE_ARGUMENT_PROPERTIES = "-properties"; //$NON-NLS-1$
	
	public static final String DEFAULT_REPORT_NAME = "JUnitReport.ser"; //$NON-NLS-1$

	//Properties in this format will be used to set System properties for the duration of the test 
	public static final String COMMAND_LINE_ARGUMENT_RESULTATTACH_FILE = "com.ibm.rqm.adapter.resultAttachmentsFile";

    /**
     * Exits the JVM with 1 on a missing -test argument or any exception, otherwise with 0. Failing
     * tests still exit 0, because their outcome goes only to the report.
     */
    public static void main(String[] arguments) {
		try {
		String testClassNameList = null;
		String reportFile = null;
		String platform = null;
		String description = null;
		File screenshotDirectory = null;
		Hashtable<String,String> properties = new Hashtable<String,String>();
		
		//Process the command arguments
		for (int i = 0; i < arguments.length; i++) {
			// Flags match case-insensitively and take the next argument as their value. A flag
			// given last with no value is ignored, and a repeated flag keeps its last value. The
			// value argument is not skipped, so it is also checked as a flag on the next pass.
			if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_REPORT_FILE) == 0 && i + 1 < arguments.length) {
				reportFile = arguments[i + 1].trim();
			} else if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_PLATFORM) == 0 && i + 1 < arguments.length) {
				platform = arguments[i + 1].trim();
			} else if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_TEST) == 0 && i + 1 < arguments.length) {
				testClassNameList = arguments[i + 1].trim();
			} else if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_DESCRIPTION) == 0 && i + 1 < arguments.length) {
				description = arguments[i + 1].trim();
			} else if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_SCREENSHOT_DIR) == 0 && i + 1 < arguments.length) {
				screenshotDirectory = new File(arguments[i + 1].trim());
			} else if (arguments[i].compareToIgnoreCase(COMMAND_LINE_ARGUMENT_PROPERTIES) == 0 && i + 1 < arguments.length) {
				// Repeated -properties arguments add up rather than replace each other.
				addProperties(properties, arguments[i + 1].trim());
			} else if(arguments[i].indexOf(COMMAND_LINE_ARGUMENT_RESULTATTACH_FILE) == 0){
				addProperties(properties, arguments[i].trim());
			}
			
		}
		
		//Make sure we have what we need
		if (testClassNameList != null) {
	
			//Without a report file, use the default report name in the user's home directory
			File reportFileInstance = null;
			if(reportFile == null) {
				reportFileInstance = new File(new File(System.getProperty("user.home")), DEFAULT_REPORT_NAME); //$NON-NLS-1$
			} else {
				reportFileInstance = new File(reportFile);
			}

			//set the default platform
			if (platform == null) {
				platform = MessageFormat.format("{0} {1}", System.getProperty("os.name"), System.getProperty("os.version")); //$NON-NLS-1$ //$NON-NLS-2$
			}
	
			//set the default description
			if (description == null) {
				description = "JUnit Test Results"; //$NON-NLS-1$
			}
			
			//Set the screenshot directory to a time-stamped sub-directory of the reportFileInstance's parent directory
			if(screenshotDirectory == null) {
				// A bare report file name has no parent; File then resolves this folder against
				// the working directory.
				screenshotDirectory = new File(reportFileInstance.getParentFile(), "imgs_" + System.currentTimeMillis()); //$NON-NLS-1$
			}

			//create the screenshot directory
			if(!screenshotDirectory.exists()) {
				screenshotDirectory.mkdirs();
			}
			
			//Executing the test will need the screenshot directory info in order to store the screenshots in the correct place
			properties.put("selenium.screenshot.dir", screenshotDirectory.getAbsolutePath()); //$NON-NLS-1$

			//Store the arguments into a simple structure
			JUnitReport report = new JUnitReport(description, platform);
			
			//Expose the collected properties as system properties
			Enumeration<String> propertyNames = properties.keys();
			// The screenshot directory was put in last, so it overrides any
			// selenium.screenshot.dir given through -properties.
			while(propertyNames.hasMoreElements()) {
				String propertyName = propertyNames.nextElement();
				// These are set before any test class is loaded and stay in place for the rest of
				// the JVM's life.
				System.setProperty(propertyName, properties.get(propertyName));
			}

			//Create the JUnitCore and register the JUnitListener instance
			JUnitCore jUnitCore = new JUnitCore();
			// One listener serves all test classes, so screenshots claimed during one class are
			// not reported again by later ones.
			jUnitCore.addListener(new JUnitListener(report, screenshotDirectory));
			
			//Run the test cases
			String[] testClassNames = testClassNameList.split(","); //$NON-NLS-1$
			// Each class is a separate JUnit run, so the listener's progress counters restart per
			// class.
			for (String testClassName : testClassNames) {
				// An unknown class name stops the remaining classes, and no report file is
				// written.
				Class<?> testClass = JUnitLauncher.class.getClassLoader().loadClass(testClassName.trim());
				jUnitCore.run(testClass);
			}

			//Write the test result to the file
			FileOutputStream fos = new FileOutputStream(reportFileInstance);
			// The report is written once, after all classes ran, using Java serialization.
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(report);
			oos.close();
			fos.close();

		} else {
			System.err.println("Invalid Execution!"); //$NON-NLS-1$
			System.err.println("Usage: -test <comma separated list of test suites or test cases> [-reportFile <path to report file>] [-platform <platform description>] [-description <test result description for report>"); //$NON-NLS-1$
			System.exit(1);
		}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);

    }

    /**
     * Take a String as input, and add any properties found inside of it to {@code properties}<br>
     * <b>Note:</b> This method will not clear the contents of {@code properties} 
     * @param properties A Hashtable<String,String> to add properties to
     * @param input A String containing properties, in the form key1=value1, key2=value2, etc
     */
    private static void addProperties(Hashtable<String, String> properties, String input) {
		if(input != null) {
			
			// Splits on commas outside single quotes; the lookahead needs an even number of quotes
			// after the comma. For example, "a=1, b='x,y'" gives "a=1" and " b='x,y'".
			String[] pairs = input.split(",(?=([^']*'[^']*')*[^']*$)"); //$NON-NLS-1$
			for(String pair : pairs) {
				int equalNdx = -1;
				// An index above 0 drops pieces with no '=' or with nothing before it.
				if((equalNdx = pair.indexOf('=')) > 0) {
					String value = null;
					String name = pair.substring(0, equalNdx).trim();
					// "key=" leaves value null, so the pair is dropped below.
					if(equalNdx < pair.length() - 1) {
						value = pair.substring(equalNdx + 1).trim();
						
						// Only one enclosing pair of quotes is removed, after trimming.
						if(value.startsWith("'") && value.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
							value = value.substring(1, value.length() - 1); 
						}
					}
					
					// Later pairs with the same name overwrite earlier ones.
					if(name.length() > 0 && value != null && value.length() > 0) {
						properties.put(name, value);
					}
					
				}
			}
			
		}
	}
    
}
