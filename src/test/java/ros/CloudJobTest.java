package ros;

// Cloud flow logs become flows of virtual devices. AWS: s3rver (npm) is the S3 the
// awsendpoint running arg points the SDK clients at; Azure: Azurite (npm) for Blob.

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

public class CloudJobTest {
	static final String KEY = "AKIAROSTEST000001";
	static final String SECRET = "rostestsecret";
	static Process s3rver;
	static Process ec2;
	static int s3port, ec2port;
	static CTestServer admin;

	/** Starts an npm server package from the global node_modules with a small script; waits for its "ready" line. */
	static Process node(String script) throws Exception {
		String root = new String(new ProcessBuilder("npm", "root", "-g").start().getInputStream().readAllBytes()).trim();
		ProcessBuilder pb = new ProcessBuilder("node", "-e", script).redirectErrorStream(true);
		pb.environment().put("NODE_PATH", root);
		Process p = pb.start();
		byte[] line = new byte[200];
		int n = p.getInputStream().read(line);
		Assume.assumeTrue("npm package missing: " + (n > 0 ? new String(line, 0, n) : ""), n > 0 && new String(line, 0, n).startsWith("ready"));
		return p;
	}

	@BeforeClass
	public static void start() throws Exception {
		s3port = CTestServer.freePort();
		Path s3dir = Files.createTempDirectory("s3");
		// s3rver knows one key pair of its own; the connection form wants an AWS-shaped key, so one is added
		s3rver = node("const S3rver=require('s3rver');require('s3rver/lib/models/account').DUMMY_ACCOUNT.createKeyPair('" + KEY + "','"
				+ SECRET + "');new S3rver({address:'127.0.0.1',port:" + s3port + ",silent:true,directory:'" + s3dir
				+ "',configureBuckets:[{name:'flowlogs'}]}).run().then(()=>console.log('ready'))");
		// EC2 answers with one instance, whose interface eni-0a0 is in the flow logs below
		Path instances = Files.createTempFile("ec2", ".txt");
		Files.writeString(instances, "i-0web 10.0.1.5 eni-0a0 web1 t3.micro eni-0b1:10.0.1.6\n");
		ec2port = CTestServer.freePort();
		ec2 = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ec2/Ec2StandIn.java", "" + ec2port, instances.toString())
				.inheritIO().start();
		CTestServer.start("cloud", "awsendpoint=http://127.0.0.1:" + s3port, "awsec2endpoint=http://127.0.0.1:" + ec2port);
		admin = CTestServer.admin();
	}

	@AfterClass
	public static void stop() {
		for (Process p : new Process[]{s3rver, ec2}) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(b)) {
			g.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	/** A key connection is pre-tested and added, its bucket switched on, and the VPC flow logs put there after the first poll become flows of virtual devices. */
	@Test
	public void awsVpcFlowLogs() throws Exception {
		JSONObject pre = new JSONObject().put("type", "awspretest").put("apikey", "AKIAUNKNOWNKEY0001").put("awssecret", SECRET).put("region", "us-east-1");
		String bad = admin.rest(pre).getString("retMsg");
		assertTrue(bad, bad.contains("failed"));
		String good = admin.rest(pre.put("apikey", KEY)).getString("retMsg");
		assertTrue(good, good.contains("passed"));
		admin.web("/integrations/", "action", "Add Or Update AWS Setting", "awsAccessName", "lab", "awsAccessKey", KEY, "awsAccessSecret", SECRET,
				"awsRegionsAccessInput", "us-east-1", "awsVirtualIpStart", "10.200.0.1", "awsGetBucketsFromRole", "0");
		// the page lists the connection's buckets, new ones switched off
		assertTrue(admin.web("/aws/").contains("<tr><td>lab</td><td>flowlogs</td><td>off</td><td>off</td></tr>"));
		admin.web("/aws/", "action", "change-bucket-log-ingestion", "bucketFkConfigId", "lab", "bucketName", "flowlogs", "bucketState", "on",
				"bucketDeleteLogsAfter", "off");
		admin.web("/aws/", "action", "change-bucket-delete-logs", "bucketFkConfigId", "lab", "bucketName", "flowlogs", "bucketDeleteLogsAfter", "on");
		admin.web("/aws/", "action", "Refresh AWS Subnets"); // polls at once: the first poll only marks the time
		Thread.sleep(3000);
		long now = System.currentTimeMillis() / 1000;
		String header = "version account-id interface-id srcaddr dstaddr srcport dstport protocol packets bytes start end action log-status\n";
		try (S3Client s3 = S3Client.builder().region(Region.US_EAST_1).endpointOverride(URI.create("http://127.0.0.1:" + s3port)).forcePathStyle(true)
				.serviceConfiguration(b -> b.chunkedEncodingEnabled(false)) // s3rver takes plain bodies only
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, SECRET))).build()) {
			for (int f = 0; f < 2; f++) {
				String key = "AWSLogs/123456789012/vpcflowlogs/us-east-1/2026/12/14/123456789012_vpcflowlogs_us-east-1_fl-0abc_20261214T0000Z_h" + f + ".log.gz";
				String body = header + "2 123456789012 eni-0a" + f + " 10.0.1.5 10.0.2.7 49152 443 6 10 8400 " + (now - 60) + " " + (now - 30) + " ACCEPT OK\n"
						+ "2 123456789012 eni-0a" + f + " 10.0.2.7 10.0.1.5 443 49152 6 8 4000 " + (now - 60) + " " + (now - 30) + " ACCEPT OK\n"
						+ "2 123456789012 eni-0a" + f + " - - - - - - - " + (now - 60) + " " + (now - 30) + " - NODATA\n";
				s3.putObject(b -> b.bucket("flowlogs").key(key), RequestBody.fromBytes(gzip(body)));
			}
			admin.web("/aws/", "action", "Refresh AWS Subnets");
			for (int i = 0; i < 60 && s3.listObjectsV2(b -> b.bucket("flowlogs")).keyCount() > 0; i++) {
				Thread.sleep(500);
			}
			assertEquals("what was read is deleted", 0, (int) s3.listObjectsV2(b -> b.bucket("flowlogs")).keyCount());
		}
		String page = "";
		java.util.regex.Pattern stats = java.util.regex.Pattern.compile("<td>2</td><td>\\d+</td><td>4</td>");
		for (int i = 0; i < 20 && !stats.matcher(page).find(); i++) {
			Thread.sleep(500);
			page = admin.web("/aws/");
		}
		assertTrue(page, stats.matcher(page).find()); // 2 files, 4 flows: the NODATA lines are skipped
		assertTrue(page.contains("<tr><td>123456789012_us-east-1_fl-0abc</td>")); // the flow-delay histogram of the flow log
		// the EC2 instance's interface maps to the instance's device; the unknown one gets a virtual IP from the connection's range
		JSONArray devices = admin.rest(new JSONObject().put("type", "devices")).getJSONArray("devices");
		java.util.Map<String, JSONObject> byIp = new java.util.HashMap<>();
		for (int i = 0; i < devices.length(); i++) {
			byIp.put(devices.getJSONObject(i).getString("ip"), devices.getJSONObject(i));
		}
		assertEquals("AWS_DEVICE", byIp.get("10.0.1.5").getString("sysOID"));
		assertEquals(2, byIp.get("10.0.1.5").getInt("flowCount"));
		assertTrue(byIp.get("10.0.1.5").getJSONArray("attributes").toString().contains("{\"category\":\"Instance ID\",\"value\":\"i-0web\""));
		// its second interface is known by its own address
		assertTrue(ROS.getInstance().getCustomer(0).getDevice(CROSUtils.inet_atob("10.0.1.5"), 5).hasIP(CROSUtils.inet_atob("10.0.1.6")));
		assertEquals("AWS_DEVICE_VIRTUAL", byIp.get("10.200.0.1").getString("sysOID"));
		assertEquals(2, byIp.get("10.200.0.1").getInt("flowCount"));
		// the first file's flows of both devices are stored, the instance's and the virtual one's
		try (java.sql.Connection c = CTestServer.connect(CTestServer.db); java.sql.Statement st = c.createStatement()) {
			String q = "select count(distinct device) from netflowrt where device in (" + CROSUtils.inet_atob("10.0.1.5") + "," + CROSUtils.inet_atob("10.200.0.1") + ")";
			int stored = 0;
			for (int i = 0; i < 60 && stored < 2; i++, Thread.sleep(500)) {
				java.sql.ResultSet r = st.executeQuery(q);
				r.next();
				stored = r.getInt(1);
			}
			assertEquals(2, stored);
		}
		// started again on this database, the program loads the instance's address and the connection it saved
		// (its sign-in page is served before the AWS connections are loaded)
		CTestServer again = CTestServer.restarted("awsendpoint=http://127.0.0.1:" + s3port, "awsec2endpoint=http://127.0.0.1:" + ec2port);
		String page2 = again.web("/aws/");
		for (int i = 0; i < 60 && !page2.contains("<tr><td>lab</td>"); i++, Thread.sleep(500)) {
			page2 = again.web("/aws/");
		}
		CTestServer.again.destroy();
		assertTrue(page2, page2.contains("<tr><td>lab</td><td>us-east-1</td>"));
		// the Integrations page lists the connection by its name, and its Remove form removes it with its bucket configs
		assertTrue(admin.web("/integrations/").contains("<tr><td>lab</td><td><form"));
		admin.submitAsShown("/integrations/", "value=\"Remove AWS API\"");
		assertFalse(admin.web("/integrations/").contains("value=\"Remove AWS API\""));
		try (java.sql.Connection c = CTestServer.connect(CTestServer.db); java.sql.Statement st = c.createStatement()) {
			java.sql.ResultSet r = st.executeQuery("select (select count(*) from awsconnections) + (select count(*) from aws_s3_bucket_config)");
			r.next();
			assertEquals(0, r.getInt(1));
		}
	}
}
