/*
 * Contract for a Runnable service that also sets up its own cleaning task.
 */
package ros.common.interfaces;

public interface CleanableService extends Runnable {
    public void initCleaningTask();
}
