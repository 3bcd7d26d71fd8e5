/*
 * Answers every request, whatever its target, with the startup page quickstart.html from
 * resources/webapps/static. Any line containing CURRENTSTATE is replaced by the accumulated
 * loading messages, and each hit's time is recorded in CStartupWebServers.lastload.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

class MyHandler extends AbstractHandler {
	ROS ros;

	public MyHandler(ROS ros) {
		this.ros = ros;
	}

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		CStartupWebServers.lastload = System.currentTimeMillis();
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html");
		baseRequest.setHandled(true);
		PrintWriter out = response.getWriter();

		// The path is relative, so it resolves against the process working directory.
		Path path = Paths.get("resources" + File.separator + "webapps" + File.separator + "static" + File.separator + "quickstart.html");

		// Replace the placeholder line with the current loading messages
		try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
			lines.forEach(line -> {
				if (line.contains("CURRENTSTATE")) {
					line = ros.loadingMessages.toString();
				}
				// print adds no line separator, so the page lines are sent joined together.
				out.print(line);
			});
		}

	}
}
