/*
 * Checks that a portal user matches a request only when both the IP and the user name match its
 * stored values. Each value may match either as a regular expression or by plain equality.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CPortalUserTest {

	@Test
	public void bothIPAndUserMustMatchLiterallyOrAsRegex() {
		CPortalUser pu = new CPortalUser(1, "10\\.1\\.2\\.\\d+", "portal@example.com");
		assertTrue(pu.matches("10.1.2.7", "portal@example.com"));
		assertFalse(pu.matches("10.1.3.7", "portal@example.com"));
		assertFalse(pu.matches("10.1.2.7", "other@example.com"));
		assertFalse(pu.matches("10.1.2.7", null));

		// user[1 is not a valid regular expression, so it must still match by plain text, and only
		// exactly.
		CPortalUser literal = new CPortalUser(2, "192.0.2.1", "user[1");
		assertTrue(literal.matches("192.0.2.1", "user[1"));
		assertFalse(literal.matches("192.0.2.1", "user1"));
	}
}
