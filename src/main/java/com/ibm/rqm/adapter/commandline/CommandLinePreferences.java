package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads adapter settings from a properties file and maps executable exit codes to result states.
 * When the file is missing or unreadable, every getter returns its default.
 */
public class CommandLinePreferences {
	
	// Location of the command line properties file
	private File commandLinePropertiesFile = null;

	// The loaded command line properties
	private Properties commandLineProperties = null;

	//Have the command line properties been loaded correctly?
	private boolean propertiesLoaded = false;
	
	//The exit code to execution results mapping
	private Map<String, ResultStateEnum> exitCodes = null;
	/**
	 * Built lazily on first use and never changed afterwards. It holds the upper-case result names
	 * accepted in exit code properties.
	 */
	private Map<String, ResultStateEnum> defaultExitCodes = null;
	
	//Command Line Preferences
	public final static String INCLUDE_SYSTEM_PROPERTIES = "com.ibm.rqm.commandline.systemproperties";
	public final static String EXECUTION_PROPERTIES = "com.ibm.rqm.commandline.executionproperties";
	public final static String ALLOWED_EXECUTABLES = "com.ibm.rqm.commandline.allowed_executables";
	public final static String CLA_MAX_SERVED_REQUESTS = "com.ibm.rqm.commandline.maxservedrequests";
	public final static String SELENIUM_CLASSPATH = "com.ibm.rqm.selenium.seleniumClasspath";
	public final static String JUNIT_SYSTEM_PROPERTIES = "com.ibm.rqm.junit.system.properties";
	public final static String JUNIT_CLASSPATH = "com.ibm.rqm.junit.classpath";
	public final static String JUNIT_DEBUG = "com.ibm.rqm.junit.debug";

	/**
	 * Keys under this prefix map a result name to an exit code. For example,
	 * com.ibm.rqm.commandline.exitcode.failed=3 maps exit code 3 to FAILED. The name is the text
	 * after the last dot.
	 */
	private final static String EXIT_CODE_PREFIX = "com.ibm.rqm.commandline.exitcode.";
	/**
	 * Keys starting with this prefix are left out of getNonRqmProperties.
	 */
	private final static String RQM_PREFIX = "com.ibm.rqm.";	//$NON-NLS-1$
	/**
	 * Used as the lookup default so that an absent key can be told apart and replaced by the
	 * caller's default.
	 */
	private final static String OPTIONNOTSET = "<CommandLineProperties Not Set>"; //$NON-NLS-1$

	/**
	 * Holds the most recently constructed instance, not the first one.
	 */
	private static CommandLinePreferences preferences = null;
	
	/**
	 * DO NOT USE, USE prefs() INSTEAD
	 * 
	 * Constructs the CommandLinePropreties
	 * @param prefsFile
	 */
	public CommandLinePreferences(File prefsFile) {
		
		//Load the command line properties file if it is not null and it exists
		if(prefsFile != null && prefsFile.exists()) {
			commandLinePropertiesFile = prefsFile;

			// Any read error leaves commandLineProperties null and propertiesLoaded false, so the
			// object behaves as if no file were given.
			try (FileInputStream propertyFile = new FileInputStream(commandLinePropertiesFile)) {
				commandLineProperties = new Properties();
				commandLineProperties.load(propertyFile);
				propertiesLoaded = true;

			} catch (IOException e) {
				//Leave the commandLineProperties field as null
			}
			
			
		} else {
			commandLinePropertiesFile = null;
		}
		
		// Every construction replaces the shared instance returned by prefs(), even when loading
		// failed.
		preferences = this;
	}
	
	/**
	 * Returns whether the properties file was read successfully
	 * @return propertitesLoaded 
	 */
	public boolean getPropertiesLoaded() {
		return propertiesLoaded;
	}
	
	/**
	 * Returns the value associated with a passed in key.  
	 * @param property The preference key to search for
	 * @param def Default value if key does not exist or is set to "<CommandLineProperties Not Set>" 
	 */
	public String getProperty(String property, String def) {
		String value = def;
		if(commandLineProperties != null) {
			value = commandLineProperties.getProperty(property, OPTIONNOTSET);
			// Found values are trimmed. An absent key, or a value equal to the marker text, gives
			// def untrimmed.
			value = (value != null && !value.equals(OPTIONNOTSET) ? value.trim() : def);
		}
		return value;
	}
	
	/**
	 * Retrieve the boolean value of a particular property 
	 * @param property The property key to search for
	 * @param def Returns this value if a property that could be boolean does not exist or is set to "<CommandLineProperties Not Set>"
	 * @return The value contained in commandLineProperties at property's value or the default value if property is not a key
	 */
	public boolean getBooleanProperty(String property, boolean def) {
		String value = getProperty(property, null);
		// Any value other than "true" (in any case) yields false, not def.
		return (value != null ? Boolean.parseBoolean(value) : def);
	}
	
	/**
	 * Retrieve the integer value of a particular property 
	 * @param property The property key to search for
	 * @param def Returns this value if a property that could be integer does not exist or is set to "<CommandLineProperties Not Set>"
	 * @return The value contained in commandLineProperties at property's value or the default value if property is not a key
	 */	
	public int getIntProperty(String property, int def) {
		String value = getProperty(property, null);
		// A non-numeric value throws NumberFormatException rather than returning def.
		return (value != null ? Integer.parseInt(value) : def);
	}
	
	/**
	 * Process the returned exitcode from the invoked executable
	 * @param exitCode The command line return code
	 * @return The ResultStateEnum the exit code represents
	 */
	public ResultStateEnum getExitCode(int exitCode) {
		ResultStateEnum result = null;

		Map<String, ResultStateEnum> codes = getExitCodes();
		Map<String, ResultStateEnum> defaultCodes = getDefaultExitCodes();

		// Lookup order is the exact code, then the "*" wildcard, then 0 as PASSED, otherwise
		// INCONCLUSIVE. With no exit code mappings at all, 0 is PASSED and anything else is
		// FAILED.
		if(codes != null) {
			String exitCodeString = Integer.toString(exitCode);
			ResultStateEnum value = codes.get(exitCodeString);
			if(value == null) value = codes.get("*"); //$NON-NLS-1$
			if(value == null && exitCode == 0) value = defaultCodes.get("PASSED"); //$NON-NLS-1$
			result = (value != null ? value : ResultStateEnum.INCONCLUSIVE);
		} else {
			result = (exitCode == 0 ? ResultStateEnum.PASSED : ResultStateEnum.FAILED);
		}
				
		return result;
	}
	
	/**
	 * Returns null while no exit code key is present, so the scan repeats on every call.
	 */
	private Map<String, ResultStateEnum> getExitCodes() {
		if(exitCodes == null && commandLineProperties != null) {
			Enumeration<?> names = commandLineProperties.propertyNames();
			Map<String, ResultStateEnum> codes = new HashMap<String, ResultStateEnum>();
			boolean includesExitCodes = false;
			while(names.hasMoreElements()) {
				String name = (String)names.nextElement();
				if(name != null && name.startsWith(EXIT_CODE_PREFIX)) {
					// The property value becomes the map key, so two result names given the same
					// code collide and the one enumerated last wins. An unrecognised name maps to
					// UNKNOWN.
					String exitCodeName = name.substring(name.lastIndexOf('.') + 1);
					String exitCode = commandLineProperties.getProperty(name).trim();
					codes.put(exitCode, findExitCode(exitCodeName.toUpperCase()));
					includesExitCodes = true;
				}
			}
			
			if(includesExitCodes) {
				exitCodes = codes;
			}

		}
		
	    return exitCodes;
	    
	}

	/**
	 * Expects an upper-case name, since the table keys are upper case.
	 */
	private ResultStateEnum findExitCode(String exitCodeName) {
		Map<String, ResultStateEnum> defaultCodes = getDefaultExitCodes();
		ResultStateEnum result = defaultCodes.get(exitCodeName);
		return (result != null ? result : ResultStateEnum.UNKNOWN);
	}

	private Map<String, ResultStateEnum> getDefaultExitCodes() {
	    if(defaultExitCodes == null) {
	    	defaultExitCodes = new HashMap<String, ResultStateEnum>();
	    	defaultExitCodes.put("PASSED", ResultStateEnum.PASSED); //$NON-NLS-1$
	    	defaultExitCodes.put("FAILED", ResultStateEnum.FAILED); //$NON-NLS-1$
	    	defaultExitCodes.put("ERROR", ResultStateEnum.ERROR); //$NON-NLS-1$
	    	defaultExitCodes.put("INCOMPLETE", ResultStateEnum.INCOMPLETE); //$NON-NLS-1$
	    	defaultExitCodes.put("INCONCLUSIVE", ResultStateEnum.INCONCLUSIVE); //$NON-NLS-1$
	    	defaultExitCodes.put("BLOCKED", ResultStateEnum.BLOCKED); //$NON-NLS-1$
	    	defaultExitCodes.put("PARTIALLY_BLOCKED", ResultStateEnum.PARTIALLY_BLOCKED); //$NON-NLS-1$
	    	defaultExitCodes.put("PERMANENTLY_FAILED", ResultStateEnum.PERMANENTLY_FAILED); //$NON-NLS-1$
	    	defaultExitCodes.put("DEFERRED", ResultStateEnum.DEFERRED); //$NON-NLS-1$
	    	defaultExitCodes.put("INPROGRESS", ResultStateEnum.INPROGRESS); //$NON-NLS-1$
	    }
		
	    return defaultExitCodes;
	}

	/**
	 * Return all of the properties that are not in the com.ibm.rqm.xyzzy format 
	 * @return The properties that are not in the com.ibm.rqm.xyzzy format
	 */
	public Map<String, String> getNonRqmProperties() {
	    // Never returns null, and is empty when no file was loaded. The prefix check is
	    // case-sensitive.
	    Map<String, String> result = new HashMap<String, String>();
	    
	    if(commandLineProperties != null) {
	    	Enumeration<?> names = commandLineProperties.propertyNames();
	    	while(names.hasMoreElements()) {
	    		String name = (String)names.nextElement();
	    		if (name!=null && !name.startsWith(RQM_PREFIX)) {
	    			result.put(name, (String)commandLineProperties.get(name));
	    		}
	    	}
	    } else {
	    	return result;
	    }
	    
		return result;
	}
	
	/**
	 * Creates an instance with no file only when none has been constructed; all lookups on it then
	 * return defaults.
	 */
	protected static CommandLinePreferences prefs() {
		if(preferences == null) {
			new CommandLinePreferences(null);
		}
		
		return preferences;
	}
	
}
