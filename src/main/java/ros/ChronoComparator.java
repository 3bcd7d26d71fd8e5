package ros;

import java.util.Comparator;
import java.util.Date;

class ChronoComparator implements Comparator<String> 
{
	
    @Override
	public int compare(String o1, String o2) 
    {
    	if (o1.indexOf(".json")>0)
    		o1= o1.substring(0,o1.indexOf(".json"));
    	if (o2.indexOf(".json")>0)
    		o2= o2.substring(0,o2.indexOf(".json"));

		String[] d1 = o1.split("_");
		String[] d2 = o2.split("_");
		System.out.println(d1.toString());

		

		// Fields 2 to 7 are year, month, day, hour, minute and second. Date.UTC expects year minus
		// 1900 and a 0-based month; the month is converted, and both sides convert the year alike.
		long dt1 = Date.UTC(Integer.parseInt(d1[2]), Integer.parseInt(d1[3]) - 1, Integer.parseInt(d1[4]), Integer.parseInt(d1[5]), Integer.parseInt(d1[6]),Integer.parseInt(d1[7]));
		long dt2 = Date.UTC(Integer.parseInt(d2[2]), Integer.parseInt(d2[3]) - 1, Integer.parseInt(d2[4]), Integer.parseInt(d2[5]), Integer.parseInt(d2[6]),Integer.parseInt(d2[7]));
		    	
		    return dt1 < dt2 ? -1
					: dt1 > dt2 ? 1
							: 0;
	 } 
}
