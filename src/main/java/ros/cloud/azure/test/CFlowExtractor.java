/*
 * Test harness that scans one fixed folder for files named "resourceId=_...", reads them line by
 * line and splits each line on a dashed separator. Only pieces that contain the
 * NetworkSecurityGroupFlowEvents marker go to processBlock, which parses just the "records"
 * wrapper form. processJSON walks Version 2 properties.flows, then flows, then flowTuples,
 * printing tuples and adding them to the static counter lines. tests sets how many times each
 * record is walked, and showTests turns on full printing.
 */
package ros.cloud.azure.test;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;

public class CFlowExtractor 
{
	public static void main(String[] args) 
    {
		String folder = "C:/temp/nsg/";
		ArrayList<String> l = CROSUtils.getFileList(folder);
		for(String s:l)
		{
			if (s.startsWith("resourceId=_"))
			{
				processfile(folder+s);
			}
		}
    }
	
	 /**
	  * The timing covers the whole file, and diff/tests gives a per-repeat figure.
	  */
	 public static void processfile(String filename) 
	    {
	        try 
	        {
	            File myObj = new File(filename);
	            Scanner myReader = new Scanner(myObj);
	            
	            long start = System.currentTimeMillis();
	            
	            while (myReader.hasNextLine()) 
	            {
	                String data = myReader.nextLine();
	                String[] d = data.split("-----------------------------------");
	                for (String s:d)
	                {	
	                	// indexOf must be greater than zero, so a piece that starts exactly with
	                	// the marker is skipped.
	                	if (s.indexOf("operationName\":\"NetworkSecurityGroupFlowEvents")>0)
		                {
		                    processBlock(s,filename);
		                }
	                }
	            }
	            long diff = System.currentTimeMillis()-start;
	            
	            System.out.println("Took:"+diff+" for:"+tests+" each:"+(diff/tests)+" lines:"+lines);
	            
	            myReader.close();
	        }	catch (FileNotFoundException e) 
	        {
	            System.out.println("An error occurred.");
	            e.printStackTrace();
	        }
	    }
	 
	 private static void processBlock(String s,String filename)
	 {
		 
			if (showTests)
			{ 
				System.out.println("=====================");
			}
			
			// Single-record forms are recognised here but ignored; only the records array is
			// walked.
			if (((s.startsWith("{\"time\":")) && (s.endsWith("]}]}]}}]}")))||
					((s.startsWith(",{\"time\":")) && (s.endsWith("]}]}]}}]}"))))
			{	
				// single record blocks are not processed
			}
			else if ((s.startsWith("{\"records\":[{\"time\":")) && (s.endsWith("\"]}]}]}}]}")))
			{
				JSONArray jsa = new JSONObject(s).getJSONArray("records");
				for (JSONObject j:(Iterable<JSONObject>) (Iterable<?>) jsa)
				{
					processJSON(j,filename);
				}
			}
			else
			{
				System.out.println("Unknown block type");
				System.out.println("=====================");
				System.out.println(s);
				System.out.println("=====================");
			}
	 }
	 /**
	  * tests is also the divisor in the timing output, so a value of zero would throw
	  * ArithmeticException there.
	  */
	 static int tests = 1;
	 static boolean showTests = true;
	 /**
	  * lines is static and never reset, so it keeps adding up across every file the harness
	  * processes.
	  */
	 static long lines =0;
	 private static void processJSON(JSONObject json,String filename)
	 {
		 if (showTests)
		 {
			System.out.println("Valid json:"+json);
		 }
		 for (int tc=0;tc<tests;tc++)
		 {
			JSONObject properties = json.getJSONObject("properties");
			
			String macAddress = json.getString("macAddress");
			
			if (properties.getInt("Version")==2)
			{
				
				JSONArray flowsOuter = properties.getJSONArray("flows");
				
				for (int i = 0; i<flowsOuter.length(); i++)
				{
					JSONObject jsoinner = flowsOuter.getJSONObject(i);
					if (showTests)
					{
						System.out.println(macAddress+" Rule:"+jsoinner.getString("rule"));
					}
					JSONArray flowsInner = jsoinner.getJSONArray("flows");
					for (JSONObject j:(Iterable<JSONObject>) (Iterable<?>) flowsInner)
					{
						// macAddress is overwritten by each inner flow's "mac", so later output
						// shows that value.
						macAddress = j.getString("mac");
						if (showTests)
						{
							System.out.println("\t\t\t"+macAddress+" "+j);
						}
						JSONArray flowsTupples = j.getJSONArray("flowTuples");
						for (String t:(Iterable<String>) (Iterable<?>) flowsTupples)
						{	
							String[] ft =	t.split(",");
							lines++;
							// With showTests off, every 200th tuple is still printed as a progress
							// sample.
							if ((showTests) || ((lines%200)==0))
							{
								System.out.println("\t\t\t\t\t"+t+" length:"+ft.length);
								System.out.println(CROSUtils.arrayToString(ft));
							}
						}
					}		
				}
			}
			else
			{
				System.out.println("Unknown flow version "+properties.getInt("Version"));
			}
		 }
	 }
}
