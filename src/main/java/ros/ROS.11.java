package ros;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.reports.CReports;
import ros.servers.CServerBase;
import ros.servers.CServiceJSON;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;
import ros.servers.CServiceSyslog;
import ros.servers.CServiceSyslogTCP;
import ros.servers.CServiceSyslogTLSTCP;
import ros.snmpprobes.PingProbe;
import ros.snmpprobes.TraceProbe;

public class ROS  {

    private final static Logger log = Logger.getLogger("ROS");

    public static boolean isPostgres = false;

    public ConcurrentHashMap<Integer,CInterfaceAlarmSetting> interfaceAlarmSettings = new ConcurrentHashMap<Integer,CInterfaceAlarmSetting>();

    public static CPENManager penmanager;

    public static CCustomerData customerData;

    public CDatabaseManager databaseManager;

    public CReports reports;


    ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap<String,CServerBase>();


    public  CGeoIPManager geoipmanager;


    public void addPortSettings(String port, String type, String settings, int customerid,String certname,String passphrase,String certdetails, CUser user, boolean loading){
        log.debug("addPortSettings:"+port +" "+type+" "+settings+" "+user);


        // "Netflow TCP" is tested before the broader startsWith("Netflow") below, so TCP
        // collectors are not caught by the UDP branch.
        if(type.startsWith("Netflow TCP")){
            CServerBase thisServer = new CServiceNetflowTCP(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        } else if(type.equals("Syslog TCP Encrypted")){
            CServerBase thisServer = new CServiceSyslogTLSTCP(this,port,type,settings,customerid,certname,passphrase,certdetails);
            // Servers are keyed by "port type", for example "514 Syslog", so the same port can
            // host one server per collector type.
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        }else if(type.startsWith("Syslog TCP")){
             CServerBase thisServer = new CServiceSyslogTCP(this,port,type,settings,customerid);
             servers.put(port+" "+type, thisServer);
             thisServer.start();
        }else if(type.startsWith("Netflow")){
             CServerBase thisServer = new CServiceNetflow(this,port,type,settings,customerid);
             servers.put(port+" "+type, thisServer);
             thisServer.start();
        }else if(type.equals("Syslog")){
            CServerBase thisServer = new CServiceSyslog(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        }else if(type.equals("JSON")){
            CServerBase thisServer = new CServiceJSON(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        } else{
            // An unknown type starts no server, but execution still reaches the portparams write
            // below.
            log.warn("addPortSettings Unknown port type:"+port+" "+type+" "+settings);
        }

        // A row is inserted only when no row exists for this port and collector type. Otherwise
        // the settings are updated, matched on port, type and all three certificate columns.
        if(CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from portparams where port =? and collectortype =?", new Object[]{port,type}, 0L)==0L)
            databaseManager.executePrepared("insert into portparams (port,collectortype,settings,customerid,certname,passphrase, certdetails) values (?,?,?,?,?,?,?);",
                     new Object[]{port, type, settings,customerid,certname,passphrase,certdetails});
        else
            CCustomerData.ros.databaseManager.executePrepared("update portparams set settings=? where port =? and collectortype =? and certname =? and passphrase =? and certdetails =?",
                    new Object[]{settings,port,type,certname,passphrase,certdetails});


    }


    private void loadPorts(){
        // Column order here must match the positional reads below. customerid is read through
        // Number so any numeric type the driver returns converts to int.
        Vector v = databaseManager.getVectorFromDBKW2("select port,collectortype,settings,customerid,certname,passphrase,certdetails from portparams;");
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            // A null user and loading=true mark this as a startup replay of rows already stored.
            addPortSettings((String)o[0],(String)o[1],(String)o[2],((Number)o[3]).intValue(),(String) o[4],(String) o[5],(String) o[6],null,true);
        }
    }

    public void addInterfaceAlarmProfile(String name){
        // New profiles get the same latch defaults as the startup "Default" profile: alarm
        // threshold 5 at value 80, clear threshold 3 at value 50. The created object is not kept
        // here.
        new CInterfaceAlarmSetting(this, CCustomerData.ros.databaseManager.getNewUniqueID(),new JSONObject().put("name",name).put("type","latch").put("latchAlarmThreshold",5).put("latchClearThreshold",3).put("latchAlarmValue",80).put("latchClearValue",50),false);
    }

    public void addInterfaceAlertingProfileToDif(int ias, String devip, int ifindex){
        // Devices are looked up only under customer 0.
        CDevice d = getCustomer(0).getDevice(devip);
        if(d==null){
            log.warn("No such device "+devip);
        }else{
            CInterface anif =  d.getExistingInterface(ifindex);
            if(anif!=null){
                anif.setInterfaceAlarmProfile(ias);
                anif.save(99999);
            }else{
                log.warn("No such interface device "+devip+"/"+ifindex);
            }
        }
    }



    public void removeInterfaceAlertingProfileToDif(int ias, String devip, int ifindex){

        CDevice d = getCustomer(0).getDevice(devip);
        if(d==null){
            log.warn("No such device "+devip);
        }else{

            CInterface anif =  d.getExistingInterface(ifindex);
            if(anif!=null){
                // Unlike the add path, nothing is saved here after the profile is removed.
                anif.removeInterfaceAlertProfile();

            }else{
                log.warn("No such interface device "+devip+"/"+ifindex);
            }
        }
    }


    private void loadInterfaceAlertingSettings(){
        Vector v = databaseManager.getVectorFromDBKW2("select id,settings from interfacealertsettings;");
        log.warn("loadInterfaceAlertingSettings "+v.size());
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            addInterfaceAlertingSettings(((Number)o[0]).intValue(),(String)o[1],true);
        }
        // A "Default" latch profile is created only when the table yielded no profiles, so a fresh
        // database always ends up with at least one.
        if(interfaceAlarmSettings.isEmpty())
            new CInterfaceAlarmSetting(this, databaseManager.getNewUniqueID(),
                                       new JSONObject().put("name","Default").put("type","latch").put("latchAlarmThreshold",5)
                                               .put("latchClearThreshold",3).put("latchAlarmValue",80).put("latchClearValue",50),false);
    }

    private void addInterfaceAlertingSettings(Integer id,String settings,boolean loading){
       // An id already in the map is updated in place rather than replaced, so holders of the
       // existing object see the new settings.
       if(interfaceAlarmSettings.containsKey(id)){
           CInterfaceAlarmSetting inter = interfaceAlarmSettings.get(id);
           inter.update(new JSONObject(settings),loading);
       } else{
           new CInterfaceAlarmSetting(this,id,new JSONObject(settings),loading);
        }
    }

    public void loadPens(){
         penmanager.load(this);
    }

    HashMap<Integer,String> interfaceTypes = new HashMap<Integer,String>();

    public HashMap<Integer, String> getInterfaceTypes() {
        return interfaceTypes;
    }

    private void processInterfaceTypes(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser) {
        // JSONObject turns the integer type keys into strings, for example 6 becomes "6".
        p.print(new JSONObject(interfaceTypes).toString());
    }

    private void loadInterfaceTypes(){
        Vector v = databaseManager.getVectorFromDBKW2("select type,value from interfacetypes;");
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            interfaceTypes.put(((Number)o[0]).intValue(),(String)o[1]);
        }
    }

    private void processFPROverview(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw){
        JSONObject d =  thisUser.customerData.getFPROverview(request,tw);
        p.print("{\"data\":"+d.toString());
    }

    private void processFPRSummary(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw){
        JSONObject routers = new JSONObject();
        JSONObject d =   thisUser.customerData.getFPRSummary(request,tw);
        JSONArray jsab = d.getJSONArray("dataArray");
        // dataArray is an array of arrays. Element 0 of each inner row is an IP string.
        for(int b=0;b<jsab.length();b++){
            JSONArray jsa = jsab.getJSONArray(b);
            for(int i=0;i<jsa.length();i++){
                // Only addresses that are devices of this user's customer are added. A repeated
                // address overwrites its earlier entry, so each router appears once with its geo
                // location.
                if(thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(jsa.getJSONArray(i).getString(0))))
                    routers.put(jsa.getJSONArray(i).getString(0),thisUser.customerData.devices.get(CROSUtils.inet_atob((jsa.getJSONArray(i).getString(0)))).toJSONShort().put("location",geoipmanager.getLocationJSON(jsa.getJSONArray(i).getString(0))));
            }
        }
        // The "server" entry is added only when the request names one. Its first element is used
        // as the IP.
        if(request.has("server")) {
            JSONObject serverO = new JSONObject();
            serverO.put("ip", request.getJSONArray("server").getString(0));
            serverO.put("location", CCustomerData.ros.getLocationJson(request.getJSONArray("server").getString(0)));
            p.print("{\"data\":" + d.toString()+",\"routers\":"+routers.toString()+",\"server\":"+serverO.toString() + "}");
        } else
            p.print("{\"data\":"+d.toString()+",\"routers\":"+routers.toString()+"}");
    }


    private void processFPRGet(PrintWriter p,JSONObject request,CUser thisUser){
        p.print("{");
        p.print("\"fpr\":[");
        if(request.has("ids")){
            JSONArray jsa = request.getJSONArray("ids");
            // "first" suppresses the comma before the first element, so the hand-built JSON array
            // stays valid. Ids whose device is unknown are skipped without output.
            boolean first = true;
            for(int i=0;i<jsa.length();i++){

                JSONObject jso = jsa.getJSONObject(i);
                CDevice d = thisUser.customerData.getDevice(jso.getString("device"));
                if(d!=null){

                    CMonitoredServer server = d.getMonitoredServer(jso.getString("server"));
                    CMonitoredApplication app = server.ports.get(jso.getInt("port"));

                    if(!first){
                        p.print(",");
                    } else
                        first=false;

                    p.print(app.fprStatFull.toJSON());
                }
            }
        } else {
             boolean first = true;

            // Without ids, every device in customerData that has at least one monitored server is
            // listed, each with all its servers and ports.
            Enumeration<CDevice> e = customerData.devices.elements();

            while (e.hasMoreElements()) {
                CDevice d = e.nextElement();
                if (d.monitoredServers.size() > 0) {
                    JSONObject jso = new JSONObject();
                    jso.put("device",d.toJSONShort());
                    JSONArray jsoservers = new JSONArray();

                    Iterator<Map.Entry<BigInteger, CMonitoredServer>> it = d.monitoredServers.entrySet().iterator();


                    while (it.hasNext()) {
                        Map.Entry<BigInteger, CMonitoredServer> server = it.next();
                        JSONObject jsoserver = new JSONObject();
                        jsoserver.put("server",CROSUtils.inet_btoa(server.getKey()));
                        JSONArray serverPorts = new JSONArray();

                        Iterator<Map.Entry<Integer,CMonitoredApplication>> itp = server.getValue().ports.entrySet().iterator();

                        while(itp.hasNext()){
                            serverPorts.put(new JSONObject().put("port",itp.next().getValue().toJSON()));
                        }
                        jsoserver.put("ports",serverPorts);
                        jsoservers.put(jsoserver);
                    }
                    jso.put("servers",jsoservers);
                    if(!first){
                        p.print(",");
                    } else
                        first=false;
                        p.print(jso.toString());
                    }

            }

        }
        p.print("]");
        p.print("}");
    }

    ConcurrentHashMap<Long, PingProbe> pingprobes = new ConcurrentHashMap<Long, PingProbe>();
    ConcurrentHashMap<Long, TraceProbe> traceprobes = new ConcurrentHashMap<Long, TraceProbe>();
    public static final  Properties defaultProps;

    private void processIPResponse(PrintWriter p,JSONObject request,CUser thisUser){
        if(request.has("ip")&&request.has("time")){

            // Probes are keyed by the request's time value. Repeating a request with the same time
            // returns the running probe's current state instead of starting another.
            if(pingprobes.containsKey(request.getLong("time")))
                p.print(pingprobes.get(request.getLong("time")).toJSON());
            else{

                PingProbe pb = new PingProbe(request.getString("ip"),request.getLong("time"));
                // The probe runs on its own thread, so the response carries its state at start and
                // later polls pick up progress.
                Thread t = new Thread(pb);
                t.setName("ping probe "+request.getString("ip"));
                t.start();
                pingprobes.put(pb.id,pb);
                p.print(pb.toJSON());
            }

            // drop probes older than five minutes, except the one just requested
            Enumeration<Long> e = pingprobes.keys();
            while(e.hasMoreElements()){
                long l = e.nextElement();
                // Keys are compared with System.currentTimeMillis(), so they must be epoch
                // milliseconds. 1000*60*5 = 300000 ms. Removing while enumerating is allowed on a
                // ConcurrentHashMap.
                if(l!=request.getLong("time")&&l<System.currentTimeMillis()-1000*60*5)
                    pingprobes.remove(l);
            }

            log.debug("pingprobes:"+pingprobes.size());

        }

    }

    private void processIPTrace(PrintWriter p,JSONObject request,CUser thisUser){

        log.debug("traceprobes:"+traceprobes.size());
        if(request.has("ip")&&request.has("time")){

            // Same keying and reuse rule as ping probes: an existing time returns the running
            // trace.
            if(traceprobes.containsKey(request.getLong("time")))
                p.print(traceprobes.get(request.getLong("time")).toJSON());
            else{

                TraceProbe pb = new TraceProbe(request.getString("ip"),request.getLong("time"));
                Thread t = new Thread(pb);
                t.setName("trace probe "+request.getString("ip"));
                t.start();
                traceprobes.put(pb.id,pb);
                p.print(pb.toJSON());
            }

            // drop probes older than five minutes, except the one just requested
            Enumeration<Long> e = traceprobes.keys();
            while(e.hasMoreElements()){
                long l = e.nextElement();
                // 1000*60*5 = 300000 ms. The key of the current request is kept even when older
                // than that.
                if(l!=request.getLong("time")&&l<System.currentTimeMillis()-1000*60*5)
                    traceprobes.remove(l);
            }

            log.debug("traceprobes:"+traceprobes.size());

        }

    }

    private void processCAM(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processCAM:"+request);

        StringBuilder sb = new StringBuilder();

        // On Postgres the table is per customer, for example customer 7 reads "cams_7_". COUNT(*)
        // OVER () repeats the total match count on every row.
        sb.append("select device,mac,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,firstseen,lastseen,COUNT(*) OVER () AS total_entries_count from cams" +(ROS.isPostgres?"_"+thisUser.customerData.customerid+"_":"")+" where customerid="+thisUser.customerData.customerid);
        log.debug("processEvents:"+request);
        sb.append(getARPWhereClause(request, tw));
        log.debug("processEvents:"+sb.toString());
        // The order clause must follow the where conditions, which all start with " and ".
        sb.append(" order by lastseen desc ");

        StringBuilder toPrint = new StringBuilder();
        reports.getTableGeneric(toPrint,sb.toString(),thisUser,tw);
        p.print(toPrint.toString());
        log.debug("Running event query:"+sb.toString());
    }

    private void processArp(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processArp:"+request);
        log.debug("processArp tw:"+tw);
        StringBuilder sb = new StringBuilder();

        // On Postgres ARP rows always come from "arps_0", filtered by customerid.
        sb.append("select device,ip as add,mac,userid,domain,ip||'_'||ifindex as dif,firstseen,lastseen,COUNT(*) OVER () AS total_entries_count from arps"+(ROS.isPostgres?"_0":"")+" where customerid="+thisUser.customerData.customerid);
        log.debug("processEvents:"+request);
        sb.append(getARPWhereClause(request,tw));
        log.debug("processEvents:"+sb.toString());

        sb.append(" order by lastseen desc ");

        StringBuilder toPrint = new StringBuilder();
        reports.getTableGeneric(toPrint,sb.toString(),thisUser,tw);
        p.print(toPrint.toString());
        log.debug("Running event query:"+sb.toString());
    }

    private String getARPWhereClause(JSONObject request, CTimeWindow tw){
log.debug("getARPWhereClause:"+request);
        StringBuilder sb = new StringBuilder();
       // firstseen lower bound is rounded down to a 48 hour boundary
       sb.append(" and firstseen>="+(tw.starttime-tw.starttime%(1000*60*60*48)));
       sb.append(" and firstseen<="+tw.endtime);
        sb.append(" and lastseen>="+tw.starttime);

        log.debug("getARPWhereClause:"+request+" "+sb);
        // A MAC address takes precedence: ipAddress is used only when macAddress is absent.
        if(request.has("macAddress")) {

            sb.append(" and (mac ="+ CROSUtils.macToLong(request.getString("macAddress"))+")");
            log.debug("getARPWhereClause:"+request+" "+sb);
        } else if(request.has("ipAddress")){
            sb.append(" and (ip="+CROSUtils.inet_atob(request.getString("ipAddress"))+")");
            log.debug("getARPWhereClause:"+request+" "+sb);
        }



             log.debug("Where:"+sb.toString());
        log.debug("Where:"+request);
        return sb.toString();
    }


    private void processInterfaces(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processInterfaces:"+request);

        // Averages and maxima are cast to bigint so the driver returns them as Long for the casts
        // below.
        StringBuilder sb = new StringBuilder("select device,ifindex,cast (avg(bytesin) as bigint) as avg_bytesin,cast (max(bytesin)as bigint) as max_bytesin,cast (avg(bytesout)as bigint) as avg_bytesout,cast (max(bytesout)as bigint) as max_bytesout from summaryinterfaces where customerid="+thisUser.customerid);
        sb.append(" and firstseen>="+tw.starttime);
        sb.append(" and firstseen<="+tw.endtime);

        log.debug("processInterfaces:"+request+" "+sb);
        // Device IPs are converted to their numeric form and joined with commas into an IN list.
        if(request.has("device")) {
            sb.append(" and device in(");
            JSONArray jsa = request.getJSONArray("device");
            for(int i=0;i<jsa.length();i++){
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if(i<jsa.length()-1)
                    sb.append(",");
            }
            sb.append(")");
            log.debug("processInterfaces:"+request+" "+sb);
        }

        sb.append(" group by device,ifindex");
        log.debug("processInterfaces Where:"+sb.toString());

        log.debug("processInterfaces Where:"+request);


        Vector v = databaseManager.getVectorFromDBKW2(sb.toString());


        p.print("{\"data\":[");
        //loop through items

        int count = 0;
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            //get device
            CDevice d = thisUser.customerData.getDevice(((BigDecimal)o[0]).toBigInteger());
            if(d!=null) {
                // "count" rather than i decides the comma, so rows for unknown devices leave no
                // stray separators.
                if(count>0&&i<v.size()) p.print(",");
                    count++;
                    p.print("{\"device\":" + d.toJSONShort());
                     p.print(",\"interface\":"+thisUser.customerData.getInterfaceJSON(((BigDecimal)o[0]).toBigInteger(),((Number)o[1]).intValue()));
                    p.print(",\"avgin\":"+(Long)o[2]);
                    p.print(",\"maxin\":"+(Long)o[3]);
                    p.print(",\"avgout\":"+(Long)o[4]);
                    p.print(",\"maxout\":"+(Long)o[5]);
                    p.print("}");
            }else
                log.warn("No such device "+((BigDecimal)o[0]).toBigInteger());

        }
        p.print("]");
        p.print("}");
    }

}
