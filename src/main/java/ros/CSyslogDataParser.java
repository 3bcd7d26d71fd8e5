/*
 * Polls a syslogdata folder under the resourceLocation argument and feeds every line of each file
 * found there into ROS.customerData.processSyslog, as if it came from 127.0.0.1. run loops while
 * ROS.keepRunning, and on non-reporting servers it calls read and adjusts its sleep to the result.
 * read claims each file by renaming it with a .flow_working suffix, streams its lines, then
 * deletes it.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;

import org.apache.log4j.Logger;

public class CSyslogDataParser   implements Runnable{

    String folderLocation;
    File theFolder;

    private static final Logger log = Logger.getLogger("CSyslogDataParser");
    ROS rosInstance;

    CSyslogDataParser(ROS ros) {
        rosInstance = ros;
        init();
    }

    @Override
    public void run() {
        log.warn("Starting");
        while (ROS.keepRunning) {
            try {

                if (!rosInstance.reportingOnlyServer) {
                    // Polls again after 100 ms when the last pass returned a nonzero count,
                    // otherwise after 2000 ms.
                    Thread.sleep(read() > 0 ? 100 : 2000);
                }else {
                    Thread.sleep(200);
                }



            } catch (InterruptedException ex) {
                log.warn(ex,ex.fillInStackTrace());
            }
        }
        log.warn("Stopping");

    }

    /**
     * Builds the folder path and creates the directory if absent. result reflects only whether
     * mkdir threw SecurityException, not the value mkdir returned.
     */
    private void init() {

        folderLocation = (String) rosInstance.runningargs.get("resourceLocation") + File.separator + "syslogdata" + File.separator;
        theFolder = new File(folderLocation);

        if (!theFolder.exists()) {

            log.warn("creating directory: " + theFolder.getName());
            boolean result = false;

            try {
                theFolder.mkdir();
                result = true;
            } catch (SecurityException se) {
                log.warn(se,se.fillInStackTrace());
            }
            if (result) {
                log.warn("DIR " + folderLocation + " created");
            }
        } else{
            log.warn("not creating existing directory: " + theFolder.getName());
        }

    }

    String[] files;
    File afile;
    int count=0;
    boolean success;
    long start;
    /**
     * Fixed loopback source address passed for every line.
     */
    BigInteger ip=CROSUtils.inet_atob("127.0.0.1");
    /**
     * count is reset for each file, so the return value is the line count of the last file in the
     * listing. When the folder cannot be listed it returns the count left from the previous call.
     */
    private int read(){
        files = theFolder.list();
        afile = null;
        if ((files == null)) {
            return count;
        }
        for (String file : files) {
            count = 0;
            success = false;
            // A .flow_working file left from an interrupted pass is deleted unprocessed. success
            // stays false, so the warning below is logged for it.
            if (file.endsWith(".flow_working")) {

                success = false;
                afile = new File(folderLocation + file);
                log.warn("Removing stale file:"+afile);
                afile.delete();
            }else {
                afile = new File(folderLocation + file);
               // The rename claims the file. If it fails, the file is skipped and retried on a
               // later pass.
               success = afile.renameTo(new File(theFolder, file + ".flow_working"));
            }

            if (!success) {
                log.warn("File couldn't be moved from sysloguploads:" + afile.getName() + " to:" + file);
            } else {

                start = System.currentTimeMillis();
                BufferedReader br;
                FileReader workingfile;
                String line;
                try {
                    workingfile = new FileReader(folderLocation + file + ".flow_working");
                    br = new BufferedReader(workingfile);
                    while ((line = br.readLine()) != null) {
                        line=line.trim();
                        ROS.customerData.processSyslog(0,start,ip, 1024, null, "127.0.0.1:"+line);
                        count++;

                    }
                    br.close();
                    workingfile.close();
                    // The working file is deleted only after every line is read. If reading
                    // throws, it stays behind and the next pass deletes it unprocessed.
                    new File(theFolder,file+".flow_working").delete();

                } catch (Exception e) {
                    log.warn(e,e.fillInStackTrace());
                }
                log.debug("File processed for " + file + " in " + (System.currentTimeMillis() - start) + " count:" + count);

            }
        }

        return count;
    }
}
