package ros.gigacontext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ros.servers.CFlowRecord;

/**
 * Splits flow records that span minute boundaries into per-minute segments.
 * <p>
 * Each segment gets proportional bytes/packets based on its overlap duration.
 * If a flow falls entirely within one minute bucket, the record is returned as-is
 * (no clone overhead). The last segment gets the exact remainder to avoid
 * rounding errors.
 */
public class CGigaContextFlowSplitter {

    /**
     * Segment boundaries are aligned to multiples of this value on the epoch-ms axis, so minutes
     * are UTC minutes.
     */
    private static final long MINUTE_MILLIS = 60_000L;

    private CGigaContextFlowSplitter() {
        // utility class
    }

    /**
     * Split a flow record into per-minute segments.
     *
     * @param record the original flow record
     * @return list of segments (1 for sub-minute flows, N for multi-minute)
     */
    public static List<CFlowRecord> split(CFlowRecord record) {
        long startMs = record.starttime;
        // A non-positive start time means there is no position on the time axis, so the record
        // passes through unchanged.
        if (startMs <= 0) {
            return Collections.singletonList(record);
        }

        // Use duration if endtime is not set
        long durationMs = record.duration;
        // A set endtime takes precedence over starttime + duration; duration is still checked
        // below even when endtime is set.
        long endMs = (record.endtime > 0) ? record.endtime : startMs + durationMs;

        // Both checks must pass. A positive endtime with zero duration still yields a single
        // unsplit segment.
        if (durationMs <= 0 || endMs <= startMs) {
            // Zero-duration or inverted flow: single segment
            return Collections.singletonList(record);
        }

        // Floor to the minute, e.g. 125_000 ms becomes 120_000 ms.
        long startMinute = (startMs / MINUTE_MILLIS) * MINUTE_MILLIS;
        long endMinute = (endMs / MINUTE_MILLIS) * MINUTE_MILLIS;

        // Flow fits entirely in one minute — no clone needed
        if (startMinute == endMinute) {
            // The unsplit paths return the caller's own instance in an immutable list. Mutating
            // the result mutates the input, and adding to the list throws.
            return Collections.singletonList(record);
        }

        // Total duration for proportional allocation
        long totalDuration = endMs - startMs;
        long totalBytes = record.bytes;
        long totalPackets = record.packets;
        long totalBytesReverse = record.bytes_reverse;
        long totalPacketsReverse = record.packets_reverse;

        // Only this path clones. The input record is never modified here, and the returned list is
        // mutable.
        List<CFlowRecord> segments = new ArrayList<>();
        long allocBytes = 0;
        long allocPackets = 0;
        long allocBytesRev = 0;
        long allocPacketsRev = 0;
        long allocDuration = 0;

        long minute = startMinute;
        // Inclusive of endMinute, so the partial final minute is visited.
        while (minute <= endMinute) {
            // Segment boundaries within this minute
            long segStart = Math.max(startMs, minute);
            long segEnd = Math.min(endMs, minute + MINUTE_MILLIS);
            long segDuration = segEnd - segStart;

            // This is hit when endMs lies exactly on a minute boundary: in the endMinute pass
            // segStart and segEnd are both endMs.
            if (segDuration <= 0) {
                minute += MINUTE_MILLIS;
                continue;
            }

            // This is true only in the pass whose segment reaches endMs.
            boolean isLast = segEnd >= endMs;

            // Each segment copies every other field of the original record; only time and counters
            // are overwritten below.
            CFlowRecord segment = record.getClone();
            segment.starttime = segStart;
            segment.endtime = segEnd;
            segment.duration = segDuration;

            // Worked example: a flow from 30 s to 135 s (105 s total) carrying 1000 bytes. It
            // splits into 30 s, 60 s and 15 s segments. The first two get round(285.7) = 286 and
            // round(857.1) - 286 = 571 bytes, and the last gets 1000 - 857 = 143.
            if (isLast) {
                // Last segment: give remainder to avoid rounding loss
                segment.bytes = totalBytes - allocBytes;
                segment.packets = totalPackets - allocPackets;
                segment.bytes_reverse = totalBytesReverse - allocBytesRev;
                segment.packets_reverse = totalPacketsReverse - allocPacketsRev;
            } else {
                // The double arithmetic avoids long overflow in totalBytes * segDuration. The
                // cumulative share is rounded and the previously allocated amount subtracted,
                // and the remainder goes to the last segment.
                long cumDuration = allocDuration + segDuration;
                segment.bytes = Math.round((double) totalBytes * cumDuration / totalDuration) - allocBytes;
                segment.packets = Math.round((double) totalPackets * cumDuration / totalDuration) - allocPackets;
                segment.bytes_reverse = Math.round((double) totalBytesReverse * cumDuration / totalDuration) - allocBytesRev;
                segment.packets_reverse = Math.round((double) totalPacketsReverse * cumDuration / totalDuration) - allocPacketsRev;

                // Only the rounded (non-last) shares are accumulated; the last segment's value is
                // derived from these totals.
                allocBytes += segment.bytes;
                allocPackets += segment.packets;
                allocBytesRev += segment.bytes_reverse;
                allocPacketsRev += segment.packets_reverse;
            }

            allocDuration += segDuration;
            segments.add(segment);
            minute += MINUTE_MILLIS;
        }

        return segments;
    }
}
