/*
 * Times a named task by recording checkpoints, each holding a label, the current time in
 * milliseconds and the memory in use. end adds the final checkpoint and returns a report. The
 * report has one line per checkpoint, showing the time and memory change since the previous
 * checkpoint, followed by a line with the total time. For example, start at 1000, time at 1250 and
 * end at 1600 give diffs of 0, 250 and 350, and a total of 600.
 */
package ros;

import java.util.ArrayList;

public class CRunTimer {
	String name;
	long id;
	ArrayList<Object[]> timings;
	
	/**
	 * Start timing
	 * @param name
	 */
	public CRunTimer(String name) {
		// The creation time doubles as an id at the start of each report line, so lines from the
		// same timer can be matched up.
		id = System.currentTimeMillis();
		this.timings = new ArrayList<Object[]>();
		this.name = name;
		timings.add(new Object[]{"Start",System.currentTimeMillis(),CROSUtils.memoryUsed(Runtime.getRuntime())});
	}
	
	public void time(String position){ 
		timings.add(new Object[]{position,System.currentTimeMillis(),CROSUtils.memoryUsed(Runtime.getRuntime())});
	}

	public String end(String position){ 
		timings.add(new Object[]{position,System.currentTimeMillis(),CROSUtils.memoryUsed(Runtime.getRuntime())});
		return report();
	}
	private String report(){
		long diff=0,last=0,memdiff=0,memlast=0;
		StringBuilder sb = new StringBuilder();
		Object[] entry = null;
		for (int i =0 ; i < timings.size() ; i ++){
			entry = timings.get(i);
			 last = (long)entry[1];
			 memlast = (long)entry[2];
			 if ( i > 0 ){
				 diff = last - (long)timings.get(i-1)[1];
				 memdiff = memlast - (long)timings.get(i-1)[2];
			 }
			// Memory values are divided by 1048576 and shown as whole mebibytes, so changes below
			// 1M show as 0M.
			sb.append(id+" diff:"+diff+"\ttime:"+last+"\t memdiff:"+memdiff/1048576+"M\tmemlast:"+memlast/1048576+"M\t "+(String)entry[0]+"\t"+this.name+"\n");
		}
		 // The total runs from the first checkpoint to the last. Its memory field repeats the
		 // change of the final step, not the change over the whole run.
		 diff = last - (long)timings.get(0)[1];
		sb.append(id+" complete:"+diff+"\ttime:"+last+"\t memdiff:"+memdiff/1048576+"M\tmemlast:"+memlast/1048576+"M\t "+(String)entry[0]+"\t"+this.name+"\n");
		return sb.toString();
	}
}
