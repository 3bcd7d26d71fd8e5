/*
 * Handles settings changes posted to the "default" controller. processActions reads the request's
 * parameter table and dispatches on the action string to the shared ROS object, its database
 * manager, customer objects and other managers, usually after recording an audit event with the
 * caller and remote address. Multipart posts take a separate route that stores uploaded
 * certificates, icons or capture files, or sets up an encrypted syslog port from an uploaded
 * certificate. The certificate helpers share one JSONObject: it starts as success, gains the
 * certificate details, and is overwritten with an error by whichever step fails. Many action
 * branches do not return, so one request can pass through several later tests.
 */
package ros.controllers;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.CDatabaseManager;
import ros.CDevice;
import ros.CInterface;
import ros.CInterfaceAlarmSetting;
import ros.CPasswordHasher;
import ros.CProfiler;
import ros.CROSUtils;
import ros.CScreenMessage;
import ros.CSyslogMatcher;
import ros.CTrafficGroup;
import ros.CUser;
import ros.ROS;
import ros.cloud.aws.bean.AwsS3BucketConfig;
import ros.cloud.aws.service.AwsDeviceHelperService;
import ros.gigacontext.CGigaContextCompositor;
import ros.kinetica.CKineticaTarget;
import ros.profiler.CProfileBase;
import ros.servers.CGigastor;
import ros.stats.CHistogram;
import ros.viavi.CApex;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import java.io.BufferedReader;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Iterator;
import ros.CPCAPRunner;

/**
 * Declares only the logger; ros and ros_2 are reached through CControllerBase, so every piece of
 * state the actions change lives outside this class, on objects shared with the rest of the
 * program.
 */
public class CControllerDefault extends CControllerBase {

    
    /**
     * Looked up by the literal name "CControllerDefault" rather than by class, so log levels for
     * this controller are configured under that exact string.
     */
    private static Logger log = Logger.getLogger("CControllerDefault");
	
	/**
	 * Passes the controller name "default" and the shared ROS instance to the base constructor;
	 * nothing else is set up here.
	 */
	public CControllerDefault(ROS ros) {
		super("default", ros);
	}
	
    
    /**
     * Entry point for every request routed to this controller. Multipart posts are handled first
     * and always return; otherwise nothing happens unless an action parameter is present. Tests
     * run in a fixed order: device settings, logout and a few early actions, then blocks gated on
     * thisUser being set and on particular roles, then settings keyed only on parameter presence,
     * then the long final chain whose last else logs an unknown action. Branches that do not
     * return let the request continue into the later tests. The writer p only carries short text
     * replies; most results go to the database, customer settings or the user's screen messages.
     */
    @Override
    public void processActions(PrintWriter p,Hashtable params,HttpServletRequest request,HttpServletResponse response,PageContext pageContext,int format,CUser thisUser) {
    	log.debug("processActions ");
    	
    	// Turns the parameter table into a JSON array once; its text is the detail string of every
    	// audit event written below, so changes made to params after this point are not reflected
    	// in those records.
    	JSONArray paramsRequest = CROSUtils.getParamsRequest(params);
    	
    	// The dump is debug-logged only when CROSUtils.allowedParam accepts its text; the audit
    	// events receive it whatever that check returns.
    	if(CROSUtils.allowedParam(paramsRequest.toString())) {
    		log.debug(paramsRequest);
    	}
    	
    	// Remote address of the request, recorded as the source of every addUserEvent call in this
    	// method and passed on to handleSavePortNewRequest for the same purpose.
    	String requestSource = request.getRemoteAddr();
    	
    	
        // Multipart bodies are routed before any action parsing because their files are read by
        // the upload helpers from the request itself; the routing keys fileType and action must
        // still be found in params.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        
        if(isMultipart) {
        	// The three upload kinds all need the Settings, Global role; a caller without it, or
        	// with no user at all, gets no output, not even an error line.
        	if(CROSUtils.getParamValue(params,"fileType","").equals("certificate")) {
	    		if(thisUser!=null && thisUser.hasRole("Settings, Global")){
	    		uploadCertificate(p, request, response,thisUser);
	    		}
	    	}  else if(CROSUtils.getParamValue(params,"fileType","").equals("ipviewericon")) {
	    		if(thisUser!=null && thisUser.hasRole("Settings, Global")){
	    		// The icon is stored under the iconname parameter with the uploaded file's
	    		// extension; with no iconname the base name becomes "unknown".
	    		uploadIPViewerIcon(p, request, response,thisUser,CROSUtils.getParamValue(params,"iconname","unknown"));
	    		}
	    	} else if(CROSUtils.getParamValue(params,"fileType","").equals("localpcap")) {
	    		if(thisUser!=null && thisUser.hasRole("Settings, Global")){
	    			// Capture files land in the localpcaps folder, where the deleteLocalPcap and
	    			// runLocalPcap actions later find them by base name.
	    			log.warn("loading localpcap");
	    		uploadPcap(p, request, response,thisUser);
	    		}
	    }else if(CROSUtils.getParamValue(params,"action","").equals("savePortNew")) {
	    	log.debug("savePortNew");
        	// The multipart form of savePortNew carries certificate and key files for encrypted
        	// syslog ports; the plain form near the end of the action chain handles ports sent
        	// without uploads.
        	if(thisUser!=null && thisUser.hasRole("Settings, Receivers")) {
        		// The response starts as success, and handleSavePortNewRequest overwrites status
        		// and message on the first failure, so the JSON printed afterwards reflects the
        		// outcome; on the certificate path it also carries the parsed certificate details.
        		JSONObject jsonResponse = new JSONObject();
        		jsonResponse.put("status", "success");
        		jsonResponse.put("message", "success");
        		handleSavePortNewRequest(jsonResponse,request,thisUser,requestSource,ros);
        		p.println(jsonResponse.toString());
        	}
		   }  else {
		    	// A multipart post matching none of the kinds above changes nothing; this warning
		    	// is its only trace.
		    	log.warn("loading unknown:"+CROSUtils.getParamValue(params,"fileType",""));
		    }
        	// Every multipart request ends here, so none of the action handling below runs for an
        	// upload.
        	return;
        }
        // Requests without an action parameter make no changes at all.
        if(params.containsKey("action")) {
    		String action = CROSUtils.getParamValue(params,"action","");
    		String settingType = CROSUtils.getParamValue(params,"settingType","");
    		
    		// Device settings are matched on settingType before any action name is compared, so
    		// whatever the action string, a request with settingType device or devices goes wholly
    		// to the device manager, which receives the user as given, and nothing else in this
    		// method runs.
    		if(settingType.equals("device") ||settingType.equals("devices"))                        {
    			ros.deviceManager.updateSettings(thisUser,action,params);
    			return;
    		}else if(action.equals("logout") && thisUser!=null) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			log.info("Re-setting user " + thisUser + " to null"+ros.userHash.size());
            	ros.userHash.remove(thisUser.getEmail());
            	log.info("Re-setting user "+thisUser+" to null"+ros.userHash.size());
            	// The remaining userHash keys are listed at debug level to show which users are
            	// still held after the removal.
            	Enumeration<String> e  = ros.userHash.keys();
            	while (e.hasMoreElements()) {
    				log.debug("userHash:"+e.nextElement());
    			}
            	thisUser = null;
            	pageContext.removeAttribute("myipfixuser",PageContext.SESSION_SCOPE);
            	return;
            } else if (action.equalsIgnoreCase("Add Server Subnet") && 
            		params.containsKey("subnetaddress") && 
            		params.containsKey("subnetmask") &&
            		thisUser.hasRole("Settings, First Packet Response"))      {
                // Adds the subnet for the caller's customer id. This branch does not return, so
                // the request goes on through the later blocks and, matching nothing there, is
                // finally logged as an unknown action.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, First Packet Response",action,paramsRequest.toString());
            	ros.databaseManager.addServerSubnet(thisUser.customerid, CROSUtils.getParamValue(params,"subnetaddress",""), CROSUtils.getParamValue(params,"subnetmask",""));
            } else if (action.equalsIgnoreCase("saveNetflowEventAction") && 
            		thisUser.hasRole("Settings, Alerting"))      {
                // Netflow and interface event handling receive the whole parameter table; which
                // keys are read is decided inside the database manager.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
            	ros.databaseManager.changeNetflowEventHandling(params, thisUser);
            	return;
            } else if (action.equalsIgnoreCase("saveInterfaceEventAction") && 
            		thisUser.hasRole("Settings, Alerting"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
            	ros.databaseManager.changeInterfaceEventHandling(params, thisUser);
            	return;
            } else if(action.equalsIgnoreCase("Update Password"))      {
                // Two paths: with an email parameter and the Settings, Users role, the named
                // account's password is replaced directly without the old one; otherwise
                // CUser.updatePassword receives the caller's old and new passwords and its result
                // is queued as a screen message. The audit event is written before either path
                // runs.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
            	if(params.containsKey("email") && thisUser.hasRole("Settings, Users"))      {
            		ros.databaseManager.updatePassword(CROSUtils.getParamValue(params,"email","!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"),CROSUtils.getParamValue(params,"newpassword","!!!dfsdfsdfsdf54e56f45we4rew$\u00a3u93jr"));
            	}else {
            	thisUser.addScreenMessage(thisUser.updatePassword(p, CROSUtils.getParamValue(params,"oldpassword","!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"), CROSUtils.getParamValue(params,"newpassword","!!!dfsdfsdfsdf54e56f45we4rew$\u00a3u93jr")));
            	}
            } else if(action.equalsIgnoreCase("Update User Theme"))      {
                // Theme changes are stored in one of two places depending on the caller's type,
                // and the branch then falls through; a caller with Settings, Users who sends theme
                // and email can also match the second Update User Theme branch near the end of the
                // action chain, which calls updateUserTheme for that email.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
            	log.warn("thisUser:"+ thisUser);
            	log.warn("thisUser:"+ thisUser.type);
            	// Callers with type above 1 keep their settings in the userldapsettings table
            	// keyed by email rather than in users; the settings object already held on
            	// thisUser is updated and written as a whole.
            	if(thisUser.type>1){
            		log.debug("thisUser.settings:"+ thisUser.settings);
            		thisUser.settings.put("theme",CROSUtils.getParamValue(params,"theme","light-theme"));
            		log.debug("thisUser.settings:"+ thisUser.settings);
            		// Counts existing rows first so the first save inserts a row and later saves
            		// update it.
            		if(ros.databaseManager.getLongFromDB("select count(*)::bigint from userldapsettings where email=?",new Object[] {thisUser.email},0)==0){
            			ros.databaseManager.executePrepared("insert into  userldapsettings (email,settings) values (?,?) ",new Object[] {thisUser.email,thisUser.settings.toString()});
            		}else{
            			ros.databaseManager.executePrepared("update userldapsettings set settings=? where email=?",new Object[] {thisUser.settings.toString(),thisUser.email});
            		}
            	}else if(params.containsKey("email") && thisUser.hasRole("Settings, Users"))      {
                	// Changing another user's theme: the target's settings JSON is read, with "{}"
                	// given as the fallback, the theme key is replaced and the whole object
                	// written back, so the other keys in that JSON are kept.
                	JSONObject sett = new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email=?",new Object[] {CROSUtils.getParamValue(params,"email","-1")},"{}"));
                	sett.put("theme",CROSUtils.getParamValue(params,"theme","light-theme"));
            		ros.databaseManager.executePrepared("update users set settings=? where email=?",new Object[] {sett.toString(),CROSUtils.getParamValue(params,"email","-2")});
				} else {
            		// Otherwise the caller's own theme is changed through CUser.updateTheme, which
            		// is handed the response writer.
            		thisUser.updateTheme(p,CROSUtils.getParamValue(params,"theme","light-theme"));
            	}
            }
        // Every remaining block first needs thisUser to be set. Branches in this block end with
        // return, except the saved-report branches and attribute requests whose attribType is not
        // one of the handled codes; those continue into later blocks.
        if(thisUser!=null) {
    		if(action.equals("quickStart")) {
    			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());                       
    			// quickStart runs on the caller's own customer object with the whole parameter
    			// table.
    			ros.getCustomer(thisUser.getCustomerID()).quickStart(thisUser,params);
    			return;
    		}else if (action.equals("Remove User Permission") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userGroup") && 
    				params.containsKey("availableRoles"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			// Permission edits take the group name from userGroup and the role from
    			// availableRoles; both keys must be present or the branch is skipped and the
    			// action continues to later tests.
    			ros.permissionsManager.removePermissionFromRole(CROSUtils.getParamValue(params,"userGroup",""),CROSUtils.getParamValue(params,"availableRoles",""),thisUser);
    			return;
    		} else if (action.equals("NCIIMS Remove User Group") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userID") && 
    				params.containsKey("userGroupID"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			ros.nciimsmanager.removeUserGroup(CROSUtils.getParamValue(params,"userID",""),CROSUtils.getParamValue(params,"userGroupID",""),thisUser);
    			return;
    		} else if (action.equals("NCIIMS Add User Group") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userID") && 
    				params.containsKey("userGroupID"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			ros.nciimsmanager.addUserGroup(CROSUtils.getParamValue(params,"userID",""),CROSUtils.getParamValue(params,"userGroupID",""),thisUser);
    			return;
    		}else if (action.equals("Add User Permission") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userGroup") && 
    				params.containsKey("availableRoles"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			ros.permissionsManager.AddPermissionToRole(CROSUtils.getParamValue(params,"userGroup",""),CROSUtils.getParamValue(params,"availableRoles",""),thisUser);
    			return;
    		} else if(action.equals("Add User Group") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userGroup") && 
    				params.containsKey("availableRoles"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			// Unlike the single-role branches, Add User Group passes availableRoles as the raw
    			// String array from params, so every value of a multi-valued field reaches
    			// AddPermissionRole in one call.
    			ros.permissionsManager.AddPermissionRole(CROSUtils.getParamValue(params,"userGroup",""),(String[])params.get("availableRoles"),thisUser);
    			return;
    		} else if(action.equals("Remove User Group") && 
    				thisUser.hasRole("Settings, Users")&& 
    				params.containsKey("userGroup"))                      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
    			ros.permissionsManager.RemoveRole(CROSUtils.getParamValue(params,"userGroup",""),thisUser);
    			return;
    		}else if(action.equals("Start Stress Test") && thisUser.hasRole("Settings, Performance"))      {
    			// Every stress-test setting has a default: 100 devices, 100 device steps, 100
    			// flows, 100 flow steps, a 60000 ms duration, a fixed starting address and one
    			// iteration; testrandom is true only for the exact text "true". Starting and
    			// stopping write no audit event.
    			ros.stressTester.start(CROSUtils.getParamValueInt(params, "devices", 100), CROSUtils.getParamValueInt(params, "devicesteps", 100), CROSUtils.getParamValueInt(params, "flows", 100), CROSUtils.getParamValueInt(params, "flowsteps", 100), CROSUtils.getParamValueLong(params,"testduration",60000),CROSUtils.getParamValue(params,"startingip","1.0.0.1"),CROSUtils.getParamValue(params,"description",""),CROSUtils.getParamValueInt(params,"testiterations",1),CROSUtils.getParamValue(params, "testrandom", "false").equals("true"));
    			return;
    		}else if(action.equals("Start Stress Test From JSON") && thisUser.hasRole("Settings, Performance"))      {
    			// A JSON runner failure is caught and its text stored in
    			// stressTester.jsonrunnererror, the only place it can be seen, since nothing is
    			// written to the response.
    			try {
    				ros.stressTester.startFromJSON(CROSUtils.getParamValue(params,"jsonstresstesters","[]"));
    			}catch(Exception e) {	
    				log.warn(e,e.fillInStackTrace());
    				ros.stressTester.jsonrunnererror=e.toString();
    			}
    			return;
    		} else if(action.equals("clearstresstesthistory") && thisUser.hasRole("Settings, Performance"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Performance",action,paramsRequest.toString());
    			try {
    				// Empties the whole stresstestresults table; a failure is logged and the
    				// branch still returns normally.
    				ros.databaseManager.executePrepared("truncate stresstestresults;",null);
    			}catch(Exception e) {	
    				log.warn(e,e.fillInStackTrace());
    			}
    			return;
    		} else if(action.equals("deletestresstesthistory") && thisUser.hasRole("Settings, Performance"))      {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Performance",action,paramsRequest.toString());
    			try {
    				// A history row is identified by firstseen, devices and flows together; each
    				// value falls back to -1 when it cannot be read.
    				ros.databaseManager.executePrepared("delete from  stresstestresults where firstseen=? and devices=? and flows=?;",new Object[] {CROSUtils.getParamValueLong(params,"firstseen",-1),CROSUtils.getParamValueInt(params, "devices", -1),CROSUtils.getParamValueInt(params, "flows", -1)});
    			}catch(Exception e) {	
    				log.warn(e,e.fillInStackTrace());
    			}
    			return;
    		} else if(action.equals("Stop Stress Test") && thisUser.hasRole("Settings, Performance"))      {
    			ros.stressTester.stop();
    			return;
    		} else if(action.equals("addAttribute") && params.containsKey("attribType") && thisUser.hasRole("Settings, Attributes"))                      {
    			       ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Attributes",action,paramsRequest.toString());                             
    			// attribType selects the key kind: 5 for IP, 4 for MAC and 1 for device take one
    			// key from attribKey; 2 for interface and 6 for user take two keys from attribKey1
    			// and attribKey2. Any other code, or -1 when missing, adds nothing, and since only
    			// the matched branches return, the request goes on to later blocks.
    			if(CROSUtils.getParamValueInt(params,  "attribType", -1)==5) {
    				ros.getCustomer(thisUser.getCustomerID()).addIPAttribute(CROSUtils.getParamValue(params,  "attribKey", ""),CROSUtils.getParamValueInt(params,  "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
    				return;
                }else if(CROSUtils.getParamValueInt(params,  "attribType", -1)==4) {
                	ros.getCustomer(thisUser.getCustomerID()).addMACAttribute(CROSUtils.getParamValue(params,  "attribKey", ""),CROSUtils.getParamValueInt(params,  "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params,  "attribType", -1)==1) {
                	ros.getCustomer(thisUser.getCustomerID()).addDeviceAttribute(CROSUtils.getParamValue(params,  "attribKey", ""),CROSUtils.getParamValueInt(params,  "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params,  "attribType", -1)==2) {
                	ros.getCustomer(thisUser.getCustomerID()).addInterfaceAttribute(CROSUtils.getParamValue(params,  "attribKey1", ""),CROSUtils.getParamValue(params,  "attribKey2", ""),CROSUtils.getParamValueInt(params,  "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params,  "attribType", -1)==6) {
                	ros.getCustomer(thisUser.getCustomerID()).addUserAttribute(CROSUtils.getParamValue(params,  "attribKey1", ""),CROSUtils.getParamValue(params,  "attribKey2", ""),CROSUtils.getParamValueInt(params,  "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }
    		} else if(action.equals("Remove Attribute") && params.containsKey("attribType") && thisUser.hasRole("Settings, Attributes"))                      {
    			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Attributes",action,paramsRequest.toString());                    
    			       
    			// Removal reads its keys from key1 and key2, not from the attribKey names the add
    			// branch uses, with the same codes: 5 IP, 4 MAC, 1 device, 2 interface, 6 user.
    			if(CROSUtils.getParamValueInt(params, "attribType", -1)==5) {
    				ros.getCustomer(thisUser.getCustomerID()).removeIPAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
    				return;
                }else if(CROSUtils.getParamValueInt(params, "attribType", -1)==4) {
                	ros.getCustomer(thisUser.getCustomerID()).removeMACAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params, "attribType", -1)==1) {
                	ros.getCustomer(thisUser.getCustomerID()).removeDeviceAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params, "attribType", -1)==2) {
                	ros.getCustomer(thisUser.getCustomerID()).removeInterfaceAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValue(params, "key2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }else if(CROSUtils.getParamValueInt(params, "attribType", -1)==6) {
                	ros.getCustomer(thisUser.getCustomerID()).removeUserAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValue(params, "key2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));
                	return;
                }
    		} else if (action.equals("removeSavedReport"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reports",action,paramsRequest.toString());
    			// A saved report may be deleted by a caller who can edit saved reports or whose
    			// getName equals the report's stored userid. The audit event is written before
    			// this test, so refused attempts are recorded too.
    			if( params.containsKey("savedReportID") && (thisUser.canEditSavedReports() ||ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object [] { CROSUtils.getParamValueInt(params, "savedReportID", -1)}, "").equals(thisUser.getName())	)) {
    				ros.databaseManager.executePrepared("delete from savedreports where id =?",new Object [] { CROSUtils.getParamValueInt(params, "savedReportID", -1)});
    			}
    		} else if (action.equals("saveSavedReportDescription")){
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reports",action,paramsRequest.toString());
    			// Same ownership test as removal, plus a required description; the report id falls
    			// back to -1 when it cannot be read.
    			if(params.containsKey("savedReportID") && params.containsKey("description")&& (thisUser.canEditSavedReports() || ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object [] { CROSUtils.getParamValueInt(params, "savedReportID", -1)}, "").equals(thisUser.getName())	)) {
    				ros.databaseManager.executePrepared("update savedreports set description=? where id =?",new Object [] {CROSUtils.getParamValue(params, "description", ""), CROSUtils.getParamValueInt(params, "savedReportID", -1)});
    			}
    		} else if (action.equals("saveSavedReportAppliedFilter")){
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reports",action,paramsRequest.toString());
    			if(params.containsKey("savedReportID") && params.containsKey("appliedfilter")&& (thisUser.canEditSavedReports() || ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object [] { CROSUtils.getParamValueInt(params, "savedReportID", -1)}, "").equals(thisUser.getName())	)) {
    				ros.databaseManager.executePrepared("update savedreports set appliedfilter=? where id =?",new Object [] {CROSUtils.getParamValue(params, "appliedfilter", ""), CROSUtils.getParamValueInt(params, "savedReportID", -1)});
    			}
    		}
    	}
        // User and group administration below needs Settings, Users; each branch here returns, so
        // a matched action goes no further.
        if(thisUser!=null && thisUser.hasRole("Settings, Users")) {
			if(action.equalsIgnoreCase("Add LDAP User"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("userid") && params.containsKey("userdomain")) {
            	    long count = ros.databaseManager.getLongFromDB("select count(*) from users where email = ?",new Object[] {CROSUtils.getParamValue(params,"userdomain","").toLowerCase()+"\\"+CROSUtils.getParamValue(params,"userid","").toLowerCase()},0);
            	    if(count>0) {
            	    	p.println("User already exists");
            	    }else {
            	        ros.databaseManager.addUser(CROSUtils.getParamValue(params,"userdomain","").toLowerCase()+"\\"+CROSUtils.getParamValue(params,"userid","").toLowerCase(),CROSUtils.getParamValue(params,"userid",""),"LDAP",thisUser,2);
            	    }
                }
        		return;
        	}else if(action.equalsIgnoreCase("Save Access Group Members"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("dagid")) {
                    // tgselected is passed as the raw String array, so all selected entries reach
                    // saveDataAccessGroupMembers in one call; dagid falls back to 0.
                    ros.saveDataAccessGroupMembers(CROSUtils.getParamValueInt(params,"dagid",0),CROSUtils.getParamValue(params, "dagname",""),CROSUtils.getParamValue(params, "dagdesc",""),(String[]) params.get("tgselected"));
                }
        		return;
        	}else if(action.equalsIgnoreCase("Add Access Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("dagname")&& params.containsKey("dagdescription")) {
                    ros.addDataAccessGroup(CROSUtils.getParamValue(params,"dagname",""),CROSUtils.getParamValue(params,"dagdescription",""));
                }
        		return;
        	}else if(action.equalsIgnoreCase("Update Data Access Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("dagid")) {
                    // An email target takes precedence over an ldapgroup target when both are
                    // sent; only the LDAP group path calls loadLDAPGroups afterwards.
                    if(params.containsKey("email")) {
                        ros.databaseManager.executePrepared("update users set dagid=? where email=?",new Object[] {CROSUtils.getParamValueInt(params,"dagid",0),CROSUtils.getParamValue(params,"email","")});
                    }else if(params.containsKey("ldapgroup")) {
                        ros.databaseManager.executePrepared("update ldapgroups set dagid=? where name=?",new Object[] {CROSUtils.getParamValueInt(params,"dagid",0),CROSUtils.getParamValue(params,"ldapgroup","")});
                        ros.databaseManager.loadLDAPGroups();
                    }
                }
        		return;
        	}else if(action.equalsIgnoreCase("Remove Access Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("dagid")) {
                    ros.removeDataAccessGroup(CROSUtils.getParamValueInt(params,"dagid",0));
                }
        		return;
        	}else if(action.equalsIgnoreCase("Add LDAP Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("ldapgroup") && params.containsKey("permissions")) {
            	    // An existing group name is refused with a plain-text reply; permissions is
            	    // passed as the raw parameter value, whatever its type, together with the
            	    // caller's email.
            	    long count = ros.databaseManager.getLongFromDB("select count(*) from ldapgroups where name = ? ",new Object [] {CROSUtils.getParamValue(params,"ldapgroup","")},0);
            	    if(count>0) {
            	    	p.println("Group already exists");
            	    }else {
            	        ros.databaseManager.addLDAPGroup(CROSUtils.getParamValue(params,"ldapgroup",""),params.get("permissions"),thisUser.email);
            	    }
                }
        		return;
        	}else if(action.equalsIgnoreCase("Add LDAP Nested Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("ldapgroup")) {
            	    long count = ros.databaseManager.getLongFromDB("select count(*) from ldapnestedgroups where name = ? ",new Object [] {CROSUtils.getParamValue(params,"ldapgroup","")},0);
            	    if(count>0) {
            	    	p.println("Group already exists");
            	    }else {
            	        ros.databaseManager.addLDAPNestedGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
            	    }
                    // The nested-group refresh runs whenever an LDAP server object exists,
                    // including when the name already existed and nothing was added.
                    if(ros.ldapServer!=null) {
                    ros.ldapServer.getNestedLDAPGroups();
                    }
                }
        		return;
        	}else if(action.equalsIgnoreCase("Remove LDAP Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("ldapgroup")) {
                    ros.databaseManager.removeLDAPGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
                }
        		return;
        	}else if(action.equalsIgnoreCase("Remove Nested LDAP Group"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                if(params.containsKey("ldapgroup")) {
                    ros.databaseManager.removeLDAPNestedGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
                }
        		return;
        	}
        }
		// Save Report Settings is handled twice: here for the syslog and mail alert flags under
		// Settings, Alerting, and again in the reporting block under Settings, Reporting, so a
		// caller with both roles gets both sets saved from one request. The audit event here is
		// written even when the role test fails.
		if(thisUser!=null &&  action.equals("Save Report Settings")) {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
            if(thisUser.hasRole("Settings, Alerting")) {
    				if(params.containsKey("syslogServer")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogServer", CROSUtils.getParamValue(params,"syslogServer",""),false);
    				}
                    // Only flags present in the request are stored, with "false" as the fallback
                    // value. The two lists name the same thirteen events, once with the
                    // syslogEnabled prefix and once with mailEnabled.
                    for(String s: new String[] {"syslogEnabledBlackListSrc","syslogEnabledBlackListDst","syslogEnabledSynDstNetworkAndPortSweep","syslogEnabledSynDstPortSweep","syslogEnabledSynDstUnreachableServer","syslogEnabledSynSrcNetworkAndPortSweep","syslogEnabledSynSrcPort","syslogEnabledSynSrcNetworkSweep","syslogEnabledProfile","syslogEnabledDeviceRestartsSendingFlows","syslogEnabledDeviceStopsSendingFlows","syslogEnabledInterfaceUsageCleared","syslogEnabledInterfaceUsageTriggered"}) {
	    				if(params.containsKey(s)) {
	    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s, CROSUtils.getParamValue(params,s,"false"),false);
	    				}
                    }
                    for(String s: new String[] {"mailEnabledBlackListSrc","mailEnabledBlackListDst","mailEnabledSynDstNetworkAndPortSweep","mailEnabledSynDstPortSweep","mailEnabledSynDstUnreachableServer","mailEnabledSynSrcNetworkAndPortSweep","mailEnabledSynSrcPort","mailEnabledSynSrcNetworkSweep","mailEnabledProfile","mailEnabledDeviceRestartsSendingFlows","mailEnabledDeviceStopsSendingFlows","mailEnabledInterfaceUsageCleared","mailEnabledInterfaceUsageTriggered"}) {
	    				if(params.containsKey(s)) {
	    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s, CROSUtils.getParamValue(params,s,"false"),false);
	    				}
                    }

    		}
		}
				
        // Main action chain for signed-in users. Most branches here do not return, so after one
        // matches, the reporting block, the presence-keyed settings and the final chain are still
        // evaluated.
        if(thisUser!=null) {
        	// Sets the display parameter as the name of the user with the given email; the audit
        	// event is recorded only when email is present.
        	if(action.equalsIgnoreCase("Save Users Name")&& thisUser.hasRole("Settings, Users")) {
        		if(params.containsKey("email")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
        			ros.databaseManager.executePrepared("update users set name=? where email=?",new Object[] {CROSUtils.getParamValue(params,"display",""),CROSUtils.getParamValue(params,"email","")});
        		}
            }else if (action.equalsIgnoreCase("saveSysOIDToSNMPProbe") && thisUser.hasRole("Settings, Devices")) {
				// Both sysoid and snmpPollerClasses are required; when either is missing the
				// caller gets a screen message echoing both values and nothing is changed.
				if(params.containsKey("sysoid") && params.containsKey("snmpPollerClasses")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Devices",action,paramsRequest.toString());
					ros.deviceManager.updateSysOIDToSNMPPoller(CROSUtils.getParamValue(params,"sysoid",""),CROSUtils.getParamValue(params,"snmpPollerClasses",""));
				}else {
					thisUser.addScreenMessage(new CScreenMessage("Parameters not supplier. sysoid:"+ CROSUtils.getParamValue(params,"sysoid","")+" snmpPollerClasses:"+ CROSUtils.getParamValue(params,"snmpPollerClasses",""),0));
                }
        	}else if (action.equalsIgnoreCase("Save Mac Vendor")&& 
        			params.containsKey("vendorPrefix")&& 
        			params.containsKey("prefixLength")&&
        			params.containsKey("vendorName")&& 
        			thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
        			ros.databaseManager.saveMacVendor(CROSUtils.getParamValue(params,"vendorPrefix",""),CROSUtils.getParamValue(params,"vendorName",""),CROSUtils.getParamValueInt(params,"prefixLength",0));
            }else if (action.equalsIgnoreCase("Remove Mac Vendor")&& 
        			params.containsKey("vendorPrefix")&& 
        			params.containsKey("prefixLength")&&
        			thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
        			ros.databaseManager.removeMacVendor(CROSUtils.getParamValue(params,"vendorPrefix",""),CROSUtils.getParamValueInt(params,"prefixLength",0));
            }else if (action.equalsIgnoreCase("Reset Histogram") && params.containsKey("fieldtype") && params.containsKey("key")&& thisUser.hasRole("Settings, Global")) {
                // ROS.histograms is a two-level map: fieldtype selects an inner map and key
                // selects the histogram to reset. A miss at either level is only logged.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
                if(ROS.histograms.containsKey(CROSUtils.getParamValue(params,"fieldtype",""))) {
                	ConcurrentHashMap<String,CHistogram> thisone = ROS.histograms.get(CROSUtils.getParamValue(params,"fieldtype",""));
                	if(thisone.containsKey(CROSUtils.getParamValue(params,"key",""))) {
                		thisone.get(CROSUtils.getParamValue(params,"key","")).reset();
                	}else {
                		log.warn("No such histogram key:"+ CROSUtils.getParamValue(params,"key",""));
                	}
                }else {
                	log.warn("No such histogram fieldtype:"+ CROSUtils.getParamValue(params,"fieldtype",""));
                }
            }else if (action.equalsIgnoreCase("Save Multiserver Setting") && params.containsKey("multiserverid") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
    				// Only username, password and dbname present in the request are written, each
    				// by its own call; multiserverid falls back to 1.
    				for(String s: new String[] {"username","password","dbname"}) {
    					if(params.containsKey(s)) {
    						ros.databaseManager.saveMultserverSettings(CROSUtils.getParamValueInt(params,"multiserverid",1),s,CROSUtils.getParamValue(params, s, ""));
    					}
                    }
                
            }else if (action.startsWith("wizard")) {
                 // Every action starting with "wizard" (case-sensitive) is handed to
                 // processWizards, which applies its own role test per wizard, and the method
                 // returns.
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
            	processWizards(action,params,thisUser);
            	return;
            }else if(action.equalsIgnoreCase("savenewgigastor") && thisUser.hasRole("Settings, Global"))        {
                 ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
				// All four fields are required to add a new entry; otherwise only a warning naming
				// the user is logged.
				if(params.containsKey("gigastorPassword") && params.containsKey("gigastorURL") && params.containsKey("gigastorUser") && params.containsKey("gigastorDisplay")) {
					ros.addGigastor(CROSUtils.getParamValue(params,"gigastorURL",""), CROSUtils.getParamValue(params,"gigastorDisplay",""),CROSUtils.getParamValue(params,"gigastorUser",""),CROSUtils.getParamValue(params,"gigastorPassword",""), false);
				}else {
					log.warn("Invalid params sent "+ thisUser);
				}
            	return;
            }else if(action.toLowerCase().startsWith("save gigastor ") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	// Entries are looked up by URL in a map held on ros; each of user, display and
            	// password that is present is assigned and saved straight away, so a request with
            	// all three saves the entry three times.
            	if(params.containsKey("gigastorURL")) {
            		if(ros.gigastors.containsKey(CROSUtils.getParamValue(params,"gigastorURL",""))){
            			CGigastor g = ros.gigastors.get(CROSUtils.getParamValue(params,"gigastorURL",""));
            			if(params.containsKey("gigastorUser")) {
            			g.username=CROSUtils.getParamValue(params, "gigastorUser","");
            			g.save(ros.databaseManager);
            			}
            			if(params.containsKey("gigastorDisplay")) {
            			g.display=CROSUtils.getParamValue(params, "gigastorDisplay","");
            			g.save(ros.databaseManager);
            			}   	
            			if(params.containsKey("gigastorPassword")) {
            			g.password=CROSUtils.getParamValue(params, "gigastorPassword","");
            			g.save(ros.databaseManager);
            			}
                	}else {log.warn("No valid gigastor sent "+ CROSUtils.getParamValue(params,"gigastorURL","") +" "+ thisUser);}
				}else if (params.containsKey("traceWithApexAllowed") && action.equals("Save Gigastor Trace Allowed")&& thisUser.hasRole("Settings, Global"))      {
                    // Reached only when no URL is sent: the action must then be exactly the
                    // trace-allowed save and carry traceWithApexAllowed, whose value is stored as
                    // a customer setting; the log line records the old and new values and the
                    // caller's email.
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
					
					log.warn("Changing trace extraction permissions from:"+ROS.APEX_GIGASTOR_TRACE_ALLOWED+" to:"+CROSUtils.getParamValue(params,"traceWithApexAllowed","noapex")+", by user:"+ thisUser.email);
    				ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("traceWithApexAllowed",CROSUtils.getParamValue(params,"traceWithApexAllowed","noapex"), false);
	        	}else {
            		log.warn("Invalid params sent "+ thisUser);
            	}
            	return;
            }else if(action.equals("Remove Gigastor") && thisUser.hasRole("Settings, Global"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	if(params.containsKey("gigastorURL")) {
            		// Removal clears both the map entry and the database row keyed by URL; an
            		// unknown URL changes neither.
            		if(ros.gigastors.containsKey(CROSUtils.getParamValue(params,"gigastorURL",""))) {
            			ros.gigastors.remove(CROSUtils.getParamValue(params,"gigastorURL",""));
            			ros.databaseManager.executePrepared("delete from gigastors where url=?",new Object[] {CROSUtils.getParamValue(params,"gigastorURL","")});
            		}else {log.warn("No valid gigastor sent "+ CROSUtils.getParamValue(params,"gigastorURL","") +" "+ thisUser);}
            	}else {
            		log.warn("Invalid params sent "+ thisUser);
            	}
            	return;
            }else if(action.equalsIgnoreCase("saveInterface") && thisUser.hasRole("Settings, Devices"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Devices",action,paramsRequest.toString());
            	if(params.containsKey("device") && params.containsKey("ifindex"))        {
            		// Interfaces are always looked up on customer 0, whatever the caller's
            		// customer id, by device key and integer ifindex; a missing device or index is
            		// only logged.
            		CDevice d=ros.getCustomer(0).getDevice(CROSUtils.getParamValue(params,"device","0"));
            		if(d!=null) {
            			if(d.interfaces.containsKey(CROSUtils.getParamValueInt(params, "ifindex", -1)))        {
            				CInterface anint = d.interfaces.get(CROSUtils.getParamValueInt(params, "ifindex", -1));
            				if(params.containsKey("ifname")) {
            					// Name, alias and description follow one rule: an empty value
            					// clears the manual flag and sets an empty string, any other value
            					// sets the manual flag and the new text.
            					if(CROSUtils.getParamValue(params,"ifname","").equals(""))        {
            						anint.manualname=false;
            						anint.setIfName("",true);
            					}else{
            						anint.manualname=true;
            						anint.setIfName(CROSUtils.getParamValue(params,"ifname",anint.getIfName()),true);
            					}
            				}
            				if(params.containsKey("ifalias")) {
            					if(CROSUtils.getParamValue(params,"ifalias","").equals(""))        {
            						anint.manualalias=false;
            						anint.setIfAlias("",true);
            					}else{
            						anint.manualalias=true;
            						anint.setIfAlias(CROSUtils.getParamValue(params,"ifalias",anint.getIfAlias()),true);
            					}
            				}
            				if(params.containsKey("ifdesc")) {
            					if(CROSUtils.getParamValue(params,"ifdesc","").equals(""))        {
            						anint.manualdesc=false;
            						anint.setIfDescr("",true);
            					}else{
            						anint.manualdesc=true;
            						anint.setIfDescr(CROSUtils.getParamValue(params,"ifdesc",anint.getIfDescr()),true);
            					}
            				}
            				// Both speeds share one manualspeed flag, so clearing either direction
            				// clears the manual mark for both. An empty value calls save(11) or
            				// save(12) instead of setting a speed; a non-empty one is converted by
            				// CROSUtils.TextToSpeed.
            				if(params.containsKey("ifspeedin")) {
            					if(CROSUtils.getParamValue(params,"ifspeedin","").equals(""))        {
            						anint.manualspeed=false;
            						anint.save(11);
            					}else{
            						anint.manualspeed=true;
            						anint.setIfSpeedIn(CROSUtils.TextToSpeed(CROSUtils.getParamValue(params,"ifspeedin",""+anint.getSpeedIn())),true);
            					}
            				}
            				if(params.containsKey("ifspeedout")) {
            					if(CROSUtils.getParamValue(params,"ifspeedout","").equals(""))        {
            						anint.manualspeed=false;
            						anint.save(12);
            					}else{
            						anint.manualspeed=true;
            						anint.setIfSpeedOut(CROSUtils.TextToSpeed(CROSUtils.getParamValue(params,"ifspeedout",""+anint.getSpeedOut())),true);
            					}
            				}
            			        		
            			}else {
            				log.warn("No such interface specified "+ CROSUtils.getParamValueInt(params, "ifindex", -1)+" on :"+d);
            			}
            		}else {
            			log.warn("No such device specified");	
            		}
            	}else {
            		log.warn("No interface or device specified");
            	}
        	}else if(action.equalsIgnoreCase("Save Disk Free Space")&& thisUser.hasRole("Settings, Global"))        {
	        		// Drive and space must both be sent; monitorDiskEnabled is stored as sent, or
	        		// empty when absent, and checkFreeSpace runs straight after against the new
	        		// values.
	        		if( params.containsKey("monitorDiskDrive") && params.containsKey("monitorDiskSpace")){
	        			ros.addRunningParam("monitorDiskDrive", CROSUtils.getParamValue(params,"monitorDiskDrive",""),false);
	        			ros.addRunningParam("monitorDiskSpace", CROSUtils.getParamValue(params,"monitorDiskSpace",""),false);
	        			ros.addRunningParam("monitorDiskEnabled", CROSUtils.getParamValue(params,"monitorDiskEnabled",""),false);
			        	ros.databaseManager.checkFreeSpace();
	        		}else {
	        			p.println("Not enough params provided.");
	        		}
        	}else if(action.equalsIgnoreCase("Save Web Settings")&& thisUser.hasRole("Settings, Global"))        {
	        				// set and setDefaults are parallel arrays: index i pairs a setting
	        				// name with its fallback value, for example samesite with "lax". Only
	        				// names present in the request are stored.
	        				String[] set = new String[] {"X-FRAME-OPTIONS", "Strict-Transport-Security","samesite","samesitesecure" };
	        				String[] setDefaults = new String[] {"SAMEORIGIN", "max-age=10368000","lax","true" };
	        				for(int i=0;i<set.length;i++) {
	                            if(params.containsKey(set[i])) {
	                                ros.addRunningParam(set[i], CROSUtils.getParamValue(params,set[i],setDefaults[i]),false);
	                                log.warn("Setting "+set[i]+" "+ CROSUtils.getParamValue(params,set[i],setDefaults[i]));
	                            }
	        				}
        	}else if(action.equalsIgnoreCase("Save Same Site Settings")&& params.containsKey("samesite") && thisUser.hasRole("Settings, Global"))        {
                        // Single-key form of the samesite value that Save Web Settings also
                        // stores.
                        ros.addRunningParam("samesite", CROSUtils.getParamValue(params,"samesite","lax"),false);
                        log.warn("Setting samesite "+ CROSUtils.getParamValue(params,"samesite","lax"));
        	}else if(action.equalsIgnoreCase("Save NCIIMS Settings")&& thisUser.hasRole("Settings, Global"))        {
	        		if( params.containsKey("nciims")){
	                        ros.addRunningParam("nciims", CROSUtils.getParamValue(params,"nciims",""),false);
	                        log.warn("Setting nciims "+ CROSUtils.getParamValue(params,"nciims",""));
	        		}
        	}else if(action.equalsIgnoreCase("Save Access-Control-Allow-Origin Settings")&& thisUser.hasRole("Settings, Global"))        {
	        		if( params.containsKey("accesscontrolalloworigin")){
	                        ros.addRunningParam("accesscontrolalloworigin", CROSUtils.getParamValue(params,"accesscontrolalloworigin","none"),false);
	                        log.warn("Setting accesscontrolalloworigin "+ CROSUtils.getParamValue(params,"accesscontrolalloworigin",""));
	        		}
        	}else if(action.equalsIgnoreCase("Save CSP Settings")&& thisUser.hasRole("Settings, Global"))        {
        				// Each type listed in ROS.csptypes that appears in the request is stored
        				// as a running parameter named "csp-" plus the type and also applied
        				// through ROS.setCSP; types absent from the request keep their current
        				// value.
        				for(String s:ROS.csptypes) {
        		        		if( params.containsKey(s)){
        		                        ros.addRunningParam("csp-"+s, CROSUtils.getParamValue(params,s,"none"),false);
        		                        ROS.setCSP(s,CROSUtils.getParamValue(params, s, "none"));
        		                        log.warn("Setting CSP"+s+" "+ CROSUtils.getParamValue(params,s,"none"));
        		        		}
        				}
        	}else if(action.equalsIgnoreCase("Save Keystore Settings")&& thisUser.hasRole("Settings, Global"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
			           	// Location and password must both be sent. Each is stored as sent; if a
			           	// stored value then has zero length, the location falls back to
			           	// prepos/roskeystore.jks under resourceLocation and the password to the
			           	// fixed default literal. restartHTTPS runs only after both fallbacks have
			           	// been applied.
			           	if( params.containsKey("keyStoreLocation") && params.containsKey("keyStorePassword")){
				        			ros.addRunningParam("keyStoreLocation", CROSUtils.getParamValue(params,"keyStoreLocation",ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") +File.separator+"prepos"+File.separator+"roskeystore.jks")));
				        			ros.addRunningParam("keyStorePassword", CROSUtils.getParamValue(params,"keyStorePassword",ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER")));
				                    if(ros.runningargs.get("keyStoreLocation").length()==0) {
				                    	ros.addRunningParam("keyStoreLocation", ros.runningargs.get("resourceLocation") +File.separator+"prepos"+File.separator+"roskeystore.jks");
				                    }
				                    if(ros.runningargs.get("keyStorePassword").length()==0) {
				                    	ros.addRunningParam("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
				                    }
				                    ros.webManager.restartHTTPS();
			           	}else {
			           		p.println("Not enough params provided.");
			           	}
            }else if(action.equalsIgnoreCase("Remove User") && thisUser.hasRole("Settings, Users"))                      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
            	// Deleting one's own account is refused using a case-insensitive email comparison;
            	// in both cases the entry under the lowercased email is removed from userHash.
            	if(params.containsKey("email"))                      {
            		log.debug("Removing user:"+CROSUtils.getParamValue(params,"email",""));
            		if(!CROSUtils.getParamValue(params,"email","").equalsIgnoreCase(thisUser.getEmail())) {
            			ros.databaseManager.executePrepared("delete from users where email=?",new Object[] {CROSUtils.getParamValue(params,"email","")});
            		}else {
            			p.println("Cannot remove self");
            		}
            		ros.userHash.remove(CROSUtils.getParamValue(params,"email","").toLowerCase());
            	}
            }else if (action.equalsIgnoreCase("Change User Password"))        {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
            	// The change is allowed with Settings, Users or when the email names the caller. A
            	// fresh salt is made on every change and the password stored salted and hashed
            	// with it against the lowercased email; the else branch is the refusal path.
            	if(params.containsKey("email") && params.containsKey("password")){
            		log.warn("Change User Password user:"+CROSUtils.getParamValue(params,"email",""));
            		if(thisUser.hasRole("Settings, Users") || CROSUtils.getParamValue(params,"email","").equalsIgnoreCase(thisUser.getEmail())) {
                        String salt = CPasswordHasher.getSalt();
                        String hashed = CPasswordHasher.createSaltedPassword(CROSUtils.getParamValue(params,"password",""), salt);
                        ros.databaseManager.executePrepared("update users set salt=?,password =? where email=?",new Object [] {salt,hashed,CROSUtils.getParamValue(params,"email","").toLowerCase()});
                    }else {
                    	log.warn("Cannot remove self");
                    	p.println("Cannot remove self");
                    }
                }else { 
                	log.warn("Not enough parameters supplied");
                	p.println("Not enough parameters supplied");
                }
            }else if (action.equalsIgnoreCase("Add User") && thisUser.hasRole("Settings, Users"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
            	// Emails are lowercased before both the existence check and the insert, so
            	// addresses differing only in case map to one account; the account is created with
            	// 1 as the last argument.
            	if(params.containsKey("email") && params.containsKey("password")){
            	    long count = ros.databaseManager.getLongFromDB("select count(*) from users where email = ?",new Object[] {CROSUtils.getParamValue(params,"email","").toLowerCase()},0);
            	    if(count>0){
            	    	p.println("User already exists");
            	    }else {
            	        ros.databaseManager.addUser(CROSUtils.getParamValue(params,"email","").toLowerCase(),CROSUtils.getParamValue(params,"display",""),CROSUtils.getParamValue(params,"password",""),thisUser,1);
            	    }
                	// The permissions step runs whether or not the account was just created, and
                	// replaces the permissions entry in the stored settings with a one-element
                	// array holding the submitted role.
                	if(params.containsKey("permissions")) {                      
                	JSONObject jso=new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email =?", new Object[] {CROSUtils.getParamValue(params, "email", "").toLowerCase()}, "{'permisssions':'['Normal User']'}"));
                	jso.put("permissions",new JSONArray().put(CROSUtils.getParamValue(params, "permissions","Normal User")));
            	    ros.databaseManager.executePrepared("update users set settings=? where email=?", new Object[] {jso.toString(),CROSUtils.getParamValue(params, "email", "").toLowerCase()});
                	}
                }
            }else if(action.equalsIgnoreCase("Remove Server Subnet") && params.containsKey("serversubnetid") && thisUser.hasRole("Settings, First Packet Response"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, First Packet Response",action,paramsRequest.toString());
            	// serversubnetid falls back to -1 and the removal is scoped to the caller's
            	// customer id.
            	ros.databaseManager.removeServerSubnet(thisUser.customerid, CROSUtils.getParamValueLong(params,"serversubnetid",-1));
            }else if(action.equalsIgnoreCase("Save Server Setting") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	ros.saveServerSettings(params);
            }else if(action.equalsIgnoreCase("Save Ldap Settings") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	// All LDAP fields are passed to ros.addLDAP as text, with LDAPTLS falling back to
            	// "false"; if an LDAP server object exists afterwards, its settings are tested and
            	// the nested groups reloaded, in that order.
            	ros.addLDAP(CROSUtils.getParamValue(params,"ldapServer",""),CROSUtils.getParamValue(params,"ldapUser",""),CROSUtils.getParamValue(params, "ldapDomain", ""),CROSUtils.getParamValue(params,"ldapPassword",""),CROSUtils.getParamValue(params, "LDAPUserGroupMemberField", ""),CROSUtils.getParamValue(params,"LDAPUserSearchFilter",""),CROSUtils.getParamValue(params, "LDAPGroupField", ""),CROSUtils.getParamValue(params,"LDAPGroupSearch",""),CROSUtils.getParamValue(params, "LDAPGroupSearchFilter", ""),CROSUtils.getParamValue(params,"LDAPUserDN",""),CROSUtils.getParamValue(params, "LDAPUserDNField", ""),CROSUtils.getParamValue(params,"LDAPGroupDN",""),CROSUtils.getParamValue(params, "LDAPTLS", "false"));
            	if(ros.ldapServer!=null) {
            	ros.ldapServer.testSettings();
                ros.ldapServer.getNestedLDAPGroups();
            	}
            }else if(action.equalsIgnoreCase("Add Server Subnet Port") && params.containsKey("serversubnetid") && params.containsKey("serversubnetport") && thisUser.hasRole("Settings, First Packet Response"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, First Packet Response",action,paramsRequest.toString());
            	// Port add and removal both pass the caller's customer id, the subnet id and the
            	// port text; the description is sent to removal as well.
            	ros.databaseManager.addServerSubnetPort(thisUser.customerid, CROSUtils.getParamValueLong(params,"serversubnetid",-1), CROSUtils.getParamValue(params,"serversubnetport",""), CROSUtils.getParamValue(params,"serversubnetportdescription",""));
            }else if(action.equalsIgnoreCase("Remove Server Subnet Port") && params.containsKey("serversubnetid") && params.containsKey("serversubnetport") && thisUser.hasRole("Settings, First Packet Response"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, First Packet Response",action,paramsRequest.toString());
            	ros.databaseManager.removeServerSubnetPort(thisUser.customerid, CROSUtils.getParamValueLong(params,"serversubnetid",-1), CROSUtils.getParamValue(params,"serversubnetport",""), CROSUtils.getParamValue(params,"serversubnetportdescription",""));
            }else if(action.equals("savecustomersettings") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	// Besides the encoded text, the stored JSON fixes version 2, retries 2 and timeout
            	// 1000; input "abc" is stored under "string" as "YWJj". Any other setting name is
            	// stored exactly as sent.
            	if(CROSUtils.getParamValue(params,"settingname","").equals("snmpsettings")) { // the SNMP string is base64-encoded before storing
					ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params,"settingname",""),new JSONObject().put("version",2).put("string",Base64.encodeBase64String(CROSUtils.getParamValue(params,"setting","").getBytes())).put("retries",2).put("timeout",1000).toString(),false);
            	}else {
    				ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params,"settingname",""), CROSUtils.getParamValue(params,"setting",""),false);
    			}
            }else if(action.equals("savecustomersettingsv3") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
				// Version-3 credentials become one JSON object: priv and auth in plain text; pass,
				// user, context and privpass Base64-encoded from the platform default byte
				// encoding; timeout 1000 and retries 2.
				ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params,"settingname",""),new JSONObject().put("version",3)
						.put("priv", CROSUtils.getParamValue(params, "settingPriv","")).put("auth", CROSUtils.getParamValue(params, "settingAuth","")).put("pass", Base64.encodeBase64String(CROSUtils.getParamValue(params,"settingPass","").getBytes())).put("user", Base64.encodeBase64String(CROSUtils.getParamValue(params,"settingUser","").getBytes())).put("context", Base64.encodeBase64String(CROSUtils.getParamValue(params,"settingContext","").getBytes())).put("privpass", Base64.encodeBase64String(CROSUtils.getParamValue(params,"settingPrivPass","").getBytes())).put("timeout",1000).put("retries",2).toString(),false);
            }
        	
            // Reporting settings need Settings, Reporting; apart from Add JSON Report and the
            // bucket ingestion, ignore and delete-logs actions, these branches do not return.
            if(thisUser.hasRole("Settings, Reporting") ) {
            	if(action.equals("Add JSON Report")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reporting",action,paramsRequest.toString());
                	if(params.containsKey("jsonreport")) {
                		// Runs of four non-breaking spaces followed by a quote collapse to a bare
                		// quote and line breaks are removed, for both the logged and the parsed
                		// text; malformed JSON makes the JSONObject constructor throw out of this
                		// method.
                		log.debug(CROSUtils.getParamValue(params,"jsonreport","{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"","\"").replaceAll("\n","").replaceAll("\r",""));
                		ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(new JSONObject(CROSUtils.getParamValue(params,"jsonreport","{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"","\"").replaceAll("\n","").replaceAll("\r","")));
                	}else {
                		log.warn("No jsonreport supplied");
                	}
                	return;
            	}else if (action.equals("Save Report Settings")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reporting",action,paramsRequest.toString());
    				// Each reporting setting is saved only when its key is in the request, so a
    				// form that omits a field leaves the stored value unchanged.
    				if(params.containsKey("forensicstablerows")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicstablerows", CROSUtils.getParamValue(params,"forensicstablerows","10"),false);
    				}
    				if(params.containsKey("forensicsMinDuration")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsMinDuration", CROSUtils.getParamValue(params,"forensicsMinDuration","60000"),false);
    				}
    				if(params.containsKey("forensicsgraphrows")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsgraphrows", CROSUtils.getParamValue(params,"forensicsgraphrows","10"),false);
    				}
    				if(params.containsKey("defaultSearchPeriod")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultSearchPeriod", CROSUtils.getParamValue(params,"defaultSearchPeriod","1"),false);
    				}
    				if(params.containsKey("forensicsmaxtablerows")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsmaxtablerows", CROSUtils.getParamValue(params,"forensicsmaxtablerows","10000"),false);
    				}
    				if(params.containsKey("defaultReportingPeriod")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingPeriod", CROSUtils.getParamValue(params,"defaultReportingPeriod","7200000"),false);
    				}
    				if(params.containsKey("defaultSummaryReportingPeriod")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultSummaryReportingPeriod", CROSUtils.getParamValue(params,"defaultSummaryReportingPeriod","43200000"),false);
    				}
    				if(params.containsKey("defaultReportingCOS")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingCOS", CROSUtils.getParamValue(params,"defaultReportingCOS","COS"),false);
    				}
    				if(params.containsKey("defaultReportingForensics")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingForensics", CROSUtils.getParamValue(params,"defaultReportingForensics","Application Flows"),false);
    				}
    				if(params.containsKey("permitTgUpdatesId")) {
        				// ROS.expectingMassTgSync is raised only when the new id is non-empty, not
        				// "none", and differs from the customer's current value; saving the same
        				// id again leaves the flag alone.
        				String apexId = CROSUtils.getParamValue(params,"permitTgUpdatesId","");
        				if(!apexId.isEmpty()&&!apexId.equals("none")&&!thisUser.getCustomerSetting("permitTgUpdatesId","").equals(apexId)) {
        					ROS.expectingMassTgSync=true;
        				}
    					// The id is stored even when empty or "none"; the display name is stored
    					// only when the id is a key of the list ros returns for these ids.
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesId", apexId,false);
						if(ros.getApexList().containsKey(apexId)) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesName", ((CApex) ros.getApexList().get(apexId)).getName(),false);
						}
    				}
    				if(params.containsKey("showCumulativeStackedValue")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("showCumulativeStackedValue", CROSUtils.getParamValue(params,"showCumulativeStackedValue","true"),false);
    				}
    				if(params.containsKey("showCumulativeStacked")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("showCumulativeStacked", CROSUtils.getParamValue(params,"showCumulativeStacked","true"),false);
    				}
    				if(params.containsKey("lineSeriesSettings")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("lineSeriesSettings", CROSUtils.getParamValue(params,"lineSeriesSettings","barSeriesDisplayOptions"),false);
    				}
    				if(params.containsKey("lineSeriesSettingsCustom")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("lineSeriesSettingsCustom", CROSUtils.getParamValue(params,"lineSeriesSettingsCustom","(stack: true,bars:{show: true,lineWidth: 1,fill: 1})"),false);
    				}
    				if(params.containsKey("pdfPageOrientation")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageOrientation", CROSUtils.getParamValue(params,"pdfPageOrientation","l"),false);
    				}
    				if(params.containsKey("pdfPageUnit")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageUnit", CROSUtils.getParamValue(params,"pdfPageUnit","pt"),false);
    				}
    				if(params.containsKey("pdfPageFormat")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageFormat", CROSUtils.getParamValue(params,"pdfPageFormat","a4"),false);
    				}
    				if(params.containsKey("pdfPageFontsize")) {
    					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageFontsize", CROSUtils.getParamValue(params,"pdfPageFontsize","18"),false);
    				}
            	}else if (action.equals("Save Forensics Report")) {
					ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(params);
            	}else if (action.equals("Save DSCP Names")) {
					// Scans every parameter name beginning "dscp_": "dscp_46" with value "EF"
					// stores setting dscp_46 as "EF" and maps 46 to "EF" in dscpNames. A suffix
					// that is not an integer throws inside the try, is logged, and the loop moves
					// to the next name.
					for(String s:(String[]) params.keySet().toArray(new String[0])) {
						if(s.startsWith("dscp_")) {
							try {
								int k = Integer.parseInt(s.replace("dscp_", ""));
								String v = CROSUtils.getParamValue(params,s,"DSCP:"+k);
								ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s, v,false);
								ros.getCustomer(thisUser.getCustomerID()).dscpNames.put(k,v);
							}catch(Exception e) {
								log.warn(e,e.fillInStackTrace());
							}
						}
					}
            	}else if (action.equals("Save New DSCP Name")) {
            		if(params.containsKey("dscpname") && params.containsKey("dscpnumber")) {
            			try {
        						// dscpnumber falls back to -1, in which case the setting is stored
        						// as "dscp_-1"; the try only guards the two store calls.
        						int k = CROSUtils.getParamValueInt(params, "dscpnumber", -1);
        						String v = CROSUtils.getParamValue(params,"dscpname","DSCP:"+k);
        						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("dscp_"+k, v,false);
        						ros.getCustomer(thisUser.getCustomerID()).dscpNames.put(k,v);
            			}catch(Exception e) {
            				log.warn(e,e.fillInStackTrace());
            			}
            		}
            	}else if (action.equals("Clone Forensics Report")) {
					ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(params);
            	}else if (action.equals("Remove Forensics Report")) {
					ros.getCustomer(thisUser.getCustomerID()).removeForensicsReports(params);
            	}else if (action.equals("change-bucket-log-ingestion")) {
            		// Each value is null when absent, and all four go into one AwsS3BucketConfig;
            		// after the state update every bucket configuration is reloaded, so the
            		// service's view matches what was just written.
            		String fkConfigId = CROSUtils.getParamValue(params, "bucketFkConfigId", null);
            	    String bucketName = CROSUtils.getParamValue(params, "bucketName", null);
            	    String bucketState = CROSUtils.getParamValue(params, "bucketState", null);
            	    String bucketDeleteLogsAfter = CROSUtils.getParamValue(params, "bucketDeleteLogsAfter", null);
            	    
            	    ros.getAwsS3ConfigService().dbUpdateAwsS3BucketState(new AwsS3BucketConfig(fkConfigId, bucketName, bucketState, bucketDeleteLogsAfter));
            	    ros.getAwsS3ConfigService().dbRefreshAllAwsS3BucketConfigs();
            	    return;
            	}else if (action.equals("change-bucket-log-ingestion-azure")) {
            		// storageaccount and container are integer ids falling back to 0; the state is
            		// on only for the exact text "on", anything else turns collection off.
            		String account = CROSUtils.getParamValue(params, "account", "");
            		int storageaccount = CROSUtils.getParamValueInt(params, "storageaccount", 0);
            		int container = CROSUtils.getParamValueInt(params, "container", 0);
            		boolean state = CROSUtils.getParamValue(params, "bucketState","off").equals("on");
            		
            	    JSONObject jso = ros.azureManager.changeCollectionState(account,storageaccount,container,state);
            	    
            	    log.warn(account+" "+storageaccount+" "+container+" "+state);
            	    log.warn(jso);
            	    return;
            	}else if (action.equals("change-bucket-log-ignore-azure")) {
            		String account = CROSUtils.getParamValue(params, "account", "");
            		int storageaccount = CROSUtils.getParamValueInt(params, "storageaccount", 0);
            		int container = CROSUtils.getParamValueInt(params, "container", 0);
            		boolean state = CROSUtils.getParamValue(params, "bucketIgnore","off").equals("on");
            		
            	    // Same inputs as the ingestion toggle, but the flag comes from bucketIgnore
            	    // and goes to changeCollectionIgnore.
            	    JSONObject jso = ros.azureManager.changeCollectionIgnore(account,storageaccount,container,state);
            	    log.warn(account+" "+storageaccount+" "+container+" "+state);
            	    log.warn(jso);
            	    return;
            	}else if (action.equals("change-bucket-delete-logs")) {
            		// Same inputs as the ingestion change, but the update writes the
            		// delete-logs-after value; the reload afterwards is the same.
            		String fkConfigId = CROSUtils.getParamValue(params, "bucketFkConfigId", null);
            	    String bucketName = CROSUtils.getParamValue(params, "bucketName", null);
            	    String bucketState = CROSUtils.getParamValue(params, "bucketState", null);
            	    String bucketDeleteLogsAfter = CROSUtils.getParamValue(params, "bucketDeleteLogsAfter", null);
            	    
            	    ros.getAwsS3ConfigService().dbUpdateAwsS3DeleteLogsAfter(new AwsS3BucketConfig(fkConfigId, bucketName, bucketState, bucketDeleteLogsAfter));
            	    ros.getAwsS3ConfigService().dbRefreshAllAwsS3BucketConfigs();
            	    return;
            	}else if(action.equals("saveNewDeviceState")) {
            		String uniqueDeviceId = CROSUtils.getParamValue(params, "deviceId", null);
            	    String newDeviceState = CROSUtils.getParamValue(params, "deviceState", null);
            	    
            	    // The new state is written to the store first and then copied onto matching
            	    // cached devices of customer 0. Integer.parseInt runs per device inside the
            	    // loop, so a missing or non-numeric deviceId throws only when at least one
            	    // cached device exists. This branch does not return.
            	    AwsDeviceHelperService.getInstance().dbUpdateAwsDeviceToNewState(uniqueDeviceId, newDeviceState);
            	    
            	    // also update the cached devices
            	    for(CDevice cachedDevice : ros.getCustomer(0).devices.values()) {
            	    	if(cachedDevice.getUniquedeviceid() == Integer.parseInt(uniqueDeviceId) ) {
            	    		cachedDevice.setDeviceState(newDeviceState);
            	    	}
            	    }
            	}
            }           
             
            // Keyed on the presence of autosubscribeblacklist, not on the action, so it runs
            // alongside whatever action was sent. callHome follows the save, and the screen
            // message depends on the exact text "false" versus anything else.
            if(params.containsKey("autosubscribeblacklist") && thisUser.hasRole("Settings, Black/White Lists")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("autosubscribeblacklist", CROSUtils.getParamValue(params,"autosubscribeblacklist","false"),false);
				ros.databaseManager.callHome();
				if(CROSUtils.getParamValue(params,"autosubscribeblacklist","false").equals("false")) {
					thisUser.addScreenMessage(new CScreenMessage("Auto-subscribe disabled.",0));
				}else {
					thisUser.addScreenMessage(new CScreenMessage("Auto-subscribe enabled: new lists will be used automatically from next call home (< 1 minute).",0));
				}
            }
            
            // These settings are also keyed only on parameter presence, so a Global-role caller
            // can change any of them by adding the key to any request; each present key writes its
            // own audit event before its setting.
            if(thisUser.hasRole("Settings, Global") ) {
            	if(params.containsKey("maxAllowedSeenIPs")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","maxAllowedSeenIPs",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("maxAllowedSeenIPs", CROSUtils.getParamValue(params,"maxAllowedSeenIPs","300000"),false);
            	}
            	if(params.containsKey("tcptestporttimeout")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","tcptestporttimeout",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestporttimeout", CROSUtils.getParamValue(params,"tcptestporttimeout","200"),false);
            	}
            	if(params.containsKey("tcptestports")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","tcptestports",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestports", CROSUtils.getParamValue(params,"tcptestports","22,23,80,443"),false);
            	}
            	if(params.containsKey("capacitysthresholds")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","capacitysthresholds",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("capacitysthresholds", CROSUtils.getParamValue(params,"capacitysthresholds","30,60,80"),false);
            	}
            	if(params.containsKey("devicethreads")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","devicethreads",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("devicethreads", CROSUtils.getParamValue(params,"devicethreads","10"),false);
            	}
            	if(params.containsKey("snmpinterfacelimit")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","devicethreads",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpinterfacelimit", CROSUtils.getParamValue(params,"snmpinterfacelimit","100"),false);
            	}
            	if(params.containsKey("snmpinterfaceperiod")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","snmpinterfaceperiod",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpinterfaceperiod", CROSUtils.getParamValue(params,"snmpinterfaceperiod","300000"),false);
            	}
            	if(params.containsKey("tcptestportthreads")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","tcptestportthreads",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestportthreads", CROSUtils.getParamValue(params,"tcptestportthreads","4"),false);
            	}
            	if(params.containsKey("ipAddressThreshold")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","ipAddressThreshold",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ipAddressThreshold", CROSUtils.getParamValue(params,"ipAddressThreshold","10"),false);
            	}
            	if(params.containsKey("portCountThreshold")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","portCountThreshold",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("portCountThreshold", CROSUtils.getParamValue(params,"portCountThreshold","5"),false);
            	}
            	if(params.containsKey("threadsPerReceiver")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","threadsPerReceiver",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("threadsPerReceiver", CROSUtils.getParamValue(params,"threadsPerReceiver","5"),false);
            	}
            	if(params.containsKey("threadsSyslogPerReceiver")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","threadsPerReceiver",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("threadsSyslogPerReceiver", CROSUtils.getParamValue(params,"threadsSyslogPerReceiver","3"),false);
            	}
            	if(params.containsKey("tcptestdevicethreads")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","tcptestdevicethreads",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestdevicethreads", CROSUtils.getParamValue(params,"tcptestdevicethreads","4"),false);
            	}
            	if(params.containsKey("serverName")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","serverName",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverName",CROSUtils.getParamValue(params,"serverName",""),false);
            	}
            	if(params.containsKey("timezone")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","timezone",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("timezone", CROSUtils.getParamValue(params,"timezone",""), false);
            	}
            	if(params.containsKey("timeformat")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","timeformat",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("timeformat", CROSUtils.getParamValue(params,"timeformat",""), false);
            	}
            	if(params.containsKey("systemtheme")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","timeformat",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("systemtheme", CROSUtils.getParamValue(params,"systemtheme","light-theme"), false);
            	}
            	if(params.containsKey("websessionTimeout")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","websessionTimeout",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("websessionTimeout", CROSUtils.getParamValue(params,"websessionTimeout",""), false);
            	}
            	if(params.containsKey("allowExternalWebCalls")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","allowExternalWebCalls",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("allowExternalWebCalls", CROSUtils.getParamValue(params,"allowExternalWebCalls",""), false);
            	}
            	if(params.containsKey("compressionLevel")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","compressionLevel",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("compressionLevel", CROSUtils.getParamValue(params,"compressionLevel","1"),false);
            	}
            	if(params.containsKey("serverRole")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","serverRole",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverRole", CROSUtils.getParamValue(params,"serverRole",""), false);
            	}
            	if(params.containsKey("ipOnlogIn")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","ipOnlogIn",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ipOnlogIn", CROSUtils.getParamValue(params,"ipOnlogIn",""), false);
            	}
            	if(params.containsKey("fprClients")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","fprClients",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("fprClients", CROSUtils.getParamValue(params,"fprClients","400"), false);
            	}
            	if(params.containsKey("duplicateCacheSize")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","duplicateCacheSize",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("duplicateCacheSize", CROSUtils.getParamValue(params,"duplicateCacheSize","150"), false);
            	}
            	if(params.containsKey("duplicateIgnoreSummaries")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","duplicateIgnoreSummaries",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("duplicateIgnoreSummaries", CROSUtils.getParamValue(params,"duplicateIgnoreSummaries","true"), false);
            	}
            	if(params.containsKey("serverDiscoveryConfigured")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","serverDiscoveryConfigured",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverDiscoveryConfigured", CROSUtils.getParamValue(params,"serverDiscoveryConfigured","true"), false);
            	}
            	if(params.containsKey("serverDiscoveryServers")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","serverDiscoveryServers",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverDiscoveryServers", CROSUtils.getParamValue(params,"serverDiscoveryServers","100"), false);
            	}
            	if(params.containsKey("snmpTimeout")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","snmpTimeout",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpTimeout", CROSUtils.getParamValue(params,"snmpTimeout","2000"), false);
            	}
            	if(params.containsKey("allowPostFlowValues")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","allowPostFlowValues",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("allowPostFlowValues", CROSUtils.getParamValue(params,"allowPostFlowValues","0"), false);
            	}
            	if(params.containsKey("populateAppIDFromFWEvent")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","populateAppIDFromFWEvent",paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("populateAppIDFromFWEvent", CROSUtils.getParamValue(params,"populateAppIDFromFWEvent","0"), false);
            	}
            	if(params.containsKey("duplicateStoreForensics")) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global","duplicateStoreForensics",paramsRequest.toString());
            	}
            }
            // Final action chain; its last else is the only unknown-action log, so an action not
            // matched here is logged as unknown even if an earlier non-returning branch already
            // handled it.
            if (action.equals("doDeviceHourly")&& thisUser.hasRole("Settings, Device"))      {
            	// t is the current time passed through CROSUtils.getModTime with a one-hour period
            	// of 3,600,000 ms; the same value is given as both arguments of doHourly.
            	long t=CROSUtils.getModTime(System.currentTimeMillis(), (long) 60 * 60 * 1000);
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	ros.getCustomer(thisUser.getCustomerID()).doHourly(t,t);
            } else if (action.equals("emptydnscache"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	ros.getCustomer(thisUser.getCustomerID()).emptyDNSCache();
            } else if (action.equals("emptyflowtotals"))      {
            	log.warn("emptyflowtotals");
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	ros.getCustomer(thisUser.getCustomerID()).emptyFlowTotals();
            }else if (action.equals("reloadpens")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		// ROS.penmanager is static and is handed this controller's ros to load from.
	      		ROS.penmanager.load(ros);
	      	} else if(action.equals("removecustomersettings") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
				// Customer settings are removed by name and numeric id together; settingid falls
				// back to -1.
				ros.getCustomer(thisUser.getCustomerID()).removeSetting(CROSUtils.getParamValue(params,"settingname",""),CROSUtils.getParamValueInt(params,"settingid",-1), false);
            } else if(action.equals("Update Interface List") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	// With tgid the list gains a site by id; without it, the devices in tgdevices are
            	// added. interfaceList falls back to 9999999.
            	if(params.containsKey("tgid")) {
    				ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListAddSite(CROSUtils.getParamValueInt(params,"interfaceList",9999999),CROSUtils.getParamValueInt(params,"tgid",9999999),false);
    			}else {
    				ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListAdd(CROSUtils.getParamValueInt(params,"interfaceList",9999999),CROSUtils.getParamValue(params,"tgdevices",""),false);
    			}
            } else if(action.equals("Remove From Interface List") && thisUser.hasRole("Settings, Global"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
    			// tgdevices is checked before tgid; with neither present the list is unchanged,
    			// though the audit event is still written.
    			if(params.containsKey("tgdevices")) {
    				ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListRemove(CROSUtils.getParamValueInt(params,"interfaceList",9999999),CROSUtils.getParamValue(params,"tgdevices",""),false);
            	}else if(params.containsKey("tgid")) {
    				ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListRemoveSite(CROSUtils.getParamValueInt(params,"interfaceList",9999999),CROSUtils.getParamValue(params,"tgid",""),false);
            	}
            }else if(action.equals("saveStdApplicationName") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				// Standard application names are added by protocol and port, and renamed or
				// removed by id.
				ros.getCustomer(thisUser.getCustomerID()).saveStdApplicationName(CROSUtils.getParamValueInt(params,"stdApplicationID",0),CROSUtils.getParamValue(params, "stdApplicationName",""));
            }else if(action.equals("Add Interface Filter") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).addInterfaceList(CROSUtils.getParamValue(params, "display","New List"),thisUser);
            }else if(action.equals("Remove Interface Filter") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).removeInterfaceList(CROSUtils.getParamValueInt(params,"interfaceList",99999999));
            }else if(action.equals("Remove Std Application") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).removeStdApplicationName(CROSUtils.getParamValueInt(params,"stdApplicationID",0));
            }else if(action.equals("addStdApplicationName") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).addStdApplicationName(CROSUtils.getParamValueInt(params,"stdApplicationProtocol",-1),CROSUtils.getParamValueInt(params,"stdApplicationPort",-1),CROSUtils.getParamValue(params, "stdApplicationName",""));
            }else if(action.equals("addProfileObject") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser,params);
            }else if(action.equals("removeProfileObject") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).removeProfileObject(thisUser,params);
            }else if(action.equals("addDefinedApplication") && thisUser.hasRole("Settings, Profiling")) {
            	// All three fields must be sent and the flow object id must read as something
            	// other than -1; otherwise the caller gets a screen message and no event is
            	// written.
            	if(params.containsKey("definedApplicationName") && params.containsKey("definedApplicationDescr") && params.containsKey("definedApplicationFlowObject") &&  CROSUtils.getParamValueInt(params, "definedApplicationFlowObject", -1) != -1) {
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addDefinedApplication(thisUser,params);
            	}else {
            		thisUser.addScreenMessage(new CScreenMessage("All fields must be populated", 0));
            	}
            }else if(action.equals("Kill Query") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
            	// killQuery receives the process id, or -1 when it cannot be read.
            	ros.databaseManager.killQuery(CROSUtils.getParamValueLong(params,"processid",-1));	
            }else if (action.equals("Add Profiler") && thisUser.hasRole("Settings, Profiling"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				try {
					// Add Profiler and Save Profiler both call addProfiler with the whole
					// parameter table; any failure becomes a level-2 screen message asking for
					// both object kinds, followed by the exception text.
					ros.getCustomer(thisUser.getCustomerID()).addProfiler(params);
				}catch(Exception e) {
					log.warn(e,e.fillInStackTrace());
					thisUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:"+e.getMessage(),2));
				}
            }else if(action.equals("savePortNew") && thisUser.hasRole("Settings, Receivers")) {
            	  // Builds the settings string by hand with single-quoted keys, adding a comma
            	  // only after the first entry: sourcemask "m1" with type Netflow TCP and
            	  // receiverip "r1" gives {'sourcemask':'m1','receiverip':'r1'}, and neither gives
            	  // {}. The receiver value is ignored for every other port type.
            	  boolean first=true;
				  String settings = "{";
            	  if(CROSUtils.getParamValue(params,"sourcemask","").length()>0) {
        			        settings+="'sourcemask':'"+CROSUtils.getParamValue(params,"sourcemask","")+"'";
        					first=false;
            	  }
            	  if(CROSUtils.getParamValue(params,"porttype","").equals("Netflow TCP")) {
	            	  if(CROSUtils.getParamValue(params,"receiverip","").length()>0) {
	        			if(!first) {
	        				settings+=",";
	        			}
						settings+="'receiverip':'"+CROSUtils.getParamValue(params,"receiverip","")+"'";
						first=false;
	            	  }
            	  }
					settings+="}";
                    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Receivers",action,paramsRequest.toString());
				// The port field may list several ports separated by commas; each is trimmed and
				// added only if numeric, so "2055, x" adds port 2055 and logs x. Certificate
				// fields are passed empty on this path.
				for(String s:CROSUtils.getParamValue(params,"port","").split(",")) {                         
					s=s.trim();
					if(s.length()>0 && CROSUtils.isANumber(s)) {
						ros.addPortSettings(s, CROSUtils.getParamValue(params,"porttype",""), settings,thisUser.customerid,"","","",thisUser,false);
					}else {
						log.warn("Port isnt a number:"+s);
					}
                }
            }else if (action.equals("Remove Port") && thisUser.hasRole("Settings, Receivers"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Receivers",action,paramsRequest.toString());
            	ros.removePortSettings(CROSUtils.getParamValue(params,"port",""), CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
            }else if (action.equals("Stop Port") && thisUser.hasRole("Settings, Receivers"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Receivers",action,paramsRequest.toString());
            	ros.stopPort(CROSUtils.getParamValue(params,"port",""),CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
            }else if (action.equals("Start Port") && thisUser.hasRole("Settings, Receivers"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Receivers",action,paramsRequest.toString());
            	ros.startPort(CROSUtils.getParamValue(params,"port",""),CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
            }else if (action.equals("Save Profiler") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
            	try {
            		ros.getCustomer(thisUser.getCustomerID()).addProfiler(params);
            	}catch(Exception e) {
            		log.warn(e,e.fillInStackTrace());
            		thisUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:"+e.getMessage(),2));
            	}
            }else if (action.equals("Remove Profiler") && thisUser.hasRole("Settings, Profiling"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).removeProfiler(params);
            }else if (action.equals("Clear Exceptions") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		ros.getCustomer(thisUser.getCustomerID()).clearExceptions(params);
	      	}else if (action.equals("Raise Profiler Order") && thisUser.hasRole("Settings, Profiling") && params.containsKey("profilerid")) {
                // Reordering needs profilerid, falling back to 0; the four moves map to
                // raiseProfile, lowerProfile, raiseProfileToTop and lowerProfileToBottom on the
                // caller's customer.
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).raiseProfile(CROSUtils.getParamValueInt(params,"profilerid",0));
			}else if (action.equals("Lower Profiler Order") && thisUser.hasRole("Settings, Profiling") && params.containsKey("profilerid")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).lowerProfile(CROSUtils.getParamValueInt(params,"profilerid",0));
			}else if (action.equals("Raise Profiler Order To Top") && thisUser.hasRole("Settings, Profiling") && params.containsKey("profilerid")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).raiseProfileToTop(CROSUtils.getParamValueInt(params,"profilerid",0));
			}else if (action.equals("Lower Profiler Order To Bottom") && thisUser.hasRole("Settings, Profiling") && params.containsKey("profilerid")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).lowerProfileToBottom(CROSUtils.getParamValueInt(params,"profilerid",0));
			}else if(action.equals("removeDefinedApplication") && thisUser.hasRole("Settings, Profiling")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
				ros.getCustomer(thisUser.getCustomerID()).removeDefinedApplication(thisUser,params);
			}else if (action.equals("Add Portal User") && params.containsKey("ipregex") && params.containsKey("userregex") && thisUser.hasRole("Settings, Users"))      {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                log.debug(thisUser+" adding portal user "+CROSUtils.getParamValue(params,"ipregex","")+" "+CROSUtils.getParamValue(params,"userregex",""));
            	// Portal users are added from the ipregex and userregex values as sent, and
            	// removed by numeric id with -1 as fallback.
            	ros.databaseManager.addPortalUser(CROSUtils.getParamValue(params,"ipregex",""), CROSUtils.getParamValue(params,"userregex",""));
            }else if (action.equals("Remove Portal User") && params.containsKey("id") && thisUser.hasRole("Settings, Users")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
                log.debug(thisUser+" removing portal user "+CROSUtils.getParamValue(params,"id",""));
            	ros.databaseManager.removePortalUser(CROSUtils.getParamValueInt(params,"id",-1),thisUser);
            }else if (action.equals("addEventRunnerScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	// Event-script actions go to ROS.customerData rather than the caller's customer
            	// object, and return at once.
            	ROS.customerData.addEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("Add Network Audit") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	// Network audits go to ros.auditManager and, unlike the event-script actions
            	// around them, do not return.
            	ros.auditManager.addAuditScript(params,thisUser);
            }else if (action.equals("removeEventRunnerScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.removeEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("clearEventRunnerScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.clearEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("runEventRunnerScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.runEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("pauseEventScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.pauseEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("unPauseEventScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.unPauseEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("stopEventRunnerScript") && thisUser.hasRole("Settings, Event Scripts")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
            	ROS.customerData.stopEventRunnerScript(params,thisUser);
            	return;
            }else if (action.equals("addcategory") && thisUser.hasRole("Settings, Attributes")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Attributes",action,paramsRequest.toString());
	      		ROS.customerData.addCategory(params,thisUser);
	      	}else if (action.equals("Save Storage Settings") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.saveStorageSettings(params,thisUser);
	      		// Zeroes deviceDiskSpaceDurationMaxLastCheck and then calls checkFreeSpace, so
	      		// that check starts from a cleared last-check value.
	      		ros.databaseManager.deviceDiskSpaceDurationMaxLastCheck=0;
            	ros.databaseManager.checkFreeSpace();
	      	}else if (action.toLowerCase().equals("save mail settings") && thisUser.hasRole("Settings, Global")) {
	      		log.debug("Save Mail Settings");
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.saveMailSettings(params,thisUser);
	      	}else if (action.toLowerCase().equals("test mail settings") && thisUser.hasRole("Settings, Global")) {
                ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.testMailSettings(p,params,thisUser);
	      	}else if (action.equals("Save Proxy Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.saveProxySettings(params,thisUser);
	      	}else if (action.equals("Save Kinetica Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		// Settings are saved before the integration start call, so the start sees them.
	      		ROS.customerData.saveKineticaSettings(params,thisUser);
	      		ROS.customerData.startKinetica();
	      	}else if (action.equals("Stop Kinetica integration") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		// Stop and start act on static methods of the target class; neither saves
	      		// settings.
	      		CKineticaTarget.stop();
	      	}else if (action.equals("Start Kinetica integration") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		CKineticaTarget.start();
	      	}else if (action.equals("Save Kafka Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.saveKafkaSettings(params,thisUser);
	      		// PTCExpireDuration, PTCCacheSize and PTCSendCacheSize are stored only when
	      		// present; startKafka is called last, after all of them.
	      		if(params.containsKey("PTCExpireDuration")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCExpireDuration", CROSUtils.getParamValue(params,"PTCExpireDuration","30000"),false);
	    		}
	      		if(params.containsKey("PTCCacheSize")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCCacheSize", CROSUtils.getParamValue(params,"PTCCacheSize","5000"),false);
	    		}
	      		if(params.containsKey("PTCSendCacheSize")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCSendCacheSize", CROSUtils.getParamValue(params,"PTCSendCacheSize","1000000"),false);
	    		}
	      		ROS.customerData.startKafka();
	      	} else if (action.equals("Add Or Update AWS Setting") && thisUser.hasRole("Settings, Global")) {
	      	    ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      	    
	      	    // Get access name - handle both regular and hidden field
	      	    String accessName = "";
	      	    // Edit forms may send the name in a hidden field; the visible field wins when both
	      	    // are present, and with neither the name stays empty, which the validation below
	      	    // rejects.
	      	    if(params.containsKey("awsAccessName")) {
	      	        accessName = CROSUtils.getParamValue(params, "awsAccessName", "");
	      	        log.debug("accessName " + accessName);
	      	    } else if(params.containsKey("awsAccessNameHidden")) {
	      	        accessName = CROSUtils.getParamValue(params, "awsAccessNameHidden", "");
	      	        log.debug("awsAccessNameHidden " + accessName);
	      	    }
	      	    
	      	    String awsVirtualIpStart = CROSUtils.getParamValue(params, "awsVirtualIpStart", "");
	      	    
	      	    // Get role-based flag - handle both regular and hidden field
	      	    boolean isRoleBased;
	      	    // The role flag is true only for the integer 1; if neither the visible nor the
	      	    // hidden field is sent, the request is refused with a RuntimeException that
	      	    // escapes processActions.
	      	    if(params.containsKey("awsGetBucketsFromRole")) {
	      	        isRoleBased = CROSUtils.getParamValueInt(params, "awsGetBucketsFromRole", 0) == 1;
	      	        log.debug("awsGetBucketsFromRole " + isRoleBased);
	      	    } else if(params.containsKey("awsGetBucketsFromRoleHidden")) {
	      	        isRoleBased = CROSUtils.getParamValueInt(params, "awsGetBucketsFromRoleHidden", 0) == 1;
	      	        log.debug("awsGetBucketsFromRoleHidden " + isRoleBased);
	      	    } else {
	      	        throw new RuntimeException("AWS USE IAM Role cannot be empty");
	      	    }
	      	    
	      	    int ignoreUnknown = CROSUtils.getParamValueInt(params, "awsIgnoreUnknown", 0);
	      	    String regions = CROSUtils.getParamValue(params, "awsRegionsAccessInput", "");
	      	    String origApiKey = CROSUtils.getParamValue(params, "originalAwsAccessKey", "");
	      	    String origRoleARN = CROSUtils.getParamValue(params, "originalAwsRoleArn", "");
	      	    // The original name always comes from the hidden field, and is the name removed
	      	    // when an update changes the key or role ARN.
	      	    String origAccessName = CROSUtils.getParamValue(params, "awsAccessNameHidden", "");
	      	    log.debug("originalAwsAccessKey " + origApiKey);
	      	    log.debug("originalAwsRoleArn " + origRoleARN);
	      	    log.debug("originalAwsAccessName " + origAccessName);

	      	    // Validation part
	      	    if(StringUtils.isEmpty(accessName)) {
	      	        throw new RuntimeException("AWS Connection Name cannot be null/blank");
	      	    }
	      	    if(StringUtils.isEmpty(awsVirtualIpStart)) {
	      	        throw new RuntimeException("AWS virtual ip cannot be null/blank");
	      	    } else if(!CROSUtils.isIPV4(awsVirtualIpStart)) {
	      	        throw new RuntimeException("Please enter a valid virtual start IP");
	      	    }
	      	  
	      	  // Turns the JSON-escaped sequence "\/" back into "/" in the role ARN.
	      	  String roleArn = CROSUtils.getParamValue(params, "awsRoleArn", "");
	      	    if(roleArn.contains("\\/")) {
	      	        roleArn = roleArn.replace("\\/", "/");
	      	    }
	      	    
	            String api_key, api_secret;
	            if(isRoleBased) {
	                // Use this format for IAM role-based authentication
	                log.warn("Processing role-based AWS connection for: " + accessName);
	                // Role-based connections have no key pair, so one is composed: for name "prod"
	                // the key is "ROLE_prod_" followed by the ARN, and the secret is
	                // "ROLE_BASED_AUTH_" followed by that key.
	                api_key = "ROLE_" + accessName + "_" + roleArn;
	                api_secret = "ROLE_BASED_AUTH_" + api_key;
	           
	            } else {
	                // Path for API key authentication
	                log.warn("Processing API key-based AWS connection for: " + accessName);
	                // Key-based connections require a key, a secret and a region list.
	                api_key = CROSUtils.getParamValue(params, "awsAccessKey", "");
	                api_secret = CROSUtils.getParamValue(params, "awsAccessSecret", "");
	                
	                // Validate API key-based credentials
	                if(StringUtils.isEmpty(api_key)) {
	                    throw new RuntimeException("AWS Access Key cannot be null/blank when not using IAM role");
	                }
	                if(StringUtils.isEmpty(api_secret)) {
	                    throw new RuntimeException("AWS Access Secret cannot be null/blank when not using IAM role");
	                }
	                
	                // Regions validation for API key-based access
	                if(StringUtils.isEmpty(regions) || regions.split(",").length < 1) {
	                    throw new RuntimeException("AWS Regions cannot be null/empty when not using IAM role");
	                }
	                
	                // Warn on an unusual API key format
	                if(api_key.length() < 16 || !api_key.matches("^[A-Z0-9]+$")) {
	                    log.warn("AWS Access Key format appears invalid for connection: " + accessName);
	                }
	                
	                log.warn("API key-based AWS connection configured with " + regions.split(",").length + " regions");
	            }
	            
	            // An existing connection is removed under its original name only when its identity
	            // changed: the role ARN for role-based access, the access key otherwise. The add
	            // then receives the start address converted by CROSUtils.inet_atob,
	            // BigInteger.ZERO, the current time and the caller's email.
	            try {
	                // If this is an update scenario, remove the original connection first
	                if(isRoleBased) {
	                    // For role-based auth, check if the role ARN changed
	                    if(!origRoleARN.isEmpty() && !origRoleARN.equals(roleArn)) {
	                        ros.awsmanager.removeAWSConnection(origAccessName);
	                    }
	                } else {
	                    // For API key-based auth, check if the API key changed
	                    if(!origApiKey.isEmpty() && !origApiKey.equals(api_key)) {
	                        ros.awsmanager.removeAWSConnection(origAccessName);
	                    }
	                }
	                
	                // Now add the connection (either new or replacement)
	                ros.awsmanager.addAWSConnection(accessName, api_key, api_secret, regions, 
	                    ignoreUnknown, CROSUtils.inet_atob(awsVirtualIpStart), BigInteger.ZERO, 
	                    System.currentTimeMillis(), thisUser.email, false, isRoleBased, roleArn);
	                
	                log.info("Successfully " + (isRoleBased ? "role-based" : "API key-based") + 
	                        " AWS connection: " + accessName + " for user: " + thisUser.email);
	                
	            } catch(Exception e) {
	                // Any failure in removal or addition is logged with its stack and rethrown
	                // carrying only the message; a removal already done is not undone when the add
	                // fails.
	                log.error("Failed to add AWS connection: " + accessName, e);
	                throw new RuntimeException("Failed to create AWS connection: " + e.getMessage());
	            }
	        } else if (action.equals("Remove AWS API") && thisUser.hasRole("Settings, Global")) {
	            ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	            ros.awsmanager.removeAWSConnection(CROSUtils.getParamValue(params, "awsAccessName", ""));
	        }else if (action.equals("Remove Azure API") && thisUser.hasRole("Settings, Global")) {
	            ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	            ros.azureManager.removeConnection(CROSUtils.getParamValue(params, "azure_key", ""));
	        }else if (action.equals("Refresh Azure API") && thisUser.hasRole("Settings, Global")) {
	            ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	            ros.azureManager.refreshConnection(CROSUtils.getParamValue(params, "azure_key", ""));
	        }else if (action.equals("Add Or Update Azure Setting") && thisUser.hasRole("Settings, Global")) {
	            ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	        }else if (action.equals("Save ZeroMQ Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		// ZeroMQ timing and cache values are stored only when present, with the
	      		// message-expiry fallbacks taken from the current ros and ROS values; startZeroMQ
	      		// runs after all of them.
	      		ROS.customerData.saveZEROSettings(params,thisUser);
	      		if(params.containsKey("ZEROMQExpireDuration")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireDuration", CROSUtils.getParamValue(params,"ZEROMQExpireDuration","60000"),false);
	    		}
	      		if(params.containsKey("ZEROMQWindowAllowedDuration")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQWindowAllowedDuration", CROSUtils.getParamValue(params,"ZEROMQWindowAllowedDuration","240000"),false);
	    		}
	      		if(params.containsKey("flowGracePeriod")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("flowGracePeriod", CROSUtils.getParamValue(params,"flowGracePeriod","120000"),false);
	    		}
	      		if(params.containsKey("ZEROMQCacheSize")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQCacheSize", CROSUtils.getParamValue(params,"ZEROMQCacheSize","5000"),false);
	    		}
				if(params.containsKey("ZEROMQExpireMessageFlows")) {
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageFlows", CROSUtils.getParamValue(params, "ZEROMQExpireMessageFlows", ros.ZEROMQExpireMessageFlows + ""), false);
				}
				if(params.containsKey("ZEROMQExpireMessageDuration")) {
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageDuration", CROSUtils.getParamValue(params, "ZEROMQExpireMessageDuration", ROS.ZEROMQExpireMessageDuration + ""), false);
				}
				if(params.containsKey("ZEROMQExpireMessageLocation")) {
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageLocation", CROSUtils.getParamValue(params, "ZEROMQExpireMessageLocation", ros.ZEROMQExpireMessageLocation + ""), false);
				}
				if(params.containsKey("ZEROMQExpireMessagePeriod")) {
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessagePeriod", CROSUtils.getParamValue(params, "ZEROMQExpireMessagePeriod", ROS.ZEROMQExpireMessagePeriod + ""), false);
				}
	      		ROS.customerData.startZeroMQ();
	      	}else if (action.equals("Save Parquet Pipelines Settings") && thisUser.hasRole("Settings, Global")) {
	      	    ros.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Global", action, paramsRequest.toString());
	      	    
	      	    // Handle static compositor settings
	      	    if (ros.gigaContextManager != null && ros.gigaContextManager.isInitialized()) {
	      	        // Compositor limits are applied only when the manager exists and is
	      	        // initialised. For each compositor the keys are a fixed prefix plus the
	      	        // compositor's name; a present value is set on the live compositor and stored
	      	        // as a setting, and a non-integer value is dropped without any message.
	      	        for (CGigaContextCompositor comp : ros.gigaContextManager.getCompositors()) {
	      	            String graceKey = "gigacontext_grace_period_" + comp.getName();
	      	            String cacheKey = "gigacontext_max_cache_" + comp.getName();
	      	            
	      	            if (params.containsKey(graceKey)) {
	      	                try {
	      	                    int grace = Integer.parseInt(CROSUtils.getParamValue(params, graceKey, "120"));
	      	                    comp.setGracePeriodSeconds(grace);
	      	                    ros.getCustomer(thisUser.getCustomerID())
	      	                        .addSettingSingle(graceKey, String.valueOf(grace), false);
	      	                } catch (NumberFormatException e) {}
	      	            }
	      	            
	      	            if (params.containsKey(cacheKey)) {
	      	                try {
	      	                    int maxCache = Integer.parseInt(CROSUtils.getParamValue(params, cacheKey, "500000"));
	      	                    comp.setMaxCacheEntries(maxCache);
	      	                    ros.getCustomer(thisUser.getCustomerID())
	      	                        .addSettingSingle(cacheKey, String.valueOf(maxCache), false);
	      	                } catch (NumberFormatException e) {}
	      	            }
	      	        }
	      	    }
	      	    
	      	  if (params.containsKey("session_events_batch_size")) {
	      	    try {
	      	        // The batch size is accepted only from 1 to 10: 5 is applied to
	      	        // ros.SESSION_EVENTS_BATCH_SIZE and stored, while 12 or a non-number is
	      	        // ignored without a message.
	      	        int size = Integer.parseInt(CROSUtils.getParamValue(params, "session_events_batch_size", "5"));
	      	        if (size >= 1 && size <= 10) {  // validate range
	      	            this.ros.SESSION_EVENTS_BATCH_SIZE = size;
	      	            ros.getCustomer(thisUser.getCustomerID())
	      	                .addSettingSingle("session_events_batch_size", String.valueOf(size), false);
	      	            log.warn("session_events batch size updated to " + size + " by " + thisUser.getName());
	      	        }
	      	    } catch (NumberFormatException e) {}
	      	  }
	      	}else if (action.equals("Save Syslog Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		// Syslog settings are saved first; storage size and the JSON flag are also pushed
	      		// into the running forensics server when one exists, and startSyslog runs last.
	      		ROS.customerData.saveSyslogSettings(params,thisUser);
	      		if(params.containsKey("syslogExpireDuration")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogExpireDuration", CROSUtils.getParamValue(params,"syslogExpireDuration","30000"),false);
	    		}
	      		if(params.containsKey("syslog_forensics_storage")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslog_forensics_storage", CROSUtils.getParamValue(params,"syslog_forensics_storage","10000"),false);
	    			if(ROS.syslogForensicsServer!=null) {
	    				// The table size is read again from the same key as the stored setting, as
	    				// an integer with 10000 as fallback; the JSON flag goes through
	    				// CROSUtils.getTruth.
	    				ROS.syslogForensicsServer.myvector.allowedSavedTableSize=CROSUtils.getParamValueInt(params, "syslog_forensics_storage", 10000);
	    			}
	    		}
	      		if(params.containsKey("syslog_forensics_JSON")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslog_forensics_JSON", CROSUtils.getParamValue(params,"syslog_forensics_JSON","false"),false);
	    			if(ROS.syslogForensicsServer!=null) {
	    				ROS.syslogForensicsServer.doJSON=CROSUtils.getTruth(CROSUtils.getParamValue(params, "syslog_forensics_JSON", "false"));
	    			}
	    		}
	      		if(params.containsKey("syslogCacheSize")) {
	      			ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogCacheSize", CROSUtils.getParamValue(params,"syslogCacheSize","5000"),false);
	    		}
	      		ROS.customerData.startSyslog();
	      	}else if (action.equals("Test Proxy Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.testProxySettings(p,params,thisUser);
	      	}else if (action.equalsIgnoreCase("Save Log Settings") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.saveLogSettings(p,params,thisUser);
	      	}else if (action.equalsIgnoreCase("clearDeviceStats") && thisUser.hasRole("Settings, Global")) {
	        		// Clears the timed statistics without writing an audit event.
	        		ROS.customerData.clearTimedStats();
	      	}else if (action.equalsIgnoreCase("Remove Certificate Alias") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.removeCertificateAlias(p,params,thisUser);
	      	}else if (action.equals("Update Permissions") && thisUser.hasRole("Settings, Users") && params.containsKey("permissions") && params.containsKey("email")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
	      		log.warn(thisUser+" Update Permissions");
	      		ros.databaseManager.updatePermissions(CROSUtils.getParamValue(params,"email",""),CROSUtils.getParamValue(params,"permissions",""));
            	}else if (action.equals("Save Username") && thisUser.hasRole("Settings, Users") && params.containsKey("display") && params.containsKey("email") && CROSUtils.getParamValue(params,"email","").length()>0) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
	      		ros.databaseManager.updateUserName(CROSUtils.getParamValue(params,"email",""),CROSUtils.getParamValue(params,"display",""));
	      	}else if (action.equals("Update User Theme") && thisUser.hasRole("Settings, Users") && params.containsKey("theme") && params.containsKey("email")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
	      		ros.databaseManager.updateUserTheme(CROSUtils.getParamValue(params,"email",""),CROSUtils.getParamValue(params,"theme",""));
	      	}else if (action.equals("Add Multi Server Backend") && thisUser.hasRole("Settings, MultiServer")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, MultiServer",action,paramsRequest.toString());
	      		// When id is sent it is used, otherwise a new unique id; getNewUniqueID is
	      		// evaluated either way, because Java computes every argument before the call.
	      		ros.databaseManager.addMultiServerBackend(CROSUtils.getParamValueInt(params, "id", ros.databaseManager.getNewUniqueID()),CROSUtils.getParamValue(params, "host",""),CROSUtils.getParamValue(params, "port",""),CROSUtils.getParamValue(params, "dbname",""),CROSUtils.getParamValue(params, "username",""),CROSUtils.getParamValue(params, "password",""), System.currentTimeMillis(), thisUser.email, true);
	      	}else if (action.equals("Remove Multi Server Backend") && thisUser.hasRole("Settings, MultiServer")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, MultiServer",action,paramsRequest.toString());
	      		ros.databaseManager.removeMultiServerBackend(CROSUtils.getParamValueInt(params, "id", 1));
	      	}else if (action.equals("Update User Report") && thisUser.hasRole("Settings, Users") && params.containsKey("defaultreport") && params.containsKey("email")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
	      		ros.databaseManager.updateUserReport(CROSUtils.getParamValue(params,"email",""),CROSUtils.getParamValue(params,"defaultreport",""));
	      	}else if (action.equals("Update Group Settings") && thisUser.hasRole("Settings, Users") && params.containsKey("ldapgroup")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Users",action,paramsRequest.toString());
	      		ros.databaseManager.updateGroupSettings(CROSUtils.getParamValue(params,"ldapgroup",""),params);
	      	}else if (action.equals("Syslog Remove Exception") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.syslogRemoveExcpetion(p,params,thisUser);
	      	}else if (action.equals("Syslog Remove All Exceptions") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.syslogRemoveAllExcpetion(p,params,thisUser);
	      	}else if (action.equals("Syslog Save Pattern") && thisUser.hasRole("Settings, Syslog Parsers")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.syslogSavePattern(p,params,thisUser);
	      	} else if (action.equals("addSQLReport") && thisUser.hasRole("Settings, Reporting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reporting",action,paramsRequest.toString());
	      		ros.databaseManager.executePrepared("insert into sqlreports(created,userid,name,query) values (?,?,?,?);",new Object[] {System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params,"sqlreportname",""),CROSUtils.getParamValue(params,"newquery","")});
	      	} else if (action.equals("Add Report Link")) {
	      		// Report links are keyed by url: removal needs only the url, and popout is true
	      		// only for the exact text "true".
	      		ros.databaseManager.addReportlink(CROSUtils.getParamValue(params,"url",""),CROSUtils.getParamValue(params,"display",""),CROSUtils.getParamValue(params,"popout","false").equals("true"));
	      	} else if (action.equals("Add Interface Alarm Profile")) {
	      		ros.addInterfaceAlarmProfile(CROSUtils.getParamValue(params,"name",""));
	      	} else if (action.equals("Remove Report Link")) {
	      		ros.databaseManager.removeReportlink(CROSUtils.getParamValue(params,"url",""));
	      	} else if (action.equals("saveSQLReport") && thisUser.hasRole("Settings, Reporting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reporting",action,paramsRequest.toString());
	      		ros.databaseManager.executePrepared("update sqlreports set created=?,userid=?,name=?,query=? where id=?;",new Object[] {System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params,"sqlreportname",""),CROSUtils.getParamValue(params,"editquery",""),CROSUtils.getParamValueInt(params,"sqlreportid",-1)});
	      	} else if (action.equals("removeSQLReport") && thisUser.hasRole("Settings, Reporting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Reporting",action,paramsRequest.toString());
	      		ros.databaseManager.executePrepared("delete from sqlreports where id=?",new Object[] {CROSUtils.getParamValueInt(params,"sqlreportid",-1)});
	      	} else if (action.equals("New Pattern From Exceptions") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.syslogNewPatternFromExcpetion(p,params,thisUser);
	      	}else if (action.equals("New Syslog Pattern") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		String testdata = CROSUtils.getParamValue(params, "newPatternTestData", "");
	      		// The new matcher's id is written back into params as syslogeditid; params is the
	      		// caller's own table, so the caller sees that entry after this method returns.
	      		CSyslogMatcher matcher= ROS.customerData.syslogNewPattern(testdata);
	      		params.put("syslogeditid", String.valueOf(matcher.id));
	      	}else if (action.equals("Add Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.addDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Promote Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.promoteDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Demote Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.demoteDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Promote Top Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.promoteTopDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Demote Bottom Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.demoteBottomDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Remove Default Syslog Parser") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.removeDefaultSyslogParser(p,params,thisUser);
	      	}else if (action.equals("Clear Syslog Parser Counters") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.clearSyslogParserCounters(p,params,thisUser);
	      	}else if (action.equals("Clear Syslog Parser Errors") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.clearSyslogParserErrors(p,params,thisUser);
	      	}else if (action.equals("Remove Syslog Parser From All Usage") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	      		ROS.customerData.removeAllSyslogParser(p,params,thisUser);
	      	}else if (action.equals("UnSubscribe Blacklist") && thisUser.hasRole("Settings, Syslog Parsers")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Syslog Parsers",action,paramsRequest.toString());
	    		ROS.customerData.ros.unSubscribeBlacklist(p, params, thisUser);
	    		// Each list subscription change is followed straight away by
	    		// ros.databaseManager.callHome.
	    		ros.databaseManager.callHome();
	      	}else if (action.equals("Subscribe Blacklist") && thisUser.hasRole("Settings, Black/White Lists")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
	      		ROS.customerData.ros.subscribeBlacklist(p, params, thisUser);
	      		ros.databaseManager.callHome();
	      	}else if (action.equals("Save Local Blacklist") && thisUser.hasRole("Settings, Black/White Lists")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
	      		ROS.customerData.ros.subscribeLocalBlacklistEntries(p, params, thisUser);
	      		ros.databaseManager.callHome();
	      	}else if (action.equals("Add Whitelist") && thisUser.hasRole("Settings, Black/White Lists")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
	    		ROS.customerData.ros.addWhiteList(p, params, thisUser);
	      	}else if (action.equals("Remove Whitelist") && thisUser.hasRole("Settings, Black/White Lists")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
	    		ROS.customerData.ros.removeWhiteList(p, params, thisUser);
	      	}else if (action.equals("Flush Whitelist") && thisUser.hasRole("Settings, Black/White Lists")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Black/White Lists",action,paramsRequest.toString());
	    		ROS.customerData.ros.flushWhiteList(p, params, thisUser);
	      	}else if (action.equals("Add GEO To IPs") && thisUser.hasRole("Settings, GEOIP")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, GEOIP",action,paramsRequest.toString());
	      		ROS.customerData.ros.geoipmanager.updateGeoIP(p, params, thisUser);
	      	}else if (action.equals("Remove GeoIP") && thisUser.hasRole("Settings, GEOIP")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, GEOIP",action,paramsRequest.toString());
	      		ROS.customerData.ros.geoipmanager.removeGeoIP(p, params, thisUser);
	      	}else if (action.equals("Remove Integration") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ros.removeIntegration(thisUser,params);
	      	}else if (action.equals("Ignore Device From Threads") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ignoreDeviceFromProcessingThread(thisUser,params);
	      	}else if (action.equals("Unignore Device From Threads") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.unignoreDeviceFromProcessingThread(thisUser,params);
	      	}else if (action.equals("Reset Device Threads") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.resetDeviceProcessingThread(thisUser,params);
	      	}else if (action.equals("Add License")&& thisUser.hasRole("Settings, Global") && params.containsKey("newLicense") ){
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	    		if(params.containsKey("serverid")) {
	      			// With serverid the license is added for that server, otherwise without one;
	      			// CDatabaseManager.defaultLicense is the fallback text passed to either call.
	      			ros.addLicense(thisUser,CROSUtils.getParamValue(params,  "serverid",""),CROSUtils.getParamValue(params,  "newLicense",CDatabaseManager.defaultLicense));
	    		}else {
		      		ros.addLicense(thisUser,CROSUtils.getParamValue(params,"newLicense",CDatabaseManager.defaultLicense));
	    		}
	      	}else if (action.equals("Update Integration") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ros.updateIntegration(thisUser, params);
			}else if (action.equals("Add Private Subnet") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ros.updatePrivateSubnetFromUI(thisUser, params);
	      	}else if (action.equals("Remove Private Subnet") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ros.removePrivateSubnetFromUI(thisUser, params);
			}else if (action.equals("Refresh AWS Subnets") && thisUser.hasRole("Settings, Global")) {
				ros.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Global", action,paramsRequest.toString());
	     		// Resets lastcollected, lastcollectedVMs and lastcollectedSubnets to 0 when an AWS
	     		// manager exists; nothing is fetched in this branch.
	     		if(ros.awsmanager!=null) {
	     			ros.awsmanager.lastcollected=0;
	     			ros.awsmanager.lastcollectedVMs=0;
	     			ros.awsmanager.lastcollectedSubnets=0;
	     		}
	      	}else if (action.equals("Add Integration") && thisUser.hasRole("Settings, Global")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      		ROS.customerData.ros.addIntegration(thisUser, params);
	      	}else if (action.equals("Save Shared Secret") && thisUser.hasRole("Settings, MultiServer")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, MultiServer",action,paramsRequest.toString());
	      		// Each cluster-server operation returns a screen message that is queued for the
	      		// caller.
	      		thisUser.addScreenMessage(ros.clusterManager.saveShareSecret(thisUser, params));
	      	}else if (action.equals("Add New Cluster Server") && thisUser.hasRole("Settings, MultiServer")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, MultiServer",action,paramsRequest.toString());
	      		thisUser.addScreenMessage(ros.clusterManager.addNewClusterServer(thisUser, params));
	      	}else if (action.equals("Remove Cluster Server") && thisUser.hasRole("Settings, MultiServer")) {
	      		ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, MultiServer",action,paramsRequest.toString());
	      		thisUser.addScreenMessage(ros.clusterManager.removeClusterServer(thisUser, params));
	      	} else if (action.equals("addnewobjecttoprofiler") && thisUser.hasRole("Settings, Profiling")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
             	// Creates the profile object and attaches it as an entry of the profiler named by
             	// profilerid; the id 1, which is also the fallback, counts as no profiler and is
             	// only logged.
             	CProfileBase pb = ROS.customerData.addProfileObject(thisUser,params);
      			if(pb!=null) {
          			log.warn(pb);
      				if(CROSUtils.getParamValueInt(params, "profilerid",1)!=1) {
                		CProfiler profiler =ROS.customerData.getProfiler(CROSUtils.getParamValueInt(params, "profilerid",1));
                		if(profiler!=null) {
                			profiler.addEntryProfile(pb);
                			profiler.save();
                		}else {
                			log.warn("profiler is null");
                		}
                	}else {
                		log.warn("No profilerid "+CROSUtils.getParamValueInt(params, "profilerid",1));
                	}
                }else {
                	log.warn("pb==null");
                }
             } else if (action.equals("addnewobjecttoprofile") && thisUser.hasRole("Settings, Profiling")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
             	// Same as the branch above except the object becomes an allowed profile rather
             	// than an entry; the two action names differ only by the trailing r.
             	CProfileBase pb = ROS.customerData.addProfileObject(thisUser,params);
      			if(pb!=null) {
          			log.warn(pb);
      				if(CROSUtils.getParamValueInt(params, "profilerid",1)!=1) {
                		CProfiler profiler =ROS.customerData.getProfiler(CROSUtils.getParamValueInt(params, "profilerid",1));
                		if(profiler!=null) {
                			profiler.addAllowedProfile(pb);
                			profiler.save();
                		}else {
                			log.warn("profiler is null");
                		}
                	}else {
                		log.warn("No profilerid "+CROSUtils.getParamValueInt(params, "profilerid",1));
                	}
                }else {
                	log.warn("pb==null");
                }
	      	} else if (action.equals("Add Distributer") && thisUser.hasRole("Settings, Global")) {
	      		if(params.containsKey("serverurl") && params.containsKey("name") && params.containsKey("additionalparams")) {
	      			// serverurl, name and additionalparams are all required before
	      			// queryDistributer is called.
	      			ros.queryDistributer(thisUser,CROSUtils.getParamValue(params,"name",""),CROSUtils.getParamValue(params,"serverurl",""),CROSUtils.getParamValue(params,"additionalparams",""));
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Remove Traffic Group") && thisUser.hasRole("Settings, Profiling")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgid") ) {
	      			// tgid falls back to 0 when it cannot be read; the removal is keyed by that
	      			// integer.
	      			ros.removeTrafficGroup(CROSUtils.getParamValueInt(params, "tgid", 0));
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Save Interface Alarm Profile Settings") && thisUser.hasRole("Settings, Alerting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
	      		if(params.containsKey("interfaceAlertSetting") ) {
	      			// interfaceAlertSetting falls back to 1, so an unreadable id edits profile 1
	      			// if it exists. The four latch values are stored as integers, recipient as
	      			// text, and name falls back to the profile id before save is called.
	      			CInterfaceAlarmSetting ias=ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1));
	      			if(ias!=null) {
	      					for(String s:new String[] {"latchAlarmThreshold","latchClearThreshold","latchClearValue","latchAlarmValue"}) {
	      						if(params.containsKey(s)) {
	      							ias.settings.put(s,CROSUtils.getParamValueInt(params, s, 1));
	      						}
	      					}
	      					if(params.containsKey("recipient")) {
      							ias.settings.put("recipient",CROSUtils.getParamValue(params, "recipient", ""));
	      					}
	      					if(params.containsKey("name")) {
      							ias.settings.put("name",CROSUtils.getParamValue(params, "name", ias.getId()+""));
	      					}
	      					ias.save();
	      			}else {
	      				log.warn("No sucha interface alarm profile "+ CROSUtils.getParamValue(params, "interfaceAlertSetting", ""));
	      			}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Update Interface Alarm Profile Settings") && thisUser.hasRole("Settings, Alerting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
      			if(params.containsKey("interfaceAlertSetting") && params.containsKey("dif") ) {
      				// Each dif value is a device and an ifindex joined by one underscore: "dev1_3"
      				// links the profile to device dev1, ifindex 3. A value with no underscore or
      				// more than one is logged and skipped; a non-numeric ifindex throws out of
      				// this method.
      				for(String a: CROSUtils.getParams(params,"dif")) {
	      				String[] d=a.split("_");
			      		if(d.length==2) {
			      			ros.addInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1),d[0],Integer.parseInt(d[1]));
			      		}else {
			      			log.warn("No such dif");
			      		}
      				}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Remove Interface Alarm Profile Settings") && thisUser.hasRole("Settings, Alerting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
      			if(params.containsKey("interfaceAlertSetting") && params.containsKey("dif") ) {
      				for(String a: CROSUtils.getParams(params,"dif")) {
	      				String[] d=a.split("_");
			      		if(d.length==2) {
			      			// Same dif format as the update branch, removing the link instead of
			      			// adding it.
			      			ros.removeInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1),d[0],Integer.parseInt(d[1]));
			      		}else {
			      			log.warn("No such dif");
			      		}
      				}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Remove Interface Alarm Profile") && thisUser.hasRole("Settings, Alerting")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Alerting",action,paramsRequest.toString());
	      		if(params.containsKey("interfaceAlertSetting") ) {
	      			// Removes the profile when found; an unknown id is passed over silently.
	      			CInterfaceAlarmSetting ias=ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1));
	      			if(ias!=null) {
	      			ias.remove();
	      			}
	      			ias=null;
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Add Traffic Group Bulk") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgbulk") ) {
	      			// The whole bulk text goes to addTrafficGroupBulk in one call.
	      			ros.addTrafficGroupBulk(thisUser,CROSUtils.getParamValue(params, "tgbulk", ""));
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Add Device To Traffic Group") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgid") && params.containsKey("tgdevice")) {
	      			ros.addDevicetoTrafficGroup(thisUser,CROSUtils.getParamValueInt(params, "tgid", 0),CROSUtils.getParamValue(params, "tgdevice", ""), CROSUtils.getParamValueInt(params, "tgdeviceifindex", -1));
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Add Traffic Group") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgname") && params.containsKey("tgdesc") && params.containsKey("tgstart") && params.containsKey("tgend") ) {
	      			// Both range ends must pass CROSUtils.isIP and neither may be the all-zero
	      			// address; the ends are converted by CROSUtils.inet_atob. tgdevices is
	      			// optional and passed as null when absent, and natted goes through
	      			// CROSUtils.getTruth with "false" as fallback.
	      			if(CROSUtils.isIP(CROSUtils.getParamValue(params, "tgstart", "")) && CROSUtils.isIP(CROSUtils.getParamValue(params, "tgend", ""))) {
	      				if(!CROSUtils.getParamValue(params, "tgstart", "").equals("0.0.0.0") && !CROSUtils.getParamValue(params, "tgend", "").equals("0.0.0.0")) {
		      				if( params.containsKey("tgdevices")) {
		      					ros.addTrafficGroupFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "tgname", ""), CROSUtils.getParamValue(params, "tgdesc", ""), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgstart", "")), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgend", "")), false,CROSUtils.getParams(params,"tgdevices"),CROSUtils.getTruth(CROSUtils.getParamValue(params, "natted", "false")));
		      				}else {
		      					ros.addTrafficGroupFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "tgname", ""), CROSUtils.getParamValue(params, "tgdesc", ""), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgstart", "")), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgend", "")), false,null,CROSUtils.getTruth(CROSUtils.getParamValue(params, "natted", "false")));
		      				}
	      				}else {
	      					log.warn("Address cant be used start:"+CROSUtils.getParamValue(params, "tgstart", "")+" end:"+CROSUtils.getParamValue(params, "tgend", ""));
	      				}
	      			}else {
	      				log.warn("Not an ip address start:"+CROSUtils.getParamValue(params, "tgstart", "")+" end:"+CROSUtils.getParamValue(params, "tgend", ""));
	      			}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("Remove IP Range From Site") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		// tgid must be present and non-zero. An all-zero address at either end skips the
	      		// removal without a log line, while a value that is not an address is logged.
	      		if(params.containsKey("tgid") && params.containsKey("startip") &&  params.containsKey("endip") && CROSUtils.getParamValueInt(params, "tgid", 0)!=0 ) {
	      			if(CROSUtils.isIP(CROSUtils.getParamValue(params, "startip", "")) && CROSUtils.isIP(CROSUtils.getParamValue(params, "endip", ""))) {
	      				if(!CROSUtils.getParamValue(params, "startip", "").equals("0.0.0.0") && !CROSUtils.getParamValue(params, "endip", "").equals("0.0.0.0")) {
	      					ros.removeTrafficGroupEntryFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid", 0), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "startip", "")), CROSUtils.inet_atob(CROSUtils.getParamValue(params, "endip", "")));
	      				}
	      			}else {
	      				log.warn("Not an ip address start:"+CROSUtils.getParamValue(params, "startip", "")+" end:"+CROSUtils.getParamValue(params, "endip", ""));
	      			}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if(action.equals("removeTGInterface")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgid") && params.containsKey("tgdevices") ) {
	      			// Both tgid and tgdevices must be sent; otherwise nothing changes, though the
	      			// audit event is still written.
	      			ros.removeTrafficGroupInterface(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid", 0), CROSUtils.getParamValue(params, "tgdevices", ""));
	      		}
	      	}else if (action.equals("Add IP Range To Site") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgid") && params.containsKey("startip") &&  params.containsKey("endip")) {
	      					// Addresses are passed as text here, unlike Add Traffic Group, which
	      					// checks and converts them first.
	      					ros.addIPRangetoSite(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid", 0), CROSUtils.getParamValue(params, "startip", ""), CROSUtils.getParamValue(params, "endip", ""));
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("saveEventRunnerGlobal") && thisUser.hasRole("Settings, Event Scripts")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
	      		if(params.containsKey("eventGlobalKey") && params.containsKey("eventGlobalValue")) {
	      			// Event-script globals are set and removed by key through ROS.customerData.
	      			ROS.customerData.setEventGlobal(CROSUtils.getParamValue(params, "eventGlobalKey",""),CROSUtils.getParamValue(params, "eventGlobalValue", ""));
	      		}else {
		      			log.warn("Not enough parameters");
	      		}
	      	}else if (action.equals("removeEventRunnerGlobal") && thisUser.hasRole("Settings, Event Scripts")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
	      		if(params.containsKey("eventGlobalKey")) {
	      			ROS.customerData.removeEventGlobal(CROSUtils.getParamValue(params, "eventGlobalKey",""));
	      		}else {
		      			log.warn("Not enough parameters");
	      		}
	      	}else if(action.equals("Promote Server") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		// Server ordering actions pass the response writer, parameters and user straight
	      		// to ROS.customerData.
	      		ROS.customerData.promoteDefinedServer(p, params, thisUser);
	      	}else if(action.equals("Demote Server") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
      			ROS.customerData.demoteDefinedServer(p, params, thisUser); 
	      	}else if(action.equals("Promote Top Server") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		ROS.customerData.promoteTopDefinedServer(p, params, thisUser);
	      	}else if(action.equals("Demote Bottom Server") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		ROS.customerData.demoteBottomDefinedServer(p, params, thisUser);
	      	}else if(action.equals("Add Defined Service") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
                ROS.customerData.addDefinedServer(thisUser,params);
	      	}else if(action.equals("Remove Defined Server") && thisUser.hasRole("Settings, Profiling")) {
      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		ROS.customerData.removeDefinedServer(thisUser, params);
	      	} else if (action.equals("login")) {
	      	}else if (action.equals("deleteLocalPcap") && thisUser.hasRole("Settings, Global")) {
	        		      removeLocalPcap(thisUser,params);
	      	}else if (action.equals("runLocalPcap") && thisUser.hasRole("Settings, Global")) {
	        		      runLocalPcap(thisUser,params);
	      	}else if (action.equals("deviceClearNATMarking") && thisUser.hasRole("Settings, Global")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
	      			ROS.customerData.ros.clearDeviceNatMarking(thisUser,params);
           	}else if (action.equals("deviceClearNoNAT") && thisUser.hasRole("Settings, Global")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
 	      		ROS.customerData.ros.deviceClearNoNAT(thisUser,params);
           	}else if (action.equals("deviceClearDuplicateFlows") && thisUser.hasRole("Settings, Global")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Global",action,paramsRequest.toString());
 	      		ROS.customerData.ros.deviceClearDuplicateFlows(thisUser,params);
           	}else if (action.equals("Update Traffic Group") && thisUser.hasRole("Settings, Profiling")) {
	      			ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
	      		if(params.containsKey("tgid") && params.containsKey("tgdesc") ) {
                    // Only one update runs per request, in this order: description, then natted,
                    // then a device. tgdevices "dev1_5" adds device dev1 with ifindex 5, "dev1"
                    // alone adds it with -1, an empty value adds nothing, and an unknown tgid is
                    // ignored.
                    ros.updateTrafficGroupDescription(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0), CROSUtils.getParamValue(params, "tgdesc", ""));
	      		}else if (params.containsKey("tgid") && params.containsKey("natted")) { 
                    ros.updateTrafficGroupNatted(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0), CROSUtils.getTruth(CROSUtils.getParamValue(params, "natted", "false")));
	      		}else if (params.containsKey("tgid") && params.containsKey("tgdevices")) {
	      			CTrafficGroup tg = ROS.masterTrafficGroups.getTrafficGroupByID( CROSUtils.getParamValueInt(params, "tgid",0));
	      			if(tg!=null) {
		      			String dif=CROSUtils.getParamValue(params, "tgdevices", "");
		      			if(!dif.isEmpty()) {
			      			if(dif.contains("_")) {
			      				String[] s=dif.split("_");
			      				tg.addDevice(s[0], Integer.parseInt(s[1]) , ros);
			      			}else {
			      				tg.addDevice(dif, -1,ros);
			      			}
		      			}
	      			}
	      		}else {
	      			log.warn("Not enough parameters");
	      		}
	      	} else {
	      			// The empty login branch above keeps that action from being reported here.
	      			log.warn("Unknown action:"+action);
	      	}
        }else {
        	// Runs whenever thisUser is null, whatever action reached this point.
        	log.warn("Not admin:"+thisUser);
        }
        }  
        if(CROSUtils.getParamValue(params,"subaction","").length()>0) {
        	
        }
    }

	
	/**
	 * Handles the multipart savePortNew and reports through jo, which the caller prints after this
	 * returns. Form fields and the tlscert and privateKeyFile parts are collected first; for the
	 * encrypted syslog type the certificate, and optionally a key, are saved to disk, checked by
	 * format and converted to or checked as a keystore; then the settings string is built and each
	 * listed port added. Any failure writes status error and a message into jo and returns, so
	 * later ports are not added.
	 */
	public void handleSavePortNewRequest(JSONObject jo, HttpServletRequest request,CUser thisUser, String requestSource, ROS ros)
	{
		log.warn("Parsing multipart request for savePortNew" );		
		FileItem tlscert = null;
		FileItem privatekey=null;
	
		
        // 200000 bytes is both the in-memory threshold and the per-file limit, so accepted parts
        // are kept in memory and the root directory set as repository is only a fallback.
        final int maxSize = 200000; // 200 KB
        final String tempdir = "/";
        
        // Parse the request to extract form fields and files
        String port = "";
        String porttype = "";
        String sourcemask="";
        String receiverip="";
        String filename="";
        String certname = "";
    	String privKeyName ="";
    	String passphrase = "";

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(maxSize);
            factory.setRepository(new File(tempdir));
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setFileSizeMax(maxSize);
            List<FileItem> items = upload.parseRequest(request);

            // Walks all parts once: form fields fill the local strings and file parts are held as
            // FileItem references for writing later.
            for (FileItem item : items) {
                if (item.isFormField()) {
                    // Process form fields
                	String fieldName = item.getFieldName();
                    String fieldValue = item.getString();

            		
                    // Unknown field names are ignored, and a repeated field keeps its last value.
                    if ("port".equals(fieldName)) {
                    	port = fieldValue;
                    } else if ("porttype".equals(fieldName)) {
                    	porttype = fieldValue;
                    } else if ("sourcemask".equals(fieldName)) {
                    	sourcemask = fieldValue;
                    } else if ("receiverip".equals(fieldName)) {
                    	receiverip = fieldValue;
                    } else if ("passphrase".equals(fieldName)) {
                    	passphrase = fieldValue;
                    } else if ("certname".equals(fieldName)) {
                    	certname = fieldValue;
                    }
                } else {
                    // Process file fields
                    if ("tlscert".equals(item.getFieldName())) {
                    	// Only the tlscert and privateKeyFile parts are kept; any other file part
                    	// is discarded.
                    	tlscert = item;
                    } else if("privateKeyFile".equals(item.getFieldName())) {
                    	privatekey= item;
                    }

                }
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            // Exception handling for file size limit exceeded
            log.warn("Request is too large: " + e.getMessage(), e);
			// A request-size failure and any other parse failure both end the handler with an
			// error in jo before any file is written or port added.
			jo.put("status", "error");
			jo.put("message", "Request is too large: " + e.getMessage());
			return;
        } catch (Exception e) {
            log.warn("Error parsing multipart request: " + e.getMessage(), e);
			jo.put("status", "error");
			jo.put("message", "error parsing multipart request: " + e.getMessage());
			return;
		}
        

        // Only the encrypted syslog type uses uploads; for every other type attached files are
        // ignored and the passphrase field is unused.
        if (porttype.equals("Syslog TCP Encrypted")) {
            // The certificate part counts as missing when it is absent, has no file name or a
            // blank one, or is empty.
            if (tlscert == null || tlscert.getName() == null || tlscert.getName().trim().isEmpty() || tlscert.getSize() <= 0) {
                log.warn("No file provided or empty file");
                jo.put("status", "error");
                jo.put("message", "No cert file provided or empty file");
                return;
            }
            else {
            	//try saving the file
		   	     certname = handleFileUpload(jo, tlscert);
		   	     // handleFileUpload returns an empty name on failure after writing the error into
		   	     // jo, so returning here keeps that message.
		   	     if(certname.isEmpty())
		   	    	 return;
		   	     //privatekey is optional
		   	     if(privatekey==null || privatekey.getName()==null || privatekey.getName().trim().isEmpty() || privatekey.getSize() <= 0)
		   	     {
		   	    	 log.warn("No private key file provided or empty file");
		   	    	 
		   	     }
		   	     else {
		   	    	// The key file is optional; when given it is saved the same way and its stored
		   	    	// name passed on, which makes the PEM conversion read the key from that file
		   	    	// instead of from the certificate file.
		   	    	privKeyName=handleFileUpload(jo, privatekey);
		   	    	if(privKeyName.isEmpty())
		   	    		return;
		   	     }
		
            //check the certificate format
               CROSUtils.CertificateFormat certfmt = CROSUtils.getCertificateFormat(ros.getCertLocation() + certname); 
               // The extension is taken after the last dot only when that dot is not the first
               // character, so a file called ".pem" has no extension and relies on the detected
               // format.
               String fileExtension = "";
               int i = certname.lastIndexOf('.');
               if (i > 0) {
                   fileExtension = certname.substring(i + 1);
               }

               // A pem extension or detected PEM content selects this path, and since it is tested
               // first, a .crt file holding PEM text is converted rather than refused. Any
               // passphrase the user sent is replaced by one from
               // CROSUtils.generateSecurePassword(12), which protects the new keystore and is
               // later stored encrypted with the port.
               if (fileExtension.equals("pem") || certfmt==CROSUtils.CertificateFormat.PEM) {
                   log.debug("Certificate format is PEM");
                   passphrase = CROSUtils.generateSecurePassword(12);  //random generated passphrase for PEM files
                   //convert pem to keystore file
                   
                   if(!validatePemCert(jo,certname,passphrase, privKeyName))
                   {
                	   return;
                   }
                   
                   
               }	
               else if (fileExtension.equals("p12") || certfmt==CROSUtils.CertificateFormat.PKCS12) {
                   // handle PKCS#12 files
                   //passphrase is required, validate file
	                if (!validateP12Cert(jo, certname, passphrase)) {
	    				   // A p12 file must open with the passphrase the user sent; that same
	    				   // passphrase is later stored encrypted with the port.
	    				   return;
	                }
               } else if (fileExtension.equals("crt") || certfmt==CROSUtils.CertificateFormat.DER) {
            	   //DER files are rejected; they have to be converted to PEM first
            	   log.warn("DER format is not supported");
					// DER content or a crt extension reaches this point only when PEM was not
					// detected, and is refused with a request to resubmit as PEM.
					jo.put("status", "error");
					jo.put("message", "Please convert DER format to PEM format and retry");
					return;
               }
               
               else {
            	   // Anything else, including content whose format cannot be recognised, is
            	   // refused.
            	   log.warn("Invalid or Unsupported file type");
					jo.put("status", "error");
					jo.put("message", "Invalid or Unsupported file type");
					return;
               }
            }
	         
            
            }
			
            // Handle the savePortNew operation using the extracted parameters
			boolean first=true;
			// Builds the same single-quoted settings string as the plain savePortNew branch.
			String settings="{";
			if(sourcemask.length()>0)
			{
				settings+="'sourcemask':'"+sourcemask+"'";
				first=false;
			}
			
			if(porttype.equals("Netflow TCP") && receiverip.length() > 0)
			{
				if(!first) settings+=",";
				settings+="'receiverip':'"+receiverip+"'";
				first=false;
			}
			settings+="}";
			
			// The audit detail here holds only the port list and port type, not the full form.
			ros.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Receivers", "savePortNew", "port="+port+",porttype="+porttype);
			// Each comma-separated entry is trimmed and must be numeric; other entries are logged
			// and skipped.
			String[] ports = port.split(",");
            for(int i=0;i<ports.length;i++)
            {
            	ports[i]=ports[i].trim();
            	if(ports[i].length()>0 && CROSUtils.isANumber(ports[i]))
            	{
            		String passphraseenc;
            		try {
            			if(porttype.equals("Syslog TCP Encrypted")) {
            				// An empty passphrase is stored as an empty string; otherwise it goes
            				// through CROSUtils.encrypt with "certpassphrase" as the second
            				// argument. The keystore name comes from
            				// ROS.getKeystoreNameFromCertname, the same derivation
            				// createOrUpdateKeyStore uses for the file it writes.
            				passphraseenc=passphrase.isEmpty()? "" : CROSUtils.encrypt(passphrase, "certpassphrase");
            				
            				// jo.get("certificates") throws when the key is missing; both accepted
            				// certificate paths set it through printCertificateDetails before
            				// reaching here.
            				ros.addPortSettings(ports[i], porttype, settings,thisUser.customerid, ROS.getKeystoreNameFromCertname(certname), passphraseenc,jo.get("certificates").toString(),thisUser, false);
            			} else {
            				ros.addPortSettings(ports[i], porttype, settings,thisUser.customerid, "", "","",thisUser, false);
            			}
            			
            		} catch (Exception e) {
						// A failure on one port stops the loop; ports already added stay added.
						log.warn("Error encrypting passphrase: "+e.getMessage(),e);
						jo.put("status", "error");
						jo.put("message", "Error encrypting passphrase: "+e.getMessage());
						return;
					}
            	}
            	else log.warn("Port isnt a number: '"+ports[i]+"'");
            }
		
		
	}
    /**
     * Runs the PEM conversion and, only when it succeeds, deletes the uploaded certificate and key
     * files so the generated keystore is what remains; on failure the files stay and jo gets the
     * error. Returns true only on success.
     */
    private boolean validatePemCert(JSONObject jo, String certname,String passphrase,String privKeyName) {
    	try {
    		convertPemToKeystore(jo,certname, passphrase,privKeyName);
    //delete cert/privkey file if its not blank        		
    if (!certname.isEmpty()) {
        // The delete results are not checked; a file that cannot be deleted stays in place.
        File certFile = new File(ros_2.getCertLocation() + certname);
        certFile.delete();
        
    		}
    if (!privKeyName.isEmpty()) {
	    File privKeyFile = new File(ros_2.getCertLocation() + privKeyName);
	    privKeyFile.delete();
	    
		}
    	} catch (Exception e) {
    		log.warn("Error storing Certificate in keystore: " + e.getMessage(), e);
			jo.put("status", "error");
			jo.put("message", "Error storing Certificate in keystore: "+e.getMessage());
			return false;
		}
		return true;
    }
    
  
    
    
    /**
     * Builds a PKCS12 keystore from PEM input in one of two ways: with a separate key file, the
     * key comes from that file and the chain from every certificate in the certificate file;
     * without one, the certificate file itself must hold both key and certificates. Either way the
     * details go into jo and the keystore is written.
     */
    void convertPemToKeystore(JSONObject jo,String certname, String passphrase,String privKeyName) throws Exception {
        // Registers the Bouncy Castle provider so the "BC" converters and the BC PKCS12 keystore
        // below can be found; adding it again when already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());

        // pemPath is used only by the bundled path; the separate-key path rebuilds the certificate
        // path itself.
        String pemPath=ros_2.getCertLocation() + certname;
        String pkPath=ros_2.getCertLocation() + privKeyName;

      // Incase of no private key bundled in same pem file
        if (!privKeyName.isEmpty()) {
            PrivateKey privateKey = null;
            // Read private key
            try (PEMParser keyParser = new PEMParser(new FileReader(pkPath))) {
                // Only the first PEM object in the key file is read. An unencrypted PKCS#8 key
                // arrives as PrivateKeyInfo and a traditional key as PEMKeyPair; anything else,
                // such as an encrypted key, is refused.
                Object keyObject = keyParser.readObject();
                JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");

                if (keyObject instanceof PrivateKeyInfo) {
                    privateKey = keyConverter.getPrivateKey((PrivateKeyInfo) keyObject);
                } else if (keyObject instanceof PEMKeyPair) {
                    privateKey = keyConverter.getKeyPair((PEMKeyPair) keyObject).getPrivate();
                } else {
                    throw new IllegalArgumentException("Unsupported private key format");
                }
            }

            // Read certificate chain
            List<Certificate> certChain = new ArrayList<>();
            try (PEMParser certParser = new PEMParser(new FileReader(ros_2.getCertLocation() + certname))) {
                Object certObject;
                JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider("BC");

                // Collects certificates in the order they appear in the file, which becomes the
                // chain order stored in the keystore; non-certificate objects are skipped.
                while ((certObject = certParser.readObject()) != null) {
                    if (certObject instanceof X509CertificateHolder) {
                        certChain.add(certConverter.getCertificate((X509CertificateHolder) certObject));
                    }
                }
            }

            // An empty chain aborts before the keystore is written; errors on this path reach
            // validatePemCert without the extra prefix the bundled path adds.
            if (certChain.isEmpty()) {
                throw new IllegalArgumentException("No certificates found in the certificate file.");
            }// Print certificate details
            printCertificateDetails(jo,certChain);

            // Create or update PKCS12 keystore
            createOrUpdateKeyStore(jo, certChain, certname, passphrase, privateKey);
        } else {

        try (PEMParser pemParser = new PEMParser(new FileReader(pemPath))) {
            Object object;
            PrivateKey privateKey = null;
            List<Certificate> certChain = new ArrayList<>();
            JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider("BC");

            // Scans the whole file; when several keys are present the last one read is used, and
            // certificates are kept in file order.
            while ((object = pemParser.readObject()) != null) {
                if (object instanceof PEMKeyPair) {
                    privateKey = keyConverter.getKeyPair((PEMKeyPair) object).getPrivate();
                } else if (object instanceof PrivateKeyInfo) {
                    privateKey = keyConverter.getPrivateKey((PrivateKeyInfo) object);
                } else if (object instanceof X509CertificateHolder) {
                    Certificate cert = certConverter.getCertificate((X509CertificateHolder) object);
                    certChain.add(cert);
                }
            }

            // The bundled form needs both a key and at least one certificate.
            if (privateKey == null || certChain.isEmpty()) {
                throw new IllegalArgumentException("PEM file must contain both a private key and at least one certificate.");
            }

            // Print certificate details
            printCertificateDetails(jo,certChain);

            // Create or update PKCS12 keystore
            createOrUpdateKeyStore(jo, certChain, certname, passphrase, privateKey);
        } catch (Exception e) {
            // Any failure in the bundled path, including the check above, is logged and rethrown
            // with a prefixed message, which validatePemCert copies into jo.
            log.warn("Error importing pem file into keystore: " + e.getMessage(), e);
            throw new Exception("Error importing pem file into keystore: " + e.getMessage());
        }
    }
}
    
    /**
     * load(null) starts an empty keystore each time, so the file written holds just this one key
     * entry and replaces whatever was at the derived path. The "BC" keystore type relies on the
     * provider registered by convertPemToKeystore.
     */
    private void createOrUpdateKeyStore(JSONObject jo, List<Certificate> certChain, String certname, String passphrase, PrivateKey privateKey) throws Exception {
        // Create or update PKCS12 keystore
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "BC");
		
        String syslogKeyStorePath = ros_2.getCertLocation() + ROS.getKeystoreNameFromCertname(certname); // Keystore path
		
		
		pkcs12.load(null, passphrase.toCharArray());

		// The entry's alias is the certificate file name, and one passphrase protects both the key
		// entry and the store.
		pkcs12.setKeyEntry(certname, privateKey, passphrase.toCharArray(), certChain.toArray(new Certificate[0]));

		try (FileOutputStream fos = new FileOutputStream(syslogKeyStorePath)) {
		    pkcs12.store(fos, passphrase.toCharArray());
		}
    }
    /**
     * Summarises each X.509 certificate and stores the list in jo as "certificates", replacing any
     * earlier list. Non-X.509 certificates are skipped.
     */
    private void printCertificateDetails(JSONObject jo,List<Certificate> certChain) {

        JSONArray certificates = new JSONArray();
        
        for (Certificate cert : certChain) {
            if (cert instanceof X509Certificate) {
                JSONObject certDetails = new JSONObject();
                X509Certificate x509Cert = (X509Certificate) cert;

                certDetails.put("subject",x509Cert.getSubjectX500Principal().getName());
                certDetails.put("issuer",x509Cert.getIssuerX500Principal().getName());
                // Serial numbers are written in hexadecimal, so 255 appears as "ff"; the validity
                // dates use Date.toString.
                certDetails.put("serialNumber",x509Cert.getSerialNumber().toString(16));
                certDetails.put("validFrom",x509Cert.getNotBefore().toString());
                certDetails.put("validUntil",x509Cert.getNotAfter().toString());
                certDetails.put("version",x509Cert.getVersion());
                certDetails.put("sigAlgName",x509Cert.getSigAlgName());
                certificates.put(certDetails);
            }
        }
        jo.put("certificates", certificates);
        
    }
    
    /**
     * Opens the uploaded PKCS12 file with the given passphrase and initialises a key manager with
     * it, so a wrong passphrase, or a key protected by a different password, fails here and is
     * reported through jo. Certificates from every alias's chain are then summarised into jo.
     */
    private boolean validateP12Cert(JSONObject jo,String certname, String passphrase) {
    	
    	// Reads from prepos under resourceLocation, the folder handleFileUpload writes to.
    	String certFile = (String) ros_2.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + certname;

    	
		try (FileInputStream keyStoreInput = new FileInputStream(certFile);) {
		    KeyStore keyStore = KeyStore.getInstance("PKCS12");
		    keyStore.load(keyStoreInput,  passphrase.toCharArray());
		
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passphrase.toCharArray());
        List<Certificate> certChain = new ArrayList<>();
        // Aliases without a chain, such as trusted-certificate entries, add nothing to the list.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            Certificate[] chain = keyStore.getCertificateChain(aliases.nextElement());
            if (chain != null) {
                for (Certificate c : chain) {
                    certChain.add(c);
                }
            }
        }
        printCertificateDetails(jo, certChain);
        }
        catch (Exception e) {
			log.warn("Error importing key", e);
			jo.put("status", "error");
			jo.put("message", "Error importing certificate: "+e.getMessage());			
			return false;
		}
		//file imported, validated, ok, return
		return true;
    }
    /**
     * Stores an uploaded part under prepos in resourceLocation and returns the stored name, or an
     * empty string after writing an error into jo.
     */
    private String handleFileUpload(JSONObject jo, FileItem fileItem)
    {
    	String filename = "";
    	log.warn("handleFileUpload");
    	 	
    			   	        try  {
    			   	            // Get the file name and directory to save it in
    			   	            String targetDir = (String) ros_2.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator;
    			   	         
     			   	            // Taking getName of the client's file name drops any directory
     			   	            // part the browser sent.
     			   	            String originalFilename = new File(fileItem.getName()).getName();
    			   	            
    			   	            // Reserved characters become underscores, then a timestamp to the
    			   	            // second is put before the extension: "server.pem" becomes
    			   	            // "server_" plus the stamp plus ".pem". Two uploads with the same
    			   	            // name in the same second map to the same file.
    			   	            String sanitizedFilename = sanitizeFilename(originalFilename);
    			   	            // Avoid overwriting existing files
    			   	            String destPath = targetDir + sanitizedFilename;
    			   	            File destFile = new File(destPath);

    			   	            // Add timestamp to the filename
    			   	            String nameWithoutExt = sanitizedFilename;
    			   	            String extension = "";
    			   	            // A leading dot is not treated as an extension separator, so
    			   	            // ".pem" keeps its whole name and gets the stamp appended at the
    			   	            // end.
    			   	            int dotIndex = sanitizedFilename.lastIndexOf('.');
    			   	            if (dotIndex > 0) {
    			   	                nameWithoutExt = sanitizedFilename.substring(0, dotIndex);
    			   	                extension = sanitizedFilename.substring(dotIndex);
    			   	            }

    			   	            // Generate timestamp
    			   	            String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
    			   	            sanitizedFilename = nameWithoutExt + "_" + timestamp + extension;

    			   	            // Update destPath with new filename
    			   	            destFile = new File(targetDir + sanitizedFilename);

    			   	            // Write the file
    			   	            fileItem.write(destFile);

    			   	            log.info("File uploaded successfully: " + destFile.getAbsolutePath());
    			   	            // The returned name is the timestamped one, which callers use for
    			   	            // every later path.
    			   	            filename = sanitizedFilename;
    			   	                
    				              
    			   	        } catch (Exception e) {
    			   	            log.error("Error uploading file", e);
    			   	            jo.put("status","error");
    			   	            jo.put("message","Error uploading file: "+e.getMessage());
    			   	        }
    	return filename;
    }
	/**
	 * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
	 * vertical bar with underscores: "a:b?.pem" becomes "a_b_.pem".
	 */
	private String sanitizeFilename(String input) {
	    // Replace path separators and other characters not allowed in file names with underscores
	    return input.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * Stores uploaded image parts under webapps/static/ipviewer/images in resourceLocation,
	 * renamed to nameToSave while keeping the uploaded extension. The whole request is limited to
	 * 200000 bytes; a failure on one part is logged and printed to the response, and the remaining
	 * parts are still processed.
	 */
	private void uploadIPViewerIcon(PrintWriter p, HttpServletRequest request,
			HttpServletResponse response, CUser thisUser, String nameToSave)
	{
		log.warn("uploadIPViewerIcon thisUser:"+thisUser);
		
		int maxmem=200000;
		String tempDir="/";

		int maxRequestSize=200000;
		try
		{
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// maximum size that will be stored in memory
			factory.setSizeThreshold(maxmem);

			// Location to save data that is larger than maxMem
			factory.setRepository(new File(tempDir));

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// maximum request size to be uploaded.
			upload.setSizeMax( maxRequestSize );

			List<FileItem> items = upload.parseRequest(request);				

			// Form fields are skipped; the name to save comes from params in processActions.
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if(item.isFormField())
				{
					continue;
				}
				
				try
				{
					if(!item.isFormField())
					{
						String fieldName = item.getFieldName();
						String name = item.getName();
						String contentType = item.getContentType();
						boolean isInMemory = item.isInMemory();
						long size = item.getSize();
						
						// keep the uploaded extension but store under the requested name
						String [] s=name.split("\\.");
						// Upload "pic.png" with nameToSave "router" is stored as "router.png", and
						// "a.tar.gz" as "router.gz"; a name without a dot keeps the uploaded name.
						if(s.length>1)
						{
							name=nameToSave+"."+s[s.length-1];
						}
						// getName strips any directory part from the final name.
						name=new File(name).getName();
						
						{
							File storeFile=new File(ros.runningargs.get("resourceLocation") + File.separator + 
									"webapps" + File.separator +
									"static" + File.separator +
									"ipviewer" + File.separator +
									"images" + File.separator +
									name);
							
							log.warn("uploadIPViewerIcon: fieldName:"+fieldName+" name:"+name+" nameToSave:"+nameToSave+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);
							
							// Every file part is written to the same computed name, so with
							// several parts the last one written remains.
							item.write(storeFile);
							request.setAttribute("message", "File "+name + " has uploaded successfully!");
						}
					}
				}
				catch (Exception e)
				{
					log.warn(e,e.fillInStackTrace());
					p.println(e);
				}						
			}
		}
		catch(Exception e)
		{
			log.warn(e,e.fillInStackTrace());
		}
	
	}
	
	/**
	 * Deletes a capture from localpcaps; getName reduces the filename parameter to its last path
	 * element, so only files directly in that folder can be named. A missing file is passed over.
	 */
	private void removeLocalPcap(CUser thisUser, Hashtable params)
	{
		File storeFile=new File(ros.runningargs.get("resourceLocation") + 
				File.separator + 
				"prepos" + File.separator +
				"localpcaps" + File.separator +
				new File(CROSUtils.getParamValue(params,"filename","")).getName());
		storeFile.delete();
	}
	/**
	 * Starts a capture replay on its own thread. The runner gets a description built from the file
	 * name, start time, loops and pps, both of which fall back to 0.
	 */
	private void runLocalPcap(CUser thisUser, Hashtable params)
	{
		File storeFile=new File(ros.runningargs.get("resourceLocation") + 
				File.separator + 
				"prepos" + File.separator +
				"localpcaps" + File.separator +
				new File(CROSUtils.getParamValue(params,"filename","")).getName());
		
		CPCAPRunner p=new CPCAPRunner(storeFile.getName()+" "+System.currentTimeMillis()+" loops:"+CROSUtils.getParamValueInt(params,"loops",0)+" pps:"+CROSUtils.getParamValueInt(params,"pps",0),
				ros,storeFile.getPath(),
				CROSUtils.getParamValueInt(params,"loops",0),
				CROSUtils.getParamValueInt(params,"pps",0));
		// The runner is added to ros.pcapRunners before its thread starts, so it is listed from
		// the moment it runs.
		ros.pcapRunners.add(p);
		Thread t=new Thread(p);
		t.setName("CPCAPRunner:"+p.id);
		t.start();
	}
	/**
	 * Stores uploaded capture files in localpcaps under their base names. Request size and
	 * in-memory threshold are both 50,000,000 bytes; errors per part are printed to the response
	 * and the loop continues.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void uploadPcap(PrintWriter p, HttpServletRequest request,
			HttpServletResponse response, CUser thisUser)
	{
		log.warn("uploadPcap thisUser:"+thisUser);
		
		int maxmem=50000000;
		String tempDir="/";

		int maxRequestSize=maxmem;
		try
		{
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// maximum size that will be stored in memory
			factory.setSizeThreshold(maxmem);

			// Location to save data that is larger than maxMem
			factory.setRepository(new File(tempDir));

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// maximum request size to be uploaded.
			upload.setSizeMax( maxRequestSize );

			List<FileItem> items = upload.parseRequest(request);				

			String nameToSave="";
			
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if(item.isFormField())
				{
					continue;
				}
				
				try
				{
					if(!item.isFormField())
					{
						String fieldName = item.getFieldName();
						String fname = item.getName();
						String contentType = item.getContentType();
						boolean isInMemory = item.isInMemory();
						long size = item.getSize();
						
						{
							// A file with the same base name as an earlier upload is written to
							// the same path.
							File storeFile=new File(ros.runningargs.get("resourceLocation") + 
									File.separator + 
									"prepos" + File.separator +
									"localpcaps" + File.separator +
									new File(fname).getName());
							
							log.warn("uploadPcap: fieldName:"+fieldName+" name:"+fname+" nameToSave:"+nameToSave+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);
							
							item.write(storeFile);
							request.setAttribute("message", "File "+fname + " has uploaded successfully!");
						}
					}
				}
				catch (Exception e)
				{
					log.warn(e,e.fillInStackTrace());
					p.println(e);
				}						
			}
		}
		catch(Exception e)
		{
			log.warn(e,e.fillInStackTrace());
		}
	}
	
	/**
	 * Parses the upload and hands every file part to processCertificate; form fields are skipped
	 * and a parse failure is only logged.
	 */
	private void uploadCertificate(PrintWriter p, HttpServletRequest request,
			HttpServletResponse response, CUser thisUser)
	{
		log.warn("uploadCertificate thisUser:"+thisUser);
		
		int maxmem=200000;
		String tempDir="/";

		int maxRequestSize=200000;
		try
		{
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// maximum size that will be stored in memory
			factory.setSizeThreshold(maxmem);

			// Location to save data that is larger than maxMem
			factory.setRepository(new File(tempDir));

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// maximum request size to be uploaded.
			upload.setSizeMax( maxRequestSize );

			// maxmem and maxRequestSize are both 200000 bytes, limiting the whole request.
			List<FileItem> items = upload.parseRequest(request);				

			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if(item.isFormField())
				{
					continue;
				}
				processCertificate(item,p);
			}
		}
		catch(Exception e)
		{
			log.warn(e,e.fillInStackTrace());
		}
	}
	
	/**
	 * Reads one X.509 certificate from the part, in either encoding CertificateFactory accepts,
	 * DER or PEM, and adds it as a trusted certificate entry to customer 0's keystore, which is
	 * then saved. Errors are logged and printed to the response.
	 */
	private void processCertificate(FileItem item,PrintWriter p)
	{
		try
		{
			if(!item.isFormField())
			{
				String fieldName = item.getFieldName();
				String name = item.getName();
				String contentType = item.getContentType();
				boolean isInMemory = item.isInMemory();
				long size = item.getSize();

				log.warn("Loading Certificate: fieldName:"+fieldName+" name:"+name+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);		
				
				CertificateFactory fac = CertificateFactory.getInstance("X509");
				X509Certificate c = (X509Certificate) fac.generateCertificate(item.getInputStream());
				log.debug(c);
				log.debug(c.getPublicKey());
				log.debug(c.getBasicConstraints());
				log.debug(c.getIssuerX500Principal());
				
				KeyStore ks = ros.getCustomer(0).getKeyStore();
				// The alias is the issuer's distinguished name, " Key:" and the date text from
				// CROSUtils.getDate, so certificates from the same issuer get separate entries
				// whenever that date text differs.
				ks.setCertificateEntry(c.getIssuerX500Principal()+" Key:"+CROSUtils.getDate(System.currentTimeMillis()), c);
				ros.getCustomer(0).saveKeyStore(ks);
			}
		}
		catch (Exception e)
		{
			log.warn(e,e.fillInStackTrace());
			p.println(e);
		}						
	}
		

	/**
	 * Wraps a single-criterion profile object: name and description go under the keys
	 * addProfileObject reads, and type is the key for value, for example profileObjectAddSrc
	 * mapped to an address. The customer's result is returned unchanged.
	 */
	private CProfileBase addProfiler(String name, String description, String type, String value, CUser thisUser)
	{
		Hashtable h=new Hashtable();
		h.put("profileObjectName",name);
		h.put("profileObjectDescr",description);

		h.put(type,value);
		log.debug("Adding "+type+" "+value+" to "+name);
		return ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);
	}
	
	/**
	 * Builds a profiler and its profile objects in one step from a wizard form. Each wizard
	 * applies the Settings, Profiling test and its own required keys; any other action name is
	 * only logged.
	 */
	private void processWizards(String action, Hashtable params, CUser thisUser)
	{
		switch(action)
		{
		case "wizardProfilerHost":
			if(thisUser.hasRole("Settings, Profiling"))
			{
				// All four keys must be present; the list values are then cast to String arrays.
				if(CROSUtils.hashtableHasKeys(params,new String[]{"profilerName","profilerDescription","clientEntries","appidAllowed"}))
				{
					long time=System.currentTimeMillis();
					String name=CROSUtils.getParamValue(params,"profilerName","profiler");
					String description=CROSUtils.getParamValue(params,"profilerDescription","");
					// The current time in milliseconds is appended, so "web" becomes "web_" plus
					// that time and repeated runs create distinct object names.
					name=name+"_"+time;
					String[] appidAllowed=(String[]) params.get("appidAllowed");
					String[] clientEntries=(String[]) params.get("clientEntries");
					
					HashSet<CProfileBase> profilerclientEntries=new HashSet<CProfileBase>();
					
					Hashtable profilersettings=new Hashtable();
					profilersettings.put("profilername",name);
					profilersettings.put("profilerdescription",description);
					profilersettings.put("alertExit",1);
					
					// One object lists all allowed application IDs joined by
					// CROSUtils.arrayToString; its id becomes the profiler's only allowed entry.
					CProfileBase ap=addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString(appidAllowed),thisUser);
					log.debug("wizard add appid entries for profilerappidAllowed, added "+appidAllowed.length+" CProfile:"+ap.id);
					
					String[] Clients=new String[clientEntries.length];
					for(int i=0;i<clientEntries.length;i++)
					{
						String s=clientEntries[i];
						CProfileBase p=null;
						// An entry counts as a MAC when the whole text, or its part before the
						// first dash or first comma, passes CROSUtils.isMACAddress, which covers
						// ranges and lists; anything else becomes a source-address object. Each
						// object's id is kept in Clients at the entry's position.
						if(CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0]))
						{
							p=addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
							Clients[i]=""+p.id;
							profilerclientEntries.add(p);
							
							log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectMACSrc, added "+s+" CProfile:"+p.id);
						}
						else
						{
							p=addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
							Clients[i]=""+p.id;
							profilerclientEntries.add(p);
							
							log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectAddSrc, added "+s+" CProfile:"+p.id);
						}
					}
					
					// alertExit is set to 1, the allowed list holds only the application-ID
					// object, and the entries are the client objects.
					profilersettings.put("profilerallowed",new String[]{""+ap.id});
					profilersettings.put("profilerentry",Clients);

					ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					
				}
				else
				{
					log.warn("Not enough params "+thisUser+" "+action);
				}
			}
			else
			{
				log.warn("user doesn't have access rights "+thisUser+" "+action);
			}
			break;
		// Service wizard: clients become source objects combined with OR into one object, which is
		// then combined with AND with the application-ID object to form the single entry; the
		// servers become destination objects and make up the allowed list.
		case "wizardProfilerService":
			if(thisUser.hasRole("Settings, Profiling"))
			{
				if(CROSUtils.hashtableHasKeys(params,new String[]{"profilerName","profilerDescription","appidEntries","clientEntries","serverAllowed"}))
				{
					long time=System.currentTimeMillis();
					String name=CROSUtils.getParamValue(params,"profilerName","profiler");
					String description=CROSUtils.getParamValue(params,"profilerDescription","");
					name=name+"_"+time;
					String[] clientEntries=(String[]) params.get("clientEntries");
					String[] serverAllowed=(String[]) params.get("serverAllowed");
					
					HashSet<CProfileBase> profilerclientEntries=new HashSet<CProfileBase>();
					HashSet<CProfileBase> profilerserverAllowed=new HashSet<CProfileBase>();
					
					Hashtable profilersettings=new Hashtable();
					profilersettings.put("profilername",name);
					profilersettings.put("profilerdescription",description);
					profilersettings.put("alertExit",1);
					
					// The application-ID object is built from appidEntries, one of the keys
					// required above.
					CProfileBase tpappid=addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString((String[]) params.get("appidEntries")),thisUser);
					
					Hashtable h=new Hashtable();
					String[] Clients=new String[clientEntries.length];
					for(int i=0;i<clientEntries.length;i++)
					{
						String s=clientEntries[i];
						CProfileBase p=null;
						if(CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0]))
						{
							p=addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
							Clients[i]=""+p.id;
							profilerclientEntries.add(p);
							
							log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectMACSrc, added "+s+" CProfile:"+p.id);
						}
						else
						{
							p=addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
							Clients[i]=""+p.id;
							profilerclientEntries.add(p);
							
							log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectAddSrc, added "+s+" CProfile:"+p.id);
						}
					}

					// h is replaced by a new table before each use, so no keys carry over between
					// the two compound objects.
					h=new Hashtable();
					h.put("profileObjectName",name+" allowed clients");
					h.put("profileObjectDescr",description);
					h.put("profileObjectSubObjectOR",Clients);

					CProfileBase tpclients=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);
					
					// Server entries use the same MAC test as clients but produce destination
					// objects.
					String[] Servers=new String[serverAllowed.length];
					for(int i=0;i<serverAllowed.length;i++)
					{
						String s=serverAllowed[i];
						CProfileBase p=null;
						if(CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0]))
						{
							p=addProfiler(name+" MAC "+s,description,"profileObjectMACDst",s,thisUser);
							Servers[i]=""+p.id;
							profilerserverAllowed.add(p);
							
							log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectMACDst, added "+s+" CProfile:"+p.id);
						}
						else
						{
							p=addProfiler(name+" IP "+s,description,"profileObjectAddDst",s,thisUser);
							Servers[i]=""+p.id;
							profilerserverAllowed.add(p);
							
							log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectAddDst, added "+s+" CProfile:"+p.id);
						}
					}

					// The entry object needs both the client OR object and the application-ID
					// object, referenced by id.
					h=new Hashtable();
					h.put("profileObjectName",name+" entry");
					h.put("profileObjectDescr",description);
					h.put("profileObjectSubObjectAND",new String[]{""+tpclients.id,""+tpappid.id});

					CProfileBase p=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);

					// The allowed list is the server object ids, and the entry list is just the
					// combined object.
					profilersettings.put("profilerallowed",Servers);
					profilersettings.put("profilerentry",new String[]{""+p.id});
					
					ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
				}
				else
				{
					log.warn("Not enough params "+thisUser+" "+action);
				}
			}
			else
			{
				log.warn("user doesn't have access rights "+thisUser+" "+action);
			}
			break;
		// Any other action starting with "wizard" ends here.
		default:
			log.warn("Unknown wizard action: "+action+" "+thisUser);
			break;
		}
	}

	/**
	 * Debug helper that prints the request method, URL, URI, query string, headers, parameters and
	 * body to standard output.
	 */
	public static void printRequest(HttpServletRequest request) throws IOException
	{
		// Request method, URL, and URI
		System.out.println("Request Method: " + request.getMethod());
		System.out.println("Request URL: " + request.getRequestURL().toString());
		System.out.println("Request URI: " + request.getRequestURI());

		// Query string
		String queryString = request.getQueryString();
		if (queryString != null)
		{
			System.out.println("Query String: " + queryString);
		}

		// Headers
		System.out.println("Headers:");
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements())
		{
			String headerName = headerNames.nextElement();
			System.out.println("  " + headerName + ": " + request.getHeader(headerName));
		}

		// Parameters
		System.out.println("Parameters:");
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
			String parameterName = parameterNames.nextElement();
			System.out.println("  " + parameterName + ": " + request.getParameter(parameterName));
		}

		// Body
		System.out.println("Body:");
		// Reads the body through getReader, which consumes it; afterwards the body cannot be read
		// again, and getInputStream on the same request throws IllegalStateException under the
		// servlet API.
		try (BufferedReader reader = request.getReader())
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				System.out.println(line);
			}
		}
	}
}
