// Plain stand-in for the licence server that the `homeworldserver` param names (the call home of
// CHomeCaller). It ALWAYS refuses: every report gets HTTP 403 and no licence, so the program carries
// on unlicensed. Written from its caller: POST <base>/homeworldsubmit.cgi with the form field
// jsonRequest=<report> (http), or POST <base>/server with the report as body (https; this stand-in
// speaks http only). Each request is appended to <logfile> as one line "<request uri> <body>", also
// when it arrives through an HTTP proxy setting pointed here (the uri is then absolute).
// Run: java stubs/licenceserver/LicenceServerStandIn.java <port> <logfile>   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class LicenceServerStandIn {
	public static void main(String[] args) throws Exception {
		Path log = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
			synchronized (LicenceServerStandIn.class) {
				Files.writeString(log, ex.getRequestURI() + " " + body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			byte[] b = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(403, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		System.out.println("licence server stand-in on 127.0.0.1:" + args[0] + ", refusing every call");
	}
}
