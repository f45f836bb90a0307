package segmentation;

/**
 * Hue, saturation and brightness of a colour given as float channels on the 0..255 scale, as
 * the normalised stacks hold them. The steps are those of java.awt.Color.RGBtoHSB, done in float,
 * so integer-valued channels give exactly the values of Color.RGBtoHSB and pixels classified from
 * a float stack agree with pixels trained from an RGB image.
 */
public class RGBtoHSB {

	private RGBtoHSB() {}

	/**
	 * @param r red, 0..255 (clamped; NaN counts as 0)
	 * @param g green, 0..255 (clamped)
	 * @param b blue, 0..255 (clamped)
	 * @return hue, saturation and brightness, each in 0..1
	 */
	public static double[] convert(float r, float g, float b) {
		r = clamp(r);
		g = clamp(g);
		b = clamp(b);
		float cmax = Math.max(r, Math.max(g, b));
		float cmin = Math.min(r, Math.min(g, b));
		float brightness = cmax / 255.0f;
		// Black (cmax 0) would divide by zero, so its saturation is 0.
		float saturation = cmax != 0 ? (cmax - cmin) / cmax : 0;
		float hue = 0;
		// Grey pixels keep hue 0 and skip the division by cmax − cmin, which is 0 for them.
		if (saturation != 0) {
			float redc = (cmax - r) / (cmax - cmin);
			float greenc = (cmax - g) / (cmax - cmin);
			float bluec = (cmax - b) / (cmax - cmin);
			if (r == cmax)
				hue = bluec - greenc;
			else if (g == cmax)
				hue = 2.0f + redc - bluec;
			else
				hue = 4.0f + greenc - redc;
			hue = hue / 6.0f;
			// A red maximum with blue above green gives a negative hue: r 255, g 0, b 128 gives
			// (127/255 − 1)/6, which wraps to about 0.92.
			if (hue < 0)
				hue = hue + 1.0f;
		}
		return new double[] { hue, saturation, brightness };
	}

	private static float clamp(float v) {
		// NaN fails v > 0, so it becomes 0.
		return v > 0 ? Math.min(v, 255f) : 0f;
	}
}
