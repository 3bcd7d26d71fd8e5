/*
 * Serves a ZeroMQ REP endpoint, secured with a CURVE key pair generated per instance, that answers
 * one JSON request at a time from remote clients. The requests cover forensic replay of stored
 * compressed files, deflated device, interface and SNMP snapshots, batches of session-event
 * Parquet files, and traffic-group synchronisation from apex site lists. On construction it
 * indexes the compressed files already in the storage directory into availablefiles, sorted oldest
 * first, starts a CZMQCompressorManager thread and deletes leftover temporary files. start() then
 * receives and dispatches until keeprunning, ROS.keepRunning or the thread's interrupt flag ends
 * the loop. Because the socket is REP, every path must send exactly one reply per received
 * request, which is why failure paths send an empty frame.
 */
package ros;

import ValleTia.Interfaces.GFInterfaceRecord;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import net.jpountz.lz4.LZ4Factory;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import ros.gigacontext.CGigaContextConfig;
import ros.gigacontext.CGigaContextManager;
import ros.gigacontext.ParquetFooterInjector;
import ros.viavi.CApex;

/**
 * Runs on its own thread through run(); the socket is driven only from the start() loop, while
 * availablefiles and the counters are also read through the public getters, and
 * CZMQCompressorManager is handed this instance at construction.
 */
public class CZeromqEndpoint implements Runnable {
    private static final Logger log = Logger.getLogger("CZeromqEndpoint");
    /**
     * Set true on entry to start() and reset to false only as start() finishes, after the executor
     * has been shut down.
     */
    public boolean running = false;

    ROS ros;

    Thread self;

    long recordid = 0;

    /**
     * These counters are static, so every instance of the endpoint shares one value rather than
     * keeping its own.
     */
    static long fps = 0;
    static long recordCount = 0;
    static long recordCountTime = 0;
    CZMQCompressorManager cm;

    public JSONArray getFile(String filetime) {
        return CZMQFileanalyzer.getFile(this, filetime);
    }

    public void getJSON(PrintWriter p, JSONObject request, CUser thisUser) {
        CZMQFileanalyzer.getJSON(this, p, request, thisUser);
    }

    /**
     * The order matters: the file index is built before the compressor manager receives a
     * reference to this endpoint, and old temporary files are deleted last.
     */
    CZeromqEndpoint(ROS ros) {
        log.warn("Starting");
        this.ros = ros;

        loadAvailable();
        cm = new CZMQCompressorManager(this);
        Thread t = new Thread(cm);
        t.setName("CZMQCompressorManager");
        t.start();
        deleteOldData();
    }

    /**
     * Deletes files ending in compressed.tmp from the storage directory. The choice of directory
     * (ZEROMQExpireMessageLocation, or resourceLocation/prepos when that is empty) is repeated in
     * loadAvailable and getOldestData, and all three must stay identical. listFiles returns null
     * for a missing or unreadable directory, in which case nothing is deleted.
     */
    private void deleteOldData() {
        File downloadDirectory = new File(ros.ZEROMQExpireMessageLocation.isEmpty()
                ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator
                : ros.ZEROMQExpireMessageLocation + File.separator);
        // matches() requires the whole name to fit the pattern, and the unescaped dot matches any
        // one character, so the name must end in "compressed", any character, then "tmp".
        File[] files = downloadDirectory.listFiles((dir, name) -> name.matches(".*compressed.tmp"));
        if (files != null) {
            Arrays.asList(files).stream().forEach(file -> file.delete());
        }
    }


    public CZMQCompressorManager getCM() {
        return cm;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isKeeprunning() {
        return keeprunning;
    }

    /**
     * Cleared by stop() to end the receive loop; start() and run() set it back to true, so calling
     * start() again resumes serving.
     */
    public boolean keeprunning = true;
    /**
     * Counts replies that carried a payload; each handler increments it only after a successful
     * non-empty send.
     */
    public long sent = 0;
    public long interfacessent = 0;

    public long getSent() {
        return sent;
    }

    long thisMinute = 0;
    /**
     * Static, so getDrops() reports one value shared by all endpoints.
     */
    public static long drops = 0;

    public long getDrops() {
        return drops;
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Field initialisers run in textual order, so the executor below is built from this value at
     * construction; changing threads afterwards does not resize the pool.
     */
    public int threads = 5;
    ExecutorService executor = Executors.newFixedThreadPool(threads);
    /**
     * A fresh key pair is generated for each endpoint object, so clients must obtain this object's
     * public key, and a newly created endpoint presents a different server key.
     */
    public final ZMQ.Curve.KeyPair rep_key = ZMQ.Curve.generateKeyPair();
    int compressorcount = 0;
    byte[] timeHolder = new byte[8];
    byte[] recordCountHolder = new byte[4];

    public int getCompressorcount() {
        return compressorcount;
    }

    public int getCompressionRatio() {
        return compressionRatio;
    }

    public long getLastsent() {
        return lastsent;
    }

    public int compressionRatio = 0;


    long lastsent = 0;
    byte[] buff;
    LZ4Factory factoryFast = LZ4Factory.fastestInstance();
    /**
     * Kept as a field so stop() and interrupt(), called from other threads, can close it; start()
     * replaces it each time it runs.
     */
    ZMQ.Socket socket;

    /**
     * Binds a CURVE-secured REP socket and serves requests until told to stop. Each pass reads one
     * JSON request, dispatches on its "type" field to a handler that sends the single reply, then
     * records the apex's last-seen time. After the loop, or on an escaping exception, it closes
     * the socket, shuts the executor down and clears running.
     */
    public void start() {
        keeprunning = true;
        running = true;
        // The ZContext is closed by try-with-resources even on an exception; the explicit close
        // after the loop only makes the order visible.
        try (ZContext context = new ZContext()) {

            log.warn("createSocket server");
            Charset utf8 = Charset.forName("UTF-8");
            log.warn("createSocket socket");

            // REP strictly alternates recv and send: a second send, or a recv without a send in
            // between, fails. Every branch below therefore replies exactly once, using the empty
            // frame when there is nothing to return.
            socket = context.createSocket(ZMQ.REP);
            log.warn("createSocket rep_sk");

            // The generated keys are held as text, so their UTF-8 bytes are what the socket
            // options receive.
            byte[] rep_pk = rep_key.publicKey.getBytes(utf8);
            byte[] rep_sk = rep_key.secretKey.getBytes(utf8);

            // Acting as CURVE server means only clients configured with rep_key.publicKey can
            // complete the handshake.
            socket.setCurveServer(true);

            // Assign server the key pair
            socket.setCurvePublicKey(rep_pk);
            socket.setCurveSecretKey(rep_sk);
            // The socket binds rather than connects, so ROS.ZEROMQ_BROKERS must name a local
            // address and port.
            socket.bind("tcp://" + ROS.ZEROMQ_BROKERS);

            log.warn("while server");
            compressorcount = 0;

            while (!Thread.currentThread().isInterrupted() && ROS.keepRunning && keeprunning) {

                // check for license and sleep 1 second if it's expired
                if (ROS.license != null && ROS.license.expired()) {
                    try {
                        Thread.sleep(1000); // sleep for 1 second
                        continue;
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that sleep cleared, so the while condition
                        // sees it and the loop ends.
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }

                byte[] request = socket.recv(0);
                String string = new String(request, StandardCharsets.UTF_8);

                JSONObject arequest;
                // Malformed JSON still gets an empty reply, which keeps the recv/send alternation
                // intact.
                try {
                    arequest = new JSONObject(string);
                } catch (JSONException e) {
                    log.warn("Invalid request: " + e.getMessage());
                    socket.send(empty, 0);
                    continue;
                }

                log.debug("Received request:  " + arequest.toString().length());

                long start = System.currentTimeMillis();
                // A request without "type" is answered with an empty frame and skips the last-seen
                // update below.
                if(arequest.has("type")) {
                    switch(arequest.getString("type")) {

                        case "forensics":
                            // lastseen is mandatory for forensics; skip defaults to 0, meaning the
                            // first matching stored file.
                            if (!arequest.has("lastseen")) {
                                log.warn("forensics request missing lastseen: " + arequest);
                                socket.send(empty, 0);
                                break;
                            }
                            doForensics(socket, arequest.getLong("lastseen"), arequest.has("skip")?arequest.getInt("skip"):0, arequest);
                            break;

                        case "interfaces":
                            doInterfacesJSON(socket, arequest);
                            break;

                        case "devices":
                                doDevicesJSON(socket, arequest);
                            break;

                        case "apex-sites-sync":
                            syncTrafficGroupsFromApexSites(socket, arequest);
                            break;

                        case "apex-site-sync":
                            syncTrafficGroupFromApexSite(socket, arequest);
                            break;

                        case "snmpstatus":
                            doSnmpStatusJSON(socket, arequest);
                            break;

                        case SESSION_EVENTS_STREAM: {
                            if (!arequest.has("apexid") || !arequest.has("lastseen")) {
                                log.warn("session_events request missing apexid or lastseen: " + arequest);
                                socket.send(empty, 0);
                                break;
                            }
                            // ApexList is keyed by the decimal string of the id, so a numeric
                            // apexid of 42 is looked up as "42".
                            String aid = "" + arequest.getLong("apexid");
                            CApex bidirApex = ros.ApexList.get(aid);
                            if (bidirApex == null) {
                                log.warn("Unknown Apex ID " + arequest);
                                socket.send(empty, 0);
                                break;
                            }
                            doSessionEvents(socket, arequest.getLong("lastseen"), bidirApex);
                            break;
                        }

                        default:log.debug("Unknown request type:" + arequest.toString());
                            socket.send(empty, 0);
                            break;

                    }

                        log.debug("Received request " + arequest.getString("type") + " done. took:" + (System.currentTimeMillis() - start));

                    // Only requests that carry a numeric "apexid" are credited here, and only
                    // after the handler has replied. The two sync requests use the string
                    // "apex_id" and update last-seen inside their own handlers. A non-numeric
                    // apexid makes getLong throw, which leaves the loop.
                    if (arequest.has("apexid")) {
                        String apexId = ""+arequest.getLong("apexid");
                        if (ros.ApexList.containsKey(apexId)) {
                            ros.ApexList.get(apexId).updateLastSeen(arequest.getString("type"));
                        }
                    }
                } else {
                    log.debug("No request type:"+arequest.toString());
                    socket.send(empty, 0);
                    continue;
                }
            }

            log.warn("while server exiting");

            // Clean up context
            context.close();

            if(socket != null ) {
                socket.close();
            }

        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            if(socket != null ) {
                socket.close();
            }
        }
        // Final close, wrapped so that an exception while closing cannot skip the executor
        // shutdown and the reset of running.
        try {
            if(socket != null ) {
                socket.close();
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        // Waits at most one minute for submitted tasks. After shutdown the pool takes no new
        // tasks, and that stays true if start() is called again on this object.
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            log.debug(e, e.fillInStackTrace());

        }

        running = false;
    }


    /**
     * Time of the last rebuild of snmpStatus; together they form a cache shared by every
     * snmpstatus request.
     */
    private long lastStatusUpdate;
    JSONObject snmpStatus;

    /**
     * Replies with the SNMP status of every known device as deflated JSON of the form
     * {"devices":[...]}, rebuilding the JSON at most once per minute and compressing it afresh for
     * each request.
     */
    private void doSnmpStatusJSON(ZMQ.Socket socket, JSONObject arequest) {
        long now = System.currentTimeMillis();
        // A null cache forces the first build. For example, with a build at t=0, a request at 59
        // 999 ms reuses the cache and one at 60 000 ms rebuilds it.
        if(snmpStatus == null || now-lastStatusUpdate >= 60000) {
            JSONArray jsa = new JSONArray();

            ROS.customerData.devices.values().forEach(dev -> {
                JSONObject d = dev.toSnmpStatusJSON(true);
                jsa.put(d);
            });

            snmpStatus = new JSONObject().put("devices", jsa);

            lastStatusUpdate = now;
        }

        // Compression level 2 favours speed over size; a new Deflater per call means concurrent
        // state is never shared between requests.
        Deflater interfaceDefalter = new Deflater(2);
        byte bi[] = snmpStatus.toString().getBytes();
        // deflate() is called only once, so the whole compressed stream must fit into this buffer
        // of input length plus 10 000 bytes; the returned count is the number of bytes actually
        // written.
        byte[] compressedInterfaceOutput = new byte[bi.length+10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();

        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        // Percentage saved, truncated toward zero: 10 000 input bytes compressed to 2 500 give 75;
        // output larger than the input gives a negative value.
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) bi.length)));

        if (compressedInterfaceOutput != null) {
            try {
                // Copying to the returned length trims the unused tail of the oversized buffer
                // before sending.
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doSnmpStatus Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio + " " + arequest.toString());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);

            }
        } else {
            log.debug("doSnmpStatus no data  " + arequest.toString());
            socket.send(empty, 0);
        }
    }

    /**
     * Shared zero-length frame used as the reply for "no data" and for every error path.
     */
    byte[] empty = new byte[0];


    /**
     * Only closes the socket; keeprunning is left set and no thread is interrupted.
     */
    public void interrupt() {
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            log.debug("interrupt");
        }
    }

    /**
     * Clears the loop flag first, then closes the socket, then interrupts the thread held in self,
     * so whichever check the serving loop reaches next makes it stop.
     */
    public void stop() {
        keeprunning = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            log.debug("interrupt");
        }
        self.interrupt();
    }


    /**
     * Thread entry point; it blocks in start() until serving ends.
     */
    @Override
    public void run() {

        keeprunning = true;
        running = true;
        start();
    }

    /**
     * Builds a storage file name from its creation time, ratio and entry count: filename(5000, 63,
     * 12) gives "zeromq_5000_63_12.compressed". loadAvailable parses names back by position, so
     * changing this order would stop existing files from being indexed.
     */
    static String filename(long currentTimeMillis, long compressionRatio, long compressorcount) {
        return "zeromq_" + currentTimeMillis + "_" + compressionRatio + "_" + compressorcount + ".compressed";
    }




    /**
     * Kept sorted by created, oldest first; Vector synchronises single calls, but iterating over
     * it while another thread changes it can still fail.
     */
    public Vector<CZMQStorageBuffer> availablefiles = new Vector<>();
    /**
     * Rebuilds the file index from the names in the storage directory. Each ".compressed" file
     * name gets its byte size appended, is split on underscores, and a valid name yields one
     * CZMQStorageBuffer whose size is added to totalStoredSize. Files with no entries are deleted,
     * and the list is sorted at the end.
     */
    private void loadAvailable() {
        log.warn("available loadAvailable");
        List<String> fileNames = new ArrayList<>();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(ros.ZEROMQExpireMessageLocation.isEmpty()
                ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator
                : ros.ZEROMQExpireMessageLocation + File.separator))) {
            for (Path path : directoryStream) {
                if(path.getFileName().toString().endsWith(".compressed")) {
                    // For example, "zeromq_5000_63_12.compressed" of 4096 bytes becomes
                    // "zeromq_5000_63_12_4096", which splits into five parts: prefix, created,
                    // ratio, entries and size.
                    fileNames.add(path.getFileName().toString().replace(".compressed", "") + "_" + Files.size(path));
                }
            }

        } catch (IOException e) {

        }

        for (String s : fileNames) {
            String d[] = s.split("_");
            // Names with any other number of parts are logged and left on disk; a non-numeric part
            // in a five-part name throws NumberFormatException out of the constructor.
            if(d.length == 5) {
                // The fourth part is the entry count; zero or negative counts mark the file for
                // deletion instead of indexing.
                if (Long.parseLong(d[3]) > 0) {

                    // Arguments are passed as created, entries, size and ratio, in that order;
                    // getOldestData rebuilds the name from created, compressionRatio and entries,
                    // so the name must round-trip.
                    availablefiles.add(new CZMQStorageBuffer(Long.parseLong(d[1]), Long.parseLong(d[3]), Long.parseLong(d[4]), Long.parseLong(d[2])));
                    totalStoredSize += Long.parseLong(d[4]);
                } else {
                    // Rebuilds the on-disk name without the appended size suffix so the right file
                    // is deleted.
                    String toremove = ((ros.ZEROMQExpireMessageLocation.isEmpty()
                            ? ros.runningargs.get("resourceLocation") + File.separator + "prepos"
                            : ros.ZEROMQExpireMessageLocation
                    ) + File.separator)
                            + "zeromq_" + d[1] + "_" + d[2] + "_" + d[3] + ".compressed";
                    log.warn("Removing :" + toremove + " " + d.length);
                    try {
                        new File(toremove).delete();
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                    }
                }
            } else {
                log.warn("Unknown available file len:"+s+" "+d.length);
            }

        }

        sortAvailableFiled();

        log.debug("available loadAvailable done " + availablefiles.size());
    }

    /**
     * Re-sorts in place; getOldestData relies on ascending creation order to stop early.
     */
    public void sortAvailableFiled() {
        Collections.sort(availablefiles, filebufferComparitor);
    }


    /**
     * Orders buffers by ascending created. Explicit comparisons avoid the overflow that
     * subtracting two longs could cause; because Collections.sort is stable, equal times keep
     * their load order.
     */
    Comparator filebufferComparitor = new Comparator<CZMQStorageBuffer>() {
        @Override
        public int compare(CZMQStorageBuffer o1, CZMQStorageBuffer o2) {

            if (o1.created < o2.created) {
                return -1;
            }
            if (o1.created > o2.created) {
                return 1;
            }
            return 0;
        }
    };


    public long getTotalStoredSize() {
        return totalStoredSize;
    }

    /**
     * Mean compressionRatio over indexed files, in integer arithmetic: ratios 61 and 62 give 61,
     * and an empty list gives 0.
     */
    public long getPersistCompression() {
        long total = 0;
        long count = 0;
        try {
            // Vector's iterator is fail-fast, so a concurrent change throws here and the average
            // is taken over the files counted so far.
            for (CZMQStorageBuffer b : availablefiles) {

                total += b.compressionRatio;
                count++;
            }
        } catch (Exception e) {
            //availablefiles is changing
            log.warn(e, e.fillInStackTrace());
        }
        if(count==0) {
            return 0;
        }
        return total/count;
    }

    /**
     * Sums sizes fresh from the list each call, whereas totalStoredSize is a running total that in
     * this class is added to only in loadAvailable.
     */
    public long getPersistSize() {
        long total = 0;

        try {
            for( CZMQStorageBuffer b : availablefiles) {
                total += b.size;
            }
        } catch (Exception e) {
            //availablefiles is changing
            log.warn(e, e.fillInStackTrace());
        }


        return total;
    }

    public long getCompressionEntries() {
        long total = 0;

        try {
            for( CZMQStorageBuffer b : availablefiles) {
                total += b.entries;
            }
        } catch (Exception e) {
            //availablefiles is changing
            log.warn(e, e.fillInStackTrace());
        }


        return total;
    }


    long totalStoredSize = 0;


    public Vector<CZMQStorageBuffer> getAvailablefiles() {
        return availablefiles;
    }

    /**
     * Walks the compressor manager's open file buffers and logs those that are older than the
     * allowed window and whose getModTime value for ROS.ZEROMQExpireDuration is not above that of
     * requestedtime; it changes no state.
     */
    private void checkOldestOpenBuffers(long requestedtime) {
        log.debug("checkOldestOpenBuffers requestedtime:" + requestedtime + "(" + CROSUtils.getDate(requestedtime)+")");
        Iterator<Map.Entry<Long,CZMQFileBuffer>> hmIterator = CZMQCompressorManager.filebuffers.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<Long,CZMQFileBuffer> t = hmIterator.next();
            if (t.getKey() < System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration) {
                if (CROSUtils.getModTime(requestedtime, ROS.ZEROMQExpireDuration) >= CROSUtils.getModTime(t.getKey(), ROS.ZEROMQExpireDuration)) {
                    log.debug("checkOldestOpenBuffers eligible requestedtime:" + requestedtime + "(" + CROSUtils.getDate(requestedtime) + ") buffertime:" + t.getKey() + "(" + CROSUtils.getDate(t.getKey()) + " timebase" + t.getValue().timeBase);
                }
            }
        }


    }


    /**
     * Returns the bytes of the stored file that follows aLong, passing over skip earlier matches,
     * or null. Because the list is sorted oldest first, a file newer than oldestAllowed ends the
     * search. For example, with files created at 100, 200 and 300, aLong 150, skip 1 and
     * oldestAllowed 1000: file 200 is counted as skipped, and file 300 is read and returned.
     */
    private byte[] getOldestData(long aLong, long oldestAllowed, int skip, JSONObject request) {

        int skipped = 0;
        log.debug("getOldestData requested:" + aLong + "(" + CROSUtils.getDate(aLong)+") oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ") " + request + " < availablefiles.size():" + availablefiles.size());

        for (int i = 0; i < availablefiles.size(); i++) {
            CZMQStorageBuffer s = availablefiles.elementAt(i);
            // Files with no entries are logged and never counted toward skip.
            if(s.entries > 0) {
                // Sorted order guarantees that every later file is newer still, so nothing after
                // this point can qualify.
                if (s.created > oldestAllowed) {
                    log.debug("getOldestData at " + i + " no old enough data current oldest is " + s.created + "(" + CROSUtils.getDate(s.created) + ") requested:" + aLong + "(" + CROSUtils.getDate(aLong) + ") oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ") " + request);
                    return null;
                }
                if (s.created > aLong) {
                    log.debug("getOldestData found data   at " + i + " " + s.created + "(" + CROSUtils.getDate(s.created) + ") requested:" + aLong + "(" + CROSUtils.getDate(aLong) + ") oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ") " + request);
                    if (skip == skipped) {

                        try {

                            // The path must be rebuilt exactly as filename() named the file on
                            // disk; otherwise the read throws and is swallowed.
                            byte b[] = Files.readAllBytes(Paths.get((ros.ZEROMQExpireMessageLocation.isEmpty()
                                    ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + filename(s.created, s.compressionRatio, s.entries)
                                    : ros.ZEROMQExpireMessageLocation + File.separator + filename(s.created, s.compressionRatio, s.entries))));
                            log.debug("getOldestData return data  " + s.created + "(" + CROSUtils.getDate(s.created) + ") requested:" + aLong + "(" + CROSUtils.getDate(aLong) + ") oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ") " + request);
                            // An empty read or a failed read falls through, and skipped is still
                            // incremented.
                            if (b != null && b.length > 0) {
                                return b;
                            }
                        } catch (Exception e) {

                        }
                    }
                    skipped++;
                }
            } else {
                log.warn("Skipping 0 record sized file "+filename(s.created, s.compressionRatio, s.entries));
            }
        }

        log.debug("getOldestData no data current requested:" + aLong + "(" + CROSUtils.getDate(aLong) + ") oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ") " + request);

        return null;

    }


    /**
     * Replays stored data only for clients behind the live window: lastseen must be older than now
     * minus ZEROMQWindowAllowedDuration, and files newer than that cutoff are withheld. For
     * example, with a window of 600 000 ms and now at 1 000 000, lastseen 500 000 gets an empty
     * reply, while lastseen 300 000 gets the first file created after 300 000 and no later than
     * 400 000.
     */
    private void doForensics(ZMQ.Socket socket, long lastseen, int skip, JSONObject request) {
        if (lastseen < System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration) {
            byte[] arrayTosend = getOldestData(lastseen, System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration, skip, request);
            if (arrayTosend != null) {
                try {

                    socket.send(arrayTosend, 0);
                    sent++;
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                    socket.send(empty, 0);
                }
            } else {
                log.debug("doForensics no data after:" + lastseen + " " + CROSUtils.getDate(lastseen)+" skip:"+skip+" "+request.toString());
                socket.send(empty, 0);
            }
        } else {
            log.debug("doForensics too soon no data after:" + lastseen + " " + CROSUtils.getDate(lastseen)+" skip:"+skip+" "+request.toString());
            socket.send(empty, 0);
        }
    }

    long interfacerecordid = 0;

    /**
     * Must be a compile-time constant to serve as a switch label; it also names the stream's
     * directory, the flush-interval lookup and the injected "stream_name" metadata.
     */
    private static final String SESSION_EVENTS_STREAM = "session_events";

    /**
     * Replies with every device's toJSON() plus an "interfaces" array of each interface's short
     * JSON, all deflated at level 2 in the same way as the SNMP status reply.
     */
    private void doInterfacesJSON(ZMQ.Socket socket, JSONObject request) {

        JSONArray jsa = new JSONArray();

        ROS.customerData.devices.values().forEach(dev -> {
            JSONObject d = dev.toJSON();

            JSONArray inters = new JSONArray();
            dev.interfaces.values().forEach(inter -> inters.put(inter.toJSONShort()));

            d.put("interfaces", inters);
            jsa.put(d);
        });

        JSONObject devices = new JSONObject().put("devices", jsa);

        Deflater interfaceDefalter = new Deflater(2);
        byte bi[] = devices.toString().getBytes();
        byte[] compressedInterfaceOutput = new byte[bi.length+10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();

        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) bi.length)));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio + " " + request.toString());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);

            }
        } else {
            log.debug("doInterfaces no data  " + request.toString());
            socket.send(empty, 0);
        }
    }

    /**
     * Same reply shape as doInterfacesJSON but without the per-device interface arrays.
     */
    private void doDevicesJSON(ZMQ.Socket socket, JSONObject request) {

        JSONArray jsa = new JSONArray();

        ROS.customerData.devices.values().forEach(dev -> {
            JSONObject d = dev.toJSON();
            jsa.put(d);
        });

        JSONObject devices = new JSONObject().put("devices", jsa);

        Deflater interfaceDefalter = new Deflater(2);
        byte bi[] = devices.toString().getBytes();
        byte[] compressedInterfaceOutput = new byte[bi.length+10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();

        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) bi.length)));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio + " " + request.toString());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);

            }
        } else {
            log.debug("doInterfaces no data " + request.toString());
            socket.send(empty, 0);
        }
    }

    /**
     * Builds a binary interface list: an 8-byte header followed by one FlatBuffers
     * GFInterfaceRecord per interface of every device, deflated and sent as one frame.
     */
    private void doInterfaces(ZMQ.Socket socket) {
        log.debug("doInterfaces");
        FlatBufferBuilder interfacebuilder = new FlatBufferBuilder(0);
        ByteArrayOutputStream interfaceCompressorStream = new ByteArrayOutputStream(32000);

        Deflater interfaceDefalter = new Deflater(2);
        long interfacecount = 0;
        byte[] interfacecounttimeHolder = new byte[8];

        log.debug("doInterfaces interfaceCompressorStream");
        // Reserves eight zero bytes for the header, which is overwritten with the count once the
        // records are written.
        for(int i=0;i<8;i++) {
            interfaceCompressorStream.write(0);
        }
        log.debug("doInterfaces add devices");
        ROS.customerData.devices.values().forEach(dev -> {
            log.debug("doInterfaces add interfaces "+dev);

            dev.interfaces.values().forEach(inter -> addInterface(dev, interfacebuilder, inter, interfaceCompressorStream));
        });

        byte bi[] = interfaceCompressorStream.toByteArray();
        // big-endian interface count in the 8-byte header
        for (int i = 0; i < 8; i++) {
            // Writes the count most significant byte first: i=0 shifts by 56 and i=7 by 0, so a
            // count of 3 becomes 00 00 00 00 00 00 00 03.
            interfacecounttimeHolder[i] = (byte) ((long) (interfacecount >> ((8 - i - 1) << 3)));
        }
        System.arraycopy(interfacecounttimeHolder, 0, bi, 0, 8);

        interfaceDefalter.reset();
        interfaceDefalter.setInput(buff);
        interfaceDefalter.finish();
        byte[] compressedInterfaceOutput = new byte[25000000];
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) bi.length)));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doInterfaces Sent :" + sent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio );
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);

            }
        } else {
            log.debug("doInterfaces no data ");
            socket.send(empty, 0);
        }
    }


    /**
     * Streams finished session-event Parquet files to an apex. Files come from the giga-context
     * manager after lastseen and at least one flush interval old, capped at the batch size. Each
     * file is read whole, gets stream metadata injected into its footer, and is framed with its
     * name and length. Every outcome, including early exits, records the bytes sent (zero on
     * failure) in the apex's bidirectional stats and sends exactly one reply.
     */
    private void doSessionEvents(ZMQ.Socket socket, long lastseen, CApex apex) {
        final long startMs = System.currentTimeMillis();
        final String apexId = apex.getId();

        // Validate that session_events streaming is enabled and configured
        if (!ROS.GIGACONTEXT_CONFIGURED || ros.gigaContextManager == null) {
            log.debug("doSessionEvents apex=" + apexId + " not configured: GIGACONTEXT_CONFIGURED="
                    + ROS.GIGACONTEXT_CONFIGURED + " gigaContextManager=" + (ros.gigaContextManager != null ? "non-null" : "null"));
            apex.updateBidirStats(0);
            socket.send(empty, 0);
            return;
        }

        CGigaContextConfig.GigaContextRoot gc = ros.gigaContextManager.getGigaContextRoot();
        if (gc == null || gc.dataPath == null || gc.dataPath.isEmpty()) {
            log.debug("doSessionEvents apex=" + apexId + " gigacontext data path not accessible");
            apex.updateBidirStats(0);
            socket.send(empty, 0);
            return;
        }

        final String dataPath = gc.dataPath;
        final String nodeId = gc.nodeId;
        // The flush interval is looked up per stream, so a file is held back until its writer has
        // had a full interval to finish it.
        final long flushIntervalMs = ros.gigaContextManager.getFlushIntervalMillis(SESSION_EVENTS_STREAM);
        final String version = ROS.defaultProps.getProperty("VERSION", "");

        // Check that the directory exists before stat-ing files
        Path streamDir = Paths.get(dataPath, nodeId, SESSION_EVENTS_STREAM);
        if (!Files.exists(streamDir)) {
            log.debug("doSessionEvents apex=" + apexId + " stream directory not found: " + streamDir);
            apex.updateBidirStats(0);
            socket.send(empty, 0);
            return;
        }

        // Grace period: only send files that are at least one flush interval old
        long graceThreshold = System.currentTimeMillis() - flushIntervalMs;

        // Retrieve up to SESSION_EVENTS_BATCH_SIZE files newer than lastseen
        List<CGigaContextManager.BidirFileEntry> toSend =
                ros.gigaContextManager.getBidirFilesAfter(lastseen + 1, graceThreshold, ros.SESSION_EVENTS_BATCH_SIZE);

        if (toSend.isEmpty()) {
            log.debug("doSessionEvents apex=" + apexId + " no new files after lastseen:" + lastseen
                    + " (" + CROSUtils.getDate(lastseen) + ")");
            apex.updateBidirStats(0);
            socket.send(empty, 0);
            return;
        }

        // Build the response frame:
        //   4-byte int32 (file count) + N per file records:
        //     4-byte int32 (filename length) + UTF-8 bare filename +
        //     8-byte int64 (metadata-injected parquet file length) + parquet file bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String lastFilename = "";
        try {
            int count = toSend.size();
            // A count of 2 is written as 00 00 00 02, most significant byte first.
            out.write((count >> 24) & 0xFF);
            out.write((count >> 16) & 0xFF);
            out.write((count >>  8) & 0xFF);
            out.write( count        & 0xFF);

            for (CGigaContextManager.BidirFileEntry entry : toSend) {
                String filename = entry.path.getFileName().toString();
                lastFilename = filename;

                // Build injection metadata from file properties + version
                Map<String,String> kv = new LinkedHashMap<>();
                kv.put("stream_name",      SESSION_EVENTS_STREAM);
                kv.put("node_id",          nodeId);
                kv.put("start_time",       String.valueOf(entry.dataStartTimeMs));
                kv.put("end_time",         String.valueOf(entry.dataEndTimeMs));
                kv.put("source_file_name", filename);
                kv.put("file_size",        String.valueOf(entry.fileSizeBytes));
                kv.put("valletia_version", version);

                // Each file is read fully into memory, and the frame accumulates the whole batch;
                // toByteArray then copies it, so peak memory is roughly twice the batch size.
                byte[] raw = Files.readAllBytes(entry.path);
                byte[] injected = ParquetFooterInjector.injectMetadata(raw, kv);
                raw = null; // release early

                byte[] nameBytes = filename.getBytes(StandardCharsets.UTF_8);
                int nameLen = nameBytes.length;

                // 4-byte int32 filename length (big-endian)
                out.write((nameLen >> 24) & 0xFF);
                out.write((nameLen >> 16) & 0xFF);
                out.write((nameLen >>  8) & 0xFF);
                out.write( nameLen        & 0xFF);

                // Filename bytes
                out.write(nameBytes);

                // 8-byte int64 file/payload length (big-endian)
                long dataLen = injected.length;
                out.write((int)((dataLen >> 56) & 0xFF));
                out.write((int)((dataLen >> 48) & 0xFF));
                out.write((int)((dataLen >> 40) & 0xFF));
                out.write((int)((dataLen >> 32) & 0xFF));
                out.write((int)((dataLen >> 24) & 0xFF));
                out.write((int)((dataLen >> 16) & 0xFF));
                out.write((int)((dataLen >>  8) & 0xFF));
                out.write((int)( dataLen        & 0xFF));

                // Parquet data
                out.write(injected);
            }

            byte[] frame = out.toByteArray();
            // Stats record the frame size before the send; a send failure is not reflected here.
            apex.updateBidirStats(frame.length);

            long firstMs = toSend.get(0).dataStartTimeMs;
            long lastMs  = toSend.get(toSend.size() - 1).dataStartTimeMs;
            log.debug("doSessionEvents apex=" + apexId
                    + " sending " + count + " files from " + firstMs + "(" + CROSUtils.getDate(firstMs) + ")"
                    + " to " + lastMs + "(" + CROSUtils.getDate(lastMs) + ")"
                    + " lastseen:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")"
                    + " frameBytes:" + frame.length
                    + " tookMs:" + (System.currentTimeMillis() - startMs));
            socket.send(frame, 0);
            sent++;

        } catch (IOException e) {
            log.warn("doSessionEvents apex=" + apexId + " send failed for file: " + lastFilename
                    + " lastSeen: " + lastseen + " " + e.getMessage(), e);
            apex.updateBidirStats(0);
            socket.send(empty, 0);
        }
    }



    /**
     * Encodes one interface as a finished GFInterfaceRecord and appends its bytes to the stream.
     * The IP vector and the three strings are created before the table because FlatBuffers
     * requires nested objects to exist before the table that references them. Records are appended
     * back to back without a length prefix.
     */
    private void addInterface(CDevice dev, FlatBufferBuilder interfacebuilder, CInterface inter, ByteArrayOutputStream stream) {
        int dev_ipOffset = interfacebuilder.createByteVector(dev.ip.toByteArray());

        int ifdescrOffset = interfacebuilder.createString(inter.ifDescr);
        int ifnameOffset = interfacebuilder.createString(inter.ifName);
        int ifaliasOffset = interfacebuilder.createString(inter.ifAlias);
        int i = GFInterfaceRecord.createGFInterfaceRecord(interfacebuilder,
                dev_ipOffset,
                inter.ifindex,
                inter.type,
                inter.speedIn,
                inter.speedOut,
                ifdescrOffset,
                ifnameOffset,
                ifaliasOffset);

        interfacebuilder.finish(i);

        try {
            stream.write(interfacebuilder.sizedByteArray());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }

    }

    private void findInterfacesForTrafficGroup(CTrafficGroup trafficGroup, String ip) {
        ConcurrentHashMap<BigInteger, CDevice> devices = ROS.customerData.getDevices();
        for(BigInteger deviceID : devices.keySet()) {
            CDevice device = devices.get(deviceID);

            ConcurrentHashMap<Integer, CInterface> interfaces = device.interfaces();
            for(Integer interfacePos : interfaces.keySet()) {
                CInterface theInterface = interfaces.get(interfacePos);

                ConcurrentHashMap<BigInteger, CInterfaceIP> interfaceIPs = theInterface.getInterfaceIPs();
                if(!interfaceIPs.isEmpty()) {
                    for(BigInteger interfaceIPKey : interfaceIPs.keySet()) {
                        CInterfaceIP interfaceIP = interfaceIPs.get(interfaceIPKey);
                        if(CROSUtils.isIPInSubnet(ip, CROSUtils.inet_btoa(interfaceIP.getIp()), CROSUtils.inet_btoa(interfaceIP.getMask()))) {
                            log.debug("Adding device/interface to group "+trafficGroup+" device:" + device.getIP() + " ifindex:" + theInterface.getIfindex());
                            // An interface with several matching addresses triggers addDevice once
                            // for each of them.
                            trafficGroup.addDevice(device.getIP(), theInterface.getIfindex(), ros);
                        }
                    }
                }

            }
        }
    }

    /**
     * Reconciles the traffic groups with a full site list. A group whose name is not a key of
     * tgsSubnetsData is removed, whatever created it. Within a kept group, each subnet whose
     * "start-end" key is not in that site's list is dropped from memory, from the
     * trafficgroupsubnets table and from the GeoIP manager. The GeoIP source ids are
     * resynchronised at the end.
     */
    private void cleanUpAfterApexSitesSync(HashMap<String, ArrayList<String>> tgsSubnetsData) {
        log.debug("cleanUpAfterApexSitesSync");
        CTrafficGroups trafficGroups = ros.getCTrafficGroups();

        List<Integer> trafficGroupsToRemove = new ArrayList<>();

        for(CTrafficGroup trafficGroup : trafficGroups.getAllTrafficGroups()) {
            if(!tgsSubnetsData.containsKey(trafficGroup.name)) {
                log.debug("cleanUpAfterApexSitesSync removing:" + trafficGroup.name + " " + trafficGroup.getId());
                trafficGroupsToRemove.add(trafficGroup.getId());
            } else {
                HashSet<CTrafficGroupEntry> trafficGroupSubnets = trafficGroup.getSubnets();
                for (Iterator<CTrafficGroupEntry> trafficGroupSubnetsIt = trafficGroupSubnets.iterator(); trafficGroupSubnetsIt.hasNext(); ) {
                    CTrafficGroupEntry subnet = trafficGroupSubnetsIt.next();
                    // The key format, dotted start and end joined by "-", must match the strings
                    // built in processApexSiteSubnets, or every subnet would look stale and be
                    // deleted.
                    String subnetKey = CROSUtils.inet_btoa(subnet.getStartEntry()) + "-" + CROSUtils.inet_btoa(subnet.getEndEntry());
                    boolean hasSubnet = tgsSubnetsData.get(trafficGroup.name).contains(subnetKey);
                    if (!hasSubnet) {
                        // Removing through the iterator is what allows the HashSet to shrink
                        // during the scan without a ConcurrentModificationException.
                        trafficGroupSubnetsIt.remove();
                        log.debug("cleanUpAfterApexSitesSync removing subnet from " + trafficGroup.name + " " + subnetKey + " " + hasSubnet);
                        ros.getDatabaseManager().executePrepared("delete from trafficgroupsubnets where id=? and startip=? and endip=?",
                                new Object[]{trafficGroup.getId(),
                                        subnet.getStartEntry(),
                                        subnet.getEndEntry()}
                        );
                        ros.getGeoipmanager().removeGeoIP(subnet.getStartEntry(), subnet.getEndEntry(), trafficGroup.getId());
                    }
                }

            }
        }

        // Groups are removed after the scan rather than during it, so the collection returned by
        // getAllTrafficGroups is not changed while it is being iterated.
        for (Integer id : trafficGroupsToRemove) {
            log.debug("cleanUpAfterApexSitesSync removing traffic group: " + id);
            ros.removeTrafficGroup(id);
        }
        ros.getGeoipmanager().syncGeoIPsWithSourceIDs();

    }


    /**
     * Registers a site subnet as a GeoIP range tied to the traffic group, with the site's
     * coordinates. Public ranges take country and region from a lookup of the start address, while
     * private ranges get empty strings.
     */
    private void addGeoIPRangeFromApexSiteSubnet(
            BigInteger startip,
            BigInteger endip,
            Double lat,
            Double longd,
            Integer tgid,
            String apexId) {

        if(!CROSUtils.isPrivateAddressing(startip)) {
            String[] countryRegion = ros.getGeoipmanager().getIPCountryRegion(CROSUtils.inet_btoa(startip));
            ros.getGeoipmanager().addRange(
                    startip,
                    endip,
                    countryRegion[0],
                    countryRegion[1],
                    lat,
                    longd,
                    tgid,
                    false
            );
        } else {
            ros.getGeoipmanager().addRange(
                    startip,
                    endip,
                    "",
                    "",
                    lat,
                    longd,
                    tgid,
                    false
            );
        }
    }

    /**
     * Turns one apex site into a traffic group and returns its subnets as normalised "start-end"
     * strings. The group is created with all subnets if the name is new; an existing group only
     * has its description refreshed. Each subnet is then attached to matching interfaces, added as
     * an entry and registered as a GeoIP range. Missing JSON fields throw JSONException to the
     * caller.
     */
    private ArrayList<String> processApexSiteSubnets(JSONObject site, String apexId) throws Exception {

        String siteName = site.getString("name");
        JSONObject siteLocation = site.getJSONObject("location");
        String siteDescription = siteLocation.getString("name");
        Double lat = siteLocation.getDouble("latitude");
        Double longd = siteLocation.getDouble("longitude");
        JSONArray siteSubnets = site.getJSONArray("subnets");

        long timeNow = System.currentTimeMillis();
        String tgUser = "Apex-" + apexId;

        ArrayList<String> subnetsRanges = new ArrayList<>();

        // One [start, end] pair per subnet, in payload order; each row is replaced as it is
        // parsed.
        BigInteger newsubnets[][] = new BigInteger[siteSubnets.length()][2];
        for (int j = 0; j < siteSubnets.length(); j++) {
            String subnetValue = siteSubnets.getJSONObject(j).getString("value").replaceAll("\\s+", "");
            if (subnetValue.contains("-")) {
                String[] ips = subnetValue.split("-");
                newsubnets[j] = new BigInteger[]{CROSUtils.inet_atob(ips[0]), CROSUtils.inet_atob(ips[1])};
            } else if (subnetValue.contains("/")) {
                BigInteger[] d = CROSUtils.getIPRange(subnetValue.split("/"));
                newsubnets[j] = new BigInteger[]{d[0], d[1]};
            } else {
                BigInteger[] d = CROSUtils.getIPRange(new String[]{subnetValue, "32"});
                newsubnets[j] = new BigInteger[]{d[0], d[1]};
            }
            // The key is built from the parsed numbers, not the raw text, so it matches the keys
            // that cleanup derives from stored entries.
            subnetsRanges.add(CROSUtils.inet_btoa(newsubnets[j][0])+"-"+CROSUtils.inet_btoa(newsubnets[j][1]));

        }
        CTrafficGroup tg;

        if (!ROS.trafficGroupExists(siteName)) {
            tg = ros.addTrafficGroup(timeNow, tgUser, siteName, siteDescription, newsubnets, false, null, false,-1);
        } else {
            tg = ROS.masterTrafficGroups.getTrafficGroup(siteName);
            // Only a changed description triggers a database write; natted is written back with
            // its current value.
            if (!tg.desc.equals(siteDescription)) {
                try {
                    tg.desc = siteDescription;
                    ros.databaseManager.executePrepared("update trafficgroups set description=?,natted=? where id=?", new Object[]{tg.desc, tg.natted, tg.id});

                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }

            }
        }

        for(int j=0;j<siteSubnets.length();j++) {

            findInterfacesForTrafficGroup(tg, CROSUtils.inet_btoa(newsubnets[j][0]));

            tg.addSubnetEntry(new CTrafficGroupEntry(tg, newsubnets[j][0], newsubnets[j][1]));

            addGeoIPRangeFromApexSiteSubnet(
                    newsubnets[j][0],
                    newsubnets[j][1],
                    lat,
                    longd,
                    tg.getId(),
                    apexId
            );

        }

        return subnetsRanges;
    }

    /**
     * Variant of processApexSiteSubnets that calls addTrafficGroup once for every subnet, each
     * time with the site name and a single range, and has no path for a group that already exists.
     */
    private ArrayList<String> processApexSiteSubnetsOrigTeo(JSONObject site, String apexId) throws Exception {

        String siteName = site.getString("name");
        JSONObject siteLocation = site.getJSONObject("location");
        String siteDescription = siteLocation.getString("name");
        Double lat = siteLocation.getDouble("latitude");
        Double longd = siteLocation.getDouble("longitude");
        JSONArray siteSubnets = site.getJSONArray("subnets");

        long timeNow = System.currentTimeMillis();
        String tgUser = "Apex-" + apexId;

        ArrayList<String> subnetsRanges = new ArrayList<>();

        for (int j = 0; j < siteSubnets.length(); j++) {
            String subnetValue = siteSubnets.getJSONObject(j).getString("value").replaceAll("\\s+", "");
            if (subnetValue.contains("-")) {
                String[] ips = subnetValue.split("-");
                CTrafficGroup trafficGroup = ros.addTrafficGroup(timeNow, tgUser, siteName, siteDescription, new BigInteger[][]{{CROSUtils.inet_atob(ips[0]), CROSUtils.inet_atob(ips[1])}}, false, null, false,-1);
                // Here the range key is the address text as sent, not re-formatted from the parsed
                // numbers.
                subnetsRanges.add(ips[0] + "-" + ips[1]);

                findInterfacesForTrafficGroup(trafficGroup, ips[0]);

                addGeoIPRangeFromApexSiteSubnet(
                        CROSUtils.inet_atob(ips[0]),
                        CROSUtils.inet_atob(ips[1]),
                        lat,
                        longd,
                        trafficGroup.getId(),
                        apexId
                );
            } else if (subnetValue.contains("/")) {
                BigInteger[] d = CROSUtils.getIPRange(subnetValue.split("/"));
                CTrafficGroup trafficGroup = ros.addTrafficGroup(timeNow, tgUser, siteName, siteDescription, new BigInteger[][]{{d[0], d[1]}}, false, null, false,-1);
                subnetsRanges.add(CROSUtils.inet_btoa(d[0])+"-"+CROSUtils.inet_btoa(d[1]));

                findInterfacesForTrafficGroup(trafficGroup, CROSUtils.inet_btoa(d[0]));

                addGeoIPRangeFromApexSiteSubnet(
                        d[0],
                        d[1],
                        lat,
                        longd,
                        trafficGroup.getId(),
                        apexId
                );
            } else {
                BigInteger[] d = CROSUtils.getIPRange(new String[]{subnetValue, "32"});
                CTrafficGroup trafficGroup = ros.addTrafficGroup(timeNow, tgUser, siteName, siteDescription, new BigInteger[][]{{d[0], d[1]}}, false, null, false,-1);
                subnetsRanges.add(CROSUtils.inet_btoa(d[0])+"-"+CROSUtils.inet_btoa(d[1]));

                findInterfacesForTrafficGroup(trafficGroup, CROSUtils.inet_btoa(d[0]));

                addGeoIPRangeFromApexSiteSubnet(
                        d[0],
                        d[1],
                        lat,
                        longd,
                        trafficGroup.getId(),
                        apexId
                );
            }
        }
        return subnetsRanges;
    }

    /**
     * Handles a full site list from an apex. The acknowledgement is sent before any processing;
     * changes are then applied only if the apex id equals ROS.apexIdUpdateTgPermit. Every site is
     * processed, after which cleanUpAfterApexSitesSync removes groups and subnets that are no
     * longer listed.
     */
    private void syncTrafficGroupsFromApexSites(ZMQ.Socket socket, JSONObject request) {
        // Set before any check, so even rejected or malformed requests mark the instance as having
        // apex sites.
        ros.hasApexSites = true;
        boolean replied = false;
        try {
            if (ros.loading) {
                socket.send(empty, 0);
                log.warn("syncTrafficGroupsFromApexSites loading state");
                return;
            }

            if(!request.has("payload") || !request.has("apex_id")) {
                socket.send(empty, 0);
                log.warn("syncTrafficGroupsFromApexSites invalid request");
                return;
            }

            String apexId = request.getString("apex_id");

            if (ros.ApexList.containsKey(apexId)) {
                ros.ApexList.get(apexId).updateLastSeen(request.getString("type"));
            }

            JSONArray aApexSites = request.getJSONArray("payload");
            // The acknowledgement completes the REP exchange early; for example, 3 sites give "3
            // sites received". From here on the catch must not reply again, which is what replied
            // tracks.
            socket.send(aApexSites.length() + " sites received", 0);
            replied = true;
            log.debug("syncTrafficGroupsFromApexSites received " + aApexSites.length() + " sites from Apex " + apexId + " " + ros.ApexList.get(apexId).host);

            log.debug("ROS.apexIdUpdateTgPermit " + ROS.apexIdUpdateTgPermit);
            // Apexes without the permit are acknowledged but change nothing.
            if( !ROS.apexIdUpdateTgPermit.equals(apexId) ) {
                log.debug("syncTrafficGroupsFromApexSites traffic group updates not permitted for Apex " + apexId + " " + ros.ApexList.get(apexId).host);
                return;
            }

            HashMap<String, ArrayList<String>> tgsSubnetsData = new HashMap<>();

            for(int i = 0; i < aApexSites.length(); i++) {
                JSONObject site = aApexSites.getJSONObject(i);
                // If a site throws here, sites processed earlier stay applied, cleanup is skipped
                // and expectingMassTgSync keeps its value.
                ArrayList<String> procSubnetRanges = processApexSiteSubnets(site, apexId);
                tgsSubnetsData.put(site.getString("name"), procSubnetRanges);
            }
            cleanUpAfterApexSitesSync(tgsSubnetsData);

            ROS.expectingMassTgSync = false;
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            if (!replied) {
                socket.send(empty, 0);
            }
        }
    }

    /**
     * Applies one site change (insert, update or remove) from an apex, acknowledging before
     * processing and only acting if the apex holds the update permit. An update prunes subnets
     * that are no longer listed and removes the group under the site's old name when the site was
     * renamed.
     */
    private void syncTrafficGroupFromApexSite(ZMQ.Socket socket, JSONObject request) {
        boolean replied = false;
        try {
            if (ros.loading) {
                socket.send(empty, 0);
                log.warn("syncTrafficGroupFromApexSite loading state");
                return;
            }

            if(!request.has("payload") || !request.has("apex_id")) {
                socket.send(empty, 0);
                log.warn("syncTrafficGroupFromApexSite invalid request");
                return;
            }

            String apexId = request.getString("apex_id");
            if (ros.ApexList.containsKey(apexId)) {
                ros.ApexList.get(apexId).updateLastSeen(request.getString("type"));
            }
            // The payload must hold "updateType" and "site"; a missing field throws before the
            // reply, so the catch sends the empty frame.
            String updateType = request.getJSONObject("payload").getString("updateType");
            JSONObject site = request.getJSONObject("payload").getJSONObject("site");
            String siteName = site.getString("name");

            socket.send(siteName + " site received " + updateType, 0);
            replied = true;
            log.debug("syncTrafficGroupFromApexSite received [" + updateType + "] " + siteName + " site from Apex " + apexId + " " + ros.ApexList.get(apexId).host);

            log.debug("ROS.apexIdUpdateTgPermit " + ROS.apexIdUpdateTgPermit);
            if(!ROS.apexIdUpdateTgPermit.equals(apexId) ) {
                log.debug("syncTrafficGroupFromApexSite traffic group updates not permitted for Apex " + apexId + " " + ros.ApexList.get(apexId).host);
                return;
            }

            switch (updateType) {
                case "insert":
                case "update":
                    // Checked before processApexSiteSubnets, because that call creates the group;
                    // a new group has nothing to prune.
                    boolean isNew = !ROS.trafficGroupExists(siteName);
                    ArrayList<String> subnetsRanges = processApexSiteSubnets(site, apexId);
                    if (!isNew) {
                        CTrafficGroup trafficGroup = ROS.getTrafficGroupByName(siteName);
                        HashSet<CTrafficGroupEntry> trafficGroupSubnets = trafficGroup.getSubnets();
                        for (Iterator<CTrafficGroupEntry> trafficGroupSubnetsIt = trafficGroupSubnets.iterator(); trafficGroupSubnetsIt.hasNext(); ) {
                            CTrafficGroupEntry subnet = trafficGroupSubnetsIt.next();
                            String subnetKey = CROSUtils.inet_btoa(subnet.getStartEntry()) + "-" + CROSUtils.inet_btoa(subnet.getEndEntry());
                            boolean hasSubnet = subnetsRanges.contains(subnetKey);
                            if (!hasSubnet) {
                                trafficGroupSubnetsIt.remove();
                                log.debug("Updated site " + siteName + " removing subnet from " + trafficGroup.name + " " + subnetKey + " " + hasSubnet);
                                ros.getDatabaseManager().executePrepared("delete from trafficgroupsubnets where id=? and startip=? and endip=?",
                                        new Object[]{trafficGroup.getId(),
                                                subnet.getStartEntry(),
                                                subnet.getEndEntry()}
                                );
                                ros.getGeoipmanager().removeGeoIP(subnet.getStartEntry(), subnet.getEndEntry(), trafficGroup.getId());
                            }
                        }
                    }
                    // "outdatedSite" must be present for insert and update alike; without it the
                    // exception comes after the acknowledgement, so the GeoIP resync below is
                    // skipped.
                    String oldSiteName = request.getJSONObject("payload").getJSONObject("outdatedSite").getString("name");
                    // A rename is detected by differing names: if "Lab-A" became "Lab-B", the
                    // group still named "Lab-A" is removed once "Lab-B" has been processed.
                    if (!oldSiteName.isEmpty() && !siteName.equals(oldSiteName) && ROS.trafficGroupExists(oldSiteName)) {
                        log.debug("Removing traffic group " + oldSiteName);
                            ros.removeTrafficGroup(ROS.getTrafficGroupByName(oldSiteName).getId());
                    }
                    break;

                case "remove":
                    log.debug("Removing traffic group " + siteName);
                    if (ROS.trafficGroupExists(siteName)) {
                        ros.removeTrafficGroup(ROS.getTrafficGroupByName(siteName).getId());
                    }
                    break;
            }

            // Runs after any update type, including unknown ones that changed nothing.
            ros.getGeoipmanager().syncGeoIPsWithSourceIDs();
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            if (!replied) {
                socket.send(empty, 0);
            }
        }
    }
}
