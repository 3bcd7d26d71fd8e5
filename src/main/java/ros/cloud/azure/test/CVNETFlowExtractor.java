/*
 * Test harness that reads one fixed VNET flow log file whole into memory and passes it to
 * processBlock. processBlock parses only the "records" wrapper form and hands each record to
 * processJSON. processJSON walks version 4 flowRecords.flows, then flowGroups, then flowTuples,
 * printing each tuple and its split fields and counting it in the static lines. The run's elapsed
 * time is printed with tests used as the repeat count.
 */
package ros.cloud.azure.test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;

public class CVNETFlowExtractor
{
	public static void main(String[] args) 
    {
		String s = "C:\\gigaflow\\azure_vnet\\PT1H_vnet_log.json";
		processfile(s);
    }
	
	public static void processfile(String filename) 
    {
        try 
        {
	        long start = System.currentTimeMillis();
	        
	        Path fileName = Path.of(filename);
	        // Files.readString loads the whole file as UTF-8; an IOException other than
	        // FileNotFoundException is rethrown unchecked.
	        String s = Files.readString(fileName);
            
        	processBlock(s,filename);
            
            
            long diff = System.currentTimeMillis()-start;
            
            System.out.println("Took:"+diff+" for:"+tests+" each:"+(diff/tests)+" lines:"+lines);
        }	catch (FileNotFoundException e) 
        {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
        catch (IOException e) 
        {
			throw new RuntimeException(e);
		}
    }
	 
	 private static void processBlock(String s,String filename)
	 {
		 // Single-record forms are accepted but skipped, matching the other test harness.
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
	  * tests sets how many times each record is walked and divides the elapsed time in
	  * processfile.
	  */
	 static int tests = 1;
	 static boolean showTests = true;
	 static long lines =0;
	 private static void processJSON(JSONObject json,String filename)
	 {
		 if (showTests)
		 {
			System.out.println("Valid json:"+json);
		 }
		 // The version is read once, outside the repeat loop, since it does not change between
		 // repeats.
		 int version = json.getInt("flowLogVersion");
		 for (int tc=0;tc<tests;tc++)
		 {
			JSONObject flowRecords = json.getJSONObject("flowRecords");
			
			String macAddress = json.getString("macAddress");
			
			if (version==4)
			{
				JSONArray flowsOuter = flowRecords.getJSONArray("flows");
				
				for (int i = 0; i<flowsOuter.length(); i++)
				{
					JSONObject jsoinner = flowsOuter.getJSONObject(i);
					
					
					JSONArray flowsInner = jsoinner.getJSONArray("flowGroups");
					for (JSONObject j:(Iterable<JSONObject>) (Iterable<?>) flowsInner)
					{
						if (showTests)
						{
							System.out.println("\t\t\t"+macAddress+" "+j);
						}
						if (showTests)
						{
							System.out.println(macAddress+" Rule:"+j.getString("rule"));
						}
						
						JSONArray flowsTupples = j.getJSONArray("flowTuples");
						// Every tuple is printed whatever showTests is, so output grows with the
						// size of the file.
						for (String t:(Iterable<String>) (Iterable<?>) flowsTupples)
						{	
							String[] ft =	t.split(",");
							lines++;
							System.out.println("\t\t\t\t\t"+t+" length:"+ft.length);
							System.out.println(CROSUtils.arrayToString(ft));
						}
					}		
				}
			}
			else
			{
				System.out.println("Unknown flow version "+version);
			}
		 }
	 }
}
