package ros;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;
import org.json.JSONObject;

// A remote server of the cluster (a queryfielderservers row): its url, users and shared secret live in settings.
public class CClusterServer {
	private static final Logger log = Logger.getLogger("CClusterServer");

	public int id;
	public Long added;
	public String addedby;
	public JSONObject settings;

	public CClusterServer(int id, Long added, String addedby, JSONObject settings) {
		this.id = id;
		this.added = added;
		this.addedby = addedby;
		this.settings = settings;
	}

	/**
	 * What the browser needs to query this server directly: its url and a one-time code for the
	 * standard user, bound to the browser's address and the current minute, which the remote server
	 * checks with its shared secret (CROSUtils.getShaTimed in ROS.getLocalUserOTP).
	 */
	public JSONObject toPitcherJSON(String userip) {
		String user = settings.optString("standarduser", "");
		return new JSONObject().put("id", id).put("serverurl", settings.optString("serverurl", ""))
				.put("servername", settings.optString("servername", "")).put("serverdescription", settings.optString("serverdescription", ""))
				.put("otpUser", user).put("otp", otp(settings.optString("sharedsecret", ""), user, userip));
	}

	private static String otp(String secret, String email, String ip) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(
					(secret + ":" + email.toLowerCase() + ":" + ip + ":" + System.currentTimeMillis() / 60000L).getBytes(StandardCharsets.UTF_8));
			return CROSUtils.bytesToHex(d);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			return "";
		}
	}
}
