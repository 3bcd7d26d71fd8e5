/*
 * Declares the fixed set of configuration sections offered for export, each as a named
 * CExportItem, and exposes that list through getExportItems.
 */
package ros;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CExportItems {
    private final static Logger log = Logger.getLogger(CExportItems.class);

    /**
     * Section labels; only some of them appear in exportItems below.
     */
    public static final String EXP_NAMED_PORTS = "Named Ports";
    public static final String EXP_FLOW_DEFAPP_PROFILES = "Flow Objects, Defined Applications, Profiles";
    public static final String EXP_FLOW_OBJECTS = "Flow Objects";
    public static final String EXP_DEF_APP = "Defined Applications";
    public static final String EXP_PROFILES = "Profiles";
    public static final String EXP_DEF_SVC = "Defined Services";
    public static final String EXP_GENERAL = "General Settings";
    public static final String EXP_STORAGE = "Storage";
    public static final String EXP_SYSLOG_PARSERS = "Syslog Parsers";
    public static final String EXP_SYSLOG_PARSERS_DEFAULT = "Syslog Parsers Default";
    /**
     * Arrays.asList returns a fixed-size list, so adding or removing entries throws; all six
     * entries are created with true.
     */
    public static final List<CExportItem> exportItems = Arrays.asList(new  CExportItem[]{ 
        new CExportItem(EXP_NAMED_PORTS, true), 
        new CExportItem(EXP_FLOW_DEFAPP_PROFILES, true),
        new CExportItem(EXP_DEF_SVC, true),
        new CExportItem(EXP_GENERAL, true),
        new CExportItem(EXP_STORAGE, true),
        new CExportItem(EXP_SYSLOG_PARSERS, true),
        });
    
    /**
     * Returns the shared static list itself, not a copy.
     */
    public static List<CExportItem> getExportItems() {
        return exportItems;
    }
}
