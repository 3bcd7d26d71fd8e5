/*
 * Keeps a per-customer map from a combined protocol and port key to an application name, mirrored
 * in the standardapplications database table. The constructor seeds the map from a TSV resource
 * file when customerid is 0, then reads that customer's database rows. Both loading paths go
 * through add with loading set to true, so nothing is written back. Later calls to
 * addStdApplicationName and removeStdApplicationName change the map and the table together.
 */
package ros.Applications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CROSUtils;

public class CStandardApplications {
	private static final Logger log = Logger.getLogger("CStandardApplications");

	public CStandardApplications(CCustomerData customerData) {
		this.customerData=customerData;
		// Customer 0 gets the file entries first, so database rows loaded next replace same-key
		// names in memory.
		if (customerData.customerid ==0) 
			loadAppsFromFile((String) CCustomerData.ros_2.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"standardapplications.tsv");
		load();
	}
	public HashMap<Integer,String> applicationNames=new HashMap<Integer,String>();
	int customerid;
	CCustomerData customerData;
	public Map<Integer, String> getApplicationNames() {
		// sort map by value
		Map<Integer, String> sortedMap=applicationNames.entrySet()
                .stream().sorted(Map.Entry.<Integer, String>comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                          (e1, e2) -> e1, LinkedHashMap::new));
		return sortedMap;
	}
	public SortedSet<Integer> getApplicationNameKeys() {
		// A TreeSet copy yields keys in ascending order, which for ports below 65536 groups them
		// by protocol, then port.
		SortedSet<Integer>keys=new TreeSet<Integer>(applicationNames.keySet());
		return keys;
	}
	public void removeStdApplicationName(int portProtocol) {
		if (applicationNames.containsKey( portProtocol)) { 
			applicationNames.remove( portProtocol);
			CCustomerData.ros_2.databaseManager.executePrepared("delete from standardapplications where customerid=? and portprotocol=?",new Object[] {customerData.customerid,portProtocol});
		}
	}
	public void addStdApplicationName(int protocol,int port,String name) {
		// For example, protocol 6 and port 80 give 80+6*65536 = 393296.
		add(port+protocol*65536, name,false);
	}
	public void add(int portProtocol,String name,boolean loading) {
		if (applicationNames.containsKey( portProtocol)) {
			// Re-adding an identical name changes neither the map nor the table.
			if (!(applicationNames.get(portProtocol).equals(name))) {
				applicationNames.put( portProtocol, name);
				if (!loading) save(portProtocol,name);
			}
		} else {
			applicationNames.put( portProtocol, name);
			if (!loading) save(portProtocol,name);
		}
	}
	private void save(int portProtocol, String name) {
		// If a row with this exact name already exists, nothing is done; otherwise the second
		// count chooses between insert and update.
		if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? and name=?", new Object[] {portProtocol,customerData.customerid,name},0l)==0) {
			if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? ", new Object[] {portProtocol,customerData.customerid},0l)==0) {
				CCustomerData.ros_2.databaseManager.executePrepared("insert into standardapplications (customerid,portprotocol,name) values (?,?,?)", new Object[] {customerData.customerid,portProtocol,name});
			} else {
				CCustomerData.ros_2.databaseManager.executePrepared("update standardapplications set name=? where portprotocol=? and customerid=? ", new Object[] {name,portProtocol,customerData.customerid});				
			}
		}
		
	}
	public Vector<Object[]>  getAllApplicaitons(){
		Vector<Object[]>v=CCustomerData.ros_2.databaseManager.getVectorFromDBKW2( "select customerid, portprotocol, name from standardapplications");
		return v;
	}
	@SuppressWarnings("unchecked")
	private void load() {
		Vector<Object[]>v=CCustomerData.ros_2.databaseManager.getVectorFromDBKW2( "select portprotocol,name from standardapplications where customerid="+customerData.customerid);
		Object[] o;
		for(int i=0;i<v.size();i++) {
			o =(Object[])v.elementAt(i); 
			// The key is read as a Number and narrowed to int; loading=true keeps these rows from
			// being saved again.
			add(((Number)o[0]).intValue(),(String)o[1],true);
		}
	}
	
	@SuppressWarnings("unused")
	private void loadAppsFromFile(String file) {
		log.debug("loadAppsFromFile file:"+file);
		try {
			File afile=new File(file);
			if (!afile.isDirectory()) {
				try (FileInputStream fs=new FileInputStream(afile);InputStreamReader reader =new InputStreamReader (fs);  BufferedReader buf_reader=new BufferedReader(reader);){
					String s=null;
					while ((s=buf_reader.readLine())!=null) {
						// The # test runs before trimming, so only lines with # in the first
						// column count as comments.
						if (s.startsWith("#")) continue;
						s=s.trim();
						if (s.equals("")) continue; // empty lines not allowed and ignored
						// TSV format
						String d[]=s.split("\t");
						// Only lines with exactly three tab-separated fields (protocol list, port,
						// name) are used; all others are skipped silently.
						if (d.length==3) {
				        	// A protocol field such as "a/b" yields one key per protocol, all
				        	// sharing the port and name; any protocol for which getProtocolNumber
				        	// returns -1 is skipped.
				        	String[] p=d[0].split("/");
				        	for(String pr: p){
				        		int proto=CROSUtils.getProtocolNumber(pr);
				        		if (proto != -1) {
									// A non-numeric port throws here, and the catch below stops
									// reading the rest of the file.
									int port=Integer.parseInt(d[1]);
									String name=d[2];
									add(port+proto*65536, name,true);
				        		}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// Errors are only logged, so the constructor still goes on to load the database rows.
			log.warn(e,e.fillInStackTrace());
		}
				
	}
}
