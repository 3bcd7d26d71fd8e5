/*
 * Prints, for each sample dotted address, whether CROSUtils.isPrivateAddressing accepts its
 * inet_atob form. testmodder, which main does not call, adds 256 to an address a thousand times
 * and prints its remainders modulo 2 through 13.
 */
package ros;

public class Ctest {
	public static void main(String args[]) {

		String s[] = { "1.1.1.1", "100.1.0.0", "172.21.0.0", "172.16.1.1", "10.1.2.3", "194.268.1.1", "192.168.1.1", "169.254.2.2", "2.2.2.2" };
		for (String ips : s) {
			System.out.println(CROSUtils.isPrivateAddressing(CROSUtils.inet_atob(ips)) + " " + ips);
		}
	}

	private static void testSpaceSaving() {
	}

	private static void testmodder() {
		int i = CROSUtils.inet_atoi("172.21.21.253");
		int count = 0;
		while (count < 1000) {
			i += 256;
			count += 1;
			System.out.println(CROSUtils.inet_itoa(i) + " i:" + i + "  	2:" + (i % 2) + " 	3:" + (i % 3) + " 	4:" + (i % 4) + " 	5:" + (i % 5) + " 	6:" + (i % 6) + " 	7:" + (i % 7) + " 	8:" + (i % 8) + " 	9:"
					+ (i % 9) + " 	10:" + (i % 10) + " 	11:" + (i % 11) + " 	12:" + (i % 12) + " 	13:" + (i % 13));
		}
	}

}
