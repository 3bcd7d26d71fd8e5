/*
 * Keeps one CZMQFileBuffer thread for each ZEROMQExpireMessagePeriod slot in the static
 * filebuffers map, keyed by the slot's rounded start time. The constructor opens slots from just
 * over a grace period back to two periods ahead. run then wakes each second to delete stored files
 * while ep.totalStoredSize is over the megabyte limit, retire slots older than the cutoff, and
 * open the slots ZEROMQExpireDuration and twice that ahead. Retiring stops a buffer's thread,
 * flushes what it holds and re-sorts ep.availablefiles, from whose index 0 removeFile takes files.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CZMQCompressorManager implements Runnable
{

	private static final Logger log = Logger.getLogger("CZMQCompressorManager");

	CZeromqEndpoint ep;

	
	public static List<ArrayList<byte[][]>> toProcess = Collections.synchronizedList(new ArrayList<ArrayList<byte[][]>>());

	public static List<ArrayList<byte[][]>> getToProcess() 
	{
		return toProcess;
	}


	CZMQCompressorManager(CZeromqEndpoint ep)
	{
		log.warn("Starting");
		
		this.ep = ep;
        // Slots run from now minus flowGracePeriod and one period up to now plus two periods, each
        // end rounded to the period by getModTime, so data still arriving within the grace period
        // has a buffer.
        long st = CROSUtils.getModTime(System.currentTimeMillis()-ROS.flowGracePeriod - ROS.ZEROMQExpireMessagePeriod,ROS.ZEROMQExpireMessagePeriod);
        for (long l= st; l<=CROSUtils.getModTime(System.currentTimeMillis()+ROS.ZEROMQExpireMessagePeriod*2,ROS.ZEROMQExpireMessagePeriod); l+=ROS.ZEROMQExpireMessagePeriod)
        {
    	   addCompressor(l);
        }
	}

	long start = System.currentTimeMillis();
	int count = 0;

	long nullcount = 0;
	long lastAge =  CROSUtils.getModTime(System.currentTimeMillis(),120000L);
	
	@Override
	public void run()
	{


		long now = System.currentTimeMillis();
		
		
		while (ROS.keepRunning)
		{
			try{

				// totalStoredSize is divided by 1,000,000 to compare megabytes with
				// ROS.ZEROMQExpireMessageDuration; each removeFile call takes one file's size off
				// the total.
				while ((ep.totalStoredSize/1000000)>ROS.ZEROMQExpireMessageDuration)
				{
					removeFile();
				}
				
				cleanUPFileBuffers();

				now = System.currentTimeMillis();
	
				// addCompressor ignores slots already present, so these calls only create a buffer
				// when the time crosses into a new slot.
				addCompressor(now + ROS.ZEROMQExpireDuration);

				addCompressor(now + ROS.ZEROMQExpireDuration + ROS.ZEROMQExpireDuration);

			}catch (Exception  e){log.warn(e,e.fillInStackTrace());}
			
			try {
				
				Thread.sleep(1000);
				
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}	
		}


	}

	public static long oldestAllowedTime =  CROSUtils.getModTime(System.currentTimeMillis() - ROS.flowGracePeriod-15*1000,ROS.ZEROMQExpireDuration);
	long thisOldestAllowedTime = 0;
	
	


	public int compressedFiles;

	public long compressedTime;



	public int getCompressedFiles() {
		return compressedFiles;
	}



	public long getCompressedTime() {
		return compressedTime;
	}

	
	
	long lastSaved = 0;
	final long compressorwindow = 1000*60*2;

	
	public static final ConcurrentHashMap<Long, CZMQFileBuffer> filebuffers = new ConcurrentHashMap<Long, CZMQFileBuffer>();
	
	
	public ConcurrentHashMap<Long, CZMQFileBuffer> getFilebuffers() {
		return filebuffers;
	}
	
	public static CZMQFileBuffer latestBuffer = null;


	private boolean findBufferFile(long startTime)
	{
		for (CZMQStorageBuffer b: ep.availablefiles)
		{
			if ((
					CROSUtils.getModTime(b.created, ROS.ZEROMQExpireDuration)
					<=CROSUtils.getModTime(startTime,ROS.ZEROMQExpireDuration))&&(b.created==startTime))
				return(true);
		}
		return(false);
	}


	// Add's a compressor for timetag
	public void addCompressor(long thistime)
	{
		
		// we want to round to some stable time that way everything within TIME will end up in the same 
		// file
		thistime = CROSUtils.getModTime(thistime, ROS.ZEROMQExpireMessagePeriod);

		if (!filebuffers.containsKey(thistime)) 
		{
			if (thistime< CROSUtils.getModTime(System.currentTimeMillis()-ROS.flowGracePeriod,ROS.ZEROMQExpireMessagePeriod))
			{
				log.warn("Request to create CZMQFileBuffer old "+thistime +" "+ CROSUtils.getDate(thistime)+ " now:"+CROSUtils.getDate(System.currentTimeMillis()));
			}
			
			
			
			long thisSeem = 0;
			int c = 0;
			// c is the first offset that is not already a stored file's creation time, e.g. 2 when
			// files exist for thistime and thistime+1; the buffer stamps its chunks from
			// thistime+c upward.
			while (findBufferFile(thistime+c))
			{
				c++;
			}
			
			
			
			log.debug("addCompressor creating:"+CROSUtils.getDate(thistime+c)+" "+(thistime+c));
			latestBuffer = new CZMQFileBuffer(ep, thistime,c);
			Thread t= new Thread(latestBuffer);
			t.setName("CZMQFileBuffer "+thistime);
			t.start();
			filebuffers.put(thistime, latestBuffer);
		}
	}

	

	private void removeFile() 
	{
		
		if (!ep.availablefiles.isEmpty())
		{
			CZMQStorageBuffer sb = ep.availablefiles.remove(0);  // oldest file first
			// Its size leaves the total with the entry, also when the file cannot be deleted.
			ep.totalStoredSize -= sb.size;
			try {
				// The path is ZEROMQExpireMessageLocation, or resourceLocation/prepos when that is
				// empty, plus ep.filename of the entry's time, ratio and entry count.
				Path path = Paths.get(CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty()?CCustomerData.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+ep.filename(sb.created,sb.compressionRatio,sb.entries):CCustomerData.ros.ZEROMQExpireMessageLocation+File.separator+ep.filename(sb.created,sb.compressionRatio,sb.entries));
				log.debug("removing:"+path);

				Files.delete(path);
			} catch (IOException ex) {
				log.warn(ex,ex.fillInStackTrace());
			}
		}
		

	}	
	
	private void cleanUPFileBuffers() 
	{
		// The cutoff, now less flowGracePeriod and 15 seconds rounded to ZEROMQExpireDuration,
		// only moves at rounding boundaries, so the scan runs once per boundary; because the
		// static starts from the same formula, the first scan waits for the first boundary.
		thisOldestAllowedTime = CROSUtils.getModTime(System.currentTimeMillis()-ROS.flowGracePeriod-15*1000, ROS.ZEROMQExpireDuration);
		
		if (!(thisOldestAllowedTime == oldestAllowedTime))
		{
			log.debug("cleanUPFileBuffers "+thisOldestAllowedTime+ " "+oldestAllowedTime);
			
			oldestAllowedTime = thisOldestAllowedTime;
			
			
			Iterator<Map.Entry<Long, CZMQFileBuffer>> hmIterator = filebuffers.entrySet().iterator();
			
			
			int compressed = 0;
			// Iterating through Hashmap 
			long st = System.currentTimeMillis();
			while (hmIterator.hasNext()) 
			{
				Map.Entry<Long, CZMQFileBuffer> t = hmIterator.next();
				// compress time is 15 seconds after last possible piece of data
				if (t.getKey().longValue()<oldestAllowedTime)
				{
					compressed++;
					CZMQFileBuffer buf = t.getValue();
					// Clearing keepRunning ends the buffer's run loop; compress then submits
					// whatever chunk it still holds.
					buf.keepRunning=false;
					
					hmIterator.remove();
					log.debug("cleanUPFileBuffers Removing "+t.getKey()+" "+CROSUtils.getDateLong(t.getKey())+" buffers left:"+filebuffers.size()+" oldestAllowedTime:"+oldestAllowedTime );


					buf.compress();

					buf = null;

				}
			}
			
			if (compressed>0)
			{
				this.compressedFiles = compressed;
				this.compressedTime = System.currentTimeMillis()-st;
				ep.sortAvailableFiled();
			}
		}	
	}
	
}
