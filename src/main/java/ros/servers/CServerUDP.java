/*
 * Runs a blocking UDP receive loop for one port and hands each datagram, with a sender key, source
 * port and timestamp, to processPacket in a subclass. run() binds the socket, rechecks the running
 * flags about once a second through the receive timeout, counts packets into a shared statistic
 * and times each processPacket call for the base class's per-packet stats. stop() closes the
 * socket to end a blocked receive and can wait until run() sets stopped.
 */
package ros.servers;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CROSUtils;
import ros.ROS;
import ros.stats.CStatDatapoints;

public abstract class CServerUDP extends CServerBase
{    
	private static final Logger log = Logger.getLogger("CServerUDP");
    DatagramSocket socket = null;
    static final int packetBufferSize=65535;
    /**
     * Requested kernel receive buffer of 100 datagram-sized slots; the system may grant a
     * different size, which the start log reports.
     */
    static final int bufferSize=100*packetBufferSize;
    /**
     * Capacity of the reused receive buffer; longer datagrams are truncated to this many bytes.
     */
    public static final int packetSize=50000;
    private Thread thread = null;
    int customer;
    CStatDatapoints stats;
    long packetcount=0;
    long lastsaved=0;
    CCustomerData customerData;

    
	public CServerUDP(ROS ros, String port, String type, String settings, int customer) {
		super(ros,port,type,settings);
		this.customerData=ros.getCustomer(customer);
		lastsaved=System.currentTimeMillis();
		// Rounds down to the start of the minute, so 125,000 ms becomes 120,000 ms.
		lastsaved-=lastsaved%60000;
		this.customer=customer;
		// The intervals passed are one minute, five minutes and 31 days, all in milliseconds.
		stats=ros.addStat("CServerUDP "+port+" "+customer, "packets", 60*1000L, 5*60*1000L, 31L*24L*3600L*1000L, ROS.statsDataPoints,true);
	}	
	
	public void stop() {
		stop(true);
	}
	
	public void stop(boolean wait) {
        log.warn("Stopping udp server "+this);
        keepRunning = false;
        // Closing the socket makes a blocked receive throw, so run() leaves the loop without
        // waiting for the timeout.
        if(socket!=null){
        	socket.close();
        	socket=null;
        }
        
        // Polls every 25 ms until run() sets stopped; an interrupt is logged and waiting
        // continues. run() itself calls stop(false), because waiting on its own thread would never
        // end.
        while(wait && !stopped) {
        	try {
				log.info("Stopping udp server "+this);
				Thread.sleep(25);
				}
				catch (InterruptedException ex)
				    {
				    log.warn("Interrupt");
				    }
        	}
        log.warn("Stopped  server "+this);
	}
    
    public void run() {
    	stopped=false;
        thread = Thread.currentThread();
        thread.setName("Server "+this);
        // Port "0" means no listener, so run() returns at once with stopped set.
        if (port.equals("0")) {
            log.info("No port set"+this);
        }else{
            keepRunning = true;
            log.info("Running"+this);
        	try {
				DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);

				// A host:port value binds only to that local address.
				if(port.contains(":")) {
					String[]temp=port.split(":");	
					socket = new DatagramSocket(Integer.parseInt(temp[1]), InetAddress.getByName(temp[0]));				
				}else {			
					socket = new DatagramSocket(Integer.parseInt(port));	            
				}
	            socket.setReceiveBufferSize(bufferSize);
	            // The one-second timeout lets the loop recheck keepRunning and ROS.keepRunning
	            // even when no traffic arrives.
	            socket.setSoTimeout(1000);
	            log.warn("New DatagramSocket on port:" + port+" buffer size:"+socket.getReceiveBufferSize());
                while (ROS.keepRunning && keepRunning) {
                	if(isBasicModeActive()) {
                		packets=0;
                		log.warn("Basic license mode: stopping UDP receiver on port " + port);
                		stop(false);
                		break;
                	}
       				/* 1 - try to receive packet */
       				try {
       					socket.receive(packet);
       					nstart=System.nanoTime();
	                    packets += 1;
	                    timeNow = System.currentTimeMillis();
	                    // Statistics advance in steps of 100, so up to 99 packets since the last
	                    // multiple are not yet counted. updateElapsedStat resets packets, which
	                    // restarts this count.
	                    if(packets%100==0) {
	                    	stats.increment(timeNow,100);
	                    }
	                    int address;
	                    if(setIP) {
	                    	address=sourceIP;
	                    }else {
	                    	address = (subnetmask & packet.getAddress().hashCode());
	                    }
	                    try { 
	                   		
	                       // The receive buffer is reused for the next datagram, so the subclass
	                       // gets its own copy of exactly the received bytes.
	                       byte[] bufferTemp = new byte[packet.getLength()];
	                       System.arraycopy(packet.getData(), packet.getOffset(), bufferTemp, 0, bufferTemp.length);
	                       processPacket(address, packet.getPort(), bufferTemp, timeNow);	                       
	                		
	                   		}catch(Exception e) {
                            // A failure in one packet is logged and the loop goes on with the
                            // next.
                            log.warn(e+" port :" + port+" "+CROSUtils.inet_itoa(address), e.fillInStackTrace());
	                   		}
	                   	
	                   	elapsed+=(System.nanoTime()-nstart);
	                   	if(packets%10000==0) {
	                   		updateElapsedStat();
	                   	}
	                    // receive() shrinks the packet length to the datagram size; restoring it
	                    // keeps the next receive from being cut to that size.
	                    packet.setLength(packetSize);
       				} catch (SocketTimeoutException e) {
       					/* timeout...continue */
       				}catch (InterruptedIOException io) 
       				{
       					// SocketTimeoutException is a subclass of InterruptedIOException and is
       					// caught above it, so only other interrupted reads stop the server.
       					stop(false);
       				}
       				catch (Exception e) {
	                    log.warn(packet.getAddress()+" "+e+" "+this, e.fillInStackTrace());
       				}
                }
            }catch (Exception e) {
                // Setup failures such as an unusable port or address end here, and stopped is
                // still set below.
                log.warn(e+" port :" + port, e.fillInStackTrace());
            }
        }
        stopped=true;
        log.info("Exiting"+this);
    }
    
    @Override
    public String toString() {
        // Overrides the port-based form, so log lines and the thread name show the packet count.
        return "packets:"+packets;
    }
	/**
	 * Receives the masked or fixed sender key, the sender port, a private copy of the datagram and
	 * the receive time in milliseconds.
	 */
	public abstract void processPacket(int address,int srcport, byte[] packet, long now);
}
