package ros;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import ros.controllers.CControllerBase;

public class CWebManager {

    /*
     keytool -genkey -alias roskeystore -keyalg RSA -keysize 2048 -storetype jks -keystore roskeystore.jks
     */
    private static Logger log = Logger.getLogger(CWebManager.class.getSimpleName());
    /**
     * Assigned by startHTTP; stop checks it for null before stopping it.
     */
    public Server httpServer;
    /**
     * Assigned near the start of startHTTPS's try block, so it stays null if that method is never
     * reached; stop and restartHTTPS both check for null.
     */
    public Server httpsServer;
    ROS ros;
    /**
     * Static, so every CWebManager shares one table keyed by each controller's root; addController
     * with an existing root replaces the earlier entry.
     */
    public static final Hashtable<String, CControllerBase> controllers = new Hashtable<>();

    /**
     * Leaves ros null and starts nothing; the start and restart methods read ros, so they need an
     * instance built with the ROS constructor.
     */
    public CWebManager() {
    }

    /**
     * Velocity and the JSP factory are set up before the servlets are created in startHTTP and
     * startHTTPS, and CStartupWebServers is stopped before either server here is started.
     */
    CWebManager(ROS nros) {
        log.warn("startup");
        ros = nros;

        CWeb.initVelocity();
        JspFactory.setDefaultFactory(new JspFactoryImpl());

        // Waits 600 ms before stopping the startup servers only when more than 1500 ms have passed
        // since CStartupWebServers.lastload; a more recent load stops them at once. An interrupt
        // only prints the stack trace and the constructor continues.
        if (System.currentTimeMillis() - CStartupWebServers.lastload > 1500) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        CStartupWebServers.stop();
        // Each start method's boolean result is only logged, so a failed HTTP start does not
        // prevent HTTPS from being tried.
        log.warn("Started http:" + startHTTP());
        log.warn("Started https:" + startHTTPS());
        log.warn("Startup Done");
    }

    private boolean startHTTPS() {
        log.warn("startHTTPS");
        try {
            // Both passwords read the keyStorePassword argument, so the key store and the trust
            // store are opened with the same password.
            String keystorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
            String truststorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");

            httpsServer = new Server();
            // The 1,000,000-byte form limit is set here as a server attribute and again on each
            // context below.
            httpsServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);

            HttpConfiguration http_config = new HttpConfiguration();
            http_config.setSecureScheme("https");
            // The secure port and the connector port below both parse httpsport with a default of
            // 8902. A non-numeric value throws NumberFormatException, which the outer catch logs,
            // and the method then returns false.
            http_config.setSecurePort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));
            http_config.setOutputBufferSize(32768);
            http_config.setRequestHeaderSize(8192);
            http_config.setResponseHeaderSize(8192);
            http_config.setSendServerVersion(true);
            http_config.setSendDateHeader(false);
            // SecureRequestCustomizer marks requests on this connector as secure with the https
            // scheme, so the session cookie settings below see them as secure requests.
            http_config.addCustomizer(new SecureRequestCustomizer());

            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            // Uses keyStoreLocation if given, otherwise resourceLocation/prepos/roskeystore.jks;
            // the trust store below uses the same path.
            sslContextFactory.setKeyStorePath(ros.getRunningArg("keyStoreLocation", (String) ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            log.warn("Starting https with keystore:" + ros.getRunningArg("keyStoreLocation", (String) ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setKeyStorePassword(keystorepass);
            sslContextFactory.setKeyManagerPassword(keystorepass);
            sslContextFactory.setTrustStorePath(ros.getRunningArg("keyStoreLocation", (String) ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setTrustStorePassword(truststorepass);
            // Adds DES and export-grade suites to Jetty's default exclusions, which stay in
            // place.
            sslContextFactory.addExcludeCipherSuites(
                    "SSL_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                    "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

            // SSL HTTP Connector
            ServerConnector https = new ServerConnector(httpsServer,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(http_config));
            // The idle timeout of 3,600,000 ms is one hour.
            https.setPort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));
            https.setIdleTimeout(3600000);

            httpsServer.setDumpAfterStart(false);
            httpsServer.setDumpBeforeStop(false);

            // setStopAtShutdown makes Jetty stop this server from a JVM shutdown hook.
            httpsServer.setStopAtShutdown(true);
            httpsServer.addConnector(https);

            // ContextHandlerCollection picks the longest matching context path. For /static/<start
            // time>/app.js, ctx2 matches and strips its prefix, so the resource lookup sees
            // /app.js. Both static contexts resolve files from the same directory.
            ContextHandlerCollection contextcollection = new ContextHandlerCollection();

            ResourceHandler resource_handler = new ResourceHandler();
            // With directory listing off, a URL naming a folder does not return its file list.
            resource_handler.setDirectoriesListed(false);
            resource_handler.setResourceBase((String) ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

            HandlerList handlers = new HandlerList();
            GzipHandler gzipHandler1;
            GzipHandler gzipHandler2;

            // Both gzip handlers compress only PUT, POST and GET responses of at least 25 bytes
            // whose type is in the listed text, JavaScript and JSON types. gzipHandler1 wraps the
            // static files and gzipHandler2 wraps the servlets.
            gzipHandler1 = new GzipHandler();
            gzipHandler1.setMinGzipSize(25);
            gzipHandler1.setIncludedMethods("PUT", "POST", "GET");
            gzipHandler1.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/javascript", "text/javascript", "application/json");
            gzipHandler2 = new GzipHandler();
            gzipHandler2.setMinGzipSize(25);
            gzipHandler2.setIncludedMethods("PUT", "POST", "GET");
            gzipHandler2.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/javascript", "text/javascript", "application/json");

            gzipHandler1.setHandler(resource_handler);

            RewriteHandler rewriteHandler = new RewriteHandler();
            // The rule never rewrites anything. It sets the static Content-Security-Policy header
            // on each response that passes through and returns null, which RewriteHandler treats
            // as no match, so the request goes on to gzipHandler1 unchanged.
            rewriteHandler.addRule(new Rule() {
                @Override
                public String matchAndApply(String string, HttpServletRequest hsr, HttpServletResponse hsr1) throws IOException {
                    hsr1.setHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic);
                    return null;
                }
            });
            rewriteHandler.setHandler(gzipHandler1);
            // This one HandlerList is the handler for both static contexts.
            handlers.setHandlers(new Handler[]{rewriteHandler});

            ContextHandler ctx = new ContextHandler("/static");
            // Adds content types for woff and woff2 fonts, mjs modules and wasm files. The same
            // MimeTypes instance is given to both static contexts and the servlet context.
            MimeTypes mimeTypes = new MimeTypes();
            mimeTypes.addMimeMapping("woff2", "application/font-woff2");
            mimeTypes.addMimeMapping("woff", "application/font-woff");
            mimeTypes.addMimeMapping("mjs", "text/javascript");
            mimeTypes.addMimeMapping("wasm", "application/wasm");
            ctx.setMaxFormContentSize(1000000);
            // The path contains ros.getStartTime(), so a URL under this prefix resolves only while
            // the server runs with that start time.
            ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
            ctx2.setMaxFormContentSize(1000000);

            // The SESSIONS option gives the context a session handler, which is then replaced by
            // sm with its own cookie settings.
            ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            servletHandler.setMimeTypes(mimeTypes);
            servletHandler.setMaxFormContentSize(1000000);
            servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
            servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");
            SessionHandler sm = new SessionHandler();
            // The cookie name ends with the HTTPS port followed by ROS.startTime, so each restart
            // uses a new name and older session cookies are not matched. For example, port 8902
            // puts 8902 directly before the start time.
            sm.setSessionCookie("JSESSIONIDAcmeapp" + Integer.parseInt(ros.getRunningArg("httpsport", "8902")) + ROS.startTime);

            // A value of none also forces the Secure flag on the cookie. Any value other than
            // none, lax or strict falls back to LAX. Secure-request-only set here can still be
            // changed by the samesitesecure check below.
            if (ros.getRunningArg("samesite", "lax").equals("none")) {
                sm.setSameSite(HttpCookie.SameSite.NONE);
                sm.getSessionCookieConfig().setSecure(true);
                sm.setSecureRequestOnly(true);
            } else if (ros.getRunningArg("samesite", "lax").equals("lax")) {
                sm.setSameSite(HttpCookie.SameSite.LAX);
            } else if (ros.getRunningArg("samesite", "lax").equals("strict")) {
                sm.setSameSite(HttpCookie.SameSite.STRICT);
            } else {
                sm.setSameSite(HttpCookie.SameSite.LAX);
            }

            // Only the exact value false turns secure-request-only off; any other value, including
            // a misspelling, leaves it on.
            if (ros.getRunningArg("samesitesecure", "true").equals("true")) {
                sm.setSecureRequestOnly(true);
            } else if (ros.getRunningArg("samesitesecure", "true").equals("false")) {
                sm.setSecureRequestOnly(false);
            } else {
                sm.setSecureRequestOnly(true);
            }

            sm.setMaxInactiveInterval(60 * 60);//60 minute timeout

            servletHandler.setSessionHandler(sm);
            // gzipHandler2 is added to the collection without a static context of its own and
            // carries every non-static request to the servlets.
            gzipHandler2.setHandler(servletHandler);

            ctx.setMimeTypes(mimeTypes);
            ctx2.setMimeTypes(mimeTypes);
            ctx.setHandler(handlers);
            ctx2.setHandler(handlers);
            contextcollection.addHandler(ctx);
            contextcollection.addHandler(ctx2);

            contextcollection.addHandler(gzipHandler2);
            httpsServer.setHandler(contextcollection);

            // A start() failure is only logged and the method still returns true; false comes only
            // from exceptions raised while building the configuration.
            if (httpsServer == null) {
                return false;
            } else if (httpsServer != null) {
                try {
                    log.warn("HTTP Starting");

                    httpsServer.start();
                } catch (Exception ex) {
                    log.warn(ex.fillInStackTrace());
                    log.warn("HTTP Startup Error" + ex.getMessage());
                }
            }

        } catch (Exception e) {
            // Any exception during setup ends here, before start() is called, and the method
            // returns false.
            log.fatal("Exception " + this.getClass().getName() + ":", e);
            return false;
        }
        return true;
    }

    private boolean startHTTP() {
        log.warn("startHTTP");
        // httpport has no default here. If the argument is missing, s is null and contains throws;
        // unlike startHTTPS, that exception is not caught in this method.
        String s = ros.runningargs.get("httpport");
        int httpport;
        if (s.contains(":")) {
            String[] d = s.split(":");
            httpport = Integer.parseInt(d[1]);
            httpServer = new Server(new InetSocketAddress(d[0], httpport));
            log.warn("httpport:" + httpport + " " + d[0]);
        } else {
            httpport = Integer.parseInt(s);
            httpServer = new Server(httpport);
            log.warn("httpport:" + httpport);
        }
        log.debug(httpServer);
        httpServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);

        // The handler layout below repeats startHTTPS, except that no SSL or HttpConfiguration is
        // set up and the MimeTypes are given only to the two static contexts, not to the servlet
        // context.
        ResourceHandler resource_handler = new ResourceHandler();
        resource_handler.setDirectoriesListed(false);
        resource_handler.setResourceBase((String) ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

        HandlerList handlers = new HandlerList();
        GzipHandler gzipHandler1;
        GzipHandler gzipHandler2;

        gzipHandler1 = new GzipHandler();
        gzipHandler1.setMinGzipSize(25);

        gzipHandler1.setIncludedMethods("PUT", "POST", "GET");
        gzipHandler1.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/javascript", "text/javascript", "application/json");
        gzipHandler2 = new GzipHandler();
        gzipHandler2.setMinGzipSize(25);
        gzipHandler2.setIncludedMethods("PUT", "POST", "GET");
        gzipHandler2.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/javascript", "text/javascript", "application/json");

        gzipHandler1.setHandler(resource_handler);

        RewriteHandler rewriteHandler = new RewriteHandler();
        rewriteHandler.addRule(new Rule() {
            @Override
            public String matchAndApply(String string, HttpServletRequest hsr, HttpServletResponse hsr1) throws IOException {
                hsr1.setHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic);
                return null;
            }
        });
        rewriteHandler.setHandler(gzipHandler1);
        handlers.setHandlers(new Handler[]{rewriteHandler});

        ContextHandler ctx = new ContextHandler("/static");
        ctx.setMaxFormContentSize(1000000);
        ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
        ctx2.setMaxFormContentSize(1000000);

        ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        servletHandler.setMaxFormContentSize(1000000);
        servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
        servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");

        SessionHandler sm = new SessionHandler();
        // Because the name uses the HTTP port, HTTP and HTTPS sessions use different cookie names.
        sm.setSessionCookie("JSESSIONIDAcmeapp" + httpport + ROS.startTime);//clear sessions on restart

        // Same samesite mapping as in startHTTPS, with each choice logged.
        if (ros.getRunningArg("samesite", "lax").equals("none")) {
            sm.setSameSite(HttpCookie.SameSite.NONE);
            sm.getSessionCookieConfig().setSecure(true);
            sm.setSecureRequestOnly(true);
            log.warn("samesite NONE");
        } else if (ros.getRunningArg("samesite", "lax").equals("lax")) {
            sm.setSameSite(HttpCookie.SameSite.LAX);
            log.warn("samesite lax");
        } else if (ros.getRunningArg("samesite", "lax").equals("strict")) {
            sm.setSameSite(HttpCookie.SameSite.STRICT);
            log.warn("samesite strict");

        } else {
            sm.setSameSite(HttpCookie.SameSite.LAX);
            log.warn("samesite lax");
        }

        // As in startHTTPS, only the exact value false disables secure-request-only.
        if (ros.getRunningArg("samesitesecure", "true").equals("true")) {
            sm.setSecureRequestOnly(true);
            log.warn("samesite samesitesecure true");
        } else if (ros.getRunningArg("samesitesecure", "true").equals("false")) {
            sm.setSecureRequestOnly(false);
            log.warn("samesite samesitesecure false");
        } else {
            sm.setSecureRequestOnly(true);
            log.warn("samesite samesitesecure true");
        }

        servletHandler.setSessionHandler(sm);
        MimeTypes mimeTypes;
        mimeTypes = new MimeTypes();
        mimeTypes.addMimeMapping("woff2", "application/font-woff2");
        mimeTypes.addMimeMapping("woff", "application/font-woff");
        mimeTypes.addMimeMapping("mjs", "text/javascript");
        mimeTypes.addMimeMapping("wasm", "application/wasm");

        ctx.setMimeTypes(mimeTypes);
        ctx2.setMimeTypes(mimeTypes);
        ctx.setHandler(handlers);
        ctx2.setHandler(handlers);

        ContextHandlerCollection contextcollection = new ContextHandlerCollection();
        gzipHandler2.setHandler(servletHandler);
        contextcollection.addHandler(ctx);
        contextcollection.addHandler(ctx2);

        contextcollection.addHandler(gzipHandler2);
        httpServer.setHandler(contextcollection);

        // A start() failure is logged only, and true is still returned.
        if (httpServer == null) {
            return false;
        } else if (httpServer != null) {
            try {
                httpServer.start();
            } catch (Exception ex) {
                log.warn(ex.fillInStackTrace());
                log.warn("HTTP Startup Error" + ex.getMessage());
            }
        }

        return true;
    }

    /**
     * Keyed by acontroller.root; registering a second controller with the same root replaces the
     * first.
     */
    void addController(CControllerBase acontroller) {
        controllers.put(acontroller.root, acontroller);

    }

    /**
     * Uses paths[1], not paths[0]. If paths came from splitting "/shop/item" on "/", it is ["",
     * "shop", "item"], so "shop" selects the controller. A null array, a one-element array or an
     * unknown root returns the "default" entry, which is null if no controller was registered
     * under that key.
     */
    CControllerBase getController(String[] paths) {
        if (paths != null && paths.length > 1 && controllers.containsKey(paths[1])) {
            return (controllers.get(paths[1]));
        } else {
            return (controllers.get("default"));
        }
    }

    /**
     * HTTP is stopped before HTTPS in one try block, so an exception from the HTTP stop skips the
     * HTTPS stop.
     */
    void stop() {
        log.warn("stop");
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (httpsServer != null) {
                httpsServer.stop();
            }
        } catch (Exception e) {
            log.warn("Exception " + this.getClass().getName() + ":", e);
        }
        log.warn("stop done");
    }

    /**
     * Stops any existing HTTPS server and logs a failure through java.util.logging rather than
     * log4j. It then builds a new server, and because startHTTPS re-reads the running arguments,
     * changed port or keystore settings take effect.
     */
    public void restartHTTPS() {
        if (httpsServer != null) {
            try {
                httpsServer.stop();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(CWebManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        startHTTPS();
    }

}
