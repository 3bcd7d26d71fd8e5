package ros;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

/**
 * Request handlers for search, DNS lookups, top-N lists and the SQL fragments the summary queries
 * are built from.
 */
public class ROS {
    private static final Logger log = Logger.getLogger("ROS");
	public static boolean isPostgres=false;
	public static CCustomerData customerData;
	public CDatabaseManager databaseManager;
	
    /*
   search top level. Search across clusters not in use. 
    */
    void searchAttributes(CUser thisUser,JSONObject request,JSONArray v, boolean searchForClusterOnly) {
        //for this user, search tags and users for the search value
        CTimeWindow tw= new CTimeWindow(thisUser,CCustomerData.ros_2,request);
        // getString throws if "searchValue" is absent, so the request must carry it.
        String search = request.getString("searchValue");
        // Only the user search gets the lowercased, trimmed value; the tag search at 34 gets the
        // raw text.
        String ToSearchFor = search.toLowerCase().trim();
        String searchType="All";
        if (request.has("searchType")) searchType=request.getString("searchType");

        // Tags come from the caller's own customer record, but the user search at 35 goes through
        // the static customerData.
        CCustomerData d = getCustomer(thisUser.getCustomerID());

        log.debug("search:"+search+" "+thisUser+" "+request+" "+searchType+" tw:"+tw.getSearchStartime()+" tw:"+tw.getSearchStartimeH()+" tw:"+tw.getEndtime()+" tw:"+tw.getEndtimeH());
        d.searchTags(search,v,false);
        customerData.userSearch(thisUser, ToSearchFor, v);
        log.debug("user search userSearchARP");

        log.debug("user search done");
     }
    /**
     * Append the DNS answers for the supplied search string to the result array.
     */
    private void dnsSearch(CUser thisUser, String search, JSONArray v, ConcurrentHashMap<BigInteger, CDevice> devices) {
       
        log.debug("dnsSearch search:"+search);
        try {
            SimpleResolver resolver = new SimpleResolver();
            // The Lookup constructor throws if the text is not a valid DNS name; the catch below
            // absorbs that, so nothing is appended.
            Lookup lookup = new Lookup(search);
            //set the timeout to 2 seconds. 
            resolver.setTimeout(2);
            lookup.setResolver(resolver);
            // A fresh cache means answers never come from an earlier lookup; each call queries the
            // resolver.
            lookup.setCache(new Cache()); //fresh in-memory cache for this lookup
            lookup.run();
            log.debug("dnsSearch search:"+search);
            // getAnswers is null when the lookup did not succeed, e.g. NXDOMAIN or a timeout.
            if (lookup.getAnswers() != null) {
                for (org.xbill.DNS.Record record : lookup.getAnswers()) {
                   log.debug("Searching:"+record.rdataToString());
                   // Both "search" and "ip" hold the record data. For an A record that is the
                   // address text.
                   v.put(new JSONObject().put("type","dns").put("search",record.rdataToString()).put("ip",record.rdataToString()));
                }
            } else {
                 log.debug("Searching for " + search + " failed");
            }
        } catch (Exception e) {
            // Failures are only logged; v keeps whatever was appended before the exception.
            java.util.logging.Logger.getLogger(CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
    }
    
     int getStandardAppID(CDevice device,BigInteger srcadd,BigInteger dstadd,int srcport,int dstport,int proto, int tos ){
 
        // The id keeps the lower port in the low 16 bits and the protocol above them. For example,
        // TCP (6) from 51000 to 443 gives 443 + 6*65536 = 393659. When the ports are equal,
        // srcport is used. Device, addresses and tos do not affect the result.
        if (srcport<=dstport) return srcport+proto*65536;
        return dstport+proto*65536;
    }
    private void processSearch(PrintWriter p, JSONObject string, CUser thisUser,boolean searchForClusterOnly) {
        thisUser.search(p,string,searchForClusterOnly);
    }
     private void processSearchAttributes(PrintWriter p, JSONObject string, CUser thisUser,boolean searchForClusterOnly) {
        thisUser.searchAttributes(p,string,searchForClusterOnly);
    }

     private void processSearchFlowsec(PrintWriter p, String string, CUser thisUser) {
         JSONArray jsa = new JSONArray();
         //execute the query without any time window
         if (!string.isEmpty()){
             searchFlowsec(string,jsa);
         }
        p.print(jsa.toString());
    }
     
    private void processTopNList(String type, PrintWriter p, JSONObject request,CTimeWindow tw,CUser thisUser) {
        JSONArray results = new JSONArray();
        JSONObject data = new JSONObject();
        data.put("requestName",type);
        data.put("starttime",tw.starttime);
        data.put("endtime",tw.endtime);
        // getInt throws if "limit" is not numeric; without it the limit is 10.
        if (request.has("limit")) data.put("limit",request.getInt("limit"));
        if (!data.has("limit")) data.put("limit",10);
        // Both "datatype" and "device" are needed, and the device must resolve; otherwise the
        // output is only the echo object.
        if (request.has("datatype") && request.has("device")){
            CDevice d=thisUser.customerData.getDevice(request.getString("device"));
            if (d!=null){
                // These codes match the type filters in getViewedQuery: 8 source address, 12
                // destination address, 95 application, 10000 traffic-group pairs. Any other code
                // adds no result.
                switch(request.getInt("datatype")){
                    case 8:
                        results.put(d.spaceSaverSourceIP.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 12:
                        results.put(d.spaceSaverDstIP.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 95:
                       results.put(d.spaceSaverAppID.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 10000: 
                       results.put(d.spaceSaverTGPairs.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   default:
                        break;
                }
            }
        }
        // The echo object always goes last, so the output is [topN, data] or just [data].
        results.put(data);
        p.print(results.toString());
    }
    private void processTopInterfacesList(String type, PrintWriter p, JSONObject request,CTimeWindow tw,CUser thisUser) {
    JSONObject data = new JSONObject();
    data.put("requestName",type);
    data.put("starttime",tw.starttime);
    data.put("endtime",tw.endtime);
    if (request.has("limit")) data.put("limit",request.getInt("limit"));

    if (!data.has("limit")) data.put("limit",10);
    // 604800000 ms is 7 days and 3600000 ms is 1 hour. Both windows end at the same bound, so the
    // week and hour averages cover overlapping time.
    long now=CROSUtils.now();
    //compare the last week's average per interface with the last hour's average
    String sqlQuery="select b.akey as dif,a.bits_avgsec as weekavg, b.bits_avgsec as houravg,a.row_number as weekrank,b.row_number as hourrank from (select device||'_'||ifindex as akey,\n" +
    "cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n" +
    "count(*),\n" +
    " ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n" +
    "from summaryinterfaces   \n" +
    "where firstseen>="+CROSUtils.getModTime(now - 604800000L,3600000L)+" "+
    "and firstseen<"+CROSUtils.getModTime(now,3600000L)+" group by device,ifindex order by bits_avgsec desc limit "+data.getInt("limit")+"*4)  a\n" +
    "right outer join \n" +
    "(\n" +
    "select device||'_'||ifindex as akey,\n" +
    "cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n" +
    "count(*),\n" +
    " ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n" +
    "from summaryinterfaces   \n" +
    "where firstseen>="+CROSUtils.getModTime(now - 3600000L,3600000L)+" "+
    "and firstseen<"+CROSUtils.getModTime(now,3600000L)+" group by device,ifindex order by bits_avgsec desc limit "+data.getInt("limit")+"\n" +
    ")  b\n" +
    "on a.akey=b.akey order by hourrank asc";
    
    log.debug(sqlQuery);
    // Values are already concatenated into the SQL, so no parameters are bound.
    Vector<Object[]> v= databaseManager.getVectorFromDBprepared(sqlQuery, null);            

    JSONArray jsa = new JSONArray();

    log.debug("getTopNDB type:"+type+" limit:"+data.getInt("limit")+" windows:"+tw.starttime+" "+tw.endtime+" results:"+v.size());
    for(int i=0;i<v.size();i++){
        Object[] o=v.elementAt(i);
        // The key is "<device>_<ifindex>", with the device as a decimal number. inet_btoa turns
        // that number into an address for display.
        String[] d=((String)o[0]).split("_");
        String newValue=CROSUtils.inet_btoa(new BigInteger(d[0]))+"_"+d[1];
        JSONObject adevice= new JSONObject("{\"fieldtype\":\"device\",\"raw\":\""+CROSUtils.inet_btoa(new BigInteger(d[0]))+"\",\"display\":\""+thisUser.getDeviceNameDisplay(new BigInteger(d[0]))+"\"}");
        JSONObject aninterface=  new JSONObject("{\"fieldtype\":\"dif\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,false)+"\"}");
        // The casts require Long values from the query. A null week value makes org.json drop
        // "weekavg" or "weekrank" from that entry.
        jsa.put(new JSONObject().put("interface", aninterface).put("device", adevice).
                               put("weekavg",(Long)o[1]).put("houravg",(Long)o[2]).put("weekrank",(Long)o[3]).put("hourrank", (Long)o[4]));
    }
    data.put("results",jsa);
    p.print(data.toString());
    }

    private String getTableName(boolean recent,boolean lessThanHour ,String tablename, int deviceid ){
        
        // Raw netflow is read only when the window is both recent and under an hour; any other
        // window uses the given summary table.
        if (recent && lessThanHour ) {
            // isPostgres selects the netflow table partitioned by deviceid.
             if (!isPostgres||deviceid==0) return "netflow";
             else return "netflowd_0_5_"+deviceid;

        }
        else return tablename;
    }
    private String getType(boolean recent,boolean lessThanHour,String type){
        // The result is appended straight after the caller's where clause, so when not empty it
        // begins with " and ".
        if (recent && lessThanHour ) return ""; //assumes we're using netflow
        else return " and "+type;
    }
    private String getKey(boolean recent,boolean lessThanHour,String keyname){
        // Netflow has a column per field, while summary tables store the grouped value in "key".
        if (recent && lessThanHour ) return keyname; //assumes we're using netflow
        else return "key";

        
    }
    /**
     * Interface-in queries group by inif and interface-out queries by outif; summary tables hold
     * only ifindex.
     */
    private String getInterfaceKey(boolean recent,boolean lessThanHour, boolean in){
        if (recent && lessThanHour ) {
            if (in) return "inif";
            else return "outif";//assumes we're using netflow
        } else return "ifindex";

    }
    
    /**
     * The result is a derived table aliased "a", meant for a FROM clause. A name with no matching
     * case comes back unchanged, so it can be used as a plain table name. whereclause must be a
     * complete condition, because the type filter is appended after it.
     */
    private String getViewedQuery(int deviceid,boolean recent,boolean lessThanHour,String name, String whereclause, int tgid){
        String q =name;

        switch (name){
            case "summarytraffic_apps_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_dstadd_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_srcadd_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytraffic_tgpairs_bytes":
                // The pair packs two ids into one bigint. For example, customerid 3 and engineid 7
                // give 3*4294967296 + 7 = 12884901895.
                q="(select device,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;

            case "summarytraffic_apps_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;  
            case "summarytraffic_srcadd_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_dstadd_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_tgpairs_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
                
            case "summarytraffic_apps_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_srcadd_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytraffic_dstadd_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_tgpairs_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
                
            case "summaryinterfaces":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesin+bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "interfacestats":
                // Bits are rebuilt from rates: (bpsin+bpsout)*duration for each row.
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum((bpsin+bpsout)*duration) ))::bigint as recent_sum_bits from interfacestats where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summaryinterfacesin":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesin) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summaryinterfacesout":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarydevices":
                q="( select device, ((sum(bytesin+bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupssrc":
                q="(select tgid , ((sum(srcbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupsdst":
                q="(select tgid , ((sum(dstbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupapp":
                // tgid is placed in the SQL only for the summarygroup cases; the other cases
                // ignore it.
                q="(select key ,tgid,type, ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=95 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupsrc":
                q="(select key,tgid,type , ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=8 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupdst":
                q="(select key,tgid,type , ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=12 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupstopn":
                q="(select tgid , ((sum(srcbytes+dstbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            default:
                break;
        }
        log.debug("getViewedQuery:"+name+" "+whereclause+" "+q);
        return q;
    }
}
