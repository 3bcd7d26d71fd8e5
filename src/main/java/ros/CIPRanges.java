/*
 * Keeps a named, ordered list of CIPRange entries and answers which entry holds a given address.
 * Entries are keyed by their exact start and end: add with attributes updates a matching entry in
 * place or appends a new one, and removeRange deletes by that pair. Lookups scan the list in order
 * and return the first hit, so where ranges overlap, the earliest added one wins.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class CIPRanges {

    public String name;
    public ArrayList<CIPRange> list;

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, so callers see and can change the stored entries.
     */
    public ArrayList<CIPRange> getList() {
        return list;
    }

    public CIPRanges(String name) {
        this.list = new ArrayList<CIPRange>();
        this.name = name;
    }

    public void add(BigInteger start, BigInteger end) {
        list.add(new CIPRange(start, end));
    }

    /**
     * Only the first entry with exactly this start and end is removed; a pair that overlaps but
     * differs leaves the list unchanged.
     */
    public void removeRange(BigInteger start, BigInteger end) {
        for (Iterator<CIPRange> iterator = list.iterator(); iterator.hasNext();) {
            CIPRange range = iterator.next();
            if (range.start.equals(start) && range.end.equals(end)) {
                list.remove(range);
                // Returning right away means the iterator, which list.remove leaves invalid, is
                // not used again.
                return;
                
            }
        }
        for (Iterator<CIPRange> iterator = list.iterator(); iterator.hasNext();) {
            CIPRange range = iterator.next();
            if (range.start.equals(start) && range.end.equals(end)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Entries with source id 0 are never removed here, even if 0 is in sourceIds. Iterator.remove
     * keeps the loop valid while deleting.
     */
    public void removeRangesBySourceIds(ArrayList sourceIds) {
        for (Iterator<CIPRange> iterator = list.iterator(); iterator.hasNext();) {
            CIPRange range = iterator.next();
            if (range.sourceid != 0 && sourceIds.contains(range.sourceid)) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Upsert by exact start and end; an update keeps the entry's position in the list and its
     * source id.
     */
    public void add(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd) {
        for (int i = 0; i < list.size(); i++) {
            CIPRange range = list.get(i);
            if (range.start.equals(start) && range.end.equals(end)) {
                range.countryiso = countryiso;
                range.region = region;
                range.lat = lat;
                range.longd = longd;
                return;
            }

        }
        list.add(new CIPRange(start, end, countryiso, region, lat, longd));
    }

    /**
     * Like the overload above, but an update also overwrites the source id.
     */
    public void add(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd, Integer sourceid) {
        for (int i = 0; i < list.size(); i++) {
            CIPRange range = list.get(i);
            if (range.start.equals(start) && range.end.equals(end)) {
                range.countryiso = countryiso;
                range.region = region;
                range.lat = lat;
                range.longd = longd;
                range.sourceid = sourceid;
                return;
            }

        }
        list.add(new CIPRange(start, end, countryiso, region, lat, longd, sourceid));
    }

    /**
     * Linear scan, inclusive at both ends, returning the first match or null when no entry holds
     * the address.
     */
    public CIPRange inRange(BigInteger ip) {
        for (int i = 0; i < list.size(); i++) {
            CIPRange range = list.get(i);
            if (ip.compareTo(range.start) > -1 && range.end.compareTo(ip) > -1) {
                return range;
            }
        }

        return null;
    }
}
