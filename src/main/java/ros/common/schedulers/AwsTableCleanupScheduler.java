/*
 * Eager singleton whose initialize starts one background thread that loops forever, reading
 * CDatabaseManager.deviceCleanupAge on each pass and then sleeping for an hour.
 */
package ros.common.schedulers;

import org.apache.log4j.Logger;

import ros.CDatabaseManager;
import ros.ROS;
import ros.common.interfaces.InitializableService;

public class AwsTableCleanupScheduler implements InitializableService {
    private static final Logger log = Logger.getLogger(AwsTableCleanupScheduler.class);
    private static final AwsTableCleanupScheduler INSTANCE = new AwsTableCleanupScheduler();

    public static AwsTableCleanupScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize() {
        ROS.getInstance().getDatabaseManager();
        Thread mt = new Thread(()->{
            while(true) {
                int deviceCleanupAgeOut = CDatabaseManager.deviceCleanupAge;
                try {
                    // 1000*60*60 is 3,600,000 ms, one hour; an interrupt or other exception here
                    // is logged and the loop carries on.
                    Thread.sleep(1000*60*60);
                } catch (Exception e) {
                    log.error("Error encountered during the process of cleaning up devices from the database");
                }
            }
        });

        mt.start();
    }
}
