/*
 * Splits each RGB slice of an ImageJ image into a luminance plane and two colour-ratio planes, and
 * rebuilds RGB from them. For each slice, setLBRstack sums the channels (red plus green, plus blue
 * or a second green when three components are used) and divides each channel by that sum to get
 * the ratios. It then divides the sum by the component count, and by 255 when normalize is on.
 * Each slice is stored as a float ImageStack ordered L, Br, Rr. Reconstruction reads the slice
 * chosen by sliceIdx and multiplies back by nComponents, so nComponents and normalize must stay as
 * they were at decomposition.
 */
package corrector.lbr;

import corrector.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

@Deprecated
public class LBR {

	/**
	 * Maps colours to the 1-based channel numbers that ColorProcessor.getChannel uses: 1 red, 2
	 * green, 3 blue.
	 */
	private enum  Channel
	{
	    RED (1),
	    GREEN   (2),
	    BLUE  (3);

	    private final int channel;   

	    Channel(int channel) {
	        this.channel = channel;
	    }

	    public int toInt() { return channel; }

	}
	
	private enum  RBChannel
	{
	    RED (1),
	    BLUE (3);

	    private final int channel;   

	    RBChannel(int channel) {
	        this.channel = channel;
	    }

	    public int toInt() { return channel; }

	}
	
	/**
	 * One three-slice stack per input slice; index 0 is the one getL, setL, edgeCorrector and the
	 * size getters use, whatever sliceIdx is.
	 */
	private ImageStack[] lbr;
	/**
	 * Slice read by getCurrentSlice, setSlice, getRGBimg and getRGBarray.
	 */
	private int sliceIdx = 0;
	/**
	 * Zero for the single-image constructor, which makes setSliceIdx always pick slice 0.
	 */
	private final int nSlices;
	private boolean normalize;
	private boolean dropBlue;
	/**
	 * Divisor applied to the channel sum, 2 when blue is dropped and 3 otherwise; reconstruction
	 * multiplies by it again.
	 */
	private double nComponents;
	/**
	 * Set anew for each slice in setLBRstack, so after construction it holds the last slice's
	 * value.
	 */
	private boolean takeGreen;
	
	public LBR(ImagePlus img, boolean inventBlue) {
		this(img, true, inventBlue, false);
	}
	
	/**
	 * dropBlue, normalize and nComponents are assigned before the loop because setLBRstack reads
	 * them for every slice.
	 */
	public LBR(ImagePlus img, boolean dropBlue, boolean inventBlue, boolean normalize) {
		this.normalize = normalize;
		this.dropBlue = dropBlue;
		nSlices = img.getImageStackSize();
		lbr = new ImageStack[nSlices];
		nComponents = dropBlue ? 2 : 3;
		ImageStack imgStack = img.getStack();
		for (int slice = 0; slice < nSlices; slice++) {
			// ImageStack numbers slices from 1, hence slice+1; the cast requires every slice to be
			// RGB.
			ColorProcessor ip = (ColorProcessor)imgStack.getProcessor(slice+1);
			lbr[slice] = setLBRstack(ip, inventBlue);
		}
	}
	
	/**
	 * Decomposes only the current processor into lbr[0] and always drops blue, so L is red plus
	 * green over 2.
	 */
	public LBR(ImagePlus img, boolean inventBlue, boolean normalize) {
		lbr = new ImageStack[1];
		this.normalize = normalize;
		nSlices = 0;
		dropBlue = true;
		nComponents = dropBlue ? 2 : 3;
		lbr[0] = setLBRstack((ColorProcessor)img.getProcessor(), inventBlue);
	}

	/**
	 * Returns channel divided by the unscaled channel sum, pixel by pixel; L is only read.
	 * Example: R=90 with sum 180 gives 0.5.
	 */
	private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		FloatProcessor cp = ip.convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(cp);
		
		// Each pixel becomes channel/L; a black pixel (L = 0) has channel 0 too and takes ratio 0
		// instead of the NaN of 0/0, so its R, G and B come back as 0.
		blitter.copyBits(L, 0, 0, Blitter.DIVIDE); 
		for (int i = 0; i < w*h; i++)
			if (L.getf(i) == 0) cp.setf(i, 0);
		return cp;
	}
	
	/**
	 * Builds the per-pixel channel sum as floats: G+R with two components, or with three G+B+R, or
	 * 2G+R when takeGreen is set. Example: R=90, G=60, B=30 gives 180.
	 */
	private FloatProcessor getLcomponent(ColorProcessor in, boolean takeGreen) {
		FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(out);
		if (nComponents == 3) {
			if (takeGreen) {
				out.multiply(2.0);
			} else {
				FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
				blitter.copyBits(b, 0, 0, Blitter.ADD);				
			}
		}
		
		FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
		blitter.copyBits(r, 0, 0, Blitter.ADD);
		return out;
	}
	
	/**
	 * Ratios are taken from Lp before it is divided by nComponents, so Rr and Br are channel/sum;
	 * dividing first would scale them. With blue dropped, Br stays a zero-filled plane.
	 */
	private ImageStack setLBRstack(ColorProcessor ip, boolean inventBlue) {
		takeGreen = new BlueChannel(ip).isMissing(inventBlue);
		ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
		ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
		ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
		
		FloatProcessor Lp = getLcomponent(ip, takeGreen);
		
		FloatProcessor Rrp = getColorWeight(Rp, Lp);
		FloatProcessor Brp = new FloatProcessor(Rrp.getWidth(), Rrp.getHeight());
		
		if (!dropBlue) {
			Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
		}
		// Example: sum 180 with three components gives L=60, or 60/255≈0.235 with normalize.
		Lp.multiply(1/nComponents);
		if (normalize)
			Lp.multiply(1.0/255);
		float[] L = (float[]) Lp.getPixels();
		float[] Rr = (float[]) Rrp.getPixels();
		float[] Br = (float[]) Brp.getPixels();
		// The order L, Br, Rr is what getComponent, getGreen and getRGBarray index as 1, 2, 3.
		ImageStack lbr = new ImageStack(ip.getWidth(), ip.getHeight());
		lbr.addSlice("L", L);
		lbr.addSlice("Br", Br);
		lbr.addSlice("Rr", Rr);
		return lbr;
	}
	
	/**
	 * Returns a float copy of the first stack's L, so edits reach the stored plane only through
	 * setL.
	 */
	public FloatProcessor getL() {
		return lbr[0].getProcessor(1).duplicate().convertToFloatProcessor();
	}
	
	/**
	 * Replaces L of the first stack in place; the ratio planes stay, so RGB rebuilt afterwards
	 * pairs the new L with the old ratios.
	 */
	public void setL(FloatProcessor fp) {
			lbr[0].setProcessor(fp, 1);
	}
	
	/**
	 * Sets the ROI on ip itself; edge 5 on a 100x80 image yields the 90x70 region at (5,5). With
	 * edge 0 or less, crop uses whatever ROI ip already has.
	 */
	private FloatProcessor getTrimmed(ImageProcessor ip, int edge) {
		if (edge > 0) {
			int w = ip.getWidth();
			int h =ip.getHeight();
			ip.setRoi(new Roi(new Rectangle(edge, edge, w-2*edge, h-2*edge)));
		}
		return (FloatProcessor) ip.crop();
	}

	public FloatProcessor getL(int crop, int extCanvas) {
		FloatProcessor L = getL();
		if (crop > 0)
			L = getTrimmed(L, crop);

		return L;
	}
	
	/**
	 * Rebuilds the Br and Rr slices of the first stack: a plane filled with 0.33, roughly each
	 * channel's share of a gray pixel with three components, gets the interior copied over it.
	 * Example: edgeWidth 3 on 50x40 copies the 44x34 interior to (3,3).
	 */
	public void edgeCorrector(int edgeWidth) {
		int w = lbr[0].getWidth();
		int h = lbr[0].getHeight();
		for (int i = 1; i < 3; i++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			fp.set(0.33);
			FloatProcessor rc = (FloatProcessor) lbr[0].getProcessor(i+1);
			// Only the border of edgeWidth pixels keeps the 0.33 fill.
			rc.setRoi(edgeWidth, edgeWidth, w-(2*edgeWidth), h-(2*edgeWidth));
			Blitter blitter = new FloatBlitter(fp);
			blitter.copyBits(rc.crop(), edgeWidth, edgeWidth, Blitter.COPY);
			lbr[0].setProcessor(fp, i+1);
		}
	}
	
	public ImageStack getCurrentSlice() { return getSlice(sliceIdx); }
	
	/**
	 * Counts stacks, which is 1 for the single-image constructor even though nSlices is 0.
	 */
	public int getNSlices() { return lbr.length; }
	
	public ImageStack getSlice(int idx) { return lbr[idx]; }
	
	/**
	 * Indices at or above nSlices are clamped to the last slice.
	 */
	public void setSliceIdx(int idx) { sliceIdx = idx < nSlices ? idx : lbr.length-1; }

	/**
	 * Replaces the stack at sliceIdx; reconstruction reads it in the L, Br, Rr order.
	 */
	public void setSlice(ImageStack stack) {
		lbr[sliceIdx] = stack;
	}
	
	
	/**
	 * Rebuilds red (proc 3) or blue (proc 2) on copies as L*nComponents*ratio, times 255 if
	 * normalized, setting values above 255 to 255 before the unscaled byte conversion. Example:
	 * L=60, three components, Rr=0.5 gives 90.
	 */
	private ByteProcessor getComponent(ImageStack lbr, int proc) {
		FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
		FloatProcessor Cr = (FloatProcessor) lbr.getProcessor(proc).duplicate();
		
		L.multiply(nComponents);
		FloatBlitter bl = new FloatBlitter(Cr);
		bl.copyBits(L, 0, 0, Blitter.MULTIPLY);
		if (normalize)
			Cr.multiply(255.0);
		Cr.max(255.0);

		return Cr.convertToByteProcessor(false);
	}

	/**
	 * Green is what remains of the sum after red and blue: L=60, three components, Br=1/6, Rr=0.5
	 * gives 60. With blue dropped Br is 0, and with takeGreen Br holds green's ratio of R+2G, so
	 * the remainder is still green; negatives are raised to 0.
	 */
	private ByteProcessor getGreen(ImageStack lbr) {	
		FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
		FloatProcessor Br = (FloatProcessor) lbr.getProcessor(2).duplicate();
		FloatProcessor Rr = (FloatProcessor) lbr.getProcessor(3).duplicate();

		float diff;
		for (int i = 0; i < L.getPixelCount(); i++) {
			diff = 1.0F - Br.getf(i) - Rr.getf(i);
			float pix = L.getf(i) * (float)nComponents * diff;
			L.setf(i, pix);
		}
		L.min(0.0);
		if (normalize)
			L.multiply(255.0);

		return L.convertToByteProcessor(false);
	}
	
	private ImageProcessor getRGBSlice() {
		ByteProcessor Rbp = getComponent(lbr[sliceIdx], 3);
		ByteProcessor Bbp = getComponent(lbr[sliceIdx], 2);

		ByteProcessor Lbp = getGreen(lbr[sliceIdx]);
		ColorProcessor ip = new ColorProcessor(Lbp.getWidth(), Lbp.getHeight());
		ip.setChannel(1, Rbp);
		ip.setChannel(2, Lbp);
		ip.setChannel(3, Bbp);
		return ip;
	}
	public ImagePlus getRGBimg() {return getRGBimg("RGB"); }
	
	public ImagePlus getRGBimg(String title) {
		return new ImagePlus(title, getRGBSlice());
	}

	/**
	 * Returns doubles indexed [channel][pixel] without clamping or byte conversion; with normalize
	 * on, values stay divided by 255.
	 */
	public double[][] getRGBarray() {
		float[] L = (float[]) lbr[sliceIdx].getPixels(1);
		float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
		float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);
		double l, r, g, b;
		int size = L.length;
		double[][] rgb = new double[3][size];
		double scale = 1;
		for (int i = 0; i < size; i++) {
			l = L[i] * nComponents * scale;
			r = l * Rr[i];
			b = l * Br[i];
			// Same remainder as getGreen, before its clamp.
			g = l - r - b;
			
			rgb[0][i] = r;
			rgb[1][i] = g;
			rgb[2][i] = b;
		}
		return rgb;
	}
	
	public int getWidth() {return lbr[0].getWidth(); }
	
	public int getHeight() {return lbr[0].getHeight(); }
	

}
