/*
 * Wraps one remote server's HTTPS JSON API, holding its address and credentials and persisting
 * them encrypted in the gigastors table. Each public operation (getJobs, deleteJob, getTrace,
 * test, createTrace) starts with login, which stores a session cookie in authCookie under a
 * caller-chosen request id. Later calls with the same id send that cookie, and logout ends the
 * session and drops the id. All JSON calls go through process, which tags the result with status
 * good or bad and records failures in the shared error field, while getTraceFile streams a binary
 * download into a servlet response. Trace jobs get a "_gf_" plus email suffix on creation, and
 * getJobs filters on that suffix so each user sees only their own jobs.
 */
package ros.servers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.CUser;
import ros.ROS;

public class CGigastor
{
	private static final Logger log=Logger.getLogger("CGigastor");
	
	
	/**
	 * Base API URL: request paths such as /session, /jobs, /instances and /gs/traces are appended
	 * to it, and getTraceFile strips "/obs/api/v1" from it to reach the host root.
	 */
	public String url;
	/**
	 * Not sent in any request; it is only serialized by toJSON and used by save to select the row.
	 */
	public String ip;
	
	/**
	 * Sent as the login body and also concatenated into the bodies of the jobs, instances and
	 * trace calls; process only writes a body for methods other than GET and DELETE, so for those
	 * calls the text is never sent.
	 */
	public String username;
	public String password;

	public String display;
	/**
	 * Supplies the serverid used as the encryption key in save and the flag that gates
	 * createTrace.
	 */
	ROS ros;
	
	public String getUrl() {
		return url;
	}

	public String getIp() {
		return ip;
	}

	
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDisplay() {
		return display;
	}

	
	/**
	 * The constructor ends by calling test with a random request id, so building an instance
	 * performs a login and an instances fetch, fills instances, and may set error; the boolean
	 * result is only logged.
	 */
	public CGigastor(ROS ros, String url, String ip, String username, String password, String display)
	{
		this.url=url;
		this.ip=ip;
		this.display=display;
		this.username=username;
		this.password=password;
		this.ros=ros;
		
		log.warn("test:"+this+" ="+test(""+Math.random() ));
		
	}

	/**
	 * Includes the password; this is the text save encrypts into the settings column.
	 */
	public JSONObject toJSON()
	{
		return new JSONObject().
			put("url",url).
			put("ip",ip).	
			put("display",display).
			put("username",username).
			put("password",password);
	}
	
	@Override
	public String toString()
	{
		// Leaves out the password, which matters because this string is written to the logs by
		// most methods.
		return "Gigastor:"+url+" "+ip+" "+display+" "+username;
	}

	/**
	 * An UPDATE only: if no row matches, nothing is stored. Encryption failures are logged and
	 * swallowed, so callers get no signal that the save failed.
	 */
	public void save(CDatabaseManager databaseManager)
	{
		try {
			databaseManager.executePrepared("update gigastors set settings=? where url=?",new Object[]{  CROSUtils.encrypt(toJSON().toString(),ros.runningargs.get("serverid"))   ,ip }); // the row is keyed by the address as entered (ip), url is the API url
		} catch (GeneralSecurityException ex) {
			log.warn(ex, ex.fillInStackTrace());
		} catch (UnsupportedEncodingException ex) {
			log.warn(ex, ex.fillInStackTrace());
		}
			
	}
	
	// session cookie per request id
	ConcurrentHashMap<String, String> authCookie= new ConcurrentHashMap<String, String>();
	
	/**
	 * A fresh random request id such as "0.4182..." gives this call its own authCookie entry, so
	 * concurrent calls do not share sessions.
	 */
	public JSONObject getJobs(CUser thisUser)
	{
		return 	getJobs(""+Math.random(), thisUser);
	}

	/**
	 * Returns an empty object if login produced no cookie; otherwise returns the raw /jobs
	 * response (status good or bad) with data.jobs narrowed to this user.
	 */
	public JSONObject getJobs(String requestid, CUser thisUser)
	{
		
		log.debug("getJobs:"+this);
		
		login(requestid);
		
		JSONObject jobs=new JSONObject();
		
		// Presence of the key is the only sign that login worked, because getCookie stores a
		// cookie only when the server reports the session as authenticated.
		if(authCookie.containsKey(requestid))
		{
			jobs=getJobsList(requestid, thisUser );
			log.debug(jobs);
			if (jobs.has("data"))
			{
				JSONObject data=jobs.getJSONObject("data");
				if (data.has("jobs"))
				{
					JSONArray jso=data.getJSONArray("jobs");						
					JSONArray newjso =new JSONArray();
					// keep only the jobs belonging to this user
					for(int i=0; i < jso.length(); i++)
					{						
						JSONObject thisone=jso.getJSONObject(i);
						if (thisone.getString("name").endsWith("_gf_"+thisUser.email))
						{
							newjso.put(thisone);
						}
					}
					// Replaced in place so the rest of the response, including the status key, is
					// returned unchanged.
					data.put("jobs", newjso);
				}
			}
			logout(requestid);
		}
		else
		{
			logout(requestid);
			authCookie.remove(requestid);
		}
		log.debug("jso");
		log.debug(jobs);
		return jobs;
	}

	/**
	 * Sends DELETE /jobs/{jobid}. The credential body is not transmitted because process skips
	 * bodies for DELETE. Returns an empty object when login fails.
	 */
	public JSONObject deleteJob(String requestid, String jobid)
	{
		
		log.warn("deleteJobs:"+this);
		
		login(requestid);
		
		JSONObject jobs=new JSONObject();
		
		if(authCookie.containsKey(requestid))
		{
			jobs=process(requestid,url+"/jobs/"+jobid, "DELETE",  "{\"username\":\""+username+"\",\"password\":\""+password+"\"}", "jobs" );
			
			log.debug(jobs);
			
			logout(requestid);
		}
		else
		{
			logout(requestid);
			authCookie.remove(requestid);
		}
		return jobs;
	}

	/**
	 * instanceid serves both as the session key and as the server-side file path that getTraceFile
	 * downloads. Failures leave the servlet response untouched and only show up through error.
	 */
	public void getTrace(HttpServletResponse response, String instanceid)
	{
		
		log.warn("test:"+this);
		
		login(instanceid);
		
		JSONObject jso=new JSONObject();
		
		if(authCookie.containsKey(instanceid))
		{
			getTraceFile(response, instanceid );
			
			logout(instanceid);
		}
		else
		{
			logout(instanceid);
			authCookie.remove(instanceid);
		}
	}
	
	/**
	 * Success only means login stored a cookie; the instances call's status is not checked. As a
	 * side effect it refreshes the instances field.
	 */
	public boolean test(String requestid)
	{
		log.warn("test:"+this);
		boolean success=false;
		login(requestid);
		if(authCookie.containsKey(requestid))
		{
			getInstances(requestid);
			success=true;
		}
		else
		{
			logout(requestid);
		}
		return success;
	}
	
	/**
	 * Returns true only when the trace POST came back with a 2xx or 3xx code, which is when
	 * process sets status good. When the system disallows extraction it returns false without
	 * contacting the server.
	 */
	public boolean createTrace(String requestid,String filter, String timerange, String filename, String instanceId, CUser thisUser)
	{
		log.debug("createTrace:"+this+" requestid:"+requestid+" filter:"+filter+
						" ros.getAPEX_GIGASTOR_TRACE_ALLOWED():"+ros.getAPEX_GIGASTOR_TRACE_ALLOWED()+
						" ros.getAPEX_ID().length():"+ros.getAPEX_ID().length());
		
		if( ros.gigastorTraceExtractionAllowed())
		{
			boolean success=false;
			login(requestid);
			filename+="_gf_"+thisUser.email;
			
			if(authCookie.containsKey(requestid))
			{
				JSONObject jsin= generateTraceRequest(requestid,filter, timerange, filename,instanceId);			
			
				if (jsin.has("status") && jsin.getString("status").equals("good"))
				{
					success=true;
				}
				else 
					success= false;
			}
			else
			{
				logout(requestid);
			}
			return success;
		}
		else
		{
			log.warn("Trace file requested but disabled by system");
			return false;
		}
	}
	
	/**
	 * filter, instanceId and filename are escaped with JSONObject.quote, but timeRange is spliced
	 * in raw, so the caller must pass an already valid JSON value. The "jobs" action makes process
	 * parse the reply as JSON.
	 */
	private JSONObject generateTraceRequest(String requestid,String filter, String timeRange, String filename, String instanceId)
	{
		return process(requestid,url+"/gs/traces", "POST" 
				,   "{\"saveTo\":\"tempStorage\",\"filter\":"+JSONObject.quote(filter)
				+",\"instanceId\":"+JSONObject.quote(instanceId)+",\"traceFormat\":\"pcap\",\"traceFileName\":"+JSONObject.quote(filename)
				+",\"extractionTimeRange\":"+timeRange
				+",\"username\":\""+username+"\",\"password\":\""+password+"\"}","jobs");
	}

	private void getTraceFile(HttpServletResponse response, String requestid)
	{
		String action="tracefile";
		String method="GET";
		String urlParameters=this.url.replace("/obs/api/v1","")+requestid;
		
		String filename=requestid.replaceAll("\\\\","/");
		
		String[] d=filename.split("/");
		filename=d[ d.length -1];
		
		// A JVM-wide property: connections are not kept alive for reuse, for every HTTP client in
		// the process.
		System.setProperty("http.keepAlive", "false");
		JSONObject res=new JSONObject();
		log.debug("process aurl:"+this.url+" method:"+method+" urlParameters:"+urlParameters+" action:"+action);
		
		HttpsURLConnection conn =null;
		try {
			StringBuilder sb = new StringBuilder();
			URL url = new URL(urlParameters);

			// Create a new SSLContext
			SSLContext sc = SSLContext.getInstance("SSL");

			// Initialise it with the all-trusting manager
			sc.init(null, CROSUtils.trustAllCerts, new SecureRandom());
			
			conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(CROSUtils.allHostsValid);
		
			
			// add request header
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			// Uses the cookie that the preceding login stored under the same id; without it the
			// server sees an anonymous request.
			if (authCookie.containsKey(requestid))
			{
				log.debug("authCookie present");
				conn.setRequestProperty("Cookie"
							, "SessionAnalyzerId="+authCookie.get(requestid));
			} else
			{
				log.debug("authCookie == null ");
			}

			// Only the connect phase is bounded; no read timeout is set, so a stalled transfer
			// blocks this thread.
			conn.setConnectTimeout(5000);
			log.warn("action:"+action);
			log.warn("action:"+action);

			conn.setSSLSocketFactory(sc.getSocketFactory());
			// Reading the status code is what actually sends the request.
			int statusCode = conn.getResponseCode();
			
			log.warn("action:"+action+" statusCode:"+statusCode);
			int bytesRead = -1;
			byte[] buffer = new byte[4096];
			
	        // For any other status, nothing is written to the servlet response and error is left
	        // unchanged.
	        if (statusCode >= 200 && statusCode < 400)
	        {
	  
			DataOutputStream outputStream = new DataOutputStream (response.getOutputStream());
 
                    // obtains response headers
                    String disposition = conn.getHeaderField("Content-Disposition");
                    String contentType = conn.getContentType();
                    // The upstream content type is passed through, and the disposition is rebuilt
                    // from the last path segment rather than copied from the server.
                    response.setContentType(contentType);
                    response.addHeader("Content-Disposition", "inline; filename=\""+filename+"\"");
                    response.setHeader("pragma", "public");
                    
                    log.debug("disposition:"+disposition+" contentType:"+contentType);              
                    // opens input stream from the HTTP connection
                    InputStream inputstream = conn.getInputStream();
					log.warn("action:"+action);
            		
                    String savelocations=requestid;
                    if(requestid.contains("/") )
                    {
                    	String[] s1=requestid.split("/");
                        savelocations=s1[ s1.length-1];
                    } else
                    {
                        String[] s1=requestid.split("\\\\");
                        savelocations=s1[ s1.length-1];
                    }
                    
                    String saveFilePath ="c:/temp" + File.separator  +savelocations;
            		log.warn("Saving:"+saveFilePath);
                      
                    bytesRead = -1;
                  // stream the trace straight to the servlet response
                  while ((bytesRead = inputstream.read(buffer)) != -1) {
                              outputStream.write(buffer, 0, bytesRead);
                      }
                    
                    // Closing the servlet stream completes the response, so no further headers can
                    // be added after this.
                    outputStream.close();
                    inputstream.close();
	        }
		} catch (MalformedURLException ex) {
			log.warn( ex, ex.fillInStackTrace());
			error=ex.toString();
		} catch (KeyManagementException ex) {
			log.warn( ex, ex.fillInStackTrace());
			error=ex.toString();
		} catch (IOException ex) {
			// If the connection got as far as a status line, error is overwritten with code and
			// message, for example "404 Not Found"; otherwise it keeps the exception text.
			error=ex.toString();
			if (conn !=null)
			{
				try {
					log.warn( ""+conn.getResponseCode());
					error=conn.getResponseCode()+"";
				} catch (IOException ex1) {
					log.warn( ex1, ex1.fillInStackTrace());
				}
				try {
					log.warn( conn.getResponseMessage());
					error=error+" "+conn.getResponseMessage();
				} catch (IOException ex1) {
					log.warn( ex1, ex1.fillInStackTrace());
				}
			}
			log.warn( ex, ex.fillInStackTrace());
		} catch (NoSuchAlgorithmException ex) {
			log.warn( ex, ex.fillInStackTrace());
			error=ex.toString();
		}
		// Runs on success and after every caught exception, so the connection is released on both
		// paths.
		if (conn !=null)
		{
			conn.disconnect();
			
		}
	}

	
	/**
	 * GET /jobs; the credential body is not sent, so the session cookie alone authorizes the call.
	 */
	private JSONObject getJobsList(String requestid, CUser thisUser)
	{
			JSONObject jso= process(requestid,url+"/jobs", "GET", "{\"username\":\""+username+"\",\"password\":\""+password+"\"}"  , "jobs");
		log.debug("jso");
		return jso;	
	}

	/**
	 * Updates instances only when the reply contains data.instances, so a failed call keeps the
	 * previous list.
	 */
	private JSONObject getInstances(String requestid)
	{
		JSONObject jso= process(requestid,url+"/instances", "GET", "{\"username\":\""+username+"\",\"password\":\""+password+"\"}"  , "instances");
		log.debug(jso.toString() );
		if (jso.has("data"))
		{
			JSONObject d=jso.getJSONObject("data");
			if (d.has("instances"))
			{
				instances=d.getJSONArray("instances");
			}
		}
		
		return jso;	
	}
	
	/**
	 * Shared by all callers and overwritten by each successful getInstances; starts empty.
	 */
	public JSONArray instances=new JSONArray();
	
	/**
	 * Chunk size for the file copy in process.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	public JSONArray getInstances(){
		return instances;
	}

	
	/**
	 * POST /session; process stores the cookie only when the reply reports the session as
	 * authenticated, so callers check authCookie afterwards.
	 */
	public void login(String requestid)
	{
		process(requestid,url+"/session", "POST", "{\"username\":\""+username+"\",\"password\":\""+password+"\"}", "login");
	}	
	
	/**
	 * The key is removed even when the DELETE fails, so the local session state is always cleared.
	 */
	public void logout(String requestid)
	{
		process(requestid,url+"/session/me", "DELETE", "", "logout");
		
		authCookie.remove(requestid);
	}
	

	
	/**
	 * Success returns the parsed body plus status "good". A non-2xx/3xx reply returns status "bad"
	 * with the server message. A caught exception returns an empty object with no status key and
	 * sets error. A JSONException from a non-JSON body is a runtime exception and propagates to
	 * the caller.
	 */
	public JSONObject process(String requestid, String aurl, String method, String urlParameters, String action)
	{
		System.setProperty("http.keepAlive", "false");
		
			JSONObject res=new JSONObject();
			log.debug("process "+requestid+" aurl:"+aurl+" method:"+method+"  action:"+action);
			
			HttpsURLConnection conn =null;
			try {
				StringBuilder sb = new StringBuilder();
				URL url = new URL(aurl);

				// Create a new SSLContext
				SSLContext sc = SSLContext.getInstance("SSL");

				// Initialise it with the all-trusting manager
				sc.init(null, CROSUtils.trustAllCerts, new SecureRandom());
				
				conn = (HttpsURLConnection) url.openConnection();
				conn.setSSLSocketFactory(sc.getSocketFactory());
				conn.setHostnameVerifier(CROSUtils.allHostsValid);
			
				
				// add request header
				conn.setRequestMethod(method);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
				// Trace downloads are raw bytes, so the JSON Accept and Content-Type headers are
				// left off.
				if (!action.equals("tracefile"))
				{
					conn.setRequestProperty("Accept", "application/json");
					conn.setRequestProperty("Content-Type", "application/json");
				}
				if (authCookie.containsKey(requestid))
				{
					conn.setRequestProperty("Cookie"
								, "SessionAnalyzerId="+authCookie.get(requestid));
				}

				conn.setConnectTimeout(5000);
				
				// Send request body for methods other than GET and DELETE
				if (! (method.equals("GET") || method.equals("DELETE")))
				{
					conn.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(urlParameters);
					wr.flush();
					wr.close();
				}

				// This sends the request; the message is kept for the bad-status branch.
				int statusCode = conn.getResponseCode();
				  String respMessage = conn.getResponseMessage();
				log.debug(" "+requestid+" action:"+action+" statusCode:"+statusCode);
			
		        if (statusCode >= 200 && statusCode < 400)
		        {
		  
            		InputStream inputstream = conn.getInputStream();
					log.debug(" "+requestid+" action:"+action);
					
                    // Copies the body to a file in the working directory named after the last
                    // segment of requestid. Example: "x/y/z.pcap" gives "./" + separator +
                    // "z.pcap".
                    if (action.equals("tracefile"))
                    {
                        String savelocations=requestid;
                        if(requestid.contains("/") )
                        {
                        	String[] s1=requestid.split("/");
                            savelocations=s1[ s1.length-1];
                        } else
                        {
                            String[] s1=requestid.split("\\\\");
                            savelocations=s1[ s1.length-1];
                        }
                    	
                        String saveFilePath ="./" + File.separator  +savelocations; 
                		log.debug(" "+requestid+" Saving:"+saveFilePath);
                		
                    	FileOutputStream outputStream = new FileOutputStream(saveFilePath);
                    	
                        
                        int bytesRead = -1;
                        byte[] buffer = new byte[BUFFER_SIZE];  
                      while ((bytesRead = inputstream.read(buffer)) != -1) {
                                  outputStream.write(buffer, 0, bytesRead);
                          }
                        
                        outputStream.close();
                        inputstream.close();
                        
                    }
                    else
                    {
                		
                    	log.debug(" "+requestid+" action:"+action);
                    	log.debug( "respMessage:"+respMessage);

    					// Decodes with the platform default charset, since no charset is passed.
    					InputStreamReader inputstreamreader=new InputStreamReader(inputstream);
    					BufferedReader bufferedreader=new BufferedReader(inputstreamreader);
    					

    					String string=null;
    					while ( ( string=bufferedreader.readLine()) !=null)
    					{
    						sb.append( string+"\n");	
    					}


    					log.debug(""+requestid+" "+ sb.toString());
    			        // getBoolean throws if data.session lacks "authenticated"; only a true
    			        // value leads to the cookie being captured.
    			        if (action.equals("login"))
    		            {
    		            	res =new JSONObject(sb.toString());

    		                if (res.has("data"))
    		                {
    		                	if (res.getJSONObject("data").has("session"))
    		                	{
    		                		if (res.getJSONObject("data").getJSONObject("session").getBoolean("authenticated"))
    		                		{
    		                			getCookie(requestid,conn.getHeaderFields());
    		                		}
    		                	}
    		            }
    		                
    		            } else if (action.equals("jobs"))
    		            {
    		            	res =new JSONObject(sb.toString());
    		            	log.debug(""+requestid+" "+ res.toString());
    		            } else if (action.equals("tracefile"))
    		            {
    		            	res =new JSONObject(sb.toString());
    		            	log.debug(""+requestid+" "+ res.toString());
    		            } else 
    		            {
    			            res =new JSONObject(sb.toString());
    		            }
    					bufferedreader.close();
    					inputstream.close();
                		
                    }
		        
           			// Added after parsing, so it overrides any top-level status field the server
           			// sent.
           			res.put("status", "good");
		        } else
		        {
            		log.debug("bad request"+statusCode);
            		log.debug( "respMessage:"+respMessage);
		            res.put("status", "bad");
            		res.put("message",respMessage);
		        }
			} catch (MalformedURLException ex) {
				log.warn( ex, ex.fillInStackTrace());
				error=ex.toString();
			} catch (KeyManagementException ex) {
				log.warn( ex, ex.fillInStackTrace());
				error=ex.toString();
			} catch (IOException ex) {
				error=ex.toString();
				if (conn !=null)
				{
					try {
						log.warn( ""+conn.getResponseCode());
						error=conn.getResponseCode()+"";
					} catch (IOException ex1) {
						log.warn(this);
						log.warn( ex1, ex1.fillInStackTrace());
					}
					try {
						log.warn( conn.getResponseMessage());
						error=error+" "+conn.getResponseMessage();
					} catch (IOException ex1) {
						log.warn(this);
						log.warn( ex1, ex1.fillInStackTrace());
					}
				}
				log.warn( ex, ex.fillInStackTrace());
			} catch (NoSuchAlgorithmException ex) {
				log.warn(this);
				log.warn( ex, ex.fillInStackTrace());
				error=ex.toString();
			}
			if (conn !=null)
			{
				conn.disconnect();
				
			}
			return res;
		
	}
	
	/**
	 * Holds the last failure from any request on this instance. It is never cleared here, so it
	 * can describe an old failure after later successes.
	 */
	public String error="";
	
		
	
	public String getError(){		
		return error;
	}
	
	
	// stores the SessionAnalyzerId cookie from the Set-Cookie headers under the request id
	private void getCookie(String requestid,Map<String, List<String>> cookies)
	{		
		// The header map can contain a null key for the status line, which is skipped; header
		// names are compared case-insensitively. Each Set-Cookie value is split on commas because
		// several cookies can share one value, and attributes after ';' are dropped. Example:
		// "SessionAnalyzerId=abc; Path=/" stores "abc".
		Iterator<Map.Entry<String, List<String>>> it = cookies.entrySet().iterator();
	     while (it.hasNext()) {
	        Map.Entry<String, List<String>> entry =  it.next();
	        	if ((entry.getKey()) !=null)
	        	{
	        	if (entry.getKey().toLowerCase().equals("set-cookie"))
	        	{
		    		for (int i=0; i < entry.getValue().size(); i++)
			    	{
		    			log.debug("\t"+ entry.getKey()+" "+i);
		    			StringTokenizer st= new StringTokenizer(entry.getValue().get(i), ",");
		    			while (st.hasMoreTokens())
		    			{
		    				String s= st.nextToken();
		    				int semicolon=s.indexOf(";");
		    				String tCookie= semicolon == -1 ? s : s.substring(0, semicolon);
		    				int j=tCookie.indexOf("=");
		    				if (j != -1)
		    				{
		    					log.debug("\t tCookie:"+ tCookie.substring(0,j)+":");
		    					if (tCookie.substring(0,j).equals("SessionAnalyzerId"))
		    					{
		    						log.debug("\t authCookie:"+i +" found");
		    						
		    						authCookie.put(requestid, tCookie.substring(j+1).trim()) ;
		    						
		    						log.debug("\t authCookie:"+i +" stored");
	
		    					}
		    				}
		    				
		    			}
			    	}
	        	}
	        	} 
	    }
	}	




	/**
	 * Debug aid: logs every non-null header value and each of its comma-separated pieces, without
	 * storing anything.
	 */
	private void showCookies(Map<String, List<String>> cookies)
	{
	Iterator<Map.Entry<String, List<String>>> it = cookies.entrySet().iterator();

     while (it.hasNext()) {
        Map.Entry<String, List<String>> entry =  it.next();
        	if ((entry.getKey()) !=null)
        	{
	    		for (int i=0; i < entry.getValue().size(); i++)
		    	{
	    			log.debug("\t"+ entry.getKey()+" "+i+" "+ entry.getValue().get(i));
	    			StringTokenizer st= new StringTokenizer(entry.getValue().get(i), ",");
	    			while (st.hasMoreTokens())
	    			{
	    				String s= st.nextToken();
	    				log.debug("\t tCookie:"+ s);
	    				
	    			}
		    	}
        	} 
    }
}


}
