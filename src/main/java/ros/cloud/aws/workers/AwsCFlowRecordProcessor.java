/*
 * Buffers flow records in a shared concurrent queue and drains them on a background thread,
 * handing each record to the device it carries and, when the record has a bucket statistic, adding
 * its processing time and a count to it. Producers call addRecordForProcessing or reach the queue
 * directly through getRecordsToProcess. initialize starts the consumer thread, which loops while
 * ROS.keepRunning is true, and each call starts another such thread. Once the queue passes its
 * cap, new records are discarded and counted instead of queued. The single instance comes from
 * getInstance.
 */
package ros.cloud.aws.workers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;

import ros.ROS;
import ros.cloud.aws.bean.AwsRecordWrapper;
import ros.common.interfaces.InitializableService;

public class AwsCFlowRecordProcessor implements InitializableService{
    private static final AwsCFlowRecordProcessor INSTANCE = new AwsCFlowRecordProcessor();
    private final static Logger log = Logger.getLogger(AwsCFlowRecordProcessor.class);

    public Queue<AwsRecordWrapper> getRecordsToProcess() {
        return recordsToProcess;
    }

    private final Queue<AwsRecordWrapper> recordsToProcess = new ConcurrentLinkedDeque<>();

    private volatile boolean areDevicesChanging = Boolean.FALSE;

    long drops = 0;
    
    public final void addRecordForProcessing(AwsRecordWrapper record) {
        // Caps the backlog at 500000 queued records; a record arriving when the size is 500000 or
        // more is discarded, which keeps memory bounded when processing falls behind.
        if (recordsToProcess.size() < 500000) {
            recordsToProcess.offer(record);
        } else {
            // Warns only on every 10000th drop (drops 0, 10000, 20000, and so on), so a burst of
            // drops does not flood the log; the counter is never reset.
            if ((drops % 10000)==0) {
                log.warn("Dropping in addRecordForProcessing recordsToProcess.size:"+recordsToProcess.size()+" drops:"+drops);
            }
            drops = drops + 1;
        }
    }

    @Override
    public void initialize() {
        new Thread(() -> {
            long startProcTime = 0;
            long endProcTime = 0;
            boolean found = false;
            while (ROS.keepRunning) {
                try {
                    AwsRecordWrapper currentRecord = null;
                    // Drains everything currently queued before checking keepRunning again; a
                    // record whose processing throws is logged and the loop moves on to the next
                    // one.
                    while ( (currentRecord = recordsToProcess.poll()) != null) {
                        try {
                            found = true;
                            startProcTime = System.currentTimeMillis();
                            currentRecord.cFlowRecord.device.process(currentRecord.cFlowRecord);
                            if (currentRecord.bcktStat != null) {
                                // Elapsed wall-clock milliseconds for this one record are added to
                                // the bucket's running total.
                                currentRecord.bcktStat.flowProcessTime += (System.currentTimeMillis() - startProcTime);
                                currentRecord.bcktStat.totalRecordsProcessed += 1;
                            }
                        } catch (Exception e) {
                            log.error("Error encountered when processing record", e);
                            log.warn(e, e.fillInStackTrace());
                        }
                    }
                    // Sleeps one second only when the last pass found nothing, so a busy queue is
                    // polled without pause and an idle one about once per second.
                    if (!found) {
                        try {
                            Thread.sleep(1000);
                        } catch(Exception e){
                            log.error("Error encountered during wait time for device state change operation");
                        }
                    }
                    found = false;

                } catch (Exception e) {
                    log.error("Error encountered when attempting to process record", e);
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }).start();
    }

    public static AwsCFlowRecordProcessor getInstance() {
        return INSTANCE;
    }
}
