/*
 * A Runnable whose run method throws UnsupportedOperationException on every call.
 */
package ros.servers;

public class CAWSS3Parser implements Runnable {

    @Override
    public void run() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
