/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;

/**
 * The adapter's client of the RQM server: HTTP with Basic authentication, Atom documents parsed with Abdera.
 * <p>
 * Paths under the repository address: {@code service/info} (public URI and project areas),
 * {@code service/adapters/<projectArea>/<adapterId>} (registration; {@code /tasks} lists the tasks and
 * instructions), a task's URL (the task; {@code /progress}, {@code /result} and {@code /import} take what the
 * adapter sends), {@code service/attachments?name=} and {@code service/resources?resourceURN=}.
 */
public class NewRequester {
	public static final String DC_NS = "http://purl.org/dc/elements/1.1/";
	public static final String QM_NS = "urn:rqm-standin:qm";
	public static final String QMTASK_NS = "urn:rqm-standin:qmtask";
	public static final QName INSTRUCTION = qname("qmtask:instruction");
	public static final QName VARIABLE = qname("qmtask:variable");
	private static final Abdera ABDERA = new Abdera();
	private static final Object PARSER_LOCK = new Object();

	private final ServerInformation server;
	private final AdapterInformation adapter;
	private boolean initialLoginSuccessful = false;
	private String publicURI = null;
	private final Map<String, String> projectAreas = new LinkedHashMap<String, String>();

	/**
	 * Logs in to the server and reads its public URI and project areas.
	 */
	public NewRequester(ServerInformation server, AdapterInformation adapter) {
		this.server = server;
		this.adapter = adapter;
		try {
			Feed info = (Feed) call("GET", repository() + "/service/info", null);
			publicURI = getValue("qm:publicURI", info);
			for (Entry area : info.getEntries()) {
				projectAreas.put(getValue("qm:alias", area), area.getTitle());
			}
			initialLoginSuccessful = true;
		} catch (AdapterException e) {
			Logger.Log.debug("Login failed", e);
		}
	}

	/**
	 * @return the name, with its namespace, of an element written as prefix:name (dc, qm, qmtask)
	 */
	public static QName qname(String prefixedName) {
		String[] parts = prefixedName.split(":", 2);
		String ns = parts[0].equals("dc") ? DC_NS : parts[0].equals("qm") ? QM_NS : QMTASK_NS;
		return new QName(ns, parts[1], parts[0]);
	}

	public boolean wasInitialLoginSuccessful() {
		return initialLoginSuccessful;
	}

	public String getPublicURI() {
		return publicURI;
	}

	/**
	 * @return project area alias to name
	 */
	public Map<String, String> getAllProjectAreas() {
		return projectAreas;
	}

	/**
	 * @return the alias of the project area given by its alias or name, or null
	 */
	public String getProjectAreaAlias(String projectArea) {
		if (projectArea == null || projectAreas.containsKey(projectArea)) {
			return projectArea;
		}
		for (Map.Entry<String, String> area : projectAreas.entrySet()) {
			if (projectArea.equals(area.getValue())) {
				return area.getKey();
			}
		}
		return null;
	}

	/**
	 * @return 0 when the server information is fine, 1 when the repository address is not the server's public URI,
	 *         2 when the project area does not exist
	 */
	public int getServerInfoStatus() {
		if (publicURI != null && !trimSlash(publicURI).equals(repository())) {
			return 1;
		}
		return projectAreas.containsKey(projectArea()) ? 0 : 2;
	}

	public AdapterInformation getAdapter() {
		return adapter;
	}

	public void register() throws AdapterException {
		Entry entry = ABDERA.newEntry();
		entry.setTitle(adapter.getName());
		entry.setSummary(adapter.getDescription());
		add(entry, "qm:type", adapter.getType());
		add(entry, "qm:pollingInterval", String.valueOf(adapter.getPollingInterval()));
		for (String capability : adapter.getCapabilities()) {
			add(entry, "qm:capability", capability);
		}
		call("PUT", adapterUrl(), entry);
	}

	public boolean isAdapterRegistered() throws AdapterException {
		try {
			int code = open(adapterUrl(), "GET").getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_FOUND) {
				throw new AdapterException("GET " + adapterUrl() + ": HTTP " + code);
			}
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			throw new AdapterException(e.getMessage(), e);
		}
	}

	/**
	 * @return the feed of this adapter's tasks, with its instructions
	 */
	Feed getTasks() throws AdapterException {
		return (Feed) call("GET", adapterUrl() + "/tasks", null);
	}

	/**
	 * @return the task as the server has it now
	 */
	public Element getResponse(String url) throws AdapterException {
		return call("GET", url, null);
	}

	/**
	 * @return the text of the element's child of that name (prefix:name), or null
	 */
	public String getValue(String prefixedName, Element element) {
		Element child = element.getFirstChild(qname(prefixedName));
		return child != null ? child.getText() : null;
	}

	public String getLinkHref(String prefixedName, Element element) {
		Element child = element.getFirstChild(qname(prefixedName));
		return child != null ? child.getAttributeValue("href") : null;
	}

	public Properties getExecutionVariables(Element element) {
		Properties variables = new Properties();
		if (element != null) {
			for (Element child : element.getElements()) {
				if (VARIABLE.equals(child.getQName())) {
					variables.setProperty(child.getAttributeValue("name"), child.getText());
				}
			}
		}
		return variables;
	}

	public void logProgress(String url, int progress, int responseCode, String message) throws AdapterException {
		logProgress(url, progress, responseCode, message, null, null, null);
	}

	public void logProgress(String url, int progress, int responseCode, String message, String resultUrl,
			CustomProperty[] properties, Properties executionVariables) throws AdapterException {
		Entry entry = ABDERA.newEntry();
		add(entry, "qm:progress", String.valueOf(progress));
		add(entry, "qm:responseCode", String.valueOf(responseCode));
		add(entry, "qm:message", message);
		add(entry, "qm:resultUrl", resultUrl);
		addProperties(entry, properties);
		addVariables(entry, executionVariables);
		call("POST", url + "/progress", entry);
	}

	/**
	 * Writes the resource to out (at most maxBytes of it, when not negative).
	 * 
	 * @return the response headers, with the response code under rqm_responseCode
	 */
	public Map<String, Object> downloadResource(String url, OutputStream out, long maxBytes) throws IOException {
		HttpURLConnection connection = open(url, "GET");
		int code = connection.getResponseCode();
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				headers.put(header.getKey(), header.getValue().size() == 1 ? header.getValue().get(0) : header.getValue());
			}
		}
		headers.put("rqm_responseCode", Integer.valueOf(code));
		if (code == HttpURLConnection.HTTP_OK) {
			copy(connection.getInputStream(), out, maxBytes);
		}
		return headers;
	}

	/**
	 * Sends the names of the scripts found in folder to the import task at url.
	 */
	public void uploadResources(String url, String[] names, String folder) throws AdapterException {
		Entry entry = ABDERA.newEntry();
		add(entry, "qmtask:scriptPath", folder);
		for (String name : names) {
			add(entry, "qmtask:script", name);
		}
		call("POST", url + "/import", entry);
	}

	/**
	 * Uploads a file.
	 * 
	 * @param name the attachment's name, URL encoded
	 * @return the attachment's id
	 */
	public String createAttachment(File file, String contentType, String name) throws IOException {
		HttpURLConnection connection = open(repository() + "/service/attachments?name=" + name, "POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/octet-stream");
		InputStream in = new FileInputStream(file);
		OutputStream out = connection.getOutputStream();
		try {
			copy(in, out, -1);
		} finally {
			in.close();
			out.close();
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
			throw new IOException("Upload of " + file + " failed: HTTP " + connection.getResponseCode());
		}
		return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Creates the task's execution result.
	 */
	public void createResult(String resultUrl, Element task, ILogResult result) throws AdapterException {
		postResult(task, (AbstractLogResult) result, false);
	}

	/**
	 * Creates the task's execution result, with a step result for each of its log events.
	 */
	public void createResultWithElements(String resultUrl, Element task, ILogResult result) throws AdapterException {
		postResult(task, (AbstractLogResult) result, true);
	}

	private void postResult(Element task, AbstractLogResult result, boolean withSteps) throws AdapterException {
		Entry entry = ABDERA.newEntry();
		add(entry, "qm:state", String.valueOf(result.status));
		add(entry, "qm:starttime", String.valueOf(result.startTime));
		add(entry, "qm:endtime", String.valueOf(result.endTime));
		add(entry, "qm:notes", result.notes);
		addProperties(entry, result.getCustomProperties());
		addVariables(entry, result.executionVariables);
		if (withSteps && result.logEvents != null) {
			for (ILogEvent logEvent : result.logEvents) {
				AbstractLogEvent event = (AbstractLogEvent) logEvent;
				Element step = add(entry, "qm:step", event.description != null ? event.description : "");
				step.setAttributeValue("state", String.valueOf(event.resultState));
				step.setAttributeValue("starttime", String.valueOf(event.starttime));
				step.setAttributeValue("endtime", String.valueOf(event.endtime));
			}
		}
		try {
			for (Map.Entry<File, String> attachment : result.attachments.entrySet()) {
				File file = attachment.getKey();
				add(entry, "qm:attachment", createAttachment(file, attachment.getValue(), encode(file.getName())));
			}
			for (String attachmentId : result.attachmentIds) {
				add(entry, "qm:attachment", attachmentId);
			}
			attachListedFiles(entry);
		} catch (IOException e) {
			throw new AdapterException("Failed to upload the attachments: " + e.getMessage(), e);
		}
		call("POST", ((Entry) task).getId() + "/result", entry);
	}

	/**
	 * Uploads the files that the script listed (name=path) in the attachments file, as large as the
	 * com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize bytes at most.
	 */
	private void attachListedFiles(Entry entry) throws IOException {
		String listPath = System.getProperty("com.ibm.rqm.adapter.resultAttachmentsFile");
		if (listPath == null || !new File(listPath).isFile()) {
			return;
		}
		Properties listed = new Properties();
		InputStream in = new FileInputStream(listPath);
		try {
			listed.load(in);
		} finally {
			in.close();
		}
		long maxSize = Long.parseLong(System.getProperty("com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize", "-1"));
		for (String name : listed.stringPropertyNames()) {
			File file = new File(listed.getProperty(name));
			if (!file.isFile() || (maxSize >= 0 && file.length() > maxSize)) {
				Logger.Log.warn("Attachment " + name + " is not attached: " + file + " is missing or larger than "
						+ maxSize + " bytes");
				continue;
			}
			add(entry, "qm:attachment", createAttachment(file, URLConnection.guessContentTypeFromName(file.getName()), encode(name)));
		}
	}

	private String projectArea() {
		return server.getProjectAreaAlias() != null ? server.getProjectAreaAlias() : server.getDefaultProjectAreaAlias();
	}

	private String repository() {
		return trimSlash(server.getUrl());
	}

	private String adapterUrl() {
		return repository() + "/service/adapters/" + encode(projectArea()) + "/" + encode(adapter.getId());
	}

	private static String trimSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element add(ExtensibleElement parent, String prefixedName, String text) {
		return text != null ? parent.addSimpleExtension(qname(prefixedName), text) : null;
	}

	private static void addProperties(Entry entry, CustomProperty[] properties) {
		if (properties != null) {
			for (CustomProperty property : properties) {
				Element element = add(entry, "qm:customProperty", property.getPropertyValue());
				if (element != null) {
					element.setAttributeValue("name", property.getPropertyName());
					element.setAttributeValue("prefix", property.getPrefix());
					element.setAttributeValue("namespace", property.getNameSpace());
				}
			}
		}
	}

	private static void addVariables(Entry entry, Properties variables) {
		if (variables != null) {
			for (String name : variables.stringPropertyNames()) {
				add(entry, "qmtask:variable", variables.getProperty(name)).setAttributeValue("name", name);
			}
		}
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection;
		if (server.getProxy() != null && server.getProxy().length() > 0) {
			int port = server.getProxyPort() != null ? Integer.parseInt(server.getProxyPort()) : 80;
			connection = (HttpURLConnection) new URL(url).openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getProxy(), port)));
			if (server.getProxyUser() != null) {
				connection.setRequestProperty("Proxy-Authorization", basic(server.getProxyUser(), server.getProxyPassword()));
			}
		} else {
			connection = (HttpURLConnection) new URL(url).openConnection();
		}
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", basic(server.getLogin(), server.getPassword()));
		return connection;
	}

	private static String basic(String user, String password) {
		String credentials = user + ":" + (password != null ? password : "");
		return "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the root of the Atom document that the server answers, null when it answers none
	 */
	private Element call(String method, String url, Element body) throws AdapterException {
		try {
			HttpURLConnection connection = open(url, method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/atom+xml");
				OutputStream out = connection.getOutputStream();
				body.writeTo(out);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code >= 300) {
				throw new AdapterException(method + " " + url + ": HTTP " + code);
			}
			byte[] response = readAll(connection.getInputStream());
			if (response.length == 0) {
				return null;
			}
			synchronized (PARSER_LOCK) {
				Document<Element> document = ABDERA.getParser().parse(new ByteArrayInputStream(response));
				document.complete();
				return document.getRoot();
			}
		} catch (IOException e) {
			throw new AdapterException(method + " " + url + ": " + e.getMessage(), e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out, -1);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte[] buffer = new byte[8192];
		long left = maxBytes >= 0 ? maxBytes : Long.MAX_VALUE;
		int read;
		while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
			out.write(buffer, 0, read);
			left -= read;
		}
		in.close();
	}
}
