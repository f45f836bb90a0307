package corrector.colorcorrector;

import corrector.lbr.LBR;
import corrector.lbr.LBRProcessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * L*b*r* pixels of an image as a list, one per pixel in pixel order (index i is pixel i).
 * L is the brightness, b and r the blue and red shares of R+G+B (0..1).
 */
public class LBRlist {
	/**
	 * A black pixel has no colour shares; a third each is neutral.
	 */
	private static final double NEUTRAL = 1.0/3; // shares of a black pixel (0/0 otherwise)
	private final List<LBRpixel> list;
	
	/**
	 * L is (R+G+B)/(3*255), so 0..1. With inventBlue a missing blue channel is replaced by green
	 * (see LBRProcessor).
	 */
	public LBRlist(ImagePlus img, boolean inventBlue) {
		// normalize = true fixes the L scale to 0..1
		LBRProcessor.Builder builder = new LBRProcessor.Builder((ColorProcessor)img.getProcessor(), true).keepBlue();
		if (inventBlue) builder.inventBlue();
		LBRProcessor lbrp = builder.build();
		int size = lbrp.size();
		list = new ArrayList<LBRpixel>(size);
		for (int i = 0; i < size; i++) {
			add(lbrp.getL(i), lbrp.getBr(i), lbrp.getRr(i));
		}
	}
	
	/**
	 * Uses the current slice (L, Br, Rr) of the stack as it is; inventBlue is not used because the
	 * LBR stack is already built.
	 */
	public LBRlist(LBR lbr, boolean inventBlue) {
		ImageStack stack = lbr.getCurrentSlice();
		// Stack slices are 1-based: 1 L, 2 Br, 3 Rr. All three must be float slices.
		float[] L = (float[]) stack.getPixels(1);
		float[] Br = (float[]) stack.getPixels(2);
		float[] Rr = (float[]) stack.getPixels(3);
		list = new ArrayList<LBRpixel>(L.length);
		for (int i = 0; i < L.length; i++) {
			add(L[i], Br[i], Rr[i]);
		}
	}
	
	private void add(double l, double b, double r) {
		// Only L = 0, i.e. R+G+B = 0, gets the neutral shares.
		if (l > 0) {
			list.add(new LBRpixel(l, b, r));
		} else {
			list.add(new LBRpixel(l, NEUTRAL, NEUTRAL));
		}
	}
	
	public List<LBRpixel> getLBRList() {
		return list;
	}
}
