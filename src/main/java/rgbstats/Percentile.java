package rgbstats;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Percentiles of processor values.
 */
public class Percentile {
	
	/**
	 * q-quantile (q in 0..1, linear interpolation) of the processor values divided by the
	 * maximum of its type: 255 for bytes (and RGB, taken as brightness), 65535 for shorts,
	 * 1 for floats.
	 */
	public double getNormalizedPercentile(double q, ImageProcessor ip) {
		// RGB becomes 8-bit brightness, so it is divided by 255 below.
		if (ip instanceof ColorProcessor) ip = ip.convertToByte(false);
		int n = ip.getPixelCount();
		float[] v = new float[n];
		for (int i = 0; i < n; i++) v[i] = ip.getf(i);
		Arrays.sort(v);
		// q is clamped to 0..1. n = 5 and q = 0.3 give pos 1.2, lo 1, hi 2, and the value v[1] +
		// 0.2·(v[2] − v[1]).
		double pos = Math.min(Math.max(q, 0), 1) * (n - 1);
		int lo = (int) Math.floor(pos);
		// The cap makes q = 1 read v[n-1] and not run past the end.
		int hi = Math.min(lo + 1, n - 1);
		double value = v[lo] + (pos - lo) * (v[hi] - v[lo]);
		
		double max;
		switch (ip.getBitDepth()) {
		case 8: max = 255.0; break;
		case 16: max = 65535.0; break;
		default: max = 1.0;
		}
		return value / max;
	}
}
