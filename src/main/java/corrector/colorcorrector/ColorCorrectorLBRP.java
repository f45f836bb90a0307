package corrector.colorcorrector;

import IsletJ.StrDefs;

import corrector.lbr.LBRProcessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Variant of ColorCorrector that works on an LBRProcessor and pixel indices instead of a pixel
 * list.
 */
public class ColorCorrectorLBRP {
	/*
	 * topvals defines the brightness of the brightest pixels included in the
	 * histogram that is searched for a peak representing the color of the
	 * background. If topvals=0.05, for example, the 5% of the pixels with the
	 * highest brightness are included in the background histogram.
	 */
	private double minVal = 0.2;
	private double topvals = 0.1;
	private int nBins = 100;
	private BGPixMethod bgMethod = BGPixMethod.MAX;
	private CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
	private boolean inventBlue = true; //Determine if invent the blue channel or not
	
	public enum BGPixMethod { 
		/*
		 * MAX and MEAN methods are used to obtain a single pixel to represent the background color
		 */
		  MAX, MEAN, MEAN_RGB;
	}
	
	public enum CorrectionMethod {
		/*
		 * Different methods to correct the image brightness:
		 * NORM - Divide all original pixels RGB values by the median RGB 
		 * (default) IGNORE_OUTLIERS - Same as NORM but restricting to pixels that would remain inside
		 * 			the limits after normalization
		 * HUE_ONLY - "white balance"?
		 * HUE_ONLY_CLIP, 
		 * CLIP
		 * PIECEWISE - Select pixels darker than the average background and multiply them
		 * 			by <correctionFactor> (set in Corrector)
		 */
		  NORM, IGNORE_OUTLIERS, HUE_ONLY, HUE_ONLY_CLIP, CLIP, PIECEWISE;
	}
	
	/**
	 * Only MAX computes a pixel; MEAN returns null, and MEAN_RGB throws.
	 */
	private RGBpixel getBRGB(ImagePlus img) {
		RGBpixel brgb = null;
		
		boolean dropBlue = false;
		// This local shadows the inventBlue field, so the field setting is ignored here.
		boolean inventBlue = false;
		LBRProcessor lbr = new LBRProcessor( (ColorProcessor)img.getProcessor(), dropBlue, inventBlue);
		
		switch(bgMethod) {
    	case MAX: 	// 2D histogram method (preferred)
    			brgb = lbrMax(lbr);
    			break;
    	case MEAN:  // average b* and r* values of the brightest pixels in the image
    			break;
    	default:
    		throw new IllegalArgumentException("Invalid method value");
    	}
    	return brgb;
	}
	
	
	/**
	 * Return threshold for identifying the <topvals> brightest pixels
	 * @param lPixels	L* pixel values
	 * @param topvals	brightness percentile
	 * @return		brightness value
	 */
	private double getThold(float[] lPixels, double topvals) {
		// Extract pixel luminance (L) values from the L pixel array 
    	// Save them in vector lvec and sort by brightness
    	double[] lvec = IntStream.range(0, lPixels.length ).mapToDouble(i -> lPixels[i]).sorted().toArray();
    	// definition of threshold brightness
    	Percentile p = new Percentile();
    	// Same percentile rule as getThold in ColorCorrector: topvals = 0.1 means the 90th
    	// percentile of L.
    	return p.evaluate(lvec, (1-topvals)*100);
	}
	
	/**
	 * Select pixels with brightness above threshold
	 * 
	 * @param lbrp	L*b*r* processor
	 * @param thold	brightness threshold
	 * @return		indices of the brightest pixels
	 */
	private int[] getBrightest(LBRProcessor lbrp, double thold) {
		int size = lbrp.getWidth() * lbrp.getHeight();
		
		// Returns flat pixel indices whose L is at least thold, in ascending order; as in
		// ColorCorrector, a saturated background whose L equals the threshold counts.
		return IntStream.range(0, size).filter( i -> lbrp.getL(i) >= thold ).toArray();
	}
	
	
	/**
	 * Bidimensional histogram of the b*-r* color coordinates
	 * of the selected pixels
	 * @param lbrp	L*b*r* processor
	 * @param idx	indices of the pixels to include
	 * @param nBins	2D histogram number of bins
	 * @return		2D histogram
	 */
	private int[] hist2(LBRProcessor lbrp, int[] idx, int nBins) {
		int h[] = new int[nBins*nBins];
		
		IntStream.of(idx).forEach(i -> {
    		// Get the b* and r* values of the input pixels
    		// Check that the b* and r* indexes are within the limits of the 2D histogram matrix
			// subtract 1 to get Java indexing
    		int iu = (int)Math.min( Math.floor(lbrp.getBr(i)*nBins) + 1, nBins) - 1;
    		int iv = (int)Math.min( Math.floor(lbrp.getRr(i)*nBins) + 1, nBins) - 1;
    		// Compute the histogram with single index
    		h[ iu*nBins + iv ]++;
		});
		return h;
	}
	
	/**
	 * Peak of the b*-r* 2D histogram
	 * @param h		2D histogram (single index)
	 * @param nBins	2D histogram number of bins
	 * @return		b* and r* values
	 */
	private double[] hist2max(int[] h, int nBins) {
		// find the position of a maximum in the LBR histogram
		int iMax = IntStream.range(0, h.length).reduce((i,j) -> h[i] < h[j] ? j : i).getAsInt();		
		// convert to 2D coordinates
		double u = (iMax/nBins + 0.5)/nBins;
		double v = (iMax%nBins + 0.5)/nBins;
		return new double[] {u,v};
	}

	private RGBpixel lbrMax(LBRProcessor lbrp) {
		float[] pixels = (float[]) lbrp.getL().getPixels();
		// Displays the L channel as a window each time this runs.
		ImagePlus lImg = new ImagePlus("L", lbrp.getL());
		lImg.show();
		
		// Extract and return the brightness threshold
		// for identifying the n brightest pixels given by topvals
		double thold = getThold(pixels, topvals);
		// Extract the brightest pixels
		int[] idx = getBrightest(lbrp, thold);

		// 2D histogram method 
		// Bi-dimensional histogram of the brightest pixels in the image
		// The color of the background is expected to be the peak brightness point (maximum in the histogram)
		int h[] = hist2(lbrp, idx, nBins);
		// Calculate b and r coordinates of the brightest point in the top percentile
		double[] bgbr = hist2max(h, nBins);
		// Convert the L/b/r values to R/G/B (for use in color correction step)
		// The L value must be equal to 1 (maximum brightness and absence of 
		// inconsistencies when converting between color spaces)
		return new RGBpixel(new LBRpixel(1.0, bgbr[0],bgbr[1]));
	}
	
	/**
	 * Computes the background pixel only and discards it; the return value is always null for RGB
	 * input.
	 */
	public ImageStack normalize(ImagePlus img) throws IllegalArgumentException {
		if( img.getType() == ImagePlus.COLOR_RGB ) {
				getBRGB(img);
    	} else {
    		throw new IllegalArgumentException(StrDefs.NOT_RGB);
    	}
		
		return null;
	}
}
