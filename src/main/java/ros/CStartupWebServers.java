/*
 * Starts and stops the embedded Jetty servers that serve MyHandler for ROS: an HTTPS server on the
 * httpsport argument (default 8902) and a plain HTTP server on httpport. Each start method logs
 * and swallows any exception, so a bad port, keystore or missing argument leaves that server not
 * running while startup goes on. The servers are kept in static fields so stop can shut down
 * whichever ones were created.
 */
package ros;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CStartupWebServers {

    public static Server httpServer;
    public static Server httpsServer;
    private static Logger log = Logger.getLogger("CStartupWebServers");
    static ROS ros;

    public static void startHTTPS(ROS ros1) {
        try {
            log.warn("httpsport starting :" + ros1.getRunningArg("httpsport", "8902"));
            // A port of zero or less turns HTTPS off; a non-numeric value throws into the catch.
            if (Integer.parseInt(ros1.getRunningArg("httpsport", "8902")) > 0) {
                HttpConfiguration httpsConf = new HttpConfiguration();
                httpsConf.addCustomizer(new SecureRequestCustomizer());

                httpsServer = new Server();

                // Configure the SslContextFactory with the keyStore information.
                // N.B. the KeyStore will also be used as the TrustStore!!
                httpsConf.addCustomizer(new SecureRequestCustomizer());
                SslContextFactory sslContextFactory = new SslContextFactory();
                // Both passwords come from the same keyStorePassword argument and share the same
                // placeholder default.
                String keystorepass = ros1.getRunningArg("keyStorePassword", "CHANGE_ME");
                String truststorepass = ros1.getRunningArg("keyStorePassword", "CHANGE_ME");
                // By default the keystore path is the resourceLocation argument followed by prepos
                // and quickstart.jks.
                sslContextFactory.setKeyStorePath(ros1.getRunningArg("keyStoreLocation", ros1.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                log.warn("Starting https with keystore:" + ros1.getRunningArg("keyStoreLocation", ros1.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                sslContextFactory.setKeyStorePassword(keystorepass);
                sslContextFactory.setKeyManagerPassword(keystorepass);
                sslContextFactory.setTrustStorePath(ros1.getRunningArg("keyStoreLocation", ros1.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                sslContextFactory.setTrustStorePassword(truststorepass);

                // The listed DES and export-grade suites are removed from those the server will
                // negotiate.
                sslContextFactory.setExcludeCipherSuites(
                    new String[] {
                        "SSL_RSA_WITH_DES_CBC_SHA",
                        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
                    });
                // TLS is unwrapped first and then handed to HTTP/1.1 using httpsConf, whose
                // SecureRequestCustomizer marks the requests as secure.
                ServerConnector httpsConnector = new ServerConnector(httpsServer,
                        new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"),
                            new HttpConnectionFactory(httpsConf)});
                httpsConnector.setName("secured");
                httpsConnector.setPort(Integer.parseInt(ros1.getRunningArg("httpsport", "8902")));
                httpsServer.setConnectors(new Connector[]{httpsConnector});
                httpsServer.setHandler(new MyHandler(ros1));

                // start binds the port; a bind or keystore failure lands in the catch below.
                httpsServer.start();
                log.warn(httpsServer);
            } else {
                log.warn("httpports not running :" + ros1.getRunningArg("httpsport", "8902"));
            }

        } catch (Exception e) {

            log.warn(e, e.fillInStackTrace());
        }
    }

    public static void startHTTP(ROS ros1) {
        try {
            // A missing httpport argument makes s null, and the NullPointerException is only
            // logged.
            String s = ros1.runningargs.get("httpport");
            log.warn(ros1.runningargs.get("httpport"));
            int httpport;
            if (s.contains(":")) {
                String[] d = s.split(":");
                httpport = Integer.parseInt(d[1]);
            } else {
                httpport = Integer.parseInt(s);
            }
            // A port of zero or less turns plain HTTP off.
            if (httpport > 0) {
                // The Server(int) constructor listens on that port on every interface, so any host
                // part of the argument is not used.
                httpServer = new org.eclipse.jetty.server.Server(httpport);
                httpServer.setHandler(new MyHandler(ros1));
                httpServer.start();
            } else {
                log.warn("httpport not running :" + httpport);
            }
        } catch (Exception e) {

            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Each server is stopped in its own try, so a failure stopping HTTPS does not keep HTTP from
     * stopping.
     */
    public static void stop() {
        if (httpsServer != null) {
            try {
                httpsServer.stop();
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
        if (httpServer != null) {
            try {
                httpServer.stop();
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
    }
    public static long lastload = 0;
}
