/*
 * Abstract base for one cloud provider connection, holding a provider type string and the manager
 * it belongs to. Subclasses supply testing per region, lifecycle steps, subnet and instance
 * population, and removal. Instances are exposed as a concurrent map keyed by string.
 */
package ros.cloud;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import ros.cloud.aws.AWSCEC2Instance;

import software.amazon.awssdk.services.ec2.Ec2Client;

public abstract class CCloudConnections {

    public String type;

    public abstract JSONObject test(String region);

    public CCloudConnectionManager manager;


    public abstract void doInit();

    public abstract void doProcess();

    public abstract ConcurrentHashMap<String, AWSCEC2Instance> getInstances();

    public abstract void populateSubnets(long timeMillis);

    public abstract void populateAllInstances();

    public abstract void populateInstancesByRegion(Ec2Client ec2, String r);

    public abstract String getName();

    public abstract void remove();
    /**
     * Only stores both arguments and performs no provider work.
     */
    public CCloudConnections(CCloudConnectionManager manager, String type) {
        this.type = type;
        this.manager = manager;
    }


}
