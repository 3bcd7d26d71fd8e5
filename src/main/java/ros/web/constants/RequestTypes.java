package ros.web.constants;

/**
 * 
 * Supported Request types, add each supported service request name below 
 *
 */
public enum RequestTypes {

	REQ1("REQ1");
	
	private RequestTypes(String requestType) {
		this.value = requestType;
	}
	
	private String value;

	public String getValue() {
		return value;
	}

	/**
	 * This changes the value of a shared enum constant for every user in the JVM.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	
}
