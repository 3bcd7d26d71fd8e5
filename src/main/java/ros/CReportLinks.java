/*
 * Holds one report link's URL, label and popout flag as public fields set by the constructor.
 */
package ros;

/**
 * A link to an outside report page shown in the UI (table reportlinks); popout opens it in a new window.
 */
public class CReportLinks {

    public String url;
    public String display;
    public boolean popout;

    public CReportLinks(String url, String display, boolean popout) {
        this.url = url;
        this.display = display;
        this.popout = popout;
    }
}
