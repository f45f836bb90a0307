package corrector.colorcorrector;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.util.Arrays;
import java.util.stream.DoubleStream;

/**
 * Colour corrections used by ColorCorrector. Each takes the image as an RGB ImagePlus or as an
 * array indexed [channel][pixel] and returns a new array [3][w*h] on the 0..255 scale.
 * The gains g are the inverse background colour; they are normalised to mean 1 so the background
 * becomes neutral without changing the overall brightness.
 */
public class Corrector {
	/* PIECEWISE: factor applied to the pixels darker than the background */
	private double correctionFactor = 0.9;
	
	private static double[][] toArray(ImagePlus img) {
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		int n = cp.getPixelCount();
		double[][] rgb = new double[3][n];
		for (int i = 0; i < n; i++) {
			int pix = cp.get(i);
			// Unpacks 0xRRGGBB into three 0..255 values.
			rgb[0][i] = (pix & 0xff0000) >> 16;
			rgb[1][i] = (pix & 0xff00) >> 8;
			rgb[2][i] = pix & 0xff;
		}
		return rgb;
	}
	
	/** Gains with mean 1 applied to every channel */
	private static double[][] gains(double[][] img, double[] g) {
		// g needs three entries with a non-zero mean. Example: g = {2, 1, 1} has mean 4/3 and
		// gives gains 1.5, 0.75, 0.75.
		double mean = DoubleStream.of(g).average().getAsDouble();
		double[][] out = new double[3][];
		for (int ch = 0; ch < 3; ch++) {
			final double gc = g[ch] / mean;
			out[ch] = DoubleStream.of(img[ch]).map(v -> v * gc).toArray();
		}
		return out;
	}
	
	private static double[][] scaleClip(double[][] img, double scale) {
		for (double[] ch : img) {
			// Works in place on the array it returns.
			for (int i = 0; i < ch.length; i++) ch[i] = Math.min(Math.max(ch[i] * scale, 0), 255);
		}
		return img;
	}
	
	public double[][] corrNorm(ImagePlus img, double[] g) { return corrNorm(toArray(img), g); }
	
	/** Gains only; values may leave 0..255 */
	public double[][] corrNorm(double[][] img, double[] g) {
		return gains(img, g);
	}
	
	public double[][] corrIgnoreOutliers(ImagePlus img, double[] g, double fraction) {
		return corrIgnoreOutliers(toArray(img), g, fraction);
	}
	
	/**
	 * Gains, then a scale chosen so that only <fraction> of all values exceed 255; those are
	 * clipped.
	 */
	public double[][] corrIgnoreOutliers(double[][] img, double[] g, double fraction) {
		double[][] out = gains(img, g);
		double[] all = Arrays.stream(out).flatMapToDouble(DoubleStream::of).sorted().toArray();
		// Example: fraction 0.01 over 1000 values gives idx 989. That value is mapped to 255 and
		// the 10 above it are clipped. fraction 0 picks the maximum.
		int idx = (int) Math.ceil((1.0 - fraction) * all.length) - 1;
		double top = all[Math.min(Math.max(idx, 0), all.length - 1)];
		// An all-zero image keeps scale 1, so there is no division by zero.
		return scaleClip(out, top > 0 ? 255.0 / top : 1.0);
	}
	
	public double[][] corrHueOnly(ImagePlus img, double[] g) { return corrHueOnly(toArray(img), g); }
	
	/** Gains, then each pixel rescaled to its original brightness R+G+B; not clipped */
	public double[][] corrHueOnly(double[][] img, double[] g) {
		double[][] out = gains(img, g);
		for (int i = 0; i < out[0].length; i++) {
			double before = img[0][i] + img[1][i] + img[2][i];
			double after = out[0][i] + out[1][i] + out[2][i];
			// A pixel that is black after the gains gets scale 0 and stays black.
			double s = after > 0 ? before / after : 0;
			for (int ch = 0; ch < 3; ch++) out[ch][i] *= s;
		}
		return out;
	}
	
	public double[][] corrHueOnlyClip(ImagePlus img, double[] g) { return corrHueOnlyClip(toArray(img), g); }
	
	public double[][] corrHueOnlyClip(double[][] img, double[] g) {
		return scaleClip(corrHueOnly(img, g), 1.0);
	}
	
	public double[][] corrClip(ImagePlus img, double[] g) { return corrClip(toArray(img), g); }
	
	/** Gains, then scaled so that the largest value is 255 */
	public double[][] corrClip(double[][] img, double[] g) {
		return corrIgnoreOutliers(img, g, 0.0);
	}
	
	public double[][] corrPiecewise(ImagePlus img, RGBpixel backgroundPixel) {
		return corrPiecewise(toArray(img), backgroundPixel);
	}
	
	/**
	 * Pixels with R+G+B below that of the background are multiplied by correctionFactor, the
	 * others are kept. A background whose components sum to at most 1 is a chromaticity at full
	 * brightness (L = 1) and stands for R+G+B = 3*255 times that sum.
	 */
	public double[][] corrPiecewise(double[][] img, RGBpixel backgroundPixel) {
		double bg = DoubleStream.of(backgroundPixel.getPix()).sum();
		// Example: the chromaticity (0.4, 0.3, 0.3) sums to 1 and stands for 765.
		if (bg <= 1.0) bg *= 3 * 255.0;
		double[][] out = new double[3][];
		// Copies, so the input array is not changed.
		for (int ch = 0; ch < 3; ch++) out[ch] = img[ch].clone();
		for (int i = 0; i < out[0].length; i++) {
			// Compares the uncorrected sums, so the result doesn't depend on the order the pixels
			// are processed in.
			if (img[0][i] + img[1][i] + img[2][i] < bg) {
				for (int ch = 0; ch < 3; ch++) out[ch][i] *= correctionFactor;
			}
		}
		return out;
	}
}
