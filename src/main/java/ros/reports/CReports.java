/*
 * Builds a catalogue of named SQL report definitions, runs report requests against it and turns
 * result columns into display JSON. The constructor fills the reports map from fixed templates and
 * configuration arrays. It then seeds and reads the reportnameoverrides table, so overrides only
 * reach reports already in the map at that point. processAPIGet finds a report by name, either
 * here or in the flowsec catalogue, and tracks it in runningQueries while it runs. Afterwards the
 * query is filed as failed or saved. getHeadingDisplay and getTableDataDisplay turn raw column
 * names and values into labels and {raw, display} fragments, and getTableGeneric streams any query
 * through them into one JSON object.
 */
package ros.reports;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CFLOWSecReporter;
import ros.CFlowSecQuery;
import ros.CROSUtils;
import ros.CRunTimer;
import ros.CRunningQuery;
import ros.CTimeWindow;
import ros.CUser;
import ros.ROS;

/**
 * One instance owns the report map and the running and failed query bookkeeping for its ROS. The
 * static helpers for headings, cell formatting and forensic field lists need no instance and are
 * shared with other report code.
 */
public class CReports {

	/**
	 * Resolves each requested field name to its column position through getHeadingIndex and keeps
	 * the input order. A name missing from headings leaves -1 in its slot. E.g. headings
	 * [afirstseen, device, bits_avgsec] with fields [bits_avgsec, device] give [2, 1].
	 * getTableHeadingKeys reads rows through an index array of this shape.
	 */
	public static int[] getKeyIndexes(Vector headings,String fields[]) {
		int keys[] = new int[fields.length];

		for (int k = 0; k < fields.length; k++) {
			int index = getHeadingIndex(headings, fields[k]);
			keys[k] = index;
		}
		return keys;
	}
	/**
	 * Linear scan with equals, so when a name repeats the first heading wins, and an empty vector
	 * always gives -1. headings holds plain Objects, so an entry matches only when it equals the
	 * String name itself, not merely when it prints the same.
	 */
	public static int getHeadingIndex(Vector headings, String name) {
		for (int i = 0; i < headings.size(); i++) {
			if (headings.get(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Keyed by each definition's name. A put under an existing name silently replaces the earlier
	 * definition. It is a plain HashMap with no locking of its own. It is filled by the
	 * constructor and by addReport and read by processAPIGet and addOverrides.
	 */
	public HashMap<String, CReportDefinition> reports = new HashMap();
	/**
	 * Source of databaseManager, used for stored report data, override rows and query
	 * cancellation.
	 */
	public ROS ros;
	
	/**
	 * Domain codes handed to CReportDefinition inside an int array. One report may carry several
	 * of them, as the summary reports carry both customer and device, while the netflow-based
	 * custom reports carry only forensics.
	 */
	public final int reportDomainCustomer = 1;
	public final int reportDomainDevice = 2;
	public final int reportDomainInterface = 3;
	public final int reportDomainForensics = 4;

	private static final Logger log = Logger.getLogger("CReports");
	/**
	 * Values for the ordering flag that ends each setTable call. Several tables below pass the
	 * literals true or false directly instead of these fields.
	 */
	public final boolean orderDescending = true;
	public final boolean orderAsceding = false;

	/**
	 * Report type codes given as the last constructor argument. The definitions below mostly pass
	 * the bare literals 1 to 7, and these match the constants: 1 summary, 2 forensics, 3 ARP, 4
	 * CAM, 5 traffic group summary, 6 traffic summary and 7 seen IP.
	 */
	public static final int reportTypeTrafficGroupSummary = 5;
	public static final int reportTypeTrafficSummary = 6;
	public static final int reportTypeSummary = 1;
	public static final int reportTypeForensics = 2;
	public static final int reportTypeARP = 3;
	public static final int reportTypeCAM = 4;
	public static final int reportTypeSeenIP = 7;

	/**
	 * Order matters here. addBaseReports must fill the map before addOverrides runs, because the
	 * override pass only decorates names already present. Construction also inserts missing
	 * override rows and reads them all back, so building an instance needs a working
	 * databaseManager on ros.
	 */
	public CReports(ROS ros) {
		this.ros=ros;
		log.warn("addReportDetails: CReports addBaseReports");
		addBaseReports();
		log.warn("addReportDetails: CReports addOverrides");
		addOverrides();
	}

	/**
	 * Registers every built-in definition. Each report pairs a graph query, grouped by the
	 * FIRSTSEEN bucket aliased afirstseen plus its series columns, with a table query of totals
	 * per key. Upper-case tokens such as WHERECLAUSE, ORDERBY, LIMITROW, MODER and REPORTPERIOD
	 * are not SQL and must be replaced before the text runs. Many queries append "and ..." right
	 * after WHERECLAUSE, so its replacement has to leave an open where clause.
	 */
	private void addBaseReports() {

		// Each summaryReportDef row is read as {table, column, report name}. The column serves as
		// the graph series key and as the table group key. It is spliced into the SQL unquoted, so
		// it has to be a valid column name or expression for that table.
		for (String[] def : CROSUtils.summaryReportDef) {
			CReportDefinition report = new CReportDefinition(this, def[2],
					new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, reportTypeSummary);


			// bytes*8 converts bytes to bits, and dividing the bucket sum by MODER/1000 spreads it
			// over the bucket's seconds. With MODER 60000, a bucket of 6,000,000 bits becomes
			// 100,000. The string array and the two following strings name columns this query
			// produces: the key column, the value column and the bucket column.
			report.setGraph(
					"select FIRSTSEEN as afirstseen," + def[1]
							+ " as " + def[1] + ", cast(sum(bytes*8)/(MODER/1000) as bigint) as bits_avgsec from "
							+ def[0] + "  WHERECLAUSE group by afirstseen," + def[1]
							+ " order by " + def[1] + ",afirstseen",
					new String[] { "" + def[1] }, 
					"bits_avgsec", "afirstseen");

			// The table sums over the whole window rather than per bucket. The cast to bigint
			// makes the JDBC value a Long, which is the type getTableDataDisplay casts to for bits
			// headings. ORDERBY and LIMITROW stand where the sort and row limit go, and bits_total
			// with descending order is the sort named for it.
			report.setTable(
					"select " + def[1] + " as " + def[1] + ",cast(sum(bytes*8) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by " + def[1]
							+ " ORDERBY LIMITROW",
					"bits_total",
					orderDescending);
			// A configuration row whose name matches a report defined later is overwritten by that
			// later put, and vice versa.
			reports.put(report.name, report);
		}
		// The ARP, CAM and seen-IP reports below pass their type as a literal (3, 4 or 7) and list
		// only the customer domain.
		CReportDefinition report;
		// The graph counts distinct (ip, mac, ifindex, device) tuples per device per bucket, so a
		// binding seen several times within one bucket counts once. The table lists raw rows and
		// builds dif as device||'_'||ifindex, the form getTableDataDisplay splits on the
		// underscore to name the interface.
		report = new CReportDefinition(this,"ARP Entries", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ "device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps "
				+ " WHERECLAUSE group by device,afirstseen"
				+ " order by arpcount,afirstseen",
				new String[] { "device"},
				"arpcount",
				"afirstseen");
		report.setTable(
				"select firstseen,lastseen, device,device||'_'||ifindex as dif,ip,mac from arps "
						+ " WHERECLAUSE "
						+ " ORDERBY LIMITROW",
						"lastseen",
						orderDescending);
		reports.put(report.name, report);

		// The graph has a single constant series: the literal 'Count', aliased val, puts every
		// bucket's distinct IP count on one line. The table keeps the latest lastseen of each IP
		// and is sorted by ip.
		report = new CReportDefinition(this,"ARP IP Addresses", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ "'Count' as val, COUNT(distinct(ip)) as ipcount from arps "
				+ " WHERECLAUSE group by val,afirstseen"
				+ " order by ipcount,afirstseen",
				new String[] { "val"},
				"ipcount",
				"afirstseen");
		report.setTable(
				"select max(lastseen) as lastseen,ip from  arps "
						+ " WHERECLAUSE "
						+ " group by  ip"
						+ " ORDERBY LIMITROW",
						"ip",
						orderDescending);
		reports.put(report.name, report);

		// Uses the same distinct-IP graph as the report above. The table groups by mac instead and
		// keeps each MAC's latest lastseen.
		report = new CReportDefinition(this,"ARP MAC Addresses", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ "'Count' as val, COUNT(distinct(ip)) as ipcount from arps "
				+ " WHERECLAUSE group by val,afirstseen"
				+ " order by ipcount,afirstseen",
				new String[] { "val"},
				"ipcount",
				"afirstseen");
		report.setTable(
				"select max(lastseen) as lastseen,mac from  arps "
						+ " WHERECLAUSE "
						+ " group by  mac"
						+ " ORDERBY LIMITROW",
						"mac",
						orderDescending);
		reports.put(report.name, report);

		// Same graph as ARP Entries. The table adds userid and domain, which getTableDataDisplay
		// URL-encodes into the JSON raw field.
		report = new CReportDefinition(this,"ARP Entries With User", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ "device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps "
				+ " WHERECLAUSE group by device,afirstseen"
				+ " order by arpcount,afirstseen",
				new String[] { "device"},
				"arpcount",
				"afirstseen");
		report.setTable(
				"select firstseen,lastseen, device,device||'_'||ifindex as dif,ip,mac,userid,domain from arps "
						+ " WHERECLAUSE "
						+ " ORDERBY LIMITROW",
						"lastseen",
						orderDescending);
		reports.put(report.name, report);



		// An empty series array gives one unlabelled line. The filter "and length(userid) >0"
		// drops rows without a user and depends on WHERECLAUSE having opened a where clause. The
		// table groups by every selected column, which collapses identical rows into one.
		report = new CReportDefinition(this,"User To IP", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ " COUNT(distinct(userid,ip)) as arpcount from arps "
				+ " WHERECLAUSE and length(userid) >0 group by afirstseen"
				+ " order by arpcount,afirstseen",
				new String[] { },
				"arpcount",
				"afirstseen");
		report.setTable(
				"select firstseen,lastseen, ip,userid,domain from arps "
						+ " WHERECLAUSE and length(userid) >0 group by firstseen,lastseen,ip,userid,domain ORDERBY LIMITROW",
						"firstseen",
						orderDescending);
		reports.put(report.name, report);



		// Same graph as User To IP. The table leaves out ip, so each (firstseen, lastseen, userid,
		// domain) combination appears once however many addresses the user had.
		report = new CReportDefinition(this,"ARP Users", new int[] { reportDomainCustomer}, 60000L, 3);
		report.setGraph(
				"select FIRSTSEEN as afirstseen," 
				+ " COUNT(distinct(userid,ip)) as arpcount from arps "
				+ " WHERECLAUSE and length(userid) >0 group by afirstseen"
				+ " order by arpcount,afirstseen",
				new String[] { },
				"arpcount",
				"afirstseen");
		report.setTable(
				"select firstseen,lastseen, userid,domain from arps "
						+ " WHERECLAUSE and length(userid) >0 group by firstseen,lastseen,userid,domain ORDERBY LIMITROW",
						"firstseen",
						orderDescending);
		reports.put(report.name, report);

		// The graph reads arps while the table reads searchips. The table groups per device,
		// interface, ip and user, keeps the largest firstseen and flows in each group, and sorts
		// on flows.
		report = new CReportDefinition(this,"Seen IPs", new int[] { reportDomainCustomer}, 60000L, 7);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps "
				+ " WHERECLAUSE group by device,afirstseen"
				+ " order by arpcount,afirstseen",
				new String[] { "device"},
				"arpcount",
				"afirstseen");
		report.setTable(
				"select max(firstseen) as firstseen, device,device||'_'||ifindex as dif,ip,max(flows) as flows,userid,userdomain from searchips "
						+ " WHERECLAUSE "
						+ " group by device,dif,ip,userid,userdomain"
						+ " ORDERBY LIMITROW",
						"flows",
						orderDescending);
		reports.put(report.name, report);

		// Counts distinct (mac, vlan, ifindex, device) per device per bucket. The table adds
		// dvlan, built as device||'_'||vlan, which getTableDataDisplay splits on the underscore
		// just as it splits dif.
		report = new CReportDefinition(this,"CAM Entries", new int[] { reportDomainCustomer}, 60000L, 4);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams "
				+ " WHERECLAUSE group by device,afirstseen"
				+ " order by camcount,afirstseen",
				new String[] { "device"},
				"camcount",
				"afirstseen");
		report.setTable(
				"select firstseen,lastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,mac from cams "
						+ " WHERECLAUSE "
						+ " ORDERBY LIMITROW",
						"lastseen",
						orderDescending);
		reports.put(report.name, report);
		// The table rounds firstseen and lastseen down to whole hours by subtracting the remainder
		// modulo 3600000. E.g. 7,250,000 becomes 7,200,000. It then counts distinct MACs per hour
		// pair, device, vlan and interface, and sorts on alastseen.
		report = new CReportDefinition(this,"CAM Interfaces Over Time", new int[] { reportDomainCustomer}, 60000L, 4);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams "
				+ " WHERECLAUSE group by device,afirstseen,vlan,ifindex,mac"
				+ " order by camcount,afirstseen",
				new String[] { "device"},
				"camcount",
				"afirstseen");
		report.setTable(
				"select firstseen-(firstseen%3600000) as afirstseen,lastseen-(lastseen%3600000) as alastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,count(distinct mac) as count from cams "
						+ " WHERECLAUSE "
						+ " group by afirstseen,alastseen, device,vlan,ifindex"
						+ " ORDERBY LIMITROW",
						"alastseen",
						orderDescending);
		reports.put(report.name, report);
		// Instead of hourly rows, the table collapses each device, vlan and ifindex into one row
		// holding its earliest firstseen, its latest lastseen and the number of distinct MACs seen
		// there.
		report = new CReportDefinition(this,"CAM Interfaces", new int[] { reportDomainCustomer}, 60000L, 4);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams "
				+ " WHERECLAUSE group by device,afirstseen,vlan,ifindex,mac"
				+ " order by camcount,afirstseen",
				new String[] { "device"},
				"camcount",
				"afirstseen");
		report.setTable(
				"select min(firstseen) as afirstseen,max(lastseen) as alastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,count(distinct mac) as count from cams "
						+ " WHERECLAUSE "
						+ " group by  device,vlan,ifindex"
						+ " ORDERBY LIMITROW",
						"alastseen",
						orderDescending);
		reports.put(report.name, report);
		

		// From here def is filled by hand in the same {table, column, name} layout as the
		// summaryReportDef rows, so def[1] and def[2] mean the same as in the loop above.
		String[] def;
//  Summary devices		
		def = new String[] {"summaryinterfaces","device","Summary Devices" };
		// summaryinterfaces rows carry bytesin and bytesout separately, so both directions are
		// added before the bit conversion and the per-second scaling.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen," + def[1]
				+ " as " + def[1]
				+ ", cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen," + def[1] + " order by " + def[1] + ",afirstseen",
								new String[] { "" + def[1] }, "bits_avgsec", "afirstseen");
		// The table multiplies by 8 after summing, while the graph multiplies inside the sum; for
		// integer byte counts both give the same bit total.
		report.setTable("select " + def[1]
				+ " as " + def[1]
				+ ", cast(sum(bytesin+bytesout)*8 as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by "
						+ def[1] + " ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);

//  Other device based reports
		
		
		def = new String[] {"interfacestats", "device", "Summary Devices SNMP" };
		// interfacestats holds rates, so each row's bit count is rebuilt as
		// (bpsin+bpsout)*duration before summing. E.g. 1,000 in plus 500 out with duration 60
		// gives 90,000 for that row, and the graph then scales by MODER/1000 like the flow-based
		// reports.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen," + def[1]
				+ " as " + def[1]
				+ ", cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen," + def[1] + " order by " + def[1] + ",afirstseen",
								new String[] { "" + def[1] }, "bits_avgsec", "afirstseen");
		report.setTable("select " + def[1]
				+ " as " + def[1]
				+ ", cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by "
						+ def[1] + " ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats", "device", "Summary Interfaces SNMP" };
		// Both device and dif are listed as graph keys, giving one line per interface together
		// with its device. The table sums the rebuilt bits per interface.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",
								new String[] { "device","dif" }, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as dif,cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,dif ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats", "device", "Summary Device Interfaces SNMP" };
		// Groups by dif alone, since the device address is already the first part of each dif
		// value.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",
								new String[] { "dif" }, "bits_avgsec", "afirstseen");
		report.setTable("select  device||'_'||ifindex as dif,cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by dif ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] {"interfacestats","device","Summary Interface In SNMP Traffic" };
		// Uses only the inbound rate. The interface column is aliased difin, which
		// getHeadingDisplay labels In Interface and getTableDataDisplay splits like dif.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((bpsin)*duration)/(MODER/1000) as bigint) as bits_avgsec  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",
								new String[] { "device","difin"}, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difin,cast(sum((bpsin)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difin ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface Out SNMP Traffic" };
		// Outbound twin of the report above, built from bpsout and aliased difout.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",
								new String[] { "device","difout"}, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difout,cast(sum((bpsout)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difout ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface In SNMP Utilization Bands" };
		// Counts rows per utilisation band with the tests pctin<30, >29 and <60, >59 and <80, and
		// >80. E.g. pctin 45 passes only the second test. The average and the duration sum use
		// ::bigint so they reach Java as Long values. The table is sorted by difin.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, count(case when pctin<30 then 1 end) as pctincountlessthan30,count(case when pctin>29 and pctin<60 then 1 end) as pctincountlessthan60,count(case when pctin>59 and pctin<80 then 1 end) as pctincountlessthan80,count(case when pctin>80 then 1 end) as pctincountmorethan80,avg(pctin)::bigint as pctinavg,sum(duration)::bigint as count  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",
								new String[] { "device","difin"}, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difin,count(case when pctin<30 then 1 end) as pctincountlessthan30,count(case when pctin>29 and pctin<60 then 1 end) as pctincountlessthan60,count(case when pctin>59 and pctin<80 then 1 end) as pctincountlessthan80,count(case when pctin>80 then 1 end) as pctincountmorethan80,avg(pctin)::bigint as pctinavg,sum(duration)::bigint as count" + " from " + def[0] + " WHERECLAUSE group by device,difin ORDERBY LIMITROW", "difin", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface Out SNMP Utilization Bands" };
		// Outbound twin of the band report, applying the same four tests to pctout.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, count(case when pctout<30 then 1 end) as pctoutcountlessthan30,count(case when pctout>29 and pctout<60 then 1 end) as pctoutcountlessthan60,count(case when pctout>59 and pctout<80 then 1 end) as pctoutcountlessthan80,count(case when pctout>80 then 1 end) as pctoutcountmorethan80,avg(pctout)::bigint as pctoutavg,sum(duration)::bigint as count  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",
								new String[] { "device","difout"}, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difout,count(case when pctout<30 then 1 end) as pctoutcountlessthan30,count(case when pctout>29 and pctout<60 then 1 end) as pctoutcountlessthan60,count(case when pctout>59 and pctout<80 then 1 end) as pctoutcountlessthan80,count(case when pctout>80 then 1 end) as pctoutcountmorethan80,avg(pctout)::bigint as pctoutavg,sum(duration)::bigint as count  from " + def[0] + " WHERECLAUSE group by device,difout ORDERBY LIMITROW", "difout", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface In SNMP Packets" };
		// Packet rates times duration give packet counts, which are then scaled per second like
		// the bit reports. In the table the column aliased bits_total holds packet counts here.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((pktsin)*duration)/(MODER/1000) as bigint) as pkts_avgsec  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",
								new String[] { "device","difin"}, "pkts_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difin,cast(sum((pktsin)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difin ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface Out SNMP Packets" };
		// Outbound packet twin, built from pktsout.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((pktsout)*duration)/(MODER/1000) as bigint) as pkts_avgsec  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",
								new String[] { "device","difout"}, "pkts_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difout,cast(sum((pktsout)*duration) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difout ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface In SNMP Errors" };
		// errorsin is summed as a plain count, neither multiplied by duration nor divided by
		// MODER, so each graph point is the number of errors in its bucket.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((errorsin)) as bigint) as errors  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",
								new String[] { "device","difin"}, "errors", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difin,cast((sum(errorsin)) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difin ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface Out SNMP Errors" };
		// Outbound error twin, built from errorsout.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((errorsout)) as bigint) as errors  from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",
								new String[] { "device","difout"}, "errors", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as difout,cast((sum(errorsout)) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,difout ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		


		def = new String[] {"summaryinterfaces","device","Summary Interfaces" };
		// Flow-based counterpart of the SNMP interface report: bytes from summaryinterfaces
		// instead of rates times duration, with series per device and dif.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",
						new String[] { "device", "dif" }, "bits_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,dif ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] {"summaryinterfaces","device","Summary Device Interfaces" };
		// One series per dif. The table groups by dif alone and carries no separate device column.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",
						new String[] { "dif" }, "bits_avgsec", "afirstseen");
		report.setTable("select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by dif ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"summaryinterfaces","device","Summary Device Interfaces Flow" };
		// Uses the same queries as Summary Device Interfaces, registered under a second name.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",
						new String[] { "dif" }, "bits_avgsec", "afirstseen");
		report.setTable("select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by dif ORDERBY LIMITROW", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"interfacestats","device","Summary Interface Total Traffic SNMP" };
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		// A union of an In select and an Out select tags every row with dir, and dir is listed as
		// a second series key, so each interface gets two lines. WHERECLAUSE appears in both
		// halves and must be replaced in each. Plain union loses nothing here: the dir literal
		// keeps the halves apart and group by keeps rows unique within each half. No table is set
		// for this report.
		report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum(((bpsin)*duration))/(MODER/1000) as bigint) as bits_avgsec,'In' as dir from " + def[0]
						+ "  WHERECLAUSE group by dif,afirstseen union "
						+ "select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum(((bpsout)*duration))/(MODER/1000) as bigint) as bits_avgsec,'Out' as dir from " + def[0]
								+ "  WHERECLAUSE group by dif,afirstseen"
								+ " order by dif,dir asc,afirstseen",
								new String[] { "dif","dir" }, "bits_avgsec", "afirstseen");
		reports.put(report.name, report);
		

		def = new String[] { "summaryinterfaces", "device", "Summary Interfaces Peak" };
		// Takes the largest single row per bucket instead of the sum and divides by the literal 60
		// rather than MODER. E.g. a row of 750,000 bytes gives 6,000,000 bits, which becomes
		// 100,000 per second. The table reports the largest row's bits without dividing.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(max((bytesin+bytesout)*8)/(60) as bigint) as bits_peaksec from "+ def[0]+ "  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",
				new String[] { "device", "dif" }, "bits_peaksec", "afirstseen");
		report.setTable(
				"select  device,device||'_'||ifindex as dif,cast((max(bytesin+bytesout)*8) as bigint) as bits_peak from " 
					+ def[0] + " WHERECLAUSE group by device,dif ORDERBY LIMITROW", "bits_peak", orderDescending);
		reports.put(report.name, report);

//  Flows
		
		def = new String[] { "summaryinterfaces", "device", "Summary Devices By Flows" };
		// Flow counts are summed without the *8 and scaled by MODER/1000 like the bit reports. The
		// table sorts on the name flows_total.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen," + def[1]
				+ " as " + def[1]
				+ ", cast(sum(flowsin+flowsout)/(MODER/1000) as bigint) as flows_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen," + def[1] + " order by " + def[1] + ",afirstseen",
								new String[] { "" + def[1] }, "flows_avgsec", "afirstseen");
		report.setTable("select " + def[1]
				+ " as " + def[1]
				+ ", cast(sum(flowsin+flowsout) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by "
						+ def[1] + " ORDERBY LIMITROW", "flows_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"summaryinterfaces","device","Summary Interfaces By Flows" };
		// Per-interface flow rate, with series per device and dif.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum(flowsin+flowsout)/(MODER/1000) as bigint) as flows_avgsec from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",
						new String[] { "device", "dif" }, "flows_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as dif,cast(sum(flowsin+flowsout) as bigint) as bits_total from " + def[0] + " WHERECLAUSE group by device,dif ORDERBY LIMITROW", "flows_total", orderDescending);
		reports.put(report.name, report);
		
//  Packets
		
		def = new String[] { "summaryinterfaces", "device", "Summary Devices By Packets" };
		// Packet counts, summed per device and scaled per second. The table column pkts_total
		// falls under getTableDataDisplay's pkts prefix.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen," + def[1]
				+ " as " + def[1]
				+ ", cast(sum((pktsin+pktsout))/(MODER/1000) as bigint) as pkts_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen," + def[1] + " order by " + def[1] + ",afirstseen",
								new String[] { "" + def[1] }, "pkts_avgsec", "afirstseen");
		report.setTable("select " + def[1]
				+ " as " + def[1]
				+ ", cast(sum(pktsin+pktsout) as bigint) as pkts_total from " + def[0] + " WHERECLAUSE group by "
						+ def[1] + " ORDERBY LIMITROW", "pkts_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"summaryinterfaces","device","Summary Interfaces By Packets" };
		// Per-interface packet rate, with series per device and dif.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((pktsin+pktsout))/(MODER/1000) as bigint) as pkts_avgsec from " + def[0]
						+ "  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",
						new String[] { "device", "dif" }, "pkts_avgsec", "afirstseen");
		report.setTable("select  device,device||'_'||ifindex as dif,cast((sum(pktsin+pktsout)) as bigint) as pkts_total from " + def[0] + " WHERECLAUSE group by device,dif ORDERBY LIMITROW", "pkts_total", orderDescending);
		reports.put(report.name, report);
		
		def = new String[] {"systemhealthminute","device","System Health" };
		// One series per type, aliased datatype, showing the largest value in each bucket. The
		// table returns a single row: the largest value over the whole window.
		report = new CReportDefinition(this,def[2], new int[] { reportDomainCustomer}, 60000L, 1);
		report.setGraph("select FIRSTSEEN as afirstseen,type as datatype,cast(max(value) as bigint) as maxvalue from " + def[0]
						+ "  WHERECLAUSE  group by type,afirstseen order by type,afirstseen asc",
								new String[] { "datatype"}, "maxvalue", "afirstseen");
		report.setTable("select  cast(max(value) as bigint) as maxvalue from " + def[0] + " WHERECLAUSE ", "bits_total", orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarygroup", "tgid", "Summary Group Source IPs" };
		// Uses an hour-long minimum (3600000) and keeps only summarygroup rows with the literal
		// type code 8. The key column is aliased trafficsourceip, which getTableDataDisplay
		// expects as a BigDecimal and shows through inet_btoa. The table fixes its own order and
		// "limit 10" instead of using ORDERBY and LIMITROW.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);

		def = new String[] { "summarygroup", "tgid", "Summary Group Applications" };
		// Same shape with type code 95. The key is aliased trafficappidname, which
		// getTableDataDisplay turns into an application name through ROS.customerData.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficappidname" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);

		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary All Sites" };
		// Both queries return one unbucketed totals row per tgid, with source and destination
		// bytes, packets, syns and flows, each cast to bigint so the values reach Java as Long.
		// The table sorts on srcbytes.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		report.setGraph("select tgid as tgid, " +
				"cast(sum((srcbytes)) as bigint) as srcbytes," +
				"cast(sum((dstbytes)) as bigint) as dstbytes," +
				"cast(sum((srcpkts)) as bigint) as srcpkts," +
				"cast(sum((dstpkts)) as bigint) as dstpkts," +
				"cast(sum((srcsyn)) as bigint) as srcsyns," +
				"cast(sum((dstsyn)) as bigint) as dstsyns," +
				"cast(sum((srcflows)) as bigint) as srcflows," +
				"cast(sum((dstflows)) as bigint) as dstflows from " 
						+ def[0]
						+ "  WHERECLAUSE  group by tgid order by tgid",
						new String[] { "tgsrc" }, "bits_avgsec", 
						"afirstseen");
		report.setTable(
				"select tgid as tgid, " +
						"cast(sum((srcbytes)) as bigint) as srcbytes," +
						"cast(sum((dstbytes)) as bigint) as dstbytes," +
						"cast(sum((srcpkts)) as bigint) as srcpkts," +
						"cast(sum((dstpkts)) as bigint) as dstpkts," +
						"cast(sum((srcsyn)) as bigint) as srcsyns," +
						"cast(sum((dstsyn)) as bigint) as dstsyns," +
						"cast(sum((srcflows)) as bigint) as srcflows," +
						"cast(sum((dstflows)) as bigint) as dstflows from " 
						+ def[0]
						+ "  WHERECLAUSE  group by tgid order by tgid", "srcbytes",
						orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary Source Sites" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Source-side bytes per site per bucket. tgid is aliased tgsrc, which getTableDataDisplay
		// shows as a traffic group name from ROS.masterTrafficGroups.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgsrc" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgsrc,cast(sum(srcbytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary Sites" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Adds source and destination bytes per site. The series key is tg, which
		// getHeadingDisplay labels Site.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tg, cast(sum((srcbytes+dstbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tg" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgsrc,cast(sum(srcbytes+dstbytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary Destination Sites" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Destination-side bytes per site, aliased tgdst.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgdst" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgdst,cast(sum(dstbytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary Source Sites Packets" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Source packets per site, scaled per second but not multiplied by 8.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcpkts))/(MODER/1000) as bigint) as pkts_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgsrc" }, "pkts_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgsrc,cast(sum(srcpkts) as bigint) as pkts_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by pkts_total desc  limit 10", "pkts_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficgroups", "tgid", "Summary Destination Sites Packets" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Destination packets per site.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstpkts))/(MODER/1000) as bigint) as pkts_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgdst" }, "pkts_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgdst,cast(sum(dstpkts) as bigint) as pkts_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by pkts_total desc  limit 10", "pkts_total",
				orderDescending);
		reports.put(report.name, report);

		def = new String[] { "summarytrafficgroups", "tgid", "Summary Source Sites Syns" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Source SYN counts per site, scaled per second. syns_avgsec is formatted as a plain Long
		// by getTableDataDisplay.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcsyn))/(MODER/1000) as bigint) as syns_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgsrc" }, "syns_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgsrc,cast(sum(srcsyn) as bigint) as syns_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by syns_total desc  limit 10", "syns_total",
				orderDescending);
		reports.put(report.name, report);

		def = new String[] { "summarytrafficgroups", "tgid", "Summary Destination Sites Syns" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		// Destination SYN counts per site.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstsyn))/(MODER/1000) as bigint) as syns_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",
						new String[] { "tgdst" }, "syns_avgsec", "afirstseen");
		report.setTable(
				"select  tgid as tgdst,cast(sum(dstsyn) as bigint) as syns_total from " + def[0]
						+ " WHERECLAUSE  group by tgid order by syns_total desc  limit 10", "syns_total",
				orderDescending);
		reports.put(report.name, report);
		def = new String[] { "summarygroup", "tgid", "Summary Group Source IPs" };
		// This type 6 definition differs from the earlier Summary Group Source IPs only in its
		// type and in writing the alias with "as".
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		// the summary report of this name, defined above, stays
		reports.putIfAbsent(report.name, report);

		def = new String[] { "summarytraffic", "tgid", "Summary Traffic Source IPs" };
		// Source addresses from summarytraffic with type code 8, at the same hourly minimum as the
		// group reports.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficinterfacein", "tgid", "Summary Interface Traffic Source IPs In" };
		// Reads summarytrafficinterfacein and filters on type code 8 like the group report.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " +
						def[0]
						+ "  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfaceout", "tgid", "Summary Interface Traffic Source IPs Out" };
		// No type filter here, so every key in summarytrafficinterfaceout within the window is
		// grouped and ranked.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfacein", "tgid", "Summary Interface Traffic Destination IPs In" };
		// Inbound interface traffic grouped by key and labelled as destination addresses, again
		// without a type filter.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficdestip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfaceout", "tgid", "Summary Interface Traffic Destination IPs Out" };
		// Outbound counterpart of the report above.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficdestip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);

		
		def = new String[] { "summarytrafficinterfacein", "tgid", "Summary Interface Traffic Applications In" };
		// Inbound keys labelled as applications, shown through trafficappidname formatting.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficappidname" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfaceout", "tgid", "Summary Interface Traffic Applications Out" };
		// Outbound keys labelled as applications.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficappidname" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key as trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfacein", "tgid", "Summary Interface Site Pairs In" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// The key is cast to bigint and split in two: >>32 keeps the high 32 bits, and <<32
		// followed by >>32 keeps the low 32 bits with their sign. Both halves are cast to int and
		// joined with '-->'. E.g. key 12884901895 (3<<32 plus 7) gives '3-->7', which
		// getTableDataDisplay's tgpair branch parses back.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "tgpair" }, "bits_avgsec", "afirstseen");
		// The table returns the raw bigint as tgpairs instead of the string, and
		// getTableDataDisplay splits it in Java with the same bit layout.
		report.setTable(
				"select  cast(key as bigint) as tgpairs,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfaceout", "tgid", "Summary Interface Site Pairs Out" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Outbound twin of the site-pair report.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",
						new String[] { "tgpair" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  cast(key as bigint) as tgpairs,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytraffic", "device", "Summary Traffic Devices" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// One series per device. The table groups by key and also lists device next to it.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE  group by device,afirstseen order by device,afirstseen",
						new String[] { "device" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key , device,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytrafficinterfacein", "device", "Summary Traffic Interfaces In" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Inbound traffic per interface, with dif built from device and ifindex as in the other
		// interface reports.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device||'_'||ifindex as dif, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by dif,afirstseen order by dif,afirstseen",
						new String[] { "dif" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key , device||'_'||ifindex as dif,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytrafficinterfaceout", "device", "Summary Traffic Interfaces Out" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Outbound traffic per interface.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,device||'_'||ifindex as dif, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE  group by dif,afirstseen order by dif,afirstseen",
						new String[] { "dif" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key , device||'_'||ifindex as dif,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE  group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarytraffic", "device", "Summary Traffic Destination IPs" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Destination addresses from summarytraffic, selected by type code 12.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=12 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficdestip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=12 group by key order by bits_total desc limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);

		def = new String[] { "summarytraffic", "device", "Summary Traffic Applications" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Applications from summarytraffic, selected by type code 95.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficappidname" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarytraffic", "device", "Summary Site Pairs" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 6);
		// Groups by the computed tgpair string rather than the raw key and filters on type code
		// 10000. Graph and table both return the 'src-->dst' form.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE and type=10000"+
						" group by tgpair ,afirstseen order by tgpair,afirstseen",
						new String[] { "tgpair" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  ((cast(key as bigint)>>32))::int   ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=10000"+
						" group by tgpair order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		
		def = new String[] { "summarygroup", "tgid", "Summary Site Source IPs" };
		// The site variants from here on are type 5 and read summarygroup with the same type codes
		// (8, 12, 95) as the traffic variants.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficsourceip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarygroup", "device", "Summary Site Destination IPs" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE and type=12 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficdestip" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=12 group by key order by bits_total desc limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summarygroup", "device", "Summary Site Applications" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 3600000L, 5);
		report.setGraph(
				"select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " + 
						def[0]
						+ "  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",
						new String[] { "trafficappidname" }, "bits_avgsec", "afirstseen");
		report.setTable(
				"select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface Total Traffic" };
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		// Byte-based counterpart of the SNMP total-traffic report. The second half leaves out the
		// 'as dir' alias, so the union takes its column names from the first half. This graph is
		// the only one here given a fifth argument, false.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin)*8)/(MODER/1000) as bigint) as bits_avgsec,'In' as dir from " + def[0]
						+ "  WHERECLAUSE group by dif,afirstseen "
						+ " union "
						+ "select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec,'Out'  from " + def[0]
								+ "  WHERECLAUSE group by dif,afirstseen  "
								+ " order by dif,dir asc,afirstseen",
								new String[] { "dif", "dir" }, "bits_avgsec", "afirstseen",false);
		// The table adds both directions per interface into one total, unlike the graph, which
		// keeps them apart.
		report.setTable(
				"select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from " + def[0]
						+ " WHERECLAUSE group by dif ORDERBY LIMITROW", "bits_total",
				orderDescending);
		reports.put(report.name, report);
		
//  Detailed device
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface In" };
		// The detailed interface reports from here to the DSCP block set only a graph. Each orders
		// purely by afirstseen and keys its series on device and the interface alias.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((bytesin)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difin order by afirstseen", new String[] { "device", "difin" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);

		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface In Peak" };
		// Peak variant: the largest inbound row per bucket, divided by the literal 60.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(max((bytesin)*8)/(60) as bigint) as bits_peaksec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difin order by afirstseen", new String[] { "device", "difin" },
				"bits_peaksec", "afirstseen");
		reports.put(report.name, report);
		
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface Out" };
		// Outbound rate per interface.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difout order by afirstseen", new String[] { "device", "difout" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);

		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface Out Peak" };
		// Outbound peak variant.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(max((bytesout)*8)/(60) as bigint) as bits_peaksec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difout order by afirstseen", new String[] { "device", "difout" },
				"bits_peaksec", "afirstseen");
		reports.put(report.name, report);
		
		def = new String[] { "summarydscp", "device", "Summary Interface DSCP In Ingress Bytes" };
		// tos&256=0 keeps rows whose 256 bit is clear, the value getTableDataDisplay labels
		// Ingress under the direction heading. The Egress variants below test tos&256=256. dscp is
		// derived from tos and becomes the single series key.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE and tos&256=0  group by afirstseen,dscp order by afirstseen", new String[] {"dscp" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		def = new String[] { "summarydscp", "device", "Summary Interface DSCP Out Ingress Bytes" };
		// Same query as the report above, registered under its own name.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE and tos&256=0  group by afirstseen,dscp order by afirstseen", new String[] { "dscp" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		
		def = new String[] { "summarydscp", "device", "Summary Interface DSCP In Egress Bytes" };
		// Selects rows with the 256 bit of tos set.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE and tos&256=256  group by afirstseen,dscp order by afirstseen", new String[] { "dscp" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		def = new String[] { "summarydscp", "device", "Summary Interface DSCP Out Egress Bytes" };
		// Same query as the Egress report above, under its own name.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "
				+ def[0] + "  WHERECLAUSE and tos&256=256  group by afirstseen,dscp order by afirstseen", new String[] { "dscp" },
				"bits_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface In Packets" };
		// Inbound packet rate per interface, with no *8 conversion.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((pktsin))/(MODER/1000) as bigint) as pkts_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difin order by afirstseen", new String[] { "device", "difin" },
				"pkts_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface Out Packets" };
		// Outbound packet rate per interface.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((pktsout))/(MODER/1000) as bigint) as pkts_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difout order by afirstseen", new String[] { "device", "difout" },
				"pkts_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		

		def = new String[] { "summaryinterfaces", "device", "Summary Interface In Flows" };
		// Inbound flow rate per interface.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((flowsin))/(MODER/1000) as bigint) as flows_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difin order by afirstseen", new String[] { "device", "difin" },
				"flows_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		
		def = new String[] { "summaryinterfaces", "device", "Summary Interface Out Flows" };
		// Outbound flow rate per interface.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L,
				1);
		report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((flowsout))/(MODER/1000) as bigint) as flows_avgsec from "
				+ def[0] + "  WHERECLAUSE group by device,afirstseen,difout order by afirstseen", new String[] { "device", "difout" },
				"flows_avgsec", "afirstseen");
		reports.put(report.name, report);
		
		
		 
		def = new String[] { "summaryinterfaces", "device", "All InterfacesOld" };
		// Graph per dif. The table adds per-direction averages and maxima of each row's per-second
		// rate. E.g. rows of 600,000 and 1,200,000 bits with MODER 60000 give rates of 10,000 and
		// 20,000, an average of 15,000 and a maximum of 20,000.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer, reportDomainDevice }, 60000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
						+ "  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",
						new String[] { "dif" }, "bits_avgsec", "afirstseen");
		// The *intpct columns repeat the plain average and maximum expressions. In JSON mode
		// getTableDataDisplay writes empty raw and display values for them. This table ends with
		// ORDERBY but has no LIMITROW.
		report.setTable(
				"select  device,device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total"+
						",cast(avg((bytesin*8)/(MODER/1000))as bigint)as avgbitsin"+
						",cast(avg((bytesin*8)/(MODER/1000))as bigint)as avgbitsinintpct"+
						",cast(avg((bytesout*8)/(MODER/1000))as bigint)as avgbitsout"+
						",cast(avg((bytesout*8)/(MODER/1000))as bigint)as avgbitsoutintpct"+

						",cast(max((bytesin*8)/(MODER/1000))as bigint)as maxbitsin"+
						",cast(max((bytesin*8)/(MODER/1000))as bigint)as maxbitsinintpct"+
						",cast(max((bytesout*8)/(MODER/1000))as bigint)as maxbitsout"+
						",cast(max((bytesout*8)/(MODER/1000))as bigint)as maxbitsoutintpct"+
						"  from " + def[0] + " WHERECLAUSE group by device,dif ORDERBY ", "bits_total", orderDescending);
		reports.put(report.name, report);
		
	def = new String[] { "netflow", "server", "All Interfaces" };
	// Carries only the device domain. Graph series are (difin, difout) pairs built from inif and
	// outif.
	report = new CReportDefinition(this, def[2], new int[] { reportDomainDevice }, 60000L,
			1);
	report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||inif as difin, device||'_'||outif as difout, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from " + def[0]
			+ "  WHERECLAUSE group by afirstseen,difin,difout order by difin,difout,afirstseen", new String[] { 
		"difin", "difout" },
			"bits_avgsec", "afirstseen");
		// The CTE x sums bits per (device, in-interface, out-interface). Each x row is then
		// unfolded twice: once as the in-interface with bitsin, once as the out-interface with
		// bitsout. E.g. a row A to B with 800 bits adds 800 to A's sumbitsin and 800 to B's
		// sumbitsout. The final select adds a constant 0 total_entries_count column and sorts on
		// dif.
		report.setTable(
				"with x as ("
				+ "select   device||'_'||inif as difin, device||'_'||outif as difout,cast((sum(bytes)*8) as bigint) as bits_total "+
				"from netflow WHERECLAUSE group by device,difin,difout  ) "+
				"select dif,sum(bitsin) as sumbitsin,sum(bitsout)  as sumbitsout,0 as total_entries_count from ( "+
				"select difin as dif,bits_total as bitsin,0 as bitsout from x union all  "+
				"select difout as dif,0 as bitsin,bits_total as bitsout  from x) as a "+
				"group by "+
				" dif ORDERBY LIMITROW",
						"dif",
						orderDescending);
		reports.put(report.name, report);
		
		def = new String[] { "events", "server", "Category Hits Over Time" };
		// Counts event rows per category per bucket, aliased secflowfieldcategory so
		// getHeadingDisplay labels it FlowSec Category.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer },
				60000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen, category as secflowfieldcategory,  cast(count(*) as bigint) as secflowhits from "
						+ def[0]
						+ "  WHERECLAUSE group by afirstseen,secflowfieldcategory order by secflowfieldcategory,afirstseen",
						new String[] { "secflowfieldcategory" }, "secflowhits", "afirstseen");
		reports.put(report.name, report);
		
		
		def = new String[] { "summaryevents", "server", "Category Hits Over Time Summarised" };
		// Same shape, but sums the stored eventcount column of summaryevents instead of counting
		// rows.
		report = new CReportDefinition(this, def[2], new int[] { reportDomainCustomer },
				60000L, 1);
		report.setGraph(
				"select FIRSTSEEN as afirstseen, category as secflowfieldcategory,  cast(sum(eventcount) as bigint) as secflowhits from "
						+ def[0]
						+ "  WHERECLAUSE group by afirstseen,secflowfieldcategory order by secflowfieldcategory,afirstseen",
						new String[] { "secflowfieldcategory" }, "secflowhits", "afirstseen");
		reports.put(report.name, report);

//  Forensics base reports
		 for( Object forensicDef[] : CROSUtils.forensicsReportDef) {
		 // Each forensicsReportDef row is {table, field array, name}. addForensicsSelect aliases
		 // every field, addForensicsGroup lists the aliases for group by and order by, and
		 // getColumnNames supplies the graph keys; all three read the same array, so the names
		 // line up. E.g. {"srcadd", "dstadd-modulus(dstadd,256) as dstsubnetc"} selects "srcadd as
		 // srcadd,..." and groups by "srcadd,dstsubnetc". The array is cast to String[], so the
		 // row must hold a real String[].
		 report = new CReportDefinition(this,(String)forensicDef[2],new int[] {reportDomainForensics},ROS.forensicsMinDuration,2);
		 report.setGraph(
				 "select FIRSTSEEN as afirstseen,"
				 + addForensicsSelect((Object[])forensicDef[1])+
				 ", cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from " 
				 + forensicDef[0] + "  WHERECLAUSE group by afirstseen,"
				 + addForensicsGroup((Object[])forensicDef[1])
				 + " order by "
				 + addForensicsGroup((Object[])forensicDef[1])
				 + ",afirstseen",
				 getColumnNames((String[])forensicDef[1]),
				 "bits_avgsec","afirstseen");

		 report.setTable(
				 "select "+addForensicsSelect((Object[])forensicDef[1])+", cast((sum(bytes)*8) as bigint) as bits_total from "
						 + forensicDef[0] + " WHERECLAUSE group by "
						 + addForensicsGroup((Object[])forensicDef[1])
						 + " ORDERBY LIMITROW",
						 "bits_total",orderDescending);
		 reports.put(report.name, report);
		 }
		 
		 
		 
		 // block of custom reports
			report = new CReportDefinition(this,"Interfaces By Source Pct", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
			// Despite the pct alias, the graph value is bits per second per in-interface. The
			// table divides the window total by REPORTPERIOD/1000 rather than MODER, which gives
			// an average rate over the whole reporting period.
			report.setGraph(
					"select FIRSTSEEN as afirstseen,device||'_'||inif as difin  " +
					",cast(sum((bytes)*8)/(MODER/1000) as bigint) as pct_avg_in" +
					" from netflow WHERECLAUSE  group by afirstseen,difin order by pct_avg_in,afirstseen asc",
					new String[] {"difin"},"pct_avg_in","afirstseen");
			
			report.setTable(
					"select device||'_'||inif as difin  " +
					",cast(sum((bytes)*8)/(REPORTPERIOD/1000) as bigint) as pct_avg_in" +
					" from netflow "+
					"WHERECLAUSE group by difin ORDERBY LIMITROW", 
					"pct_avg_in",
					orderDescending);
			reports.put(report.name, report);
			
			report = new CReportDefinition(this,"Interfaces By Destination Pct", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
			// Outbound counterpart, keyed by out-interface. Its table qualifies device as
			// netflow.device.
			report.setGraph(
					"select FIRSTSEEN as afirstseen,device||'_'||outif as difout  " +
					",cast(sum((bytes)*8)/(MODER/1000) as bigint) as pct_avg_out" +
					" from netflow WHERECLAUSE  group by afirstseen,difout order by pct_avg_out,afirstseen asc",
					new String[] {"difout"},"pct_avg_out","afirstseen");
			
			report.setTable(
					"select netflow.device||'_'||outif as difout  " +
					",cast(sum((bytes)*8)/(REPORTPERIOD/1000) as bigint) as pct_avg_out" +
					" from netflow "+
					"WHERECLAUSE group by difout ORDERBY LIMITROW", 
					"pct_avg_out",
					orderDescending);
			reports.put(report.name, report);
		 
		report = new CReportDefinition(this,"Applications With Flow Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// The flow count is count(*) of netflow rows. The table adds distinct source and
		// destination address counts and total bits per appid, and sorts on flowcount.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,appid  " +
				",count(*) as flowcount " +
				" from netflow WHERECLAUSE  group by afirstseen,appid order by flowcount,afirstseen asc",
				new String[] {"appid"},"flowcount","afirstseen");
		
		report.setTable(
				"select appid  " +
				",count(*) as flowcount, " +
				"count(distinct(srcadd)) as srccount, "+
				"count(distinct(dstadd)) as dstcount, "+
				"cast(sum(bytes*8)as bigint) as bits_total"+
				" from netflow "+
				"WHERECLAUSE group by appid ORDERBY LIMITROW",
				"flowcount"
				,orderDescending);
		reports.put(report.name, report);
		
		report = new CReportDefinition(this,"Application Flows With User", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Four series keys give one line per (source, destination, application, user) combination.
		report.setGraph(
				"select FIRSTSEEN as afirstseen," +
						"srcadd as srcadd,"+
						"dstadd as dstadd,"+
						"appid as appid,"+
						"userid as userid, "+
						"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow "+
				" WHERECLAUSE "+
				"group by afirstseen,srcadd,dstadd,appid,userid order by srcadd,dstadd,appid,userid,afirstseen asc",
				new String[] {"srcadd","dstadd","appid","userid"},"bits_avgsec","afirstseen");
		
		report.setTable(
				"select srcadd as srcadd,"+
						"dstadd as dstadd,"+
						"appid as appid,"+
						"userid as userid, "+
				"cast((sum(bytes)*8) as bigint) as bits_total"+
				" from netflow "+
				"WHERECLAUSE group by srcadd,dstadd,appid,userid ORDERBY LIMITROW",
				"bits_total"
				,orderDescending);
		reports.put(report.name, report);
		
		
		
		report = new CReportDefinition(this,"Sessions With ID", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// sessionid !='' keeps only rows that have a non-empty session ID. The table lists
		// individual rows rather than sums and sorts ascending on afirstseen through the literal
		// false.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,"+
						"userid as userid,"+
						"srcadd as srcadd,"+
						"dstadd as dstadd,"+
						"srcport,"+
						"dstport,"+
						"appid as appid,"+
						"sessionid, "+
				"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow "+
				" WHERECLAUSE and sessionid !='' group by afirstseen,userid,srcadd,dstadd,srcport,dstport,appid,sessionid "+
				"order by afirstseen,userid,srcadd,dstadd,srcport,dstport,appid,sessionid asc",
				new String[] {"userid","srcadd","dstadd","srcport","dstport","appid","sessionid"},"bits_avgsec","afirstseen");
		
		report.setTable(
				"select firstseen as afirstseen," +
				"device,inif,outif,"+
				"userid as userid,"+
				"srcadd as srcadd,"+
				"dstadd as dstadd,"+
				"srcport,"+
				"dstport,"+
				"appid as appid,"+
				"sessionid,url, "+
				"cast(((bytes)*8) as bigint) as bits_total " +
				"from netflow WHERECLAUSE and sessionid !='' "+
				"ORDERBY LIMITROW",
				"afirstseen"
				,false);
		reports.put(report.name, report);
		
		
		report = new CReportDefinition(this,"NAT Types", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// One series per nattype. The table lists individual rows with the pre-translation cpkt
		// addresses next to the regular ones.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,"+
				"nattype, "+
				"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow "+
				" WHERECLAUSE group by afirstseen,nattype order by afirstseen,nattype asc",
				new String[] {"nattype"},"bits_avgsec","afirstseen");
		
		report.setTable(
				"select firstseen as afirstseen," +
				"device,inif,outif,"+
				"srcadd as srcadd,"+
				"dstadd as dstadd,"+
				"srcport,"+
				"dstport,"+
				"appid as appid,"+
				"cpktsrcaddr,"+
				"cpktdstaddr,"+
				"sessionid,nattype, "+
				"cast(((bytes)*8) as bigint) as bits_total " +
				"from netflow "+
				"WHERECLAUSE  ORDERBY LIMITROW",
				"afirstseen"
				,false);
		reports.put(report.name, report);
		
		report = new CReportDefinition(this,"All Fields", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// A single unkeyed series of total bits per second per bucket.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow "+
				" WHERECLAUSE group by afirstseen order by afirstseen",
				new String[] {},"bits_avgsec","afirstseen");

		 // The column list is built once, at construction, so forensic fields added to
		 // ROS.newForensicsFields afterwards are not in this table. tos&256 becomes direction,
		 // tos&255 keeps the low byte as tos, customerid and engineid become tgsrc and tgdst, and
		 // spare is shown as fpr.
		 StringBuilder query = new StringBuilder();  
		 query.append("select firstseen,"
				 +"duration,device,customerid as tgsrc,engineid as tgdst,tos&256 as direction,userid,userdomain,srcadd,dstadd,srcport,dstport,appid,postureid,nexthop,"+
				 "srcmac,dstmac,device||'_'||inif as difin,device||'_'||outif as difout,pkts,bytes*8 as bits,flags,proto,"+
				 "tos&255 as tos,srcas,dstas,spare as fpr,url,"+
				 "fwextcode,fwevent,sessionid");
		 // columns of the dynamically configured forensics fields
		 for( int i =0;i < ROS.newForensicsFields.size();i++ ) {
		// Each configured column is appended by its columnname. getHeadingDisplay and
		// getTableDataDisplay can then resolve such a heading through
		// ROS.newForensicsFieldsHeadingsToObject.
		query.append(","+ROS.newForensicsFields.get(i).columnname);
			}
			query.append(",nattype");
		  // meta is cast to a 60000-character varchar. getTableDataDisplay inserts a meta value
		  // unquoted into the JSON, so the column must hold JSON text.
		  query.append(",meta::varchar(60000)");
			query.append( " from netflow WHERECLAUSE  ORDERBY LIMITROW");

			report.setTable(query.toString(),"firstseen",orderDescending);
		reports.put(report.name, report);
						
			report = new CReportDefinition(this,"All Fields Max FPR", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
			// spare >0 limits both queries to rows with a positive spare value. The graph takes
			// the largest per bucket, and the table lists those rows by firstseen.
			report.setGraph(
					"select FIRSTSEEN as afirstseen," +
					"cast( max(spare) as integer) as maxfpr " +
					"from netflow "+
					" WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",
					new String[] {},"maxfpr","afirstseen");
			report.setTable("select firstseen,duration,"
							+"cast( spare as integer) as fpr,"
									+"device,customerid as tgsrc,engineid as tgdst," +
											"srcadd,dstadd,srcport,dstport,"
									+"appid,nexthop,srcmac,dstmac,"
									+"inif,outif,"
							+"pkts,bytes*8 as bits,"
							+"flags,proto,tos,srcas,dstas " +
									"from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW",
							"firstseen"
							,true);
			reports.put(report.name, report);
					
			report = new CReportDefinition(this,"All Fields Avg FPR", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
			// Average of positive spare values per bucket, cast to integer.
			report.setGraph(
					"select FIRSTSEEN as afirstseen," +
					"cast( avg(spare) as integer) as avgfpr "+
							"from netflow "+
							" WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",
					new String[] {},"avgfpr","afirstseen");
			report.setTable("select firstseen,duration,"
									+"cast( spare as integer) as fpr,"
											+"device,customerid as tgsrc,engineid as tgdst," +
													"srcadd,dstadd,srcport,dstport,"
											+"appid,nexthop,srcmac,dstmac,"
											+"inif,outif,"
									+"pkts,bytes*8 as bits,"
									+"flags,proto,tos,srcas,dstas " +
											"from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW",
									"firstseen"
									,true);
			reports.put(report.name, report);
			
			report = new CReportDefinition(this,"All Fields Min FPR", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
			// Smallest positive spare value per bucket.
			report.setGraph(
					"select FIRSTSEEN as afirstseen," +
					"cast( min(spare) as integer) as minfpr "+
					"from netflow "+
					" WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",
					new String[] {},"minfpr","afirstseen");
			report.setTable("select firstseen,duration,"
									+"cast( spare as integer) as fpr,"
											+"device,customerid as tgsrc,engineid as tgdst," +
													"srcadd,dstadd,srcport,dstport,"
											+"appid,nexthop,srcmac,dstmac,"
											+"inif,outif,"
									+"pkts,bytes*8 as bits,"
									+"flags,proto,tos,srcas,dstas " +
											"from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW",
									"firstseen"
									,true);
			reports.put(report.name, report);
			
			
			
		report = new CReportDefinition(this,"Duration Max", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Largest duration per bucket. The table lists every row in the window and sorts on
		// duration.
		report.setGraph(
				"select FIRSTSEEN as afirstseen,"+
				"cast( max(duration) as bigint) as maxduration " +
				"from netflow "+
				" WHERECLAUSE group by afirstseen order by afirstseen",
				new String[] {},"maxduration","afirstseen");
		report.setTable("select firstseen,duration,"
								+"cast( spare as integer) as fpr,"
										+"device,customerid as tgsrc,engineid as tgdst," +
												"srcadd,dstadd,srcport,dstport,"
										+"appid,nexthop,srcmac,dstmac,"
										+"inif,outif,"
								+"pkts,bytes*8 as bits,"
								+"flags,proto,tos,srcas,dstas " +
										"from netflow WHERECLAUSE  ORDERBY LIMITROW",
								"duration"
								,true);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Duration Avg", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Average duration per bucket, cast to bigint.
		report.setGraph(
				"select FIRSTSEEN as afirstseen," +
				"cast( avg(duration) as bigint) as avgduration "+
				"from netflow "+
				" WHERECLAUSE group by afirstseen order by afirstseen",
				new String[] {},"avgduration","afirstseen");
		report.setTable("select firstseen,duration,"
								+"cast( spare as integer) as fpr,"
										+"device,customerid as tgsrc,engineid as tgdst," +
												"srcadd,dstadd,srcport,dstport,"
										+"appid,nexthop,srcmac,dstmac,"
										+"inif,outif,"
								+"pkts,bytes*8 as bits,"
								+"flags,proto,tos,srcas,dstas " +
										"from netflow WHERECLAUSE  ORDERBY LIMITROW",
								"duration"
								,true);
		reports.put(report.name, report);
			
			
		report = new CReportDefinition(this,"Ports As Dest By Dest Add Popularity", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Counts distinct destination addresses per destination port, per bucket for the graph and
		// over the whole window for the table.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(dstadd))) as bigint) as dstcount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,dstport order by dstport,dstcount,afirstseen asc",
				new String[] {"dstport"},"dstcount","afirstseen");
		report.setTable("select dstport,count(distinct(dstadd)) as dstcount from netflow "+
				" WHERECLAUSE group by dstport ORDERBY LIMITROW", "dstcount", orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Addresses As Sources And Dest Port By Dest Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Keys on source address and destination port together, so a source appears once per port
		// it targeted.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, srcadd,dstport,cast((count(distinct(dstadd))) as bigint) as dstcount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,srcadd,dstport order by srcadd,dstport,dstcount,afirstseen asc",
				new String[] {"srcadd","dstport"},"dstcount","afirstseen");
		report.setTable("select srcadd,dstport,count(distinct(dstadd)) as dstcount from netflow "+
				" WHERECLAUSE group by srcadd,dstport ORDERBY LIMITROW", "dstcount", orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Subnet Class C Destination By Dest IP Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// dstadd-modulus(dstadd,256) clears the lowest 8 bits of the numeric address. E.g. 1000
		// becomes 768, so every address sharing the upper 24 bits falls into one group. The count
		// is of distinct destinations inside that group.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, dstadd-modulus(dstadd,256) as dstsubnetc,cast((count(distinct(dstadd))) as bigint) as dstcount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,dstsubnetc order by dstcount,afirstseen asc",
				new String[] {"dstsubnetc"},"dstcount","afirstseen");
		report.setTable("select dstadd-modulus(dstadd,256) as dstsubnetc,count(distinct(dstadd)) as dstcount from netflow "+
				" WHERECLAUSE group by dstsubnetc ORDERBY LIMITROW", "dstcount", orderDescending);
		reports.put(report.name, report);
		
		report = new CReportDefinition(this,"Subnet Class C Source By Source IP Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Source-side twin of the class C grouping, applied to srcadd.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, srcadd-modulus(srcadd,256) as srcsubnetc,cast((count(distinct(srcadd))) as bigint) as srccount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,srcsubnetc order by srccount,afirstseen asc",
				new String[] {"srcsubnetc"},"srccount","afirstseen");
		report.setTable("select srcadd-modulus(srcadd,256) as srcsubnetc,count(distinct(srcadd)) as srccount from netflow "+
				" WHERECLAUSE group by srcsubnetc ORDERBY LIMITROW", "srccount", orderDescending);
		reports.put(report.name, report);
		
		report = new CReportDefinition(this,"Ports As Dest By Src Add Popularity", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Counts distinct source addresses per destination port.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(srcadd))) as bigint) as srccount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,dstport order by dstport,srccount,afirstseen asc",
				new String[] {"dstport"},"srccount","afirstseen");
		report.setTable("select dstport,count(distinct(srcadd)) as srccount from netflow "+
				" WHERECLAUSE group by dstport ORDERBY LIMITROW", "srccount", orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Ports As Src By Dest Add Popularity", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Counts distinct destination addresses per source port.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(dstadd))) as bigint) as dstcount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,srcport order by srcport,dstcount,afirstseen asc",
				new String[] {"srcport"},"dstcount","afirstseen");
		report.setTable("select srcport,count(distinct(dstadd)) as dstcount from netflow "+
				" WHERECLAUSE group by srcport ORDERBY LIMITROW", "dstcount", orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Ports As Src By Src Add Popularity", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Counts distinct source addresses per source port.
		report.setGraph(
				"select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(srcadd))) as bigint) as srccount "+
				"from netflow "+
				"WHERECLAUSE group by afirstseen,srcport order by srcport,srccount,afirstseen asc",
				new String[] {"srcport"},"srccount","afirstseen");
		report.setTable("select srcport,count(distinct(srcadd)) as srccount from netflow "+
				" WHERECLAUSE group by srcport ORDERBY LIMITROW", "srccount", orderDescending);
		reports.put(report.name, report);
		 
		report = new CReportDefinition(this,"Servers As Src Address", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// The inner query aggregates per source per bucket. The outer filter keeps sources with
		// more than 5 records, fewer than 5 distinct source ports and more than 5 distinct
		// destinations. E.g. 40 records from 2 local ports to 12 destinations pass, while 4
		// records do not. The outer group by only lists the inner columns again, so it adds no
		// further aggregation.
		report.setGraph(
				"select afirstseen ,srcadd " +
				",dstcount as dstsavgsec," +
				"localports," +
				"bits_avgsec from " +
				"(select FIRSTSEEN as afirstseen," +
				"srcadd as srcadd,"+
				"count(distinct(dstadd)) as dstcount,"+
				"count(distinct(srcport)) as localports,"+
				"count(distinct(dstport)) as remoteports,"+
				"count(*) as records,"+
				"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by afirstseen,srcadd" +
				") as a where a.records>5 and a.localports<5 and a.dstcount>5 "+ 
				" group by afirstseen,srcadd,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc",
				new String[] {"srcadd"},"bits_avgsec","afirstseen");
		// The table applies the same thresholds over the whole window, using count(*) as sessions.
		// Bytes are summed first and multiplied by 8 in the outer select.
		report.setTable(
				"select srcadd " +
						",dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select " +
				"srcadd as srcadd,"+
				"count(distinct(dstadd)) as dstcount,"+
						"count(distinct(srcport)) as localports,"+
						"count(distinct(dstport)) as remoteports,"+
						"count(*) as sessions,"+
						"cast(sum((bytes)) as bigint) as bytes "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by srcadd ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5" +
						" group by srcadd,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW",
						"dstcount",orderDescending);
		reports.put(report.name, report);
				
		
		report = new CReportDefinition(this,"Servers As Dst Address", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Mirror of the source report: per destination address, with the destination port counted
		// as the local port and distinct sources required above 5.
		report.setGraph(
				"select afirstseen ,dstadd " +
				",srccount as srcsavgsec," +
				"localports," +
				"bits_avgsec from " +
				"(select FIRSTSEEN as afirstseen," +
				"dstadd as dstadd,"+
				"count(distinct(srcadd)) as srccount,"+
				"count(distinct(dstport)) as localports,"+
				"count(distinct(srcport)) as remoteports,"+
				"count(*) as records,"+
				"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by afirstseen,dstadd" +
				") as a where a.records>5 and a.localports<5 and a.srccount>5 "+ 
				" group by afirstseen,dstadd,srccount,localports,bits_avgsec order by dstadd,afirstseen asc",
				new String[] {"dstadd"},"bits_avgsec","afirstseen");
		// Table form of the destination-server filter, sorted on srccount.
		report.setTable(
				"select dstadd " +
						",srccount,localports,remoteports,sessions,(bytes*8) as bits from (select " +
				"dstadd as dstadd,"+
				"count(distinct(srcadd)) as srccount,"+
				"count(distinct(dstport)) as localports,"+
				"count(distinct(srcport)) as remoteports,"+
				"count(*) as sessions,"+
				"cast(sum((bytes)) as bigint) as bytes "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by dstadd ) as a where a.sessions>5 and a.localports<5 and a.srccount>5" +
						" group by dstadd,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW",
						"srccount",orderDescending);
		reports.put(report.name, report);
		
		report = new CReportDefinition(this,"Address Source Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// One distinct-source count per bucket. The table returns a single row, the distinct count
		// over the whole window.
		report.setGraph(
				"select FIRSTSEEN as afirstseen " +
				",count(distinct(srcadd)) as srccount " +
				"from   netflow WHERECLAUSE group by afirstseen order by  afirstseen asc",
				new String[] {},"srccount","afirstseen");
		report.setTable(
				"select " +
				"count(distinct(srcadd)) as srccount " +
				"from netflow WHERECLAUSE " +
				"ORDERBY LIMITROW",
				"srccount",orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Address Destination Count", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Destination counterpart, counting distinct dstadd.
		report.setGraph(
				"select FIRSTSEEN as afirstseen " +
				",count(distinct(dstadd)) as dstcount " +
				"from   netflow WHERECLAUSE group by afirstseen order by  afirstseen asc",
				new String[] {},"dstcount","afirstseen");
		report.setTable(
				"select " +
				"count(distinct(dstadd)) as dstcount " +
				"from netflow WHERECLAUSE " +
				"ORDERBY LIMITROW",
				"dstcount",orderDescending);
		reports.put(report.name, report);
		
		
		
		report = new CReportDefinition(this,"Servers As Src With Ports", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Adds the source port to the grouping, so each server port gets its own series. The
		// graph's value column is dstsavgsec, the distinct-destination count renamed, and the
		// graph filter uses localports<3.
		report.setGraph(
				"select afirstseen ,srcadd  ,srcport" +
					",dstcount as dstsavgsec," +
					"localports," +
							"bits_avgsec from " +
					"(select FIRSTSEEN as afirstseen," +
					"srcadd as srcadd "+
							",srcport,"+
					"count(distinct(dstadd)) as dstcount,"+
					"count(distinct(srcport)) as localports,"+
					"count(distinct(dstport)) as remoteports,"+
					"count(*) as records,"+
					"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec "+
					"from netflow "+
					"WHERECLAUSE " +
					"group by afirstseen,srcadd ,srcport" +
					") as a where a.records>5 and a.localports<3 and a.dstcount>5 "+ 
							" group by afirstseen,srcadd ,srcport,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc",
						new String[] {"srcadd","srcport"},"dstsavgsec","afirstseen");
		
		// Table form grouped per (srcadd, srcport), with the localports<5 threshold and a sort on
		// dstcount.
		report.setTable(
				"select srcadd " +
						",srcport,"+
						"dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select " +
				"srcadd as srcadd,"+
				"srcport,"+
				"count(distinct(dstadd)) as dstcount,"+
						"count(distinct(srcport)) as localports,"+
						"count(distinct(dstport)) as remoteports,"+
						"count(*) as sessions,"+
						"cast(sum((bytes)) as bigint) as bytes "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by srcadd,srcport ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5" +
						" group by srcadd,srcport,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW",
						"dstcount",orderDescending);
		reports.put(report.name, report);
				
		report = new CReportDefinition(this,"Servers As Dest With Ports", new int[] { reportDomainForensics }, ROS.forensicsMinDuration, 2);
		// Destination mirror, grouped per (dstadd, dstport), with srcsavgsec as the graph value.
		report.setGraph(
				"select afirstseen ,dstadd  ,dstport" +
					",srccount as srcsavgsec," +
					"localports," +
							"bits_avgsec from " +
					"(select FIRSTSEEN as afirstseen," +
					"dstadd as dstadd "+
							",dstport,"+
					"count(distinct(srcadd)) as srccount,"+
					"count(distinct(dstport)) as localports,"+
					"count(distinct(srcport)) as remoteports,"+
					"count(*) as records,"+
					"cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec "+
					"from netflow "+
					"WHERECLAUSE " +
					"group by afirstseen,dstadd ,dstport" +
					") as a where a.records>5 and a.localports<3 and a.srccount>5 "+ 
							" group by afirstseen,dstadd ,dstport,srccount,localports,bits_avgsec order by dstadd,afirstseen asc",
						new String[] {"dstadd","dstport"},"srcsavgsec","afirstseen");
		
		// Table form of the destination-with-port filter, sorted on srccount.
		report.setTable(
				"select dstadd " +
						",dstport,"+
						"srccount,localports,remoteports,sessions,(bytes*8) as bits from (select " +
				"dstadd as dstadd,"+
				"dstport,"+
				"count(distinct(srcadd)) as srccount,"+
						"count(distinct(dstport)) as localports,"+
						"count(distinct(srcport)) as remoteports,"+
						"count(*) as sessions,"+
						"cast(sum((bytes)) as bigint) as bytes "+
				"from netflow "+
				"WHERECLAUSE " +
				"group by dstadd,dstport ) as a where a.sessions>5 and a.localports<5 and a.srccount>5" +
						" group by dstadd,dstport,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW",
						"srccount",orderDescending);
		reports.put(report.name, report);
	}

	/**
	 * Both branches store the report and replace any definition of the same name; they differ only
	 * in log text. Overrides from reportnameoverrides are applied once in the constructor, so a
	 * report added here keeps whatever alias, group and order it arrives with.
	 */
	public void addReport(CReportDefinition report) {
		if (reports.containsKey(report.name)) {
			log.warn("Report already exists, replacing :" + String.valueOf(reports.get(report.name)) + " with " + report);
			reports.put(report.name, report);
		} else {
			log.warn("Report new, replacing :" + String.valueOf(reports.get(report.name)) + " with " + report);
			reports.put(report.name, report);
		}
	}

	/**
	 * Returns each entry's alias, the text after its first " as ", or the entry itself when there
	 * is none. E.g. {"srcadd", "dstadd-modulus(dstadd,256) as dstsubnetc"} gives {"srcadd",
	 * "dstsubnetc"}. Only the exact lower-case " as " with single spaces is recognised as an alias
	 * marker.
	 */
	public static String[] getColumnNames (String []in ) {
		String []t =new String[in.length];
		for(int i =0 ; i< in.length;i++ ) {
			if(in[i].contains(" as ")) {
				t[i]=in[i].substring(in[i].indexOf(" as ")+4);
			} else {
				t[i]=in[i];
			}
		}
		return t;
	}
		
		
	
	/**
	 * Builds a comma-separated select list in which every field has an alias: a bare "srcport"
	 * becomes "srcport as srcport", and "x as y" is kept as written. E.g. {"srcadd", "proto"}
	 * gives "srcadd as srcadd,proto as proto". An empty array gives an empty string.
	 */
	public static String addForensicsSelect(Object field[]) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ; i < field.length; i++) {
			if (((String)field[i]).indexOf(" as ")>-1) {
			sb.append( (String)field[i]);
			} else {
				sb.append( (String)field[i] + " as " + (String)field[i]);
			}
				if(i<field.length-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Produces the alias list matching addForensicsSelect, for use in group by and order by: the
	 * part after " as " or the bare field. E.g. {"srcadd", "tos&255 as tos"} gives "srcadd,tos".
	 * It must split at the same marker as addForensicsSelect and getColumnNames, or the grouping
	 * would name columns the select does not produce.
	 */
	public static String addForensicsGroup(Object field[]) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ; i < field.length; i++) {
			int index = ((String)field[i]).indexOf(" as ");
			if(index==-1) {
				sb.append( (String)field[i]);
			}else {
				sb.append(((String)field[i]).substring(index+4));
			}

			if(i<field.length-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}


	/**
	 * Keyed by CRunningQuery.key(). It is a concurrent map, so processAPIGet can add and remove
	 * entries while cancelRunningQuery walks its elements.
	 */
	public ConcurrentHashMap<String, CRunningQuery> runningQueries = new ConcurrentHashMap<String, CRunningQuery>();
	/**
	 * Holds at most the 20 most recent failed queries, oldest first, trimmed by processAPIGet.
	 * Each Vector call synchronises on its own, so the size check and the removal are separate
	 * steps.
	 */
	public Vector<CRunningQuery>  failedQueries = new Vector<CRunningQuery>();

	/**
	 * Returns the live map itself, so callers see entries appear and disappear as queries start
	 * and finish.
	 */
	public ConcurrentHashMap<String,CRunningQuery> getRunningQueries() {
    return runningQueries;
  }
	
	/**
	 * Handles one report request end to end. Stored results short-circuit; otherwise the named
	 * report is written into sb, its CRunningQuery is tracked while it runs and then filed as
	 * failed or saved, and sb is written to out unless out is null. type selects Graph or Table.
	 * For flowsec reports any other type runs the table, while for local reports it throws
	 * UnsupportedOperationException.
	 */
	public void processAPIGet(PrintWriter out, JSONObject request, CUser thisUser, String type, CTimeWindow tw) 	{
		// storedqueryid is read as a JSON array whose first element is a numeric string, e.g.
		// ["42"]. The saved text is printed as is, and no report runs and no running query is
		// recorded. A non-numeric element makes Integer.parseInt throw before anything is printed.
		if(request.has("storedqueryid")) {
			if(out!=null) {
				out.print(ros.databaseManager.getStringFromDB("select data from savedreportdata where id=?",new Object[] {Integer.parseInt(request.getJSONArray("storedqueryid").getString(0))},""));
			}
			return;
		} 
		
		CRunningQuery rq = null;
	  	// Collects the whole response; it is written to out and handed to rq.save only after the
	  	// report finishes.
	  	StringBuilder sb = new StringBuilder();
	  	String savereporttype = "Forensics";
		// sourcetype may come as a string or as a JSON array whose first element is used, so
		// {"sourcetype":"flowsec"} and {"sourcetype":["flowsec"]} both give "flowsec". Without it
		// the value stays "Forensics".
		if(request.has("sourcetype")) {
			if(request.get("sourcetype").getClass().equals(JSONArray.class)) {
				savereporttype=request.getJSONArray("sourcetype").getString(0);
			} else {
				savereporttype=request.getString("sourcetype");
			}	
		}
  	// sourceType labels the tracked query and decides whether results are saved. It stays
  	// "Forensics" unless a tracked query is created from a flowsec, arp or cam request.
  	String sourceType= "Forensics";
  	// A query is tracked only when the request has no autoupdated flag and names a report outside
  	// the "Summary ", "CAM " and "ARP " prefixes, trailing space included. E.g. "Summary Devices",
  	// or an autoupdated "All Fields", is never tracked, so it is neither saved nor recorded as
  	// failed.
  	if(!request.has("autoupdated") && request.has("reportName") ) {
  		if(!request.getString("reportName").startsWith("Summary ") 
  				&& !request.getString("reportName").startsWith("CAM ") 
	  	 		&& !request.getString("reportName").startsWith("ARP ")
	  	 		){
	  	 // Precedence: a flowsec sourcetype wins over reportSource "arp", which wins over "cam";
	  	 // anything else counts as Forensics.
	  	 if(request.has("sourcetype") && savereporttype.equals("flowsec")) {
	  		 sourceType="Flowsec";
	  	  } else if(request.has("reportSource") && request.getString("reportSource").equals("arp")) {
	  	    sourceType="ARP";
	  	  } else if(request.has("reportSource") && request.getString("reportSource").equals("cam")) {
	  	    sourceType="CAM";
	  	  } else {
	  	    sourceType="Forensics";
	  	  }
  		// The query is registered before it runs, so cancelRunningQuery can find it by ID and
  		// owner email while the database is still working on it.
  		rq = new CRunningQuery(sourceType,type,System.currentTimeMillis(),request.getString("reportName"),thisUser.getEmail(),request,this);
	  	runningQueries.put(rq.key(),rq);
  		}
  	}
		
		if(request.has("sourcetype") &&  savereporttype.equals("flowsec") && request.has("reportName") ) {
			// Flowsec reports come from the static CFLOWSecReporter.reports catalogue, not from
			// this instance's map. An unknown name is only logged, so the response stays empty.
			CFlowSecQuery rd = CFLOWSecReporter.reports.get(request.getString("reportName"));
			if(rd!=null) {
				
				long start = System.currentTimeMillis();

				// hasGraph and hasTable gate each kind of output. A report lacking the requested
				// kind throws, and the exception leaves this method.
				if(type.equals("Graph")) {
					if(!rd.hasGraph) {
						throw new UnsupportedOperationException("Graph not supported in this report");
					}
					rd.getGraph(sb,request,thisUser, tw,rq);
				} else if(type.equals("Table")) {
					if(!rd.hasTable) {
						throw new UnsupportedOperationException("Table not supported in this report");
					}
					rd.getTable(sb,request,thisUser, tw,rq);
				} else {
						// For flowsec reports, any type other than Graph or Table falls back to
						// the table output.
						if(!rd.hasTable) {
							throw new UnsupportedOperationException(type+" not supported in this report");
						}
						rd.getTable(sb,request,thisUser, tw,rq);
		
					}

				// Timing covers only the report call, from start to the end of getGraph or
				// getTable.
				log.warn(thisUser + " "+type + " getting:" + rd.name+" took:" + (System.currentTimeMillis() - start) + " tw:" + tw);
			} else {
				log.warn(thisUser + " "+type + " No such report");
			}
		}else if(request.has("reportName") ) {
			// Local reports come from the map built in the constructor and by addReport. An
			// unknown name is logged and yields an empty response.
			CReportDefinition rd = reports.get(request.getString("reportName"));
			if(rd!=null) {
				long start = System.currentTimeMillis();
				
					if(type.equals("Graph")) {
						if(!rd.hasGraph) {
							throw new UnsupportedOperationException("Graph not supported in this report");
						}
						rd.getGraph(sb,request,thisUser, tw,rq);
					} else if(type.equals("Table")) {
						if(!rd.hasTable) {
							throw new UnsupportedOperationException("Table not supported in this report");
						}
						rd.getTable(sb,request,thisUser, tw,rq);
					} else {
						// Local reports accept only Graph and Table as type.
						throw new UnsupportedOperationException(type+" not supported in this report");
					}
				
				log.debug(thisUser + " "+type + " getting:" + rd.name+" took:" + (System.currentTimeMillis() - start) + " tw:" + tw);
			} else {
				log.warn(thisUser + " "+type + " No such report");
			}
			
		}
		  	// Post-processing applies only to tracked queries; untracked requests go straight to
		  	// writing the output.
		  	if(rq != null) {
			if(rq.error) {
			failedQueries.add(rq);
			// Trims from the front, so after a 21st failure is added the oldest entry is dropped
			// and 20 remain.
			while(failedQueries.size()> 20) {
				failedQueries.remove(0);
				}
			} else {
				//if storeResults is set and true or doesn't exist and if not arp cam or flowsec then save
					if((sourceType.equals("Forensics") && 
						(!request.has("storeResults") || (request.getBoolean("storeResults")==true  ))
					)) {
					// rq.save receives the whole response buffer, the same text written to out
					// below.
					rq.save(sb);
				}
			} 
			// The entry is removed whether the query failed or was saved, so on this path
			// runningQueries ends up holding only queries still in progress.
			runningQueries.remove(rq.key());
		}
		
		// With out null the report still runs and may still be saved; only the write is skipped.
		if(out!=null) {
			out.write(sb.toString());
		}
	}
	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<CRunningQuery>  getFailedQueries() {
    return failedQueries;
  }

	/**
	 * Maps a raw column name to a display label by testing in order: many tests use startsWith, so
	 * the first match decides. A heading matched by no test and not registered as a configured
	 * forensic field comes back with a fixed numeric prefix before the raw name.
	 */
	public static String getHeadingDisplay(String heading) {
		
		// Prefix tests catch derived names too: "srcaddcount" stops here as Src IP, and
		// "sessionid_x" would be labelled Session ID.
		if (heading.startsWith("srcadd")) {
			return "Src IP";
		}
		if (heading.startsWith("dstadd")) {
			return "Dst IP";
		}
		if (heading.startsWith("sessionid")) {
			return "Session ID";
		}
		if (heading.startsWith("svalue")) {
			return "Value";
		}
		if (heading.startsWith("scount")) {
			return "Count";
		}
		if (heading.startsWith("acount")) {
			return "Count";
		}
		if (heading.startsWith("avalue")) {
			return "Value";
		}
		if (heading.startsWith("aavg")) {
			return "Average";
		}
		if (heading.startsWith("atotal")) {
			return "Total";
		}
		if (heading.startsWith("amin")) {
			return "Min";
		}
		if (heading.startsWith("apct")) {
			return "%";
		}
		if (heading.startsWith("amax")) {
			return "Max";
		}
		// Any heading beginning with add is labelled IP Address, while ip must match exactly.
		if (heading.startsWith("add") || heading.equals("ip")) {
			return "IP Address";
		}
		if (heading.equals("srcsubnet")) {
			return "Src IP Range";
		}
		if (heading.equals("dstsubnet")) {
			return "Dst IP Range";
		}

		if (heading.equals("srcsubnetc")) {
			return "Src IP Subnet Class C";
		}
		if (heading.equals("dstsubnetc")) {
			return "Dst IP Subnet Class C";
		}
		if (heading.equals("srcsubneta")) {
			return "Src IP Subnet Class A";
		}
		if (heading.equals("dstsubneta")) {
			return "Dst IP Subnet Class A";
		}
		if (heading.equals("srcsubnetb")) {
			return "Src IP Subnet Class B";
		}
		if (heading.equals("dstsubnetb")) {
			return "Dst IP Subnet Class B";
		}
		// Reached only after the exact subnet names above, so "subnet" and any other name starting
		// with it become IP Range.
		if (heading.startsWith("subnet")) {
			return "IP Range";
		}
		// Any heading starting with device, including derived names, is labelled Infrastructure
		// Device.
		if (heading.startsWith("device")) {
			return "Infrastructure Device";
		}
		if (heading.startsWith("nexthop")) {
			return "Next Hop Address";
		}
		if (heading.startsWith("srcport")) {
			return "Src Port";
		}
		if (heading.startsWith("dstport")) {
			return "Dst Port";
		}
		if (heading.startsWith("port")) {
			return "Port";
		}
		if (heading.startsWith("flows")) {
			return "Flows";
		}
		// The rate tests come before the bare bits and pkts prefixes further down, which would
		// otherwise claim bits_avgsec and pkts_avgsec.
		if (heading.startsWith("bits_avgsec")) {
			return "Avg Bits/s";
		}
		if (heading.startsWith("bits_peaksec")) {
			return "Avg Peak Bits/s";
			
		}
		if (heading.startsWith("syns_avgsec")) {
			return "Avg Syns/s";
		}
		if (heading.startsWith("syns_peaksec")) {
			return "Avg Peak Syns/s";
			
		}
		if (heading.startsWith("pkts_avgsec")) {
			return "Avg Pkts/s";
			
		}
		if (heading.startsWith("errors")) {
			return "Errors";
			
		}
		if (heading.startsWith("pkts_peaksec")) {
			return "Avg Peak Pkts/s";
			
		}
		// Catches pkts_total and the pkts column of the detailed tables.
		if (heading.startsWith("pkts")) {
			return "Packets";
		}
		// Catches bits_total, bits_peak and the bits column of the detailed tables.
		if (heading.startsWith("bits")) {
			return "Bits";
		}
		if (heading.startsWith("proto")) {
			return "Protocol";
		}
		if (heading.startsWith("appid")) {
			return "Application";
		}
		if (heading.startsWith("dstappid")) {
			return "Destination Application";
		}
		if (heading.startsWith("srcappid")) {
			return "Source Application";
		}
		if (heading.startsWith("srcas")) {
			return "Src As";
		}
		if (heading.startsWith("dstas")) {
			return "Dst AS";
		}
		if (heading.equals("as")) {
			return "AS";
		}
		if (heading.startsWith("difselection")) {
			return "Interface";
		}
		if (heading.startsWith("device")) {
			return "Infrastructure Device";
		}
		
		if (heading.startsWith("engineid")) {
			return "Site Dest";
		}
		if (heading.startsWith("tgdst")) {
			return "Site Dest";
		}
		if (heading.equals("tg")) {
			return "Site";
		}
		if (heading.startsWith("inif")) {
			return "In Interface";
		}
		if (heading.startsWith("outif")) {
			return "Out Interface";
		}
		if (heading.startsWith("flags")) {
			return "TCP Flags";
		}
		if (heading.startsWith("tos")) {
			return "COS";
		}
		
		// afirstseen does not start with firstseen, hence its separate test below.
		if (heading.startsWith("firstseen")) {
			return "FirstSeen";
		}
		if (heading.startsWith("afirstseen")) {
			return "FirstSeen";
		}
		if (heading.startsWith("alastseen")) {
			return "LastSeen";
		}
		
		if (heading.startsWith("duration")) {
			return "Duration";
		}
		if (heading.equals("dvlan")) {
			return "Device VLAN";
		}
		if (heading.equals("vlan")) {
			return "VLAN";
		}
		if (heading.equals("dif")) {
			return "Interface";
		}
		if (heading.equals("difin")) {
			return "In Interface";
		}
		if (heading.equals("difout")) {
			return "Out Interface";
		}
		if (heading.equals("avgbitsin")) {
			return "Avg Bits In";
		}
		if (heading.equals("avgbitsout")) {
			return "Avg Bits Out";
		}
		if (heading.equals("maxbitsin")) {
			return "Max Bits In";
		}
		if (heading.equals("maxbitsout")) {
			return "Max Bits Out";
		}
		if (heading.equals("avgbitsinintpct")) {
			return "Avg Bits In %";
		}
		if (heading.equals("severity")) {
			return "Event Severity";
		}
		if (heading.equals("category")) {
			return "Event Category";
		}
		
		if (heading.equals("avgbitsoutintpct")) {
			return "Avg Bits Out %";
		}
		if (heading.equals("maxbitsinintpct")) {
			return "Max Bits In %";
		}
		if (heading.equals("maxbitsoutintpct")) {
			return "Max Bits Out %";
		}
		if (heading.equals("fpr")) {
			return "First Packet Response";
		}
		if (heading.equals("maxfpr")) {
			return "Avg Of Max First Packet Response";
		}
		if (heading.equals("avgfpr")) {
			return "Avg Of Avg First Packet Response";
		}
		if (heading.equals("minfpr")) {
			return "Avg Of Min First Packet Response";
		}
		if (heading.equals("dstcount")) {
			return "Destinations";
		}
		if (heading.equals("srccount")) {
			return "Sources";
		}
		if (heading.equals("localports")) {
			return "Local Ports";
		}
		if (heading.equals("remoteports")) {
			return "Remote Ports";
		}
		if (heading.equals("sessions")) {
			return "Sessions";
		}
		if (heading.equals("bytes")) {
			return "Bytes";
		}
		if (heading.equals("dstsavgsec")) {
			return "Destinations/s";
		}
		if (heading.equals("srcmac")) {
			return "Src MAC";
		}
		if (heading.equals("mac")) {
			return "MAC Address";
		}
		if (heading.equals("dstmac")) {
			return "Dst MAC";
		}
		if (heading.equals("srcsavgsec")) {
			return "Sources/s";
		}
		if (heading.equals("postureid")) {
			return "Posture";
		}
		if (heading.equals("eventsrc")) {
			return "Eventer";
		}
		if (heading.equals("eventtype")) {
			return "Event Type";
		}
		if (heading.equals("eventsrctype")) {
			return "Event Src Type";
		}
		if (heading.equals("userid")) {
			return "UserID";
		}
		if (heading.equals("domain")) {
			return "Domain";
		}
		if (heading.equals("flowcount")) {
			return "Flows";
		}
		if (heading.equals("avgduration")) {
			return "Avg Duration";
		}
		if (heading.equals("lastseen")) {
			return "Last Seen";
		}
		if (heading.equals("userdomain")) {
			return "User Domain";
		}
		if (heading.equals("url")) {
			return "URL";
		}
		if (heading.equals("fwextcode")) {
			return "Ext Code";
		}
		if (heading.equals("fwevent")) {
			return "Event Code";
		}
		if (heading.equals("secflowfieldcategory")){
			return "FlowSec Category";
		}
		if (heading.equals("secflowfieldseverity")){
			return "FlowSec Severity";
		}
		if (heading.equals("secflowfieldeventsrc")){
			return "FlowSec Event Source";
		}
		
		if (heading.equals("secflowfieldeventsrcortarget")){
			return "FlowSec Event Source or Target";
		}
		
		
		if (heading.equals("secflowfieldeventtype")){
			return "FlowSec Event Type";
		}
		if (heading.equals("secflowfieldtarget")){
			return "FlowSec Target";
		}
		if (heading.equals("secflowfielddatasource")){
			return "FlowSec Data Source";
		}
		if (heading.equals("secflowhits")){
			return "FlowSec Hits";
		}
		if (heading.equals("eventname")){
			return "Event Name";
		}
		if (heading.equals("macdst")){
			return "MAC Address Destination";
		}
		if (heading.equals("macsrc")){
			return "MAC Address Source";
		}
		if (heading.equals("packets")){
			return "Packets";
		}
		if (heading.equals("time")){
			return "Time In ms";
		}
		if (heading.equals("timeH")){
			return "Time";
		}
		if (heading.equals("user")){
			return "User";
		}
		if (heading.equals("arpcount")){
			return "Arp Entries";
		}
		if (heading.equals("camcount")){
			return "CAM Entries";
		}
		if (heading.equals("pct_avg_in")){
			return "Interface % In";
		}
		if (heading.equals("pct_avg_out")){
			return "Interface % Out";
		}
		if (heading.equals("count")){
			return "Count";
		}
		
		if (heading.equals("secflowfieldeventsrcortarget")){
			return "Flowsec Event Source or Target";
		}
		if (heading.equals("customerid")||heading.equals("tgsrc")){
			return "Site Source";
		}
		if (heading.equals("target")) {
			return "Event Target";
		}
		if (heading.equals("trafficappidname")) {
			return "Application";
		}
		if (heading.equals("trafficsourceip")) {
			return "Src IP";
		}
		if (heading.equals("trafficdestip")) {
			return "Dst IP";
		}
		if (heading.equals("direction")) {
			return "Direction";
		}
		if (heading.equals("dscp")) {
			return "DSCP";
		}
		if (heading.equals("precedence")) {
			return "Precedence";
		}
		if (heading.equals("tgpair")) {
			return "Site Pair";
		}
		if (heading.equals("tgpairs")) {
			return "Site Pair";
		}
		if (heading.equals("meta")) {
			return "Meta Data";
		}
		if (heading.equals("byteslt")) {
			return "Bytes <";
		}
		if (heading.equals("byteseq")) {
			return "Bytes =";
		}
		if (heading.equals("bytesgt")) {
			return "Bytes >";
		}
		if (heading.equals("pktslt")) {
			return "Packets <";
		}
		if (heading.equals("pktseq")) {
			return "Packets =";
		}
		if (heading.equals("pktsgt")) {
			return "Packets >";
		}
		if (heading.equals("nattype")) {
			return "NAT Type";
		}
		if (heading.equals("dir")) {
			return "Direction";
		}
		// Configured forensic fields supply their own display name when their heading is
		// registered.
		if(ROS.newForensicsFieldsHeadingsToObject.containsKey(heading)) {
			return ROS.newForensicsFieldsHeadingsToObject.get(heading).name;
		}
		// E.g. "pctincountlessthan30" matches no test above and, unless registered as a forensic
		// field, is returned as "74_pctincountlessthan30".
		return "74_"+heading;
	}
	
	
	
	/**
	 * Appends the formatted cell to sb, so row loops can write cells straight into the response
	 * buffer.
	 */
	public static void getTableDataDisplay(StringBuilder sb, String heading, Object value,CUser thisUser,boolean json) {
		       sb.append(getTableDataDisplay(heading, value, thisUser,json));
		    }
	
	
	/**
	 * Runs the query text and writes {"headings":[...],"data":[[...],...],"totalcount":n} into sb.
	 * Every column except the last becomes a heading and a cell, and the last column is read once,
	 * from the first row, as totalcount. E.g. with four columns, headings and cells use columns 1
	 * to 3 and totalcount is column 4 of row one; with no rows it stays -1.
	 */
	public void getTableGeneric(StringBuilder sb, String query,
			CUser thisUser,CTimeWindow tw) {
		
		long start = System.currentTimeMillis();
		CRunTimer timer = null;
		int count = 0;
		int totalCount = -1;
		try {
			 // The timer label carries the full query text, so the timing log identifies which
			 // query was slow.
			 timer = new CRunTimer("CReport Definition getTable query:" + query);

			sb.append("{");

			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			Vector<String> heading = new Vector();

			try {
				timer.time("before prepareStatement");
				// Each call takes its own connection, tagged "getTable", and the finally block
				// below closes it.
				conn = ros.databaseManager.getDBConnection("getTable");
				// The text runs as given: no parameters are bound, so any filtering has to be part
				// of the query string itself.
				ps = conn.prepareStatement(query);
				// The fetch size hints the driver to pull rows in batches of ROS.cursorSize
				// instead of all at once.
				ps.setFetchSize(ROS.cursorSize);

				timer.time("before executeQuery");
				rs = ps.executeQuery();

				if (rs != null) {
					// Column count and names come from the result metadata, so any query shape can
					// be rendered as long as the count column comes last.
					ResultSetMetaData metaData = rs.getMetaData();
					int colCount = metaData.getColumnCount();

					// the last column carries the total row count
					for (int i = 1; i < colCount; i++) {
						heading.add(metaData.getColumnName(i));

					}
					sb.append("\"headings\":[");
					for (int i = 0; i < heading.size(); i++) {
						// Each heading is emitted as {raw, display}, with the label taken from
						// getHeadingDisplay.
						sb.append("{\"raw\":\"" + heading.get(i)
								+ "\",\"display\":\"" + getHeadingDisplay(heading.get(i)) + "\"}");
						if (i < heading.size() - 1) {
							sb.append(",");
						}
					}
					sb.append("]");
					sb.append(",");
					sb.append("\"data\":[");
					timer.time("before executeQuery while");
					boolean first = true;
					while (rs.next()) {
						count++;
						sb.append("[");
						// Only the first row supplies the total, so the last column is expected to
						// carry the same value on every row.
						if(first) {
							totalCount = rs.getInt(colCount);
						}
						for (int i = 1; i < colCount; i++) {
							
							// heading.get(i-1) pairs the 1-based JDBC column index with the
							// 0-based heading vector.
							getTableDataDisplay(sb,heading.get(i-1),rs.getObject(i),thisUser,true);

							 // A comma follows every cell except the one in column colCount-1, the
							 // last displayed column.
							 if (i < colCount - 1) {
							sb.append(",");
							 }
						}
						sb.append("]");
						// isLast decides whether a comma separates this row from the next one.
						if (!rs.isLast()) {
							sb.append(",");
						}
						first = false;
					}
					timer.time("after executeQuery while");

					sb.append("]");
					sb.append(",\"totalcount\":"+totalCount);
					
				}
			} catch (SQLException e) {
				// Errors are logged with the query text and not rethrown. sb may then hold a
				// partly written object, which still gets its closing brace below.
				log.error(e + "-" +  query, e.fillInStackTrace());
			} catch (Exception e) {
				log.error(e + "-" +  query, e.fillInStackTrace());
			} finally {
				// Resources are closed in the reverse order of opening. A failure while closing is
				// logged, and the closing brace is still appended.
				try {
					if (rs != null)
						rs.close();
					if (ps != null) {
						ps.clearParameters();
						ps.close();
					}
					if (conn != null) {
						conn.close();
					}

				} catch (Exception e) {
					log.error(e + "-" +  query, e.fillInStackTrace());
				}
			}

			sb.append("}");

		} catch (Exception e) {
			log.debug(e, e.fillInStackTrace());
		}

		// A run taking 0 ms is counted as 1, so the rows-per-ms division never divides by zero.
		long tdiff = System.currentTimeMillis()-start;
		if (tdiff == 0) {
			tdiff = 1;
		}
		// Integer division: 500 rows in 250 ms gives 2, and 100 rows in 300 ms gives 0.
		log.debug(timer.end("rows "+count +"\trowsPerMS:"+(count/tdiff)));

	}

	/**
	 * Formats one cell by its column heading. With json true it returns a fragment such as
	 * {"fieldtype":...,"raw":...,"display":...}; with json false it returns plain text. Branches
	 * are tried in order, mostly by prefix, and each casts value to the Java type its column is
	 * expected to deliver. A mismatch throws, and the catch at the end turns the cell into a
	 * tagged placeholder.
	 */
	public static String getTableDataDisplay(String heading, Object value,CUser thisUser,boolean json) {
		
		// A null cell becomes Others.., whatever its heading.
		if(value==null) {
			if(json) {
				return "{\"raw\":\"Others..\"}";	
			} else {
			return "Others..";
		}
	}
		try {
		
		
		// Device columns must arrive as BigDecimal. inet_btoa turns the number into address text
		// for raw, and the user's device names supply display.
		if(heading.startsWith("device")) {
					if(json) {
						return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger())+"\",\"display\":\""+thisUser.getDeviceNameDisplay(((BigDecimal)value).toBigInteger())+"\"}";
					} else {
						return  ""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger());
					}
				
		} else if(heading.equals("srcadd")||heading.equals("dstadd")||heading.equals("device")||heading.equals("nexthop")||heading.equals("add")||heading.equals("ip")) {
			// For address headings, raw keeps the numeric value as text, and display gets the
			// converted address.
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+ CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) +"\"}";
			} else {
				return  ""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) ;
			}
		} else if(heading.startsWith("srcsubnetc")||heading.startsWith("dstsubnetc")) {
			// Subnet starts from the class C expression are numeric addresses and are shown
			// through inet_btoa the same way.
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+ CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) +"\"}";
			} else {
				return  ""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) ;
			}
		} else if(heading.startsWith("srcsubnetb")||heading.startsWith("dstsubnetb")) {
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+ CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) +"\"}";
			} else {
				return  ""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) ;
			}
		} else if(heading.startsWith("srcsubneta")||heading.startsWith("dstsubneta")) {
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+ CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) +"\"}";
			} else {
				return  ""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()) ;
			}
		} else if(heading.startsWith("srcmac")||heading.startsWith("dstmac")||heading.startsWith("mac")) {
			// MAC columns must be Long. display adds the vendor from getMacVendor in parentheses
			// after the formatted MAC.
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+CROSUtils.longToMac((Long)value)+"\",\"display\":\""+CROSUtils.longToMac((Long)value)+" ("+CROSUtils.getMacVendor(((Long)value).longValue())+")\"}";
			} else {
				return CROSUtils.longToMac((Long)value) ;
			}
		} else if(heading.equals("srcappidcount")||heading.equals("dstappidcount")) {
			// Per-direction application counts are shown as plain Long numbers, not as names.
			if(json) {
			return "{\"raw\":"+((Long)value)+",\"display\":\""+((Long)value)+"\"}";
			} else {
				return (Long) value+"";
			}					
		} else if(heading.startsWith("appid")||heading.startsWith("srcappid")||heading.startsWith("dstappid")) {
			// Any Number is accepted here through intValue, and display comes from the user's
			// application names.
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+",\"display\":\""+thisUser.getAppIDDisplay(((Number)value).intValue())+"\"}";
			} else {
		 	return thisUser.getAppIDDisplay(((Number)value).intValue());
			}
		} else if(heading.startsWith("difselection")) {
			// The whole value, not its split parts, is passed to getInterfaceNameDisplay.
			String t[] =((String)value).split("_");
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((String)value)+"\",\"display\":\""+thisUser.getInterfaceNameDisplay((String)value,false)+"\"}";
			} else {
				return thisUser.getInterfaceNameDisplay((String)value,false);
			}
		}else if(heading.startsWith("proto")) {
			// The protocol number stays in raw, and getProtocolName supplies display.
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+CROSUtils.getProtocolName(((Number)value).intValue())+"\"}";
			} else {
				return CROSUtils.getProtocolName(((Number)value).intValue());
			}
		}else if(heading.startsWith("inif")||heading.startsWith("outif")) {
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+((Number)value).intValue()+"\"}";
			} else {
				return ((Number)value).intValue()+"";
			}					
		}else if(heading.startsWith("flags")) {
			// The flags number stays in raw, and getTCPFlags supplies display.
			if(json) {
		 	return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+CROSUtils.getTCPFlags(((Number)value).intValue())+"\"}";
			} else {
				return CROSUtils.getTCPFlags(((Number)value).intValue())+"";
			}
		}else if(heading.startsWith("tos")) {
			// tos, dscp and precedence all go through getCOSDisplay and are told apart by its
			// second argument: 0, 1 or 2.
			if(json) {
		 	return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)value).intValue(),0)+"\"}";
			} else {
				return ((Number)value).intValue()+"";
			}
		}else if(heading.startsWith("dscp")) { 
			if(json) {
		 	return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)value).intValue(),1)+"\"}";
			} else {
				return ((Number)value).intValue()+"";
			}
		}else if(heading.startsWith("precedence")) {
			if(json) {
		 	return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)value).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)value).intValue(),2)+"\"}";
			} else {
				return ((Number)value).intValue()+"";
			}
		}else if(heading.startsWith("bits_avgsec")){
			// Rates get a "/s" suffix on the toGMKBits text. Plain bits headings below get no
			// suffix and, in text mode, print the raw number.
			if(json) {
			return "{\"raw\":"+(Long)value+",\"display\":\""+CROSUtils.toGMKBits((Long)value)+"/s\"}";
			} else {
				return CROSUtils.toGMKBits((Long) value)+"/s";
			}
		}else if(heading.startsWith("bits_peaksec")){
			if(json) {
			return "{\"raw\":"+(Long)value+",\"display\":\""+CROSUtils.toGMKBits((Long)value)+"/s\"}";
			} else {
				return CROSUtils.toGMKBits((Long) value)+"/s";
			}
		}else if(heading.startsWith("bits")){
			// Catches bits_total, bits_peak and bits, all of which must be Long.
			if(json) {
			return "{\"raw\":"+(Long)value+",\"display\":\""+CROSUtils.toGMKBits((Long)value)+"\"}";
			} else {
				return ((Long) value)+""; 
			}
		}else if(heading.startsWith("dstcount")||heading.startsWith("srccount")){
			if(json) {
			return "{\"raw\":"+(Long)value+",\"display\":\""+(Long)value+"\"}";
			} else {
				return ((Long) value)+"";
			}
		}else if(heading.startsWith("domain")||heading.endsWith("domain")){
			// Headings starting or ending with domain are URL-encoded as UTF-8 into raw, so a
			// quote becomes %22 inside the JSON. Text mode returns the value unencoded.
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode((String)value,"UTF-8")+"\"}";
			} else {
				return (String)value+"";
			}
		} else if(heading.startsWith("flows")||heading.startsWith("pkts")||heading.startsWith("duration")) {
			// Flow, packet and duration values must be Long. JSON mode gives raw only, with no
			// display.
			if(json) {
				return "{\"raw\":"+((Long) value)+"}";
			} else {
				return ((Long) value)+"";
			}
		} else if(heading.startsWith("customerid")||heading.startsWith("engineid")) {
			// Site identifiers are shown with names from ROS.getTrafficGroupName. Any Number is
			// accepted through intValue.
			if(json) {
		 	return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+",\"display\":\""+ROS.getTrafficGroupName(((Number)value).intValue())+"\"}";
		 	} else {
				return ((Number)value).intValue()+"";
			}
		} else if(heading.startsWith("srcas")||heading.startsWith("dstas")||heading.startsWith("engineid")) {
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+"}";
			} else {
				return ((Number)value).intValue()+"";
			}
		} else if(heading.startsWith("firstseen")||heading.startsWith("lastseen")||heading.startsWith("afirstseen")||heading.startsWith("alastseen")) {
			// Timestamps must be Long, and getDateLong supplies display.
			if(json) {
			return "{\"raw\":"+(Long)value+",\"display\":\""+CROSUtils.getDateLong((Long)value)+"\"}";
			} else {
				return CROSUtils.getDateLong((Long) value);
			}
		}else if(heading.equals("srccount")||heading.equals("dstcount")||heading.equals("srcaddcount")||heading.equals("dstaddcount")||heading.equals("avgbitsin")||heading.equals("avgbitsout")||heading.equals("maxbitsin")||heading.equals("maxbitsout")){
			if(json) {
			return "{\"raw\":"+((Long) value)+",\"display\":\""+((Long) value)+"\"}";
			} else {
				return ((Long) value)+"";
			}
		}else if(heading.equals("acount")||heading.equals("avalue")||heading.equals("amin")||heading.equals("amax")||heading.equals("apct")||heading.equals("aavg")){
			if(json) {
			return "{\"raw\":"+((Long) value)+",\"display\":\""+((Long) value)+"\"}";
			} else {
				return ((Long) value)+"";
			}
		}else if(heading.equals("scount")||heading.equals("svalue")){
			if(json) {
			return "{\"raw\":"+((String) value)+",\"display\":\""+((String) value)+"\"}";
			} else {
				return ((String) value)+"";
			}
		}else if(heading.equals("avgbitsinintpct")||heading.equals("avgbitsoutintpct")||heading.equals("maxbitsinintpct")||heading.equals("maxbitsoutintpct")){
			// In JSON mode these four headings get empty raw and display strings, whatever the
			// value.
			if(json) {
			return "{\"raw\":\""+""+"\",\"display\":\""+""+"\"}";
			} else {
				return ((Long) value)+"";
			}
		}else if(heading.startsWith("difin_device")||heading.startsWith("difout_device")||heading.startsWith("dif_device")) {		
			// Must come before the broader dif prefix test below, which would otherwise catch
			// these headings and pass false rather than true to getInterfaceNameDisplay.
			String []parts = ((String)value).split("_"); 
			String newValue = ""+CROSUtils.inet_btoa(new BigInteger( parts[0])) + "_" +parts[1] ; 
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,true)+"\"}";
			} else {
				return thisUser.getInterfaceNameDisplay(newValue,true);
			}	
		}else if(heading.startsWith("difin")||heading.startsWith("difout")||heading.startsWith("dif")) {
			// The value is the SQL-built "device_ifindex" text. The numeric device part goes
			// through inet_btoa and the ifindex is kept after the underscore. A value without an
			// underscore makes parts[1] throw, and the catch returns the placeholder.
			String []parts = ((String)value).split("_"); 
			String newValue = ""+CROSUtils.inet_btoa(new BigInteger( parts[0])) + "_" +parts[1] ; 
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,false)+"\"}";
			} else {
				return thisUser.getInterfaceNameDisplay(newValue,false);
			}
		}else if(heading.startsWith("direction")) {
			// 0 shows as Ingress and any other value as Egress, which fits tos&256 producing
			// either 0 or 256.
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+((((Number)value).intValue()==0?"Ingress":"Egress"))+"\"}";
			} else {
				return ((((Number)value).intValue()==0?"Ingress":"Egress"));
			}
		
		}else if(heading.equals("dir")) {
			// The dir values are the 'In' and 'Out' literals of the union queries and pass through
			// unchanged.
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+value+"\"}";
			} else {
				return ((String)value);
			}

		}else if(heading.startsWith("dvlan")) {		
			// Split and converted exactly like dif, but JSON mode names the value through
			// getVLANNameDisplay.
			String []parts = ((String)value).split("_"); 
			String newValue = ""+CROSUtils.inet_btoa(new BigInteger( parts[0])) + "_" +parts[1] ; 
			if(json) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getVLANNameDisplay(newValue,false)+"\"}";
			} else {
				return thisUser.getInterfaceNameDisplay(newValue,false);
			}	
		}else if(heading.equals("srcvlan")||heading.equals("dstvlan")) {
			// -1 marks an absent VLAN and is shown as "__EMPTY__" in JSON and "-" in text.
			int vlanValue = ((Number)value).intValue();
			if(json) {
				String displayValue = (vlanValue==-1)?"__EMPTY__":String.valueOf(vlanValue);
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+vlanValue+",\"display\":\""+displayValue+"\"}";
			} else {
				return (vlanValue==-1)?"-":""+vlanValue;
			}
		}else if(heading.startsWith("srcport")||heading.startsWith("dstport")||heading.startsWith("nattype")) {
			// Ports and NAT types are emitted as numbers with no display text.
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+"}";
			} else {
				return ((Number)value).intValue()+"";
			}
		}else if(heading.startsWith("sessionid")) {
			if(json) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+(String)value+"\"}";
			} else {
				return (value==null)?"":(String)value;
			}
		}else if(heading.startsWith("postureid")) {
			// The display name is added only when ROS.postureToString knows the code; otherwise
			// raw stands alone.
			if(json) {
				if(ROS.postureToString.containsKey(((Number)value).intValue())) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+",\"display\":\""+ROS.postureToString.get(((Number)value).intValue())+"\"}";
				}	else {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+"}";
				}
			} else {
				return ((Number)value).intValue()+"";
			}
		}else if(heading.endsWith("flowcount")||
				heading.endsWith("count") ||
				heading.endsWith("arpcount") ||
				heading.endsWith("dstsavgsec") ||
				heading.endsWith("total_entries_count")||
				heading.endsWith("avgduration")||
				heading.endsWith("maxduration")||
				heading.endsWith("srcsavgsec") ||
				heading.endsWith("fpr")||
				heading.equals("fpr")||
				heading.equals("localports")||
				heading.equals("remoteports")||
				heading.equals("sessions") 
				
				) {
			// Any heading ending in count lands here, including arpcount, camcount and
			// total_entries_count. Long values print as they are, and any other Number goes
			// through intValue.
			if(json) {
				if(value.getClass()==Long.class) {
					return "{\"raw\":"+((Long)value)+"}";
				}else {
					return "{\"raw\":"+((Number)value).intValue()+"}";
				}
			} else {
				if(value.getClass()==Long.class) {
					return (Long)value+"";
				}else {
					return ((Number)value).intValue()+"";
				}
			}
		} else if(heading.endsWith("userid")) {
			// Returns the URL-encoded JSON fragment regardless of the json flag.
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode((String)value,"UTF-8")+"\"}";
		}else if(heading.equals("tgsrc")||heading.equals("tgdst")||heading.equals("tg")) {
			// The traffic group name goes into raw, and no display is added.
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+ROS.masterTrafficGroups.getTrafficGroupName(((Number)value).intValue())+"\"}";
		} else if(heading.equals("tgid")) {
			// For tgid, the numeric ID is raw and the group name is display.
			return "{\"fieldtype\":\""+heading+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(((Number)value).intValue())+"\",\"raw\":"+((Number)value).intValue()+"}";
		} else if(heading.endsWith("userdomain")) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode((String)value,"UTF-8")+"\"}";
		} else if(heading.endsWith("url")) {
			return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode((String)value,"UTF-8")+"\"}";
		} else
			if(heading.endsWith("fwextcode")) {
				// Codes missing from ROS.customerData show as "Unknown:" followed by the number,
				// URL-encoded.
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+",\"display\":\""+URLEncoder.encode(ROS.customerData.fwExitCodes.getOrDefault(((Number)value).intValue(),"Unknown:"+((Number)value).intValue()),"UTF-8")+"\"}";
			}else if(heading.endsWith("fwevent")) {
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)value).intValue()+",\"display\":\""+URLEncoder.encode(ROS.customerData.fwEventCodes.getOrDefault(((Number)value).intValue(),"Unknown:"+((Number)value).intValue()),"UTF-8")+"\"}";
			}else if(heading.startsWith("secflowfield")) {
				// secflowfield values are inserted into raw unencoded.
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+(String)value+"\"}";
			}else if(heading.equals("secflowhits")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.equals("pct_avg_out11")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.equals("pct_avg_out")||heading.equals("pct_avg_in")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.equals("syns_avgsec")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			}else if(heading.equals("errors")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.startsWith("pctincount")||heading.startsWith("pctoutcount")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.equals("pctinavg")||heading.equals("pctoutavg")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			
			}else if(heading.equals("srcflows")||heading.equals("dstflows")||heading.equals("srcsyns")||heading.equals("dstsyns")||heading.equals("srcpkts")||heading.equals("dstpkts")||heading.equals("srcbytes")||heading.equals("dstbytes")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long) value)+"}";
				} else {
					return ((Long) value)+"";
				}
			}else if(heading.equals("trafficappidname")) {
				if(json) {
					// The key column arrives as BigDecimal, and its int value is both raw and the
					// lookup key for getApplicationName.
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)value).intValue()+",\"display\":\""+ROS.customerData.getApplicationName(((BigDecimal)value).intValue())+"\"}";
				} else {
					return ((Long) value)+"";
				}
				
			}else if(heading.equals("trafficsourceip")) {
				if(json) {
					// raw keeps the full numeric address, and display converts it through
					// inet_btoa.
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)value).toBigInteger()+",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger())+"\"}";
				} else {
					return ((Long) value)+"";
				}
			}else if(heading.equals("trafficdestip")) {
				if(json) {
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)value).toBigInteger()+",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger())+"\"}";
				} else {
					return ((Long) value)+"";
				}
			}else if(heading.equals("tgpair")) {
				// Parses the "src-->dst" string built in SQL. A non-numeric half makes parseInt
				// throw, and the catch returns the placeholder.
				String sp[] = ((String)value).split("-->");
				int source = Integer.parseInt(sp[0]);
				int dest = Integer.parseInt(sp[1]);
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+source+"-->"+dest+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(source)+"-->"+ROS.masterTrafficGroups.getTrafficGroupName(dest)+"\"}";
				
			}else if(heading.equals("tgpairs")) {
				// source site in the high 32 bits, destination site in the low 32 bits
				int source = (int) (((Long)value)>>32);
				// The int cast keeps only the low 32 bits. E.g. 12884901895 gives source 3 and
				// dest 7.
				int dest = (int) ((Long)value).longValue();
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+value+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(source)+"-->"+ROS.masterTrafficGroups.getTrafficGroupName(dest)+"\"}";
			}else if(heading.equals("meta")) {
				// meta is inserted unquoted, so the stored text itself must be valid JSON.
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((String)value)+"}";
			}else {
				// Registered forensic fields format themselves through reportJSON, whatever the
				// json flag. Other unknown headings return raw text tagged with a fixed numeric
				// prefix, the heading and the value.
				if(ROS.newForensicsFieldsHeadingsToObject.containsKey(heading)) {
				return ROS.newForensicsFieldsHeadingsToObject.get(heading).reportJSON(value);
				} 
				if(json) {
					return "{\"raw\":\"102_"+heading+"_"+value+"\"}";
				} else {
					return heading+"406_"+value;
				}
			}
		} catch(Exception e) {
			// Any cast or parse failure in a branch ends here. The cell becomes a placeholder
			// holding a fixed numeric tag and the heading, so the rest of the row still renders.
			log.debug("Exception:heading:"+heading+" value:"+value+" "+thisUser+"\n"+e, e.fillInStackTrace());
			if(json) {	
			return "{\"raw\":\"86_"+heading+"\"}";
			}else {
				return "157_"+heading;
			}
		}
		}

	/**
	 * Renders the key cells of one row as comma-separated display fragments, one per index in
	 * keys. Each entry of keys must be a valid index into both headings and o. Rows that cannot be
	 * keyed are labelled Others instead.
	 */
	public static String getTableHeadingKeys(Vector headings, int[] keys, Object[] o, CUser thisUser)	{
		StringBuilder ret = new StringBuilder();
		boolean others = true;
		for(int i = 0; i < keys.length; i++) {
			// Any null key cell labels the whole row Others...... at once.
			if(o[keys[i]]==null) {
				return "{\"raw\":\"Others......\"}";
			}
			// The match is by exact class, so at least one key cell must be exactly Integer,
			// String or BigDecimal. If every key is some other type, e.g. all Long, the row
			// becomes Others.....
			if( 
					o[keys[i]].getClass()== Integer.class
				||
					o[keys[i]].getClass()== String.class
				||
					o[keys[i]].getClass()== BigDecimal.class
					) {
				others = false;
				break;
			}
		}
		if( others ) {
			return  "{\"raw\":\"Others.....\"}";
		}
			// Each key cell is formatted by its own heading through getTableDataDisplay in JSON
			// mode.
			for(int i = 0; i < keys.length; i++){
				int index=keys[i];
				String thisKey = ((String)headings.get(index));
				ret.append(getTableDataDisplay(thisKey, o[index], thisUser,true));
				if(i+1<keys.length) {
					ret.append(",");
				}
			}
			return ret.toString() ;
	}
	
	
/**
 * Cancels every running query that answers to queryId and whose owner equals the user's email, as
 * recorded by processAPIGet. Queries of other users with the same ID are untouched.
 * ConcurrentHashMap enumerations are weakly consistent, so a query registered during the loop may
 * or may not be seen.
 */
public void cancelRunningQuery(String queryId,CUser thisUser) {
	 Enumeration<CRunningQuery> e = runningQueries.elements();
  	 while( e.hasMoreElements() ){
  		 CRunningQuery r = e.nextElement();
  		 if(r.hasQueryID(queryId) && r.getUserid().equals(thisUser.getEmail())) {
  			ros.databaseManager.cancelQuery(r.sqlquery, thisUser);
  		 }
  	 }
}
/**
 * Seeds one override row per report name. A row is inserted only when alias is non-empty and no
 * row exists for the name yet, so rows already in the table are never changed here and edits made
 * in the database survive restarts.
 */
void addReportDetails(String reportName,String alias,String group,String description,int order) {
	log.warn("addReportDetails:"+reportName+" "+alias);
	// Counts existing rows for the name, with 0 as the default passed in.
	long exists = ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname = ?", new Object[] {reportName},0l);
	log.warn("addReportDetails:"+reportName+" "+alias+" "+exists);
	if(!alias.isEmpty()) {
		if(exists==0) {
		ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] {reportName,alias,group,order,description});
		}
	}
}
/**
 * Seeds default aliases and groups, then applies every stored override to the matching definitions
 * in reports. It needs the map already filled, which the constructor ensures by calling
 * addBaseReports first.
 */
private void addOverrides() {
	log.warn("addReportDetails: addOverrides");
	
	// Seed rows use display order 1000 and an empty description. Names given an empty alias, such
	// as "All Fields", get no row from these calls.
	addReportDetails("ASs By Dest","AS Destinations","Autonomous Systems","",1000);
	addReportDetails("ASs By Source","AS Sources","Autonomous Systems","",1000);
	addReportDetails("ASs Pairs","AS Pairs","Autonomous Systems","",1000);
	
	addReportDetails("Address Destination Count","Destination IP Count","IP Addressing","",1000);
	addReportDetails("Address Next Hop","Next Hop","IP Addressing","",1000);
	addReportDetails("Address Pairs","IP Pairs","IP Addressing","",1000);
	addReportDetails("Address Pairs With Next Hop","IP Pairs With Next Hop","IP Addressing","",1000);
	addReportDetails("Address Source Count","Source IP Count","IP Addressing","",1000);
	addReportDetails("Addresses As Sources And Dest Port By Dest Count","","IP Addressing","",1000);
	addReportDetails("Addresses By Dest","Destination IPs","IP Addressing","",1000);
	addReportDetails("Addresses By Next Hop","Next Hop","IP Addressing","",1000);
	addReportDetails("Addresses By Source","Source IPs","IP Addressing","",1000);
	addReportDetails("Addressing With DSCP","IP Pairs with Next Hop and DSCP (?)","IP Addressing","",1000);
	addReportDetails("All Fields","","Detailed Reports","",1000);
	addReportDetails("All Fields Avg FPR","","Detailed Reports","",1000);
	addReportDetails("All Fields Max FPR","","Detailed Reports","",1000);
	addReportDetails("All Fields Min FPR","","Detailed Reports","",1000);
	addReportDetails("Application Flows","","Application","",1000);
	addReportDetails("Application Flows With User","IP Pairs With Application and User","Application","",1000);
	addReportDetails("Applications","","Application","",1000);
	addReportDetails("Applications With Flow Count","Applications By Flow Count","Application","",1000);
	addReportDetails("Class of Service","","QOS","",1000);
	addReportDetails("DSCP","","QOS","",1000);
	addReportDetails("Direction","","Other","",1000);
	addReportDetails("Duration Avg","","Duration","",1000);
	addReportDetails("Duration Max","","Duration","",1000);
	
	addReportDetails("FW Event","Forwarding Event","Forwarding","",1000);
	addReportDetails("FW Event Flows","Forwarding Event With IP Pairs","Forwarding","",1000);
	addReportDetails("FW Ext Code","Forwarding Code","Forwarding","",1000);
	addReportDetails("FW Ext Code Flows","Forwarding Code With IP Pairs","Forwarding","",1000);
	
	addReportDetails("Interface Pairs","","Interfaces","",1000);
	addReportDetails("Interfaces By Dest","Outbound Interfaces","Interfaces","",1000);
	addReportDetails("Interfaces By Destination Pct","Outbound Interfaces as PCT","Interfaces","",1000);
	addReportDetails("Interfaces By Source","Inbound Interfaces","Interfaces","",1000);
	addReportDetails("Interfaces By Source Pct","Inbound Interfaces as PCT","Interfaces","",1000);
	
	addReportDetails("MAC Address Pairs","","MAC Addressing","",1000);
	addReportDetails("MAC Addresses By Dest","Destination MACs","MAC Addressing","",1000);
	addReportDetails("MAC Addresses By Source","Source MACs","MAC Addressing","",1000);
	addReportDetails("NAT Types","NAT Types","IP Addressing","",1000);
	
	addReportDetails("Ports As Dest By Dest Add Popularity","Destination Port with Destination IP count","IP Port","",1000);
	addReportDetails("Ports As Dest By Src Add Popularity","Destination Port with Source IP count","IP Port","",1000);
	addReportDetails("Ports As Src By Dest Add Popularity","Source Port with Destination IP count","IP Port","",1000);
	addReportDetails("Ports As Src By Src Add Popularity","Source Port with Source IP count","IP Port","",1000);
	addReportDetails("Ports By Dest","Destination Ports","IP Port","",1000);
	addReportDetails("Ports By Source","Source Ports","IP Port","",1000);
	
	addReportDetails("Posture","","Security","",1000);
	
	addReportDetails("Precedence","","QOS","",1000);
	addReportDetails("Protocols","","IP Port","",1000);
	
	addReportDetails("Servers As Dest With Ports","Destination Server IPs And Ports","Server Reporting","",1000);
	addReportDetails("Servers As Dst Address","Destination Server IPs","Server Reporting","",1000);
	addReportDetails("Servers As Src Address","Source Server IPs And Ports","Server Reporting","",1000);
	addReportDetails("Servers As Src With Ports","Source Server IPs","Server Reporting","",1000);
	
	addReportDetails("Sessions","","Sessions","",1000);
	addReportDetails("Sessions Flows","","Sessions","",1000);
	addReportDetails("Sessions With Ints","","Sessions","",1000);
	
	addReportDetails("Subnet Class A By Dest","","Subnet","",1000);
	addReportDetails("Subnet Class A By Source","","Subnet","",1000);
	addReportDetails("Subnet Class B By Dest","","Subnet","",1000);
	addReportDetails("Subnet Class B By Source","","Subnet","",1000);
	addReportDetails("Subnet Class C By Dest","","Subnet","",1000);
	addReportDetails("Subnet Class C By Source","","Subnet","",1000);
	addReportDetails("Subnet Class C Destination By Dest IP Count","","Subnet","",1000);
	addReportDetails("Subnet Class C Source By Source IP Count","","Subnet","",1000);
	addReportDetails("Subnet Pairs SD Class C","","Subnet","",1000);
	
	addReportDetails("TCP Flags","","Other","",1000);
	addReportDetails("Sites By Dest","","Sites","",1000);
	addReportDetails("Sites By Source","","Sites","",1000);
	addReportDetails("Sites Pairs","","Sites","",1000);
	
	addReportDetails("URLs","","Other","",1000);
	addReportDetails("Users","","User","",1000);
	
	
	
	// Reads every override row, including rows added by hand, with columns in the selected order:
	// reportname, alias, groupname, displayorder, description.
	Vector<Object[]> v =  ros.databaseManager.getVectorFromDBprepared("select reportname,alias,groupname,displayorder,description from reportnameoverrides", null);
	for(int i =0; i<v.size();i++) {
		Object o[] = v.elementAt(i);
		// Rows for names not in reports are ignored, e.g. a seeded name that no definition in this
		// map carries.
		if (this.reports.containsKey((String)o[0])) {
			CReportDefinition r = this.reports.get((String)o[0]);
			// All four fields are overwritten from the row, so a database edit to any of them
			// takes effect at the next construction. displayorder is read through Number, so any
			// numeric column type works.
			r.description=(String)o[4];
			r.alias=(String)o[1];
			r.order=((Number)o[3]).intValue();
			r.group=(String)o[2];
		}
	}
	
}

		
}
