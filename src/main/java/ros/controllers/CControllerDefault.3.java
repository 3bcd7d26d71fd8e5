package ros.controllers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import ros.CPCAPRunner;
import ros.CROSUtils;
import ros.CUser;
import ros.profiler.CProfileBase;

public class CControllerDefault extends CControllerBase 
{
	private static Logger log = Logger.getLogger( "CControllerDefault" );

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
						if(s.length>1)
						{
							name=nameToSave+"."+s[s.length-1];
						}
						
						{
							File storeFile=new File(ros.runningargs.get("resourceLocation") + File.separator + 
									"webapps" + File.separator +
									"static" + File.separator +
									"ipviewer" + File.separator +
									"images" + File.separator +
									name);
							
							log.warn("uploadIPViewerIcon: fieldName:"+fieldName+" name:"+name+" nameToSave:"+nameToSave+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);
							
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
	
	private void removeLocalPcap(CUser thisUser, Hashtable params)
	{
		File storeFile=new File(ros.runningargs.get("resourceLocation") + 
				File.separator + 
				"prepos" + File.separator +
				"localpcaps" + File.separator +
				new File(CROSUtils.getParamValue(params,"filename","")).getName());
		storeFile.delete();
	}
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
		ros.pcapRunners.add(p);
		Thread t=new Thread(p);
		t.setName("CPCAPRunner:"+p.id);
		t.start();
	}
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
		

	private CProfileBase addProfiler(String name, String description, String type, String value, CUser thisUser)
	{
		Hashtable h=new Hashtable();
		h.put("profileObjectName",name);
		h.put("profileObjectDescr",description);

		h.put(type,value);
		log.debug("Adding "+type+" "+value+" to "+name);
		return ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);
	}
	
	private void processWizards(String action, Hashtable params, CUser thisUser)
	{
		switch(action)
		{
		case "wizardProfilerHost":
			if(thisUser.hasRole("Settings, Profiling"))
			{
				if(CROSUtils.hashtableHasKeys(params,new String[]{"profilerName","profilerDescription","clientEntries","appidAllowed"}))
				{
					long time=System.currentTimeMillis();
					String name=CROSUtils.getParamValue(params,"profilerName","profiler");
					String description=CROSUtils.getParamValue(params,"profilerDescription","");
					name=name+"_"+time;
					String[] appidAllowed=(String[]) params.get("appidAllowed");
					String[] clientEntries=(String[]) params.get("clientEntries");
					
					HashSet<CProfileBase> profilerclientEntries=new HashSet<CProfileBase>();
					
					Hashtable profilersettings=new Hashtable();
					profilersettings.put("profilername",name);
					profilersettings.put("profilerdescription",description);
					profilersettings.put("alertExit",1);
					
					CProfileBase ap=addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString(appidAllowed),thisUser);
					log.debug("wizard add appid entries for profilerappidAllowed, added "+appidAllowed.length+" CProfile:"+ap.id);
					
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

					h=new Hashtable();
					h.put("profileObjectName",name+" allowed clients");
					h.put("profileObjectDescr",description);
					h.put("profileObjectSubObjectOR",Clients);

					CProfileBase tpclients=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);
					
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

					h=new Hashtable();
					h.put("profileObjectName",name+" entry");
					h.put("profileObjectDescr",description);
					h.put("profileObjectSubObjectAND",new String[]{""+tpclients.id,""+tpappid.id});

					CProfileBase p=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);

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
		default:
			log.warn("Unknown wizard action: "+action+" "+thisUser);
			break;
		}
	}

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
