/*
 * Keeps a process-wide table of private enterprise number (PEN) vendors and their field types,
 * filled from text files and used to decode vendor-specific flow fields. load() lists the pens
 * folder under resourceLocation, and loadPrepos() turns each PEN_<name>_<number> file into a CPEN
 * holding CPENType entries. Callers that decode flows then go through the static addMeta, getType
 * and getVendorName, which read the same static map. load() therefore has to run before flows are
 * decoded, or vendor fields are not recognised.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CPENManager {

    private static final Logger log = Logger.getLogger("CPENManager");

    /**
     * Keyed by PEN number. The map is static, so every CPENManager instance loads into and counts
     * the same map.
     */
    static HashMap<Integer, CPEN> pens = new HashMap<>();

    /**
     * Returns the existing vendor for a known PEN number, so several files naming the same number
     * add their types to one CPEN and keep the first file's name.
     */
    private static CPEN addPENVendor(String name, int penId) {
        if (!pens.containsKey(penId)) {
            CPEN pen = new CPEN(penId, name);
            pens.put(penId, pen);
            return pen;
        } else {
            return pens.get(penId);
        }
    }
    
    /**
     * Returns null when the PEN is unknown; for a known PEN, the entries lookup decides the
     * result.
     */
    public static CPENType getType(int penid, int id){
        if (pens.containsKey(penid)) {
            return pens.get(penid).entries.get(id);
        }
        return null;
    }
    
    public static String getVendorName(int penid, String adefault){
        if (pens.containsKey(penid)) {
            return pens.get(penid).name;
        }
        return adefault;
    }
    
    /**
     * Sums the number of type entries over all vendors.
     */
    public long totalCount(){
        long count = 0;
        Iterator<Map.Entry<Integer, CPEN>> it = pens.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Integer, CPEN> thisone = it.next();
            count += thisone.getValue().entries.size();
        }
        return count;
    }

    /**
     * add vendor specific metadata to objstatus
     * @param jso
     * @param buffer
     * @param offset
     * @param flowfield
     * @param sequence
     * @param dev
     */
    public static void addMeta(JSONObject jso, byte[] buffer, int offset, int flowfield[], long sequence, CDevice dev) {

        // flowfield holds position, length, type id and PEN at indexes 0 to 3, as the warning
        // below prints them. Fields of unknown vendors or types are ignored. A decoding exception
        // is logged with that layout and swallowed, so the caller can go on with the rest of the
        // record.
        if (pens.containsKey(flowfield[3])) {
            CPEN p = pens.get(flowfield[3]);
            if (p.entries.containsKey(flowfield[2])) {
                try {
                    p.entries.get(flowfield[2]).addMeta(jso, flowfield, buffer, offset, sequence, dev);
                } catch (Exception e) {
                    log.warn("pos:" + flowfield[0] + " len:" + flowfield[1] + " type:" + flowfield[2] + " pen:" + flowfield[3] + " sequence:" + sequence + " " + dev + " buffer:" + buffer.length);
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }

    }

    public void load(ROS ros) {
         
        File folder = new File(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "pens");
        File[] files= folder.listFiles();
        // Sorting by name fixes the load order, which decides whose vendor name is kept when two
        // files share a PEN number.
        Arrays.sort(files, (first, second) -> first.getName().compareTo(second.getName()));
        
        for (int i=0; i<files.length; i++) {
                loadPrepos(ros, files[i].getName());
        }         
    }

    public static HashMap<Integer, CPEN> getPens() {
        return pens;
    }

    /**
     * load PEN defs
     *
     * @param filename
     */
    void loadPrepos(ROS ros, String filename) {
        // For PEN_vendor_9.txt the parts are PEN, vendor and 9. Names without exactly three parts
        // or without the PEN prefix are ignored.
        String c[] = filename.replace(".txt", "").split("_");
        if (c.length == 3 && filename.startsWith("PEN")) {
            log.debug(c[0] + " " + c[1] + " " + c[2]);
            CPEN penvendor = CPENManager.addPENVendor(c[1], Integer.parseInt(c[2]));

            try {
                //field --- id ---desc --- title --- description 
                log.debug("Loading pen:" + filename);
                BufferedReader in = null;
                
                try {
                    in = new BufferedReader(new FileReader(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "pens" + File.separator + filename));
                } catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
                if (in != null) {
                    String s;
                    try {
                        while ((s = in.readLine()) != null) {
                            if (!s.startsWith("#")) {
                                // Three to five parts are accepted, and missing trailing parts are
                                // passed as empty strings. A non-numeric id throws out of the loop
                                // to the outer catch, which ends the loading of this file.
                                String[] d = s.split("---");
                                if (d.length == 3) {
                                    penvendor.addPen(d[0], Integer.parseInt(d[1]), d[2], "", "");
                                } else if (d.length == 4) {
                                    penvendor.addPen(d[0], Integer.parseInt(d[1]), d[2], d[3], "");
                                } else if (d.length == 5) {
                                    penvendor.addPen(d[0], Integer.parseInt(d[1]), d[2], d[3], d[4]);
                                } else {
                                    log.debug("not loading " + d.length + " " + s);
                                }
                            }
                        }

                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                    }
                    try {
                        in.close();
                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                    }
                }

            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

        }
    }
}
