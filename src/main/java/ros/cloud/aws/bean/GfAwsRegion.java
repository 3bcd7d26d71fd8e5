/*
 * An immutable pair: both fields are final, set in the constructor and read only through the
 * getters.
 */
package ros.cloud.aws.bean;

/**
 * One entry of the AWS region list: the region id and the label shown for it.
 */
public class GfAwsRegion {

	private final String value;
	private final String label;

	public GfAwsRegion(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
