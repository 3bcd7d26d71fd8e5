package ros;

import java.util.HashMap;

/**
 * CnanoTimers is a helper class to track multiple CNanotimers
 *
 */
public class CNanoTimers {

    /**
     * store of all timers
     */
    HashMap<String, CNanoTime> timers = new HashMap<>();

    /**
     * start a timer
     *
     * @param name
     */
    public void start(String name) {
        // The first start for a name creates its timer, so no registration step is needed before
        // start or lap.
        CNanoTime t = timers.get(name);
        if (t == null) {
            t = new CNanoTime(name);
            timers.put(name, t);
        }
        t.start();
    }

    /**
     * store lap/stop time for a timer
     *
     * @param name
     */
    public void lap(String name) {
        CNanoTime t = timers.get(name);
        if (t == null) {
            t = new CNanoTime(name);
            timers.put(name, t);
        }
        t.lap();
    }

    /**
     * get timer details as string
     *
     * @param name
     * @return
     */
    public String toString(String name) {
        // Even asking for a timer's text registers it, so an unknown name afterwards shows up in
        // toString() as an empty timer.
        CNanoTime t = timers.get(name);
        if (t == null) {
            t = new CNanoTime(name);
            timers.put(name, t);
        }
        return t.toString();
    }

    /**
     * return timer details as string
     *
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so timers are not listed in the order they were started.
        for (CNanoTime t : timers.values()) {
            sb.append(t.toString() + "\n");
        }
        return sb.toString();
    }
}
