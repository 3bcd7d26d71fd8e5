/*
 * Holds one inclusive range of addresses as big integers, with the country, region, coordinates
 * and source id attached to it. The constructors order the two ends and fill unset fields with
 * empty strings, zero coordinates and source id 0.
 */
package ros;

import java.math.BigInteger;

public class CIPRange {
    public BigInteger start,end;
    public String region="",countryiso="";
    public Double lat=0.0,longd=0.0;
    public Integer sourceid=0;
    
    public BigInteger getStart() {
        return start;
    }

    public BigInteger getEnd() {
        return end;
    }

    public String getRegion() {
        return region;
    }

    public String getCountryiso() {
        return countryiso;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLongd() {
        return longd;
    }

    public Integer getSourceid() {
        return sourceid;
    }

    public CIPRange(String name, BigInteger start, BigInteger end) {
        this(start,end,"","",0.0,0.0);
    }

    public CIPRange(BigInteger start, BigInteger end) {
        this(start,end,"","",0.0,0.0);
    }
    
    public CIPRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd) {
        this.lat=lat;
        this.longd=longd;
        this.countryiso=countryiso;
        // compareTo below 1 means start is not greater than end; otherwise the ends are swapped,
        // so start never exceeds end.
        if (start.compareTo(end)<1) {
            this.start=start;
            this.end=end;
        }
        else {
            this.start=end;
            this.end=start;
        }
        this.region=region;
    }
    
    public CIPRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd, Integer sourceid) {
        this(start,end,countryiso,region,lat,longd);
        this.sourceid=sourceid;
    }
    
    /**
     * Inclusive at both ends: with start 10 and end 20, both 10 and 20 match and 21 does not.
     */
    public boolean inRange(BigInteger ip) {
        return ip.compareTo(this.start)>-1 && this.end.compareTo(ip)>-1;
    }
}
