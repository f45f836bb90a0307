/*
 * Pairs a title with either a decomposed single image or an LBRStack; each constructor fills one
 * and leaves the other null. The ImagePlus constructor decomposes the current processor, which
 * must be RGB.
 */
package corrector.lbr;

import ij.ImagePlus;
import ij.process.ColorProcessor;

public class LBRPlus {
	private final LBRProcessor ip;
	private final LBRStack stack;
	private String title;
	
	public LBRPlus(String title, LBRProcessor ip) {
		this.title = title;
		this.ip = ip;
		stack = null;
	}

	public LBRPlus(ImagePlus img, boolean dropBlue, boolean inventBlue) {
		title = img.getTitle();
		ip = new LBRProcessor((ColorProcessor) img.getProcessor(), dropBlue, inventBlue);
		stack = null;
	}
	
	public LBRPlus(String title, LBRStack stack) {
		this.title = title;
		this.stack = stack;
		ip = null;
	}
	
}
