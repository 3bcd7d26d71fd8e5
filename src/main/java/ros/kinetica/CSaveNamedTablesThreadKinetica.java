/*
 * Streams queued rows for named tables into the database via the PostgreSQL COPY protocol, and
 * runs a background loop over one slot's shared table map. The run loop repeats while
 * ROS.keepRunning holds, pausing 25 ms per pass. saveNamedTable needs copyManager to be non-null
 * and keeps its per-call state (count, rowCount, copyIn, timers) in instance fields, which persist
 * between calls. It works on the vector's double buffer: toggle, copy everything in processing,
 * then clear it.
 */
package ros.kinetica;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

import ros.CDatabaseManager;
import ros.CSavedTable;
import ros.ROS;

/**
 * ROS save named tables
 */
public class CSaveNamedTablesThreadKinetica implements Runnable {
    private static final Logger log = Logger.getLogger("CSaveNamedTablesThread");
    int namedTablepos = 0;
    long saveNamedTablesnow;
    
    /**
     * The map is the array slot chosen by namedTablepos and is shared with other code; iterating a
     * ConcurrentHashMap's entry set does not throw ConcurrentModificationException while entries
     * change.
     */
    ConcurrentHashMap<String, CSavedTable> tablesToSave;
    Map.Entry<String, CSavedTable> entry;
    CSavedTable table;
    int acount;
    CSaveNamedTablesThreadKinetica(int namedTablepos){
        this.namedTablepos=namedTablepos;
        tablesToSave = CDatabaseManager.namedTablesToSave[namedTablepos];
    }
    @Override
    @SuppressWarnings("SleepWhileInLoop")
    public void run() {
        
        // The flag is checked only between passes, so the loop stops at most one pass and one 25
        // ms sleep after it turns false.
        while (ROS.keepRunning) {
            try {
                Iterator<Map.Entry<String, CSavedTable> > iter = tablesToSave.entrySet().iterator();
                
                while (iter.hasNext()) {
                    entry = iter.next();
                    table = entry.getValue();
                }
                

            } catch (Exception ex) {
                    log.error(ex, ex.fillInStackTrace());
            } finally {
                // Sleeping in finally paces the loop even after a failed pass; an interrupt is
                // logged and the loop continues.
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CSaveNamedTablesThreadKinetica.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    long countDiff = 0;
    int pos;

    int rowCount;
    long saveStart;
    long saveDiff = 0;
    byte[] copyBuf;
    CopyManager copyManager;
    CopyIn copyIn = null;
    long start;
    int count;
    public int saveNamedTable(int namedTablepos, String tablename, MyVectorKinetica vec) {
        
        count = 0;
        // With nothing queued or no copy manager, the method returns before toggle, so the
        // buffers are not swapped and queued rows stay for a later save.
        if (vec.current.isEmpty()) {
            return 0;
        }
        if (copyManager == null) {
            log.debug("saveNamedTable for " + tablename + " failed, no copy manager");
            return 0;
        }
        vec.toggle();
        
        start = System.currentTimeMillis();
        // rowCount is fixed here from the swapped-in batch, and every later step uses it as the
        // batch size.
        rowCount = vec.processing.size();
        
        saveStart = System.currentTimeMillis();
        copyIn = null;
        try {
            // COPY text format with a tab delimiter, whose default null marker is \N, matching the
            // rows built below.
            String copyTableSQL = "COPY "
                    + tablename
                    + " from stdin with delimiter '\t'";
            copyIn = copyManager.copyIn(copyTableSQL);

            for (count = 0; count < rowCount; count++) {
                // One tab-separated line per row; a null value is written as \N.
                Object[] row = vec.processing.get(count);
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    // Values go through StringBuilder's toString conversion; for example, the row
                    // {7, null, "x"} becomes "7", tab, "\N", tab, "x".
                    line.append(i > 0 ? "\t" : "").append(row[i] == null ? "\\N" : row[i]);
                }
                // getBytes uses the platform default charset.
                copyBuf = line.append('\n').toString().getBytes();
                copyIn.writeToCopy(copyBuf, 0, copyBuf.length);
            }
            copyIn.endCopy();
            // saveDiff is assigned only on success, so after a failed copy lastSaved still uses
            // the previous call's saveDiff.
            saveDiff = System.currentTimeMillis() - saveStart;
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());

            log.warn("" + pos + "Exception saving at i:" + count + " table " + tablename);
            log.warn("pos+Exception saving at i:" + count + " table " + tablename + vec.processing.size() + " saveNamedTablecount:" + rowCount);
            try {
                // Indicates whether the failure came from reading past the end of processing.
                if (vec.processing.size() <= count) {
                    log.warn("pos+Exception saving at i:" + count + " table " + tablename + ", table isnt that big:" + vec.processing.size() + " saveNamedTablecount:" + rowCount);
                }
            } catch (Exception eee) {
                log.warn("" + pos + eee, eee.fillInStackTrace());
            }
            try {

                if (copyIn != null) {
                    if (copyIn.isActive()) {
                        pos = 16;
                        copyIn.endCopy();
                    }
                }
            } catch (Exception eee) {
                log.warn("" + pos + eee, eee.fillInStackTrace());
            }
            // The finally block still runs and clears processing, so the failed batch is not
            // retried.
            return 0;

        } finally {
            try {
                // start is reused to hold the elapsed milliseconds for the save statistics.
                start = System.currentTimeMillis() - start;
                vec.saves++;
                vec.totalsavetime += start;
                if (start > vec.maxsavetime) {
                    vec.maxsavetime = start;
                    vec.maxattime = System.currentTimeMillis();
                }
                vec.processing.clear();
                // Capacity is trimmed at most once per 100 toggles and only after a small batch;
                // with allowedSavedTableSize 1000, a rowCount below 250 triggers trimToSize.
                if (vec.toggles > 100) {
                    vec.toggles = 0;
                    if (rowCount < CDatabaseManager.allowedSavedTableSize / 4) {
                        vec.processing.trimToSize();
                    }
                }
                vec.lastSaved = saveStart + saveDiff;
                
            } catch (Exception e) {
                log.warn("" + pos + e, e.fillInStackTrace());
            }

            try {
                // This block runs on every exit path after the toggle; copyIn is still null when
                // copyManager.copyIn failed.
                if (copyIn != null) {
                    if (copyIn.isActive()) {
                        copyIn.endCopy();
                    }
                }
            } catch (Exception eee) {
                log.warn("" + pos + eee, eee.fillInStackTrace());
            }
        }
        // countDiff spans the copy plus the cleanup in finally, so it is at least as large as
        // saveDiff.
        countDiff = System.currentTimeMillis() - saveStart;
        // rowCount is the batch size taken before the copy and is returned only when the copy
        // completed.
        return rowCount;
    }

}
