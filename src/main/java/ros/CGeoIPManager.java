/*
 * Resolves IP addresses to country, region and coordinates by checking an in-memory list of
 * override ranges first and a GeoLite2 City database second. The overrides live in the geoips
 * table. The constructor loads them into ranges without writing back, while later additions from
 * updateGeoIP go through addRange, which updates the list and then inserts or updates the matching
 * table row. Removals likewise touch both the list and the table, either by exact start and end or
 * by source id. Coordinates pass through limitPrecision on the paths that store or return them.
 */
package ros;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CGeoIPManager {

    private static final Logger log = Logger.getLogger("CGeoIPManager");
    ROS ros;
    /**
     * Override ranges kept in step with the geoips table; searched before geoipdb in every
     * location lookup except getIPCountryRegion.
     */
    public CIPRanges ranges;
    /**
     * Stays null when the mmdb file cannot be opened; lookups then answer from ranges only.
     */
    public DatabaseReader geoipdb;

    public void updateGeoIP(PrintWriter out, Hashtable params, CUser thisUser) {
        log.debug(CROSUtils.getParamValue(params, "geoipoverride", ""));

        Scanner scanner = new Scanner(CROSUtils.getParamValue(params, "geoipoverride", ""));
        BigInteger[] ips = new BigInteger[2];
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            line = line.replaceAll("\t", ",");
            log.debug(line);
            if (!(line.startsWith("#"))) {
                try {
                    String[] d = line.split(",");
                    log.debug(d.length);
                    int pos = 0;
                    if (d.length == 5 || d.length == 6) {
                        if (d.length == 5) {
                            // The CIDR text is split on / and handed to CROSUtils.getIPRange for
                            // the start and end pair.
                            ips = CROSUtils.getIPRange(d[0].split("/"));
                        } else if (d.length == 6) {
                            pos = 1;
                            ips[0] = CROSUtils.inet_atob(d[0]);
                            ips[1] = CROSUtils.inet_atob(d[1]);
                        }
                        // 0 ip1 / ip2
                        // 1 Country
                        // 2 Region
                        // 3 lat
                        // 4 long
                        addRange(ips[0], ips[1], d[pos + 1].toUpperCase(), d[pos + 2], limitPrecision(Double.valueOf(d[pos + 3])), limitPrecision(Double.valueOf(d[pos + 4])), false);
                    } else {
                        log.warn("Unknown field length for \"" + line + "\" " + d.length);
                    }
                } catch (Exception e) {
                    // A bad line, such as a non-numeric latitude, is logged and the loop moves on
                    // to the next line, so lines already applied stay applied.
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }
        scanner.close();
    }

    /**
     * Updates the in-memory list first, then, unless loading is true, writes the same values to
     * geoips: a count of rows with this exact start and end picks between insert and update, so
     * repeated calls for one range keep a single row. loadGeoIPOverrides passes true because its
     * values came from that table.
     */
    public void addRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd, boolean loading) {
        ranges.add(start, end, countryiso, region, limitPrecision(lat), limitPrecision(longd));
        if (!loading) {
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from geoips where startip=? and endip=?", new Object[]{CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end)}, 0L) == 0L) {
                ros.databaseManager.executePrepared("insert into geoips (startip,endip,iso,region,lat,longd) values (?,?,?,?,?,?)", new Object[]{CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end), countryiso, region, limitPrecision(lat), limitPrecision(longd)});
            } else {
                ros.databaseManager.executePrepared("UPDATE geoips SET iso=?,region=?,lat=?,longd=? where startip=? and endip=?", new Object[]{countryiso, region, limitPrecision(lat), limitPrecision(longd), CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end)});
            }
        }
    }

    /**
     * Same as the overload above but also stores sourceid, which removeGeoIPsWithSourceIds later
     * matches on; the other overload leaves that column out of its insert and update and leaves an
     * existing entry's source id as it was.
     */
    public void addRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd, Integer sourceid, boolean loading) {
        ranges.add(start, end, countryiso, region, limitPrecision(lat), limitPrecision(longd), sourceid);
        if (!loading) {
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from geoips where startip=? and endip=?", new Object[]{CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end)}, 0L) == 0L) {
                ros.databaseManager.executePrepared("insert into geoips (startip,endip,iso,region,lat,longd,sourceid) values (?,?,?,?,?,?,?)", new Object[]{CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end), countryiso, region, limitPrecision(lat), limitPrecision(longd), sourceid});
            } else {
                ros.databaseManager.executePrepared("UPDATE geoips SET iso=?,region=?,lat=?,longd=?,sourceid=? where startip=? and endip=?", new Object[]{countryiso, region, limitPrecision(lat), limitPrecision(longd), sourceid, CROSUtils.inet_btoa(start), CROSUtils.inet_btoa(end)});
            }
        }
    }

    /**
     * ranges and ros must be set before loadGeoIPOverrides runs, since it reads through
     * ros.databaseManager and fills ranges. A missing or unreadable mmdb only logs a warning and
     * leaves geoipdb null.
     */
    public CGeoIPManager(ROS ros) {
        this.ranges = new CIPRanges("geoip");
        this.ros = ros;

        File database;
        try {
            database = new File(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "GeoLite2-City.mmdb");
            geoipdb = new DatabaseReader.Builder(database).withCache(new CHMCache()).build();
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }

        //loads geoip from database
        loadGeoIPOverrides();
    }

    public CIPRanges getRanges() {
        return this.ranges;
    }

    /**
     * Returns country, division, lat and lon from the first override range holding the address,
     * else from the mmdb; lat and lon are left out when the mmdb has no coordinate, and an address
     * found in neither source gives an empty object.
     */
    public JSONObject getLocationJSON(String address) {
        JSONObject ret = new JSONObject();

        //check geoip overrides to see if we find gi before searching the GeoIP database
        CIPRange range = this.ranges.inRange(CROSUtils.inet_atob(address));
        if (range != null) {
            ret.put("country", range.countryiso);
            ret.put("division", range.region);
            ret.put("lat", limitPrecision(range.lat));
            ret.put("lon", limitPrecision(range.longd));
            return ret;
        }

        if (geoipdb != null) try { // no mmdb: found in the overrides only

            CityResponse response = geoipdb.city(InetAddress.getByName(address));
            Location location = response.getLocation();

            ret.put("country", response.getCountry().getIsoCode());
            ret.put("division", response.getMostSpecificSubdivision().getName());
            if (location.getLatitude() != null) {
                ret.put("lat", limitPrecision(location.getLatitude()));
            }
            if (location.getLongitude() != null) {
                ret.put("lon", limitPrecision(location.getLongitude()));
            }
        } catch (IOException ex) {
            log.debug(ex);
        } catch (GeoIp2Exception e) {
        } //not found

        return ret;

    }

    /**
     * Looks only in the mmdb, not the overrides, and returns two strings, country ISO code then
     * subdivision name, with empty strings for a missing database, an unknown address or a null
     * field.
     */
    public String[] getIPCountryRegion(String ip) {
        String[] res = new String[2];
        res[0] = "";
        res[1] = "";
        if (geoipdb != null) try {
            CityResponse response = geoipdb.city(InetAddress.getByName(ip));
            res[0] = response.getCountry().getIsoCode();
            res[1] = response.getMostSpecificSubdivision().getName();
        } catch (IOException | GeoIp2Exception ex) {
            log.debug(ex);
        }
        if (res[0] == null) {
            res[0] = "";
        }
        if (res[1] == null) {
            res[1] = "";
        }
        return res;
    }

    public DatabaseReader getGeoipdb() {
        return geoipdb;
    }

    //rounds a coordinate to 11 decimal places
    public static Double limitPrecision(Double ll) {
        // BigDecimal.valueOf uses the double's shortest decimal text before rounding half up, so
        // 51.123456789012345 becomes 51.12345678901.
        return BigDecimal.valueOf(ll).setScale(11, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Builds a tab-led line of country, region, lat and long for appending to other output:
     * overrides first, then the mmdb with a missing coordinate written as 0.0, and three empty
     * fields followed by 0 and 0 when neither source knows the address.
     */
    public String getLocationString(BigInteger address) {
        //check geoip overrides to see if we find gi before searching the GeoIP database
        CIPRange range = this.ranges.inRange(address);
        if (range != null) {
            return "\t" + range.countryiso + "\t" + range.region + "\t" + limitPrecision(range.lat) + "\t" + limitPrecision(range.longd) + "";
        }

        if (geoipdb != null) try { // no mmdb: found in the overrides only

            CityResponse response = geoipdb.city(InetAddress.getByName(CROSUtils.inet_btoa(address)));
            Location location = response.getLocation();

            Double lat = location.getLatitude();
            if (lat == null) {
                lat = new Double(0.0);
            }
            Double longd = location.getLongitude();
            if (longd == null) {
                longd = new Double(0.0);
            }
            return "\t" + response.getCountry().getIsoCode() + "\t" + response.getMostSpecificSubdivision().getName() + "\t" + limitPrecision(lat) + "\t" + limitPrecision(longd) + "";
        } catch (IOException ex) {
            log.debug(ex, ex.fillInStackTrace());
        } catch (GeoIp2Exception e) {
        } //not found

        return "\t\t\t" + "0\t0";

    }

    /**
     * Reads every geoips row into ranges with loading true, so nothing is written back to the
     * table. The casts expect lat and longd as BigDecimal and sourceid as Integer.
     */
    private void loadGeoIPOverrides() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select startip,endip,iso,region,lat,longd,sourceid from geoips", null);
        Object[] o;
        for (int i = 0; i < v.size(); i++) {
            o = (Object[]) v.elementAt(i);
            addRange(CROSUtils.inet_atob((String) o[0]), CROSUtils.inet_atob((String) o[1]), (String) o[2], (String) o[3], (Double) ((BigDecimal) o[4]).doubleValue(), (Double) ((BigDecimal) o[5]).doubleValue(), (Integer) o[6], true);
        }
    }

    /**
     * Collects the nonzero source ids of ranges for which ROS.getTrafficGroupByID returns null,
     * then removes those ranges from memory and the table. An id appears once per matching range,
     * and repeats in the IN list are valid SQL.
     */
    public void syncGeoIPsWithSourceIDs() {
        ArrayList<Integer> sourceIDs = new ArrayList<Integer>();
        for (CIPRange range : this.ranges.getList()) {
            if(range.sourceid != 0 && ROS.getTrafficGroupByID(range.sourceid) == null){
                sourceIDs.add(range.sourceid);
            }
        }
        this.removeGeoIPsWithSourceIds(sourceIDs);
    }

    /**
     * Takes start and end as address text from the request; the list is matched on their parsed
     * values while the table row is matched on the text as given.
     */
    public void removeGeoIP(PrintWriter out, Hashtable params, CUser thisUser) {
        String start = CROSUtils.getParamValue(params, "start", "");
        String end = CROSUtils.getParamValue(params, "end", "");
        ranges.removeRange(CROSUtils.inet_atob(start), CROSUtils.inet_atob(end));
        ros.databaseManager.executePrepared("delete from geoips where startip=? and endip=?", new Object[]{start, end});
    }
    
    /**
     * Removes one exact start and end pair from the list and the table; sourceid is only logged.
     */
    public void removeGeoIP(BigInteger startip, BigInteger endip, Integer sourceid) {
        ranges.removeRange(startip, endip);
        ros.databaseManager.executePrepared("delete from geoips where startip=? and endip=?", new Object[]{CROSUtils.inet_btoa(startip), CROSUtils.inet_btoa(endip)});
        log.debug("removeGeoIPWithSource removed geoip range for tgid "+sourceid);
    }
    
    /**
     * Removes in memory first, then deletes rows by source id. The list prints as "[3, 7]" and is
     * stripped to "3,7" for the IN clause. An empty list skips the delete, since "IN ()" is not
     * valid SQL.
     */
    public void removeGeoIPsWithSourceIds(ArrayList<Integer> sourceIDs) {
        ranges.removeRangesBySourceIds(sourceIDs);
        if(sourceIDs.size() > 0){
            String ids = sourceIDs.toString().replace("[", "").replace("]", "").replace(" ", "");
            ros.databaseManager.executePrepared("delete from geoips where sourceid IN ("+ids+")", null);
            log.debug("removeGeoIPsWithSources "+ids);
        }
    }
}
