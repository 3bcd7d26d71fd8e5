/*
 * Pairs an export group name with whether it is ticked by default; the getters let the settings
 * page template read both.
 */
package ros;

/**
 * One settings group the settings export offers, and whether it is ticked by default.
 */
public class CExportItem {

    public String name;
    public boolean selected;

    public CExportItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    // the settings page reads these (Velocity does not read fields)
    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
