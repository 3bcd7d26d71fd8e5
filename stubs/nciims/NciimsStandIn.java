// Plain stand-in for the external sign-in service that the `nciims` param names (a sign-in service is not rebuilt here).
// Written from its caller, ros.CNciims: each call is a JSON POST to <base>/<path> answered with JSON.
//   login {username,password}  -> {email,name,permissions,dagid} for a known user and password, else HTTP 401
//   logout {email}             -> {email,loggedIn:false}
//   usergroup/add|remove {userID,userGroupID} -> {userID,groups:[...]}
// Run: java stubs/nciims/NciimsStandIn.java <port> <user>:<password>:<permission>[;<permission>...] ...
// It listens on 127.0.0.1 only; save http://127.0.0.1:<port>/ with 'Save NCIIMS Settings' on the program's Users page.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NciimsStandIn {
	static final Map<String, String[]> users = new HashMap<>();
	static final Map<String, TreeSet<String>> groups = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			String[] u = args[i].split(":", 3);
			users.put(u[0], u);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", NciimsStandIn::handle);
		server.start();
		System.out.println("nciims stand-in listening on " + args[0]);
	}

	/** The string value of a key of a flat JSON object (the requests have no nesting). */
	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\\", "\\").replace("\\\"", "\"") : "";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
		String answer = null;
		if (path.endsWith("login") && !path.endsWith("logout")) {
			String[] u = users.get(field(body, "username"));
			if (u != null && u[1].equals(field(body, "password"))) {
				List<String> perms = new ArrayList<>();
				for (String p : u[2].split(";")) {
					perms.add(quote(p));
				}
				String email = u[0].contains("@") ? u[0] : u[0] + "@nciims";
				answer = "{\"email\":" + quote(email) + ",\"name\":" + quote(u[0]) + ",\"permissions\":" + perms + ",\"dagid\":1}";
			}
		} else if (path.endsWith("logout")) {
			answer = "{\"email\":" + quote(field(body, "email")) + ",\"loggedIn\":false}";
		} else if (path.endsWith("usergroup/add") || path.endsWith("usergroup/remove")) {
			TreeSet<String> g = groups.computeIfAbsent(field(body, "userID"), k -> new TreeSet<>());
			if (path.endsWith("add")) {
				g.add(field(body, "userGroupID"));
			} else {
				g.remove(field(body, "userGroupID"));
			}
			List<String> q = new ArrayList<>();
			for (String s : g) {
				q.add(quote(s));
			}
			answer = "{\"userID\":" + quote(field(body, "userID")) + ",\"groups\":" + q + "}";
		}
		byte[] out = (answer == null ? "{\"error\":\"refused\"}" : answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(answer == null ? 401 : 200, out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}
}
