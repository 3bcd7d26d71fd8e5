/*
 * Records one archive loaded into a table: who loaded it, from which server, the file, the load
 * time, the size and the table name held in memoryname. save adds this record to loadedarchives.
 * remove undoes the load: it drops the entry from the shared ROS.loadedArchives map, drops the
 * table and deletes the row.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CLoadedArchive {
	String memoryname;
	public String getMemoryname() {
		return memoryname;
	}
	private static final Logger log = Logger.getLogger( "CLoadedArchive" );
	String user;
	String serverid;
	String filename;
	long loaded;
	long size;
	public CLoadedArchive(String serverid, String user, String filename, long loaded, long size, String memoryname) {
		 this.memoryname=memoryname;
		 this.user=user;
		 this.serverid=serverid;
		 this.filename=filename;
		 this.loaded=loaded;
		 this.size=size;
	}
	
	public String getServerid() {
		return serverid;
	}

	public String getUser() {
		return user;
	}

	public String getFilename() {
		return filename;
	}

	public long getLoaded() {
		return loaded;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Also logged by remove, so the removal log shows every field.
	 */
	public JSONObject toJSON() {
		return (new JSONObject())
				.put("user", user)
				.put("serverid", serverid)
				.put("filename", filename)
				.put("loaded", loaded)
				.put("memoryname", memoryname)
				.put("size",size)
				;
	}

	/**
	 * Inserts without checking for an existing row, so saving the same archive twice leaves two
	 * rows with that filename, and remove deletes both.
	 */
	void save(CDatabaseManager dm) {
		dm.executePrepared("insert into loadedarchives (serverid,userid,filename,loaded,size,memoryname) " +
				"values(?,?,?,?,?,?) ",new Object[] {
						serverid,user,filename,loaded,size,memoryname
				});
	}

	/**
	 * memoryname is concatenated into DROP, so it must be a valid table name. The map entry is
	 * keyed by memoryname (as loadarchive puts it), the row by filename.
	 */
	void remove(CDatabaseManager databaseManager) {
		log.warn("Removing archive "+toJSON());
		ROS.loadedArchives.remove(memoryname);
		databaseManager.executePrepared("DROP table "+memoryname, null);
		databaseManager.executePrepared("delete from loadedarchives where filename=?",
				new Object[] {filename});
	}
	
}
