package ros;

/**
 * A bar chart query over events: pre ends inside the where clause, the request's filters are added
 * after it, and post groups and orders the counts.
 */
public class CBarReport {

    public String name;
    public String pre;
    public String post;

    public CBarReport(String name, String pre, String post) {
        this.name = name;
        this.pre = pre;
        this.post = post;
    }
}
