/*
 * Holds one portal user rule and tests a request's client IP and user value against it. Both
 * values must match, and each matches either by equalling the stored text or by fitting it fully
 * as a regular expression.
 */
package ros;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * A REST portal user: a request whose client IP and portalUser value both match is run as the local user named by user.
 * Each of ipregex and user is taken as a literal value or as a regular expression.
 */
public class CPortalUser {
	private static final Logger log = Logger.getLogger("CPortalUser");
	public final int id;
	public final String ipregex;
	public final String user;
	private final Pattern ipPattern;
	private final Pattern userPattern;

	public CPortalUser(int id, String ipregex, String user) {
		this.id = id;
		this.ipregex = ipregex;
		this.user = user;
		this.ipPattern = compile(ipregex);
		this.userPattern = compile(user);
	}

	private static Pattern compile(String regex) {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			log.warn("Portal user value is not a regular expression, matched literally:" + regex);
			// A null pattern leaves only the literal comparison.
			return null;
		}
	}

	private static boolean matches(String value, String literal, Pattern pattern) {
		return value != null && (value.equals(literal) || (pattern != null && pattern.matcher(value).matches()));
	}

	public boolean matches(String ipAddress, String uservalue) {
		return matches(ipAddress, ipregex, ipPattern) && matches(uservalue, user, userPattern);
	}

	@Override
	public String toString() {
		return id + " " + ipregex + " " + user;
	}
}
