/*
 * Holds one whitelist row; match tests an address against it, and save replaces the row stored for
 * the same address.
 */
package ros;

import java.math.BigInteger;

/**
 * One whitelisted network (address and mask); a flow to or from it raises no blacklist event.
 */
public class CWhiteList {

    public BigInteger address;
    public BigInteger mask;
    public String username;
    public String reason;
    public long entered;

    public CWhiteList(BigInteger address, BigInteger mask, String username, String reason, long entered) {
        this.address = address;
        this.mask = mask;
        this.username = username;
        this.reason = reason;
        this.entered = entered;
    }

    /**
     * True when ip lies in this network. A zero mask matches the address exactly, as addWhiteList stores it
     * unmasked then. Entries are not bound to a device, so any device matches.
     */
    public boolean match(CDevice device, BigInteger ip) {
        if (ip == null) {
            return false;
        }
        if (mask.signum() == 0) {
            return ip.equals(address);
        }
        return ip.and(mask).equals(address);
    }

    public void save(ROS ros) {
        // Delete then insert keeps one row per address, replacing its mask, user and reason.
        ros.databaseManager.executePrepared("delete from whitelist where address=?", new Object[]{address});
        ros.databaseManager.executePrepared("insert into whitelist (address,mask,username,reason,entered) values (?,?,?,?,?)", new Object[]{address, mask, username, reason, entered});
    }
}
