// Plain stand-in for a Gigastor capture appliance (an appliance is not rebuilt here): its HTTPS API as
// ros.servers.CGigastor calls it, written from that caller. JSON in and out, under /obs/api/v1:
//   POST   /session      {username,password} -> {data:{session:{authenticated:true}}} + cookie SessionAnalyzerId, else 401
//   DELETE /session/me   ends the session
//   GET    /instances    -> {data:{instances:<dir>/instances.json}}
//   GET    /jobs         -> {data:{jobs:[...]}}, starting from <dir>/jobs.json
//   DELETE /jobs/<id>    -> {data:{deleted:<id>}}, 404 for an unknown job
//   POST   /gs/traces    {filter,instanceId,traceFileName,extractionTimeRange,...} -> a new job whose
//                        trace file /traces/<traceFileName>.pcap is a copy of <dir>/trace.pcap
//   GET    /traces/<f>   the trace file (outside /obs/api/v1, as the download asks for it)
// Every call but POST /session needs the session cookie. The TLS key is made at start with the
// JDK's keytool (self-signed; the client trusts any certificate).
// Run: java stubs/gigastor/GigastorStandIn.java <port> <user> <password> <dir>   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GigastorStandIn {
	static final String API = "/obs/api/v1";
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
	static final Map<String, byte[]> traces = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger(100);
	static String user, password;
	static Path dir;

	public static void main(String[] args) throws Exception {
		user = args[1];
		password = args[2];
		dir = Path.of(args[3]);
		JSONArray initial = new JSONArray(Files.readString(dir.resolve("jobs.json")));
		for (int i = 0; i < initial.length(); i++) {
			jobs.put(initial.getJSONObject(i).get("id").toString(), initial.getJSONObject(i));
		}
		File ks = File.createTempFile("gigastor", ".p12");
		ks.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "gigastor",
				"-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-validity", "2")
				.inheritIO().start().waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GigastorStandIn::handle);
		server.start();
		System.out.println("gigastor stand-in on https://127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (method.equals("POST") && path.equals(API + "/session")) {
				JSONObject b = new JSONObject(body);
				if (!user.equals(b.optString("username")) || !password.equals(b.optString("password"))) {
					send(ex, 401, new JSONObject().put("error", "bad credentials"));
					return;
				}
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "SessionAnalyzerId=" + id + "; Path=/; Secure");
				send(ex, 200, new JSONObject().put("data", new JSONObject().put("session", new JSONObject().put("authenticated", true))));
				return;
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String session = cookie == null ? "" : cookie.replaceAll(".*SessionAnalyzerId=([^;]*).*", "$1");
			if (!sessions.contains(session)) {
				send(ex, 401, new JSONObject().put("error", "no session"));
			} else if (method.equals("DELETE") && path.equals(API + "/session/me")) {
				sessions.remove(session);
				send(ex, 200, new JSONObject().put("data", new JSONObject()));
			} else if (method.equals("GET") && path.equals(API + "/instances")) {
				send(ex, 200, new JSONObject().put("data", new JSONObject().put("instances", new JSONArray(Files.readString(dir.resolve("instances.json"))))));
			} else if (method.equals("GET") && path.equals(API + "/jobs")) {
				send(ex, 200, new JSONObject().put("data", new JSONObject().put("jobs", new JSONArray(jobs.values()))));
			} else if (method.equals("DELETE") && path.startsWith(API + "/jobs/")) {
				String id = path.substring((API + "/jobs/").length());
				if (jobs.remove(id) == null) {
					send(ex, 404, new JSONObject().put("error", "no job " + id));
				} else {
					send(ex, 200, new JSONObject().put("data", new JSONObject().put("deleted", id)));
				}
			} else if (method.equals("POST") && path.equals(API + "/gs/traces")) {
				JSONObject b = new JSONObject(body);
				String id = "" + ids.incrementAndGet(), file = "/traces/" + b.getString("traceFileName").replaceAll("[^A-Za-z0-9_.@-]", "_") + ".pcap";
				traces.put(file, Files.readAllBytes(dir.resolve("trace.pcap")));
				JSONObject job = new JSONObject().put("id", id).put("name", b.getString("traceFileName")).put("instanceId", b.getString("instanceId"))
						.put("filter", b.getString("filter")).put("extractionTimeRange", b.getJSONObject("extractionTimeRange")).put("status", "complete").put("file", file);
				jobs.put(id, job);
				send(ex, 201, new JSONObject().put("data", new JSONObject().put("job", job)));
			} else if (method.equals("GET") && traces.containsKey(path)) {
				byte[] b = traces.get(path);
				ex.getResponseHeaders().add("Content-Type", "application/vnd.tcpdump.pcap");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} else {
				send(ex, 404, new JSONObject().put("error", "not found " + method + " " + path));
			}
		} catch (Exception e) {
			try {
				send(ex, 400, new JSONObject().put("error", e.toString()));
			} catch (Exception ignored) {
				// the client went away
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, JSONObject o) throws Exception {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
