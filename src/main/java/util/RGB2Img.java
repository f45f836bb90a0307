package util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Converts an R, G, B stack to a colour image.
 */
public class RGB2Img {
	
	/**
	 * Slices 1, 2 and 3 (float or byte) become R, G and B; values are clipped to 0..255 and
	 * rounded, not rescaled. A stack holding a colour image gives a copy of its first slice.
	 */
	public static ColorProcessor stack2color(ImageStack stack) {
		ImageProcessor first = stack.getProcessor(1);
		if (first instanceof ColorProcessor) return (ColorProcessor) first.duplicate();
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		for (int i = 0; i < 3; i++) {
			cp.setChannel(i+1, stack.getProcessor(i+1).convertToByteProcessor(false));
		}
		return cp;
	}
}
