/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

/**
 * The RQM server that the adapter works for, and how it logs in.
 */
public class ServerInformation {
	private static final String DEFAULT_PROJECT_AREA_ALIAS = "default";
	private String url;
	private String login;
	private String password;
	private String projectAreaAlias;
	private String proxy;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;

	public ServerInformation(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getDefaultProjectAreaAlias() {
		return DEFAULT_PROJECT_AREA_ALIAS;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProjectAreaAlias() {
		return projectAreaAlias;
	}

	public void setProjectAreaAlias(String projectAreaAlias) {
		this.projectAreaAlias = projectAreaAlias;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
