package util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Grey level as the mean of R, G and B, in the scale of the input (0..255 for RGB images).
 */
public class RGB2gray {
	
	/**
	 * An RGB image or a stack of at least three slices (R, G, B) gives a float grey image; any
	 * other image gives a float copy of its processor.
	 */
	public static ImagePlus convert(ImagePlus img) {
		ImageProcessor grey;
		if (img.getProcessor() instanceof ColorProcessor) {
			grey = convert((ColorProcessor) img.getProcessor());
		} else if (img.getStackSize() >= 3) {
			ImageStack stack = img.getStack();
			grey = mean(stack.getProcessor(1), stack.getProcessor(2), stack.getProcessor(3));
		} else {
			grey = img.getProcessor().convertToFloatProcessor();
		}
		return new ImagePlus(img.getTitle(), grey);
	}
	
	public static ImageProcessor convert(ColorProcessor cp) {
		return mean(cp.getChannel(1, null), cp.getChannel(2, null), cp.getChannel(3, null));
	}
	
	private static FloatProcessor mean(ImageProcessor r, ImageProcessor g, ImageProcessor b) {
		int n = r.getPixelCount();
		float[] pix = new float[n];
		for (int i = 0; i < n; i++) {
			pix[i] = (r.getf(i) + g.getf(i) + b.getf(i)) / 3f;
		}
		return new FloatProcessor(r.getWidth(), r.getHeight(), pix);
	}
}
