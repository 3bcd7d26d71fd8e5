/*
 * A parser worker: receiving threads call processSyslog, which puts each message on a bounded
 * queue of 10240 entries and counts it as dropped when the queue is full. run drains the queue
 * through defaultParserRules.match and passes each message that no rule matched to
 * syslogExceptionManager.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * Parser thread receiving syslog from queue and checking rules.
 */
public class CSyslogParsers implements Runnable {
    private static final Logger log = Logger.getLogger("CSyslogParsers");
    
    CSyslogParserDefaultRules defaultParserRules;
    CSyslogExceptionManager syslogExceptionManager;
    int id;

    CSyslogParsers(int id,CSyslogParserDefaultRules defaultParserRules, CSyslogExceptionManager syslogExceptionManager ) {
        this.defaultParserRules = defaultParserRules;
        this.syslogExceptionManager = syslogExceptionManager;
        this.id=id;
    }
    ArrayBlockingQueue< CSyslogData> queue = new ArrayBlockingQueue< CSyslogData>(10240);


    public int drops = 0;

    public void processSyslog(long time, BigInteger srcIP, int srcport, byte[] buffer, String string) {
        packets++;
        // offer never blocks, so a full queue drops the message instead of slowing the receiver.
        if (!queue.offer(new CSyslogData(time, srcIP, srcport, buffer, string))) {
            drops++;
            CCustomerData.syslogDropped++;
        } else {
            // Example: 5000 packets in 250 ms gives 1000*5000/250 = 20000 pps; packets also counts
            // dropped messages.
            if ((packets % modder) == 0) {
                pps =1000*modder / ((System.currentTimeMillis() - last));
                // Drops are added to totalDrops only at these checkpoints, so totalDrops lags
                // behind the live drops count.
                if (drops > 0) {
                    log.debug(""+modder+ " syslog processor:"+id+" packets:" + packets + " , drops:" + drops+" in:"+(System.currentTimeMillis() - last)+"ms "+pps + "pps ");
                    totalDrops += drops;
                    drops = 0;
                }
                last = System.currentTimeMillis();
            }
        }
    }
    int modder = 5000;
    long last = System.currentTimeMillis();
    long packets = 0;
    public long pps = 0;
    public long totalDrops = 0;


    public int getId() {
        return id;
    }       

    public ArrayBlockingQueue< CSyslogData> getQueue() {
        return queue;
    }

    public long getPps() {
        return pps;
    }

    public long getTotalDrops() {
        return totalDrops;
    }
    public boolean keepRunning=true;
    @Override
    public void run() {
        int s = 0;
        // Stops when either this worker's flag or the global ROS flag turns false.
        while (keepRunning && ROS.keepRunning) {
            while (!queue.isEmpty()) {
                CSyslogData td = queue.poll();

                if (!defaultParserRules.match(td.srcIP, td.string)) {
                    syslogExceptionManager.addException(td.time, td.srcIP, td.string);

                }
            }

            try {
                // Wait up to 10ms for new data
                for (s=0;s<10 && queue.isEmpty();s++) {
                
                Thread.sleep(1);
            }
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CSyslogParsers.class.getName()).log(Level.SEVERE, null, ex);
                
            }
        }
    }

}
