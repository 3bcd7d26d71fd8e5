/*
 * Drains one syslog buffer on its own thread: handlers add messages to buffer.current, and this
 * loop polls every 50 ms, calls toggle(), and then processes everything in buffer.processing as
 * one batch. Each message in a batch goes to ros.customerData.processSyslog with the same
 * timestamp. The batch is always cleared afterwards, and the messages handled are added to
 * packets.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.ROS;

public class CTCPSyslogParser implements Runnable {

    private static final Logger log = Logger.getLogger("CTCPSyslogParser");
    
    /**
     * Shared with the syslog handler threads, which add to it, while run() on this thread reads
     * it.
     */
    public MyVectorTCPSyslog buffer =  new MyVectorTCPSyslog(ROS.syslogParserBufferEntries); 
    
    Thread thread;
    
    ROS ros;
    
    int threadid;
    
    long packets=0;
    
    long ignored=0;

    public long getIgnored() {
        return ignored;
    }
    
    CTCPSyslogParser(ROS ros,int threadid) {
         this.ros=ros;
         this.threadid=threadid;
    }
    
    @Override

    public void run() {
        thread = Thread.currentThread();
        thread.setName(threadid+" Server " + this);

        log.info(threadid+" Running" + this);    
        
        long n;
        
        int count=0,processcount=0;
      
        while (ROS.keepRunning) {
             // An empty buffer means a 50 ms sleep instead of a toggle, so an idle parser stays
             // cheap.
             if (buffer.current.isEmpty()) {
                try {
                    Thread.sleep(50);     
                } catch (Exception e) {
                   log.warn(e, e.fillInStackTrace());
               }     
            continue;
             }
                     
            buffer.toggle();
                  
            n=System.currentTimeMillis();        
            
            processcount=buffer.processing.size();
            
            try {
                
                // Without the entitlement the batch is discarded uncounted
                if (!this.ros.hasAdvancedEntitlement())  {count=0; continue;}
                for (count=0;count<processcount;count++) {
                    
                    CTCPSyslogMessage tempmsg= buffer.processing.get(count);
                    ros.customerData.processSyslog(0, n, tempmsg.ip,tempmsg.srcport, null, tempmsg.message);
                    
                }
                
            } catch (Exception e) {
               log.warn(e, e.fillInStackTrace());
            } finally {
            
            // Clearing in finally means a message that throws discards the rest of its batch, and
            // count then holds only the messages handled before the failure.
            buffer.processing.clear();
            packets+=count;   
            }
             
            }   
        
    }

    public MyVectorTCPSyslog getBuffer() {
        return buffer;
    }

    public long getPackets() {
        return packets;
    }
    
}
