/*
 * Reads stored flow files back for queries. Each file is zlib-deflated; once inflated it holds an
 * 8-byte big-endian time, a 4-byte record count, then records that are each a two-byte length
 * followed by a GFRecord buffer. getFile turns every record of the files for one time tag into
 * JSON objects. getJSON streams a {"data":[...]} reply whose only handled datatype,
 * deviceinterfacesummary, totals one device interface's bytes per file within an hour of a
 * requested time. Files are looked up under ZEROMQExpireMessageLocation, or under
 * resourceLocation/prepos when that setting is empty.
 */
package ros;

import ValleTia.Data.GFRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CZMQFileanalyzer 
{
	
	private static final Logger log = Logger.getLogger("CZMQFileanalyzer");
	
	public static JSONArray getFile(CZeromqEndpoint cZeromqEndpoint, String filetime) 
	{
		JSONArray jsa = new JSONArray();
		File downloadDirectory = 
				new File(cZeromqEndpoint.ros.ZEROMQExpireMessageLocation.isEmpty()?
						cZeromqEndpoint.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator:
						cZeromqEndpoint.ros.ZEROMQExpireMessageLocation+File.separator);

		
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// filetime becomes part of a regular expression matching zeromq_<filetime>_ names
				// ending in compressed, so one time tag can match several chunk files.
				return(name.matches("zeromq_"+filetime+"_.*compressed"));
			}
		};
		File[] files = downloadDirectory.listFiles(filter);
	
		
		for(int i =0; i< files.length;i++)
		{

	       read(jsa,cZeromqEndpoint,files[i].getName());
	       
		}
		
	     return(jsa);

	}
	
	
	private static void read(JSONArray jsa, CZeromqEndpoint cZeromqEndpoint, String filename) 
	{
		File file = new File((cZeromqEndpoint.ros.ZEROMQExpireMessageLocation.isEmpty()?
				cZeromqEndpoint.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+filename:
				cZeromqEndpoint.ros.ZEROMQExpireMessageLocation+File.separator+filename));
		
		try 
		{
			FileInputStream fl = new FileInputStream(file);
			byte[] arr = new byte[(int)file.length()];
			fl.read(arr);
			fl.close();
			decode(jsa,arr);
		}catch (Exception ex)
		{
			log.warn(ex,ex.fillInStackTrace());
		}		
	}
	
	public static final long getLong(byte[] buffer, int pos) 
	{
		// Combines two unsigned 32-bit halves; the mask in getUInt keeps the low half's sign bits
		// off the high half, e.g. bytes 00 00 00 01 FF FF FF FF give 0x1FFFFFFFF.
		return getUInt(buffer,pos)<<32|getUInt(buffer,pos+4);
	}
	
	public static final int getInt(byte[] buffer, int pos) 
	{
		return toInt(buffer,pos);
	}
	
	public static final long getUInt(byte[] buffer, int pos) {
		return toInt(buffer, pos) & 0xfffffffFL;
	}

	public static final int toInt(byte[] buffer, int pos) 
	{
		// The first byte is left unmasked because its sign-extended bits shift out above bit 31;
		// the others are masked to 0-255, giving a signed big-endian int.
		return (buffer[pos] << 24) | ((buffer[pos+1] & 0xff) << 16) | ((buffer[pos+2] & 0xff) << 8)
				| (buffer[pos+3] & 0xff);
	}

	static short getShort(byte[] b, int pos)
	{
		int records = b[pos] & 0xff;
		// The value is signed: bytes 01 2C give 300, while a first byte of 0x80 or more gives a
		// negative number; getShortInt returns the same bits as 0-65535.
		return(  (short) ((records << 8) | ((b[pos+1] & 0xff)) ));
	}
	static int getShortInt(byte[] b, int pos)
	{
		int records = b[pos] & 0xff;
		return((records << 8) | ((b[pos+1] & 0xff)) );
	}	
	public static void decode(JSONArray jsa,byte[] compressed) 
	{
	
       
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        
        
        
        // inflate is called once into this 50,000,000-byte array, so only that much inflated data
        // is parsed; the record loop stops at the count from the header.
        byte[] uncompressed = new byte[50000000];

        short recordLen = 0;
    	long records = 0;
    	int i = 0;
    	int offset =0;
        
        try 
        {
         
            
			inflater.inflate(uncompressed);

	    	offset = 0;
	    	getLong(uncompressed, 0);
	    	offset+=8;
	    	records = getInt(uncompressed, offset);
	    	offset+=4;
	    	for (i = 0; i< records;i++)
	    	{
	
	    		recordLen = getShort(uncompressed, offset);
	    		byte[] t = new byte[recordLen];
	    		System.arraycopy(uncompressed, offset+2,t, 0, recordLen);

	    		showRecord(jsa,t);
	    		
	    		// Each step skips the length and the record, e.g. a length of 300 at offset 12
	    		// moves the next read to 314.
	    		offset+=2+recordLen;
	    	}
		} catch (Exception ex) 
		{
			// An exception ends parsing of this file, but objects already put into jsa stay there.
			log.warn(ex,ex.fillInStackTrace());
		} 
        // end releases the inflater's native memory; it sits after the try so it runs whether or
        // not parsing failed.
        inflater.end();
        
	
        
	}
	/**
	 * Reads len bytes from the buffer's current position as a signed big-endian number, so decode2
	 * can compare a device with equals against CROSUtils.inet_atob of the requested name.
	 */
	public static BigInteger getElement(ByteBuffer b, int len)
	{
		byte[] bu = new byte[len];
		b.get(bu, 0, len);
		return (new BigInteger(bu));
	}
	
	static void showRecord(JSONArray jsa, byte[] rec)
	{
		// The record is read in place from the copied bytes; address fields go through getElement
		// and CROSUtils.inet_btoa, and the other fields are put as returned.
		GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(rec));

        BigInteger  device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
        BigInteger  client =  getElement(r.clientAddrAsByteBuffer(), r.clientAddrLength());
        BigInteger  server =  getElement(r.serverAddrAsByteBuffer(), r.serverAddrLength());
        BigInteger  pktclientaddr =  getElement(r.pktclientaddrAsByteBuffer(), r.pktclientaddrLength());
        BigInteger  pktserveraddr =  getElement(r.pktserveraddrAsByteBuffer(), r.pktserveraddrLength());


        try {
			jsa.put(new JSONObject()
			        .put("trueStartTime",r.trueStartTime()) 
			        .put("trueStartTime",r.trueStartTime())
			        .put("fwevent" ,r.fwevent())
			        .put("fwext",r.fwextcode())
			        .put("startTime" ,r.startTime())
			        .put("endTime" ,r.endTime())
			        .put("device" ,CROSUtils.inet_btoa(device))
			        .put("client" ,CROSUtils.inet_btoa(client))
			        .put("server" ,CROSUtils.inet_btoa(server))
			        .put("inif" ,r.inif())
			        .put("outif" ,r.outif())
			        .put("bytes1to2" ,r.bytes1to2())
			        .put("bytes2to1" ,r.bytes2to1())
			        .put("packets1to2" ,r.packets1to2())
			        .put("packets2to1" ,r.packets2to1())
			        .put("duration1to2" ,r.duration1to2())
			        .put("duration2to1" ,r.duration2to1())
			        .put("flows1to2" ,r.flows1to2())
			        .put("flows2to1" ,r.flows2to1())
			        .put("port" ,r.port())
			        .put("appName" ,r.appName())
			        .put("l4Name" ,r.l4Name())
			        .put("region" ,r.region())
			        .put("clientaccountid" ,r.clientaccountid())
			        .put("serveraccountid" ,r.serveraccountid())
			        .put("clientnetwork" ,r.clientnetwork())
			        .put("servernetwork" ,r.servernetwork())
			        .put("sourcetype" ,r.sourcetype())
			        .put("trafficpath" ,r.trafficpath())
			        .put("clientvlan" ,r.clientvlan())
			        .put("servervlan" ,r.servervlan())
			        .put("subnetid" ,r.subnetid())
			        .put("instanceid" ,r.instanceid())
			        .put("pktclientaddr" ,CROSUtils.inet_btoa(pktclientaddr))
			        .put("pktserveraddr" ,CROSUtils.inet_btoa(pktserveraddr))
			        .put("azid" ,r.azid())
			        .put("sublocationtype" ,r.sublocationtype())
			        .put("sublocationid" ,r.sublocationid())
			        .put("pktclientservice" ,r.pktclientservice())
			        .put("pktserverservice" ,r.pktserverservice())
			        .put("sessionid" ,r.sessionid())
			        .put("nattype" ,r.nattype())
			        .put("flags" ,r.flags())
					);
		} catch (Exception e) 
        {
			log.warn(e,e.fillInStackTrace());
		}
	}

	public static void getJSON(CZeromqEndpoint cZeromqEndpoint, PrintWriter p, JSONObject request, CUser thisUser) 
	{
		// The envelope is printed even when datatype is missing or unknown, giving {"data":[]};
		// the summary writes its objects between the brackets.
		p.print("{\"data\":[");
		if (request.has("datatype"))
		{
			switch (request.getString("datatype"))
			{
				case "deviceinterfacesummary":	
					getDeviceInterfaceSummary(cZeromqEndpoint,p,request);
					break;
				
			}
		}
		p.print("]}");
	}




	private static void getDeviceInterfaceSummary(CZeromqEndpoint cZeromqEndpoint, PrintWriter p, JSONObject request) {
		// seenprint is static and decides whether decode2 prints a comma before its object;
		// clearing it here lets the first object of this reply start without one.
		seenprint = false;
		if (request.has("starttime")&&request.has("device")&&request.has("ifindex"))
		{
			long requesttime = request.getLong("starttime");
			String device = request.getString("device");
			int ifindex = request.getInt("ifindex");	
			File downloadDirectory = 
					new File(cZeromqEndpoint.ros.ZEROMQExpireMessageLocation.isEmpty()?
							cZeromqEndpoint.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator:
							cZeromqEndpoint.ros.ZEROMQExpireMessageLocation+File.separator);
			   FilenameFilter filter = new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						return(name.matches("zeromq_.*compressed"));
					}
				}; 
				
				File[] files = downloadDirectory.listFiles(filter);

				for(int i =0; i< files.length;i++)
				{
					String[] v = files[i].getName().split("_");

					// The second underscore-separated field of the name is parsed as the file's
					// time; files strictly within 3,600,000 of starttime on either side are
					// summed, each in its own decode2 call.
					long thisfiletime = Long.parseLong(v[1]);
					// if it is within an hour of the requested time then do it
					if ((thisfiletime> requesttime-1000*60*60)&&(thisfiletime< requesttime+1000*60*60))
						addFile(cZeromqEndpoint, files[i].getName(),device,ifindex,p);
				}
		}
		
		else
			log.warn("Missing params "+request.toString());
	}

	private static void addFile(CZeromqEndpoint cZeromqEndpoint, String name, String device, int ifindex, PrintWriter p) 
	{
		File file = new File((cZeromqEndpoint.ros.ZEROMQExpireMessageLocation.isEmpty()?
				cZeromqEndpoint.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+name:
				cZeromqEndpoint.ros.ZEROMQExpireMessageLocation+File.separator+name));
		
		try 
		{
			FileInputStream fl = new FileInputStream(file);
			byte[] arr = new byte[(int)file.length()];
			fl.read(arr);
			fl.close();
			decode2(arr,cZeromqEndpoint, name, device,ifindex,p);
		}catch (Exception ex)
		{
			log.warn(ex,ex.fillInStackTrace());
		}		
	}
	
	static boolean seenprint = false;
	public static void decode2(byte[] compressed,CZeromqEndpoint cZeromqEndpoint, String name, String devicen, int ifindex, PrintWriter p) 
	{
		
	       
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        
        
        
        byte[] uncompressed = new byte[100000000];

        short recordLen = 0;
    	long records = 0;
    	int i = 0;
    	int offset =0;
        
        try 
        {
         
            
			inflater.inflate(uncompressed);

        	long timestamp;

	    	offset = 0;
	    	timestamp = getLong(uncompressed, 0);
	    	offset+=8;
	    	records = getInt(uncompressed, offset);
	    	offset+=4;
	    	BigInteger  adevice = CROSUtils.inet_atob(devicen);
	    	long inif = 0;
	    	long outif = 0;
	    	for (i = 0; i< records;i++)
	    	{
	
	    		recordLen = getShort(uncompressed, offset);
	    		byte[] t = new byte[recordLen];
	    		System.arraycopy(uncompressed, offset+2,t, 0, recordLen);


	    		GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(t));
	    		
	    	      BigInteger  device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
	    	      if (device.equals(adevice))
	    	      {
	    	    	  // When the interface is the record's inif, bytes1to2 entered it and
	    	    	  // bytes2to1 left it; as outif the roles swap. E.g. inif 3, ifindex 3, with
	    	    	  // 500 and 200 bytes, adds 500 to inif and 200 to outif; a record with both
	    	    	  // sides on ifindex adds both directions to both totals.
	    	    	  if (ifindex == r.inif())  // we need to compare our interface index to the in if index
	    	    	  {
	    	    		  inif += r.bytes1to2();
	    	    		  outif += r.bytes2to1();

	    	    	  }  
	    	    	  if (ifindex == r.outif()) // we need to compare our interface index to the out if index
	    	    	  {
	    	    		  outif += r.bytes1to2();
	    	    		  inif += r.bytes2to1();
	    	    	  }
	    	      }    	     
	    		offset+=2+recordLen;
	    	}
	    	// Files with no matching traffic print nothing; the starttime printed is the header
	    	// time rounded to 1000 ms by CROSUtils.getModTime.
	    	if ((inif>0)||(outif>0))
	    	{
		    	if (seenprint)
		    		p.print(",");
	    		p.println("{\"filename\":\""+name+"\",\"inifbytes\":"+inif+",\"outifbytes\":"+outif+",\"starttime\":"+CROSUtils.getModTime(timestamp,  1000L)+"}");
	    		seenprint = true;
	    	}
		} catch (Exception ex) 
		{
			log.warn(ex,ex.fillInStackTrace());
		} 
        inflater.end();
        
	
        
	}

		
	
}
