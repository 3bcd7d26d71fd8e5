package ros;

/**
 * One row of attributecategories: a tag category for one attribute type (1 device, 2 interface, 4 MAC, 5 IP, 6 user).
 */
public class CAttribCategory {

	public int id;
	public int customerid;
	public int attribtype;
	public String categoryname;
	public boolean unique;
	public long lifetime;
	public String choices;
	public String url;

	CAttribCategory(int id, int customerid, int attribtype, String categoryname, Boolean unique, Long lifetime, String choices, String url) {
		this.id = id;
		this.customerid = customerid;
		this.attribtype = attribtype;
		this.categoryname = categoryname;
		this.unique = unique != null && unique;
		this.lifetime = lifetime == null ? 0 : lifetime;
		this.choices = choices;
		this.url = url;
	}

	@Override
	public String toString() {
		return categoryname;
	}
}
