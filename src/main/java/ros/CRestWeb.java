/*
 * Servlet entry point for the JSON API. Each GET or POST first resolves a user, trying in turn the
 * session, a one-time password, a portal user, and then a username and password; with no user it
 * answers notLoggedIn. After login, a Full Admin can send a multipart upload that saves and
 * imports configuration settings. A /featureflags path goes to FeatureFlags. A "tracefile" type
 * streams trace output. Every other request is parsed as JSON, taken either from the jsonRequest
 * parameter or from the request body, and handed to ros.processJSONAPI. Failures are mostly
 * reported as JSON objects carrying a returnCode.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ROS instance that does the login checks and carries out each API request.
 */
class CRestWeb extends HttpServlet {
	ROS ros;

	
	public CRestWeb(ROS ros) {
		this.ros =ros;
	}




	/**
	 * GET and POST share one handler, so an API call can come either way.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	private static final Logger log = Logger.getLogger(CRestWeb.class.getSimpleName());

	/**
	 * TRACE requests are refused with 405.
	 */
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map paramso = request.getParameterMap();
		// Servlet parameter maps cannot be modified, so a modifiable copy is used for the rest of
		// the request.
		Hashtable params = CROSUtils.getmodifiablemap(paramso);
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// This is needed for logging later on
		JSONArray paramsRequest = CROSUtils.getParamsRequest(params);
		JspFactory _jspxFactory = JspFactory.getDefaultFactory();
		PageContext pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
		CWeb.setPageContextSettings(pageContext);
		String ipAddress = request.getRemoteAddr();

		CUser thisUser = null;
		CPortalUser portalUser = null; // If that works ignore thisUser
		try {
			// A user who is already logged in is kept in the session under "myipfixuser"; if
			// found, the login steps below are skipped.
			thisUser = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);
			// One-time-password login is tried only once ROS has finished loading and has a
			// database manager. A successful login is recorded as a user event together with the
			// request parameters.
			if (thisUser == null && ros != null && ros.loading == false && ros.databaseManager != null && thisUser == null && request.getParameter("otp") != null && request.getParameter("otpUser") != null) {
				thisUser = ros.getUserOTP(request.getParameter("otpUser"), request.getParameter("otp"), ipAddress);
				if (thisUser != null) {
					ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
				}
			}

			if (thisUser == null && CROSUtils.getParamValue(params, "portalUser", "").length() > 0) {
				log.debug("Checking portalUser:" + portalUser + " " + CROSUtils.getParamValue(params, "portalUser", ""));
				// The portal user is looked up by client IP address and the portalUser value, and
				// then mapped to a local user. Without a local match, portalUser is cleared too,
				// so the request counts as not logged in.
				portalUser = ros.getPortalUser(ipAddress, CROSUtils.getParamValue(params, "portalUser", ""));
				if (portalUser == null) {
					log.debug("portalUser== null");
				} else {
					// User is logged in
					log.debug("Logged in:" + portalUser);
					thisUser = ros.getLocalUser(portalUser.user);
					if (thisUser == null) {
						portalUser = null; // this user dosn't exist as a user locally
					}
				}
			}

			// Username and password are the last login method tried, under the same loading and
			// database conditions as the one-time-password login.
			if (ros != null && ros.loading == false && ros.databaseManager != null && thisUser == null && request.getParameter("userName") != null && request.getParameter("userPass") != null) {
				log.info("validating user");
				thisUser = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
				if (thisUser != null) {
					ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
				}
			}
		} catch (Exception e) {
			log.debug(e, e.fillInStackTrace());
		}
		// The CORS header is set before the login check, so the notLoggedIn reply carries it as
		// well; it defaults to "none".
		response.addHeader("Access-Control-Allow-Origin", ros.getRunningArg("accesscontrolalloworigin", "none"));
		if (thisUser == null && portalUser == null) {
			PrintWriter out = response.getWriter();
			try {
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put("returnCode", "error");
				jsonResponse.put("errors", "notLoggedIn");
				out.println(jsonResponse.toString());
			} catch (JSONException ex) {
				log.warn(ex, ex.fillInStackTrace());
			}

			return;
		}

		String thisType = "";
		// Only a configsettings upload by a Full Admin is handled here, and it always returns
		// afterwards. Any other multipart request goes on to the normal API handling.
		if (isMultipart) {
			log.debug("ProcessRequest:  Request is multipart");
			// here we want to call a function for each type of file required - check which one ...
			log.debug("isMultipart:" + CROSUtils.getParamValue(params, "fileType", ""));
			if (CROSUtils.getParamValue(params, "fileType", "").equals("configsettings")) {
				// Check they are an admin
				if (thisUser != null && thisUser.hasRole("Full Admin")) {
					log.warn("loading config settings");
					// Keep only the file name so the upload stays inside the settings folder
					String name = new File(CROSUtils.getParamValue(params, "name", "")).getName();
					log.debug("Name = " + name);
					PrintWriter out = response.getWriter();
					boolean ret = uploadConfigurationSettings(out, request, response, thisUser, name);
					if (ret) {
						log.debug("uploadConfigurationSettings returned " + ret);
						JSONObject jo = new JSONObject().put("type", "importsettings").put("filename", name);
						log.debug("Jsonobject = " + jo.toString());
						// A file that was saved but could not be imported is deleted. Its path
						// must match the one uploadConfigurationSettings writes to.
						boolean imported = ros.importConfigSettings(jo, out, thisUser);
						if (!imported) {

							// then we didn't import it so delete it
							String fname = "configsettings" + File.separator + name;
							File f = new File(fname);

							boolean r = f.delete();
							if (!r) {
								log.warn("importConfigSettings: Delete failed for file " + fname);
							}
						}
					}
					return;

				}
			}

		}

		// Use the uri to get the type of task we want
		
		if (request != null && request.getPathInfo() != null && request.getPathInfo().contains("/")) {
			// A path such as "/featureflags/list" splits into ["", "featureflags", "list"], so
			// paths[1] is the first segment.
			String[] paths = request.getPathInfo().split("/");
			if (paths.length > 1) {
				switch (paths[1]) {
				case "featureflags":
					FeatureFlags.processFeatureFlagAction(response, request, thisUser);
					return;
				}
			}
		}
		// thisType is read only from the jsonRequest parameter, and only the first element is used
		// when type is an array. For a request sent as a body, thisType stays empty, so tracefile
		// and exportsettings are recognised only through the parameter.
		if (params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && (new JSONObject(request.getParameter("jsonRequest"))).has("type")) {
			JSONObject j = new JSONObject(request.getParameter("jsonRequest"));
			if (j.get("type").getClass().equals(JSONArray.class)) {
				thisType = j.getJSONArray("type").getString(0);
			} else {
				thisType = j.getString("type");
			}
		}
		if (params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && (new JSONObject(request.getParameter("jsonRequest"))).has("type") && thisType.equals("tracefile")) {
			JSONObject j = new JSONObject(request.getParameter("jsonRequest"));
			// Trace file output is written straight to the response, without the HTML content type
			// set below.
			ros.getTraceFileOutput(response, j, new CTimeWindow(thisUser, ros, j), thisUser);
		} else {
			response.setContentType("text/html; charset=UTF-8");
			response.setCharacterEncoding("UTF-8");

			PrintWriter out = response.getWriter();

			try {
				JSONObject jsonrequest = null;

				if (params.containsKey("jsonRequest")) {
					String jsonValue = request.getParameter("jsonRequest");
					// The raw parameter is logged only when CROSUtils.allowedParam accepts it.
					if (CROSUtils.allowedParam(jsonValue)) {
						log.debug("1" + request.getParameter("jsonRequest"));
					}
					// An empty jsonRequest leaves jsonrequest null, so the reply is "No Request".
					if (jsonValue != null && jsonValue.isEmpty() == false) {
						jsonrequest = new JSONObject(jsonValue);
					}
				} else {
					// With no jsonRequest parameter, the body is read line by line and joined
					// without line breaks before it is parsed. A read or parse failure is logged
					// and gives the same "No Request" reply.
					StringBuilder jb = new StringBuilder();
					String line = null;
					try {
						BufferedReader reader = request.getReader();
						while ((line = reader.readLine()) != null)
							jb.append(line);
					} catch (Exception e) {
						log.warn(e);
					}

					// Try to make it into a json object
					try {
						log.debug(jb.toString());
						jsonrequest = new JSONObject(jb.toString());
					} catch (Exception e) {
						log.warn(e + "\n-------\n" + jb.toString() + "\n-------\n", e.fillInStackTrace());
					}

				}

				if (jsonrequest == null) {
					JSONObject jsonResponse = new JSONObject();
					jsonResponse.put("returnCode", "No Request");
					out.println(jsonResponse.toString());
				} else {
					CROSUtils.populateJSONRequest(jsonrequest, params);
					// Export replies are sent as JSON with a Content-Disposition filename taken
					// from the request. A missing filename throws, and the catch below turns that
					// into an error reply.
					if (jsonrequest.has("type") && thisType.equals("exportsettings")) {
						response.setContentType("application/json");
						response.addHeader("Content-Disposition", "inline; filename=\"" + jsonrequest.getString("filename") + "\"");
						response.setHeader("pragma", "public");
						response.setCharacterEncoding("UTF-8");
					}

					// The time window is built from the user and the full request, after
					// populateJSONRequest has been given the parameters.
					ros.processJSONAPI(out, jsonrequest, thisUser, new CTimeWindow(thisUser, ros, jsonrequest), params, request);
				}
			} catch (Exception e) {
				log.warn(e);
				try {
					JSONObject jsonResponse = new JSONObject();
					if (jsonResponse.has("result")) {
						jsonResponse.remove("result"); // Come back and do something with this
					}
					jsonResponse.put("returnCode", "Error");
					jsonResponse.put("errors", e.getMessage());
					out.println(jsonResponse.toString());
				} catch (JSONException ex) {
					log.warn(ex, ex.fillInStackTrace());
				}
			}
		}

	}


    /**
     * Parses the multipart request and writes each file item, ignoring plain form fields, to
     * configsettings/nameToSave. Several file items all go to that one path, so the last one
     * written remains. Items up to 10000000 bytes are held in memory, larger ones spill into the
     * configsettings folder, and requests over 10000000 bytes fail. It returns true when no write
     * fails, and also when there is no file item. On failure it prints a JSON error to out and
     * returns false.
     */
    private boolean uploadConfigurationSettings(PrintWriter out,HttpServletRequest request, HttpServletResponse response, CUser thisUser, String nameToSave) {
		log.warn("uploadConfigurationSettings thisUser:" + thisUser);
		int maxmem = 10000000;
		// Should come into a non temp directory ...

		String tempDir = "configsettings";

		int maxRequestSize = 10000000;
		CROSUtils.createFolders("importsettings", tempDir);
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Max bytes in memory
			factory.setSizeThreshold(maxmem);

			// Location of the temporary Directory it was saved to.
			factory.setRepository(new File(tempDir));
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setSizeMax(maxRequestSize);
			// Got through all the entries in the form
			// there should only be one
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (!item.isFormField()) {
					try {
						// Get the properties
						String fieldName = item.getFieldName();
						log.debug("uploadConfigurationSettings FormField = " + item.getFieldName());
						String name = item.getName();
						String contentType = item.getContentType();
						boolean isInMemory = item.isInMemory();
						long size = item.getSize();
						// The stored name comes from the caller's nameToSave, not from the
						// client's own file name.
						File storeFile = new File("configsettings" + File.separator + nameToSave);
						log.warn("uploadConfigurationSettings: fieldName:" + fieldName + "nameToSave:" + nameToSave + " size:" + size + " contentType:" + contentType + " isInMemory:" + isInMemory);

						// Write it out
						item.write(storeFile);
						request.setAttribute("message", "File " + name + " has uploaded successfully!");
						log.debug("File " + nameToSave + " has uploaded successfully");
					} catch (Exception e) {
						log.warn(e, e.fillInStackTrace());
						JSONObject jsonResponse = new JSONObject();
						jsonResponse.put("errors", e.fillInStackTrace());
						out.println(jsonResponse.toString());
						return false;
					}

				}
			}
			return true;
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("errors", e.fillInStackTrace());
			out.println(jsonResponse.toString());
			return false;
		}
	}

}
