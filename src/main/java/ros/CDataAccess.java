/*
 * Holds one data access group and its members in memory and writes changes to the group and member
 * tables. save inserts only the group row; the members are not written by it. removeEntry updates
 * the list and the table together.
 */
package ros;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A data access group (table dataaccessgroups): the traffic groups its users may see (table dataaccessgroupmembers).
 */
public class CDataAccess {
	private static final Logger log = Logger.getLogger("CDataAccess");
	final ROS ros;
	public int id;
	public String name;
	public String description;
	/**
	 * A copy-on-write list, so readers can iterate over the members while removeEntry runs
	 * removeIf without a concurrent-modification failure.
	 */
	public final CopyOnWriteArrayList<CDataAccessEntryBase> children = new CopyOnWriteArrayList<CDataAccessEntryBase>();

	public CDataAccess(ROS ros, int id, String name, String description) {
		this.ros = ros;
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public void save() {
		log.debug("Saving data access group " + id + " " + name);
		ros.databaseManager.executePrepared("insert into dataaccessgroups (dataccessroupid,name,description) values (?,?,?)", new Object[]{id, name, description});
	}

	/**
	 * Drops the entries of the given type and id from this group, in memory and in the table.
	 */
	public void removeEntry(int type, int entryid) {
		// Every member matching both type and id is removed; if none matches, the list is
		// unchanged and the delete still runs.
		children.removeIf(e -> e.type == type && e.id == entryid);
		ros.databaseManager.executePrepared("delete from dataaccessgroupmembers where dataccessroupid=? and type=? and entryid=?", new Object[]{id, type, entryid});
	}
}
