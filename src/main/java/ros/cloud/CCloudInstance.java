/*
 * Abstract base for a cloud instance, holding its id, owning connection and a primary IP that
 * starts null.
 */
package ros.cloud;

public abstract class CCloudInstance {
    public String primaryIP;
    public String id;

    public CCloudConnections connection;
    public String getPrimaryIP() {
        return primaryIP;
    }


    public CCloudInstance(String id, CCloudConnections connection) {

        this.id = id;
        this.connection = connection;
    }
}
