/*
 * Contract for a service that reports its sleep period as a long.
 */
package ros.common.interfaces;

public interface SchedulerService {
    public long getSleepPeriod();
}
