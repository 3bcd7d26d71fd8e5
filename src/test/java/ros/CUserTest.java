/*
 * Checks that CUser.hasRole grants roles from the permissions list. Full Admin grants everything,
 * and a section such as Settings grants its sub-roles. Normal User grants reports but not
 * settings, and an empty list grants nothing.
 */
package ros;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class CUserTest {

	private static CUser user(String permissions) {
		return new CUser(null, "u@example.com", "u", "", "", new JSONObject("{\"permissions\":" + permissions + "}"), 1, 1);
	}

	@Test
	public void rolesComeFromThePermissionsList() {
		assertTrue(user("[\"Full Admin\"]").hasRole("Settings, Users"));
		CUser u = user("[\"Forensics\",\"Settings\"]");
		assertTrue(u.hasRole("Forensics"));
		assertTrue(u.hasRole("Settings, Global"));
		assertFalse(u.hasRole("Events"));
		// Holding sections never adds up to the Full Admin role itself.
		assertFalse(u.hasRole("Full Admin"));
		CUser normal = user("[\"Normal User\"]");
		assertTrue(normal.hasRole("Reports, Saved Reports"));
		assertFalse(normal.hasRole("Settings, Users"));
		assertFalse(normal.hasRole("Full Admin"));
		assertFalse(user("[]").hasRole("Forensics"));
	}
}
