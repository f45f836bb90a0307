package segmentation.wekasampler;

import IsletJ.GT;

/**
 * Takes every k-th pixel in index order over all the images, with k chosen so that the whole
 * training set holds at most MAX_SAMPLES instances.
 */
public class RegularSampler extends Sampler {
	/** Largest training set, one that a random forest builds in minutes. */
	public static final long MAX_SAMPLES = 100000;

	private final long step;
	private long pos = 0;

	/**
	 * @param imgSize pixels of one image
	 * @param nSlices number of images
	 */
	public RegularSampler(int imgSize, int nSlices) {
		this(imgSize, nSlices, stepFor((long) imgSize * nSlices));
	}

	private RegularSampler(int imgSize, int nSlices, long step) {
		// Ceiling division matches pos % step: 250000 pixels give step 3 and at most 83334
		// instances.
		super(((long) imgSize * nSlices + step - 1) / step);
		this.step = step;
	}

	private static long stepFor(long total) {
		// Keeps the step at least 1, so no division by zero when there are no pixels.
		return Math.max(1, (total + MAX_SAMPLES - 1) / MAX_SAMPLES);
	}

	@Override
	protected boolean take(GT cls) {
		// pos is never reset, so the phase carries over from one image into the next.
		return pos++ % step == 0;
	}
}
