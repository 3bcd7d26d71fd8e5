package ros;

// Utilisation bands (percent) that CInterface counts capacity samples into: below [0], [1], [2], and above.
public class CCapacityPlanning {
	public static long[] thresholdBands = new long[]{30, 60, 80};
}
