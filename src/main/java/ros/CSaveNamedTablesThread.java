/*
 * Runs as a background worker that moves buffered rows for one slot of
 * CDatabaseManager.namedTablesToSave into database tables with a bulk COPY, using a PostgreSQL
 * copy stream or a Vertica copy stream depending on ROS.isPostgres. The constructor takes a pooled
 * connection named after the slot and unwraps it to the driver connection. run loops while
 * ROS.keepRunning, asks each CSavedTable whether it is due, and calls saveNamedTable.
 * saveNamedTable calls vec.toggle() and then writes whatever vec.processing holds. Counters, the
 * copy handle and the Vertica byte buffer are instance fields reused across calls without
 * synchronization, so one instance serves one thread.
 */
package ros;

import com.vertica.jdbc.VerticaConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

public class CSaveNamedTablesThread implements Runnable {

    private static final Logger log = Logger.getLogger("CSaveNamedTablesThread");
    ROS ros;
    /**
     * Index into CDatabaseManager.namedTablesToSave; it also names the pooled connection as
     * "saveNamedTables_" plus this index.
     */
    int namedTablepos = 0;
    long saveNamedTablesnow;
    /**
     * The map for this slot is shared with whatever code fills the static array, and its weakly
     * consistent iterator means tables added during a pass may be picked up only on the next pass.
     */
    ConcurrentHashMap<String, CSavedTable> thisnamedTablesToSave;
    Map.Entry<String, CSavedTable> v;
    CSavedTable thetable;
    int acount;

    CSaveNamedTablesThread(ROS ros1, int namedTablepos) {
        this.namedTablepos = namedTablepos;
        ros = ros1;
        thisnamedTablesToSave = CDatabaseManager.namedTablesToSave[namedTablepos];
        if (ROS.isPostgres) {
            // The cast chain peels the DBCP DelegatingConnection and PoolableConnection down to
            // the innermost driver connection, because getCopyAPI exists only on PGConnection; a
            // pool that is not DBCP fails here with a ClassCastException.
            pgConnection = (((org.postgresql.PGConnection) ((org.apache.commons.dbcp.PoolableConnection) ((org.apache.commons.dbcp.DelegatingConnection) ros1.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate()).getInnermostDelegate()));

        }else {
            // Same unwrapping for Vertica, since VerticaCopyStream needs the raw VerticaConnection
            // rather than the pool wrapper.
            verticaConnection = (((com.vertica.jdbc.VerticaConnection) ((org.apache.commons.dbcp.PoolableConnection) ((org.apache.commons.dbcp.DelegatingConnection) ros1.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate()).getInnermostDelegate()));

        }
    }

    @Override
    public void run() {
        // Each pass visits every entry once and then sleeps 25 ms; the loop only ends once
        // ROS.keepRunning turns false.
        while (ROS.keepRunning) {
            try {
                try {
                    try {


                        for (Iterator<Map.Entry<String, CSavedTable>> it = thisnamedTablesToSave.entrySet().iterator(); it.hasNext();) {
                            v = it.next();
                            thetable = v.getValue();
                            try {

                                // The time is read per table, so a slow save of one table shifts
                                // the due check of the tables after it.
                                saveNamedTablesnow = System.currentTimeMillis();
                                if (thetable.toSave(saveNamedTablesnow)) {
                                    acount = saveNamedTable(namedTablepos, thetable.tablename, thetable.myvector);
                                    // A return of 0 means nothing was queued, no copy manager was
                                    // available or the Postgres copy failed; only a positive count
                                    // refreshes lastUsed.
                                    if (acount > 0) {
                                        thetable.myvector.saves++;
                                        thetable.lastUsed = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                // Catching per table lets the other tables in the map still be
                                // saved on this pass.
                                log.warn("Error saving table:" + v.getKey() + " " + thetable.myvector + " " + e, e.fillInStackTrace());

                            }
                        }
                    } catch (Exception ex) {

                        log.error(ex, ex.fillInStackTrace());
                    }
                } finally {
                }

                Thread.sleep(25);
            } catch (InterruptedException ex) {
                // An interrupt is logged and the loop goes on; it does not end the thread while
                // keepRunning is true.
                java.util.logging.Logger.getLogger(CSaveNamedTablesThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    long saveNamedTablecountdiff = 0;
    int pos;
    int saveNamedTablecount;
    long saveNamedTablestart;
    long saveNamedTablediff = 0;
    byte[] saveNamedTablecountbuf;
    CopyManager saveNamedTablecopysaveNamedTables;
    CopyIn saveNamedTablecpin = null;

    /**
     * Returns the number of buffers queued in vec.processing at the start, or 0 when none were
     * queued, Postgres gave no copy manager or the copy failed.
     */
    public int saveNamedTable(int namedTablepos, String tablename, MyVector vec) {
        com.vertica.jdbc.VerticaCopyStream vstream;
        // count is never raised in this method, so the no-copy-manager path returns 0.
        count = 0;
        vec.toggle();

        // Returning here comes before the try, so the timing and lastSaved bookkeeping in the
        // finally block is skipped for an empty queue.
        if (vec.processing.isEmpty()) {
            return 0;
        }

        start = System.currentTimeMillis();
        // The size is taken before polling empties the queue, and it becomes the return value
        // unless a Postgres write fails and sets it to 0.
        saveNamedTablecount = vec.processing.size();
        saveNamedTablestart = System.currentTimeMillis();

        // Cleared on each call so the catch and finally blocks never end a copy left from an
        // earlier call.
        saveNamedTablecpin = null;
                try {
            if (ROS.isPostgres) {
                saveNamedTablecopysaveNamedTables = pgConnection.getCopyAPI();
                if (saveNamedTablecopysaveNamedTables == null) {
                    log.debug("saveNamedTable for " + tablename + " failed, no copy manager");
                    return count;
                }

tc=0;
tcnulls=0;
                    // The table name is concatenated into the COPY statement, and each buffer must
                    // already hold tab-delimited text. An error here, such as a missing relation,
                    // goes to the outer catch that may create the table, while errors during
                    // writing go to the inner catch.
                    saveNamedTablecpin = saveNamedTablecopysaveNamedTables.copyIn("COPY " + tablename + " from stdin with delimiter '\t'");
                    try {
                        // Polling until null drains the queue, including buffers added while the
                        // copy runs.
                        while ((saveNamedTablecountbuf = vec.processing.poll()) != null){
tc++;
saveNamedTablecpin.writeToCopy(saveNamedTablecountbuf, 0, saveNamedTablecountbuf.length);
}
                        saveNamedTablecpin.endCopy();
                            } catch (Exception e) {
                                try {
                                    // Cancelling an active copy takes the connection out of copy
                                    // mode so the next call can start a new COPY on it.
                                    if (saveNamedTablecpin.isActive()) saveNamedTablecpin.cancelCopy();
                                } catch (Exception ex) {
                                    log.warn(ex, ex.fillInStackTrace());
                                }
                                // A zero return keeps run from counting this pass as a save.
                                saveNamedTablecount = 0;
                                if(saveNamedTablecpin==null)log.warn("saveNamedTablecpin==null");
                                log.warn("tablename:"+tablename+" vec.processing:"+vec.processing);
                                log.warn("store" + e + e.fillInStackTrace());
                                log.warn(e.getMessage());
                                // The buffer left in the field is the one being written when the
                                // copy failed, or null if the queue was already drained.
                                if(saveNamedTablecountbuf==null)log.warn("saveNamedTablecpin==null");
                                else log.warn(new String(saveNamedTablecountbuf));
                            }


            } else {
                List<Long> rejects;
                InputStream targetStream;
                int numRejects;


                        // A new copy stream is made on every call; the statement has the same
                        // tab-delimited form as the Postgres path.
                        vstream = new com.vertica.jdbc.VerticaCopyStream(
                                verticaConnection,
                                "COPY " + tablename
                                + " from stdin with delimiter '\t'; ");

                    log.warn("before processing");

                    // All buffers are joined in the shared byteArrayOutputStream, so the whole
                    // batch sits in memory, and toByteArray makes a second copy of it.
                    while ((saveNamedTablecountbuf = vec.processing.poll()) != null) {
                        byteArrayOutputStream.write(saveNamedTablecountbuf);
                    }
                    log.warn("after  processing");

                    // Step 2: tell connection to not autocommit
                    this.verticaConnection.setAutoCommit(false);

                    // Step 3: Get the data to load from the buffered rows
                    targetStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

                    // Step 4: Add the data as the copy source
                    vstream.addStream(targetStream);

                    log.warn("before  execute");

                    // Step 5: Execute the copy command
                    vstream.execute();

                    log.warn("after  execute");


                    // Step 6: Get any rejected rows
                    rejects = vstream.getRejects();
                    // getRejects yields the numbers of the rows the server refused; the load still
                    // commits below.
                    numRejects = rejects.size();


                    // Step 7: Check if there were any rejects
                    if (numRejects > 0) {
                        // finish and its printed result run only when some rows were rejected.
                        log.warn(
                                "Number of rows rejected in load #" + saveNamedTablecount + ": "
                                + numRejects + " table " + tablename);
                        log.warn("Saving at count: table " + tablename + " saveNamedTablecount:" + saveNamedTablecount);

                        Iterator<Long> rejit = rejects.iterator();
                        long linecount = 0;
                        while (rejit.hasNext()) {
                            log.warn("Rejected row #" + (++linecount) + " table " + tablename);
                            log.warn(
                                    " is row " + String.valueOf(rejit.next()) + " table " + tablename);
                        }

                        // Step 8: Finish
                        long results = vstream.finish();

                        // Step 9: Print the results to the screen
                        System.out.println("Finish returned " + results + " table " + tablename);


                    }

                    // Step 10: Commit the copy
                    this.verticaConnection.commit();
                    // Emptied after commit so the next call starts with no leftover bytes.
                    byteArrayOutputStream.reset();

            }
            // Set only on the success path; after an exception the previous value stays and feeds
            // lastSaved below.
            saveNamedTablediff = System.currentTimeMillis() - saveNamedTablestart;
        } catch (Exception e) {
            try {
                // A missing netflow_ relation triggers table creation. The name must split into
                // exactly six underscore parts: "netflow_a_3_7_100_200" gives
                // createTimedForensics(100, 200, 0, 7, ip of device 7, 3). A number that does not
                // parse throws into the catch below.
                if (e.toString().contains("relation \"netflow_")) {
                    log.debug("getSavedTable create:" + e);
                    String[] d = tablename.split("_");
                    if (d.length == 6) {
                        log.debug("getSavedTable create:" + tablename);
                        ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0,
                                Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip,
                                Integer.parseInt(d[2]));
                    } else {
                        log.warn("getSavedTable not create:" + tablename + " d:" + d.length);
                    }
                } else if (e.toString().contains("relation \"netflowrt_")) {
                    String[] d = tablename.split("_");
                    if (d.length == 6) {
                        log.debug("getSavedTable create:" + tablename);
                        ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0,
                                Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip,
                                Integer.parseInt(d[2]));
                    } else {
                        log.warn("getSavedTable not create:" + tablename + " d:" + d.length);
                    }
                } else {
                    log.warn(e, e.fillInStackTrace());

                    log.warn(pos + "Exception saving at i:" + count + " table " + tablename);
                    log.warn("pos+Exception saving at i:" + count + " table " + tablename + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                }

            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
            try {
                // Ends a Postgres copy still open after the error so the connection can be reused.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    pos = 16;
                    saveNamedTablecpin.endCopy();
                }
                // Vertica runs with autocommit off, so the partial transaction is rolled back and
                // the byte buffer cleared.
                if (!ROS.isPostgres) {
                    byteArrayOutputStream.reset();
                    this.verticaConnection.rollback();
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
        } finally {
            try {
                // start is reused to hold elapsed milliseconds; for example, a start of 5000 read
                // again at 5120 stores 120, which is added to totalsavetime.
                start = System.currentTimeMillis() - start;
                vec.saves++;
                vec.totalsavetime += start;
                // maxattime records the wall-clock time at which the longest save so far finished.
                if (start > vec.maxsavetime) {
                    vec.maxsavetime = start;
                    vec.maxattime = System.currentTimeMillis();
                }
                // toggles is kept from growing by being reset to 0 once it passes 100.
                if (vec.toggles > 100) {
                    vec.toggles = 0;
                }
                // lastSaved is the start time plus the last successful duration; for example, a
                // start of 1000 with a diff of 40 gives 1040.
                vec.lastSaved = saveNamedTablestart + saveNamedTablediff;
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
            try {
                // Whatever path was taken, no Postgres copy is left open when the method returns.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    saveNamedTablecpin.endCopy();
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }

        }
        // Total time for the call, including error handling, is stored only in this field.
        saveNamedTablecountdiff = System.currentTimeMillis() - saveNamedTablestart;

        return (saveNamedTablecount);
    }
    PGConnection pgConnection;
    VerticaConnection verticaConnection;
    long start;
    int count;

    /**
     * Reused across calls and reset after each Vertica commit or rollback.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * tc counts the buffers written in the current Postgres copy and is zeroed before each copy.
     */
    int tc=0,tcnulls =0;
}
