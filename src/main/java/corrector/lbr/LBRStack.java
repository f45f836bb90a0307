/*
 * Keeps per-slice ImageStacks and their labels in parallel lists with a fixed width and height;
 * getSliceLabels returns a new array.
 */
package corrector.lbr;

import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;

public class LBRStack {
	private List<ImageStack> lbrStack = new ArrayList<ImageStack>();
	private List<String> sliceLabels = new ArrayList<String>();
	private int width, height;

	public LBRStack(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public String[] getSliceLabels() {
		return sliceLabels.toArray(new String[0]);
	}
 	
}
