/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library;

/**
 * What the adapter needs to connect: read by {@link CommandLineParser} from the arguments and the configuration file.
 */
public class ConnectionInfo {
	private final String repositoryAddress;
	private final String userId;
	private final String password;
	private final String adapterId;
	private String adapterName;
	private final String projectAreaAlias;
	private final long pollingInterval;
	private final String proxy;
	private final String proxyPort;
	private final String proxyUser;
	private final String proxyPassword;

	ConnectionInfo(String repositoryAddress, String userId, String password, String adapterId, String adapterName,
			String projectAreaAlias, long pollingInterval, String proxy, String proxyPort, String proxyUser,
			String proxyPassword) {
		this.repositoryAddress = repositoryAddress;
		this.userId = userId;
		this.password = password;
		this.adapterId = adapterId;
		this.adapterName = adapterName;
		this.projectAreaAlias = projectAreaAlias;
		this.pollingInterval = pollingInterval;
		this.proxy = proxy;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	public String getRepositoryAddress() {
		return repositoryAddress;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getProjectAreaAlias() {
		return projectAreaAlias;
	}

	/** @return the polling interval, in seconds */
	public long getPollingInterval() {
		return pollingInterval;
	}

	public String getProxy() {
		return proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}
}
