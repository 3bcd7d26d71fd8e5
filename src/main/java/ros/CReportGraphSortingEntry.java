/*
 * Groups report data by one key, here one combination of key-column values, and adds up its counts
 * per time bucket. It keeps a running total, an average over distinct buckets, and the largest
 * single count with its time. The constructor copies a template row. updateHash is called for each
 * data point, and setDefaultTime can add empty buckets. The results are then read either as one
 * JSON summary from getSummaryRow or as one row per time from updateReturn. Both readers use the
 * same timedResults map and running totals.
 */
package ros;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReports;

public class CReportGraphSortingEntry {
		private static final Logger log = Logger.getLogger(CReportGraphSortingEntry.class.getSimpleName());

		/**
		 * Marks the catch-all entry for keys that are not shown one by one; getSummaryRow then
		 * shows it as "Others." instead of its own key values.
		 */
		public boolean isothers=false;
		public boolean istotals=false;
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("key:"+key+" isothers:"+isothers+"\n");
			for (int i =0 ; i < keyIndexes.length ; i++) {
				sb.append("keyIndexes:"+i+" "+this.keyIndexes[i]+"\n");
			}
			for (int i =0 ; i < this.dataRow.length ; i++) {
				sb.append("dataRow:"+i+" "+this.dataRow[i]+"\n");
			}
			
			for (int i =0 ; i < this.dataRow.length ; i++) {
				sb.append("dataRow:"+i+" "+this.dataRow[i]+"\n");
			}
			for (int i =0 ; i < this.keyIndexes.length ; i++) {
				sb.append("dataRow:"+i+" "+this.dataRow[this.keyIndexes[i]]+"\n");
			}
			
			// HashMap key order is unspecified, so these lines are not in time order.
			Long[] keys = this.timedResults.keySet().toArray(new Long[this.timedResults.size()]);
			for (Long key : keys) {
				sb.append("timedResults:"+key+" "+this.timedResults.get(key)+"\n");
			}
			return sb.toString();
		}

		void clearKeys() {
			
		}

		/**
		 * totalsum adds up every count ever passed to updateHash; average is totalsum divided by
		 * entries, using integer division.
		 */
		public long totalsum=0;
		long average=0;
		/**
		 * max is the largest single count passed to updateHash, not the largest summed bucket, and
		 * timeMax is the time key it came with.
		 */
		long max=0;
		long timeMax=0;
		/**
		 * Number of distinct time keys added through updateHash; buckets added by setDefaultTime
		 * or updateReturn do not raise it.
		 */
		public int entries;
		public String key;
		Object[] dataRow;
		Vector headings;
		/**
		 * Positions in dataRow and headings of the columns that make up the grouping key.
		 */
		int[] keyIndexes;
		/**
		 * Column positions of the time value and the count value in a report row; updateReturn
		 * replaces these two columns in each row it emits.
		 */
		int timepos;
		int countpos;
		CUser thisUser;
		/**
		 * Maps a time key to the sum of the counts for that time.
		 */
		HashMap<Long,Long> timedResults = new HashMap<Long,Long>();
		CTimeWindow tw;

		/**
		 * Adds currentcount to its time bucket and updates the running statistics. For example,
		 * (t1,10), (t1,5), (t2,6) gives buckets {t1:15, t2:6}, entries 2, totalsum 21, average 10,
		 * max 10 at t1. entries must be above zero before the division, and the first call always
		 * makes it so.
		 */
		public void updateHash(long timekey, long currentcount) {
			if (timedResults.containsKey(timekey) == false) {
				timedResults.put(timekey, currentcount);
				entries+=1;
			} else {
				timedResults.put(timekey, timedResults.get(timekey)+ currentcount);
			}
			if (currentcount > max) {
				max = currentcount;
				timeMax = timekey;
			}
			totalsum += currentcount;
			average = totalsum/entries;
		}
		/**
		 * Copies the first headings.size() values of row into dataRow, so row must be at least
		 * that long. A null row gives an all-null dataRow.
		 */
		CReportGraphSortingEntry(int[] keyIndexes, Object[] row, int timepos, int countpos, Vector headings, CTimeWindow tw, String key, boolean isothers, CUser thisUser2) {
			this.thisUser=thisUser2;
			this.isothers=isothers;
			this.key=key;
			this.tw =tw;
			this.headings=headings;
			this.countpos=countpos;
			this.timepos=timepos;
			this.keyIndexes=keyIndexes;
			dataRow =  new Object[headings.size()];
			for (int i = 0 ; i < headings.size() ; i ++) {
				if (row == null) {
					dataRow[i]=null;
				} else {
					dataRow[i]=row[i];
				}
			}
		}
		
		/**
		 * Returns two values: the display form from CReports.getTableDataDisplay, and the raw
		 * value as a string. A null value becomes the text "null".
		 */
		public String[] getheading(String name,  Object value, boolean json){
			return new String[]{CReports.getTableDataDisplay(name, value, thisUser,json),""+value};
		}
		
		/**
		 * Builds one JSON summary with parallel arrays holding, for each key column, the raw
		 * value, the parameter form, the heading and the display text. It also holds the count
		 * statistics, each with a formatted display text.
		 */
		public JSONObject getSummaryRow(){
			JSONObject jso = new JSONObject();
			JSONArray jsa = new JSONArray();
			JSONArray jsaheadings = new JSONArray();
			JSONArray jsaheadingsDisplays = new JSONArray();
			JSONArray jsavalueDisplays = new JSONArray();
			JSONArray jsaKeysAsParams = new JSONArray();
			for (int i = 0 ; i < this.keyIndexes.length ; i ++) {
				jsa.put(dataRow[keyIndexes[i]]);
				jsaKeysAsParams.put(this.getheading((String)headings.get(keyIndexes[i]), dataRow[keyIndexes[i]], true)[1]);
				jsaheadings.put(headings.get(keyIndexes[i]));
				jsaheadingsDisplays.put(CReports.getHeadingDisplay((String)headings.get(keyIndexes[i])));
				// For the others entry, the first key column shows a fixed "Others." display and
				// the rest stay blank, because the row values of a catch-all entry do not stand
				// for one key.
				if(isothers){
					if (i == 0 ) {
						jsavalueDisplays.put("{\"raw\":\"Others.\"}");
					} else {
						jsavalueDisplays.put("");
					}
				}else{
					jsavalueDisplays.put(getheading((String)headings.get(keyIndexes[i]), dataRow[keyIndexes[i]], true)[0]);
				}
			}
			// Any exception here is only printed, so the caller can receive a partly filled
			// object.
			try {
				jso.put("countHeading", (String)headings.get(countpos));
				if(isothers){
					jso.put("others", true);
				}else{
					jso.put("others", false);
				}
				jso.put("keys",jsa);
				jso.put("key", key);
				jso.put("keysAsParams",jsaKeysAsParams);
				jso.put("keysDisplay",jsavalueDisplays);
				jso.put("headings",jsaheadings);
				jso.put("headingsDisplay",jsaheadingsDisplays);
				jso.put("count", totalsum);
				jso.put("countAvg", average);
				jso.put("countMax", max);
				// Formats max with the count column's display rule and adds the time at which it
				// occurred.
				jso.put("countMaxDisplay", this.getheading((String)headings.get(countpos), max, false)[0]+" (at "+CROSUtils.getDateTimeOnly(timeMax)+")");
				jso.put("countMaxTime", timeMax);
				// For a bits_avgsec count, the text in parentheses is a byte amount instead of the
				// formatted total. It is computed as average × (tw.modder/1000 × entries) / 8, all
				// in integer arithmetic. For example, average 8000, modder 60000 and entries 10
				// give 8000 × 600 / 8 = 600000 bytes.
				if (((String)headings.get(countpos)).equals("bits_avgsec")){
					String val = CROSUtils.bytesToHuman((average*(tw.modder/1000*entries))/8);
					jso.put("countDisplay", this.getheading((String)headings.get(countpos), average, false)[0] + " ("+val+")");
				}else{
					// Other count columns show the average, followed by the total in parentheses.
					jso.put("countDisplay", this.getheading((String)headings.get(countpos), average, false)[0] + " ("+this.getheading((String)headings.get(countpos), totalsum, false)[0]+")");
				}
				jso.put("countHeading", (String)headings.get(countpos));
				jso.put("countHeadingDisplay", CReports.getHeadingDisplay((String)headings.get(countpos)));
				jso.put("entries", entries);
				jso.put("isothers", isothers);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jso;
		}

		/**
		 * Adds one row to rows for each time, in ascending order, so the graph has a continuous
		 * series. Each time in allTimes that has no bucket first gets a zero bucket; this changes
		 * timedResults for good but leaves entries and totalsum as they are. An entry with no
		 * buckets adds nothing.
		 */
		void updateReturn(Vector rows, List<Long> allTimes) {
			if (timedResults == null || timedResults.isEmpty()) {
				return;
			}
			// So first we have to loop through all the times

			for (Long allTime : allTimes) {
				if (timedResults.containsKey(allTime) == false) {
					timedResults.put(allTime, (long) 0);
				}
			}
			Long[] keysorted = timedResults.keySet().toArray(new Long[timedResults.size()]);
			Arrays.sort(keysorted);
			for (Long time : keysorted) {
				// Each emitted row is a copy of dataRow with the time column set to the bucket
				// time and the count column set to the bucket sum. For example, buckets {t2:6,
				// t1:15} become rows (t1,15) then (t2,6).
				Object[] row = new Object[this.headings.size()];
				for (int i = 0 ; i < row.length ; i ++) {
					if (i == timepos) {
						row[i] = time;
					} else if (i == countpos) {
						row[i] = timedResults.get(time);
					} else {
						row[i] = dataRow[i];
					}
				}
				rows.add(row);
			}
		}

		/**
		 * Adds a zero bucket only where none exists, so the time appears in output without
		 * changing entries, average or the stored counts.
		 */
		void setDefaultTime(Long aLong) {
			if (timedResults.containsKey(aLong) == false) {
				timedResults.put(aLong, (long) 0);
			}
		}
}
