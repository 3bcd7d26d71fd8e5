/*
 * A plain holder filled once by its constructor; it keeps the given buffer array itself, so later
 * changes to that array show through.
 */
package ros;

import java.math.BigInteger;

/**
 * One received syslog message, queued from a receiver to a syslog parser thread.
 */
public class CSyslogData {

    long time;
    BigInteger srcIP;
    int srcport;
    byte[] buffer;
    String string;

    public CSyslogData(long time, BigInteger srcIP, int srcport, byte[] buffer, String string) {
        this.time = time;
        this.srcIP = srcIP;
        this.srcport = srcport;
        this.buffer = buffer;
        this.string = string;
    }
}
