/*
 * Holds the state shared by the network listeners (parsed JSON settings, a port string, running
 * flags, a packet counter and per-packet timing statistics) and renders it as JSON for status
 * reporting. The constructor parses the settings and derives either a source mask or a fixed
 * source address, which subclasses apply to each sender. start() runs run() on a new thread, and
 * stop() only clears keepRunning, so a subclass's receive loop must poll that flag and set stopped
 * when it exits. Subclasses add to elapsed and packets for each packet, then call
 * updateElapsedStat() to fold those totals into min, max, sum and count.
 */
package ros.servers;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CServerBase extends CFlowFielder implements Runnable
    {    
	private static final Logger log = Logger.getLogger("CServerBase");
    
    
	public long getNstart() {
		return nstart;
	}

	public void setNstart(long nstart) {
		this.nstart = nstart;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public long getElapsedcount() {
		return elapsedcount;
	}

	public void setElapsedcount(long elapsedcount) {
		this.elapsedcount = elapsedcount;
	}

	public long getElapsedsum() {
		return elapsedsum;
	}

	public long getElapsedmax() {
		return elapsedmax;
	}

	public long getElapsedavg() {
		// Mean of the per-packet samples folded in by updateElapsedStat; elapsedcount stays zero
		// until that has run once, so call this only after a first fold.
		return elapsedsum/elapsedcount;
	}

	/**
	 * Turns the current window into one per-packet sample: elapsed 50,000,000 ns over 10,000
	 * packets gives 5,000 ns, which updates min and max and is added to the sum. Resetting packets
	 * and elapsed starts the next window and restarts any count a caller tests with packets modulo
	 * N. Callers must make sure packets is nonzero.
	 */
	public  void updateElapsedStat() {
		log.debug("updateElapsedStat "+elapsed+" packets:"+packets);
			long perPacket=elapsed/packets;
			if(elapsedmin>perPacket) {
				elapsedmin=perPacket;
			}
			if(elapsedmax<perPacket) {
				elapsedmax=perPacket;
			}
			elapsedsum+=perPacket;
			elapsedcount+=1;
			packets=0;
			elapsed=0L;
	}
    	
    
    /**
     * Appends one status object per non-null slot of processor, numbering threads by array index.
     * Returns the summed dropped and ignored counts as {drops, ignored} so toJSON can total them
     * over several arrays. Device lists are added only when full is true; the device count is
     * always present.
     */
    public long[] addProcessorStat(CNetflow[]processor,JSONArray ret,boolean full){
        long drops=0;
        long ignored=0;
    	for(int i=0;i<processor.length;i++) {
            if(processor[i]!=null) {
                JSONObject jso= new JSONObject().put("type", type).put("thread",i).put("port", processor[i].getReceived()).put("received", processor[i].getReceived()).put("dropped", processor[i].getDroppedReceiver()).put("current", processor[i].getReceivedPackets().size()).put("max", processor[i].getMax()).put("deviceCount", processor[i].seendevice.size());
                if(full)jso.put("devices", processor[i].seendevice());
                ret.put(jso);
                ignored+=processor[i].getIgnored();
                drops+=processor[i].getDroppedReceiver();
    	    }
        }
    	return new long[] {drops,ignored};
     }
    
    public JSONObject toJSON() {
    	return toJSON(true);
    }
    
    public JSONObject toJSON(boolean full) {
        JSONObject ret=new JSONObject();
        ret.put("type", type);
        // Copies settings through its string form, so later edits to the returned object do not
        // touch this server's settings.
        ret.put("settings", new JSONObject(settings.toString()));
        ret.put("port", port);
        ret.put("stopped", stopped);
        ret.put("packets", packets);
        ret.put("certdetails", certdetails.toString());
        long drops=0;
        long ignored=0;
        JSONArray processors=new JSONArray();
        
        // Only flow listeners carry processor arrays; for other types processors stays empty and
        // drops and ignored stay 0. Each of the seven arrays adds its entries to the same list and
        // its totals to the same sums.
        if(type.contains("Flow")) {
        	long []aret=addProcessorStat(getProcessorssv1(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];
        	
        	aret=addProcessorStat(getProcessorssv5(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];

        	aret=addProcessorStat(getProcessorssv7(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];
        	
        	aret=addProcessorStat(getProcessorssv9(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];

        	aret=addProcessorStat(getProcessorsvIPFIX(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];
        	
        	aret=addProcessorStat(getProcessorssflowV5(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];
        	
        	aret=addProcessorStat(getProcessorssv2(),processors,full);
        	drops+=aret[0];
        	ignored+=aret[1];
        }
        ret.put("processors", processors);
        
        ret.put("drops", drops);
        ret.put("ignored", ignored);
        return ret;
    }
   
	public long getElapsedmin() {
		return elapsedmin;
	}

	public long getNdiff() {
		return ndiff;
	}
	
   public String getType() {
	    return type;
	}
   
    public JSONObject getSettings() {
	    return settings;
	}
   
    public String getPort() {
	    return port;
	}
   
    public long getPackets() {
    	return packets;
    	}
    /**
     * Subclasses return true when the receiver should shut down in a restricted mode; the UDP
     * receive loop checks this on each pass, and the base always answers false.
     */
    protected boolean isBasicModeActive()
    	{
	    return false;
    	}
    public JSONArray getCertdetails() {
        return certdetails;
        }
    public boolean isStopped() {
        return stopped;
        }
    
	public long packets=0;
    public boolean keepRunning = true;
    public boolean stopped = false;
    public String type = "";
    /**
     * The all-ones mask keeps the full sender address; a narrower mask makes senders that share
     * the masked bits share one key.
     */
    public int subnetmask = CROSUtils.inet_atoi("255.255.255.255");
    public JSONObject settings = new JSONObject("{}");
    public JSONArray certdetails = new JSONArray("[]");     
    public String port;     
    long timeNow;
    long nstart;
    long elapsed=0;
    long elapsedcount=0;
    long elapsedsum=0;
    long elapsedmax=0;
    /**
     * Starts at Long.MAX_VALUE so the first sample always becomes the minimum.
     */
    long elapsedmin=Long.MAX_VALUE;
    long ndiff;    
    public ROS ros;
    /**
     * When true, every packet is attributed to sourceIP instead of to its sender.
     */
    boolean setIP=false;
    int sourceIP=0;    
    public CServerBase(ROS ros, String port, String type, String settings)
		{
    	super(ros);
        log.debug("Settings:"+settings+" port:"+port+" type:"+type);
        this.ros=ros;
        	
        this.type = type;        
        this.settings = new JSONObject(settings);
        this.port = port;
        this.certdetails = new JSONArray("[]");
        // sourcemask holds either a mask alone, applied to each sender, or an address/mask pair,
        // which fixes the source address. Any parse failure falls back to the all-ones mask and
        // leaves setIP false. A missing key is written back as all-ones, so toJSON reports the
        // effective value.
        if(this.settings.has("sourcemask")) {
        	try {
        		
                if(this.settings.getString("sourcemask").contains("/")) {
                	// "address/mask": fixed source address plus mask
                	String[] d=this.settings.getString("sourcemask").split("/");
                	 subnetmask = CROSUtils.inet_atoi(d[1]);
                	 sourceIP=CROSUtils.inet_atoi(d[0]);
                	 setIP=true;
                }else {
                	subnetmask = CROSUtils.inet_atoi(this.settings.getString("sourcemask"));                	
                }

        	}catch(Exception e) {
            	subnetmask = CROSUtils.inet_atoi("255.255.255.255");
            	log.warn(e,e.fillInStackTrace());
        	}
        }else {
        	this.settings.put("sourcemask", "255.255.255.255");
        }
    }
     
    @Override
    public void run() {

    }
    
    public void start() {
      log.warn("Starting Server "+this);
      // run() executes on its own thread and the caller returns at once.
      new Thread(this).start();
    }
    
    public void stop() {
        log.warn("Stopping server "+this);
        // Only signals: the receive loop ends the next time it checks the flag.
        keepRunning = false;
    }

    @Override
    public String toString() {
        // Used in log lines; subclasses may override it with their own text.
        return ""+port;
    }

}
