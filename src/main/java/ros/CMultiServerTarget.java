/*
 * Describes a remote PostgreSQL database and links it into the local one using postgres_fdw. The
 * constructor and update derive a server name from the local serverid, host and port. create then
 * registers a foreign server and a user mapping and, for each table in similarMSTables, sets up
 * linked tables on both sides. drop reverses these links and deletes the multiservertargets row,
 * save upserts that row, and update runs drop, create and save in that order.
 */
package ros;

import org.apache.log4j.Logger;

public class CMultiServerTarget {
	int id;
	String host;
	String port;
	private static final Logger log = Logger.getLogger( "CMultiServerTarget" );

	String dbname;
	String username;
	String password;
	long created;
	String email;
	public String serverName;
	/**
	 * Builds the links but does not call save, so the multiservertargets row must be written
	 * separately.
	 */
	public CMultiServerTarget(CDatabaseManager db,int id,String host, String port, String dbname, String username, String password, long currentTimeMillis, String email) {
		this.id=id;
		this.host=host;
		this.port=port;
		this.dbname=dbname;
		this.username=username;
		this.password=password;
		created=currentTimeMillis;
		this.email=email;
		updateServerName(db);
		create(db);
	}
	@Override
	public String toString() {
		return id+" "+host+" "+port+" "+dbname+" "+username+" "+created+" "+email+" "+serverName;
	}
	public int getId() {
		return id;
	}
	public String getHost() {
		return host;
	}
	public String getPort() {
		return port;
	}
	public String getDbname() {
		return dbname;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public long getCreated() {
		return created;
	}
	public String getEmail() {
		return email;
	}
	
	/**
	 * The old server is dropped under its old settings. drop deletes the multiservertargets row,
	 * so save must come after it to restore the row.
	 */
	void update(CDatabaseManager db,String host, String port, String dbname, String username, String password, long currentTimeMillis, String email) {
		drop(db);
		this.host=host;
		this.port=port;
		this.dbname=dbname;
		this.username=username;
		this.password=password;
		created=currentTimeMillis;
		this.email=email;
		updateServerName(db);

		create(db);
		
		save(db);
		
	}
	/**
	 * Upserts by id: rows are counted, then inserted or updated; email goes into the userid
	 * column.
	 */
	void save(CDatabaseManager db) {
		if (db.getLongFromDB("select count(*)::bigint from multiservertargets where "+
				"id=?", new Object[] {id},0L)==0)
			db.executePrepared("insert into multiservertargets (id,host,port,dbname,username,password,created,userid) values(?,?,?,?,?,?,?,?)",	new Object[] {id,host, port, dbname, username,password,created,email});
		else {
			db.executePrepared("update multiservertargets set host =?,port =?,dbname =?,"
					+ "username =?,password =?,created =?,userid=? where id=?",new Object[] {
							host,port,dbname,username,password,created,email,id
			});
		}
	}
	
	public String serverName() {
		return serverName;
	}
	
	/**
	 * Every statement shares one try, so the first failure skips the rest and is only logged.
	 * serverName is inserted raw because updateServerName reduces it to letters, digits and
	 * underscores.
	 */
	void create(CDatabaseManager db) {
		// register the remote server via postgres_fdw and link each shared table to it
		try {
		
		db.executePrepared("create EXTENSION  if not exists postgres_fdw;", null);

		db.executePrepared("create server if not exists "+serverName+" FOREIGN DATA WRAPPER postgres_fdw OPTIONS (host '"+
					literal(host)+"', dbname '"+literal(dbname)+"', port '"+literal(port)+"');", null);

		db.executePrepared("create user mapping if not exists for "+ident(username)+" server "+
				serverName+" OPTIONS (user '"+literal(username)+"', password '"+literal(password)+"');", null);

			// Locally, each table s gets a foreign table fdw_s_<server> that inherits from s.
			// Remotely, fdwExecute creates a plain table with s's columns and makes s inherit from
			// it.
			for (String s:similarMSTables) {
				db.executePrepared("create foreign table if not exists fdw_"+s+"_"+serverName+"  () INHERITS ("+s+") server "+
			serverName+";", null);
				
				db.fdwExecute(this, "create table if not exists fdw_"+s+"_"+serverName+" (like "+s+")");


				db.fdwExecute(this, "alter table "+s+" inherit fdw_"+s+"_"+serverName+";");
			
			}
			
			
		}
		catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
			

		
	}
	
	/**
	 * drop names its tables in its own list, which also holds summarydscp, so a table added here
	 * must be added there as well.
	 */
	static String[] similarMSTables = new String[]{"arps_0",
	"cams_0",
	"searchips_0",
	"events", 
	"summaryinterfaces",
	"summaryevents",
	"devices",
	"deviceinterfaces",
	"netflow_0_5",
	"netflowrt_0_5"};
	/**
	 * Must run while host, port and serverName still hold the old values, because every statement
	 * is built from them; update relies on this order.
	 */
	void drop(CDatabaseManager db) {

		
		try {
	
			
			db.fdwExecute(this, "alter table summaryinterfaces no inherit fdw_summaryinterfaces_"+serverName+";");
			db.fdwExecute(this, "alter table summaryevents no inherit fdw_summaryevents_"+serverName+";");  
			db.fdwExecute(this, "alter table netflow_0_5 no inherit fdw_netflow_0_5_"+serverName+";");  
			db.fdwExecute(this, "alter table netflowrt_0_5 no inherit fdw_netflowrt_0_5_"+serverName+";");  
			db.fdwExecute(this, "alter table events no inherit fdw_events_"+serverName+";");  
			db.fdwExecute(this, "alter table arps_0 no inherit fdw_arps_0_"+serverName+";");  
			db.fdwExecute(this, "alter table cams_0 no inherit fdw_cams_0_"+serverName+";");  
			db.fdwExecute(this, "alter table searchips_0 no inherit fdw_searchips_0_"+serverName+";");  
			db.fdwExecute(this, "alter table devices no inherit fdw_devices_"+serverName+";");  
			db.fdwExecute(this, "alter table deviceinterfaces no inherit fdw_deviceinterfaces_"+serverName+";");  

			for (String s:new String[]{"netflow_0_5", "netflowrt_0_5", "events", "summaryevents", "summaryinterfaces", "summarydscp",	"searchips_0",
					"arps_0", "cams_0", "devices", "deviceinterfaces"}) {

				db.executePrepared("drop foreign table if  exists fdw_"+s+"_"+serverName+";", null);
				db.executePrepared("drop foreign table if  exists "+s+"_"+serverName+";", null);
				db.fdwExecute(this,"drop table if exists fdw_"+s+"_"+serverName+";");
			}



			db.executePrepared("drop user mapping if  exists for "+ident(username)+" server "+
					serverName, null);

			db.executePrepared("drop server if  exists "+serverName, null);


			db.executePrepared("delete from multiservertargets where "+
					"id=?", new Object[] {id});
			
			

		}
		catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}

		
		
	}
	/**
	 * A serverid with no "-" makes substring throw. For example, serverid "ab12-cd", host "node-2"
	 * and port "5432" give "sab12_node-2_5432", which becomes "sab12_node_2_5432".
	 */
	private void updateServerName(CDatabaseManager db) {
		serverName = "s"+db.ros.runningargs.get("serverid").substring(0, db.ros.runningargs.get("serverid").indexOf("-"))+
				"_"+host+"_"+port;
		serverName = serverName.replaceAll("[^A-Za-z0-9_]", "_");

	}
	/**
	 * Doubles single quotes so the value fits inside a quoted option; null becomes the text
	 * "null".
	 */
	private static String literal(String s) {
		return String.valueOf(s).replace("'", "''");
	}
	/**
	 * Plain identifiers pass unchanged, and null comes back as null; any other name is
	 * double-quoted with inner quotes doubled, so a"b becomes "a""b".
	 */
	private static String ident(String s) {
		if (s == null || s.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
			return s;
		}
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

}
