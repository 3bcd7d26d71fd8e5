/*
 * Collects the lines one event script writes and serves them as JSON. append and toJSON are
 * synchronized, so a reader sees whole lines while the script is still writing, and both update
 * lastused, which marks the latest write or read.
 */
package ros;

import org.json.JSONObject;

/**
 * The output one event script run leaves behind, read back by the scriptoutput request.
 */
public class CEventOutput {

    String uuid;
    StringBuilder output = new StringBuilder();
    long created = System.currentTimeMillis();
    public long lastused = created;
    public boolean ended = false;

    public CEventOutput(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Called by the script through its "output" binding; each call adds one line.
     */
    public synchronized void append(String s) {
        output.append(s).append('\n');
        lastused = System.currentTimeMillis();
    }

    public synchronized JSONObject toJSON() {
        lastused = System.currentTimeMillis();
        return new JSONObject().put("UUID", uuid).put("created", created).put("ended", ended).put("output", output.toString());
    }
}
