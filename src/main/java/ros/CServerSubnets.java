/*
 * Holds a customer's server subnet (an address and mask) together with the ports watched on it,
 * and stores both in the serversubnets and serversubnetport tables through cd.ros.databaseManager.
 * The constructor computes the masked network address and loads the stored ports. match accepts an
 * address only when its port is listed and the masked address equals that network. addPort writes
 * rows unless it is loading and always updates the list. removePort also tells every device of the
 * customer to drop the subnet and port pair.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CServerSubnets {

    private static Logger log = Logger.getLogger("CServerSubnets");
    public long id;
    BigInteger subnetaddress;
    BigInteger subnetmask;
    ArrayList<Integer> ports = new ArrayList<>();
    CCustomerData cd;
    BigInteger matchingAddress;

    public CServerSubnets(CCustomerData cd, long id, BigInteger subnetaddress, BigInteger subnetmask) {
        this.cd = cd;
        this.id = id;
        this.subnetaddress = subnetaddress;
        this.subnetmask = subnetmask;
        matchingAddress = subnetaddress.and(subnetmask);
        loadPorts();
    }

    public long getId() {
        return id;
    }

    public BigInteger getSubnetaddress() {
        return subnetaddress;
    }

    public BigInteger getSubnetmask() {
        return subnetmask;
    }

    public String getSubnetaddressH() {
        return CROSUtils.inet_btoa(subnetaddress);
    }

    public String getSubnetmaskH() {
        return CROSUtils.inet_btoa(subnetmask);
    }

    public ArrayList<Integer> getPorts() {
        return ports;
    }

    boolean check(BigInteger subnetaddress, BigInteger subnetmask) {
        return (this.subnetaddress.equals(subnetaddress) && this.subnetmask.equals(subnetmask));
    }

    @Override
    public String toString() {
        return id + " " + CROSUtils.inet_btoa(subnetaddress) + " " + CROSUtils.inet_btoa(subnetmask);
    }

    void addServerPort(int i) {
        // The int is boxed to Integer, so contains compares values and keeps the list free of
        // duplicates.
        if (!ports.contains(i)) {
            ports.add(i);
        }

    }

    void save() {
        // The ids and BigInteger values are written into the SQL as decimal numbers.
        cd.ros.databaseManager.executePrepared("insert into serversubnets (customerid,id,subnetaddress,subnetmask) values (" + cd.customerid + "," + id + "," + subnetaddress + "," + subnetmask + ")");
    }

    void remove() {
        // Both the subnet row and its port rows are deleted; the in-memory ports list is left
        // unchanged.
        cd.ros.databaseManager.executePrepared("delete from serversubnets where customerid=" + cd.customerid + " and id=" + id);
        cd.ros.databaseManager.executePrepared("delete from serversubnetport where  customerid=" + cd.customerid + " and serversubnetid=" + id);
    }

    void addPort(boolean loading, String port, String description) {
        String[] portlist;
        // Accepts a comma list such as "53, 80", which yields "53" and " 80", trimmed below.
        if (port.contains(",")) {
            portlist = port.split(",");
        } else {
            portlist = new String[]{port};
        }
        for (String p : portlist) {
            p = p.trim();
            try {
                // loading is true when reading rows back from the database, so they are not
                // inserted a second time.
                if (!loading) {
                    cd.ros.databaseManager.executePrepared("insert into serversubnetport (customerid,serversubnetid,port,description) values (?,?,?,?)", new Object[]{cd.customerid, id, p, description.trim()});
                }
                // The insert runs before the parse, so a non-numeric port is stored in the table
                // but only logged here, not added to the list.
                addServerPort(Integer.parseInt(p));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

    }

    private void loadPorts() {
        Vector v = cd.ros.databaseManager.getVectorFromDBKW2("select port,description from serversubnetport where customerid=" + cd.customerid + "  and serversubnetid=" + id);
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            try {
                addPort(true, ((String) o[0]).trim(), ((String) o[1]).trim());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        if ((CROSUtils.inet_btoa(subnetaddress).equals("8.8.8.0") || CROSUtils.inet_btoa(subnetaddress).equals("8.8.4.0")) && v.isEmpty()) {
            addPort(false, "53", "Google DNS Service");
            addPort(false, "80", "Google HTTP Service");
            addPort(false, "443", "Google HTTPS Service");
        }

    }

    boolean match(BigInteger add, int port) {
        return ports.contains(port) && add.and(subnetmask).equals(matchingAddress);
    }

    void removePort(String port) {

        cd.ros.databaseManager.executePrepared("delete from serversubnetport where customerid=? and serversubnetid=? and port = ?;", new Object[]{cd.customerid, id, port.trim()});
        // remove gets the index from indexOf, so the port must be in the list; otherwise indexOf
        // yields -1 and remove throws after the row has been deleted.
        ports.remove(ports.indexOf(Integer.parseInt(port.trim())));
        cd.devices.values().forEach(dev -> dev.removeMonitoredServer(this, Integer.parseInt(port.trim())));

    }
}
