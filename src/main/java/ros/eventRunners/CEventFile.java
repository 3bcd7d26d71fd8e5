/*
 * Tracks one .js script file found on disk and binds it to a CEventRunnerScript that runs on its
 * own thread. The manager calls update once when the file first appears, then check on every scan,
 * and check calls update again whenever the modification time differs. update reads the file,
 * creates and starts the runner the first time or recompiles it when the text changed, and applies
 * a JSON settings header written as leading // lines. check also queues a one-off trigger once per
 * runPeriod, and destroy stops the runner when the file is gone.
 */
package ros.eventRunners;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CEventFile {
    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastRun() {
        return lastRun;
    }

    public long getSize() {
        return size;
    }
    private long size;
    public String path;
    public String filename;
    public long lastSeen;
    public long lastModified;
    /**
     * Starting at zero makes the first check find now-lastRun far above runPeriod, so a new file
     * gets a run straight away.
     */
    public long lastRun=0;
    private static final Logger log = Logger.getLogger("CEventFile");

    CEventRunnerManager runnerManager;

    /**
     * Reads the runner's status, so it needs a runner: call it only after update has created one
     * and before destroy clears it.
     */
    public JSONObject toJSON(){
        return  new JSONObject()
                .put("path", path).put("filename",filename)
                .put("lastSeen", lastSeen).put("lastModified",lastModified)
                .put("size", size)
                .put("lastRun",lastRun)
                .put("running", runner.isRunning())
                .put("runs", runner.getTotalRuns()).put("avg",runner.avgRunTime())
                .put("todo", runner.triggerEvents.size())
                .put("errors", runner.getErrorMessage())
                .put("drops", runner.getDroppedTriggers())
                .put("settings",settings)
                .put("paused",runner.isPaused());
    }

    public CEventFile(CEventRunnerManager runnerManager, File f) {
        this.runnerManager=runnerManager;
        size = f.length();
        path = f.getPath();
        filename = f.getName();
        lastSeen = System.currentTimeMillis();
        // Because the current modification time is stored here, the first check sees no change;
        // the manager therefore calls update itself after construction.
        lastModified = f.lastModified();
        log.warn("New "+this);
    }

    @Override
    public String toString() {
        return path + " " + filename + " size:" + size + " lastSeen:" + CROSUtils.getDateLong(lastSeen) + " lastRun:" + CROSUtils.getDateLong(lastRun) + " lastModified:" + CROSUtils.getDateLong(lastModified);
    }

    public CEventRunnerScript getRunner() {
        return runner;
    }

    public CEventRunnerScript runner = null;

    public void update(File f, long now) {
        lastSeen = now;
        size = f.length();
        log.warn("update " + this);
        String script = getFileContents(f);
        if (runner == null) {
            int scriptid = runnerManager.ros.databaseManager.getNewUniqueID();
            runner = new CEventRunnerScript(runnerManager, scriptid, filename, path, script, "FileSystem", now, ROS.triggertypesByName.get("File System"));
            log.warn("Starting script:" + scriptid);
            runner.thread = new Thread(runner);
            runner.thread.setName("script:" + scriptid + " " + filename);
            // Settings go in before the thread starts, so a paused value from the header is
            // already set when the runner begins.
            setScriptSettings();
            runner.thread.start();
        } else {
            // Only new text resets counters, errors and drops and recompiles; a touched but
            // unchanged file keeps its statistics.
            if (!runner.runnerScript.equals(script)) {
                runner.runnerScript = script;
                runner.totalRuns=0;
                runner.totalRunTime=0;
                runner.droppedTriggers=0;
                runner.errorMessage="";
                setScriptSettings();
                runner.compileScript();
            }
            // Queued triggers are dropped on every update, whether or not the text changed.
            runner.triggerEvents.clear();
        }
    }

    private void setScriptSettings() {
        try{
            
            // The header must begin at the very first character. Example: lines
            // //{"runPeriod":30000, and //"paused":true} become {"runPeriod":30000,"paused":true},
            // joined without separators and stopping at the first line ending in }; if no line
            // ends that way, nothing is applied.
            if (runner.runnerScript.startsWith("//{")) {
                String[]d = runner.runnerScript.split("\n");
                StringBuilder sb=new StringBuilder();
                if (d.length>0){
                    for (String s:d){
                        // The first two characters of each trimmed line are cut whatever they are;
                        // a line shorter than two characters throws, and the catch below logs it.
                        s=s.trim().substring(2);
                        sb.append(s);
                        if (s.endsWith("}")){
                            setSettings(sb.toString());
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            log.warn(e+" "+getFilename(),e.fillInStackTrace());
        }
    }

    /**
     * Each line is followed by \n, so CR LF endings become \n; on a read error it logs and returns
     * whatever was read so far.
     */
    private String getFileContents(File f){
        StringBuilder sb=new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f.getPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line=br.readLine())!=null) {
                sb.append(line);
                sb.append("\n");
            }
        }catch (Exception e){
            log.warn(e,e.fillInStackTrace());
        }
        return sb.toString();
    }

    private void setSettings(String substring) {
        log.warn("setSettings:"+substring);
        try{
            JSONObject jso = new JSONObject(substring);
            // paused changes only when the key is present; invalid JSON throws before either
            // assignment, so the old settings stay.
            if (jso.has("paused"))runner.paused=jso.getBoolean("paused");
            // The whole object is replaced, default runPeriod included, and check reads runPeriod
            // from whatever is stored here.
            settings=jso;
            log.warn("Settings:"+settings);
        }catch (Exception e){
            log.warn(e,e.fillInStackTrace());
        }
    }

    /**
     * runPeriod is in milliseconds: 60000 allows a periodic run at most once a minute.
     */
    JSONObject settings= new JSONObject().put("runPeriod",60000);
    public void check(File f, long now) {
        lastSeen = now;
        if (f.lastModified() != lastModified) {
            log.warn("modified " + CROSUtils.getDateLong(f.lastModified()) + " " + this);
            lastModified = f.lastModified();
            update(f, now);
        }
        // Example: runPeriod 60000, lastRun 1,000,000 and now 1,061,000 give 61,000 > 60,000, so a
        // run is due.
        if (now-lastRun > settings.getInt("runPeriod")){
            // A trigger is queued only when the runner is idle and its queue is empty, so periodic
            // triggers do not pile up behind one another.
            if (!runner.running) {
                if(runner.triggerEvents.isEmpty()) {
                    runner.addTrigger((JSONObject) new JSONObject().put("oneoff", true).put("time", now).put("timeH", CROSUtils.getDate(now)));
                }else{
                    log.debug("Already Has Triggers:"+this);
                }
            }

            // lastRun advances even when no trigger was queued, so a busy runner waits a full
            // period before the next attempt.
            lastRun=now;
        }
    }

    public void destroy() {
        log.warn("destroy "+this);
        if (runner!=null) {
            runner.stop();
            runner = null;
        }
    }
}
