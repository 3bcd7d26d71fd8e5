/*
 * Pairs a raw value with its field type, which converts it when read.
 */
package ros;

public class CDataField {
	public CDataFieldType dft;
	public Object value;

	public CDataField(CDataFieldType dft) {
		this.dft = dft;
	}

	public Object getValue() {
		return dft.getValue(value);
	}

}
