/*
 * Computes sizes and regions for subsampling, using the image's ROI bounds when a ROI exists and
 * the whole image otherwise.
 */
package inputprocessor;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

public class ResizeUtils {
	/**
	 * Returns null for a null image. In training, both sides are divided by the subsampling factor
	 * with integer truncation.
	 */
	protected static Rectangle getDims(ImagePlus img, boolean training) {
		Rectangle bounds = null;
		if (img!=null) {
			int wr = img.getWidth();
			int hr = img.getHeight();
			Roi roi = img.getRoi();
			if (roi!=null) {
				bounds = roi.getBounds();
				wr = bounds.width;
				hr = bounds.height;
			}
			if (training) {
				wr = wr/Parameters.subsampling;
				hr = hr/Parameters.subsampling;
			}
			bounds = new Rectangle(wr, hr);
		}
		return bounds;
	}	

	protected static Roi getSubsamplingRoi(ImagePlus img, int subSampling) {
		Roi currentRoi = img.getRoi();
		int x=0, y=0;
		int width = img.getWidth();
		int height = img.getHeight();
		if (currentRoi!=null) {
			Rectangle bounds = currentRoi.getBounds();
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		// The region shrinks to a multiple of the factor and is centred; a width of 770 with
		// factor 4 leaves remainder 2, shifts x by 1 and keeps 768.
		x += (width%subSampling)/2;
		y += (height%subSampling)/2;
		return new Roi(x, y, (width/subSampling)*subSampling, (height/subSampling)*subSampling);
	}

}
