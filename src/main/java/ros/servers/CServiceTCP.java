/*
 * Runs a TCP listener, plain or TLS, whose accept loop wakes every second and hands each accepted
 * socket to a new handler thread chosen by the service type string. JSON connections are read as
 * lines, joined into one string and passed to processPacket. Syslog connections queue each line
 * into one of a pool of CTCPSyslogParser buffers, picked from the source address. Netflow
 * connections are read from a pcap capture on the receiver interface, filtered to that connection,
 * rather than from the socket. Handler threads share the service's packet counter, elapsed-time
 * total and stats. stop() clears keepRunning, closes the socket and waits until run() sets
 * stopped.
 */
package ros.servers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;
import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;

import ros.CCustomerData;
import ros.CROSUtils;
import ros.ROS;
import ros.stats.CStatDatapoints;

public abstract class CServiceTCP extends CServerBase {

    private static final Logger log = Logger.getLogger("CServiceTCP");

    /**
     * Created by run() and closed either by stop() or when basic mode is detected; both paths set
     * it back to null.
     */
    ServerSocket serverSocket = null;

    static final int packetBufferSize = 65535;

    static final int bufferSize = packetBufferSize * 100;

    public static final int packetSize = 1500;

    private Thread thread = null;

    int customer;

    CStatDatapoints stats;

    long packetcount = 0;

    long lastsaved = 0;

    CCustomerData customerData;
    
    /**
     * When true, run() builds the listener through setupTLSConnection(), which uses certname to
     * name the keystore and passphrase to open it.
     */
    boolean encrypted=false;
    String certname;
    String passphrase;
    /**
     * Pool of parsers filled by createSyslogPools(); syslog handlers pick one by source address,
     * so every line from one address lands in the same parser's buffer.
     */
    public CTCPSyslogParser tcpsyslogparser[];

    public CTCPSyslogParser[] getTcpsyslogparser() {
        return tcpsyslogparser;
    }
    
       /**
        * Starts every parser on its own thread at once, so each parser begins polling its buffer
        * before any connection is accepted; the pool size comes from
        * ROS.syslogParserBufferPoolSize.
        */
       public void createSyslogPools() {        
 
        tcpsyslogparser = new CTCPSyslogParser[ROS.syslogParserBufferPoolSize];
        for (int i=0;i<ROS.syslogParserBufferPoolSize;i++) {
         tcpsyslogparser[i]=new CTCPSyslogParser(ros,i);
         new Thread(tcpsyslogparser[i]).start();
        }
      
       
    }
    
    

    public CServiceTCP(ROS ros, String port, String type, String settings, int customer) {
        super(ros, port, type, settings);
        // The pool is built before run() can accept sockets, so a syslog handler never finds the
        // array null.
        createSyslogPools();
        customerData = ros.getCustomer(customer);
        lastsaved = System.currentTimeMillis();
        // Rounds the start time down to a whole minute, e.g. 125,000 ms becomes 125,000 - 5,000 =
        // 120,000 ms.
        lastsaved = lastsaved- lastsaved%(60*1000);
        this.customer = customer;

        // The numeric arguments are one minute, five minutes and 31 days in milliseconds; the last
        // is computed in long because 2,678,400,000 is larger than the int maximum of
        // 2,147,483,647.
        stats = ros.addStat("CServerTCP " + port + " " + customer, "packets", 1* 60000, 5 * 60000, 31L * 24L * 60L * 60L * 1000L,ROS.statsDataPoints, true);
    }

    @Override
    public void stop() {
        log.warn("Stopping tcp server " + this);
        // Closing the socket makes a blocked accept() throw, so the loop in run() sees keepRunning
        // false without waiting out the one-second timeout.
        keepRunning = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(CServiceTCP.class.getName()).log(Level.SEVERE, null, ex);
            }
            serverSocket = null;
        }
        // Busy-waits in 25 ms steps until run() reaches its end and sets stopped; an interrupt is
        // only logged and the wait continues.
        while (!stopped) {
            try {
                log.info("Stopping tcp server " + this);
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                log.warn("Interrupt");
            }
        }
        log.warn("Stopped  server " + this);
    }
    
    /**
     * Loads a PKCS12 keystore from the configured cert location and binds a TLS server socket to
     * the service port, using the same port parsing as the plain branch of run().
     */
    private void setupTLSConnection() throws Exception {
        // Load server's key store
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String sslKeyStore = "";
        // An empty passphrase opens the keystore with an empty char array; otherwise the stored
        // value is first passed through CROSUtils.decrypt.
        String pp =passphrase.isEmpty()?"":CROSUtils.decrypt(passphrase,"certpassphrase");
        
        String certLocation=this.ros.getCertLocation();
              sslKeyStore = certLocation + ROS.getKeystoreNameFromCertname(certname);

        try (FileInputStream fis = new FileInputStream(sslKeyStore)) {
            keyStore.load(fis, pp.toCharArray());
        }
        
        // Create key manager
        javax.net.ssl.KeyManagerFactory keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, pp.toCharArray());
        // Create SSLContext and initialize with key manager
        SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // Create the server socket with SSL
        SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
        // A port of the form "x:514" is split on the colon and only the part after it, 514, is
        // bound; in this form the enabled protocols are also set to TLS 1.2 and 1.3.
        if (this.port.contains(":")) {
            String[] temp=this.port.split(":");
             serverSocket =(SSLServerSocket ) sslServerSocketFactory.createServerSocket(Integer.parseInt(temp[1]));
             ((SSLServerSocket)serverSocket).setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
            log.warn("New TLS socket on port:" + temp[1]);
        } else {
            serverSocket =(SSLServerSocket ) sslServerSocketFactory.createServerSocket(Integer.parseInt(port));
            log.warn("New TLS socket no colon on port:" + this.port);
        }
        
    }

   
    
    

    @Override
    public void run() {
        stopped = false;
        thread = Thread.currentThread();
        thread.setName("Server " + this);
        // Port "0" means no listener, and the method drops straight to stopped = true so that
        // stop() returns at once.
        if (port.equals("0")) {
            log.info("No port set" +  this);
        } else {
            keepRunning = true;
            log.info("Running" + this);
            try {
                if (encrypted) {
                   setupTLSConnection();
                } else if (port.contains(":")) {
                    String[] temp=port.split(":");
                    serverSocket = new ServerSocket(Integer.parseInt(temp[1]));
                    
                } else  {
                    this.serverSocket = new ServerSocket(Integer.parseInt(port));
                }
               
                log.warn("New socket on port:" + port);

                // The one-second accept timeout is what lets the loop recheck ROS.keepRunning,
                // keepRunning and basic mode between connections.
                serverSocket.setSoTimeout(1000); // 1 second
            
            
                while (ROS.keepRunning && keepRunning) {
                    
                    // In basic license mode the listener closes its own socket and leaves the
                    // loop, so run() ends and stopped becomes true.
                    if (isBasicModeActive()) {  
                        log.warn("Basic license mode: stopping TCP receiver on port " + this.port);
                        keepRunning=false;
                       
                        if (serverSocket != null) {
                            try {
                                serverSocket.close();
                            } catch (IOException ex) {
                                log.warn(ex, ex.fillInStackTrace());
                            }
                             serverSocket = null;
                        }
                    
                    break;
                    }

                    try {
                        Socket socket = serverSocket.accept();
                        
                        log.warn("Accept socket on port:" + port + " " + socket.getInetAddress() + " type:" + type);

                        
                        // Each accepted socket gets its own handler thread, so a slow client never
                        // blocks the accept loop; the type string must match exactly.
                        if (type.equals("JSON")) {
                            RequestHandlerJSON requestHandler = new RequestHandlerJSON( socket, this);
                            requestHandler.start();
                        } else if (type.equals("Syslog TCP")||type.equals("Syslog TCP Encrypted")) {
                             RequestHandlerSyslogTCP requestHandler = new RequestHandlerSyslogTCP( socket, this);
                             requestHandler.start();
                        } 
                        else if (type.equals("Netflow TCP")) {
                            RequestHandlerNetflowTCP requestHandler = new RequestHandlerNetflowTCP( socket, this);
                            requestHandler.start();
                        } else {
                            log.warn("Unknown type on accept socket on port:" + port + " " + socket.getInetAddress()+" type:"+type);
                            packets++;
                        }

                        timeNow = System.currentTimeMillis();

                        if (packets % 10000 == 0) {
                            stats.increment(timeNow, 100L);

                        }
                        
                    } catch (java.net.SocketTimeoutException e) {
                        // ignore - just allows the while loop to recheck keepRunning inbetween timeouts
                    } catch (java.io.InterruptedIOException io) {
                        // An interrupted accept ends the loop the same way stop() does.
                        keepRunning = false;
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                    }
                }
                
            } catch (Exception e) {
                log.warn(e + " port :" + port, e.fillInStackTrace());
            }
        }
        stopped = true;
        log.info("Exiting" + this);

    }

    @Override
    public String toString() {
        return "packets:" + packets;
    }

    public abstract void processPacket(int ip, int srcport, byte[] p, long time);
    
    public abstract void processPacket(int ip,int srcport, String p,long time);


    /**
     * Reads one request per connection: it sends a one-line greeting, collects lines until end of
     * stream or an empty line, and passes them to processPacket as one string.
     */
    private static class RequestHandlerJSON extends Thread {

        private Socket socket;

        CServiceTCP service;

        private RequestHandlerJSON( Socket socket, CServiceTCP service) {
            this.socket = socket;
            this.service = service;

        }

        @Override
        public void run() {

            try {

                log.debug("Received a connection from:" + socket.getInetAddress()); 

                // For an IPv4 peer, InetAddress.hashCode() is the four address bytes packed into
                // an int; this int stands in for the source address in processPacket.
                int ip = socket.getInetAddress().hashCode();         
                
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream());
                out.println("Anuview FlowSec 1");
                out.flush();
                // Collect lines until the client closes the connection or sends an empty line
                String line = in.readLine();
                StringBuilder sb=new StringBuilder ();
                while (line != null && line.length() > 0) {
                    log.debug("Echo: " + line);
                    out.flush();
                    
                    // Lines are joined without separators, so "{\"a\":" followed by "1}" becomes
                    // "{\"a\":1}".
                    sb.append(line);
                    
                    line = in.readLine();
                }
                
                in.close();
                out.close();
                socket.close();
                log.debug("Connection closed");
                // Runs after the socket is closed; getPort() still returns the remote port of a
                // socket that was connected before it was closed.
                this.service.processPacket(ip,socket.getPort(), sb.toString(),System.currentTimeMillis());
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        }
    
   /**
    * Takes the connection's data from a live pcap capture on the interface that owns the
    * "receiverip" setting, not from the socket stream; the socket is used only to learn the peer
    * and to tell when the client hangs up.
    */
   private static class RequestHandlerNetflowTCP extends Thread {

        private Socket socket;       

        CServiceTCP service;

        private RequestHandlerNetflowTCP( Socket socket, CServiceTCP service) {        
            this.socket = socket;
            this.service = service;
        }

         byte toprocess[] = new byte[1500];
         int pos = 0;

        @Override
        public void run() {
            
           int snapshotLength = 65536;
        int readTimeout = 50; // in milliseconds
     
            try {

                
                PcapHandle handle = Pcaps.getDevByAddress(InetAddress.getByName(service.settings.getString("receiverip"))).openLive(snapshotLength, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, readTimeout);
                // Narrows the capture to TCP segments sent to this service's port from this
                // client's own address and source port.
                String filter="tcp dst port "+service.port+" and src host "+socket.getInetAddress().getHostAddress()+" and src port "+socket.getPort()+" and tcp[tcpflags] & (tcp-syn|tcp-rst|tcp-fin) != 1";
                 handle.setFilter(
                       filter, BpfProgram.BpfCompileMode.OPTIMIZE);
                PacketListener listener = new PacketListener() {
                    @Override
                    public void gotPacket(Packet packet) {
               // Override the gotPacket(Packet) method to define what to do
               // when a packet is captured.
                        
                        service.nstart = System.nanoTime();
               
                        if (handle != null) {
                            if (!service.keepRunning) {
                                return;
                            }
                            // Segments without a TCP payload, such as bare ACKs, are skipped
                            // before they are counted.
                            if (packet.get(TcpPacket.class).getPayload() == null) {
                                return;
                            }
                             
                             service.packets++;
                       
                             service.timeNow = System.currentTimeMillis();

                             // The stats counter is bumped by 100 once every 100 packets, so it
                             // tracks the packet count in steps of 100.
                             if (service.packets % 100 == 0) {
                                service.stats.increment(service.timeNow, 100L);
                             }

                                                  
                     // Passes the source IPv4 address as a hashCode int, the TCP destination port,
                     // the payload bytes and the capture timestamp, so the time is when the packet
                     // was seen on the wire rather than when it was handled.
                     service.processPacket(((IpV4Packet ) packet.get(IpV4Packet.class)).getHeader().getSrcAddr().hashCode(),((TcpPacket) packet.get(TcpPacket.class)).getHeader().getDstPort().valueAsInt(), ((TcpPacket) packet.get(TcpPacket.class)).getPayload().getRawData(),handle.getTimestamp().getTime());
             
                          // Adds the nanoseconds spent in this packet to the shared total, which
                          // updateElapsedStat() records every 10,000 packets.
                          service.elapsed =(service.elapsed+( System.nanoTime()-service.nstart));             
                             if (service.packets % 10000 == 0) {
                                 service.updateElapsedStat();
                             }      
                        }
                    }
                };

                int maxPackets=-1; // -1 = infinite

                // End the capture when the client closes the connection
                Thread closeWatcher = new Thread(() -> {
                    try {
                        // Reads and discards the socket until end of stream or an error; either
                        // way breakLoop() then ends handle.loop() so the capture stops with the
                        // connection.
                        while (socket.getInputStream().read() >= 0) {
                        }
                    } catch (IOException e) {
                        log.debug(e);
                    }
                    try {
                        handle.breakLoop();
                    } catch (NotOpenException e) {
                        log.debug(e);
                    }
                });
                closeWatcher.start();

        // Tell the handle to loop using the listener we created
                try {
                    // With -1 the loop runs until breakLoop() is called; the finally block
                    // releases the capture handle even if the listener throws.
                    handle.loop(maxPackets, listener);
                } finally {
                    handle.close();
                }
                
             
            
            } catch (Exception e) {
                 log.warn(e, e.fillInStackTrace());
            } catch (Error e) {
                 log.warn(e, e.fillInStackTrace());
            }
            try {

                log.debug("RequestHandlerNetflowTCPReceived a connection from:" + socket.getInetAddress());
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                int len = 0;
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }

        }
    }
    
    
       /**
        * Reads a syslog stream line by line and queues each line, tagged with the sender, in the
        * parser buffer chosen for the sender's address.
        */
       private static class RequestHandlerSyslogTCP extends Thread {

        private Socket socket;       

        CServiceTCP service;
        int address;
        String ipString ;
        BigInteger thisip;
        int srcport;

        private RequestHandlerSyslogTCP( Socket socket, CServiceTCP service) {        
            this.socket = socket;
            this.service = service;
            // The address int, its BigInteger form and its string form are worked out once per
            // connection rather than once per line.
            this.address=socket.getInetAddress().hashCode();
            
             thisip = BigInteger.valueOf(address);
             ipString = CROSUtils.inet_btoa(thisip);
             srcport=socket.getPort();
            
        }

         byte toprocess[] = new byte[1500];
         int pos = 0;

        @Override
        public void run() {
            
        // The modulo keeps the index within 0 to pool size - 1; with a pool of 4, address 10 maps
        // to parser 2.
        CTCPSyslogParser parser=service.tcpsyslogparser[Math.abs(address)%ROS.syslogParserBufferPoolSize];
     
            try {

                log.debug("RequestHandlerSyslogTCP a connection from:" + socket.getInetAddress());
                BufferedReader br =new BufferedReader(new InputStreamReader(socket.getInputStream()));
                
                 String line;
                while ((line= br.readLine())!= null) {
                   // In basic mode lines are still read so the client is not blocked, but they are
                   // discarded and the shared counter is reset to 0.
                   if (service.isBasicModeActive()) { 
                       
                       service.packets=0;
                       continue;
                   }
                    
                    service.packets++;
                       
                    service.nstart = System.nanoTime();
             
                    // Each queued message carries the sender as "address:line"; if addLimited
                    // refuses because the buffer is full, the line is dropped.
                    if (!parser.buffer.addLimited(new CTCPSyslogMessage(thisip,srcport,ipString+":"+line))) {
                        
                        // Logs only when the dropped total is a multiple of 100,000, so a
                        // sustained overflow does not flood the log.
                        if (parser.buffer.dropped%100000==0) {
                        log.warn("Cannot add to full syslog buffer dropped total:"+parser.buffer.dropped+" buffer:"+address*address%ROS.syslogParserBufferPoolSize);}
                        
                    };
                    
                    service.elapsed =(service.elapsed+( System.nanoTime()-service.nstart));             
                             if (service.packets % 10000 == 0) {
                                 service.updateElapsedStat();
                             }   
                        
                    }
                
          } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            } 
               
            // Reached at end of stream or after an exception, so the socket is always closed when
            // the handler thread ends.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }

        }
    }
    
}
