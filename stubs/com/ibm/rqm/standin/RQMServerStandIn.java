/* Stand-in for the Rational Quality Manager server (not the real server): the other side of the requester of stubs/. */
package com.ibm.rqm.standin;

import static com.ibm.rqm.adapter.library.data.NewRequester.qname;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;

import com.ibm.rqm.adapter.library.data.NewRequester;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A small RQM server for the adapter, on localhost, at http://localhost:&lt;port&gt;/qm.
 * <p>
 * Started with {@code <port> <user> <password> <folder> <alias>=<name>...} (its project areas). Tasks are files
 * {@code <folder>/tasks/<id>.task} in properties form: {@code adapter} (the adapter id; the first adapter that polls when left out),
 * {@code kind} (execution or import), {@code command}, {@code arguments}, {@code fullpath}, {@code relativepath},
 * {@code managedbyadapter}, {@code properties}, {@code scriptPath}, {@code resource} (a file of
 * {@code <folder>/resources}) and {@code var.<name>} (execution variables). A file {@code <folder>/tasks/<id>.cancel}
 * cancels the task. What the adapter sends is written into {@code <folder>/results} ({@code <id>.progress},
 * {@code <id>.result}, {@code <id>.import}) and {@code <folder>/attachments}. Registered adapters are kept in memory
 * only.
 */
public class RQMServerStandIn implements HttpHandler {
	private static final String[] TASK_KEYS = { "command", "arguments", "fullpath", "relativepath", "managedbyadapter",
			"properties", "scriptPath" };
	private final Abdera abdera = new Abdera();
	private final String base;
	private final String authorization;
	private final Map<String, String> projectAreas;
	private final File tasks;
	private final File resources;
	private final File results;
	private final File attachments;
	private final HttpServer httpServer;
	/** registered adapters: project area alias/adapter id */
	private final Set<String> adapters = new HashSet<String>();
	/** variables set on the tasks by their results */
	private final Map<String, Properties> resultVariables = new HashMap<String, Properties>();
	/** tasks that name no adapter: task id to the adapter that polled first */
	private final Map<String, String> claims = new HashMap<String, String>();
	private final Map<String, String> attachmentNames = new HashMap<String, String>();
	private int lastId = 0;

	public RQMServerStandIn(int port, String user, String password, File folder, Map<String, String> projectAreas)
			throws IOException {
		this.authorization = "Basic " + java.util.Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.projectAreas = projectAreas;
		this.tasks = new File(folder, "tasks");
		this.resources = new File(folder, "resources");
		this.results = new File(folder, "results");
		this.attachments = new File(folder, "attachments");
		for (File dir : new File[] { tasks, resources, results, attachments }) {
			dir.mkdirs();
		}
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + httpServer.getAddress().getPort() + "/qm";
		httpServer.createContext("/qm/", this);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("Usage: <port> <user> <password> <folder> <alias>=<name>...");
			System.exit(1);
		}
		Map<String, String> areas = new LinkedHashMap<String, String>();
		for (int i = 4; i < args.length; i++) {
			String[] area = args[i].split("=", 2);
			areas.put(area[0], area.length > 1 ? area[1] : area[0]);
		}
		RQMServerStandIn server = new RQMServerStandIn(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), areas);
		System.out.println("RQM server stand-in at " + server.getUrl());
	}

	/** @return the repository address (the public URI) */
	public String getUrl() {
		return base;
	}

	public void stop() {
		httpServer.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"RQM\"");
				send(exchange, 401, null);
				return;
			}
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getRawPath().substring("/qm/service/".length()).split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			String query = exchange.getRequestURI().getRawQuery();
			String parameter = query != null ? URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8") : null;
			if (path[0].equals("info")) {
				send(exchange, 200, info());
			} else if (path[0].equals("adapters") && path.length >= 3) {
				String adapter = path[1] + "/" + path[2];
				if (method.equals("PUT")) {
					Entry registration = (Entry) parse(exchange);
					adapters.add(adapter);
					System.out.println("Registered adapter " + path[2] + " (" + value(registration, "qm:type")
							+ ") in project area " + path[1]);
					send(exchange, 200, null);
				} else if (!adapters.contains(adapter)) {
					send(exchange, 404, null);
				} else {
					send(exchange, 200, path.length > 3 ? tasksOf(path[2]) : null);
				}
			} else if (path[0].equals("tasks") && path.length == 2 && new File(tasks, path[1] + ".task").isFile()) {
				send(exchange, 200, task(path[1]));
			} else if (path[0].equals("tasks") && path.length == 3 && method.equals("POST")) {
				received(path[1], path[2], (Entry) parse(exchange));
				send(exchange, 200, null);
			} else if (path[0].equals("attachments") && method.equals("POST")) {
				String id = String.valueOf(++lastId);
				attachmentNames.put(id, id + "_" + new File(parameter).getName());
				write(new File(attachments, attachmentNames.get(id)), read(exchange.getRequestBody()), false);
				exchange.sendResponseHeaders(201, 0);
				exchange.getResponseBody().write(id.getBytes(StandardCharsets.UTF_8));
				exchange.close();
			} else if (path[0].equals("resources") && new File(resources, new File(parameter).getName()).isFile()) {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(read(new FileInputStream(new File(resources, new File(parameter).getName()))));
				exchange.close();
			} else {
				send(exchange, 404, null);
			}
		} catch (RuntimeException e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			System.err.println(trace);
			send(exchange, 500, null);
		}
	}

	private Feed info() {
		Feed feed = abdera.newFeed();
		feed.setId(base);
		feed.setTitle("RQM server stand-in");
		feed.setUpdated(new Date());
		feed.addSimpleExtension(qname("qm:publicURI"), base);
		for (Map.Entry<String, String> area : projectAreas.entrySet()) {
			Entry entry = feed.addEntry();
			entry.setTitle(area.getValue());
			entry.addSimpleExtension(qname("qm:alias"), area.getKey());
		}
		return feed;
	}

	/**
	 * @return the adapter's tasks that have not ended, and its cancel instructions
	 */
	private Feed tasksOf(String adapterId) throws IOException {
		Feed feed = abdera.newFeed();
		feed.setId(base + "/service/tasks");
		feed.setTitle("Tasks of " + adapterId);
		feed.setUpdated(new Date());
		String[] names = tasks.list();
		Arrays.sort(names);
		for (String name : names) {
			String id = name.substring(0, name.lastIndexOf('.'));
			File taskFile = new File(tasks, id + ".task");
			String owner = taskFile.isFile() ? load(taskFile).getProperty("adapter") : null;
			if (owner == null && taskFile.isFile()) {
				owner = claims.containsKey(id) ? claims.get(id) : adapterId;
				claims.put(id, owner);
			}
			if (!adapterId.equals(owner) || new File(results, id + ".result").exists()
					|| new File(results, id + ".import").exists()) {
				continue;
			}
			if (name.endsWith(".task")) {
				feed.addEntry(task(id));
			} else if (name.endsWith(".cancel") && new File(tasks, name).delete()) {
				Element instruction = feed.addExtension(NewRequester.INSTRUCTION);
				instruction.setAttributeValue("type", "CANCEL");
				instruction.setAttributeValue("taskId", id);
			}
		}
		return feed;
	}

	private Entry task(String id) throws IOException {
		Properties task = load(new File(tasks, id + ".task"));
		Entry entry = abdera.newEntry();
		entry.setId(base + "/service/tasks/" + URLEncoder.encode(id, "UTF-8"));
		entry.setTitle(id);
		entry.setUpdated(new Date());
		entry.addSimpleExtension(qname("dc:identifier"), id);
		entry.addSimpleExtension(qname("qmtask:type"), task.getProperty("kind", "execution"));
		for (String key : TASK_KEYS) {
			if (task.getProperty(key) != null) {
				entry.addSimpleExtension(qname("qmtask:" + key), task.getProperty(key));
			}
		}
		if (task.getProperty("resource") != null) {
			entry.addExtension(qname("qm:resource")).setAttributeValue("href",
					base + "/service/resources?resourceURN=" + task.getProperty("resource"));
		}
		Properties variables = new Properties();
		for (String key : task.stringPropertyNames()) {
			if (key.startsWith("var.")) {
				variables.setProperty(key.substring(4), task.getProperty(key));
			}
		}
		if (resultVariables.containsKey(id)) {
			variables.putAll(resultVariables.get(id));
		}
		for (String name : variables.stringPropertyNames()) {
			entry.addSimpleExtension(NewRequester.VARIABLE, variables.getProperty(name)).setAttributeValue("name", name);
		}
		return entry;
	}

	/**
	 * Writes what the adapter sent for a task (progress, result or import) into the results folder.
	 */
	private void received(String id, String kind, Entry entry) throws IOException {
		StringBuilder text = new StringBuilder();
		if (kind.equals("result")) {
			String webId = String.valueOf(++lastId);
			String name = "Result " + webId + " of task " + id;
			Properties variables = new Properties();
			variables.setProperty("RQM_TESTCASE_RESULT_WEBID", webId);
			variables.setProperty("RQM_TESTCASE_RESULT_NAME", name);
			resultVariables.put(id, variables);
			text.append("result: ").append(webId).append(" (").append(name).append(")\n");
			System.out.println("Task " + id + ": result " + webId + " " + value(entry, "qm:state"));
		} else {
			text.append(new Date()).append('\n');
		}
		for (Element element : entry.getElements()) {
			String line = element.getQName().getLocalPart();
			for (String attribute : new String[] { "name", "state", "starttime", "endtime" }) {
				if (element.getAttributeValue(attribute) != null) {
					line += " " + attribute + "=" + readable(attribute, element.getAttributeValue(attribute));
				}
			}
			String value = readable(line, element.getText());
			if (line.equals("attachment")) {
				value = value + " (" + new File(attachments, attachmentNames.get(value)) + ")";
			}
			text.append(line).append(": ").append(value).append('\n');
		}
		write(new File(results, id + "." + kind), (text + "\n").getBytes(StandardCharsets.UTF_8), !kind.equals("result"));
	}

	/** @return a time (starttime, endtime) as a date */
	private static String readable(String name, String value) {
		return name.endsWith("time") ? new Date(Long.parseLong(value)).toString() : value;
	}

	private static String value(ExtensibleElement element, String prefixedName) {
		return element.getSimpleExtension(qname(prefixedName));
	}

	private Element parse(HttpExchange exchange) {
		Element root = abdera.getParser().<Element> parse(exchange.getRequestBody()).getRoot();
		root.complete();
		return root;
	}

	private static void send(HttpExchange exchange, int code, Element body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
			exchange.sendResponseHeaders(code, 0);
			body.writeTo(exchange.getResponseBody());
		}
		exchange.close();
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	private static void write(File file, byte[] data, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
