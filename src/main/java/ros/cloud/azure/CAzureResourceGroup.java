/*
 * Holds a resource group name, which toString returns unchanged, for display and lookup.
 */
package ros.cloud.azure;

public class CAzureResourceGroup {
    public String getName() {
        return name;
    }
    String name = "";

    @Override
    public String toString() {
        return name;
    }

    public CAzureResourceGroup(String name) {
        this.name = name;
    }


}
