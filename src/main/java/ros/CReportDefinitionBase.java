/*
 * Supplies the common fields of a report definition and one printer that writes a graph result
 * into a JSON object that the caller is building. Callers fill and read the public fields.
 * printGraphData formats each cell through CReports.getTableDataDisplay, so graph cells read like
 * table cells. It then adds the per-key summaries, the report name and the time window, and writes
 * no surrounding braces.
 */
package ros;

import java.util.Vector;

import ros.reports.CReports;

/**
 * What every report definition has: its names for the UI, its table and graph queries, and the printing
 * of graph results.
 */
public class CReportDefinitionBase {

    public String name = "";
    public String alias = "";
    public String group = "";
    public int order = 0;
    public String description = "";
    public boolean hasGraph = false;
    public boolean hasTable = false;
    public String tableQuery = "";
    public String tableInitialOrderByField = "";
    public boolean tableInitialSortDesc = true;
    public String graphQuery = "";
    /**
     * An empty array by default, so code that loops over the key fields works on a fresh
     * definition.
     */
    public String[] graphKeyfield = new String[0];
    public String graphValueField = "";
    public String graphTimeField = "";
    public boolean changeorder = true;

    /**
     * Prints the graph rows as "data" (each cell as the table prints it) and, when the result carries them,
     * the per-key summaries as "summary", followed by the time window. v[0] holds the headings, v[1] the
     * rows (Object[] in heading order), v[2] if present the summary JSON objects of each key.
     */
    public void printGraphData(Vector[] v, StringBuilder sb, CUser thisUser, CTimeWindow tw) {
        // v[0] must be present. Each row needs at least as many cells as there are headings,
        // because cell i is printed with heading i.
        Vector headings = v[0];
        // Writes a fragment that begins with a key, so the caller supplies the enclosing braces
        // and any earlier members. A missing or null row vector still yields "data":[].
        sb.append("\"data\":[");
        if (v.length > 1 && v[1] != null) {
            for (int r = 0; r < v[1].size(); r++) {
                Object[] row = (Object[]) v[1].get(r);
                sb.append(r > 0 ? ",[" : "[");
                for (int i = 0; i < headings.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    CReports.getTableDataDisplay(sb, (String) headings.get(i), row[i], thisUser, true);
                }
                sb.append("]");
            }
        }
        sb.append("]");
        // With two rows and one summary the output reads
        // "data":[[..],[..]],"summary":[{..}],"reportName":.. followed by the three time-window
        // numbers. Without v[2] the summary key is left out.
        if (v.length > 2 && v[2] != null) {
            sb.append(",\"summary\":[");
            for (int r = 0; r < v[2].size(); r++) {
                // Each summary is appended through its toString, so it must already be JSON text.
                sb.append(r > 0 ? "," : "").append(v[2].get(r));
            }
            sb.append("]");
        }
        sb.append(",\"reportName\":\"").append(name).append("\"");
        sb.append(",\"starttime\":").append(tw.getStarttime());
        sb.append(",\"endtime\":").append(tw.getEndtime());
        sb.append(",\"modder\":").append(tw.getModder());
    }
}
