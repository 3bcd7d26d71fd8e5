package ros;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attributes (tags) of a searchable entry: parallel arrays of category ids and values, so that many entries stay small.
 */
public class CAttribSearch {

	public int attribType;
	public int[] attribCategories = new int[0];
	public String[] attribs = new String[0];

	/**
	 * A category marked unique keeps one value: its old values are dropped here, and in the database by deleteSQL
	 * when a ROS is given (null while loading).
	 */
	public synchronized void addAttrib(CAttribCategory category, String value, String deleteSQL, Object[] deleteParams, ROS ros) {
		if (category.unique) {
			for (int i = attribs.length - 1; i >= 0; i--) {
				if (attribCategories[i] == category.id) {
					removeAt(i);
				}
			}
			if (deleteSQL != null && ros != null) {
				ros.databaseManager.executePrepared(deleteSQL, deleteParams);
			}
		}
		attribCategories = Arrays.copyOf(attribCategories, attribCategories.length + 1);
		attribs = Arrays.copyOf(attribs, attribs.length + 1);
		attribCategories[attribCategories.length - 1] = category.id;
		attribs[attribs.length - 1] = value;
	}

	public synchronized void removeAttrib(CAttribCategory category, String value) {
		for (int i = attribs.length - 1; i >= 0; i--) {
			if (attribCategories[i] == category.id && attribs[i].equals(value)) {
				removeAt(i);
			}
		}
	}

	private void removeAt(int i) {
		int[] c = new int[attribCategories.length - 1];
		String[] a = new String[attribs.length - 1];
		System.arraycopy(attribCategories, 0, c, 0, i);
		System.arraycopy(attribCategories, i + 1, c, i, c.length - i);
		System.arraycopy(attribs, 0, a, 0, i);
		System.arraycopy(attribs, i + 1, a, i, a.length - i);
		attribCategories = c;
		attribs = a;
	}

	public boolean searchExact(CAttribCategory category, String value) {
		String[] a = attribs;
		int[] c = attribCategories;
		for (int i = 0; i < a.length && i < c.length; i++) {
			if (c[i] == category.id && a[i].equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any value equal to search ignoring case (exact), or containing it ignoring case (partial).
	 */
	public boolean search(String search, boolean exact) {
		String s = search.toLowerCase();
		for (String a : attribs) {
			if (exact ? a.equalsIgnoreCase(search) : a.toLowerCase().contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One object per value: category id, category name (from categories, the map of this attribType) and value.
	 */
	public JSONArray toJSONTags(ConcurrentHashMap<Integer, CAttribCategory> categories) {
		JSONArray jsa = new JSONArray();
		String[] a = attribs;
		int[] c = attribCategories;
		for (int i = 0; i < a.length && i < c.length; i++) {
			CAttribCategory cat = categories == null ? null : categories.get(c[i]);
			jsa.put(new JSONObject().put("categoryid", c[i]).put("category", cat == null ? "" : cat.categoryname).put("value", a[i]));
		}
		return jsa;
	}
}
