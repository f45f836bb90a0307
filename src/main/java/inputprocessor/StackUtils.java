package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Brings the images of a stack to one size: cropped to the processing area and, when resizing,
 * scaled without interpolation so label values stay exact.
 */
public class StackUtils {

	private Roi roi;
	private boolean resize;
	private int w, h;

	public StackUtils(Roi roi, boolean resize, int w, int h) {
		this.roi = roi;
		this.resize = resize;
		this.w = w;
		this.h = h;
	}

	/**
	 * Returns the image's processor cropped to the ROI (when set) and scaled to w x h (when
	 * resizing). The image itself is left unchanged.
	 */
	public ImageProcessor resize(ImagePlus img) {
		ImageProcessor ip = img.getProcessor();
		if (roi != null) {
			ImageProcessor src = ip;
			// The crop uses the ROI's bounding rectangle, so a non-rectangular ROI keeps the
			// pixels around its shape.
			src.setRoi(roi.getBounds());
			ip = src.crop();
			// Clears the ROI from the image's own processor again.
			src.resetRoi();
		}
		if (resize) {
			// With NONE every output pixel is a copy of an input pixel.
			ip.setInterpolationMethod(ImageProcessor.NONE);
			ip = ip.resize(w, h);
		}
		return ip;
	}
}
