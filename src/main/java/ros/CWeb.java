/*
 * Serves the web interface: every GET or POST is authenticated, given response headers and a
 * content type, and then rendered from Velocity templates found under the resourceLocation
 * templates directory. processRequest finds the user from the session, basic auth, a one-time
 * password or a user name and password, records the user in the shared ros.userHash and the
 * session, and then chooses between the loading page, the license-expired page, the logged-in page
 * flow and the login page. Logged-in requests first pass through the controller registered for the
 * path and are then rendered by showPage from header, body and footer templates. Template paths
 * come from the request path, with a fallback to the defaults directory. initVelocity must have
 * configured the Velocity singleton before any template is fetched.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////////////////////////////
//
// CWeb - http servlet serving the web interface
//
////////////////////////////////////////////////////////
class CWeb extends HttpServlet {

   /**
    * Absolute session lifetime in milliseconds, measured from session creation; 0 turns the check
    * off.
    */
   public static long websessionTimeoutAbsolute = 0;
   //Variables
   private static Logger log = Logger.getLogger("CWeb");
   private static final int headerSection = 0;
   private static final int bodySection = 1;
   private static final int footerSection = 2;
   /**
    * Output format codes chosen from the "format" parameter; formatHTML is also kept for xml, pdf
    * and any unknown value.
    */
   final static int formatHTML = 0;
   final static int formatJSON = 1;
   final static int formatCSV = 2;
   ROS ros;
   /**
    * Fallback template directory, built once in the constructor; it ends with a separator so a
    * file name can be appended directly.
    */
   private final String defaultTemplateLocation;

   public CWeb(ROS ros) {
      this.ros = ros;
      // The constructor needs runningargs to hold "resourceLocation".
      this.defaultTemplateLocation = (String) ros.runningargs.get("resourceLocation") + File.separator + "templates" + File.separator + "defaults" + File.separator;
   }

   protected void doGet(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
      // GET and POST share one handler, so parameters are read the same way from the query string
      // or the form body.
      processRequest(request, response);
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
      processRequest(request, response);
   }

   protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
           throws ServletException, java.io.IOException {

      // TRACE is always refused with 405 Method Not Allowed.
      resp.sendError(405);
   }

   //Methods

   public static void setPageContextSettings(PageContext pageContext) {
      // websessionTimeout is in milliseconds while the servlet API wants seconds, so 1800000
      // becomes 1800; 0 maps to -1, which the servlet API treats as a session that never expires.
      if (ROS.websessionTimeout != 0) {
         pageContext.getSession().setMaxInactiveInterval((int) (ROS.websessionTimeout / 1000));
      } else {
         pageContext.getSession().setMaxInactiveInterval(-1);
      }
      // Example: with an absolute limit of 3600000 and a session created 3700000 ms ago, the
      // session is invalidated even if it is active; any later read of its attributes then throws,
      // which processRequest catches.
      if (websessionTimeoutAbsolute != 0 && System.currentTimeMillis() - pageContext.getSession().getCreationTime() > websessionTimeoutAbsolute) {
         pageContext.getSession().invalidate();
      }
   }

   /**
    * Single entry point for every request. It authenticates, sets the headers and content type,
    * then dispatches on loading state, license state and login state. The response writer is
    * obtained only in the header step, so every later branch writes to that same out.
    */
   private void processRequest(HttpServletRequest request, HttpServletResponse response) {
      // Paths under /static/ get a 404 before any session or page context is created.
      if (request.getPathInfo().contains("/static/")) {
         try {
            response.sendError(HttpServletResponse.SC_NOT_FOUND); // 404.
         } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CWeb.class.getName()).log(Level.SEVERE, null, ex);
         }
         return;
      }
      JspFactory jspFactory = JspFactory.getDefaultFactory();
      // Creates the JSP page context with a new session if there is none, an 8192 byte buffer and
      // auto-flush, so the session-scope attributes below can be used.
      PageContext pageContext = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
      setPageContextSettings(pageContext);
      Map paramMap = request.getParameterMap();
      // The parameter map from the request is read-only, so a modifiable Hashtable copy is made
      // that controllers and templates can change.
      Hashtable params = CROSUtils.getmodifiablemap(paramMap);
      // A leading slash gives an empty first element, e.g. "/reports/daily" splits to ["",
      // "reports", "daily"].
      String[] paths = request.getPathInfo().split("/");
      // The JSON form of the parameters is stored with each login event.
      JSONArray paramsRequest = CROSUtils.getParamsRequest(params);

      //paths[]==0              Empty
      //paths[]==1              "general" or <template directory title>
      //paths[]==2              "general" or <template directory item>
      //paths[]==3              "general" or <template directory item2>
      String nonce = "N" + Math.abs(UUID.randomUUID().toString().hashCode());
      String requestSource = request.getRemoteAddr();
      // Only at debug level are parameters logged, and only keys that avoid those substrings and
      // that CROSUtils.allowedParam accepts.
      if (log.isDebugEnabled()) {
         for (Iterator keys = params.keySet().iterator(); keys.hasNext();) {
            String key = (String) keys.next();
            String[] vals = (String[]) params.get(key);
            for (String val : vals) {
               if (!(key.toLowerCase().contains("pass") || key.toLowerCase().contains("limit") || key.toLowerCase().contains("regexp")) // Display not secure or really long
                       && CROSUtils.allowedParam(key.toLowerCase())) {
                  log.debug("Key:" + key + " Value:" + val);
               }
            }
         }
         // Path segments are not logged for getfile requests.
         if (!request.getPathInfo().contains("getfile")) {
            for (int i = 0; i < paths.length; i++) {
               log.debug("Path:" + i + ":" + paths[i]);
            }
         }
      }
      // out stays null until the format step below gets the writer; the pdf branch and the getfile
      // branch never set it.
      PrintWriter out = null;
      CUser thisUser = null;
      try {
         // The attribute read is wrapped because setPageContextSettings may have just invalidated
         // the session, and reading an invalidated session throws; the user then stays null and
         // logs in again.
         thisUser = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);
      } catch (Exception e) {
      }
      // Login is tried in a fixed order, and each later step runs only while the user is still
      // null: session, basic auth, OTP with otpUser, OTP with userName, then userName with
      // userPass. Each new login is recorded as a "Login" user event.
      if ((thisUser == null)) {
         thisUser = ros.getUserBasicAuth(request);
         if (thisUser != null) {
            ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
         }
      } else {
         thisUser.loggedIn = true; // Because already logged on by Session
      }
      // OTP logon
      if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("otp") != null && request.getParameter("otpUser") != null) {
         log.info("validating user");
         thisUser = ros.getUserOTP(request.getParameter("otpUser"), request.getParameter("otp"), requestSource);
         if (thisUser != null) {
            ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
         }
      }
      //OTP logon via web page - will look for a userName parameter as well at this point
      if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("userName") != null && request.getParameter("otp") != null) {
         log.info("validating user");
         thisUser = ros.getUserOTP(request.getParameter("userName"), request.getParameter("otp"), requestSource);
         if (thisUser != null) {
            ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
         }
      }
      // Normal logon
      if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("userName") != null && request.getParameter("userPass") != null) {
         log.info("validating user");
         thisUser = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
         if (thisUser != null) {
            ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
         }
      }

      // The current path is stored on the user before any logout action can clear the user below.
      if (thisUser != null) {
         // Save current path in request before any that might be are logout
         thisUser.currentPath = request.getPathInfo().split("/");
         // userHash is keyed by email and keeps the first user object stored; a later login with
         // the same email does not replace it.
         if (!ros.userHash.containsKey(thisUser.email)) {
            log.debug("Saving user:" + thisUser + " " + request.getRemoteAddr() + " " + CROSUtils.getReportedIP(request));
            ros.userHash.put(thisUser.email, thisUser);
         }
         pageContext.setAttribute("myipfixuser", thisUser, PageContext.SESSION_SCOPE);
      } else {
         log.debug("Using null user:");
      }
      // The theme endpoint answers before the format and license checks, and also for a user that
      // is not logged in.
      if (request.getPathInfo().equals("/api/theme")) {
         try {
            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");
            response.addHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic);
            String theme = ROS.getTheme(thisUser);
            PrintWriter themeOut = response.getWriter();
            // Backslashes are escaped before quotes; the reverse order would double the backslash
            // added for each quote. Example: a"b becomes {"theme":"a\"b"}.
            themeOut.println("{\"theme\":\"" + theme.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            themeOut.flush();
         } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
         }
         return;
      }

      int format = formatHTML;

      try {
         // Both headers take their values from running arguments, with the literal values shown as
         // defaults.
         response.setHeader("X-FRAME-OPTIONS", ros.getRunningArg("X-FRAME-OPTIONS", "SAMEORIGIN"));
         response.setHeader("Strict-Transport-Security", ros.getRunningArg("Strict-Transport-Security", "max-age=10368000"));
         // Getfile is special because it acts as a file service
         if (!request.getPathInfo().toLowerCase().startsWith("/getfile")) {
            if (params.containsKey("format")) {
               // Only the first value of "format" is used, compared without regard to case.
               String f = ((String[]) params.get("format"))[0];
               if (f.equalsIgnoreCase("json")) {
                  format = formatJSON;
                  response.setContentType("application/json");
                  out = response.getWriter();
               } else if (f.equalsIgnoreCase("csv")) {
                  format = formatCSV;
                  response.setContentType("text/csv");
                  out = response.getWriter();
               } else if (f.equalsIgnoreCase("xml")) {
                  response.setContentType("text/xml");
                  out = response.getWriter();
               } else if (f.equalsIgnoreCase("pdf")) {
                  response.setContentType("application/pdf");
               } else {
                  response.setCharacterEncoding("utf-8");
                  response.setContentType("text/html");
                  // Only allows the configured accesscontrolalloworigin
                  response.addHeader("Access-Control-Allow-Origin", ros.getRunningArg("accesscontrolalloworigin", "none"));
                  out = response.getWriter();
               }
            } else if (paths != null && paths.length > 0 && paths[paths.length - 1].endsWith(".js")) {
               response.addHeader("Cache-Control", "max-age=2592000");
               response.setContentType("application/javascript");
               response.addHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic.replace("CSPNONCE", nonce));
               out = response.getWriter();
            } else {
               response.addHeader("Access-Control-Allow-Origin", ros.getRunningArg("accesscontrolalloworigin", "none"));
               response.setCharacterEncoding("utf-8");
               response.setContentType("text/html");
               response.addHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic.replace("CSPNONCE", nonce));
               out = response.getWriter();
            }
         } else if (thisUser != null && paths != null && paths.length > 2 && paths[2].startsWith("ros.log")) {
            CROSUtils.showFile(response, paths[2], params);
            return;
         }
      } catch (Exception e) {
         // A failure in header setup is only logged, and the request goes on with whatever writer
         // was obtained.
         log.warn(e, e.fillInStackTrace());
      }

      // Pages differ whether logged in or not
      if (ros.loading) {
         showLoadingPage(out, nonce);
         return;
      } else if (ROS.license != null && ROS.license.expired()) {
         if (thisUser != null) {
            ros.userHash.remove(thisUser.getEmail());
            pageContext.removeAttribute("myipfixuser", PageContext.SESSION_SCOPE);
         }
         String action = CROSUtils.getParamValue(params, "action", "");
         // The license is checked again after the new one is added; only a valid one shows the
         // restarting page and triggers the restart.
         if ("applyLicense".equals(action) && params.containsKey("newLicense")) {
            ros.addLicense(null, CROSUtils.getParamValue(params, "newLicense", ""));
            if (!ROS.license.expired()) {
               showRestartingPage(out);
               RestartHelper.restart();
               return;
            }
         }
         doLicenseExpiredPage(out, params, request, response, pageContext, format, nonce);
         return;
      } else if (thisUser != null) {

         // Actions that prevent rendering of further pages
         if (params.containsKey("action")) {
            String[] actions = (String[]) params.get("action");
            // A "login" value among the actions overrides any "logout" in the same request; the
            // named userName is dropped from userHash so its login starts fresh.
            boolean login = false;
            for (String act : actions) {
               if (act.equals("login")) { //log in first
                  login = true;
                  if (params.containsKey("userName")) {
                     ros.userHash.remove(CROSUtils.getParamValue(params, "userName", ""));
                  }
               }
            }

            for (String action : actions) {
               if (!login && action.equals("logout")) {
                  log.info("Re-setting user " + thisUser + " to null" + ros.userHash.size());
                  // With nciims configured, logout goes through nciimsmanager and userHash is left
                  // to it; otherwise the user is removed from userHash by email here.
                  if (!ROS.nciims.isEmpty()) {
                     ros.nciimsmanager.logout(thisUser);
                  } else {
                     ros.userHash.remove(thisUser.getEmail());
                  }
                  log.info("Re-setting user " + thisUser + " to null" + ros.userHash.size());
                  thisUser = null;
                  pageContext.removeAttribute("myipfixuser", PageContext.SESSION_SCOPE);
               }
            }
         }
         // Controller actions run even after a logout in this request, in which case they get a
         // null user; the page is then rendered only if the user is still set.
         processActions(out, params, request, response, pageContext, format, thisUser);
         if (thisUser != null) {
            try {
               showPage(out, params, request, response, pageContext, format, thisUser, nonce);
            } catch (Exception e) {
               log.warn(e, e.fillInStackTrace());
            }
         } else {
            log.debug("User must have logged out");
            doLoginPage(out, params, request, response, pageContext, format, thisUser, nonce);
         }
      } else {
         try {
            // Render login page or handle other request to logged out user         
            if (!fileExists(request.getPathInfo().split("/"))) {
               response.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404.
               out.println("No Such file");
            } else {
               // Logon page
               doLoginPage(out, params, request, response, pageContext, format, thisUser, nonce);
            }
         } catch (Exception e) {
            log.warn(e.getMessage());
         }
         log.debug("No valid user " + CROSUtils.getCurrentIP(request));
      }
   }

   /**
    * Shows the login page with header and footer.
    */
   public void doLoginPage(PrintWriter out, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, String nonce) {

      // pos records how far the page got, so the log shows which part failed: 0 header, 1 body, 2
      // footer.
      int pos = 0;
      try {
         showHeader(out, params, request, response, pageContext, format, thisUser, nonce);
         pos = 1;
         showLoginPage(out, params, request, response, pageContext, format, thisUser, nonce);
         pos = 2;

         showFooter(out, params, request, response, pageContext, format, thisUser, false, nonce);
         pos = 3;
      } catch (Exception ex) {
         log.warn(ex + " pos:" + pos, ex.fillInStackTrace());
      }
   }

   /**
    * The header and footer are rendered with a null user because the user was logged out when the
    * license expired.
    */
   public void doLicenseExpiredPage(PrintWriter out, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, String nonce) {
      int pos = 0;
      try {
         showHeader(out, params, request, response, pageContext, format, null, nonce);
         pos = 1;
         showLicenseExpiredPage(out, params, request, response, pageContext, format, nonce);
         pos = 2;
         showFooter(out, params, request, response, pageContext, format, null, false, nonce);
         pos = 3;
      } catch (Exception ex) {
         log.warn(ex + " pos:" + pos, ex.fillInStackTrace());
      }
   }

   /**
    * Static page with no template; the 10 second meta refresh reloads once the restart has
    * finished.
    */
   private void showRestartingPage(PrintWriter out) {
      out.println("<!DOCTYPE html><html><head>");
      out.println("<meta http-equiv=\"refresh\" content=\"10\">");
      out.println("<title>ValleTia Restarting</title>");
      out.println("</head><body style=\"font-family:sans-serif;text-align:center;padding-top:80px;\">");
      out.println("<h2>License accepted. ValleTia is restarting\u2026</h2>");
      out.println("<p>This page will reload automatically in 10 seconds.</p>");
      out.println("</body></html>");
   }

   /**
    * The template is looked up from the request path like any other, falling back to the defaults
    * directory.
    */
   private void showLicenseExpiredPage(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, String nonce) throws Exception {
      VelocityContext context = new VelocityContext();
      context.put("cspnonce", nonce);
      context.put("currentip", CROSUtils.getCurrentIP(request));
      context.put("properties", ROS.defaultProps);
      context.put("params", params);
      context.put("rosutils", CROSUtils.class);
      context.put("ros", ros);

      Template template = Velocity.getTemplate(getLocation(request, "license_expired.html"));
      StringWriter sw = new StringWriter();
      template.merge(context, sw);

      p.println(sw.toString());
   }

   /**
    * Linear scan of defaultFiles with exact, case-sensitive matching.
    */
   boolean isDefaultFile(String filename) {
      for (int i = 0; i < defaultFiles.length; i++) {
         if (defaultFiles[i].equals(filename))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * These names are always taken from the defaults directory, whatever the request path, so a
    * path directory cannot replace the header, footer, banner, navigation or login templates.
    */
   public static String[] defaultFiles = new String[]{"footerlight.html", "banner.html", "header.html", "footer.html", "leftnav.html", "login.html"};

   /**
    * Builds the template directory from the request path segments, skipping empty ones. Example:
    * "/reports/daily" with "main.html" gives resourceLocation/templates/reports/daily/main.html if
    * that file exists, otherwise defaults/main.html.
    */
   public String getLocation(HttpServletRequest request, String filename) {
      if (isDefaultFile(filename)) {
         return (String) ros.runningargs.get("resourceLocation") + File.separator + "templates" + File.separator + "defaults" + File.separator + filename;
      }
      String[] paths = request.getPathInfo().split("/");

      // Only the first segment is blanked when it equals the server start time.
      if (paths.length > 0 && paths[0].equals("" + ros.getStartTime())) {
         paths[0] = ""; // ignore first item
      }
      String location = (String) ros.runningargs.get("resourceLocation") + File.separator + "templates";

      for (String s : paths) {
         if (s.length() != 0) {
            location += (File.separator + s);
         }
      }
      log.debug("location:" + location);
      File f = new File(location + File.separator + filename);
      if (!f.exists()) {
         log.debug("--------Cant find requested file, using default " + location + File.separator + filename);
         return defaultTemplateLocation + filename;
      }
      return location + File.separator + filename;
   }

   /**
    * Treats the whole request path as the template file, skipping empty segments and any segment
    * equal to the start time. Example: with a start time of 123, "/123/reports/x.html" gives
    * templates/reports/x.html. If the file is missing, the defaults directory itself is returned.
    */
   public String getLocationFile(HttpServletRequest request, CUser thisUser) {
      String[] paths = request.getPathInfo().split("/");
      String location = (String) ros.runningargs.get("resourceLocation") + File.separator + "templates";
      for (String s : paths) {
         log.debug("location:" + location + " " + s + " " + (paths.length > 2 ? paths[2] : ""));
         if (s.length() != 0 && !s.equals("" + ros.getStartTime())) {
            location += (File.separator + s);
         }
      }
      log.debug("location:" + location);
      File f = new File(location);
      if (!f.exists()) {
         return defaultTemplateLocation;
      }
      return location;
   }

   /**
    * The user argument is ignored, and the result is the same as the two-argument form.
    */
   public String getLocation(HttpServletRequest request, String filename, CUser thisUser) {
      String location = getLocation(request, filename);
      return location;
   }

   // Delegates action handling to the controller registered for the path
   private void processActions(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser) {
      log.debug("request.getPathInfo():" + request.getPathInfo());

      String[] paths = request.getPathInfo().split("/");
      // The web manager chooses the controller from the path segments; processActions expects it
      // to return a controller for every path.
      ros.webManager.getController(paths).processActions(p, params, request, response, pageContext, format, thisUser);

   }

   /**
    * Sends Velocity logging to the log4j logger "velocity", then removes entries whose value
    * getProperty cannot read. Properties.getProperty returns null for values that are not strings.
    */
   static void updateProps(Properties props) {
      // Route velocity logging through log4j
      try {
         props.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
         props.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "velocity");
      } catch (Exception ex) {
         log.warn(ex, ex.fillInStackTrace());
      }

      String s = null;
      for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
         // Just sorting out the properties that are alway set...
         try {
            s = (String) e.nextElement();
            if (s == null) {
               log.debug("----Found null property key");
               continue;
            } else if (props.getProperty(s) == null) {
               log.debug("----" + s + " property value is null, removing");
               props.remove(s);// Remove invalid property           
               continue;
            } else {
               log.debug(s + " property value is good \"" + props.getProperty(s) + "\"");
            }
         } catch (Exception ex) {
            // When reading or checking a key fails, the last key read is removed; if no key was
            // read yet, nothing is removed.
            log.warn(e, ex.fillInStackTrace());
            if (s != null) {
               log.debug("----Found non property " + s + " key \"" + props.getProperty(s) + "\"");
               // Remove invalid property
               props.remove(s);
            } else {
               log.debug("----Found null property key");
            }
         }
      }
   }

   /**
    * Configures the static Velocity singleton once, before any getTemplate call. Caching is off
    * and macro libraries reload, so template edits on disk take effect without a restart. Failures
    * are only logged, so rendering can later fail on an uninitialised engine.
    */
   public static void initVelocity() {
      log.warn("initVelocity");
      int pos = 0;
      try {
         Properties props = new Properties();

         pos = 4;
         // IncludeRelativePath makes #include and #parse resolve relative to the template that
         // contains them, which lets the path-based directories include their neighbours.
         props.setProperty(RuntimeConstants.EVENTHANDLER_INCLUDE, IncludeRelativePath.class.getName());

         pos = 5;
         props.setProperty("class.resource.loader.cache", "false");
         pos = 6;
         props.setProperty("file.resource.loader.cache", "false");
         pos = 7;
         props.setProperty("velocimacro.library.autoreload", "true");
         pos = 8;
         props.setProperty("velocimacro.permissions.allow.inline.to.replace.global", "true");

         pos = 9;
         updateProps(props);

         pos = 92;

         try {
            pos = 92;
            // The include handler is also set directly on the singleton, falling back to the class
            // name as a literal string.
            Velocity.setProperty(RuntimeConstants.EVENTHANDLER_INCLUDE, IncludeRelativePath.class.getName());
            pos = 93;
         } catch (Exception e) {

            pos = 94;
            log.warn(e, e.fillInStackTrace());
            pos = 95;
            Velocity.setProperty(RuntimeConstants.EVENTHANDLER_INCLUDE, "org.apache.velocity.app.event.implement.IncludeRelativePath");

         }
         pos = 96;

         pos = 10;
         try {
            // If init fails, the include handler is set again so a later init can pick it up.
            Velocity.init(props);
         } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());

            Velocity.setProperty(RuntimeConstants.EVENTHANDLER_INCLUDE, IncludeRelativePath.class.getName());

         }
      } catch (Exception e) {
         pos = 94;
         log.warn(e, e.fillInStackTrace());

      }

      log.warn("initVelocity done");
   }

   /**
    * Renders header.html, which always comes from the defaults directory. For a logged-in user it
    * also stores forwarding headers, the remote address and the time seen on
    * thisUser.remoteDetails. Errors are logged with pos and rethrown so the caller's pos shows the
    * failing part.
    */
   private void showHeader(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, String nonce) throws Exception {

      int pos = 1;
      try {

         Template template = null;
         VelocityContext context = null;
         pos = 2;

         pos = 3;

         pos = 11;
         context = new VelocityContext();
         pos = 12;
         context.put("title", (String) ros.runningargs.get("applicationName") + " " + ros.serverName);
         context.put("cspnonce", nonce);
         pos = 13;
         context.put("user", thisUser);
         pos = 14;
         context.put("currentip", CROSUtils.getCurrentIP(request));
         pos = 15;
         context.put("arrays", Arrays.class);

         pos = 16;
         context.put("params", params);
         pos = 17;
         context.put("license", ROS.license);
         pos = 18;
         context.put("properties", ROS.defaultProps);
         pos = 10;

         context.put("rosutils", CROSUtils.class);
         pos = 20;
         context.put("snmputils", CSNMPUtils.class);
         pos = 21;
         context.put("ros", ros);
         pos = 22;
         if (thisUser != null) {
            pos = 23;
            Enumeration e = request.getHeaderNames();
            pos = 24;
            JSONObject remoteDetails = new JSONObject();
            pos = 25;
            if (e != null) {
               while (e.hasMoreElements()) {
                  String s = (String) e.nextElement();
                  // Header names are matched without regard to case and stored under the name the
                  // client sent.
                  if (s.equalsIgnoreCase("X-Coming-From") || s.equalsIgnoreCase("X-Forwarded-For")
                          || s.equalsIgnoreCase("X-Forwarded-For") || s.equalsIgnoreCase("X-Forwarded")
                          || s.equalsIgnoreCase("Forwarded") || s.equalsIgnoreCase("Client-IP")
                          || s.equalsIgnoreCase("Coming-From") || s.equalsIgnoreCase("remote_address")) {
                     remoteDetails.put(s, request.getHeader(s));
                  }
               }
            }
            pos = 26;
            // remoteAddr and remoteSeenTime are written after the headers, so they replace any
            // client header with the same name.
            remoteDetails.put("remoteAddr", request.getRemoteAddr());
            pos = 27;
            remoteDetails.put("remoteSeenTime", System.currentTimeMillis());
            pos = 28;
            thisUser.remoteDetails = remoteDetails;
         }
         pos = 29;
         template = Velocity.getTemplate(getLocation(request, "header.html"));
         pos = 30;
         StringWriter sw = new StringWriter();
         pos = 31;
         template.merge(context, sw);
         pos = 32;
         p.println(sw.toString());
         pos = 33;

      } catch (Exception e) {
         log.warn("" + pos);
         log.warn(e, e.fillInStackTrace());
         throw e;
      }
   }

   /**
    * lightVersion chooses footerlight.html over footer.html; both are default files, so both
    * always come from the defaults directory.
    */
   private void showFooter(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, boolean lightVersion, String nonce) throws Exception {
      Template template = null;
      VelocityContext context = null;
      context = new VelocityContext();
      context.put("cspnonce", nonce);
      context.put("user", thisUser);
      context.put("currentip", CROSUtils.getCurrentIP(request));
      context.put("arrays", Arrays.class);

      context.put("params", params);
      context.put("license", ROS.license);
      context.put("properties", ROS.defaultProps);

      context.put("rosutils", CROSUtils.class);
      context.put("ros", ros);
      if (lightVersion) {
         template = Velocity.getTemplate(getLocation(request, "footerlight.html"));
      } else {
         template = Velocity.getTemplate(getLocation(request, "footer.html"));
      }
      StringWriter sw = new StringWriter();
      template.merge(context, sw);

      p.println(sw.toString());
   }

   /**
    * The login context has no "user" entry, unlike the header and footer contexts.
    */
   private void showLoginPage(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, String nonce) throws Exception {
      Template template = null;
      VelocityContext context = null;
      context = new VelocityContext();
      context.put("cspnonce", nonce);
      context.put("currentip", CROSUtils.getCurrentIP(request));
      context.put("license", ROS.license);
      context.put("properties", ROS.defaultProps);
      context.put("params", params);
      context.put("rosutils", CROSUtils.class);
      context.put("ros", ros);
      template = Velocity.getTemplate(getLocation(request, "login.html"));
      StringWriter sw = new StringWriter();
      template.merge(context, sw);
      p.println(sw.toString());
   }

   /**
    * Page paths are composed of banner and leftnav, only when shownav is set, followed by
    * main.html from the path directory. Paths containing .html or ending in .csv or .js are
    * instead rendered as the template file itself. All output is gathered in one StringWriter and
    * printed at the end.
    */
   private void showBody(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, boolean shownav, String nonce) throws ParseErrorException, Exception {
      VelocityContext contextBody = new VelocityContext();
      contextBody.put("cspnonce", nonce);
      StringWriter sw = new StringWriter();
      contextBody.put("user", thisUser);
      contextBody.put("arrays", Arrays.class);
      // "#.0" gives one decimal digit and no leading zero, e.g. 3.14159 becomes "3.1" and 0.5
      // becomes ".5".
      NumberFormat decimalFormat = new DecimalFormat("#.0");
      contextBody.put("decimalFormat", decimalFormat);
      contextBody.put("params", params);
      contextBody.put("path", request.getPathInfo());
      contextBody.put("currentip", CROSUtils.getCurrentIP(request));
      contextBody.put("rosutils", CROSUtils.class);
      contextBody.put("snmputils", CSNMPUtils.class);
      contextBody.put("ros", ros);

      if (!(request.getPathInfo().contains(".html") || request.getPathInfo().endsWith(".csv") || request.getPathInfo().endsWith(".js"))) {

         // Banner and navigation get their own smaller contexts, so they cannot see the body's
         // params, path or utility objects.
         VelocityContext contextBanner = new VelocityContext();
         VelocityContext contextLeft = new VelocityContext();
         contextBanner.put("cspnonce", nonce);
         contextBanner.put("user", thisUser);
         contextBanner.put("params", params);
         contextBanner.put("currentip", CROSUtils.getCurrentIP(request));
         contextBanner.put("title", (String) ros.runningargs.get("applicationName") + ":" + ros.serverName);
         contextBanner.put("properties", ROS.defaultProps);
         contextLeft.put("cspnonce", nonce);
         contextLeft.put("user", thisUser);
         if (shownav) {
            Velocity.getTemplate(getLocation(request, "banner.html")).merge(contextBanner, sw);
            Velocity.getTemplate(getLocation(request, "leftnav.html")).merge(contextLeft, sw);
         }
         Velocity.getTemplate(getLocation(request, "main.html", thisUser)).merge(contextBody, sw);

      } else {
         Velocity.getTemplate(getLocationFile(request, thisUser)).merge(contextBody, sw);
      }
      p.println(sw.toString());
   }

   /**
    * The root path gets the full page with navigation and the normal footer. File paths render
    * only the body, with no header or footer. Other paths render a header, a body without
    * navigation and the light footer. Non-root paths get a 404 message when fileExists fails.
    */
   private void showPage(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser, String nonce) {
      log.debug("request.getPathInfo():" + request.getPathInfo());
      if (request.getPathInfo().equals("/")) {
         try {
            showHeader(p, params, request, response, pageContext, format, thisUser, nonce);
            showBody(p, params, request, response, pageContext, format, thisUser, true, nonce);
            showFooter(p, params, request, response, pageContext, format, thisUser, false, nonce);

         } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
         }
      } else {
         try {
            if (request.getPathInfo().contains(".html") || request.getPathInfo().endsWith(".csv") || request.getPathInfo().endsWith(".js")) {
               if (!fileExists(request.getPathInfo().split("/"))) {
                  response.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404.
                  p.println("No Such file");
               } else {
                  showBody(p, params, request, response, pageContext, format, thisUser, false, nonce);
               }
            } else {
               if (!fileExists(request.getPathInfo().split("/"))) {
                  response.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404.
                  p.println("No Such location");
               } else {
                  showHeader(p, params, request, response, pageContext, format, thisUser, nonce);
                  showBody(p, params, request, response, pageContext, format, thisUser, false, nonce);
                  showFooter(p, params, request, response, pageContext, format, thisUser, true, nonce);
               }
            }
         } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
         }
      }
   }

   /**
    * Joins the path segments the same way getLocationFile does, but with no fallback. "/" resolves
    * to the templates directory itself, which is why the root page is never a 404.
    */
   boolean fileExists(String[] paths) {
      String location = (String) ros.runningargs.get("resourceLocation") + File.separator + "templates";
      for (String s : paths) {
         log.debug("location:" + location);
         if (s.length() != 0 && !s.equals("" + ros.getStartTime())) {
            location += File.separator + s;
         }
      }
      File f = new File(location);
      boolean ret = f.exists();
      log.debug("location exists:" + location + " " + ret);
      return ret;
   }

   /**
    * Written by hand because templates may not be usable while loading. The inline script carries
    * this request's nonce so it matches the nonce in the Content-Security-Policy header set
    * earlier.
    */
   private void showLoadingPage(PrintWriter p, String nonce) {
      p.println("<html><head>");
      p.println("<script type=\"text/javascript\" src=\"/static/js/jquery.min.js\"></script>");
      p.println("<script type=\"text/javascript\" src=\"/static/js/ipslayer.js\"></script>");
      p.println("</head>");
      p.println("<body>");
      p.println("<br><font class=\"SiteReportHeading\">" + "Welcome to " + (String) ros.runningargs.get("applicationName") + "</font><br>");
      p.println("<br><font class=\"SiteReportSummary\">" + "Currently loading" + "</font><br>");
      p.println("<font class=\"SiteReportSummary\">" + "You will be re-directed to the login page when ready." + "</font><br>");
      p.println("<font class=\"SiteReportSummary\">Status:</font><div class=\"lineBreaker\"></div>");

      p.println("<div id=\"loadingDIV\" class=\"loadingDIV\">Loading..... Please press refresh if you are not automaticaly re-directed</div>");
      // loadingMessages is printed as is, without escaping.
      p.println(ros.loadingMessages.toString());
      p.println("<script nonce=\"" + nonce + "\">doLoading('loadingDIV')</script>");

      p.println("<body></html>");
      p.flush();
   }
}
