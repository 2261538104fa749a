/*
 * Starts the command line adapter. main turns the argument pairs into a Properties map and picks a
 * configuration file and a preferences file. It chooses between the command line and Selenium
 * adapter types, recovers stored passwords on a reconnect, and checks the login and project area
 * through a temporary NewRequester. It then registers if needed, rewrites the configuration file,
 * and starts the adapter thread and waits on it. createProcessor reads the preferences that main
 * loads earlier and chooses a multi-threaded or single-threaded processor. loadConfigFile,
 * isRegisteredArgsChanged and storeProperties share the XML configuration file: they read it,
 * compare it with the arguments, and write it back with encrypted passwords.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.CommandLineParser;
import com.ibm.rqm.adapter.library.ConnectionInfo;
import com.ibm.rqm.adapter.library.connection.AdapterEncryption;
import com.ibm.rqm.adapter.library.connection.AesEncryptUtil;
import com.ibm.rqm.adapter.library.connection.Base64;
import com.ibm.rqm.adapter.library.data.AbstractProcessor;
import com.ibm.rqm.adapter.library.data.AdapterInformation;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.RQMAdapter;
import com.ibm.rqm.adapter.library.data.ServerInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class launches the Command Line Adapter application.
 * 
 * @see RQMAdapter
 */
public class QMCommandLineAdapter extends RQMAdapter {
	/**
	 * The type string is sent to the server as the adapter type, and createProcessor compares
	 * requester types against the Selenium one.
	 */
	protected static final String CLA_ADAPTER_TYPE = "com.ibm.rqm.adapter.commandline";
	private static final String CLA_ADAPTER_DESCRIPTION = "Its a command Line Adapter";
	private static final String CLA_ADAPTER_DEFAULT_NAME = "Commandline Adapter";
	
	protected static final String SELENIUM_ADAPTER_TYPE = "com.ibm.rqm.adapter.selenium";
	private static final String SELENIUM_ADAPTER_DESCRIPTION = "JUnit Selenium Adapter";
	private static final String SELENIUM_ADAPTER_DEFAULT_NAME = "JUnit Selenium Adapter";

	private static final String COMMENT = "RQM Command Line Configuration File";
	protected static final String DEFAULT_PREFERENCES_NAME = "commandline.properties";
	protected static final String SELENIUM_PREFERENCES_NAME = "selenium.properties";
	
	/**
	 * Both capabilities are set on every AdapterInformation built in main, so the server may send
	 * either import or execute requests.
	 */
	private static final String[] ADAPTER_CAPABILITIES = {  "IMPORT", "EXECUTE" };
	/**
	 * this is the Command Line Adapter constructor it initializes the Server
	 * and Adapter information.
	 */
	public QMCommandLineAdapter(ServerInformation server,
			AdapterInformation adapter) {
		super(server, adapter);
	}

	/**
	 * This method will create a Command Line Processor.
	 * 
	 * @param requester
	 *            the requester to be used in the processor.
	 * @return the Command Line Processor that was created.
	 */
	@Override
	protected AbstractProcessor createProcessor(NewRequester requester) {
		
		//Get the maxservedRequests value to see if the property is set.
		int maxServedRequests=1;
        // A missing entry yields the default -1, which is not above 1 and so selects
        // single-threaded mode. An unparsable entry leaves the initial value 1.
        try { 
      	  maxServedRequests = CommandLinePreferences.prefs().getIntProperty("com.ibm.rqm.commandline.maxservedrequests",-1);     	    
        }catch (NumberFormatException e){
      	  Logger.Log.info("com.ibm.rqm.commandline.maxservedrequests entry is bad in preference file, the adapter will serve single request at a time.");
        }
		
        //If this an a Selenium adapter and maxServedRequests value is more than 1 exit.
		if(requester.getAdapter().getType().equals(SELENIUM_ADAPTER_TYPE) && maxServedRequests >1){
        	  // The Selenium adapter may only serve one request at a time, so a value above 1 ends
        	  // the process with status 1 instead of starting.
        	  Logger.Log.error("com.ibm.rqm.commandline.maxservedrequests entry is alllowed only for com.ibm.rqm.adapter.commandline in commandline.properties. Remove the entry com.ibm.rqm.commandline.maxservedrequests and then start Selenium adapter");
        	  System.exit(1);
        }
		
	    // For example, a value of 3 gives a MultiThreadQMCommandLineProcessor whose semaphore
	    // holds 3 permits. Values 1, 0 and -1 all give the plain QMCommandLineProcessor.
	    if(maxServedRequests >1){
	    	  if (Logger.Log.isDebugEnabled())
	    	     Logger.Log.debug("Max served requests found to be "+maxServedRequests+", starting adapter in multi threaded mode");
	    	  return new MultiThreadQMCommandLineProcessor(requester,maxServedRequests);
	    }else{
	    	  if (Logger.Log.isDebugEnabled())
	   	         Logger.Log.debug("Max served requests found to be "+maxServedRequests+", starting adapter in single threaded mode");
		      return new QMCommandLineProcessor(requester);
	    }
	}

	/**
	 * This method will create and start a command line adapter. The -configFile
	 * flag can be passed to provide a config file in case of disconnection.
	 * 
	 * @param args
	 *            the command line interface arguments passed. If {@code -configFile}
	 *            is passed the given configuration file will be used.
	 * 
	 * @see ConnectionInfo
	 * @see QMCommandLineAdapter
	 */
	public static void main(String[] args) {
		Properties arguments = new Properties();
		// Arguments are read as flag/value pairs, so a trailing flag with no value is dropped. For
		// example, "-configFile a.ini -x" maps only -configFile.
		for (int i = 0; i < args.length; i += 2) {
			if (args.length > (i + 1)) {
				arguments.put(args[i], args[i + 1]);
			}
		}
		ConnectionInfo conn;

		// Stays true unless an existing configuration file is found. It decides whether passwords
		// are decoded, whether registration is checked, and whether the file is rewritten.
		boolean firstStart = true;
		File configFile = null;

		if (arguments.containsKey("-configFile")) {
			String filePath = arguments.getProperty("-configFile");
			if (filePath != null) {
				configFile = new File(filePath);
			} else {
				Logger.Log.error("Invalid arguments");
				System.exit(1);
			}
		} else {
			// Without -configFile, a file of this name in the working directory is used.
			configFile = new File("Config2.ini");
		}

		AdapterEncryption crypt = AdapterEncryption.getInstance();
		// The connection details are parsed from the raw argument array independently of the map
		// built above.
		conn = CommandLineParser.loadArguments(args);

		if (conn == null) {
			Logger.Log.error("Invalid arguments");
			System.exit(1);
		}
		try {
			// The repository host is compared with local names and the local address. A match only
			// logs a warning, and a lookup failure is only logged; startup continues in every
			// case.
			String host = new URL(conn.getRepositoryAddress()).getHost();
			InetAddress addr = InetAddress.getLocalHost();
			String localAddr = addr.getHostAddress();
			if(host.equalsIgnoreCase("localhost") ||
			   host.equalsIgnoreCase("loopback")	||
			   host.equalsIgnoreCase("127.0.0.1")	||
 				host.equalsIgnoreCase(localAddr)) {
			  Logger.Log.warn("Adapter is running applications on the RQM server, these applications could be used for nefarious activities. Running an adapter on the RQM server is not recommended. ");
			}
		 } catch (MalformedURLException e2) {
			Logger.Log.warn("Error while validating host ");
		} catch (UnknownHostException e) {
			Logger.Log.warn("Error while getting host address");
		}

		try {
			// A directory is rejected by throwing inside this try, so the catch below logs it and
			// exits with status 1.
			if (configFile != null && configFile.isDirectory())
			{
				throw new IllegalArgumentException(" -configFile accepts the path to a configuration file. The value passed is a directory.");
			}
			if (configFile != null && configFile.exists())
			{
				firstStart = false;
				Logger
						.Log
						.info("Adapter is reconnecting. Using saved configuration information from "
								+ configFile.getName());
			}
			// A missing file is not fatal; the adapter relies on the command line values alone.
			if (configFile != null && !configFile.exists())
			{
				Logger
						.Log.warn("Configuration file "
								+ configFile.getAbsolutePath()
								+ " does not exist, adapter will use the arguments passed");
			}
		} catch (Exception e2) {
			Logger.Log.error("QMCommandLineAdapter : Error while starting");
			Logger.Log.error(e2.getMessage());
			Logger.Log.debug(e2);
			System.exit(1);
		}

		File prefsFile = null;
		boolean foundSeleniumPrefsFile = false;
		try {
			// Lookup order for preferences: an explicit -preferences path, then
			// selenium.properties, then commandline.properties, each resolved against the working
			// directory.
			if (arguments.containsKey("-preferences")) {
				prefsFile = new File((String) arguments.get("-preferences"));
			} else {
				File seleniumPrefs = new File(SELENIUM_PREFERENCES_NAME);
				if (seleniumPrefs.exists()) {
					prefsFile = seleniumPrefs;
					foundSeleniumPrefsFile = true; //the Selenium classpath is then required below
				} else
					prefsFile = new File(DEFAULT_PREFERENCES_NAME);
			}

			// A load failure is only logged, and startup continues.
			new CommandLinePreferences(prefsFile);
		} catch (Exception e1) {
			Logger.Log.warn("Preferences file can not be loaded : "
					+ prefsFile);
			Logger.Log.debug(e1);
		}
		
		//read the commandline prefs file to determine whether user is starting this in a selenium adapter mode
		String adapterType = CLA_ADAPTER_TYPE;
		String adapterName = CLA_ADAPTER_DEFAULT_NAME;
		String adapterDesc = CLA_ADAPTER_DESCRIPTION;		
		// A non-empty classpath switches the type, name and description to Selenium. If
		// selenium.properties was picked up but lacks this entry, the process exits.
		String seleniumClasspath = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.selenium.seleniumClasspath", null);
		if (seleniumClasspath != null && seleniumClasspath.length()>0){
			adapterType = SELENIUM_ADAPTER_TYPE;
			adapterName = SELENIUM_ADAPTER_DEFAULT_NAME;
			adapterDesc = SELENIUM_ADAPTER_DESCRIPTION;
		} else if (foundSeleniumPrefsFile){
			Logger.Log.error("com.ibm.rqm.selenium.seleniumClasspath is not set correctly in selenium.properties, exiting!");
			System.exit(1);
		}
		
		// The preference is copied into a system property so code that reads system properties
		// sees the same limit.
		String maxAttachedFileSize = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize",
		    null);
		if (maxAttachedFileSize != null)
		{
			System.setProperty(
			    "com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize",
			    maxAttachedFileSize);
		}
		
		// Only the default name "RQM Adapter" is replaced, so a name passed explicitly is kept.
		if(conn.getAdapterName().equals("RQM Adapter")){
			conn.setAdapterName(adapterName);
		}

		String password = conn.getPassword();
		// On a reconnect without -password, the password comes from the saved file. It is
		// decrypted when it is in the RQM encrypted form, and Base64-decoded as UTF-8 otherwise.
		// An encoding failure is logged and the value is used as it stands.
		if (!firstStart && !arguments.containsKey("-password")) {
		    try {
	    		if(AesEncryptUtil.isRQMErypted(password)){
	    			password = crypt.decrypt(password);
	    		}else{
	    			password = new String(new Base64().decode(password
			
				.getBytes("UTF-8")),"UTF-8");
	    		}
			} catch (UnsupportedEncodingException e) {
				Logger.Log
				.error("QMCommandLineAdapter : password decode error");
	    		  Logger.Log.debug(e);
			}
		}
		String proxyPassword = conn.getProxyPassword();
		// On a first start, or when -proxyPassword is given, the proxy password is taken as plain
		// text. Otherwise it is decrypted only when it is in the RQM encrypted form.
		if(firstStart || arguments.containsKey("-proxyPassword")){
			
		}else{
			if(AesEncryptUtil.isRQMErypted(proxyPassword)){
				proxyPassword = crypt.decrypt(proxyPassword);
			}
		}

		ServerInformation server = new ServerInformation(conn
				.getRepositoryAddress());
		server.setLogin(conn.getUserId());
		server.setPassword(password);
		server.setProjectAreaAlias(conn.getProjectAreaAlias());
		server.setProxy(conn.getProxy());
		server.setProxyPort(conn.getProxyPort());
		server.setProxyUser(conn.getProxyUser());
		server.setProxyPassword(proxyPassword);

		AdapterInformation adapter = new AdapterInformation(conn
				.getAdapterId(), conn.getAdapterName(), adapterType);
		adapter.setDescription(adapterDesc);
		adapter.setPollingInterval((int) conn.getPollingInterval());
		adapter.setCapabilities(ADAPTER_CAPABILITIES);
        
		//initialize a temp requester and see if there are any errors (eg, no project area exist)
		NewRequester tempRequester = new NewRequester(server, null);
		// A null result keeps the alias already set from the connection details.
		String projectAlias = tempRequester.getProjectAreaAlias(conn.getProjectAreaAlias());
		if(projectAlias!=null) {
			server.setProjectAreaAlias(projectAlias);
		}
		
		// Without a successful login nothing else can work, so the process exits here.
		if(!tempRequester.wasInitialLoginSuccessful()) {
			Logger.Log.error("Failed to log in to server at " + conn.getRepositoryAddress()
					+ ". Please check the repository URL " + conn.getRepositoryAddress()
					+ ", user name " + conn.getUserId()
					+ " and its password and try again. Make sure that the Server is available.");
			System.exit(1);
		}
		
        // 0 continues. 1 reports the public URI the server expects. 2 lists the project areas the
        // server returned. Any other value reports the code. Every nonzero case ends with
        // System.exit(1), so none falls through into the next.
        int serverStatus = tempRequester.getServerInfoStatus();
		switch(serverStatus) {
			// no error
			case 0:
				break;
				
			// public URI required
			case 1: 
				String publicUri = tempRequester.getPublicURI();
				Logger.Log.error("The specified repository URL must use the public URI of the server: " + publicUri);
				System.exit(1);
				
			// project area alias not found
			case 2:
				// When no alias was given, the server's default alias is shown in the message
				// instead.
				String specifiedProjectArea = (conn.getProjectAreaAlias()!=null)?conn.getProjectAreaAlias():server.getDefaultProjectAreaAlias();
				Map<String,String> aliasToNameMap = tempRequester.getAllProjectAreas();
				Iterator<String> aliasToNameKeyIterator = null;
				
				System.err.println("Attempting to connect using project area \"" + specifiedProjectArea
						+ "\" failed.  No such project area was found.");
				
				if(aliasToNameMap!=null && aliasToNameMap.size()>0) {
					System.out.println("Here is a list of Project Areas detected on server.  Please use -projectArea option to specify one of the following project area:");
					
					aliasToNameKeyIterator = aliasToNameMap.keySet().iterator();
					while (aliasToNameKeyIterator.hasNext()) {
						String alias = aliasToNameKeyIterator.next();
						String name = aliasToNameMap.get(alias);
						System.out.println("\tName: \"" + name + "\"\tAlias: " + alias);
					}
				} else {
					System.out.println("No project areas detected on the server.  Verify project area exist and specified user is able to login to the provided project area.");
				}
				System.out.println("See -projectArea option in Command Line Adapter readme.txt file for more information.");
				
				System.exit(1);
			
			default:
				Logger.Log.error("Encountered an error while validating the specified server information.  Status code: " + serverStatus);
				System.exit(1);
		}

		QMCommandLineAdapter commandLine = new QMCommandLineAdapter(server,
				adapter);
		boolean isRegistered = false;

		// Only a reconnect checks registration. Any exception counts as not registered, which
		// forces registration below.
		if (!firstStart) {
			try	{
				isRegistered = commandLine.getRequester().isAdapterRegistered();
				if (!isRegistered) {
					Logger.Log
							.info("Stored configuration is out of sync. Adapter is re-registering.");
				}
			} catch (Exception exception) {
				isRegistered = false;
			}
		}
		// When the file is absent, configProps is empty, so any of -sleepTime, -adapter or
		// -adapterName given on the command line counts as changed.
		Properties configProps = loadConfigFile(configFile);
		boolean regArgsChanged = isRegisteredArgsChanged(arguments, configProps);

		// Registration runs on a first start or when the server no longer knows the adapter. A
		// failure is only logged, and startup goes on.
		if (firstStart || !isRegistered)
		{
			try {
				commandLine.getRequester().register();
			} catch (Exception e2) {
				Logger.Log
						.warn("Failed to save configuration file for the command line adapter");
				Logger.Log.debug(e2);
			}
		}

		// The file is rewritten when one of these holds: this is a first start, a registered
		// argument changed, the stored password is not in encrypted form, or a non-empty stored
		// proxy password is not in encrypted form. This brings plain or Base64 passwords into the
		// encrypted form.
		if ((firstStart || regArgsChanged || !AesEncryptUtil.isRQMErypted(configProps.getProperty("rqm.password"))) 
				|| ((configProps.getProperty("rqm.proxyPassword") != null && !"".equals(configProps.getProperty("rqm.proxyPassword")) 
				    && !AesEncryptUtil.isRQMErypted(configProps.getProperty("rqm.proxyPassword")))))
		{
			storeProperties(server, adapter, configFile, crypt);
		}

		Logger.Log.info("Created " + adapterName);
	
		// Joining keeps main alive until the adapter thread ends. An interrupt simply lets main
		// return.
		Thread thread = commandLine.start();
		try {
			thread.join();
		} catch (InterruptedException e2) {
			//Do Nothing
		}
	}

	/**
	 * This method will create a configuration file with the server, adapter and
	 * password information (encrypted) if given.
	 * 
	 * @param server
	 *            the server information to be saved in the configuration file.
	 * @param adapter
	 *            the adapter information to be saved in the configuration file.
	 * @param configFile
	 *            the configuration file to be created or overwritten.
	 * @param crypt
	 *            the encryption used to encrypt the password.
	 */
	public static void storeProperties(ServerInformation server,
			AdapterInformation adapter, File configFile, AdapterEncryption crypt) {
		// Required fields are always written. The project area and proxy fields are written only
		// when non-null. Both passwords pass through crypt.encrypt before storage. Errors are
		// logged and never thrown to the caller.
		FileOutputStream fos = null;
		try {
			Properties properties = new Properties();
			properties.setProperty("rqm.repository", server.getUrl());
			properties.setProperty("rqm.adapterId", adapter.getId());
			properties.setProperty("rqm.user", server.getLogin());
			properties.setProperty("rqm.password", crypt.encrypt(server
					.getPassword()));
			properties.setProperty("rqm.sleepTime", Integer.toString(adapter
					.getPollingInterval()));
			properties.setProperty("rqm.adapterName", adapter.getName());
			if (server.getProjectAreaAlias() != null)
				properties.setProperty("rqm.ProjectArea", server
						.getProjectAreaAlias());
			if (server.getProxy() != null)
				properties.setProperty("rqm.proxy", server.getProxy());
			if (server.getProxyPort() != null)
				properties
						.setProperty(
								"rqm.proxyPort",
								server
										.getProxyPort());
			if (server.getProxyUser() != null)
				properties.setProperty("rqm.proxyUser", server
						.getProxyUser());
			if (server.getProxyPassword() != null)
				properties.setProperty("rqm.proxyPassword", crypt
						.encrypt(server.getProxyPassword()));
			// Opening the stream truncates the file, so the written properties replace the whole
			// previous content.
			fos = new FileOutputStream(configFile);
			properties.storeToXML(fos, COMMENT);
		} catch (FileNotFoundException e) {
			Logger
					.Log
							.error("storeProperties: Failed to save configuration file for the command line adapter");
			Logger.Log.debug(e);
		} catch (IOException e) {
			Logger
					.Log
							.error("storeProperties: Failed to save configuration file for the command line adapter");
			Logger.Log.debug(e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				//Do nothing
			}
		}
	}

	/**
	 * Checks whether the sleep time, adapter id or adapter name passed as
	 * arguments differ from the ones in the configuration file.
	 * 
	 * @param args
	 *            the command line arguments
	 * @param configFileProps
	 *            the properties loaded from the configuration file
	 * @return true if any of these arguments changed
	 */
	private static boolean isRegisteredArgsChanged(Properties args, Properties configFileProps) {
		// Values are compared as raw strings. For example, -sleepTime 60 against a stored "60" is
		// unchanged, but against a missing key it counts as changed.
		if ((args.containsKey("-sleepTime") && !args.get("-sleepTime").equals(configFileProps.get("rqm.sleepTime")))
		    || (args.containsKey("-adapter") && !args.get("-adapter").equals(configFileProps.get("rqm.adapterId")))
		    || (args.containsKey("-adapterName") && !args.get("-adapterName").equals(configFileProps.get("rqm.adapterName"))))
		{
			return true;
		}
		return false;
	}

	/**
	 * Loads the config file if possible
	 * 
	 * @param configFile
	 *            the configuration file to read
	 * @return the loaded properties, empty if the file could not be read
	 */
	private static Properties loadConfigFile(File configFile)
	{
		// An empty Properties object is returned when there is no file or nothing could be read.
		Properties props = new Properties();
		if (configFile != null && configFile.exists())
		{
			FileInputStream propertyFile = null;
			FileOutputStream outStream = null;
			try
			{
				propertyFile = new FileInputStream(configFile);
				props = new Properties();
				try
				{
					// XML is tried first. On a format error the file is reopened and read as plain
					// key=value lines, then written back as XML, so the next load takes the XML
					// path.
					props.loadFromXML(propertyFile);
				} catch (InvalidPropertiesFormatException e)
				{ // file could be in existing .ini format
					propertyFile.close();
					propertyFile = new FileInputStream(configFile);
					props.load(propertyFile);
					outStream = new FileOutputStream(configFile);
					props.storeToXML(outStream, "Command Line Adapter Configuration");
				}
			} catch (Throwable t)
			{
				// Any failure, including during the conversion, is only logged. props may then
				// hold the entries read before the failure.
				Logger.Log.error("Error loading configuration file properties.");
			} finally
			{
				try
				{
					if (propertyFile != null)
					{
						propertyFile.close();
					}
				} catch (IOException e)
				{
					//do nothing
				}
				try
				{
					if (outStream != null)
					{
						outStream.close();
					}
				} catch (IOException e)
				{
					//do nothing
				}
			}
		}
		return props;
	}

}
