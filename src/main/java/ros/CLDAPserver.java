/*
 * Opens a fresh JNDI LDAP context for each operation and closes it in finally. authenticateUser
 * binds as the signing-in user and reads that user's entry. testSettings only binds with the
 * service account. getNestedLDAPGroups binds with the service account, resolves each configured
 * group to a DN and expands its membership recursively into ROS.nestedGroupMembers.
 */
package ros;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The LDAP/AD server of the ldapServer running param: user sign-in by bind over JNDI, and the members of the nested groups.
 */
public class CLDAPserver {
	private static final Logger log = Logger.getLogger("CLDAPserver");
	final ROS ros;
	private String server;
	public String userid;
	public String domain;
	public String pass;

	public CLDAPserver(ROS ros, String server, String userid, String domain, String pass) {
		this.ros = ros;
		update(server, userid, domain, pass);
	}

	public final void update(String server, String userid, String domain, String pass) {
		this.server = server;
		this.userid = userid;
		this.domain = domain;
		this.pass = pass;
	}

	public String getServer() {
		return server;
	}

	private String getURL() {
		String s = server.toLowerCase();
		if (s.startsWith("ldap://") || s.startsWith("ldaps://")) {
			return server;
		}
		return (ROS.LDAPTLS.equalsIgnoreCase("true") ? "ldaps://" : "ldap://") + server;
	}

	/**
	 * A name without a domain part is bound as name@domain.
	 */
	private String getPrincipal(String user) {
		if (user.contains("\\") || user.contains("@") || domain == null || domain.isEmpty()) {
			return user;
		}
		return user + "@" + domain;
	}

	private LdapContext connect(String user, String password) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getURL());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, getPrincipal(user));
		env.put(Context.SECURITY_CREDENTIALS, password);
		// The connect and read timeouts of 10 and 30 seconds keep a call from waiting without
		// limit on an unreachable server.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		return new InitialLdapContext(env, null);
	}

	/** Escapes a value for use inside an LDAP search filter (RFC 4515). */
	static String escapeFilter(String value) {
		StringBuilder sb = new StringBuilder();
		// Example: a*b becomes a\2ab, so these characters are matched literally instead of acting
		// as filter syntax.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Binds as the user with the password; on success "data" holds the user entry's attributes (a value list as a JSON array),
	 * found with LDAPUserSearchFilter under LDAPUserDN. Any failure gives {"Exception": message}. An empty password never binds.
	 */
	public JSONObject authenticateUser(String user, String password) {
		JSONObject result = new JSONObject();
		// Rejected before binding because many LDAP servers treat a simple bind with an empty
		// password as an anonymous bind that succeeds.
		if (password == null || password.isEmpty()) {
			return result.put("Exception", "Empty password");
		}
		LdapContext ctx = null;
		try {
			ctx = connect(user, password);
			String account = user.contains("\\") ? user.substring(user.lastIndexOf('\\') + 1) : user;
			if (account.contains("@")) {
				account = account.substring(0, account.indexOf('@'));
			}
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// $USERID in the configured filter is replaced by the escaped account, and only the
			// first match is read.
			NamingEnumeration<SearchResult> answer = ctx.search(ROS.LDAPUserDN, ROS.LDAPUserSearchFilter.replace("$USERID", escapeFilter(account)), controls);
			JSONObject data = new JSONObject();
			if (answer.hasMore()) {
				NamingEnumeration<? extends Attribute> attrs = answer.next().getAttributes().getAll();
				while (attrs.hasMore()) {
					Attribute attr = attrs.next();
					// Multi-valued attributes become JSON arrays. Single values are kept only when
					// they are strings, so binary attributes are left out.
					if (attr.size() > 1) {
						JSONArray values = new JSONArray();
						for (int i = 0; i < attr.size(); i++) {
							values.put(String.valueOf(attr.get(i)));
						}
						data.put(attr.getID(), values);
					} else if (attr.size() == 1 && attr.get() instanceof String) {
						data.put(attr.getID(), (String) attr.get());
					}
				}
			}
			answer.close();
			// A successful bind that finds no entry still returns data, as an empty object.
			result.put("data", data);
		} catch (Exception e) {
			log.debug("LDAP authentication failed for " + user + ": " + e.getMessage());
			// String.valueOf turns a null message into the text null, so the Exception key is
			// always present on failure.
			result.put("Exception", String.valueOf(e.getMessage()));
		} finally {
			close(ctx);
		}
		return result;
	}

	/**
	 * Binds with the service account, to check the saved settings.
	 */
	public boolean testSettings() {
		LdapContext ctx = null;
		try {
			ctx = connect(userid, pass);
			log.warn("LDAP settings test to " + getURL() + " succeeded");
			return true;
		} catch (Exception e) {
			log.warn("LDAP settings test to " + getURL() + " failed: " + e.getMessage());
			return false;
		} finally {
			close(ctx);
		}
	}

	/**
	 * Fills ROS.nestedGroupMembers: for each group of the ldapnestedgroups table, the group's DN and every member, followed down
	 * through LDAPNestedGroupField.
	 */
	public void getNestedLDAPGroups() {
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select name from ldapnestedgroups", null);
		LdapContext ctx = null;
		try {
			ctx = connect(userid, pass);
			HashSet<String> names = new HashSet<String>();
			for (Object[] o : v) {
				String name = (String) o[0];
				names.add(name);
				String dn = name;
				// A name containing = is taken as a DN already. Other names are looked up with
				// LDAPGroupSearchFilter under LDAPGroupDN, with $FILTER replaced by the escaped
				// name.
				if (!name.contains("=")) {
					SearchControls controls = new SearchControls();
					controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					NamingEnumeration<SearchResult> answer = ctx.search(ROS.LDAPGroupDN, ROS.LDAPGroupSearchFilter.replace("$FILTER", escapeFilter(name)), controls);
					if (!answer.hasMore()) {
						log.warn("LDAP nested group not found:" + name);
						// A group that is not found is skipped but keeps its previous member set,
						// because its name is already in names and survives retainAll.
						continue;
					}
					dn = answer.next().getNameInNamespace();
					answer.close();
				}
				HashSet<String> members = new HashSet<String>();
				members.add(dn);
				addMembers(ctx, dn, members);
				ROS.nestedGroupMembers.put(name, members);
				log.debug("LDAP nested group " + name + " members:" + members.size());
			}
			// Drops the groups no longer in the table. This runs only when every group was
			// processed, because an exception jumps to the catch first.
			ROS.nestedGroupMembers.keySet().retainAll(names);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		} finally {
			close(ctx);
		}
	}

	private void addMembers(LdapContext ctx, String dn, HashSet<String> members) throws NamingException {
		Attributes attrs = ctx.getAttributes(dn, new String[]{ROS.LDAPNestedGroupField});
		Attribute attr = attrs.get(ROS.LDAPNestedGroupField);
		if (attr == null) {
			return;
		}
		for (int i = 0; i < attr.size(); i++) {
			String member = String.valueOf(attr.get(i));
			// add returns false for a DN already in the set, which stops the recursion on
			// membership cycles and on shared subgroups.
			if (members.add(member)) {
				addMembers(ctx, member, members);
			}
		}
	}

	private static void close(LdapContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				log.debug(e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		return getURL() + " " + domain + "\\" + userid;
	}
}
