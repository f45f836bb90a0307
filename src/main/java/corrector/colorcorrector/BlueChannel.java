package corrector.colorcorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import rgbstats.Percentile;

/**
 * Wraps the blue channel of an RGB image and decides whether it is effectively missing, judging by
 * a high percentile of its normalized brightness.
 */
public class BlueChannel {
	double minVal = 0.2; // Blue channel is considered missing below this normalized brightness
	double p = 0.1; // The "1.0 - p" percentile is used to estimate the maximum brightness
	private ImageProcessor ip;
	private final int w, h;
	
	public BlueChannel(ColorProcessor cp) {
		this.ip = cp.getChannel(3,null);
		this.w = cp.getWidth();
		this.h = cp.getHeight();
	}
	
	public BlueChannel(ColorProcessor cp, double minVal, double p) {
		this(cp);
		this.minVal = minVal;
		this.p = p;
	}
	
	/**
	 * True when the (1 - p) percentile, e.g. the 90th for p = 0.1, is below minVal, so a few
	 * bright outliers cannot mask a dark channel.
	 */
	public boolean isMissing() {
		Percentile pctile = new Percentile();
		double maxB = pctile.getNormalizedPercentile(1.0 - p, ip);
				
		if( maxB < minVal ) return true;
		
		return false;
	}
	
	public boolean isMissing(boolean inventBlue) {
		// Only checks the channel when inventBlue is set
		return inventBlue ? isMissing() : false;
	}
	
	public ImageProcessor getBlueProcessor() {
		return this.ip;
	}
	
	
	@Deprecated
	ImagePlus invent(ImagePlus img) {
		ImagePlus result = img;
		
		// Returns img itself when blue is present; only a missing channel produces a duplicate, so
		// callers must not assume a copy.
		if( isMissing() ) {
			IJ.log("Inventing blue channel values");
			result = img.duplicate();
			ColorProcessor cp = (ColorProcessor)result.getProcessor();
			byte[] G = cp.getChannel(2);
			// Blue is replaced by a copy of the green channel values.
			cp.setChannel(3, new ByteProcessor(w,h,G));
		}
		
		return result;
	}

}
