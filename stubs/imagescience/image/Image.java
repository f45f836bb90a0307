/*
 * Stand-in for imagescience.image.Image of the ImageScience library (an outside ImageJ plug-in
 * that no registry serves): a small working replacement, written from its callers only. It keeps
 * just what segmentation.EdgeDetector uses: wrapping an ImagePlus and handing it back.
 */
package imagescience.image;

import ij.ImagePlus;

/** An image: here a thin wrapper around an {@link ImagePlus}. */
public class Image {
    private final ImagePlus imp;

    private Image(ImagePlus imp) {
        if (imp == null) throw new NullPointerException("Image.wrap: null ImagePlus");
        this.imp = imp;
    }

    /**
     * Wraps an ImagePlus without copying it.
     *
     * @param imp the image to wrap
     * @return the wrapping Image
     */
    public static Image wrap(ImagePlus imp) {
        return new Image(imp);
    }

    /** @return the wrapped (or produced) ImagePlus */
    public ImagePlus imageplus() {
        return imp;
    }
}
