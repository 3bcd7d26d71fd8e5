/*
 * Runs on its own thread to carry out two database maintenance jobs requested through flags on a
 * shared CDatabaseManager: merging expired short-window netflow tables into daily tables, and
 * reclaiming disk space. run polls once a second while ROS.keepRunning holds, and when either
 * atomic flag is set it calls rollup and then checkFreeSpace. Each method clears its own flag
 * before working, so a request made during a pass is served on a later one. Both methods read and
 * change dm.netflowTables, the map from table names to longs, and send SQL through
 * dm.executePrepared.
 */
package ros;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CDatabaseManagerLongLived implements Runnable{
    CDatabaseManager dm;
    private static final Logger log = Logger.getLogger("CDatabaseManagerLongLived");
    public CDatabaseManagerLongLived(CDatabaseManager dm){
        this.dm=dm;
    }
    @Override
    public void run() {
        while(ROS.keepRunning){
            // Either flag triggers both calls, and each method then checks its own flag, so only
            // the requested work runs.
            if(dm.rollNetflowTableCleaner.get()|| dm.rollup.get()){
                log.debug("CDatabaseManagerLongLived running");
                // Separate try blocks keep a failure in rollup from skipping the disk check, and
                // no exception ends the loop.
                try{
                    rollup();
                }catch(Exception ex){
                    log.warn(ex,ex.fillInStackTrace());
                }
                try{
                    checkFreeSpace();
                }catch(Exception ex){
                    log.warn(ex,ex.fillInStackTrace());
                }
                log.debug("CDatabaseManagerLongLived done");
            }
            try{
                // The one-second pause bounds both the polling cost and how long a request waits.
                Thread.sleep(1000);
            }catch(InterruptedException ex){
                log.warn(ex,ex.fillInStackTrace());
            }
        }
    }
    public void checkFreeSpace(){
        if(dm.rollNetflowTableCleaner.get()){
            log.debug("checkFreeSpace start");
            // Clearing the flag before the work means a request that arrives during the cleaning
            // is kept for the next pass rather than lost.
            dm.rollNetflowTableCleaner.set(false);
            if(ROS.customerData==null)
                return;

            try{
            //// first we check if we have maximum duration rules needed.
            if(dm.ros.deviceDiskSpaceDurationMax>0&& (System.currentTimeMillis()-dm.deviceDiskSpaceDurationMaxLastCheck)>30*60*1000){
                dm.deviceDiskSpaceDurationMaxLastCheck=System.currentTimeMillis();
                dm.reclaimSpaceMax();
                // Stamping the time again after reclaimSpaceMax makes the 30-minute wait count
                // from when that call finishes.
                dm.deviceDiskSpaceDurationMaxLastCheck=System.currentTimeMillis();
            } else{
                log.debug("no deviceDiskSpaceDurationMax:"+dm.ros.deviceDiskSpaceDurationMax+" "+((System.currentTimeMillis()-dm.deviceDiskSpaceDurationMaxLastCheck))+" "+((dm.deviceDiskSpaceDurationMaxLastCheck-System.currentTimeMillis())>30*60*1000));

            }
            // Free-space cleaning needs monitoring switched on and a non-empty drive name;
            // otherwise the method returns after the duration rule.
            if(!dm.ros.monitorDiskEnabled||ROS.monitorDiskDrive==null||ROS.monitorDiskDrive.length()==0){
                log.debug("Disk monitoring not enabled, or no disk selected");
                return;
            }
            long currentFree=CROSUtils.getDiskSpaceGB(ROS.monitorDiskDrive);
            // A result of -1 is treated as unreadable free space, so nothing is reclaimed.
            if(currentFree==-1){
                log.debug("Not checking free disk space, cant read free disk space on "+ROS.monitorDiskDrive+" netflowTables.size():"+dm.netflowTables.size());           
            }else if(currentFree<dm.ros.monitorDiskSpace){
                // Calls reclaimSpace and rereads free space until it reaches monitorDiskSpace or
                // the read returns -1; for example, with a 50 GB floor and 42 GB free, it repeats
                // until at least 50 is read.
                while(currentFree!=-1&&(currentFree<dm.ros.monitorDiskSpace)){
                    log.debug("Cleaning disk to reclaim space , on "+ROS.monitorDiskDrive+" "+currentFree+" < allowed "+dm.ros.monitorDiskSpace+" netflowTables.size():"+dm.netflowTables.size());              
                    dm.reclaimSpace();
                    currentFree=CROSUtils.getDiskSpaceGB(ROS.monitorDiskDrive);
                }
                log.debug("Cleaning disk to reclaim space done, available on "+ROS.monitorDiskDrive+" "+currentFree+" less than allowed "+dm.ros.monitorDiskSpace+" netflowTables.size():"+dm.netflowTables.size());
            }else{
                log.debug("Not Cleaning to reclaim disk space, enough available space on "+ROS.monitorDiskDrive+" "+currentFree+" > required "+dm.ros.monitorDiskSpace+" netflowTables.size():"+dm.netflowTables.size());
            }
            }catch(Exception e){
                log.warn(e,e.fillInStackTrace());
            }
        
        log.debug("checkFreeSpace end");
        }
    }
    /**
     * Start time of the current rollup, used only for the duration in the closing log line.
     */
    long rollupstart=0;
    /**
     * Merges expired netflow tables into per-device daily tables. A table name splits on "_" into
     * six parts: a prefix, two fixed parts, the device id, the start time and the window in
     * milliseconds. Other names are skipped and stay in the map. A table is handled only when its
     * end (start plus window) is before the cutoff and its window is shorter than one day
     * (86,400,000 ms).
     */
    public void rollup() {
        if(dm.rollup.get()){
            // These progress fields on dm expose when a rollup began and that one is running.
            dm.rollupStart=System.currentTimeMillis();
            dm.rollupCurrentTime=0;
            dm.rollupRunning=true;
            log.debug("Rollup start");
            dm.rollup.set(false);
            if(ROS.doTableRollup>0){
                rollupstart=System.currentTimeMillis();
                // The cutoff is now minus ROS.doTableRollup, passed through CROSUtils.getModTime
                // with a one-day step.
                long cuttoff=CROSUtils.getModTime(System.currentTimeMillis()-ROS.doTableRollup,86400000L);
                Iterator<Map.Entry<String, Long>> it=dm.netflowTables.entrySet().iterator();
                log.warn("Rollup netflowTables:"+dm.netflowTables.size()+" start");

                int count=0;
                while(it.hasNext()){

                    Map.Entry<String,Long> v=it.next();

                    // For example, "netflowrt_0_5_7_172800000_3600000" gives device 7, start
                    // 172,800,000 and a one-hour window of 3,600,000, so the table ends at
                    // 176,400,000.
                    String[] d=v.getKey().split("_");
                    if(d.length==6){
                        long time=Long.parseLong(d[4]);
                        long window=Long.parseLong(d[5]);
                        long thistempDay=CROSUtils.getModTime(time, 86400000L);
                        int deviceid=Integer.parseInt(d[3]);
                        if((time+window)<cuttoff&&window<86400000L){
                            // CDatabaseManager.oldestrealtime holds the latest end time among
                            // processed tables; it is stored in serverparams after the loop.
                            if(CDatabaseManager.oldestrealtime<(time+window))
                                CDatabaseManager.oldestrealtime=time+window;

                            count++;
                            // An hour-window real-time table is kept as it is: it is renamed from
                            // the netflowrt_ prefix to netflow_, and moved from the netflowrt_0_5
                            // parent to netflow_0_5 and to the per-device netflowd_0_5_<device>
                            // parent. The new name is added to the map with 0, and the old entry
                            // is removed.
                            if(window==3600000L&&v.getKey().startsWith("netflowrt")){
                                log.debug("Rollup of "+v.getKey()+" "+time+" "+window+" "+CROSUtils.getDate(time)+" cuttoff:"+CROSUtils.getDate(cuttoff));
                                String newName=v.getKey().replace("netflowrt_", "netflow_");
                                dm.netflowTables.put(newName, 0L);
                                dm.executePrepared("alter table "+v.getKey()+"  rename to "+newName,null);
                                dm.executePrepared("alter table "+newName+"  no  INHERIT netflowrt_0_5;",null ); 
                                dm.executePrepared("alter table "+newName+" INHERIT netflow_0_5;",null );
                                dm.executePrepared("alter table "+newName+" INHERIT netflowd_0_5_"+d[3]+";",null );
                               
                                try{log.debug(" it.remove(); "+v.getKey()+" "+newName);it.remove();}catch(Exception e){log.warn(e,e.fillInStackTrace());}
                            continue;
                            }
                            log.debug("Rollup of "+v.getKey()+" "+time+" "+window+" "+CROSUtils.getDate(time)+" cuttoff:"+CROSUtils.getDate(cuttoff));
                            // Other hour-window tables are only removed from the map; the table
                            // itself stays in the database.
                            if(window==3600000L){
                                // we dont keep hour data
                                try{log.debug(" it.remove();");it.remove();}catch(Exception e){log.warn(e,e.fillInStackTrace());}
                                continue;
                            }

                            // The remaining tables (window under a day, not an hour) are merged
                            // into netflow_0_5_<device>_<day>_86400000, where <day> comes from
                            // getModTime. Each step has its own try, so a failing statement, such
                            // as creating a daily table that already exists, is logged and the
                            // later steps still run.
                            try{
                                // first we need to create the daily table
                                dm.executePrepared("create table  netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000 (LIKE "+v.getKey()+" including constraints) INHERITS (netflow_0_5) with (OIDS=FALSE,autovacuum_enabled = false, toast.autovacuum_enabled = false) "+CDatabaseManager.getTableSpaceCommand()+";",null,true);
                                dm.executePrepared("alter table netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000 INHERIT netflowd_0_5_"+d[3]+";",null );
                                dm.netflowTables.put("netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000", 0L);
                            }catch(Exception e){
                                log.warn(e,e.fillInStackTrace());
                            }
                            try{
                                // detach the old table from its parent and drop its copied time constraint from the daily table
                                if(v.getKey().startsWith("netflowrt")){
                                    log.debug("alter table "+v.getKey()+"  no  INHERIT netflowrt_0_5;");
                                    dm.executePrepared("alter table "+v.getKey()+"  no  INHERIT netflowrt_0_5;",null ); 
                                    dm.executePrepared("alter table  netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000 drop  constraint netflowrt_0_"+deviceid+"_5_"+time+"_"+window+"_time_check;",null,true);
                                }else{    
                                    log.debug("alter table "+v.getKey()+"  no  INHERIT netflow_0_5");
                                    dm.executePrepared("alter table "+v.getKey()+"  no  INHERIT netflow_0_5;",null ); 
                                    dm.executePrepared("alter table  netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000 drop  constraint netflow_0_"+deviceid+"_5_"+time+"_"+window+"_time_check;",null,true);
                                }
                            }catch(Exception e){
                                log.warn(e,e.fillInStackTrace());
                            }
                            try{
                                // restrict the daily table to its day
                                log.debug("alter table  netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000");
                                // With day 172,800,000, the check allows firstseen from
                                // 172,800,000 up to, but not including, 259,200,000.
                                dm.executePrepared("alter table  netflow_0_5_"+deviceid+"_"+thistempDay+"_86400000 add constraint netflow_0_"+deviceid+"_5_"+thistempDay+"_86400000_time_check check (firstseen >= "+thistempDay+"::bigint AND firstseen < "+(thistempDay+86400000L)+"::bigint);",null,true);
                            }catch(Exception e){
                                log.warn(e,e.fillInStackTrace());
                            }try {
                                // Rows are copied only from real-time (netflowrt) sources; the
                                // source table is dropped in either case.
                                if (v.getKey().startsWith("netflowrt")) {
                                    log.debug("insert into netflow_0_5_" + deviceid + "_" + thistempDay + "_86400000");
                                    dm.executePrepared("insert into netflow_0_5_" + deviceid + "_" + thistempDay + "_86400000 (select * from " + v.getKey() + ")", null);
                                }
                                log.debug("drop table "+v.getKey());
                                dm.executePrepared("drop table "+v.getKey(),null);
                            }catch(Exception e){
                                log.warn(e,e.fillInStackTrace());
                            }

                             // Removing through the iterator keeps the loop valid while the map
                             // shrinks.
                             try{log.debug(" it.remove();");it.remove();}catch(Exception e){log.warn(e,e.fillInStackTrace());}

                        }
                    }

                }
                
                log.warn("Rollup netflowTables:"+dm.netflowTables.size()+" processed:"+count+" took:"+(System.currentTimeMillis()-rollupstart));
                log.warn("updating oldest realtime from "+dm.getStringFromDB("select value from serverparams where key='oldestrealtime'","0"));
                // Stores the tracked end time as text in serverparams; the reads before and after
                // only feed log lines.
                dm.executePrepared("update serverparams set value=? where key ='oldestrealtime'",new Object[]{""+CDatabaseManager.oldestrealtime});
                log.warn("updated oldest realtime to "+dm.getStringFromDB("select value from serverparams where key='oldestrealtime'","0"));
                // When any table was processed, full vacuums reclaim the catalog rows left by the
                // many table, inheritance and constraint changes, and analyze refreshes planner
                // statistics on the parent tables.
                if(count>0 ){
                    dm.executePrepared("vacuum full pg_catalog.pg_inherits;",null);
                    dm.executePrepared("vacuum full pg_catalog.pg_constraint;",null);
                    dm.executePrepared("vacuum full pg_catalog.pg_depend;",null);
                    dm.executePrepared("vacuum full serverparams;",null);
                    dm.executePrepared("analyze netflowrt;",null);
                    dm.executePrepared("analyze netflow;",null);
                }
            } else{
                log.warn("ROS.doTableRollup > 0 "+(ROS.doTableRollup>0));
            }
         log.debug("Rollup end");
            dm.rollupRunning=false;
        }
    }

}
