package ros.websocket;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import ros.ROS;

/**
 * Outbound websocket connection that CWebSocketClientHandler pushes the summary manager's queue over;
 * reconnects 10 s after the connection drops while the server runs.
 */
public class CWebSocketClient implements Runnable {

    private static final Logger log = Logger.getLogger("CWebSocketClient");

    ROS ros;
    URI destination;
    CWebSocketClientHandler handler;

    public CWebSocketClient(ROS ros, String destination) {
        this.ros = ros;
        this.destination = URI.create(destination);
    }

    @Override
    public void run() {
        while (ROS.keepRunning) {
            WebSocketClient client = new WebSocketClient();
            try {
                client.start();
                handler = new CWebSocketClientHandler(ros);
                client.connect(handler, destination, new ClientUpgradeRequest());
                log.debug("Connecting to " + destination);
                while (ROS.keepRunning && !handler.awaitClose(10, TimeUnit.SECONDS)) {
                    log.debug("connected to " + destination + ": " + (handler.getSession() != null));
                }
            } catch (Exception e) {
                log.warn(destination + " " + e);
            } finally {
                try {
                    client.stop();
                } catch (Exception e) {
                    log.debug(e);
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
