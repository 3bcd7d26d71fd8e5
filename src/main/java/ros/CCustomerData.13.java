package ros;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.profiler.CProfileBase;

public class CCustomerData {
    public long sentMails = 0;
    /**
     * Keys are flow object ids as written by an export and values are the ids to store instead.
     * The defined application and profile imports read this map, so it must be filled before
     * either of them runs.
     */
    private Map<Integer, Integer> flowIDMap;
    /**
     * Filled by importConfigurationForSyslogParsers with old parser id to new id.
     * importConfigurationForSyslogParsersDefault depends on it, so parsers must be imported first
     * on the same instance.
     */
    private Map<Integer, Integer> idMap;
        
    /**
     * Static, so one queue is shared by every instance.
     */
    static public final Vector<CMail> mailQueue = new Vector<>(10);
    public int customerid;
    /**
     * Static and shared. It must be set before any method here reaches the database.
     */
    public static ROS ros;

    private static final Logger log = Logger.getLogger("CCustomerData");
    String mailTo;
    public Vector<CProfiler> profilers;
    public Vector<CDefinedApplication> definedApplications;
    public Hashtable<Integer, CProfileBase> flowObjects;
    HashMap<String, Long> alertedTimes;

    void exportConfigurationForDefinedApplications(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select customerid,id,rank,name,descr,flowobject from definedapplications";
        log.debug("exportConfigurationForDefinedApplications " + query + " ");
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            // Number casts accept whatever integer or decimal type the driver returns. The o[i]
            // indexes follow the column order of the select.
            int cid = ((Number) o[0]).intValue();
            int id = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            String name = (String) o[3];
            String descr = (String) o[4];
            int flowObjectID = ((Number) o[5]).intValue();
            jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("rank", rank).put("name", name).put("descr", descr).put("flowobject", flowObjectID));
        }
        response.put("Defined Applications", jsa);
    }
    
    /**
     * Every flowobject is checked against flowIDMap before anything is truncated. One unmapped id
     * leaves the table untouched and sets response "errors". Only the first bad id is reported.
     */
    void importConfigurationForDefinedApplications(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int flowobject = jso.getInt("flowobject");
            if (null == flowIDMap.get(flowobject)) {
                response.put("errors", "flowobject " + flowobject + " not found in Flow Objects");
                return;
            }
        }

        log.debug("importConfigurationForDefinedApplications truncate definedapplications");
        ros.databaseManager.executePrepared("truncate definedapplications ", null);
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = ros.databaseManager.getNewUniqueID();
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            int rank = jso.getInt("rank");
            // Exported ids and customerid are not reused. Each row gets a fresh unique id and this
            // instance's customerid.
            int flowobject = flowIDMap.get(jso.getInt("flowobject"));
            log.debug("importConfigurationForDefinedApplications id:" + id + " name:" + name + " descr:" + descr + " rank:" + rank + " flowobject: " + flowobject);
            ros.databaseManager.executePrepared("insert into definedapplications (customerid,id,rank,name,descr,flowobject) values (?,?,?,?,?,?)", new Object[]{customerid, id, rank, name, descr, flowobject});
        }
    }


    void getConfigurationForDefinedApplications(JSONObject response) {
        JSONArray jsa = new JSONArray();
        for (CDefinedApplication entry : definedApplications) {
            jsa.put(new JSONObject()
                    .put("id", entry.id)
                    .put("name", entry.name)
                    .put("description", entry.description)
                    .put("profileid", entry.profile.id)
                    .put("rank", entry.rank)
            );
        }
        log.debug(jsa);
        response.put("Defined Applications", jsa);
    }

    /**
     * Compares the id of each entry's profile, so every entry must have a non-null profile.
     */
    public boolean usedInDefinedApplications(int id) {
        for (CDefinedApplication entry : definedApplications) {
            if (entry.profile.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upsert by id, then drop whatever data no longer lists. An empty array removes every defined
     * application from memory and the database.
     */
    void setConfigurationForDefinedApplications(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            log.debug("ID" + id);
            String name = jso.getString("name");
            String descr = jso.getString("description");
            int rank = jso.getInt("rank");
            int profileid = jso.getInt("profileid");
            
            CDefinedApplication da = getDefinedApplication(id);
            if (da == null) {
                da = new CDefinedApplication(this, id, rank, flowObjects.get(profileid), name, descr);
                definedApplications.add(da);
                da.save(ros.databaseManager);
            } else if (!da.name.equals(name) || !da.description.equals(descr)) {
                da.name = name;
                da.description = descr;
                da.save(ros.databaseManager);
            }
        }
        // The iterator's remove is used so entries can be dropped while walking the Vector without
        // a ConcurrentModificationException. Each entry scans all of data, so the cost is entries
        // times rows.
        Iterator<CDefinedApplication> iter = definedApplications.iterator();
        while (iter.hasNext()) {
            CDefinedApplication entry = iter.next();
            boolean found = false;
            for (int i = 0; i < data.length(); i++) {
                JSONObject jso = data.getJSONObject(i);
                int id = jso.getInt("id");
                if (entry.id == id) {
                    found = true;
                }
            }
            if (!found) {
                iter.remove();
                ros.databaseManager.executePrepared("delete from definedapplications where id=?", new Object[]{entry.id});
            }
        }

    }

    /**
     * Linear search. Returns null when no entry has the id, which the setter uses to decide on
     * creating one.
     */
    CDefinedApplication getDefinedApplication(int id) {
        for (CDefinedApplication entry : definedApplications) {
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same upsert-then-prune scheme as defined applications. Here every field, including the entry
     * and allowed lists, is compared, and save runs only when something differs.
     */
    void setConfigurationForProfiles(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            log.debug("ID " + id);
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            int rank = jso.getInt("rank");
            boolean alertentry = jso.getBoolean("alertentry");
            boolean alertexit = jso.getBoolean("alertexit");
            JSONArray entries = jso.getJSONArray("entry");
            JSONArray allowed = jso.getJSONArray("allowed");
            
            CProfiler p = getProfiler(id);
            if (p == null) {
                log.warn("setConfigurationForProfiles new");
                // Entries and allows are set before save and before the profiler is added, so the
                // list never holds a profiler that has not been saved.
                p = new CProfiler(this, id, rank, name, descr, alertentry, alertexit);
                p.updateEntries(entries);
                p.updateAllows(allowed);
                p.save();
                log.warn("setConfigurationForProfiles new " + p);
                profilers.add(p);
            } else if (!p.sameAllowed(allowed) || !p.sameEntry(entries) || !p.name.equals(name) || !p.description.equals(descr) || p.alertentry != alertentry || p.alertexit != alertexit || p.rank != rank) {
                p.name = name;
                p.description = descr;
                p.alertentry = alertentry;
                p.alertexit = alertexit;
                p.rank = rank;
                log.warn("setConfigurationForProfiles update " + p);
                p.updateEntries(entries);
                p.updateAllows(allowed);
                p.save();
                log.warn("setConfigurationForProfiles update " + p);
            }
        }
        Iterator<CProfiler> iter = profilers.iterator();
        while (iter.hasNext()) {
            CProfiler entry = iter.next();
            boolean found = false;
            for (int i = 0; i < data.length(); i++) {
                JSONObject jso = data.getJSONObject(i);
                int id = jso.getInt("id");
                if (entry.id == id) {
                    found = true;
                }
            }
            if (!found) {
                iter.remove();
                // Only the profilers row is deleted here.
                ros.databaseManager.executePrepared("delete from profilers where id=?", new Object[]{entry.id});
            }
        }
    }

    void exportConfigurationForProfiles(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select customerid,id,rank,name,descr,alertentry,alertexit from profilers";
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        log.debug("exportConfigurationForProfiles " + v.size());
        // One builder serves both sub-queries of every profiler. setLength(0) after each query
        // keeps the next one from being appended to it.
        StringBuilder sb = new StringBuilder();
        for (Object[] o : v) {
            int cid = ((Number) o[0]).intValue();
            int id = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            String name = (String) o[3];
            String descr = (String) o[4];
            // The cast requires the column to come back as Boolean. Any other type throws
            // ClassCastException.
            boolean alertentry = (Boolean) o[5];
            boolean alertexit = (Boolean) o[6];

            JSONArray jsae = new JSONArray();
            sb.append("select entryprofileid,rank from profilerstoentryprofiles where");
            // Only numeric ids read from the database are concatenated into the SQL.
            sb.append(" customerid=").append(cid);
            sb.append(" and ");
            sb.append(" profilerid=").append(id);
            log.debug("exportConfigurationForProfiles " + sb.toString());
            Vector<Object[]> ve = ros.databaseManager.getVectorFromDBKW2(sb.toString());
            log.debug("exportConfigurationForProfiles EntryProfilers" + ve.size());
            sb.setLength(0);
            for (Object[] oe : ve) {
                int eid = ((Number) oe[0]).intValue();
                int ranke = ((Number) oe[1]).intValue();
                // profilerid is the exported id that importConfigurationForProfiles compares
                // against the profiler's own "id".
                jsae.put(new JSONObject().put("customerid", cid).put("profilerid", id).put("entryprofileid", eid).put("rank", ranke));
            }

            JSONArray jsaa = new JSONArray();
            sb.append("select allowedprofileid,rank from profilerstoallowedprofiles where");
            sb.append(" customerid=").append(cid);
            sb.append(" and ");
            sb.append(" profilerid=").append(id);
            log.debug("exportConfigurationForProfiles " + sb.toString());
            Vector<Object[]> va = ros.databaseManager.getVectorFromDBKW2(sb.toString());
            log.debug("exportConfigurationForProfiles AllowedProfilers" + va.size());
            sb.setLength(0);
            for (Object[] oa : va) {
                int aid = ((Number) oa[0]).intValue();
                int ranka = ((Number) oa[1]).intValue();
                jsaa.put(new JSONObject().put("customerid", cid).put("profilerid", id).put("allowedprofileid", aid).put("rank", ranka));
            }

            jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("rank", rank).put("name", name).put("descr", descr).put("alertentry", alertentry).put("alertexit", alertexit).put("entry", jsae).put("allowed", jsaa));
        }
        response.put("Profiles", jsa);
    }

    
    /**
     * Unlike the defined application import, nothing is checked before the three tables are
     * emptied. An entryprofileid missing from flowIDMap makes the int unboxing throw partway
     * through, after earlier rows were already written.
     */
    void importConfigurationForProfiles(JSONArray data, JSONObject response) {
        
        log.debug("importConfigurationForProfiles delete from profilers");
        ros.databaseManager.executePrepared("delete from profilers", null);
        log.debug("importConfigurationForProfiles delete from profilerstoentryprofiless");
        ros.databaseManager.executePrepared("delete from profilerstoentryprofiles", null);
        log.debug("importConfigurationForProfiles delete from profilerstoallowedprofiles");
        ros.databaseManager.executePrepared("delete from profilerstoallowedprofiles", null);
        
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            
            // The exported id is kept only to match the entry and allowed rows to this profiler.
            // They are stored under newid.
            int id = jso.getInt("id");
            int newid = ros.databaseManager.getNewUniqueID();
            int rank = jso.getInt("rank");
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            boolean alertentry = jso.getBoolean("alertentry");
            boolean alertexit = jso.getBoolean("alertexit");
            
            log.debug("importConfigurationForProfiles insert into profilers customerid:" + customerid + " id:" + newid + " rank:" + rank + " name:" + name + " descr:" + descr + " alertentry: " + alertentry + "  alertexit: " + alertexit);
            ros.databaseManager.executePrepared("insert into profilers (customerid,id,rank,name,descr,alertentry,alertexit) values (?,?,?,?,?,?,?)", new Object[]{customerid, newid, rank, name, descr, alertentry, alertexit});

            JSONArray je = jso.getJSONArray("entry");
            Iterator jei = je.iterator();
            while (jei.hasNext()) {
                JSONObject jeo = (JSONObject) jei.next();
                int profileride = jeo.getInt("profilerid");
                int entryprofileid = jeo.getInt("entryprofileid");
                // The mismatch check comes before the flowIDMap lookup, so skipped rows need no
                // mapping.
                if (profileride != id) {
                    log.warn("importEntryProfile Entry profilerid:" + profileride + " does not match profiler id: " + id);
                    continue;
                }
                int newentryprofileid = flowIDMap.get(entryprofileid);
                int ranke = jeo.getInt("rank");
                log.debug("importEntryProfile insert into profilerstoentryprofiles customerid:" + customerid + " profilerid:" + newid + " entryprofileid:" + newentryprofileid + " rank:" + ranke);
                ros.databaseManager.executePrepared("insert into profilerstoentryprofiles (customerid,profilerid,entryprofileid,rank) values (?,?,?,?)", new Object[]{customerid, newid, newentryprofileid, ranke});
            }

            JSONArray ja = jso.getJSONArray("allowed");
            Iterator jai = ja.iterator();
            while (jai.hasNext()) {
                JSONObject jao = (JSONObject) jai.next();
                int profilerida = jao.getInt("profilerid");
                int allowedprofileid = jao.getInt("allowedprofileid");
                int newallowedprofileid = flowIDMap.get(allowedprofileid);
                if (profilerida != id) {
                    log.warn("importAllowedProfile Allowed profilerid:" + profilerida + " does not match profiler id: " + id);
                    continue;
                }
                int ranka = jao.getInt("rank");
                log.debug("importAllowedProfile customerid:" + customerid + " profilerid:" + newid + " allowedprofileid:" + newallowedprofileid + " rank:" + ranka);
                ros.databaseManager.executePrepared("insert into profilerstoallowedprofiles (customerid,profilerid,allowedprofileid,rank) values (?,?,?,?)", new Object[]{customerid, newid, newallowedprofileid, ranka});
            }

        }

    }    

    
    void exportConfigurationForDefinedServices(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,rank,name,descr,ips,ports,protocol from definedservers";
        log.debug(query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        log.debug("exportConfigurationForDefinedServices " + v.size());
        for (Object[] o : v) {
            
            int id = ((Number) o[0]).intValue();
            int rank = ((Number) o[1]).intValue();
            String name = (String) o[2];
            String descr = (String) o[3];
            String ips = (String) o[4];
            String ports = (String) o[5];
            String protocol = (String) o[6];
            jsa.put(new JSONObject().put("id", id).put("rank", rank).put("name", name).put("descr", descr)
                    .put("ips", ips)
                    .put("ports", ports)
                    .put("protocol", protocol)
            );
        }
        response.put("Defined Services", jsa);
    }
    

    /**
     * Rows carry no customerid, and each gets a new id. The whole table is truncated first.
     */
    void importConfigurationForDefinedServices(JSONArray data, JSONObject response) {
        
        log.debug("importConfigurationForDefinedServices truncate definedservers ");
        ros.databaseManager.executePrepared("truncate definedservers ", null);
        
        for (int i = 0; i < data.length(); i++) {
            
            JSONObject jso = data.getJSONObject(i);
            
            int newid = ros.databaseManager.getNewUniqueID();
            int rank = jso.getInt("rank");
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            String ips = jso.getString("ips");
            String ports = jso.getString("ports");
            String protocol = jso.getString("protocol");
            
            log.debug("importConfigurationForDefinedServices id:" + newid + " rank:" + rank + " name:" + name + " descr:" + descr + " ips: "+ips + " ports: "+ports+ " protoocl: "+protocol);
            ros.databaseManager.executePrepared("insert into definedservers (id,rank,name,descr,ips,ports,protocol) values (?,?,?,?,?,?,?)", new Object[]{newid, rank, name, descr,ips,ports,protocol});
        }
    }    

    /**
     * The defaults table is emptied as well because its rows reference parser ids, and every
     * parser gets a new id here. Defaults therefore have to be imported again afterwards.
     */
    void importConfigurationForSyslogParsers(JSONArray data, JSONObject response) {
        log.debug("importConfigurationForSyslogParsers delete from syslogprocessors");
        ros.databaseManager.executePrepared("delete from syslogprocessors ", null);
        log.debug("importConfigurationForSyslogParsers delete from syslogprocessorsdefault");
        ros.databaseManager.executePrepared("delete from syslogprocessorsdefault", null);

        // Cleared so ids from an earlier import cannot resolve defaults in this one.
        idMap.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            int newid = ros.databaseManager.getNewUniqueID();
            idMap.put(id, newid);
            
            int type = jso.getInt("type");
            String name = jso.getString("name");
            String description = jso.getString("description");
            String testdata = jso.getString("testdata");
            String pattern = jso.getString("pattern");
            boolean tolowercase = jso.getBoolean("tolowercase");
            String fieldsjsa = jso.getString("fieldsjsa");
            log.debug("importConfigurationForSyslogParsers id:" + newid + " type:" + type + " name:" + name + " description:" + description + " testdata:" + testdata + " pattern:" + pattern + " tolowercase:" + tolowercase + " customerid:" + customerid + " fieldsjsa:" + fieldsjsa);
            ros.databaseManager.executePrepared("insert into syslogprocessors (id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa) values (?,?,?,?,?,?,?,?,?)", new Object[]{newid, type, name, description, testdata,pattern,tolowercase,customerid,fieldsjsa});
        }
    }
        
    void exportSyslogParsers(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa  from syslogprocessors";
        log.debug("exportSyslogParsers " + query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            int id = ((Number) o[0]).intValue();
            int type = ((Number) o[1]).intValue();
            String name = (String) o[2];
            String description = (String) o[3];
            String testdata = (String) o[4];
            String pattern = (String) o[5];
            boolean tolc = (Boolean) o[6];
            int cid = ((Number) o[7]).intValue();
            String fieldsjsa = (String) o[8];
            // The customer id is written under "cid" here but "customerid" elsewhere. The parser
            // import does not read it.
            jsa.put(new JSONObject().put("id", id).put("type", type).put("name", name).put("description", description).put("testdata",testdata).put("pattern", pattern).put("tolowercase", tolc).put("cid", cid).put("fieldsjsa",fieldsjsa));
        }
        response.put("Syslog Parsers", jsa);
        // One call fills both "Syslog Parsers" and "Syslog Parsers Default".
        exportSyslogParsersDefault(response);        
    }

    void exportSyslogParsersDefault(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,customerid,rank  from syslogprocessorsdefault";
        log.debug("exportSyslogParsersDefault " + query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            int id = ((Number) o[0]).intValue();
            int cid = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            jsa.put(new JSONObject().put("id", id).put("customerid", cid).put("rank", rank));
        }
        response.put("Syslog Parsers Default", jsa);
    }
       
    /**
     * All ids are checked against idMap before the delete. One unknown id leaves the existing
     * defaults in place and sets response "errors".
     */
    void importConfigurationForSyslogParsersDefault(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            if (null == idMap.get(id)) {
                response.put("errors", "id " + id + " not found in Syslog Parsers Default");
                return;
            }
        }
        
        log.debug("importConfigurationForSyslogParsersDefault delete from syslogprocessorsdefault");
        ros.databaseManager.executePrepared("delete from syslogprocessorsdefault", null);

        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int newid = idMap.get(jso.getInt("id"));
            int rank = jso.getInt("rank");
            log.debug("importConfigurationForSyslogParsersDefault insert into syslogprocessorsdefault id:" + newid + " customerid:" + customerid + " rank:" + rank);
            ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{newid, customerid, rank});
        }
    }    
    
    void getConfigurationForProfiles(JSONObject response) {
        JSONArray jsa = new JSONArray();
        for (CProfiler entry : profilers) {
            jsa.put(entry.toJSON());
        }
        log.debug(jsa);
        response.put("Profiles", jsa);
    }
    
    /**
     * Runs on a fresh thread and returns at once. Every call starts another thread.
     */
    public void saveProfilingStats(long modTime) {
        Runnable r;
        r = new MyProfilingReporter(this, modTime);
        new Thread(r).start();
    }

    public JSONObject getProfilersJSON() {
        JSONObject jsa = new JSONObject();
        for (CProfiler entry : profilers) {
            // Keys are the id as a string, so two profilers with the same id leave only the last
            // one.
            jsa.put("" + entry.id, entry.toJSONShort());
        }
        return jsa;
    }

    public void systemAlert(String alertmessage) {
        try {
            // the same message is mailed at most once every four hours
            if (!this.alertedTimes.containsKey(alertmessage) || this.alertedTimes.get(alertmessage) < (System.currentTimeMillis() - (1000 * 60 * 60 * 4))) {
                this.alertedTimes.put(alertmessage, System.currentTimeMillis());
                // mailQueue is static and shared by all customers. Vector.add is synchronized.
                mailQueue.add(new CMail(mailTo, "Valletia System Alert", alertmessage));
                // Counts mails queued, not mails delivered.
                sentMails++;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn(mailTo);
            log.warn(mailQueue);
            log.warn(alertedTimes);
            log.warn(alertmessage);
        }        
    }


}
