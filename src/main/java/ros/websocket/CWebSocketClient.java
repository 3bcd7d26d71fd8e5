/*
 * run loops while ROS.keepRunning. Each round starts a fresh Jetty WebSocketClient and
 * CWebSocketClientHandler, connects, and waits until the connection ends, then stops the client
 * and sleeps 10 s. The adapter forwards the connect event to the handler on a new thread and the
 * close event directly. The handler field always points at the current round's handler.
 */
package ros.websocket;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import ros.ROS;

/**
 * Outbound websocket connection that CWebSocketClientHandler pushes the summary manager's queue over;
 * reconnects 10 s after a failed connect or a drop while the server runs.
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
                // h is captured by the adapter, so its callbacks reach this round's handler even
                // if the field changes.
                CWebSocketClientHandler h = handler = new CWebSocketClientHandler(ros);
                // the handler's connect callback holds its send loop; run on a thread of its own, it lets the
                // connection read on and see a drop
                Future<Session> connecting = client.connect(new WebSocketAdapter() {
                    @Override
                    public void onWebSocketConnect(Session session) {
                        new Thread(() -> h.onConnect(session), "CWebSocketClientHandler").start();
                    }

                    @Override
                    public void onWebSocketClose(int statusCode, String reason) {
                        h.onClose(statusCode, reason);
                    }
                }, destination, new ClientUpgradeRequest());
                log.debug("Connecting to " + destination);
                // a failed connect completes connecting with no session and calls no close
                while (ROS.keepRunning && !handler.awaitClose(10, TimeUnit.SECONDS) && (handler.getSession() != null || !connecting.isDone())) {
                    // Logged every 10 s while waiting, showing whether a session exists.
                    log.debug("connected to " + destination + ": " + (handler.getSession() != null));
                }
            } catch (Exception e) {
                log.warn(destination + " " + e);
            } finally {
                try {
                    // The client is stopped on every path, releasing its threads before the next
                    // attempt.
                    client.stop();
                } catch (Exception e) {
                    log.debug(e);
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the thread instead of reconnecting.
                return;
            }
        }
    }
}
