package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.kinetica.CKineticaTarget;
import ros.reports.CReportDefinition;
import ros.viavi.CKafkaTarget;

public class CCustomerData {

    private static final Logger log = Logger.getLogger("CCustomerData");


    public int syslog_forensics_storage = 10000;
    public boolean syslog_forensics_JSON = false;



    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>();


    public int customerid;
    public static ROS ros; // Reference to the main ROS object.


    public Hashtable<String, Hashtable<Integer, String>> customerSettings;

    private void loadSeenUsers() {

        Vector v = null;
        log.warn("loadSeenUsers");

        if(ROS.isPostgres){
             // Postgres DISTINCT ON keeps the first row of each (userid, domain) pair, and the
             // ordering by lastseen desc makes that the most recent sighting. The cutoff is 2 days
             // back: 1000*60*60*24*2 = 172,800,000 ms.
             v = ros.databaseManager.getVectorFromDBprepared("select distinct on (userid,domain) userid,domain,lastseen ,ip from arps "
                                + " where firstseen >" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + " and " //2 days
                                + " customerid=? order by userid,domain,lastseen desc", new Object[]{customerid});
        }else{
             v = ros.databaseManager.getVectorFromDBprepared("select distinct (userid,domain) userid,domain,lastseen ,ip from arps "
                                + " where firstseen >" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + " and "+ //2 days
                                " customerid=? order by userid,domain,lastseen desc", new Object[]{customerid});

        }

        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);
            try {
                // Rows with a null userid or domain are skipped; a row whose lastseen is not a
                // Long or whose ip is not a BigDecimal throws inside the try and is logged and
                // skipped.
                if (o[0] != null && o[1] != null) {
                    // The seen-user key is userid + "___" + domain, e.g. "bob___CORP".
                    CUserSeen userseen = getUserSeen(((String) o[0]) + "___" + ((String) o[1]), ((Long) o[2]), -1, "");
                    
                    // Keyed by IP, so a later row with the same IP replaces the earlier mapping.
                    usersToIP.put(((BigDecimal)o[3]).toBigInteger(), new CUserToIP(userseen, (Long) o[2],- 1,""));
                    userseen.currentIP = ((BigDecimal)o[3]).toBigInteger();
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    private void loadCustomerSettings() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=?", new Object[]{customerid});
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            // Every row is kept in the per-key table under its database id, so reloading the same
            // rows overwrites entries rather than duplicating them.
            setValues(key, node);
            Hashtable<Integer, String> ht = getSettingsHash(key);
            ht.put(id, node);

        }
        v = ros.databaseManager.getVectorFromDBprepared("select customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield from forensicsreports where customerid=?",
                new Object[]{customerid});

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String name = (String) o[1];
            String tablequery = (String) o[2];
            String reporttablesortfield = (String) o[3];
            String graphquery = (String) o[4];
            String graphkeyfield = (String) o[5];
            String graphvaluefield = (String) o[6];
            String graphtimefield = (String) o[7];

            String[] graphhk = new String[0];
            // "".split("__") would yield one empty key field, so an empty graphkeyfield must map
            // to an empty array instead.
            if (!graphkeyfield.isEmpty()) {
                graphhk = graphkeyfield.split("__");
            }

            //name, definitionsid, timeinterval, graphtypeid
            log.warn("Start");
            log.warn(ros);
            log.warn(ros.reports);
            log.warn(name);
            log.warn(4);
            log.warn(2);
            log.warn("end");
            CReportDefinition r = new CReportDefinition(ros.reports, name, new int[]{4}, 1000L, 2);

            r.setGraph(graphquery, graphhk, graphvaluefield, graphtimefield);
            r.setTable(tablequery, reporttablesortfield, true);
            r.userReport = true;
            r.save(customerid);
            ros.reports.addReport(r);
        }

        // Runs after settings are loaded, on every load, including the reload triggered by
        // addSetting and addSettingSingle.
        startKafka();
        startZeroMQ();
        startSyslog();

    }
    
    public void startZeroMQ(){
        
    
         boolean configchange=false;
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('zeromq_%')", new Object[]{customerid});
        log.debug("Loading ZeroMQ:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("zeromq_topic_name")) {
                if(!ros.ZEROMQ_TOPIC_NAME.equals(node))
                    configchange =true;
                 ros.ZEROMQ_TOPIC_NAME = node;
            } else if (key.equals("zeromq_brokers")) {
               
                
                // An empty broker list clears the setting without marking a change, so a running
                // endpoint is left running.
                if(node.isEmpty() )
                    ros.ZEROMQ_BROKERS = node;
                else if(node.contains(":")){
                    if(!ros.ZEROMQ_BROKERS.equals(node))
                        configchange =true;
                    ros.ZEROMQ_BROKERS =node;
                }else{
                    // A bare port is bound on all interfaces, e.g. "5555" becomes "*:5555".
                    if(!ros.ZEROMQ_BROKERS.equals("*:"+node))
                        configchange =true;
                    ros.ZEROMQ_BROKERS ="*:"+node;
                }
               
            }
            else if (key.equals("zeromq_truststore")) {
                if(!ros.ZEROMQ_TRUSTSTORE.equals(node))
                    configchange =true;
                 ros.ZEROMQ_TRUSTSTORE  =node;
            }
            else if (key.equals("zeromq_truststorepass")) {
                 if(!ros.ZEROMQ_TRUSTSTOREPASS.equals(node))
                        configchange =true;
                 ros.ZEROMQ_TRUSTSTOREPASS   = node;
            }
   
        }
        // The endpoint is rebuilt only when none exists yet or a setting differs from the value
        // already held on ros.
        if(ros.zeromqEndpoint!=null && !configchange)
             log.debug("No Change");
        else {
            if(ros.zeromqEndpoint!=null){
                log.debug("ros.zeromqEndpoint != null");
                ros.zeromqEndpoint.stop();
                int i=0;
               
                // Polls every 100 ms until the old endpoint reports it has stopped; the status
                // line is logged on every 10th poll, about once a second.
                while(ros.zeromqEndpoint.running){
                    if(i++%10 ==0)
                        log.debug("Waiting to stop ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running+" ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running+" ros.zeromqEndpoint.keeprunning:" + ros.zeromqEndpoint.keeprunning +" ros.zeromqEndpoint.socket:" + ros.zeromqEndpoint.socket);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                ros.zeromqEndpoint =null;
            }else{
                 log.debug("ros.zeromqEndpoint == null");
            }
             
            // With no brokers configured the old endpoint stays discarded and no new one is
            // started.
            if(!ros.ZEROMQ_BROKERS.isEmpty()){
                ros.zeromqEndpoint = new CZeromqEndpoint(ros);
             
               
                ros.zeromqEndpoint.self = new Thread(ros.zeromqEndpoint);
                ros.zeromqEndpoint.self.setName("zeromqEndpoint");
                ros.zeromqEndpoint.self.start();
            }
           
        }
        
        
    }

    public void startKafka() {
         boolean configchange=false;
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kafka_%')", new Object[]{customerid});
        log.debug("Loading kafka:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("kafka_group_id_config")) {
                if(!ros.KAFKA_GROUP_ID_CONFIG.equals(node))
                    configchange =true;
                 ros.KAFKA_GROUP_ID_CONFIG = node;
            } else if (key.equals("kafka_topic_name")) {
                if(!ros.KAFKA_TOPIC_NAME.equals(node))
                    configchange =true;
                 // Raw flow export is on only while a topic name is set.
                 ros.KAFKA_RAWFLOW  =!node.isEmpty();
                 ros.KAFKA_TOPIC_NAME = node;
            } else if (key.equals("kafka_brokers")) {
                if(!ros.KAFKA_BROKERS.equals(node))
                    configchange =true;
                 ros.KAFKA_BROKERS =node;
            }
            else if (key.equals("kafka_truststore")) {
                if(!ros.KAFKA_TRUSTSTORE.equals(node))
                    configchange =true;
                 ros.KAFKA_TRUSTSTORE  =node;
            }
            else if (key.equals("kafka_truststorepass")) {
                if(!ros.KAFKA_TRUSTSTOREPASS.equals(node))
                    configchange =true;
                 ros.KAFKA_TRUSTSTOREPASS   = node;
            }
   
        }
        
        log.warn("CKafka Changed:" + configchange + " configured:" +ros.KAFKA_CONFIGURED );
        // Configures only when some kafka_ row exists and either a value changed or Kafka was
        // never configured.
        if((configchange || !ros.KAFKA_CONFIGURED) && v.size()>0)
            CKafkaTarget.configure();
        
        
    }

    public void startKinetica() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kinetica_%')", new Object[]{customerid});
        log.debug("Loading Kinetica:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("kinetica_url")) {
                  ros.KINETICA_URL =  node; 
            }
            if (key.equals("kinetica_tablename")) {
                  ros.KINETICA_TABLENAME =  node; 
            }
         
        }
        // Unlike Kafka and ZeroMQ there is no change detection; any kinetica_ row reconfigures the
        // target.
        if(v.size()>0 )
            CKineticaTarget.configure();
    }

    public void startSyslog() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('syslog_forensics_%')", new Object[]{customerid});
        log.debug("Loading syslog_forensics:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];
            log.debug("Loading syslog_forensics:" + id + " " + key + " " + node);

            if (key.equals("syslog_forensics_server")) {
                if (node.length() == 0) {
                    ros.syslogForensicsServer = null;
                } else {
                    if (ros.syslogForensicsServer == null) {
                        // Storage size and JSON flag are read from this object's fields at the
                        // moment the target is created.
                        ros.syslogForensicsServer = new CSyslogTargetForensics(node, syslog_forensics_storage, syslog_forensics_JSON);
                        Thread t = new Thread(ros.syslogForensicsServer);
                        t.setName("CSyslogTargetForensics");
                        t.start();
                    } else {
                        // The target is replaced only when the address differs; the old one is
                        // stopped before the new thread starts.
                        if (!ros.syslogForensicsServer.addressString.equals(node)) {
                            ros.syslogForensicsServer.stop();
                            ros.syslogForensicsServer = new CSyslogTargetForensics(node, syslog_forensics_storage, syslog_forensics_JSON);
                            Thread t = new Thread(ros.syslogForensicsServer);
                            t.setName("CSyslogTargetForensics");
                            t.start();
                        }
                    }
                }
            }
            // Runs for every syslog_forensics_ row, so statistics are cleared once per matching
            // row.
            if (ros.syslogForensicsServer != null) {
                ros.syslogForensicsServer.clearStats();
            }
            log.debug(" ros.syslogForensicsServer:" + ros.syslogForensicsServer);
        }
        if (v.size() > 0) {
        }
    }

    public JSONArray getSNMPCommunities() {
        JSONArray jsa = new JSONArray();
        // Checked first because getSettingsHash would otherwise register an empty table for a
        // missing key.
        if (customerSettings.containsKey("snmpsettings")) {
            Hashtable<Integer, String> ht = getSettingsHash("snmpsettings");
            for (Iterator<String> it = ht.values().iterator(); it.hasNext();) {
                String s = it.next();
                // Each stored value must be a JSON object; a value that does not parse throws out
                // of this method.
                jsa.put(new JSONObject(s));
            }
        } else {
            log.debug("no customer snmpsettings");
        }
        return jsa;
    }

    /**
     * A missing key gets an empty table that is stored in customerSettings, so callers can always
     * add to the result.
     */
    public Hashtable<Integer, String> getSettingsHash(String key) {
        Hashtable<Integer, String> ht = null;
        if (!customerSettings.containsKey(key)) {
            ht = new Hashtable<Integer, String>();
            customerSettings.put(key, ht);
        } else {
            ht = customerSettings.get(key);

        }
        return ht;
    }

    public String getSettingSingle(String key, String ldefault) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> ht = getSettingsHash(key);
            if (ht.size() > 0) {
                // With several rows for the key, Hashtable order decides which value is returned,
                // not the lowest id.
                Map.Entry<Integer, String> e = ht.entrySet().iterator().next();
                return e.getValue();
            }
        }
        return ldefault;
    }

    public void addSetting(String key, String node, boolean loading) {
        // During loading nothing is written; the caller already holds the values.
        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{key, node, customerid});
            // A full reload follows the insert so the new row id appears in memory.
            loadCustomerSettings();
        }
    }

    public void addSettingSingle(String key, String node, boolean loading) {
        boolean updated = false;
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> ht = getSettingsHash(key);
            if (ht.size() > 0) {
                Map.Entry<Integer, String> e = ht.entrySet().iterator().next();
                // An unchanged value causes no write but still counts as updated, so no insert
                // follows.
                if (e.getValue().equals(node)) {

                } else {
                    setValues(key, node);
                    ht.put(e.getKey(), node);
                    // The update hits every row with this key for the customer, while only one
                    // in-memory entry is changed.
                    ros.databaseManager.executePrepared("update customersettings set settings=? where key=? and customerid=?", new Object[]{node, key, customerid});
                }
                updated = true;

            }
        }

        // Reached when the key has no rows yet; only then is a new row inserted.
        if (!updated) {
            if (!loading) {
                ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{key, node, customerid});
                loadCustomerSettings();
            }
        }

    }

}
