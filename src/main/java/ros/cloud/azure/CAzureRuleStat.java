/*
 * Tallies flows for one named rule: each update counts a flow once by direction (incoming into
 * flowCountDS, otherwise flowCountSD) and once by verdict, so both pairs sum to the number of
 * updates.
 */
package ros.cloud.azure;

public class CAzureRuleStat {
    String name;

    public long getFlowCountSD() {
        return flowCountSD;
    }

    public long flowCountSD = 0;

    public long getFlowCountDS() {
        return flowCountDS;
    }

    public long flowCountDS = 0;
    long allowed;
    long denied;

    /**
     * Counts the creating flow, so every instance starts with one flow.
     */
    public CAzureRuleStat(String name, boolean incoming, boolean allowed) {
        this.name = name;
        update(incoming, allowed);

    }

    public String getName() {
        return name;
    }

    public long getAllowed() {
        return allowed;
    }

    public long getDenied() {
        return denied;
    }

    public void update(boolean incoming, boolean allowed) {
        if (incoming) {
            flowCountDS++;
        } else {
            flowCountSD++;
        }
        if (allowed) {
            this.allowed++;
        } else {
            denied++;
        }
    }
}
