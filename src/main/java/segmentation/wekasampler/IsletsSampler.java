package segmentation.wekasampler;

import IsletJ.GT;

/**
 * Takes every fgInc-th islet pixel and every bgInc-th other pixel, counting the two groups
 * separately over all the images, so that small islets are not swamped by the background.
 * Without ground truth every pixel counts as other.
 */
public class IsletsSampler extends Sampler {
	private final int fgInc, bgInc;
	private long nFg = 0, nOther = 0;

	/**
	 * @param imgSize pixels of one image
	 * @param nSlices number of images
	 * @param fgInc islet pixels are taken one in fgInc
	 * @param bgInc other pixels are taken one in bgInc
	 */
	public IsletsSampler(int imgSize, int nSlices, int fgInc, int bgInc) {
		// The capacity counts every pixel as background: 10 images of 1000 pixels with bgInc 10
		// give 1000.
		super((long) imgSize * nSlices / Math.max(1, bgInc));
		// Increments below 1 act as 1, so every pixel is taken.
		this.fgInc = Math.max(1, fgInc);
		this.bgInc = Math.max(1, bgInc);
	}

	@Override
	protected boolean take(GT cls) {
		if (cls == GT.ISL)
			return nFg++ % fgInc == 0;
		return nOther++ % bgInc == 0;
	}
}
