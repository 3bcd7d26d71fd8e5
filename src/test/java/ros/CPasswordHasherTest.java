/*
 * Checks that salted password hashing accepts only the exact password under the salt it was hashed
 * with. It also checks that two fresh salts make the same password hash to different values.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CPasswordHasherTest {

	@Test
	public void saltedPasswordChecksOnlyTheRightPassword() {
		String salt = CPasswordHasher.getSalt();
		String hashed = CPasswordHasher.createSaltedPassword("s3cret!", salt);
		assertNotEquals("s3cret!", hashed);
		assertTrue(CPasswordHasher.checkSaltedPassword("s3cret!", salt, hashed));
		assertFalse(CPasswordHasher.checkSaltedPassword("s3cret", salt, hashed));
		// A freshly drawn salt stands in for another user's salt, so the right password must still
		// fail against this hash.
		assertFalse(CPasswordHasher.checkSaltedPassword("s3cret!", CPasswordHasher.getSalt(), hashed));
		// A null password must be refused, not matched.
		assertFalse(CPasswordHasher.checkSaltedPassword(null, salt, hashed));
	}

	@Test
	public void saltsDifferSoEqualPasswordsHashApart() {
		String a = CPasswordHasher.getSalt();
		String b = CPasswordHasher.getSalt();
		assertNotEquals(a, b);
		assertNotEquals(CPasswordHasher.createSaltedPassword("pw", a), CPasswordHasher.createSaltedPassword("pw", b));
	}
}
