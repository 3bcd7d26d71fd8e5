/*
 * Runs one customer's event scripts from two sources: database rows held in scripts by id, and .js
 * files under resourceLocation/prepos/eventscripts held in fileSystemScripts by path. init loads
 * event globals and then the database scripts; run loops every 500 ms while ROS.keepRunning,
 * rescanning the folder when the second changes and queuing timed triggers when the 10-second,
 * minute, 5-minute, 15-minute, hour or day bucket changes. The static hasTrigger flags, shared by
 * every manager, decide whether a timed trigger is built at all. UI, REST and timer paths all end
 * in a script's addTrigger.
 */
package ros.eventRunners;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.CUser;
import ros.ROS;

public class CEventRunnerManager implements Runnable {

    public ConcurrentHashMap<Integer, CEventRunnerScript> getScripts() {
        return scripts;
    }

    public HashMap getScriptManagerMemory() {
        return scriptManagerMemory;
    }


    private static final Logger log = Logger.getLogger("CEventRunnerManager");
    /**
     * Keyed by script id as set in addScript; run, trigger dispatch and the id lookups read it
     * while addScript and removeEventRunnerScript change it.
     */
    public ConcurrentHashMap<Integer, CEventRunnerScript> scripts = new ConcurrentHashMap<Integer, CEventRunnerScript>();


    public ConcurrentHashMap<String, CEventFile> getFileSystemScripts() {
        return fileSystemScripts;
    }
    /**
     * One entry per tracked file, built by CEventFile.toJSON, which reads that file's runner.
     */
    public JSONArray getFileSystemScriptsJSON() {
        JSONArray jsa=new JSONArray();
        Iterator<Map.Entry<String, CEventFile>> it = fileSystemScripts.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, CEventFile> entry =it.next();
            jsa.put(entry.getValue().toJSON());
        }
        return jsa;
    }

    public ConcurrentHashMap<String, CEventFile> fileSystemScripts = new ConcurrentHashMap<>();
    CCustomerData customerData;
    ROS ros;

    public CEventRunnerManager(CCustomerData customerData) {
        this.customerData = customerData;
        // Taken from the static CCustomerData.ros, not from the passed customerData.
        ros = CCustomerData.ros;
        log.warn("Starting CEventRunnerManager");
    }

    /**
     * Considers every .js file at any depth under the script folder. A new file is created and
     * updated at once, because its constructor stores the current modification time and check
     * would not load it until the file changed; every file is then checked with the same now. An
     * exception on one file is logged and the other files are still processed.
     */
    private void checkFileSystemScripts(long now) {
        List l = listFolders(CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "eventscripts" + File.separator);
        for (Iterator<File> it = l.iterator(); it.hasNext(); ) {
            File f = it.next();
            if (f.isFile() && f.getName().endsWith(".js")) {
                try {
                    if (!fileSystemScripts.containsKey(f.getPath())) {
                        CEventFile ef = new CEventFile(this, f);
                        ef.update(f, now);
                        fileSystemScripts.put(f.getPath(), ef);
                    }
                    fileSystemScripts.get(f.getPath()).check(f, now);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }
        // Cleanup relies on every file found in this scan now having lastSeen equal to now.
        cleanFileSystemScripts(now);
    }

    /**
     * Example: a file found by the scan at now 4000 but deleted before the scan at 5000 keeps
     * lastSeen 4000 < 5000, so its runner is stopped and the entry removed through the iterator.
     * If the listing throws, this method is not reached and the entries survive that scan.
     */
    private void cleanFileSystemScripts(long now) {
        Iterator<Map.Entry<String, CEventFile>> it = fileSystemScripts.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, CEventFile> entry =it.next();
            if(entry.getValue().lastSeen<now) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    public HashMap scriptManagerMemory = new HashMap<String, Object>();

    /**
     * Each bucket holds CROSUtils.getModTime of a time for one period, and run fires when a
     * freshly computed value differs; seeding them with the construction time means nothing fires
     * until a bucket first changes.
     */
    public long thisDay = CROSUtils.getModTime(System.currentTimeMillis(), 86400000L);
    public long thisHour = CROSUtils.getModTime(System.currentTimeMillis(), 3600000L);
    long this15min = CROSUtils.getModTime(System.currentTimeMillis(), 900000L);
    long this5min = CROSUtils.getModTime(System.currentTimeMillis(), CROSUtils.minute5MS);
    public long this1min = CROSUtils.getModTime(System.currentTimeMillis(), 60000L);
    long this10seconds = CROSUtils.getModTime(System.currentTimeMillis(), 10000);
    long thissecond = CROSUtils.getModTime(System.currentTimeMillis(), 1000);


    public static final String eventGlobalPrefix = "eventGlobal-";

    /**
     * Scans the values rather than looking up the key; an unknown id does nothing, and the trigger
     * carries only oneoff:true.
     */
    public void runOneOff(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.addTrigger((JSONObject) new JSONObject().put("oneoff", true));
            }
        }
    }

    public void pause(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.pause();
            }
        }
    }

    public void UnPause(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.UnPause();
            }
        }
    }

    /**
     * scriptid defaults to 1, so a request without it goes to script 1 if that exists. Every
     * parameter is copied into the trigger, scriptid included, and a parameter named oneoff
     * replaces the true set first. Returns addTrigger's result, or an empty string for an unknown
     * script.
     */
    public String processEventRunnerFromUI(CUser user, Hashtable params) {
        if (scripts.containsKey(CROSUtils.getParamValueInt(params, "scriptid", 1))) {
            CEventRunnerScript v = scripts.get(CROSUtils.getParamValueInt(params, "scriptid", 1));
            JSONObject jso = new JSONObject().put("oneoff", true);
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                jso.put(key, CROSUtils.getParamValue(params, key, ""));
            }
            return v.addTrigger(jso);
        }
        return "";
    }

    /**
     * Calls stopRunning but leaves the script in scripts, unlike removeEventRunnerScript.
     */
    public void stopScript(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.stopRunning();
            }
        }
    }

    @Override
    public void run() {
        File theFolder = new File(CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "eventscripts" + File.separator);
        while (ROS.keepRunning) {
            long now = System.currentTimeMillis();

            // With the 500 ms sleep below, the second changes on about every other pass, so the
            // folder is rescanned about once a second.
            if (thissecond != CROSUtils.getModTime(now, 1000)) {
                thissecond = CROSUtils.getModTime(now, 1000);
                try {
                    if (!theFolder.exists()) {
                        log.debug("creating  " + theFolder.getName());
                        try {
                            // mkdir creates only the last path level and reports failure by
                            // returning false; only SecurityException is caught here, and a folder
                            // that is still missing makes the scan below throw into the outer
                            // catch.
                            theFolder.mkdir();
                        } catch (SecurityException se) {
                            log.warn(se + "\n " + theFolder.getName(), se.fillInStackTrace());
                        }
                    }
                    checkFileSystemScripts(now);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }


            if (this10seconds != CROSUtils.getModTime(now, 10000)) {
                this10seconds = CROSUtils.getModTime(now, 10000);
                // Each timed trigger is built only when the shared flag at its type index is set.
                if (hasTrigger[37]) {
                    addTrigger(now, ROS.triggertypesByName.get("10 Seconds"), (JSONObject) new JSONObject().put("time", now).put("timeH", CROSUtils.getDate(this10seconds)));
                }
            }

            // The checks are nested: the 5-minute bucket is compared only when the minute changed,
            // the 15-minute only inside that, and so on, so the hourly and daily checks run only
            // in a pass where every shorter bucket also changed.
            if (CROSUtils.getModTime(now, 60000L) != this1min) {
                // Formatted once, so every trigger queued in this pass carries the same timeH.
                String timeNow = CROSUtils.getDate(now);
                if (hasTrigger[5]) {
                    addTrigger(now, ROS.triggertypesByName.get("1 Minute"), (JSONObject) new JSONObject().put("time", now).put("timeH", timeNow));
                }
                // Profiling stats are saved each minute whatever the trigger flags, keyed by the
                // new minute bucket.
                launchPerminute(CROSUtils.getModTime(now, 60000L));
                this1min = CROSUtils.getModTime(now, 60000L);
                if (CROSUtils.getModTime(now, CROSUtils.minute5MS) != this5min) {
                    if (hasTrigger[4]) {
                        addTrigger(now, ROS.triggertypesByName.get("5 Minute"), (JSONObject) new JSONObject().put("time", now).put("timeH", timeNow));
                    }
                    this5min = CROSUtils.getModTime(now, CROSUtils.minute5MS);
                    if (CROSUtils.getModTime(now, 900000L) != this15min) {
                        if (hasTrigger[3]) {
                            addTrigger(now, ROS.triggertypesByName.get("15 Minute"), (JSONObject) new JSONObject().put("time", now).put("timeH", timeNow));
                        }
                        this15min = CROSUtils.getModTime(now, 900000L);
                        if (CROSUtils.getModTime(now, 3600000L) != thisHour) {
                            if (hasTrigger[2]) {
                                addTrigger(now, ROS.triggertypesByName.get("Hourly"), (JSONObject) new JSONObject().put("time", now).put("timeH", timeNow));
                            }
                            thisHour = CROSUtils.getModTime(now, 3600000L);
                            if (CROSUtils.getModTime(now, 86400000L) != thisDay) {
                                if (hasTrigger[1])
                                {
                                    addTrigger(now, ROS.triggertypesByName.get("Daily"), (JSONObject) new JSONObject().put("time", now).put("timeH", timeNow));
                                }
                                thisDay = CROSUtils.getModTime(now, 86400000L);
                            }
                        }
                    }
                }
            }
            // Mail is processed on every pass, about twice a second, independent of the buckets.
            customerData.processMail();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // An interrupt is logged through java.util.logging under CDeviceManager's name,
                // and the loop carries on while keepRunning holds.
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }


    /**
     * Returns every entry at every depth, directories as well as files, each level before its
     * subfolders' contents; callers filter with isFile. A path that cannot be listed makes
     * listFiles return null, and Arrays.asList then throws a NullPointerException.
     */
    public List<File> listFolders(String folder) {
        File directory = new File(folder);
        // get all the files from a directory
        List<File> resultList = new ArrayList<File>();
        File[] fList = directory.listFiles();
        resultList.addAll(Arrays.asList(fList));
        for (File file : fList)
            if ((!file.isFile()) && file.isDirectory()) {
                resultList.addAll(listFolders(file.getAbsolutePath()));
            }

        return resultList;
    }

    /**
     * Globals and scripts load in separate try blocks, so a failure loading globals is logged and
     * the scripts still load.
     */
    public void init() {
        log.warn("init CEventRunnerManager");
        try {
            loadGlobals();
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        try {
            load();
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        log.warn("init CEventRunnerManager done");
    }

    /**
     * Id -1 is refused. A known id is updated in place and saved when called outside loading or
     * when update reports a change, so a database load writes back only changed rows. A new id
     * gets a runner started on its own thread named script:<id> <name>, saved only outside
     * loading. Trigger flags are recomputed in every case that does not throw; failures are logged
     * along with the script text.
     */
    public void addScript(int scriptid, String name, String descr, String script, boolean loading, String creator, long updated, int triggerType) {
        log.warn("addScript id:" + scriptid + " name:" + name + " descr:" + descr);
        try {
            if (scriptid == -1) {
                log.warn("Cannot add script with id-1" + this);
            } else {
                if (scripts.containsKey(scriptid)) {
                    CEventRunnerScript scr = scripts.get(scriptid);
                    boolean changed = scr.update(name, descr, script, creator, updated, triggerType);
                    if (!loading || changed) {
                        scr.save();
                    }
                } else {
                    CEventRunnerScript scr = new CEventRunnerScript(this, scriptid, name, descr, script, creator, updated, triggerType);
                    scripts.put(scr.id, scr);
                    log.warn("Starting script:" + scriptid);
                    scr.thread = new Thread(scr);
                    scr.thread.setName("script:" + scriptid + " " + name);
                    scr.thread.start();
                    if (!loading) {
                        scr.save();
                    }
                }
            }
            updateTriggerAvailability();
        } catch (Exception e) {
            log.warn("Script Failure id:" + scriptid + " name:" + name + " descr:" + descr);
            log.warn(e, e.fillInStackTrace());
            log.warn(script);
        }
    }

    private void load() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id,name,descr,script,userid,created,triggertype from eventrunners where customerid=" + customerData.customerid);
        for (Object[] o : v) {
            // Columns map by position: userid becomes creator and created becomes updated, and
            // created must come back as a Long for this cast.
            addScript(((Number) o[0]).intValue(), (String) o[1], (String) o[2], (String) o[3], true, (String) o[4], (Long) o[5], ((Number) o[6]).intValue());
        }
    }

    /**
     * Static, so all managers share it; each manager's loadGlobals puts the same rows again.
     */
    public static ConcurrentHashMap<String, String> eventGlobals = new ConcurrentHashMap<String, String>();

    private void loadGlobals() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select key,value from serverparams where key like 'eventGlobal-%'");
        for (Object[] o : v) {
            // Cuts the 12-character prefix, so a key eventGlobal-region is stored as region.
            eventGlobals.put(((String) o[0]).substring(eventGlobalPrefix.length()), (String) o[1]);
        }
    }

    public void clearEventRunnerScript(int scriptid, String email) {
        if (scripts.containsKey(scriptid)) {
            scripts.get(scriptid).clearErrorsAndCounters();
        }
    }

    /**
     * The script leaves the map before remove and stop run, so lookups and dispatch made
     * afterwards no longer find it; trigger flags are recomputed whether or not the id was known.
     */
    public void removeEventRunnerScript(int scriptid, String creator) {
        if (scripts.containsKey(scriptid)) {
            CEventRunnerScript scr = scripts.get(scriptid);
            scripts.remove(scriptid);
            log.warn("Removing script:" + scriptid + " " + creator + " " + scr);
            scr.remove();
            scr.stop();
            scr = null;
        } else {
            log.warn("Not Removing unknown script:" + scriptid + " " + creator);
        }
        updateTriggerAvailability();
    }

    /**
     * One flag per entry of ROS.triggertypes, static and shared by every manager instance; run and
     * addTrigger read it without locking, and updateTriggerAvailability writes it under its own
     * lock.
     */
    public static final boolean hasTrigger[] = new boolean[ROS.triggertypes.length];

    static {
        for (int i = 0; i < hasTrigger.length; i++) {
            hasTrigger[i] = false;
        }
    }

    /**
     * Number of managers that currently have at least one script of each trigger type.
     */
    private static final int[] triggerUsers = new int[ROS.triggertypes.length];

    /**
     * Trigger types this manager currently contributes to triggerUsers.
     */
    private final boolean[] ownTrigger = new boolean[ROS.triggertypes.length];

    /**
     * This manager's trigger types are recomputed from its scripts with a non-negative
     * triggerType; a flag stays set while any manager has a script of that type. Before and after
     * states are logged at debug.
     */
    private void updateTriggerAvailability() {
        StringBuilder sbb = new StringBuilder("Before");
        for (int i = 0; i < hasTrigger.length; i++) {
            sbb.append(i + ":" + ROS.triggertypes[i] + " " + hasTrigger[i] + "\t");
        }
        log.debug(sbb.toString());

        synchronized (hasTrigger) {
            // own is rebuilt from this manager's current scripts on each call.
            boolean[] own = new boolean[hasTrigger.length];
            Enumeration<CEventRunnerScript> e = scripts.elements();
            while (e.hasMoreElements()) {
                CEventRunnerScript v = e.nextElement();
                // Scripts with a negative triggerType set no flag.
                if (v.triggerType > -1) {
                    own[v.triggerType] = true;
                }
            }
            for (int i = 0; i < hasTrigger.length; i++) {
                // Only changes move the count. Example: two managers that each hold a script of
                // one type give a count of 2; when one drops its last such script the count falls
                // to 1 and the flag stays true, turning false only when the other drops its script
                // too.
                if (own[i] != ownTrigger[i]) {
                    triggerUsers[i] += own[i] ? 1 : -1;
                    ownTrigger[i] = own[i];
                }
                hasTrigger[i] = triggerUsers[i] > 0;
            }
        }
        StringBuilder sb = new StringBuilder("After :");
        for (int i = 0; i < hasTrigger.length; i++) {
            sb.append(i + ":" + ROS.triggertypes[i] + " " + hasTrigger[i] + "\t");
        }
        log.debug(sb.toString());
    }

    /**
     * Because hasTrigger is shared, another manager may have set it while no script here matches,
     * and the loop then queues nothing. Each matching script gets its own copy parsed from jso's
     * text, so changes one script makes to its trigger are not seen by another.
     */
    public void addTrigger(long now, int triggerType, JSONObject jso) {
        if (hasTrigger[triggerType]) {
            Enumeration<CEventRunnerScript> e = scripts.elements();
            while (e.hasMoreElements()) {
                CEventRunnerScript v = e.nextElement();
                if (v.triggerType == triggerType) {
                    v.addTrigger(new JSONObject(jso.toString()));
                }
            }
        }
    }



    String functions() {
        return "";
    }


    private void launchPerminute(long modTime) {
        customerData.saveProfilingStats(modTime);
    }

    /**
     * scriptid takes precedence over scriptname, and the request object itself is passed as the
     * trigger. By name, only the first match in enumeration order receives it; when no name
     * matches, the method returns without writing a response.
     */
    public void processRest(PrintWriter p, JSONObject request) {
        log.debug(request);

        if (request.has("scriptid")) {
            if (scripts.containsKey(request.getInt("scriptid"))) {
                scripts.get(request.getInt("scriptid")).addTrigger(request);
                p.println("{'returnCode':'success','message':'request submitted'}");
            } else {
                p.println("{'errors':'NoSuchScriptID','returnCode':'error','scriptid':" + request.getInt("scriptid") + "}");
            }
        } else if (request.has("scriptname")) {
            Enumeration<CEventRunnerScript> e = scripts.elements();
            while (e.hasMoreElements()) {
                CEventRunnerScript v = e.nextElement();
                if (v.name.equals(request.getString("scriptname"))) {
                    v.addTrigger(request);
                    p.println("{'returnCode':'success','message':'request submitted'}");
                    return;
                }
            }
        } else {
            p.println("{'errors':'NoScriptIDOrName','returnCode':'error'}");
        }


    }


}
