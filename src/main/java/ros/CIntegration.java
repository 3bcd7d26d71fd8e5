/*
 * Holds one integration row in memory. The constructor fixes the id and fills the other fields
 * through update, and save writes all fields back to the integrations row with that id.
 */
package ros;

/**
 * One integration (table integrations): an input form whose values run an event script or open a web page.
 */
public class CIntegration {

    public int id;
    public String name;
    public String type;
    /**
     * "Event Script" or "Web Page".
     */
    public String target;
    /**
     * The script id or the page URL.
     */
    public String torun;
    /**
     * JSON text of the input fields.
     */
    public String inputs;

    public CIntegration(int id, String name, String type, String target, String torun, String inputs) {
        this.id = id;
        update(name, type, target, torun, inputs);
    }

    public void update(String name, String type, String target, String torun, String inputs) {
        this.name = name;
        this.type = type;
        this.target = target;
        this.torun = torun;
        this.inputs = inputs;
    }

    // the scripts page lists the integrations as text
    @Override
    public String toString() {
        return name + " (" + type + ", " + target + ": " + torun + ") " + inputs;
    }

    public void save(CDatabaseManager databaseManager) {
        // This only updates an existing row; if no row has this id, nothing is stored. The inputs
        // field goes to the inputfields column.
        databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[]{name, type, target, torun, inputs, id});
    }
}
