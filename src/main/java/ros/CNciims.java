/*
 * Talks to the external sign-in service. post sends a JSON body to the service URL with a 10
 * second connect timeout and a 30 second request timeout, and returns the parsed reply. It returns
 * null when no service is configured, the status is not 2xx, or anything fails. login turns a
 * successful reply into a local user of userType through ROS.addUser, logout tells the service and
 * drops the cached user, and the group calls only log the service's answer.
 */
package ros;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the external sign-in service named by the nciims running param (base URL ending in /). Each call posts a JSON
 * object to base+path and reads a JSON object back: login {username,password} answers {email,name,permissions,dagid};
 * logout {email}; usergroup/add and usergroup/remove {userID,userGroupID}.
 */
public class CNciims {
	private static final Logger log = Logger.getLogger("CNciims");
	static final int userType = 4;
	final ROS ros;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public CNciims(ROS ros) {
		this.ros = ros;
	}

	private JSONObject post(String path, JSONObject body) {
		// An empty nciims parameter turns every call into a no-op that returns null.
		if (ROS.nciims.isEmpty()) {
			return null;
		}
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(ROS.nciims + path)).timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Integer division lets any status from 200 to 299 pass.
			if (response.statusCode() / 100 != 2) {
				log.warn("NCIIMS " + path + " returned " + response.statusCode());
				return null;
			}
			return new JSONObject(response.body());
		} catch (Exception e) {
			log.warn("NCIIMS " + path + " failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Signs the user in at the service; the user is kept with a salted hash of the password so that the cached check of
	 * ROS.getUser holds until the hourly re-authentication.
	 */
	public CUser login(String username, String password) {
		JSONObject jso = post("login", new JSONObject().put("username", username).put("password", password));
		// A reply without an email is taken as a refused sign-in.
		if (jso == null || !jso.has("email")) {
			return null;
		}
		String email = jso.getString("email").toLowerCase();
		String salt = CPasswordHasher.getSalt();
		// A reply without a permissions array gives the user an empty one.
		JSONObject settings = new JSONObject().put("permissions", jso.optJSONArray("permissions") == null ? new JSONArray() : jso.getJSONArray("permissions"));
		// name falls back to the email and dagid falls back to 1.
		CUser thisUser = ros.addUser(email, jso.optString("name", email), CPasswordHasher.createSaltedPassword(password, salt), salt, settings, userType, jso.optInt("dagid", 1));
		if (thisUser != null) {
			thisUser.setup();
		}
		return thisUser;
	}

	public void logout(CUser thisUser) {
		post("logout", new JSONObject().put("email", thisUser.getEmail()));
		// The cached user is removed even when the service call fails, since post's result is
		// ignored.
		ros.userHash.remove(thisUser.getEmail());
	}

	public void addUserGroup(String userID, String userGroupID, CUser thisUser) {
		log.warn(thisUser + " NCIIMS add group " + userGroupID + " to " + userID + ":" + post("usergroup/add", new JSONObject().put("userID", userID).put("userGroupID", userGroupID)));
	}

	public void removeUserGroup(String userID, String userGroupID, CUser thisUser) {
		log.warn(thisUser + " NCIIMS remove group " + userGroupID + " from " + userID + ":" + post("usergroup/remove", new JSONObject().put("userID", userID).put("userGroupID", userGroupID)));
	}
}
