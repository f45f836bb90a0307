package corrector.colorcorrector;

import IsletJ.StrDefs;

import corrector.lbr.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class ColorCorrector {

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
		 * mean and max methods are used to obtain a single pixel to represent the background color
		 */
		  MAX, MEAN, MEAN_RGB;
	}
	
	public enum CorrectionMethod {
		/*
		 * Different methods to correct the image brightness:
		 * NORM - Divide all original pixels RGB values by the median RGB 
		 * IGNORE_OUTLIERS (default) - Same as NORM but restricting to pixels that would remain inside
		 * 			the limits after normalization
		 * HUE_ONLY - "white balance"?
		 * HUE_ONLY_CLIP, 
		 * CLIP - Similar to normalization with 100% confidence bounds
		 * PIECEWISE - Select pixels darker than the average background and multiply them
		 * 			by <correctionFactor> (set in Corrector)
		 */
		  NORM, IGNORE_OUTLIERS, HUE_ONLY, HUE_ONLY_CLIP, CLIP, PIECEWISE;
	}
	
	
	public ColorCorrector() {/* Empty constructor */}
	
	public ColorCorrector(double topvals, int nBins, BGPixMethod method, CorrectionMethod correction, boolean inventBlue) {
		this.topvals = topvals;
		this.nBins = nBins;
		this.bgMethod = method;
		this.correction = correction;
		this.inventBlue = inventBlue;
	}
	
/***************************	Builder pattern constructor	***************************/

	public static class Builder {
		private double minVal = 0.2;
		private double topvals = 0.1;
		private int nBins = 100;
		private BGPixMethod bgMethod = BGPixMethod.MAX;
		private CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
		private boolean inventBlue = true; //Determine if invent the blue channel or not
		
		public Builder() {
			/* Empty constructor */
		}
		
		public Builder topvals(double topvals) {
			this.topvals = topvals;
			return this;
		}
		
		public Builder nBins(int nBins) {
			this.nBins = nBins;
			return this;
		}
		
		public Builder bgMethod(BGPixMethod method) {
			this.bgMethod = method;
			return this;
		}
		
		public Builder correction(CorrectionMethod correction) {
			this.correction = correction;
			return this;
		}
		
		public Builder inventBlue(boolean inventBlue) {
			this.inventBlue = inventBlue;
			return this;
		}
		
		public ColorCorrector build() {
			return new ColorCorrector(this);
		}
	}
	
	private ColorCorrector(Builder builder) { // called from Builder object
		this.topvals = builder.topvals;
		this.nBins = builder.nBins;
		this.bgMethod = builder.bgMethod;
		this.correction = builder.correction;
		this.inventBlue = builder.inventBlue;
	}

	/**
	 * Return threshold for identifying the <topvals> brightest pixels
	 * @param lbr	L*b*r* pixels list
	 * @param topvals	brightness percentile
	 * @return		brightness value
	 */
	private double getThold(List<LBRpixel> lbr, double topvals) {
		// Extract pixel luminance (L) values from the LBRpixels list 
    	// Save them in vector lvec and sort by brightness
    	double[] lvec = lbr.stream().mapToDouble(x->x.getL()).sorted().toArray();
    	// definition of threshold brightness
    	Percentile p = new Percentile();
    	// Percentile expects a value in (0, 100], so topvals = 0.1 becomes the 90th percentile of
    	// L, above which lie the brightest 10% of the pixels.
    	return p.evaluate(lvec, (1-topvals)*100);
	}

	/**
	 * Select pixels with brightness above threshold
	 * 
	 * @param lbr	L*b*r* pixels list
	 * @param thold	brightness threshold
	 * @return		brightest pixels list
	 */
	private List<LBRpixel> getBrightest(List<LBRpixel> lbr, double thold) {
		double[] lvec = lbr.stream().mapToDouble(x->x.getL()).toArray();
		
		// Create a list (br) with the brightest N pixels, 
		// being N the number of pixels in the top percentile 
		// Pixels at the threshold count too: on a saturated background most pixels share the
		// largest L, and the threshold equals it.
		int nBrightest = (int)IntStream.range(0, lvec.length).filter(i->lvec[i] >= thold).count();
		List<LBRpixel> br = new ArrayList<LBRpixel>(nBrightest);
		lbr.stream().filter(x->x.getL() >= thold).forEach(pixel->br.add(pixel));
		
		return br;
	}

	/**
	 * Bidimensional histogram of the b*-r* color coordinates
	 * of the pixels in the input list
	 * @param pix	LBR pixels list
	 * @param nBins	2D histogram number of bins
	 * @return		2D histogram
	 */
	private int[] hist2(List<LBRpixel> pix, int nBins) {
		int h[] = new int[nBins*nBins];
		pix.stream().forEach(x->{
    		// Get the b* and r* values of the input pixels
    		// Check that the b* and r* indexes are within the limits of the 2D histogram matrix
			// subtract 1 to get Java indexing
    		int iu = (int)Math.min( Math.floor(x.getB()*nBins) + 1, nBins) - 1;
    		int iv = (int)Math.min( Math.floor(x.getR()*nBins) + 1, nBins) - 1;
    		// Compute the histogram with single index
    		h[ iu*nBins + iv ]++;
    		} );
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

	private double[] getMean(List<LBRpixel> pixels) {
		double sumB = pixels.stream().mapToDouble(e->e.getB()).sum(); // Sum of all B values
		double sumR = pixels.stream().mapToDouble(e->e.getR()).sum(); // Sum of all R values
		// n is declared as double for getting a double mean
		double n = pixels.size();
		return new double[] {sumB/n, sumR/n};
	}
	
	/**
	 * Relies on lbr being in the same order as the processor pixels, so list position i is pixel
	 * index i.
	 */
	private double[] getMeanRGB(ColorProcessor cp, List<LBRpixel> lbr, double thold) {
		int i = 0;
		RGBmean mean = new RGBmean();
		Iterator<LBRpixel> it = lbr.iterator();
		while(it.hasNext()) {
			if( it.next().getL() > thold ) { mean.add(cp.get(i)); }
			i++;
		}
		return mean.getMean();
	}
	
	/**
	 * rgb is indexed [channel][pixel]; pixel order must match lbr. With no pixel above thold, cnt
	 * is 0 and every mean is NaN.
	 */
	private double[] getMeanRGB(double[][] rgb, List<LBRpixel> lbr, double thold) {
		int i=0;
		int cnt = 0;
		int nChan = 3; // Number of channels in the image (RGB)
		double[] sum = {0, 0, 0};
		
		Iterator<LBRpixel> it = lbr.iterator();
		while(it.hasNext()) {
			if( it.next().getL() > thold ) {
				for(int ch=0; ch<nChan ; ch++) {
					sum[ch] += rgb[ch][i];
				}
				cnt++;
			}
			i++;
		}
		
		// Sum values are divided by the number of selected pixels
		double nElem = cnt;
		return DoubleStream.of(sum).map(e->e/nElem).toArray();
	}

	/**
	 * Used only for MAX and MEAN; L is fixed at 1.0, so the result carries the background
	 * chromaticity at full brightness.
	 */
	private RGBpixel getBRGB(List<LBRpixel> lbr) {
		RGBpixel brgb;
		// Extract and return the brightness threshold
		// for identifying the n brightest pixels given by topvals
		double thold = getThold(lbr, topvals);
		// Extract the brightest pixels
		List<LBRpixel> br = getBrightest(lbr, thold);
		// bgMethod can be MAX or MEAN
    	switch(bgMethod) {
    	case MAX: 	// 2D histogram method (preferred)
    			// Bi-dimensional histogram of the brightest pixels in the image
    			// The color of the background is expected to be the peak brightness point (maximum in the histogram)
    			int h[] = hist2(br, nBins);
    			// Calculate b and r coordinates of the brightest point in the top percentile
    			double[] bgbr = hist2max(h, nBins);
    			// Convert the L/b/r values to R/G/B (for use in color correction step)
    			// The L value must be equal to 1 (maximum brightness and absence of 
    			// inconsistencies when converting between color spaces)
    			brgb = new RGBpixel(new LBRpixel(1.0, bgbr[0],bgbr[1]));
    			break;
    	case MEAN:  // average b* and r* values of the brightest pixels in the image
    			// b*-r* mean of the brightest pixels
    			double[] bbr = getMean(br);
    			brgb = new RGBpixel(new LBRpixel(1.0, bbr[0], bbr[1]));
    			break;
    	// MEAN_RGB is handled by the callers and reaches this branch only if passed here directly.
    	default:
    		throw new IllegalArgumentException("Invalid method value");
    	}
    	return brgb;
	}
	
	/*
	 * Fix missing blue channel before HSL conversion
	 */
	private ImageProcessor fixBlue(ColorProcessor cp) {
		BlueChannel blue = new BlueChannel(cp);
    	// Modifies cp in place; the caller's image processor is changed, not a copy.
    	if( blue.isMissing() ) {
    		cp.setChannel(3, cp.getChannel(2, null));
    	}
    	return cp;
	}
	
	/**
	 * With inventBlue set, the input image's blue channel may be overwritten before the L*b*r*
	 * list is built.
	 */
	private RGBpixel getBRGB(ImagePlus img) {
		RGBpixel brgb;
		
		// Fix missing blue channel before HSL conversion
    	if( inventBlue ) {
    		ImageProcessor ip = fixBlue( (ColorProcessor)img.getProcessor() );
    		img.setProcessor(ip);
    	}
		
		List<LBRpixel> lbr = new LBRlist(img, inventBlue).getLBRList();
    	switch(bgMethod) {
    	case MAX:   // 2D histogram method (preferred)		
    	case MEAN:  // average b* and r* values of the brightest pixels in the image
    			brgb = getBRGB(lbr);
    			break;
    	case MEAN_RGB: // mean RGB of the brightest pixels
    			double thold = getThold(lbr, topvals);
    			// Reads the processor after any blue fix, so the RGB mean includes the copied
    			// green values.
    			double[] res = getMeanRGB( (ColorProcessor)img.getProcessor() , lbr, thold);
    			brgb = new RGBpixel(res[0], res[1], res[2]);
    			break;
    	default:
    		throw new IllegalArgumentException("Invalid method value");
    	}
    	return brgb;
	}
	
	private RGBpixel getBRGB(LBR stack) {
		RGBpixel brgb;
		List<LBRpixel> lbr = new LBRlist(stack, inventBlue).getLBRList();
    	switch(bgMethod) {
    	case MAX:   // 2D histogram method (preferred)		
    	case MEAN:  // average b* and r* values of the brightest pixels in the image
    			brgb = getBRGB(lbr);
    			break;
    	case MEAN_RGB: // mean RGB of the brightest pixels
    			double[][] rgb = stack.getRGBarray();
    			double thold = getThold(lbr, topvals);
    			double[] pix = getMeanRGB(rgb, lbr, thold);
    			brgb = new RGBpixel(pix[0], pix[1], pix[2]);
    			break;
    	default:
    		throw new IllegalArgumentException("Invalid method value");
    	}
    	return brgb;
	}

	
	
	public ImageStack normalize(ImagePlus img) throws IllegalArgumentException {
		double[][] result = null;
    	
    	if( img.getType() == ImagePlus.COLOR_RGB ) {
    		RGBpixel brgb = getBRGB(img);
            
            // Transformation coefficients from source brgb to white
            // each coefficient is the inverse of the corresponding background component
            double[] g = DoubleStream.of( brgb.getPix() ).map(e->1/e).toArray();
                
            // No default branch; an unhandled correction value leaves result null and
            // convertToFloat then fails.
            switch(correction) {
            case NORM:
            	result = new Corrector().corrNorm(img,g);
            	break;
            case IGNORE_OUTLIERS:
            	// 0.01 is passed as the outlier fraction parameter of corrIgnoreOutliers.
            	result = new Corrector().corrIgnoreOutliers(img,g,0.01);
            	break;
            case HUE_ONLY:
            	result = new Corrector().corrHueOnly(img,g);
            	break;
            case HUE_ONLY_CLIP:
            	result = new Corrector().corrHueOnlyClip(img,g);
            	break;
            case CLIP:
            	result = new Corrector().corrClip(img,g);
            	break;
            case PIECEWISE:
            	// PIECEWISE uses the background pixel itself rather than the inverse coefficients.
            	result = new Corrector().corrPiecewise(img,brgb);
            	break;
            }
    	} else {
    		throw new IllegalArgumentException(StrDefs.NOT_RGB);
    	}
		return convertToFloat(result,img.getWidth(),img.getHeight());
	}
	
	/**
	 * One float slice per channel array, each of length w*h.
	 */
	private ImageStack convertToFloat(double[][] pixArray, int w, int h) {
		ImageStack stack = new ImageStack(w,h);
		for( int idx = 0; idx < pixArray.length; idx ++) {
			ImageProcessor ip = new FloatProcessor(w,h,pixArray[idx]);
			stack.addSlice(ip);
		}
		return stack;
	}
	
	/**
	 * Same correction as the ImagePlus overload but works on the precomputed L*b*r* stack and its
	 * RGB array.
	 */
	public ImageStack normalize(LBR lbrStack) {
		double[][] result = null;
		
		RGBpixel brgb = getBRGB(lbrStack);
		double[][] img = lbrStack.getRGBarray();
		
        // Transformation coefficients from source rgb to white
        // Each coefficient is the inverse of the corresponding background component
        double[] g = DoubleStream.of( brgb.getPix() ).map(e->1/e).toArray();
        
        switch(correction) {
        case NORM:
        	result = new Corrector().corrNorm(img,g);
        	break;
        case IGNORE_OUTLIERS:
        	result = new Corrector().corrIgnoreOutliers(img,g,0.01);
        	break;
        case HUE_ONLY:
        	result = new Corrector().corrHueOnly(img,g);
        	break;
        case HUE_ONLY_CLIP:
        	result = new Corrector().corrHueOnlyClip(img,g);
        	break;
        case CLIP:
        	result = new Corrector().corrClip(img,g);
        	break;
        case PIECEWISE:
        	result = new Corrector().corrPiecewise(img,brgb);
        	break;
        }
        
		return convertToFloat(result,lbrStack.getWidth(),lbrStack.getHeight());
	}
	
	
}
