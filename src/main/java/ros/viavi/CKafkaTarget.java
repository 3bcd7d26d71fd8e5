/*
 * Wraps one Kafka producer fed by a queue of records. addToSend puts records into the queue, and
 * run, on its own thread, toggles the queue and sends every record in its processing list,
 * tracking a per-second send rate. The static configure methods write shared settings into ROS and
 * rebuild the producer of every endpoint in ROS.kafkaEndpoints. createProducer builds Kafka
 * properties from those shared settings into the instance's props.
 */
package ros.viavi;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.log4j.Logger;

import ros.MyVectorProducer;
import ros.ROS;

/*
 * An endpoint for kafka. This class keeps track of a kafka endpoint to send messages to.
 */
public class CKafkaTarget implements Runnable {

    private final static Logger log = Logger.getLogger("CKafkaTarget");

    /**
     * Reused across createProducer calls, so SSL keys are removed explicitly when no truststore is
     * set; otherwise old values would carry over.
     */
    Properties props = new Properties();

    /**
     * Number of records sent in the last window of just over a second, written by run.
     */
    public long fps = 0;
    public long maxfps = 0;

    public long getMaxfps() {
        return maxfps;
    }

    public long recordCount = 0;
    public long recordCountTime = 0;
    public Producer<String, byte[]> producer;

    /*
	 * Configure is used to reset configuration of all kafka endpoints
     */
    public static void configure(String aKAFKA_BROKERS, String aKAFKA_TRUSTSTORE, String aKAFKA_TRUSTSTOREPASS, Integer aMESSAGE_COUNT, String aTOPIC_NAME, String aGROUP_ID_CONFIG, Integer aMAX_NO_MESSAGE_FOUND_COUNT, String aOFFSET_RESET_LATEST, String aOFFSET_RESET_EARLIER, Integer aMAX_POLL_RECORDS) {
        // Cleared first, so if there are no endpoints to rebuild the flag stays false.
        ROS.KAFKA_CONFIGURED = false;

        ROS.KAFKA_BROKERS = aKAFKA_BROKERS;
        ROS.KAFKA_TRUSTSTORE = aKAFKA_TRUSTSTORE;
        ROS.KAFKA_TRUSTSTOREPASS = aKAFKA_TRUSTSTOREPASS;

        ROS.KAFKA_MESSAGE_COUNT = aMESSAGE_COUNT;
        ROS.KAFKA_TOPIC_NAME = aTOPIC_NAME;
        ROS.KAFKA_GROUP_ID_CONFIG = aGROUP_ID_CONFIG;
        ROS.KAFKA_MAX_NO_MESSAGE_FOUND_COUNT = aMAX_NO_MESSAGE_FOUND_COUNT;
        ROS.KAFKA_OFFSET_RESET_LATEST = aOFFSET_RESET_LATEST;
        ROS.KAFKA_OFFSET_RESET_EARLIER = aOFFSET_RESET_EARLIER;
        ROS.KAFKA_MAX_POLL_RECORDS = aMAX_POLL_RECORDS;

        Enumeration<CKafkaTarget> e = ROS.kafkaEndpoints.elements();
        while (e.hasMoreElements()) {
            CKafkaTarget t = e.nextElement();
            t.update();
        }
        log.warn("configure " + toDisplay());
    }

    /*
	 * Configure is used to reset configuration of all kafka endpoints
     */
    public static void configure() {
        log.warn("configure");
        ROS.KAFKA_CONFIGURED = false;
        Enumeration<CKafkaTarget> e = ROS.kafkaEndpoints.elements();
        while (e.hasMoreElements()) {
            CKafkaTarget t = e.nextElement();
            t.update();
        }
        log.warn("configure " + toDisplay());
    }

    /**
     * Closes the old producer before building a new one. ROS.KAFKA_CONFIGURED is shared, so the
     * endpoint updated last decides its value.
     */
    private void update() {
        if (producer != null) {
            producer.close();
        }

        if ((ROS.KAFKA_BROKERS != null) && (!ROS.KAFKA_BROKERS.isEmpty())) {
            producer = createProducer();
            ROS.KAFKA_CONFIGURED = true;
        } else {
            ROS.KAFKA_CONFIGURED = false;
        }
    }

    public static boolean isConfigured() {
        return ROS.KAFKA_CONFIGURED;
    }

    public Producer<String, byte[]> getProducer() {
        return producer;
    }

    public String CLIENT_ID = "valletia";

    /**
     * Field initializers, including props and toSend, run before this body, so createProducer can
     * use them here. With i = 3 the client id is "ValleTiaPart3".
     */
    public CKafkaTarget(int i) {
        CLIENT_ID = "ValleTiaPart" + i;
        if ((ROS.KAFKA_BROKERS != null) && (!ROS.KAFKA_BROKERS.isEmpty())) {
            producer = createProducer();
            ROS.KAFKA_CONFIGURED = true;
        } else {
            ROS.KAFKA_CONFIGURED = false;
        }
    }

    public static String toDisplay() {
        return (("KAFKA_BROKERS:" + ROS.KAFKA_BROKERS)
                + " KAFKA_TRUSTSTORE:" + ROS.KAFKA_TRUSTSTORE)
                + " MESSAGE_COUNT:" + ROS.KAFKA_MESSAGE_COUNT
                + " TOPIC_NAME:" + ROS.KAFKA_TOPIC_NAME
                + " GROUP_ID_CONFIG:" + ROS.KAFKA_GROUP_ID_CONFIG
                + " MAX_NO_MESSAGE_FOUND_COUNT:" + ROS.KAFKA_MAX_NO_MESSAGE_FOUND_COUNT
                + " OFFSET_RESET_LATEST:" + ROS.KAFKA_OFFSET_RESET_LATEST
                + " OFFSET_RESET_EARLIER:" + ROS.KAFKA_OFFSET_RESET_EARLIER
                + " MAX_POLL_RECORDS:" + ROS.KAFKA_MAX_POLL_RECORDS;
    }

    public long sent = 0;
    public long dropped = 0;

    /**
     * Reads the queue's drop counter, not the dropped field.
     */
    public long getDropped() {
        return toSend.dropped;
    }

    public long getLargest() {
        return toSend.getLargest();
    }

    /**
     * Counts only the queue's current list, not records already moved to processing.
     */
    public long getSize() {
        return toSend.current.size();
    }

    public long getSent() {
        return sent;
    }

    /*
	 * test sends test messages using the current settings
     */
    public void test() {
        log.warn("Testing");
        // Called only to refresh props; the returned producer is discarded, and a separate
        // producer, closed by try-with-resources, sends 1000 records to a fixed topic.
        createProducer();
        try (Producer<String, byte[]> aproducer = new KafkaProducer<>(props)) {

            for (int i = 0; i < 1000; i++) {
                aproducer.send(new ProducerRecord<>("gigaflowraw", new String("test1").getBytes()));
            }
            System.out.println("Message  sent !!");

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public final Producer<String, byte[]> createProducer() {
        props.put("bootstrap.servers", ROS.KAFKA_BROKERS);
        props.put("client.id", CLIENT_ID);
        props.put("key.serializer", LongSerializer.class.getName());
        // With acks "0" the producer does not wait for broker acknowledgement, so send failures
        // after hand-off are not seen here.
        props.put("acks", "0");

        // Requires KAFKA_TRUSTSTORE to be non-null; an empty string selects plain connections.
        if (!ROS.KAFKA_TRUSTSTORE.isEmpty()) {
            props.put("security.protocol", "SSL");
            props.remove("ssl.endpoint.identification.algorithm");
            props.put("ssl.truststore.location", ROS.KAFKA_TRUSTSTORE);
            props.put("ssl.truststore.password", ROS.KAFKA_TRUSTSTOREPASS);
        } else {
            props.remove("security.protocol");
            props.remove("ssl.endpoint.identification.algorithm");
            props.remove("ssl.truststore.location");
            props.remove("ssl.truststore.password");
        }
        props.put("value.serializer", ByteArraySerializer.class.getName());

        return new KafkaProducer<>(props);
    }

    @Override
    public void run() {
        long lastSize = 0;
        long lastRun = System.currentTimeMillis();
        long thisCount = 0;
        int count = 0;
        long now;
        while (ROS.keepRunning) {
            lastSize = toSend.size();
            if (lastSize > 0) {
                // The queue's toggle is called before sending, and the records are then read from
                // its processing list.
                toSend.toggle();
                lastSize = toSend.processing.size();
                try {
                    // An exception stops the batch at count. The finally block still clears
                    // processing, so the batch's unsent records are discarded.
                    for (count = 0; count < lastSize; count++) {
                        producer.send(toSend.processing.get(count));
                        thisCount++;
                    }
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                    if (producer == null) {
                        log.warn("producer is null");
                    }
                    if (toSend.processing.get(count) == null) {
                        log.warn("toSend.processing.get(count) is null");
                    }
                    log.warn("at count:" + count + " of " + lastSize + " toSend.processing.size():" + toSend.processing.size() + " toSend.current.size():" + toSend.current.size());
                } finally {
                    toSend.processing.clear();
                }
            }

            //Update the per-second send rate
            now = System.currentTimeMillis();
            // The count is not scaled by the elapsed time: 4500 sends over 1.2 s gives fps 4500.
            if ((now - lastRun) > 1000) {
                fps = thisCount;
                if (fps > maxfps) {
                    maxfps = fps;
                }
                thisCount = 0;
                lastRun = now;
            }
            // Sleeps 150 ms when the last batch held fewer than 100 records, which includes an
            // empty queue. Larger batches loop again at once.
            if (lastSize < 100) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CKafkaTarget.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public long getFps() {
        return fps;
    }
    MyVectorProducer toSend = new MyVectorProducer(false);

    public void addToSend(String topic, String value) {
        // A null value becomes a record with a null payload; other values are encoded as UTF-8
        // bytes. No key is set.
        toSend.addLimited(new ProducerRecord<String, byte[]>(topic, value == null ? null : value.getBytes(StandardCharsets.UTF_8)));
    }

    public void addToSend(ProducerRecord<String, byte[]> producerRecord) {
        toSend.addLimited(producerRecord);
    }
}
