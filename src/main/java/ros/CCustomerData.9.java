package ros;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

public class CCustomerData {
	public int customerid;
	private static final Logger log = Logger.getLogger("CCustomerData");

	public CEventRunnerManager eventRunnerManager;
	
	public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;	
	public Vector<CDefinedServers> definedServers;	
	public Hashtable<Integer,CProfileBase> flowObjects;

	private void loadDefinedApplication(){  //needs flowObjects to be filled first
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,flowobject,name,descr from definedapplications where customerid=? order by rank desc,id asc", new Object[]{customerid});
		for (int i=0; i<v.size(); i++){
			
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			int flowObjectID=((Number)o[2]).intValue();
			String name=(String)o[3];
			String descr=(String)o[4];
			if (flowObjects.containsKey(flowObjectID)){
			CDefinedApplication da=new CDefinedApplication(this,id,rank,flowObjects.get(flowObjectID),name,descr);
			definedApplications.add(da);
			}
		}
	}
	
	private void loadDefinedServers(){
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,ips,ports,protocol from definedservers  order by rank asc,id desc", null);
		for (int i=0; i<v.size(); i++){
			
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			String name=(String)o[2];
			String descr=(String)o[3];
			String ips=(String)o[4];
			String ports=(String)o[5];
			String protocol=(String)o[6];
			CDefinedServers da=new CDefinedServers(this,id,rank,name,descr,ips,ports,protocol);
			definedServers.add(da);
		}
	}
	
	public void removeDefinedServer(CUser thisUser, Hashtable params) {		
		if (thisUser.hasRole("Settings, Profiling")){
			if (params.containsKey("definedServerID")){				
				int id=CROSUtils.getParamValueInt(params,"definedServerID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				CDefinedServers entry=getDefinedServerintString(id);
				if (entry!=null){
					 definedServers.remove(entry);	
					ros.databaseManager.executePrepared("delete from definedservers where  id=?",new Object[] { entry.id });						
				}
			} else log.warn("No server id defined to remove");
		}		
	}
	
	public void addDefinedServer(CUser thisUser, Hashtable params) {
		if (thisUser.hasRole("Settings, Profiling")){			
			boolean isnew=true;
			int rank=CROSUtils.getParamValueInt(params,"definedApplicationRank",-1);
			int id;
			if (params.containsKey("definedServerID")){				
				id=CROSUtils.getParamValueInt(params,"definedServerID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				isnew=false;
			}else 
				id=ros.databaseManager.getNewUniqueID();
			
			
			String name=CROSUtils.getParamValue(params,"definedServerName",""+id);
			String description= CROSUtils.getParamValue(params,"definedServerDescr","");
			CDefinedServers p;			
			if (isnew){
				p=new CDefinedServers(this,id,definedServers.size()+1,name,description,
						CROSUtils.getParamValue(params,"definedServerIPs",""),
						CROSUtils.getParamValue(params,"definedServerPorts",""),						
						CROSUtils.getParamValue(params,"definedServerProtocol",""));
				definedServers.add(p);
			}else{
				p=getDefinedServerintString(id);
				p.name=name;
				p.description=description;
				p.ips=CROSUtils.getParamValue(params,"definedServerIPs","");
				p.ports=CROSUtils.getParamValue(params,"definedServerPorts","");				
				p.protocol=CROSUtils.getParamValue(params,"definedServerProtocol","");				
				p.update();
			}
			p.save(ros.databaseManager);			
		}		
	}
	
	public CDefinedServers getDefinedServerintString(int thisid) {		
		for (CDefinedServers p:definedServers) {
			if (p.id==thisid) 
				return p;			
		}
		return null;
	}
	
	
	public void addDefinedApplication(CUser thisUser, Hashtable params) {
		if (thisUser.hasRole("Settings, Profiling")){
			
			boolean isnew=true;
			int rank=CROSUtils.getParamValueInt(params,"definedApplicationRank",-1);
			int id;
			if (params.containsKey("definedApplicationID")){				
				id=CROSUtils.getParamValueInt(params,"definedApplicationID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				isnew=false;
			}else 
				id=ros.databaseManager.getNewUniqueID();
			
			
			String name=CROSUtils.getParamValue(params,"definedApplicationName",""+id);
			String description= CROSUtils.getParamValue(params,"definedApplicationDescr","");
			CProfileBase flowObject=flowObjects.get(CROSUtils.getParamValueInt(params,"definedApplicationFlowObject",-1));
			CDefinedApplication p;
			
			if (isnew){
				p=new CDefinedApplication(this,id,rank,flowObject,name,description);
				definedApplications.add(p);
			}else{
				p=getDefinedApplicationintString(id);
				p.name=name;
				p.description=description;
				p.profile=flowObject;
				
			}
			p.save(ros.databaseManager);
			
		}		
	}
	
	
	public CDefinedApplication getDefinedApplicationintString(int thisid) {		
		for (CDefinedApplication p:definedApplications) {
			if (p.id==thisid) 
				return p;			
		}
		return null;

	}
	
	
	public void removeDefinedApplication(CUser thisUser, Hashtable params) {		
		if (thisUser.hasRole("Settings, Profiling")){
			if (CROSUtils.getParamValueInt(params,"definedApplicationID",-1) != -1){			
				CDefinedApplication entry=getDefinedApplicationintString(CROSUtils.getParamValueInt(params,"definedApplicationID",-1));
				if (entry!=null){
					flowObjects.remove(CROSUtils.getParamValueInt(params,"flowObjectID",-1));
					 definedApplications.remove(entry);	
					ros.databaseManager.executePrepared("delete from definedapplications where customerid=? and id=?",new Object[] { customerid,entry.id });						
				}
			} 
		}
	}
	
	
	public static ROS ros;
	void addEventforProfiler(CProfiler aThis,int eventTypes, CFlowRecord flowRecord, String profilename){
	switch (eventTypes){	
	case -20: // profiler exception
			JSONObject fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
			fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.srcadd));
			fd.put("Profile", profilename);
			fd.put("eventname", "Profiler Exception");
			fd.put("Application",getApplicationName(flowRecord.appid));
			addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Profile Exception"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")  +"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
			customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+"\tProfiler Exception "+aThis.name+"("+aThis.id+")"+"\t"+1+"\t","\tProfiler\t"+profilename+"\t"+100+"\t"+100+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
					);
			
			break;	
	}
	}
	

	public void addDNSToEventAndSubmit(long now, Integer triggertype, JSONObject fd ,String savedTableName, String createStatement, boolean unlimited, long maxAge,String prefd, String postfd) {
		try {log.warn("now = "+now+" triggertype = "+triggertype+" fd= "+fd.toString());
			if (CEventRunnerManager.hasTrigger[triggertype])eventRunnerManager.addTrigger(now,triggertype,fd);
			if (ros.syslogSender.syslogEnabled && null != triggertype)
			switch (triggertype) {
			case 10: 	if (ros.syslogSender.syslogEnabledBlackListSrc) 				ros.syslogSender.send(fd.toString());		break;
			case 11: 	if (ros.syslogSender.syslogEnabledBlackListDst) 				ros.syslogSender.send(fd.toString());		break;
			case 12:			if (ros.syslogSender.syslogEnabledProfile)			 			ros.syslogSender.send(fd.toString());		break;
			case 14:	if (ros.syslogSender.syslogEnabledSynSrcNetworkSweep) 			ros.syslogSender.send(fd.toString());		break;
			case 15:		if (ros.syslogSender.syslogEnabledSynSrcPort) 					ros.syslogSender.send(fd.toString());		break;	
			case 16:if (ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep)	ros.syslogSender.send(fd.toString());		break;
			case 17:if (ros.syslogSender.syslogEnabledSynDstUnreachableServer)	ros.syslogSender.send(fd.toString());		break;
			case 18:	if (ros.syslogSender.syslogEnabledSynDstPortSweep)				ros.syslogSender.send(fd.toString());		break;
			case 19:if (ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep)	ros.syslogSender.send(fd.toString());	break;
			case 24:if (ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows)	ros.syslogSender.send(fd.toString());	break;															  
			case 25:if (ros.syslogSender.syslogEnabledDeviceStopsSendingFlows)			ros.syslogSender.send(fd.toString());	break;										
			case 35					:if (ros.syslogSender.syslogEnabledInterfaceUsageTriggered)	ros.syslogSender.send(fd.toString());				break;		
			case 36					:if (ros.syslogSender.syslogEnabledInterfaceUsageCleared)	ros.syslogSender.send(fd.toString());							break;		
			
			default:break;
			}
			
			if (ROS.customerData.mailEnabled){
			switch (triggertype) {
			case 10: 	if (ros.syslogSender.mailEnabledBlackListSrc) 				ros.syslogSender.sendMail(fd);		break;
			case 11: 	if (ros.syslogSender.mailEnabledBlackListDst) 				ros.syslogSender.sendMail(fd);		break;
			case 12:			if (ros.syslogSender.mailEnabledProfile)			 		ros.syslogSender.sendMail(fd);		break; 
			case 14:	if (ros.syslogSender.mailEnabledSynSrcNetworkSweep) 		ros.syslogSender.sendMail(fd);		break;
			case 15:		if (ros.syslogSender.mailEnabledSynSrcPort) 				ros.syslogSender.sendMail(fd);		break;
			case 16:if (ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep)ros.syslogSender.sendMail(fd);	break;
			case 17:if (ros.syslogSender.mailEnabledSynDstUnreachableServer)ros.syslogSender.sendMail(fd);	break;
			case 18:	if (ros.syslogSender.mailEnabledSynDstPortSweep)			ros.syslogSender.sendMail(fd);		break;
			case 19:if (ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep)	ros.syslogSender.sendMail(fd);	break;
			case 24:if (ros.syslogSender.mailEnabledDeviceRestartsSendingFlows)	ros.syslogSender.sendMail(fd);	break;
			case 25:	if (ros.syslogSender.mailEnabledDeviceStopsSendingFlows)	ros.syslogSender.sendMail(fd);	break;
			case 35:if (ros.syslogSender.mailEnabledInterfaceUsageTriggered)  ros.syslogSender.sendMail(fd);break;
			case 36:if (ros.syslogSender.mailEnabledInterfaceUsageCleared	  )	ros.syslogSender.sendMail(fd);	break;
			default:break;
			}
			}
						
			if (!ros.databaseManager.getSavedTable(savedTableName,createStatement, unlimited,maxAge).myvector.addLimited((prefd+fd.toString()+postfd).getBytes())) ROS.customerData.systemAlert("Dropping rows on table "+savedTableName);
			
		}catch (Exception e) {
			
				log.warn(e,e.fillInStackTrace());
				
		}
		}
	
	
	
	void addEventSyslog (int type,CSyslogMatcherUser matcher){
		if (CEventRunnerManager.hasTrigger[type]){
			long now=System.currentTimeMillis();
			JSONObject data=new JSONObject();
			JSONArray jas=new JSONArray();
			for (int i=0;i<=matcher.m.groupCount();i++){
				jas.put(new JSONObject().put("field_"+i,matcher.m.group(i)));
			}
			data.put("fields", jas);
			eventRunnerManager.addTrigger(now,type,data.put("time",now).put("timeH", CROSUtils.getDateLong(now)));

		}
	}
	
	
	
	void addEvent(int eventTypes, CFlowRecord flowRecord){
		try {
		switch (eventTypes){

		case -12: // black list destination hit
				CBlacklistSubscription blacklist=ros.getBlacklistName(flowRecord.dstadd);
				blacklist.hits++;
				JSONObject fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
				fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.dstadd));
				fd.put("Black List Type","Destination");
				fd.put("Black List",blacklist.url);
				fd.put("Severity",blacklist.severity);fd.put("Confidence",blacklist.confidence);fd.put("Category",blacklist.display);
				fd.put("eventname", "Black List Dst");
				fd.put("Application",getApplicationName(flowRecord.appid));
				
				addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Black List Dst"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
				customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\tBlack List Dst Hit("+blacklist.display+") "+CROSUtils.inet_btoa(flowRecord.srcadd)+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\t"+1+"\t","\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
						);
				
				break;
		case -11: // black list source hit
			 blacklist=ros.getBlacklistName(flowRecord.srcadd);
			 blacklist.hits++;
			 fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
			 fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.srcadd));
			 fd.put("Black List",blacklist.url);
			 fd.put("Severity",blacklist.severity);fd.put("Confidence",blacklist.confidence);fd.put("Category",blacklist.display);
			 fd.put("Black List Type","Source");
			 fd.put("Application",getApplicationName(flowRecord.appid));
			 fd.put("eventname", "Black List Src");
			 
			addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Black List Src"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
			customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+"\tBlack List Src Hit("+blacklist.display+") "+CROSUtils.inet_btoa(flowRecord.srcadd)+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\t"+1+"\t","\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
					);
			
			break;

			 
		}
		}catch (Exception e){
			log.warn(e+"\n"+eventTypes+"\n"+flowRecord.toJSON(),e.fillInStackTrace());
		}
		
	}
	
	public void addProfiler(Hashtable params) {
		int id=CROSUtils.getParamValueInt(params,"profilerid",1);
		String name=CROSUtils.getParamValue(params,"profilername","").trim();
		String description= CROSUtils.getParamValue(params,"profilerdescription","").trim();
		String[] entries= (String[])params.get("profilerentry");
		String[] allowed= (String[])params.get("profilerallowed");
		int alertEntry = CROSUtils.getParamValueInt(params,"alertEntry",0);
		int alertExit  = CROSUtils.getParamValueInt(params,"alertExit",0);
		if (id==1) {
			CProfiler p=new CProfiler(this,ros.databaseManager.getNewUniqueID(),9999,name,description,alertEntry==1,alertExit==1);
			p.updateEntry(CROSUtils.toIntArray(entries));
			p.updateAllowed(CROSUtils.toIntArray(allowed));
			p.save();
			profilers.add(p);
			
		}else {
			CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
			if ((null!=p) ) {
				p.update(name, description,alertEntry==1,alertExit==1);
				p.updateEntry(CROSUtils.toIntArray(entries));
				p.updateAllowed(CROSUtils.toIntArray(allowed));
			    p.save();
				
			}
			
		}
	}
	
	private void loadProfilers() {
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,alertentry,alertexit from profilers where customerid=? order by rank asc,id desc", new Object[]{customerid});
		for (int i=0; i<v.size(); i++){
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			String name=((String)o[2]).trim();
			String description=((String)o[3]).trim();
			boolean alertonentry=(Boolean)o[4];
			boolean alertonexit=(Boolean)o[5];
			CProfiler p=new CProfiler(this,id,rank,name,description,alertonentry,alertonexit);
			p.loadEntryAndAllowed();
			profilers.add(p);
		}
	}
	
	public void clearExceptions(Hashtable params) {
		CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
		if ((null!=p) ) {
			p.clearExceptions();
			p.clients.clear();
			p.hits=0;
			}
	}
	

	
	}
