/*
 * Adds up elapsed nanoseconds over repeated start and lap pairs and reports the count, the total
 * and the mean per lap, with the mean shown as 0 before any lap.
 */
package ros;

public class CNanoTime {
	String name;
	public CNanoTime(String name){
		this.name=name;
	}
	long start;
	public void start() {
		start=System.nanoTime();
	}
	long combined;
	int count;
	public void lap(){
		combined+=(System.nanoTime()-start);
		count++;
		
	}
	
	public String toString(){
		if (count==0) {
			return name+" count:"+count+" combined:"+combined+" each:"+0;
		}
		return name+" count:"+count+" combined:"+combined+" each:"+(combined/count);
	}
	
}
