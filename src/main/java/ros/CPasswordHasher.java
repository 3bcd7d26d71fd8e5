/*
 * Makes and checks salted password hashes. getSalt gives 16 random bytes as hex, and
 * createSaltedPassword hashes with the fixed number of rounds and the fixed length.
 * checkSaltedPassword recomputes the hash and compares it with the stored one.
 */
package ros;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * Salted password hashes of the users table: hex of PBKDF2-HMAC-SHA1(password, salt, 100 rounds, 24 bytes), the same form
 * ROS gives in-memory LDAP users (password = hex(pbkdf2(pw, email, 100, 24)), salt = email).
 */
public class CPasswordHasher {
	private static final Logger log = Logger.getLogger("CPasswordHasher");
	static final int iterations = 100;
	static final int hashBytes = 24;
	private static final SecureRandom random = new SecureRandom();

	public static String getSalt() {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return CROSUtils.toHex(salt);
	}

	public static String createSaltedPassword(String password, String salt) {
		try {
			// Any failure is logged and gives null, which checkSaltedPassword treats as a
			// mismatch.
			return CROSUtils.toHex(CROSUtils.pbkdf2(password.toCharArray(), salt.getBytes(), iterations, hashBytes));
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			return null;
		}
	}

	public static boolean checkSaltedPassword(String password, String salt, String hashedPassword) {
		if (password == null || salt == null || hashedPassword == null) {
			return false;
		}
		String hashed = createSaltedPassword(password, salt);
		// MessageDigest.isEqual takes the same time wherever the two strings first differ; null
		// inputs return false before any hashing.
		return hashed != null && MessageDigest.isEqual(hashed.getBytes(StandardCharsets.US_ASCII), hashedPassword.getBytes(StandardCharsets.US_ASCII));
	}
}
