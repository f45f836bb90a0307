package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * Reads the images of a source one at a time.
 */
public interface ImageReader {

	/** The number of images the reader can give. */
	int getNImages();

	/** The next image, null when none is left. */
	ImagePlus getImage();

	/** The next image whose name contains s ("" is any), null when none is left. */
	ImagePlus getImage(String s);

	/** Starts again from the first image. */
	void reset();
}
