/*
 * Decomposes one RGB image into three float planes, L (channel sum over component count and
 * lbrScale) and the Br and Rr channel/sum ratios, and rebuilds RGB from them. The Builder reaches
 * the private constructor and setLBR with its own scale, while the public constructor uses getLBR
 * with the default lbrScale of 255. getRGB multiplies back by the component count derived from
 * dropBlue and by lbrScale, so both must stay as at construction. getL returns the live plane and
 * setL replaces it, so either changes what getRGB rebuilds.
 */
package corrector.lbr;

import corrector.colorcorrector.BlueChannel;

import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class LBRProcessor {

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
	 * Planes in order L, Br, Rr; getComponent indexes them as proc-1.
	 */
	private FloatProcessor[] lbr = new FloatProcessor[3];
	private ImageProcessor green;
	/**
	 * Each instance keeps its own scale and dropBlue, with which it reconstructs RGB.
	 */
	private double lbrScale = 255.0;
	private boolean dropBlue = false;
	private final int width, height;
	
	/**
	 * Defaults to dropping blue; keepBlue or inventBlue switch to three components, and inventBlue
	 * also passes true to BlueChannel.isMissing.
	 */
	public static class Builder {
		private final ColorProcessor cp;
		private final double scale;
		private boolean dropBlue = true;
		private boolean inventBlue = false;
		
		public Builder(ColorProcessor cp, boolean normalize) {
			scale = normalize ? 255.0 : 1.0;
			this.cp = cp;
		}
		public Builder keepBlue() {
			dropBlue = false;
			return this;
		}
		public Builder inventBlue() {
			inventBlue = true;
			dropBlue = false;
			return this;
		}
		public LBRProcessor build() {
			return new LBRProcessor(cp, dropBlue, inventBlue, scale);
		}
	}
	
	private LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue, double scale) {
		// The builder passes 255 when normalizing, so L is stored in 0..1; the public constructor
		// keeps the default scale of 255.
		lbrScale = scale;
		this.dropBlue = dropBlue;
		lbr = setLBR(cp, inventBlue, dropBlue, scale);
		width = cp.getWidth();
		height = cp.getHeight();
	}
	
	/**
	 * Same as getLBR but takes the scale as a parameter and keeps no copy of green. Ratios come
	 * from Lp before it is divided, so they are channel/sum; with blue dropped Br is zero-filled
	 * and takeGreen is not computed.
	 */
	private FloatProcessor[] setLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue, double lbrScale) {
		boolean takeGreen = false;
		if (!dropBlue)
			takeGreen = new BlueChannel(ip).isMissing(inventBlue);
		ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
		ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
		ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
		FloatProcessor Lp = getL(ip, dropBlue, takeGreen);
		FloatProcessor Rrp = getColorWeight(Rp, Lp);
		FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());
		
		double nComponents = dropBlue ? 2.0 : 3.0;
		if (!dropBlue) {
			Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
		}
		// Example with scale 255 and three components: R=90, G=60, B=30 gives sum 180, Rr=0.5,
		// Br=1/6, L=180/765≈0.235.
		Lp.multiply(1.0/(lbrScale*nComponents));
		FloatProcessor[] lbr = new FloatProcessor[3];
		lbr[0] = Lp;
		lbr[1] = Brp;
		lbr[2] = Rrp;
		return lbr;
	}
	
	/**
	 * getLBR runs before the fields are set; it uses lbrScale's initial 255 and gets dropBlue as
	 * an argument.
	 */
	public LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue) {
		lbr = getLBR(cp, inventBlue, dropBlue);
		this.dropBlue = dropBlue;
		width = cp.getWidth();
		height = cp.getHeight();
	}
	
	public ColorProcessor getRGB() {
		ByteProcessor Rbp = getComponent(lbr, 3);
		ByteProcessor Bbp = getComponent(lbr, 2);
		ByteProcessor Lbp = getGreen(lbr, Rbp, Bbp);
		ColorProcessor ip = new ColorProcessor(lbr[0].getWidth(), lbr[0].getHeight());
		ip.setChannel(1, Rbp);
		ip.setChannel(2, Lbp);
		ip.setChannel(3, Bbp);		
		return ip; 
	}
	
	private FloatProcessor[] getLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue) {
		boolean takeGreen = false;
		if (!dropBlue)
			takeGreen = new BlueChannel(ip).isMissing(inventBlue);
		ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
		ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
		ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
		green = Gp.duplicate();
		FloatProcessor Lp = getL(ip, dropBlue, takeGreen);
		FloatProcessor Rrp = getColorWeight(Rp, Lp);
		FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());
		
		double nComponents = dropBlue ? 2.0 : 3.0;
		if (!dropBlue) {
			Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
		}
		Lp.multiply(1.0/(lbrScale*nComponents));
		FloatProcessor[] lbr = new FloatProcessor[3];
		lbr[0] = Lp;
		lbr[1] = Brp;
		lbr[2] = Rrp;
		return lbr;
	}
	
	/**
	 * Divides the channel by the unscaled sum on a float copy; pixels whose sum is 0 are not reset
	 * afterwards.
	 */
	private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L) {
		FloatProcessor cp = ip.convertToFloatProcessor();
		cp.copyBits(L, 0, 0, Blitter.DIVIDE);
		return cp;
	}
	
	/**
	 * G plus R, plus B or, with takeGreen, another G, unless blue is dropped.
	 */
	private FloatProcessor getL(ColorProcessor in, boolean dropBlue, boolean takeGreen) {
		FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();
		if (!dropBlue) {
			if (takeGreen) {
				out.multiply(2.0);
			} else {
				FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
				out.copyBits(b, 0, 0, Blitter.ADD);				
			}
		}
		FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
		out.copyBits(r, 0, 0, Blitter.ADD);
		return out;
	}

	/**
	 * Computes L*nComponents*ratio*lbrScale on copies and sets values above 255 to 255; for the
	 * example, 0.235*3*0.5*255 gives 90 for red.
	 */
	private ByteProcessor getComponent(FloatProcessor[] lbr, int proc) {
		FloatProcessor L = (FloatProcessor) lbr[0].duplicate();
		FloatProcessor Cr = (FloatProcessor) lbr[proc-1].duplicate();
		
		double nComponents = dropBlue ? 2.0 : 3.0;
		L.multiply(nComponents);
		FloatBlitter bl = new FloatBlitter(Cr);
		bl.copyBits(L, 0, 0, Blitter.MULTIPLY);
		// Reconstructed R and B are multiplied by lbrScale, as green is in getGreen.
		Cr.multiply(lbrScale);
		Cr.max(255.0);

		return Cr.convertToByteProcessor(false);
	}

	/**
	 * Green is the share left after Br and Rr; for the example, 0.235*3*(1-1/6-0.5)*255 gives 60.
	 * Negatives are raised to 0.
	 */
	private ByteProcessor getGreen(FloatProcessor[] lbr, ByteProcessor R, ByteProcessor B) {	
		FloatProcessor L = (FloatProcessor) lbr[0].duplicate();
		FloatProcessor Br = (FloatProcessor) lbr[1].duplicate();
		FloatProcessor Rr = (FloatProcessor) lbr[2].duplicate();

		double nComponents = dropBlue ? 2.0 : 3.0;
		L.multiply(nComponents);
		for (int i = 0; i < L.getPixelCount(); i++) {
			L.setf(i, L.getf(i) * (1f - Br.getf(i) - Rr.getf(i)));
		}
		L.min(0.0);
		L.multiply(lbrScale);

		return L.convertToByteProcessor(false);
	}
	
	//-------------------Borders----------------------
	public void setGrayEdge(int nPixels) {
		int w = width;
		int h = height;
		for (int i = 1; i < 3; i++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			fp.set(0.33);
			ImageProcessor rc = lbr[i];
			// Only the border of nPixels pixels keeps the 0.33 fill.
			rc.setRoi(nPixels, nPixels, w-(2*nPixels), h-(2*nPixels));
			fp.copyBits(rc.crop(), nPixels, nPixels, Blitter.COPY);
			lbr[i] = fp;
		}
	}
	
	/**
	 * Returns a cropped copy of L trimmed by crop pixels on each side; the ROI is set on the
	 * stored L and stays there.
	 */
	public FloatProcessor adjustCanvasL(int extend, int crop) {
		ImageProcessor ip = lbr[0];
		if (crop > 0) {
			int w = ip.getWidth();
			int h =ip.getHeight();
			ip.setRoi(new Roi(new Rectangle(crop, crop, w-2*crop, h-2*crop)));
		}
		return (FloatProcessor) ip.crop();
	}
	
	/**
	 * Pixel count from construction; getL(i), getRr(i) and getBr(i) take row-major indices below
	 * it.
	 */
	public int size() {
		return width*height;
	}
	
	/**
	 * Returns the stored plane itself, not a copy.
	 */
	public FloatProcessor getL() {
		return lbr[0];
	}
	
	public double getL(int i) {
		return lbr[0].getf(i);
	}
	
	public double getRr(int i) {
		return lbr[2].getf(i);
	}
	
	public double getBr(int i) {
		return lbr[1].getf(i);
	}
	
	/**
	 * No size check; width and height keep their construction values.
	 */
	public void setL(FloatProcessor ip) {
		lbr[0] = ip;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
