/*
 * Keeps running statistics for one device and SNMP function: the start, duration and size of the
 * latest call, the number of calls, the total duration, and the longest duration with its start
 * time. The constructor records the first call. update then records each later call, and toJson
 * sends out the figures without size.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CSNMPTimings {
	public long start;
	public long duration;
	public String function;
	public long uses;
	public long size;
	public long totalDuration;
			
	public long getStart() {
		return start;
	}
	public long getDuration() {
		return duration;
	}
	public String getFunction() {
		return function;
	}
	public long getUses() {
		return uses;
	}
	public long getTotalDuration() {
		return totalDuration;
	}
	public long getMax() {
		return max;
	}
	public long getMaxTime() {
		return maxTime;
	}
	public CDevice getDevice() {
		return device;
	}
	public long getSize() {
		return size;
	}
	public long max  = -1;
	public long maxTime;
	
	CDevice device;
	private static final Logger log = Logger.getLogger(CSNMPTimings.class.getSimpleName());

	public JSONObject toJson(){
		// device must not be null, because its short JSON form is included here.
		return new JSONObject().put("start",start).put("duration",duration).put("function",function).put("device",device.toJSONShort()).put("maxTime",maxTime).put("max",max).put("totalDuration",totalDuration).put("uses",uses);
		
	}
	public CSNMPTimings(CDevice device,long start, long duration,String function, long size){
		this.function=function;
		this.device = device;
		// max is seeded from the first call, and update only replaces it when a duration is
		// strictly larger. So the first call never logs a new maximum.
		this.max = duration;
		this.maxTime = start;
		update(start,duration,size);
	}
	/**
	 * Each call overwrites the latest-call fields and adds to uses and totalDuration. For example,
	 * durations 40, 70 and 30 give max 70, total 140, uses 3, and a logged average of 140/3 = 46
	 * under integer division.
	 */
	public void update(long start, long duration,  long size){
		this.size=size;
		this.start=start;
		this.duration=duration;
		uses++;
		totalDuration+=duration;
		if (duration > max){
			max = duration;
			maxTime = start;
			log.debug("new SNMP Max Time "+device+" function:"+function+" max:"+max+" maxTime"+CROSUtils.getDateLong(maxTime)+" "+maxTime+" avg:"+totalDuration/uses);
		}
	}
}
