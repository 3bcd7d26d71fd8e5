/*
 * Acts as a Jetty WebSocket client endpoint that, once connected, drains the string queue
 * ros.summaryManager.toSend to the server as gzip-compressed binary frames until ros.keepRunning
 * turns false or the connection closes. The sending loop runs inside the connect callback, so that
 * callback returns only when the loop ends. onClose clears the stored session and releases
 * closeLatch, which wakes any thread blocked in awaitClose. The static helpers convert between
 * strings and gzip bytes; the loop uses compress for each frame.
 */
package ros.websocket;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import ros.CSummaryBuilderBI;
import ros.ROS;

@WebSocket
public class CWebSocketClientHandler {

    private static final Logger log = Logger.getLogger("CWebSocketClientHandler");

    /**
     * Starts at one and is counted down only in onClose, so it opens exactly once, on the first
     * close.
     */
    private final CountDownLatch closeLatch;
    @SuppressWarnings("unused")
    private Session session;

    ROS ros;

    public CWebSocketClientHandler(ROS ros) {
        this.ros=ros;
        this.closeLatch = new CountDownLatch(1);
    }

    /**
     * Returns true if the connection closed within the given time, false if the wait timed out.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
    	log.debug("awaitClose");
        return this.closeLatch.await(duration, unit);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
    	log.debug("Connection closed:" + statusCode + ":" + reason);
        // After a close, getSession returns null.
        this.session = null;
        this.closeLatch.countDown(); // trigger latch
    }

    public Session getSession() {
        return this.session;
    }


    /**
     * Gunzips the bytes and reads them as text in the platform default charset, line by line, also
     * echoing each line to standard output. readLine drops line terminators, so "a\nb" comes back
     * as "ab". On an IOException the error is logged and whatever text was read so far is
     * returned, possibly "".
     */
    public static String decompress(byte[] compressed) {
      StringBuilder sb=new StringBuilder();
      ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
      GZIPInputStream gzis = null;
      try {
        gzis = new GZIPInputStream(bais);
        InputStreamReader reader = new InputStreamReader(gzis);
        BufferedReader in = new BufferedReader(reader);
        String readed;
        while ((readed = in.readLine()) != null) {
          sb.append(readed);
          System.out.println(readed);
        }
      } catch(IOException e) {
        java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, e);
      } finally {
        try {
          if (gzis!=null)gzis.close();
        } catch (IOException ex) {
          java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      return sb.toString();
    }

  /**
   * finish writes the gzip trailer into baos without closing it, so the wrapped buffer holds the
   * complete stream, starting at position 0.
   */
  public static ByteBuffer compress(String str) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GZIPOutputStream os = new GZIPOutputStream(baos);
    os.write(str.getBytes("UTF-8"));
    os.finish();
    byte[] compressedBytes = baos.toByteArray();
    return ByteBuffer.wrap( compressedBytes );
  }

    /**
     * Returns an empty array for null or "" input and also after an IOException. Unlike compress,
     * it encodes with the platform default charset.
     */
    public static byte[] compressOld(String str) {
      GZIPOutputStream gzip = null;
      try {
        if (str == null || str.length() == 0) {
          return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes());
        gzip.close();
        return out.toByteArray();
      } catch (IOException ex) {
        java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
      } finally {
        try {
          if (gzip != null) gzip.close();
        } catch (IOException ex) {
          java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
        return new byte[0];
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        log.debug("Got connect:" + session);
    	log.debug("Got open:" + session.isOpen());
    	log.debug("Got isSecure:" + session.isSecure());
        // The session is stored before the loop starts, so getSession returns it while sending is
        // in progress.
        this.session = session;
    	try {
    		log.debug("send first");
        	// A text frame is sent before any of the queued binary frames.
        	session.getRemote().sendString("first");

        	// Holds this connect callback until ros.keepRunning turns false or the connection
        	// closes, polling the queue about once a second.
        	while(ros.keepRunning && session.isOpen()){
            // send everything queued, then wait a second before checking again
            while(!ros.summaryManager.toSend.isEmpty()){
              log.debug("ros.summaryManager.toSend:"+ros.summaryManager.toSend.size());
                // Gzips the oldest entry as UTF-8 and sends it as binary; it leaves the queue only once sent.
                Future<Void> fut = session.getRemote().sendBytesByFuture(compress(ros.summaryManager.toSend.get(0)));
                // A send slower than two seconds throws; the outer catch then ends the loop and
                // closes the session.
                fut.get(2, TimeUnit.SECONDS); // wait for send to complete.
                // The entry is removed only after its send has completed, so a send that fails
                // leaves it at the head of the queue.
                ros.summaryManager.toSend.remove(0);
            }
            try {
              log.debug("ros.summaryManager.toSend:"+ros.summaryManager.toSend.size());
              Thread.sleep(1000);
            } catch (InterruptedException ex) {
              // An interrupt is only logged and the outer loop keeps going.
              log.warn(ex,ex.fillInStackTrace());
            }
        	}
        	log.debug("Thanks done");
            session.close(StatusCode.NORMAL, "I'm done");

    	}catch(Throwable t) {
    		t.printStackTrace();
    		// Any failure ends the loop, including a send timeout or an ExecutionException from
    		// the future. The session gets a server-error close only if it is still open.
    		if (session.isOpen()) session.close(StatusCode.SERVER_ERROR, "send failed");
    	}
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {
    	// Incoming text is only logged; no reply is sent.
    	log.debug("Got msg:" + msg);
    }

    public void onError(String msg) {
    	log.debug("Got msg:" + msg);
    }
}
