/*
 * Holds one user-written script, compiles it together with the runner manager's shared functions,
 * and runs it on its own thread against queued trigger events. addTrigger stamps each incoming
 * JSON event with a random UUID and queues it, and run() drains that queue in order. For each
 * event, run() binds the event, a fresh output object, this script's memory map and the manager's
 * shared memory, then evaluates the compiled script. Outputs are kept by UUID, trimmed to the
 * least recently used 20, and read back through getOutput. Timing counters, pausing, stopping and
 * database save, update and remove cover the rest of the lifecycle.
 */
package ros.eventRunners;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import ros.CEventOutput;
import ros.CROSUtils;
import ros.ROS;

public class CEventRunnerScript implements Runnable {

    CEventRunnerManager runnerManager;
    private long updated;
    /**
     * Stays -1 until the constructor sets it; update compares it to decide whether queued events
     * must be discarded.
     */
    public int triggerType=-1;
    /**
     * Counts events discarded because the queue already held 10000 or because they were dequeued
     * while paused; clearErrorsAndCounters resets it.
     */
    public int droppedTriggers;
    public Thread thread;

    public int getDroppedTriggers() {
        return droppedTriggers;
    }

    @Override
    public String toString() {
        // Used in log lines from run and compileScript; calling runnerScript.length() relies on
        // the constructor having replaced a null script with "".
        return "CEventRunnerScript id:" + id + " name:" + name + " description:" + description + " creator:" + creator + " updated:" + CROSUtils.getDate(updated) + " runnerScript.length():" + runnerScript.length();

    }

    public HashMap getScriptMemory() {
        return scriptMemory;
    }
    /**
     * Passed as the "scriptMemory" binding on every run, so whatever a script stores in it
     * persists across that script's events; scriptManagerMemory, by contrast, is shared through
     * the manager.
     */
    public HashMap scriptMemory = new HashMap();

    public CEventRunnerScript(CEventRunnerManager runnerManager, int id, String name, String description, String runnerScript, String creator, long updated, int triggerType) {
        this.triggerType=triggerType;
        this.runnerManager = runnerManager;
        this.id = id;
        this.name = name;
        this.description = description;
        this.runnerScript = runnerScript;
        this.creator = creator;
        this.updated = updated;

        // Null name, description and script become "" so toString, compileScript's length() call
        // and update's equals checks do not throw.
        if (name == null) {
            this.name = "";
        }

        if (description == null) {
            this.description = "";
        }

        if (runnerScript == null) {
            this.runnerScript = "";
        }
        // Compiling happens before the thread can take any event; a compile error leaves
        // compiledScript null and compiledOk false rather than throwing out of the constructor.
        compileScript();
    }
    private final static Logger log = Logger.getLogger("CEventRunnerScript");
    public int id;

    public boolean running = false;

    public boolean isRunning() {
        return running;
    }

    public static Logger getLog() {
        return log;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    /**
     * Replaced by every dequeued event, including ones skipped while paused, so it shows the
     * latest event taken from the queue.
     */
    public JSONObject jsocurrent = new JSONObject();
    public String name;
    public String description;
    public String runnerScript;
    public String creator;
    long startTime;

    public JSONObject getJsocurrent() {
        return jsocurrent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRunnerScript() {
        return runnerScript;
    }

    public String getCreator() {
        return creator;
    }
    /**
     * Both are in milliseconds, measured around each executed event in run; totalRuns is the
     * divisor in avgRunTime.
     */
    long lastRunTime = 0;
    long totalRunTime = 0;

    void clearErrorsAndCounters() {
        droppedTriggers=0;
        lastRunTime=0l;
        totalRunTime=0l;
        totalRuns=0l;
        errorMessage="";
    }

    public long getUpdated() {
        return updated;
    }

    long totalRuns = 0;

    public long getLastRunTime() {
        return lastRunTime;
    }
    public String errorMessage = "";

    public Hashtable<String, CEventOutput> scriptOutput = new Hashtable<String, CEventOutput>();
    /**
     * When a new output pushes the table past this cap, cleanScriptOutput evicts entries; for
     * example, the 21st stored output causes one eviction.
     */
    int scriptOutputAllowed = 20;
    /**
     * Created by compileScript from the same engine that compiled the script, and reused for every
     * event; run overwrites its per-event entries each time.
     */
    Bindings scriptBindings;

    @Override
    public void run() {
        CEventOutput output = null;
        // Polls every 100 ms while both the global flag and this object's flag are set, so stop()
        // takes effect after the current event.
        while (ROS.keepRunning && keepRunning) {
            while (keepRunning && triggerEvents.size() > 0) {
                // Check advanced entitlement before processing
                if (!runnerManager.ros.hasAdvancedEntitlement()) {
                    log.warn("No advanced entitlement: clearing " + triggerEvents.size() + " queued events for script " + id);
                    // Losing entitlement discards the whole queue without adding to
                    // droppedTriggers, then breaks out to the sleep.
                    triggerEvents.clear();
                    break;
                }
                // Set for paused and executed events alike; getRunningTime reads it.
                running = true;
                if (!paused) {
                    startTime = System.currentTimeMillis();
                    try {
                        // Events come off the front, so they run in arrival order; Vector's
                        // synchronized methods let addTrigger append from other threads meanwhile.
                        jsocurrent = triggerEvents.remove(0);
                        jsocurrent.put("scriptid", id);

                        output = new CEventOutput(jsocurrent.getString("UUID"));

                        // The output is registered under the event's UUID before the script runs,
                        // so a caller polling getOutput with the UUID returned by addTrigger can
                        // see it during the run.
                        scriptOutput.put(jsocurrent.getString("UUID"), output);
                        if (scriptOutput.size() > scriptOutputAllowed) {
                            cleanScriptOutput();
                        }

                        jsocurrent.put("scriptname", name);

                        jsocurrent.put("eventRunTime", System.currentTimeMillis());

                        if (scriptBindings == null || compiledScript == null) {
                            log.warn("executeScript:" + this + " bindings or compiledScript are null");
                        }
                        // Per-event bindings: the output, the event JSON with scriptid, scriptname
                        // and eventRunTime added, and both memory maps. "log" and "actions" were
                        // set once in compileScript.
                        scriptBindings.put("output", output);
                        scriptBindings.put("data", jsocurrent);
                        scriptBindings.put("scriptMemory", this.scriptMemory);
                        scriptBindings.put("scriptManagerMemory", runnerManager.scriptManagerMemory);

                        try {
                            compiledScript.eval(scriptBindings);
                        } catch (ScriptException ex) {
                            // The message stays until the next successful compile or
                            // clearErrorsAndCounters; a later successful run does not clear it.
                            errorMessage = ex.fillInStackTrace().toString();
                            log.warn(this + "errorMessage:" + errorMessage);
                        }
                    } catch (Exception e) {

                        errorMessage = e.toString();
                        log.warn(id + " " + name + " " + e, e.fillInStackTrace());
                    }
                    // Marked ended whether the script succeeded or threw.
                    if (output != null) {
                        output.ended = true;
                    }
                    // For example, a start at 1000 and an end at 1250 give lastRunTime 250, which
                    // is added to totalRunTime.
                    lastRunTime = System.currentTimeMillis() - startTime;
                    totalRunTime += lastRunTime;
                    totalRuns++;
                } else {
                    // While paused, events are still removed and counted as dropped rather than
                    // deferred, so the queue does not grow.
                    jsocurrent = triggerEvents.remove(0);
                    droppedTriggers++;
                }
                running = false;
            }
            try {
                // The 100 ms sleep between drains bounds how quickly new events are noticed; an
                // interrupt is logged and the loop continues.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CEventRunnerScript.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    CompiledScript compiledScript = null;

    public boolean compiledOk = true;

    public boolean isCompiledOk() {
        return compiledOk;
    }

    /**
     * Each call builds a new engine and new bindings, so a script change made through update
     * replaces both together.
     */
    public void compileScript() {
        try {

            // The class filter refuses every Java class, so a script reaches the server only
            // through the objects put in its bindings.
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(className -> false);

            log.debug(engine);
            scriptBindings = engine.createBindings();
            scriptBindings.put("log", log);
            scriptBindings.put("actions", runnerManager.customerData);
            log.warn("compileScript id:" + id + " name:" + name + " description:" + description + " length:" + runnerScript.length());
            // The user script comes first, then a newline, then the manager's functions. The
            // newline keeps the script's last line apart from the functions text, and JavaScript
            // function hoisting lets the script call functions defined after it.
            compiledScript = ((Compilable) engine).compile(runnerScript + "\n" + runnerManager.functions());

            compiledOk = true;
            errorMessage = "";

        } catch (ScriptException ex) {
            errorMessage = ex.fillInStackTrace().toString();
            log.warn(ex + "compileScript id:" + id + " name:" + name + " description:" + description + " Script:" + runnerScript, ex.fillInStackTrace());;
            String s[] = runnerScript.split("\n");
            for (int i = 0; i < s.length; i++) {
                log.warn("compileScript id:" + id + " name:" + name + "\t" + (i + 1) + ":" + s[i].trim());
            }
            s = runnerManager.functions().split("\n");
            log.warn("compileScript id:" + id + " name:" + name + "\t============Functions Start");
            for (int i = 0; i < s.length; i++) {
                log.warn("compileScript id:" + id + " name:" + name + "\t" + (i + 1) + ":" + s[i].trim());
            }
            log.warn("compileScript id:" + id + " name:" + name + "\t============Functions End");

            compiledScript = null;
            compiledOk = false;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the elapsed milliseconds of the event now being handled, or 0 when idle.
     */
    public long getRunningTime() {
        if (running) {
            return System.currentTimeMillis() - startTime;
        } else {
            return 0l;
        }
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    public long getTotalRuns() {
        return totalRuns;
    }

    /**
     * Integer division: 3 runs totalling 1000 ms give 333.
     */
    public long avgRunTime() {
        if (totalRuns == 0) {
            return 0l;
        } else {
            return totalRunTime / totalRuns;
        }
    }

    void save() {
        // The current database row is copied into the versioned table first, stamped with the
        // present time, so the previous version is kept before the insert or update below
        // overwrites it.
        runnerManager.ros.databaseManager.executePrepared("insert into eventrunners_versioned (id,customerid,name,descr,script,userid,created,triggertype) select id,customerid,name,descr,script,userid,?,triggertype from eventrunners where id =? and customerid=?", new Object[]{System.currentTimeMillis(), id, runnerManager.customerData.customerid});

        if (runnerManager.ros.databaseManager.getLongFromDB("select count(*)::bigint from eventrunners where id=? and customerid=?", new Object[]{id, runnerManager.customerData.customerid}, 0L) == 0) {
            runnerManager.ros.databaseManager.executePrepared("insert into eventrunners (id,customerid,name,descr,script,userid,created,triggertype) values (?,?,?,?,?,?,?,?)", new Object[]{id, runnerManager.customerData.customerid, name, description, runnerScript, creator, updated, triggerType});
        } else {
            runnerManager.ros.databaseManager.executePrepared("update eventrunners set name=?, triggertype=? , descr=? , script=?, userid=? , created=? where id=? and customerid=?",
                    new Object[]{name,triggerType, description, runnerScript, creator, updated, id, runnerManager.customerData.customerid});

        }
    }

    /**
     * Returns false when name, description, script, creator and trigger type all match; a
     * different updated time alone is not a change. The script is recompiled only when its text
     * differs.
     */
    boolean update(String name, String descr, String script, String creator, long updated, int triggerType) {
        if (this.name.equals(name) && this.description.equals(descr) && this.runnerScript.equals(script) && this.creator.equals(creator) && this.triggerType == triggerType) {
            return false;
        }
        this.name = name;
        this.description = descr;
        this.creator = creator;
        this.updated = updated;
        if (!this.runnerScript.equals(script)) {
            this.runnerScript = script;
            compileScript();
        }
        if (this.triggerType!=triggerType) {
            // Queued events were raised under the old trigger type, so they are discarded rather
            // than run with the new one.
            triggerEvents.clear();
            this.triggerType=triggerType;
        }
        return true;

    }

    void remove() {
        runnerManager.ros.databaseManager.executePrepared("delete from eventrunners where id=? and customerid=?", new Object[]{id, runnerManager.customerData.customerid});

    }
    boolean keepRunning = true;

    public void stop() {
        // Only clears the flag; run exits after the current event and at most one more 100 ms
        // sleep.
        keepRunning = false;
    }

    void stopRunning() {
    }

    String addTrigger(JSONObject jso) {
        // The UUID and trigger time are written into the caller's object, and the UUID is returned
        // for later getOutput calls.
        jso.put("UUID", java.util.UUID.randomUUID().toString()).put("eventTriggeredTime", System.currentTimeMillis());
        // Without entitlement nothing is queued; an already-ended output carrying the reason is
        // stored, so getOutput for this UUID explains why nothing ran.
        if (!runnerManager.ros.hasAdvancedEntitlement()) {
            log.warn("Advanced RTU License Disabled: dropping trigger event for script " + id);
            // Create output showing the error
            CEventOutput droppedOutput = new CEventOutput(jso.getString("UUID"));
            droppedOutput.append("Event not processed: advanced entitlement not available.");
            droppedOutput.ended = true;
            scriptOutput.put(jso.getString("UUID"), droppedOutput);
            if (scriptOutput.size() > scriptOutputAllowed) {
                cleanScriptOutput();
            }
            return jso.getString("UUID");
        }
        // The queue is capped at 10000. An event over the cap is counted as dropped, yet its UUID
        // is still returned, and getOutput for that UUID yields "{}".
        if (triggerEvents.size() < 10000) {
            triggerEvents.add(jso);
        } else {
            droppedTriggers++;
        }
        return jso.getString("UUID");
    }
    public Vector<JSONObject> triggerEvents = new Vector<JSONObject>();

    public int getTriggerType() {
        return triggerType;
    }

    public Vector<JSONObject> getTriggerEvents() {
        return triggerEvents;
    }

    private void cleanScriptOutput() {
        // Each pass scans every entry and removes the one with the smallest lastused, repeating
        // until the size is back within the cap.
        while (scriptOutput.size() > scriptOutputAllowed) {
            String toremove = "";
            long oldest = System.currentTimeMillis();
            Enumeration<String> e = scriptOutput.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                CEventOutput output = scriptOutput.get(key);
                if (output.lastused < oldest) {
                    oldest = output.lastused;
                    toremove = key;
                }
            }
            scriptOutput.remove(toremove);
        }
    }

    /**
     * Unknown or already evicted UUIDs give "{}".
     */
    public String getOutput(String uuid) {
        if (scriptOutput.containsKey(uuid)) {
            return scriptOutput.get(uuid).toJSON().toString();
        } else {
            return "{}";
        }
    }
    void pause() {
        // While paused, run discards arriving events instead of holding them.
        paused=true;
    }

    public boolean paused = false;

    public boolean isPaused() {
        return paused;
    }
    void UnPause() {
        paused=false;
    }

}
