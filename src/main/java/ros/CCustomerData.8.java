package ros;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import ros.profiler.CProfileBase;
import ros.profiler.CProfileMatcherAdd;
import ros.profiler.CProfileMatcherAddDst;
import ros.profiler.CProfileMatcherAddSrc;
import ros.profiler.CProfileMatcherAnd;
import ros.profiler.CProfileMatcherAppID;
import ros.profiler.CProfileMatcherDevice;
import ros.profiler.CProfileMatcherMAC;
import ros.profiler.CProfileMatcherMACDst;
import ros.profiler.CProfileMatcherMACSrc;
import ros.profiler.CProfileMatcherPort;
import ros.profiler.CProfileMatcherPortDst;
import ros.profiler.CProfileMatcherPortSrc;
import ros.profiler.CProfileMatcherProtocol;
import ros.profiler.CProfileMatcherSubObjectAND;
import ros.profiler.CProfileMatcherSubObjectOR;
import ros.profiler.CProfileMatcherTG;
import ros.profiler.CProfileMatcherTGDst;
import ros.profiler.CProfileMatcherTGSrc;
import ros.profiler.CProfileMatcherTOS;

public class CCustomerData  {		
    public int customerid;	

    /**
     * This field is shared by every customer and must be set before any method that touches the
     * database runs.
     */
    public static ROS ros = null;
	private static final Logger log = Logger.getLogger( "CCustomerData" );

	public Vector<CProfiler> profilers;
    	
    public Hashtable<Integer,CProfileBase> flowObjects; 

	public Vector<CProfiler> getProfilers()
    {
        return profilers;
    }
    
    /**
     * Returns the first profiler whose id matches, or null if there is none.
     */
    public CProfiler getProfiler(int pid)
    {
    	for(CProfiler p: profilers) {
    		if(p.id==pid)
    			return p;
    	}

        return null;
    }
    public Hashtable<Integer,CProfileBase> getFlowObjects()
    {
        return flowObjects;
    }

    /**
     * Counts only type 900 entries. An empty table gives 0.
     */
    public int getFlowObjectsAndCount()
    {
        int count = 0;
        for(Enumeration<CProfileBase> e=flowObjects.elements(); e.hasMoreElements();) {
        	CProfileBase m = e.nextElement();
        	// 900 is the AND object type
        	if(m.type==900)
        		count++;
        }

        return count;
    }
	/**
	 * Creates or edits an AND object and its child matchers from request parameters. Returns null
	 * if the user lacks the role or flowObjectID is not a valid int. Otherwise it returns the
	 * saved parent.
	 */
	public CProfileBase addProfileObject(CUser thisUser, Hashtable params)
	{
		if(thisUser.hasRole("Settings, Profiling")==false)
			return null;
		
		boolean isnew = true;
		int id;

		// If flowObjectID is present, this is an edit, and that id must refer to an AND object
		// already in the table, because the entry is cast to CProfileMatcherAnd.
		if (params.containsKey("flowObjectID")) {
			id = CROSUtils.getParamValueInt(params, "flowObjectID", -1);
			if (id == -1) {
				log.warn("no valid id");
				return null;
			}
			isnew = false;
		} else {
			id = ros.databaseManager.getNewUniqueID();
		}

		// If no name is given, the id is used as the name: id 42 gives the name "42".
		String name = CROSUtils.getParamValue(params, "profileObjectName", "" + id);
		String description = CROSUtils.getParamValue(params, "profileObjectDescr", "");
		CProfileMatcherAnd p;
		
			if (isnew) {
				p = new CProfileMatcherAnd( flowObjects, this, id, name, description,"", false);
			} else {
				p = (CProfileMatcherAnd) flowObjects.get(id);
				p.name = name;
				p.description = description;
			}
			// negate is true only when the value is exactly "true". A missing value or any other
			// text gives false.
			p.negate=CROSUtils.getParamValues(params, "profileObjectNegate", "").equals("true");
			
			CProfileBase toAdd=null;
			for(String s:new String[]{"profileObjectDevice",
					"profileObjectProtocol",
					"profileObjectMACSrc",
					"profileObjectMACDst",
					"profileObjectMAC",
					"profileObjectAdd",
					"profileObjectAddSrc",
					"profileObjectAddDst",
					"profileObjectPort",
					"profileObjectPortSrc",
					"profileObjectPortDst",
					"profileObjectAppID",
					"profileObjectTG",
					"profileObjectTGSrc",
					"profileObjectTGDst",
					"profileObjectSubObjectAND",
					"profileObjectSubObjectOR",
					"profileObjectTOS"})
			{			
				toAdd = null;
				log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
				// A key that is present but empty is handled like a missing key: that field is
				// removed from the parent.
				if (params.containsKey(s) && CROSUtils.getParamValue(params, s, "").length()>0)
				{
					// An existing child of the same type is reused, so an edit changes its value
					// in place under its own id.
					toAdd = p.getExisting( CProfileBase.InputIDToType.get(s));
					log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
					if (toAdd == null) {
						log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
						if(s.equals("profileObjectAdd"))
						{
							// A new child gets a fresh id but takes the parent's name and
							// description.
							toAdd = new CProfileMatcherAdd( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAddSrc"))
						{
							toAdd = new CProfileMatcherAddSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAddDst"))
						{
							toAdd = new CProfileMatcherAddDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectPort"))
						{
							toAdd = new CProfileMatcherPort( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectDevice"))
						{
							toAdd = new CProfileMatcherDevice( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectProtocol"))
						{
							toAdd = new CProfileMatcherProtocol( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTOS"))
						{
							toAdd = new CProfileMatcherTOS( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMACSrc"))
						{
							toAdd = new CProfileMatcherMACSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMACDst"))
						{
							toAdd = new CProfileMatcherMACDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMAC"))
						{
							toAdd = new CProfileMatcherMAC( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectPortSrc"))
						{
							toAdd = new CProfileMatcherPortSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}			
						else if(s.equals("profileObjectPortDst"))
						{
							toAdd = new CProfileMatcherPortDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAppID"))
						{
							// AppID and the three TG kinds read the parameter with getParamValues;
							// the other kinds use getParamValue.
							toAdd = new CProfileMatcherAppID( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}		
						else if(s.equals("profileObjectTG"))
						{
							toAdd = new CProfileMatcherTG( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTGSrc"))
						{
							toAdd = new CProfileMatcherTGSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTGDst"))
						{
							toAdd = new CProfileMatcherTGDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectSubObjectOR"))
						{
							StringBuilder sb=new StringBuilder();
							// The parameter must be a String array. Its items are joined with
							// commas, so ["5","7"] becomes "5,7".
							String []d=(String [])params.get(s);
							for(String a:d) {
								if(sb.length()==0)
									sb.append(a);
								else sb.append(","+a);
							}							
							toAdd = new CProfileMatcherSubObjectOR( flowObjects,this, ros.databaseManager.getNewUniqueID(), name,
									description, sb.toString(),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectSubObjectAND"))
						{
							StringBuilder sb=new StringBuilder();
							String []d=(String [])params.get(s);
							for(String a:d) {
								if(sb.length()==0)
									sb.append(a);
								else sb.append(","+a);
							}							
							toAdd = new CProfileMatcherSubObjectAND( flowObjects,this, ros.databaseManager.getNewUniqueID(), name,
									description, sb.toString(),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						if (toAdd == null) {
							log.debug("toAdd == null"+p);
							p.removeField(CProfileBase.InputIDToType.get(s));							
						} else {
							log.debug("toAdd!=null "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
					} else {
						if(s.equals("profileObjectSubObjectOR"))
						{
							StringBuilder sb=new StringBuilder();
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							// The new value is stored first, and then populate re-resolves it
							// against the live table.
							toAdd.value=CROSUtils.getParamValues(params, s,"");
							((CProfileMatcherSubObjectOR)toAdd).populate(flowObjects);
						}
						else if(s.equals("profileObjectSubObjectAND"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.value=CROSUtils.getParamValues(params, s,"");
							((CProfileMatcherSubObjectAND)toAdd).populate(flowObjects);
						}
						else if(s.equals("profileObjectAppID"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}
						else if(s.equals("profileObjectNegate"))
						{
							// nothing to update
						}
						else if(s.equals("profileObjectTG"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}	
						else if(s.equals("profileObjectTGSrc"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}	
						else if(s.equals("profileObjectTGDst"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}							
						else
						{							
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValue(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValue(params, s, ""));
						}
					}
				}				
				else {
					
					
					log.debug(" p.removeField "+p+" "+s+" "+CProfileBase.InputIDToType.get(s));
					p.removeField(CProfileBase.InputIDToType.get(s));
					
					
				}
				if(toAdd!=null)
				{
					log.debug("toAdd != null "+p+" "+toAdd);
					// Each child is inserted or updated before the parent row is written.
					p.add(addFlowObject(flowObjects, toAdd,false));

				}else{
					
					log.debug("toAdd == null "+p+" "+toAdd);
				}
			}						
			
		log.debug("addFlowObject:"+p);
		// Runs before the parent is saved, so the row written below carries whatever value this
		// sets.
		p.updateValue();
		
		return addFlowObject(flowObjects, p);
	}
	private CProfileBase addFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,CProfileBase thisone)
	{
		return addFlowObject(flowObjectsNew,thisone,false);
	}
	/**
	 * A new id is put in the table and inserted unless loading is true. A known id replaces the
	 * entry and always issues an update, even while loading. Rows are scoped by customerid.
	 */
	private CProfileBase addFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,CProfileBase thisone,boolean loading)
	{
		log.debug("addFlowObject:"+thisone);
		if(!flowObjectsNew.containsKey(thisone.id))
		{
			log.debug("addFlowObject:"+thisone);
			flowObjectsNew.put(thisone.id, thisone);

			if(!loading)
			{
					log.debug("addFlowObject:"+thisone);

					ros.databaseManager.executePrepared(
							"insert into flowobjects (customerid,id,name,descr,type,value,negate) values (?,?,?,?,?,?,?)",
							new Object[]{customerid, thisone.id,thisone.name,thisone.description,thisone.type,thisone.value,thisone.negate});
			}
		}
		else
		{
			log.debug("addFlowObject:"+thisone);
			flowObjectsNew.put(thisone.id, thisone);
			ros.databaseManager.executePrepared(
					"update flowobjects set name=?,descr=?,type=?,value=?,negate=? where customerid=? and id=?",
					new Object[]{thisone.name,thisone.description,thisone.type,thisone.value,thisone.negate,customerid, thisone.id});
			
		}

		return thisone;
	}

	private void addSpecificFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,int type, int id,String name,String descr,String value,boolean negate,boolean loading)
	{
		// Maps the stored type column to a matcher class. A row with any other code is skipped
		// without a log entry. The codes must agree with the type each class stores, because that
		// field is what addFlowObject writes to the type column.
		switch(type){
			case 1:
				addFlowObject(flowObjectsNew,new CProfileMatcherAddSrc( id,name, descr, value,negate),loading);
				break;
			case 2:
				addFlowObject(flowObjectsNew,new CProfileMatcherAddDst( id,name, descr, value,negate),loading);
				break;
			case 3:
				addFlowObject(flowObjectsNew,new CProfileMatcherAdd( id,name, descr, value,negate),loading);
				break;
			case 4:
				addFlowObject(flowObjectsNew,new CProfileMatcherPortSrc( id,name, descr, value,negate),loading);
				break;
			case 5:
				addFlowObject(flowObjectsNew,new CProfileMatcherPortDst( id,name, descr, value,negate),loading);
				break;
			case 6:
				addFlowObject(flowObjectsNew,new CProfileMatcherPort( id,name, descr, value,negate),loading);
				break;
			case 7:
				addFlowObject(flowObjectsNew,new CProfileMatcherProtocol( id,name, descr, value,negate),loading);
				break;
			case 8:
				addFlowObject(flowObjectsNew,new CProfileMatcherMACSrc( id,name, descr, value,negate),loading);
				break;
			case 9:
				addFlowObject(flowObjectsNew,new CProfileMatcherMACDst( id,name, descr, value,negate),loading);
				break;
			case 10:
				addFlowObject(flowObjectsNew,new CProfileMatcherMAC( id,name, descr, value,negate),loading);
				break;
			case 11:
				addFlowObject(flowObjectsNew,new CProfileMatcherDevice( id,name, descr, value,negate),loading);
				break;
			case 12:
				addFlowObject(flowObjectsNew,new CProfileMatcherTOS( id,name, descr, value,negate),loading);
				break;
			case 801:
				addFlowObject(flowObjectsNew,new CProfileMatcherAppID( id,name, descr, value,negate),loading);
				break;
			case 810:
				addFlowObject(flowObjectsNew,new CProfileMatcherTGSrc( id,name, descr, value,negate),loading);
				break;
			case 811:
				addFlowObject(flowObjectsNew,new CProfileMatcherTGDst( id,name, descr, value,negate),loading);
				break;
			case 812:
				addFlowObject(flowObjectsNew,new CProfileMatcherTG( id,name, descr, value,negate),loading);
				break;



			case 898:
				// Composite objects get flowObjectsNew, the same table compileRules later installs
				// as flowObjects, so their references resolve against the live table.
				addFlowObject(flowObjectsNew,new CProfileMatcherSubObjectAND(flowObjectsNew,this,id,name, descr, value,negate),loading);
				break;
			case 899:
				addFlowObject(flowObjectsNew,new CProfileMatcherSubObjectOR(flowObjectsNew,this,id,name, descr, value,negate),loading);
				break;
			case 900:
				CProfileBase p;


				p = new CProfileMatcherAnd( 
					flowObjectsNew, 
					this,
					id,            //id
					name,       //name
					descr, //descr
					value,
					negate);
				addFlowObject(flowObjectsNew,p,loading);
				break;
		}
	}

	private void loadFlowObjects()
	{	
		// Objects are built into a fresh table, so the live flowObjects stays in place until
		// compileRules decides to install this one.
		Hashtable<Integer,CProfileBase> flowObjectsNew = new Hashtable<Integer,CProfileBase>();
		// Reads only this customer's rows, in ascending id order.
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,name,descr,type,value,negate from flowobjects where customerid=? order by id asc",new Object[]{customerid});
		for(int i=0;i<v.size();i++)
		{
			Object[]o = (Object[]) v.elementAt(i);
			int id = ((Number)o[0]).intValue();
			String name = (String)o[1];
			String descr=(String)o[2];
			int type = ((Number)o[3]).intValue();
			String value =(String)o[4];
			boolean negate=(Boolean)o[5];
			
			log.debug("loadFlowObjects id:"+id+" key:"+name+" value"+value);
			// loading is true, so rows just read are put in the table without being inserted
			// again.
			addSpecificFlowObject(flowObjectsNew,type,id,name,descr,value,negate,true);
		}
		
		compileRules(flowObjectsNew);
	}
	/**
	 * Deletes one flow object, its children and its row. It needs the same role as adding.
	 */
	public void removeProfileObject(CUser thisUser, Hashtable params)
	{
		if(thisUser.hasRole("Settings, Profiling")==false)
			return ;
      
		int tbprofileid=-1;
		if (CROSUtils.getParamValueInt(params, "flowObjectID", -1)<tbprofileid){
			tbprofileid=CROSUtils.getParamValueInt(params, "flowObjectID", -1);
		}else{
			return;
		}
		if(!flowObjects.containsKey(tbprofileid))
			return;

		CProfileBase entry = flowObjects.get(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
		if(entry!=null){
			flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			
			// Children are removed through the database manager before this object's own row is
			// deleted.
			entry.removeChildren( ros.databaseManager);
			
			ros.databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?",new Object[]{customerid, CROSUtils.getParamValueInt(params, "flowObjectID", -1)});
			flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
		}
	}
	/**
	 * Resolves the references of composite objects (types 898, 899 and 900) by calling populate on
	 * each, and repeats while any populate call returns a nonzero count. Hashtable enumeration
	 * order is arbitrary, so an object may be visited before the objects it names are resolved,
	 * and a later pass is then needed.
	 */
	private void compileRules(Hashtable<Integer,CProfileBase>flowObjectsNew)
	{
		int countOfNull,runcount=0;
		do{
			countOfNull=0;
			for(Enumeration<CProfileBase> e=flowObjectsNew.elements(); e.hasMoreElements();) {
	        	CProfileBase p = e.nextElement();

	        	switch(p.type) {
	        	case 898:
	        		countOfNull+=((CProfileMatcherSubObjectAND)p).populate(flowObjectsNew);
	        		break;
	        	case 899:
		        	countOfNull+=((CProfileMatcherSubObjectOR)p).populate(flowObjectsNew);
		        	break;
	        	case 900:
	        		countOfNull+=((CProfileMatcherAnd)p).populate(flowObjectsNew);
		        	break;
	        	}
	        	log.debug(p);
	        }
			runcount++;
			log.debug("compileRules countOfNull:"+countOfNull);
		}while(countOfNull>0 && runcount<1000);		
		// Passes stop at 1000. If the count is still nonzero, every rule is dropped and an empty
		// table is installed. Because runcount is 1000 after the last pass, a table that only
		// settles on pass 1000 is also discarded.
		if(runcount<1000)
			flowObjects=flowObjectsNew;
		else {
			flowObjects=new Hashtable<Integer,CProfileBase>();
			log.warn("New Rules havent taken,resetting rules");
		}
	}
}
