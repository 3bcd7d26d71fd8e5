// Plain stand-in for Amazon EC2 (a service that commands machines is not rebuilt here): the two Query API
// calls the AWS connections make, written from their callers (CAWSConnections, AwsDeviceHelperService,
// AWSCEC2Instance), answered in EC2's XML from a file of instances the caller writes:
//   Action=DescribeInstances -> one reservation per line of <file>: "instanceId privateIp eniId name [type [eniId:ip]...]"
//                               (running, monitoring disabled, x86_64, the name as the Name tag; further
//                               interfaces after the type)
//   Action=DescribeSubnets   -> no subnets
// Any other action gets EC2's error answer. Signatures are not checked.
// Run: java stubs/ec2/Ec2StandIn.java <port> <file>   (listens on 127.0.0.1; point the program's
// awsec2endpoint running arg at http://127.0.0.1:<port>)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Ec2StandIn {
	static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	static Path file;

	public static void main(String[] args) throws Exception {
		file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", Ec2StandIn::handle);
		server.start();
	}

	static void handle(HttpExchange x) {
		try (x) {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + x.getRequestURI().getRawQuery();
			String action = "";
			for (String p : body.split("&")) {
				if (p.startsWith("Action=")) {
					action = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
				}
			}
			String xml;
			int status = 200;
			if (action.equals("DescribeInstances")) {
				StringBuilder r = new StringBuilder();
				for (String line : Files.readAllLines(file)) {
					String[] f = line.trim().split("\\s+");
					if (f.length < 4) {
						continue;
					}
					r.append("<item><reservationId>r-").append(f[0]).append("</reservationId><ownerId>123456789012</ownerId><instancesSet><item>")
							.append("<instanceId>").append(f[0]).append("</instanceId><imageId>ami-0standin</imageId>")
							.append("<instanceState><code>16</code><name>running</name></instanceState>")
							.append("<instanceType>").append(f.length > 4 ? f[4] : "t3.micro").append("</instanceType>")
							.append("<monitoring><state>disabled</state></monitoring><privateIpAddress>").append(f[1]).append("</privateIpAddress>")
							.append("<architecture>x86_64</architecture><tagSet><item><key>Name</key><value>").append(f[3]).append("</value></item></tagSet>")
							.append("<networkInterfaceSet><item><networkInterfaceId>").append(f[2]).append("</networkInterfaceId><privateIpAddress>")
							.append(f[1]).append("</privateIpAddress><privateIpAddressesSet><item><privateIpAddress>").append(f[1])
							.append("</privateIpAddress><primary>true</primary></item></privateIpAddressesSet></item>");
					for (int i = 5; i < f.length; i++) {
						String[] nic = f[i].split(":");
						r.append("<item><networkInterfaceId>").append(nic[0]).append("</networkInterfaceId><privateIpAddress>").append(nic[1])
								.append("</privateIpAddress></item>");
					}
					r.append("</networkInterfaceSet></item></instancesSet></item>");
				}
				xml = "<DescribeInstancesResponse xmlns=\"" + NS + "\"><requestId>standin</requestId><reservationSet>" + r
						+ "</reservationSet></DescribeInstancesResponse>";
			} else if (action.equals("DescribeSubnets")) {
				xml = "<DescribeSubnetsResponse xmlns=\"" + NS + "\"><requestId>standin</requestId><subnetSet/></DescribeSubnetsResponse>";
			} else {
				status = 400;
				xml = "<Response><Errors><Error><Code>InvalidAction</Code><Message>" + action
						+ " is not answered here</Message></Error></Errors><RequestID>standin</RequestID></Response>";
			}
			byte[] b = xml.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			x.sendResponseHeaders(status, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
