/*
 * Checks CAttribSearch: search() ignores case and needs the whole value when its flag is true, or
 * any substring when it is false. searchExact() is case-sensitive and bound to the category, and a
 * unique category keeps only its latest value.
 */
package ros;

import static org.junit.Assert.*;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class CAttribSearchTest {

	/**
	 * Only the id and the unique flag vary; the other constructor arguments are fixed.
	 */
	private static CAttribCategory cat(int id, boolean unique) {
		return new CAttribCategory(id, 0, 5, "cat" + id, unique, 0L, "", "");
	}

	@Test
	public void exactAndPartialSearch() {
		CAttribSearch a = new CAttribSearch();
		CAttribCategory owner = cat(1, false);
		a.addAttrib(owner, "WebServer", null, null, null);
		assertTrue(a.search("webserver", true));
		assertFalse(a.search("web", true));
		assertTrue(a.search("web", false));
		assertTrue(a.search("SERV", false));
		assertFalse(a.search("mail", false));
		assertTrue(a.searchExact(owner, "WebServer"));
		assertFalse(a.searchExact(owner, "webserver"));
		// Same value in a category with another id: not found.
		assertFalse(a.searchExact(cat(2, false), "WebServer"));
	}

	@Test
	public void uniqueCategoryKeepsOneValueAndRemoveDropsIt() {
		CAttribSearch a = new CAttribSearch();
		CAttribCategory function = cat(1, true);
		CAttribCategory tag = cat(2, false);
		a.addAttrib(function, "db", null, null, null);
		a.addAttrib(tag, "red", null, null, null);
		a.addAttrib(tag, "blue", null, null, null);
		// The second value of a unique category replaces db.
		a.addAttrib(function, "web", null, null, null);
		assertFalse(a.searchExact(function, "db"));
		assertTrue(a.searchExact(function, "web"));
		assertTrue(a.searchExact(tag, "red") && a.searchExact(tag, "blue"));
		a.removeAttrib(tag, "red");
		assertFalse(a.searchExact(tag, "red"));
		// Two left: function's web and tag's blue.
		assertEquals(2, a.attribs.length);

		ConcurrentHashMap<Integer, CAttribCategory> cats = new ConcurrentHashMap<>();
		cats.put(1, function);
		// The entry at index 1 takes its category name from the map passed in.
		assertEquals("cat1", a.toJSONTags(cats).getJSONObject(1).getString("category"));
	}
}
