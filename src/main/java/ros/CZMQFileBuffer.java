/*
 * Gathers the records for one time slot into chunks for compression. Producers call addLimited,
 * which only queues a record; the buffer's own thread in run drains the queue through
 * processLimited, which appends each record's first array after a 12-byte header. A chunk goes to
 * the endpoint executor as a CZMQCompressor3 task once it holds ZEROMQExpireMessageFlows records,
 * or when a record arrives more than ZEROMQExpireMessagePeriod after the last flush.
 */
package ros;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;

// CZMQFileBuffer is a managed class that loads up a buffer until that buffer needs to be flushed.
public class CZMQFileBuffer implements Runnable {
	private static final Logger log = Logger.getLogger("CZMQFileBuffer");

	long maxAllowed = 100001;
	public long timeBase = 0;
	
	
	
	boolean islow=true;
	ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);

	long lastsent;
	int compressorcount=0;

	
	public ConcurrentLinkedDeque<byte[][]> vec2 = new ConcurrentLinkedDeque<byte[][]>();
	
	
	public ConcurrentLinkedDeque<byte[][]> getVec() {
		return vec2;
	}

	boolean first = true;
	final CZeromqEndpoint epm;

	public void addLimited(byte[][] d, long now)
	{
		
		if (first)
		{
			first = false;
			lastsent = System.currentTimeMillis();
		}

		vec2.add(d);
	}

	public void processLimited(byte[][] d, long now) throws IOException
	{


		// Two-byte big-endian length, then the bytes; CZMQFileanalyzer reads this back with
		// getShort.
		bOutput.write((byte) ((d[0].length >> 8) & 0xff));
		bOutput.write((byte) (d[0].length & 0xff));	
		bOutput.write(d[0]);
		
		compressorcount++;

		// now is the batch start passed from run, so the age test is only made as records are
		// processed; records in a quiet buffer wait for the next record or for the manager's final
		// compress.
		if ((compressorcount==epm.ros.ZEROMQExpireMessageFlows)||((compressorcount>0)&&((now-lastsent) > epm.ros.ZEROMQExpireMessagePeriod)))
		{
			compress();

			lastsent = System.currentTimeMillis();
		}
	}



	void resetCompressor()
	{
		bOutput.reset();
		for (int i = 0; i < 8; i++) 
		{
			bOutput.write((byte) (0));
		}
		for (int i = 0; i < 4; i++) 
		{
			bOutput.write((byte) (0));
		}
	}


	
	public void ageOut()
	{
	}


	final void longToByte(long l)
	{
		for (int i = 0; i < 8; i++) 
		{
			// Big-endian: i=0 shifts by 56, putting the top byte first as CZMQFileanalyzer.getLong
			// expects.
			timeHolder[i] = (byte) (l >> ((8 - i - 1) << 3));
		}		
	}
	
	

	final void intToByte(int l)
	{
		for (int i = 0; i < 4; i++) 
		{
			recordCountHolder[i] = (byte) (l >> ((4 - i - 1) << 3));
		}		
	}

	

	public long getTimeBase() {
		return timeBase;
	}


	/**
	 * Clears the count and writes 12 zero bytes, 8 for the time and 4 for the record count, which
	 * compress overwrites in its copy.
	 */
	void reset()
	{
        compressorcount = 0;
		bOutput.reset();
		for (int i = 0; i < 8; i++) 
		{
			bOutput.write((byte) (0));
		}
		for (int i = 0; i < 4; i++) 
		{
			bOutput.write((byte) (0));
		}		
	}
	
	public String filename = "";
	
	public boolean keepRunning = true;
	
	
	CZMQFileBuffer(CZeromqEndpoint epm, long timebase, int filecount)
	{
		this.filecount = filecount;
		this.epm = epm;
		this.maxAllowed = epm.ros.getZEROMQExpireMessageFlows();

		if (maxAllowed > 100000)
			maxAllowed = 100001;
		
		timeBase = timebase;

		reset();


	}

	byte[] timeHolder = new byte[8];
	byte[] recordCountHolder = new byte[4];

	int compressedSize;

	public int compressionRatio = 0;

	
	byte[] bcompressedOutput;

	int filecount = 0; // what is the next file we are creating in 

	public long compressdiff = 0;
	byte[][] tmp;
	long count;
	long start;

	public long getCompressdiff() {
		return compressdiff;
	}

	public int getFilecount() {
		return filecount+1;
	}
	
	public void compress() 
	{

		if (compressorcount> 0)
		{
			byte[] buff = bOutput.toByteArray();
			// Chunks of one slot are stamped timeBase+filecount, so successive ones are one apart,
			// starting at the offset addCompressor chose.
			longToByte(this.timeBase+filecount);
			intToByte(compressorcount);

			System.arraycopy(timeHolder, 0, buff, 0, 8);
			System.arraycopy(recordCountHolder, 0, buff, 8, 4);


			epm.executor.submit(new CZMQCompressor3(epm,buff,timeBase,filecount,compressorcount));
			filecount++;
			reset();
		}

	}



	@Override
	public void run() 
	{


		while (ROS.keepRunning&&keepRunning)
		{


			if (!vec2.isEmpty())
			{


				try
				{
					count = 0;


					start = (long) System.currentTimeMillis();

					// One start time serves the whole drain; an exception loses the record being
					// processed and leaves the rest queued for the next pass.
					tmp = vec2.poll();

					while (tmp!=null)
					{
						count++;
						processLimited(tmp, start);

						tmp = vec2.poll();							
					}


				}catch (Exception e) 
				{
					log.warn(e,e.fillInStackTrace());
					log.warn(timeBase+" "+filecount+" pos+Exception saving at count:"+count+" "+vec2.size());
				}
			}
			else // this is just to keep from hammering cpu
			{
				try {
					
					Thread.sleep(100);
					
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}

		}
	}


}
