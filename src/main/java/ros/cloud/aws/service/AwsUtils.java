/*
 * Keeps the last 100 AWS bucket statistics in a circular FIFO queue and a fixed list of AWS
 * regions whose label and value are both the region id. addAwsBucketStatistic appends, and once
 * the queue is full the oldest entry is dropped; getAwsBucketStatistics returns a copy in arrival
 * order. A static block sorts the region list by label when the class loads and derives
 * regionLabels from it.
 */
package ros.cloud.aws.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.log4j.Logger;

import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.GfAwsRegion;

import software.amazon.awssdk.regions.Region;

public class AwsUtils {

    private static final Logger log = Logger.getLogger(AwsUtils.class);


    public static void addAwsBucketStatistic(final AwsBucketStatistic bcktStat) {
        // When the queue already holds statisticsSize() entries, the oldest one is evicted to make
        // room.
        AwsUtils.lastNStatistics.add(bcktStat);
    }

    public static int statisticsSize() {
        // Read once, when the queue is built, to set its capacity.
        return 100;
    }


    // persisting last N aws bucket statistics
    private static Queue<AwsBucketStatistic> lastNStatistics = new CircularFifoQueue<>(statisticsSize());


    /**
     * Arrays.asList gives a fixed-size list: it can be sorted in place below, but adding or
     * removing regions throws.
     */
    public static final List<GfAwsRegion> gfAwsRegions = Arrays.asList(
            new GfAwsRegion(Region.AF_SOUTH_1.id(), Region.AF_SOUTH_1.id()),
            new GfAwsRegion(Region.EU_SOUTH_1.id(), Region.EU_SOUTH_1.id()),
            new GfAwsRegion(Region.US_GOV_EAST_1.id(), Region.US_GOV_EAST_1.id()),
            new GfAwsRegion(Region.CA_CENTRAL_1.id(), Region.CA_CENTRAL_1.id()),
            new GfAwsRegion(Region.EU_CENTRAL_1.id(), Region.EU_CENTRAL_1.id()),
            new GfAwsRegion(Region.US_ISO_WEST_1.id(), Region.US_ISO_WEST_1.id()),
            new GfAwsRegion(Region.US_WEST_1.id(), Region.US_WEST_1.id()),
            new GfAwsRegion(Region.US_WEST_2.id(), Region.US_WEST_2.id()),
            new GfAwsRegion(Region.AP_SOUTH_1.id(), Region.AP_SOUTH_1.id()),
            new GfAwsRegion(Region.EU_NORTH_1.id(), Region.EU_NORTH_1.id()),
            new GfAwsRegion(Region.EU_WEST_1.id(), Region.EU_WEST_1.id()),
            new GfAwsRegion(Region.EU_WEST_2.id(), Region.EU_WEST_2.id()),
            new GfAwsRegion(Region.EU_WEST_3.id(), Region.EU_WEST_3.id()),
            new GfAwsRegion(Region.AP_NORTHEAST_1.id(), Region.AP_NORTHEAST_1.id()),
            new GfAwsRegion(Region.AP_NORTHEAST_2.id(), Region.AP_NORTHEAST_2.id()),
            new GfAwsRegion(Region.AP_NORTHEAST_3.id(), Region.AP_NORTHEAST_3.id()),
            new GfAwsRegion(Region.ME_SOUTH_1.id(), Region.ME_SOUTH_1.id()),
            new GfAwsRegion(Region.SA_EAST_1.id(), Region.SA_EAST_1.id()),
            new GfAwsRegion(Region.AP_EAST_1.id(), Region.AP_EAST_1.id()),
            new GfAwsRegion(Region.CN_NORTH_1.id(), Region.CN_NORTH_1.id()),
            new GfAwsRegion(Region.US_GOV_WEST_1.id(), Region.US_GOV_WEST_1.id()),
            new GfAwsRegion(Region.AP_SOUTHEAST_1.id(), Region.AP_SOUTHEAST_1.id()),
            new GfAwsRegion(Region.AP_SOUTHEAST_2.id(), Region.AP_SOUTHEAST_2.id()),
            new GfAwsRegion(Region.AP_SOUTHEAST_3.id(), Region.AP_SOUTHEAST_3.id()),
            new GfAwsRegion(Region.US_ISO_EAST_1.id(), Region.US_ISO_EAST_1.id()),
            new GfAwsRegion(Region.US_EAST_1.id(), Region.US_EAST_1.id()),
            new GfAwsRegion(Region.US_EAST_2.id(), Region.US_EAST_2.id()),
            new GfAwsRegion(Region.CN_NORTHWEST_1.id(), Region.CN_NORTHWEST_1.id()),
            new GfAwsRegion(Region.US_ISOB_EAST_1.id(), Region.US_ISOB_EAST_1.id()),
            new GfAwsRegion(Region.AWS_GLOBAL.id(), Region.AWS_GLOBAL.id()),
            new GfAwsRegion(Region.AWS_CN_GLOBAL.id(), Region.AWS_CN_GLOBAL.id()),
            new GfAwsRegion(Region.AWS_US_GOV_GLOBAL.id(), Region.AWS_US_GOV_GLOBAL.id()),
            new GfAwsRegion(Region.AWS_ISO_GLOBAL.id(), Region.AWS_ISO_GLOBAL.id()),
            new GfAwsRegion(Region.AWS_ISO_B_GLOBAL.id(), Region.AWS_ISO_B_GLOBAL.id())
    );

    public static final List<String> regionLabels;

    static {
        // Label and value are the same id, so sorting by label also orders regionLabels, which
        // holds the values, alphabetically by id.
        gfAwsRegions.sort(Comparator.comparing(GfAwsRegion::getLabel));
        regionLabels = gfAwsRegions.stream().map(it -> it.getValue()).collect(Collectors.toList());
    }

    public static List<AwsBucketStatistic> getAwsBucketStatistics() {
        // The copy runs oldest to newest, and later additions do not change it.
        return new ArrayList<>(AwsUtils.lastNStatistics);
    }

    public static List<GfAwsRegion> getGfAwsRegions() {
        // Returns the shared sorted list itself, not a copy.
        return AwsUtils.gfAwsRegions;
    }
}
