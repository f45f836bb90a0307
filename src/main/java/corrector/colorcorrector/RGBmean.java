package corrector.colorcorrector;

/**
 * Running mean of packed 0xRRGGBB pixels, per channel on the 0..255 scale.
 */
public class RGBmean {
	private final double[] sum = new double[3];
	/**
	 * long so that large images can't overflow the count.
	 */
	private long n = 0;
	
	public void add(int pix) {
		sum[0] += (pix & 0xff0000) >> 16;
		sum[1] += (pix & 0xff00) >> 8;
		sum[2] += pix & 0xff;
		n++;
	}
	
	/**
	 * Mean R, G and B; NaN for every channel when nothing was added.
	 */
	public double[] getMean() {
		return new double[] {sum[0]/n, sum[1]/n, sum[2]/n};
	}
}
