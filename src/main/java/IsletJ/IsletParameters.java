package IsletJ;

import ij.measure.Calibration;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Islet measures: diameter, volumes and Ricordi classes (50 µm wide from 50 µm, the last one
 * open). The table values are already calibrated.
 */
public class IsletParameters {

	public static final double CLASS_MIN = 50;
	public static final double CLASS_WIDTH = 50;

	private final double thrDiam;
	private final int nBins;

	/**
	 * The histogram is taken from the run's {@link ImageTable}: the one created or used last.
	 */
	public IsletParameters(Calibration cal, double thrDiam, int nBins) {
		this.thrDiam = thrDiam;
		this.nBins = nBins;
	}

	/** Geometric mean of the ellipse axes. */
	public static double diameter(double major, double minor) {
		// Example: major 120 and minor 30 give 60.
		return Math.sqrt(major * minor);
	}

	/** Sphere of the islet diameter. */
	public static double volumeSphere(double major, double minor) {
		// π/6 · d³ with d the geometric mean, i.e. π/6 · (major · minor)^1.5.
		return Math.PI / 6 * Math.pow(diameter(major, minor), 3);
	}

	/** Prolate spheroid of the ellipse axes. */
	public static double volumeSpheroid(double major, double minor) {
		// The minor axis is the one rotated about, so it counts twice.
		return Math.PI / 6 * major * minor * minor;
	}

	/** Ricordi class of a diameter, -1 below the first class. */
	public static int ricordiClass(double diam, int nBins) {
		if (diam < CLASS_MIN)
			return -1;
		// Example with nBins 7: 50 → 0, 99.9 → 0, 100 → 1, 400 → 7, capped to 6.
		return Math.min((int) ((diam - CLASS_MIN) / CLASS_WIDTH), nBins - 1);
	}

	/** Class names: "50-100", "100-150", ..., ">=350". */
	public static String[] classLabels(int nBins) {
		return IntStream.range(0, nBins).mapToObj(i -> {
			// Example: i = 0 gives "50-100"; with nBins 7, i = 6 gives ">=350".
			long low = Math.round(CLASS_MIN + i * CLASS_WIDTH);
			return i == nBins - 1 ? ">=" + low : low + "-" + Math.round(low + CLASS_WIDTH);
		}).toArray(String[]::new);
	}

	/** Islet count per class, counting the islets at or above thrDiam. */
	public static int[] histogram(IsletsTable table, double thrDiam, int nBins) {
		int[] hist = new int[nBins];
		for (int row = 0; row < table.size(); row++) {
			double d = table.getDiameter(row);
			int cls = ricordiClass(d, nBins);
			// Both must hold: a threshold below 50 still leaves out islets under 50, while a
			// higher one trims the first class.
			if (d >= thrDiam && cls >= 0)
				hist[cls]++;
		}
		return hist;
	}

	/** Islet count per class summed over the valid slices. */
	public static int[] sumHistogram(ImageTable table, double thrDiam, int nBins) {
		int[] sum = new int[nBins];
		// A null table gives all zeros.
		if (table != null)
			table.validTables().map(t -> histogram(t, thrDiam, nBins))
					.forEach(h -> Arrays.setAll(sum, i -> sum[i] + h[i]));
		return sum;
	}

	/** Count, sphere volume and spheroid volume of the islets at or above thrDiam. */
	public static double[] totals(IsletsTable table, double thrDiam) {
		// [0] count, [1] sphere volume, [2] spheroid volume; the count is stored as a double.
		double[] tot = new double[3];
		for (int row = 0; row < table.size(); row++) {
			if (table.getDiameter(row) >= thrDiam) {
				tot[0]++;
				tot[1] += table.getVolumeSphere(row);
				tot[2] += table.getVolumeSpheroid(row);
			}
		}
		return tot;
	}

	/** Islet count per class over the valid slices of the run. */
	public int[] getSumHistogram() {
		// Reads the current table at call time, not at construction.
		return sumHistogram(ImageTable.current(), thrDiam, nBins);
	}
}
