/*
 * Declares an empty public class with no fields or methods.
 */
package ros.cloud.azure;

public class CAzureFlowB {
	
}
