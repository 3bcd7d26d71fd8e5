/*
 * Mirrors one EC2 instance as JSON details and tags and links it to a device of customer 0 keyed
 * by its primary IP. The constructor reuses a primary IP the manager already holds for the id.
 * Otherwise update picks one from the network interfaces, registers the id against it and fetches
 * the device. When a device is known, update adds each network interface to it along with device
 * attributes and tags, and takes the device name from the Name tag.
 */
package ros.cloud.aws;

import java.math.BigInteger;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDevice;
import ros.CInterface;
import ros.CROSUtils;
import ros.cloud.CCloudConnections;
import ros.cloud.CCloudInstance;

import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.Tag;

public class AWSCEC2Instance extends CCloudInstance {


    private static final Logger log = Logger.getLogger(AWSCEC2Instance.class.getSimpleName());

    public String region;
    /**
     * Keys are overwritten on each update, and Interfaces is replaced with a fresh array.
     */
    public JSONObject details = new JSONObject();

    public JSONObject getTags() {
        return tags;
    }

    /**
     * Tags only accumulate, so a key later removed from the instance stays here.
     */
    public JSONObject tags = new JSONObject();
    /**
     * Stays null until a primary IP is resolved and the customer lookup returns a device.
     */
    public CDevice device;

    @Override
    public String toString() {
        return details.toString();
    }

    public void update(Instance instance, String region) {
        log.debug("Update " + instance + " " + this);
        details.put("ImageId", instance.imageId());
        details.put("Architecture", instance.architecture());
        details.put("InstanceType", instance.instanceType());
        details.put("InstanceId", instance.instanceId());
        details.put("State", instance.state().name());
        details.put("MonitoringState", instance.monitoring().state().name());
        details.put("Region", region);
        for (Tag t : instance.tags()) {
            tags.put(t.key(), t.value());
        }
        JSONArray jsa = new JSONArray();
        List<InstanceNetworkInterface> l = instance.networkInterfaces();
        String newprimary = null;
        // Among the interfaces, the private IP whose String hashCode is lowest wins, and on a tie
        // the earlier one is kept. If there are no interfaces, nothing is chosen and no device is
        // attached.
        if (primaryIP == null) {
            for (InstanceNetworkInterface i : l) {
                if (newprimary == null || newprimary.hashCode() > i.privateIpAddress().hashCode())
                    newprimary = i.privateIpAddress();
            }
        }
        // After primaryIP is set it is never reassigned, so this registration runs at most once
        // per object and is skipped if the constructor already restored the IP.
        if (primaryIP == null && newprimary != null) {
            primaryIP = newprimary;
            device = connection.manager.ros_2.getCustomer(0).getDevice(CROSUtils.inet_atob(primaryIP), 5);
            log.debug("Adding new device update:" + device);
            connection.manager.addInstanceToIP(id, CROSUtils.inet_atob(primaryIP));
            details.put("PrimaryIP", primaryIP);
        }
        // Without a device, the Interfaces array stays empty and no attributes are written.
        if (device != null) {
            for (InstanceNetworkInterface i : l) {
                // Each entry maps an interface id to a one-element array holding its private IP.
                jsa.put(new JSONObject().put(i.networkInterfaceId(), new JSONArray().put(i.privateIpAddress())));
                if (device != null) {
                    // Each interface is attached under its own private IP with an all-ones mask, at
                    // an index taken from the hashCode of its interface id.
                    CInterface interf = device.addInterfaceIPFromSNMP(CROSUtils.inet_atob(i.privateIpAddress()),
                            CROSUtils.inet_atob("255.255.255.255"), i.networkInterfaceId().hashCode());
                    interf.setIfName(i.networkInterfaceId(), true);
                    interf.setIfAlias(i.privateDnsName(), true);
                    interf.setIfDescr(i.description(), true);
                    log.debug("Adding new device update interface:" + device + " " + interf);
                }
            }
            // Attributes are keyed by the primary IP string and are re-added on every update.
            CCustomerData cd = connection.manager.ros_2.getCustomer(0);
            cd.addDeviceAttribute(primaryIP, "VM Type", "AWS");
            cd.addDeviceAttribute(primaryIP, "Instance ID", id);
            cd.addDeviceAttribute(primaryIP, "Image ID", instance.imageId());
            cd.addDeviceAttribute(primaryIP, "Architecture", instance.architecture().name());
            cd.addDeviceAttribute(primaryIP, "Instance Type", instance.instanceType().name());
            cd.addDeviceAttribute(primaryIP, "State", instance.state().toString());
            cd.addDeviceAttribute(primaryIP, "Monitoring State", instance.monitoring().state().name());
            for (Tag t : instance.tags()) {
                cd.addDeviceAttribute(primaryIP, "AWS Tag:" + t.key(), t.value());
                // A Name tag also renames the device.
                if (t.key().equals("Name")) {
                    device.setName(t.value());
                }
            }
        }
        details.put("Interfaces", jsa);
    }

    public JSONObject getDetails() {
        return details;
    }

    /**
     * When the manager returns a primary IP for this id, the IP and device are restored here, so
     * update skips choosing a new one.
     */
    public AWSCEC2Instance(String id, String region, CCloudConnections connection) {

        super(id, connection);
        this.region = region;
        this.connection = connection;
        // Check if we know this instance
        BigInteger b = connection.manager.getPrimaryIP(id);
        if (b != null) {
            this.primaryIP = CROSUtils.inet_btoa(connection.manager.getPrimaryIP(id));
            this.device =
                    connection.manager.ros_2.getCustomer(0).getDevice(b, 5);
            log.warn("Adding new device AWSCEC2Instance:" + device + " " + connection.getName());
        }
    }

    public String getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Throws ClassCastException if the connection is not a CAWSConnections.
     */
    public CAWSConnections getConnection() {
        return (CAWSConnections) connection;
    }
}
