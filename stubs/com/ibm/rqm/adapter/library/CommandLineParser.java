/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Reads the adapter's arguments; what they leave out comes from the configuration file.
 */
public class CommandLineParser {
	private static final String DEFAULT_CONFIG_FILE = "Config2.ini";
	private static final String DEFAULT_ADAPTER_NAME = "RQM Adapter";
	private static final String DEFAULT_SLEEP_TIME = "5";

	/**
	 * @return the connection information, or null when the arguments can't be used
	 */
	public static ConnectionInfo loadArguments(String[] args) {
		if (args.length % 2 != 0) {
			return null;
		}
		Properties arguments = new Properties();
		for (int i = 0; i < args.length; i += 2) {
			arguments.setProperty(args[i], args[i + 1]);
		}
		Properties config = loadConfig(new File(arguments.getProperty("-configFile", DEFAULT_CONFIG_FILE)));
		if (config == null) {
			return null;
		}
		String repository = value(arguments, "-repository", config, "rqm.repository");
		String user = value(arguments, "-user", config, "rqm.user");
		String password = value(arguments, "-password", config, "rqm.password");
		String adapterId = value(arguments, "-adapter", config, "rqm.adapterId");
		String sleepTime = value(arguments, "-sleepTime", config, "rqm.sleepTime");
		String adapterName = value(arguments, "-adapterName", config, "rqm.adapterName");
		if (repository == null || user == null || password == null || adapterId == null) {
			return null;
		}
		long pollingInterval;
		try {
			pollingInterval = Long.parseLong(sleepTime != null ? sleepTime : DEFAULT_SLEEP_TIME);
		} catch (NumberFormatException e) {
			return null;
		}
		return new ConnectionInfo(repository, user, password, adapterId,
				adapterName != null ? adapterName : DEFAULT_ADAPTER_NAME,
				value(arguments, "-projectArea", config, "rqm.ProjectArea"), pollingInterval,
				value(arguments, "-proxy", config, "rqm.proxy"), value(arguments, "-proxyPort", config, "rqm.proxyPort"),
				value(arguments, "-proxyUser", config, "rqm.proxyUser"),
				value(arguments, "-proxyPassword", config, "rqm.proxyPassword"));
	}

	private static String value(Properties arguments, String option, Properties config, String key) {
		return arguments.getProperty(option, config.getProperty(key));
	}

	/**
	 * @return the configuration file's properties (XML or plain form), empty when it does not exist, null when
	 *         it can't be read
	 */
	private static Properties loadConfig(File file) {
		Properties config = new Properties();
		if (!file.isFile()) {
			return config;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				config.loadFromXML(in);
			} catch (InvalidPropertiesFormatException e) {
				in.close();
				in = new FileInputStream(file);
				config.load(in);
			} finally {
				in.close();
			}
			return config;
		} catch (IOException e) {
			return null;
		}
	}
}
