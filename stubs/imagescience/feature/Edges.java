/*
 * Stand-in for imagescience.feature.Edges of the ImageScience library (an outside ImageJ plug-in
 * that no registry serves): a small working replacement, written from its callers only
 * (segmentation.EdgeDetector). It computes the gradient magnitude at a Gaussian scale, with
 * optional non-maximum suppression, slice by slice.
 */
package imagescience.feature;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import imagescience.image.Image;

/** Gradient-magnitude edge detection. */
public class Edges {

    /**
     * Computes the gradient magnitude of the image smoothed by a Gaussian of standard deviation
     * {@code scale} pixels (ImageJ's GaussianBlur, then central differences). With
     * {@code nonMaxSuppression} a pixel is kept only if its magnitude is at least that of both
     * neighbours along its gradient direction (quantised to 0, 45, 90 or 135 degrees), else set
     * to 0. Every slice is processed in 2D; the input is not modified.
     *
     * @param image input image (any ImageJ type; RGB is taken as its luminance)
     * @param scale Gaussian sigma in pixels
     * @param nonMaxSuppression thin the magnitude to its maxima across the edges
     * @return a new 32-bit image holding the (thinned) gradient magnitude
     */
    public Image run(Image image, double scale, boolean nonMaxSuppression) {
        ImagePlus imp = image.imageplus();
        ImageStack in = imp.getStack();
        ImageStack out = new ImageStack(imp.getWidth(), imp.getHeight());
        for (int s = 1; s <= in.getSize(); s++) {
            ImageProcessor ip = in.getProcessor(s);
            FloatProcessor fp = ip.convertToFloatProcessor();
            if (fp == ip) fp = (FloatProcessor) ip.duplicate(); // never blur the input itself
            // A scale of zero or less skips the blur here, while ImageScience's Edges throws an
            // IllegalArgumentException for it. The gradient comes from central differences of the
            // blurred image, not from Gaussian derivative kernels as in ImageScience.
            if (scale > 0) new GaussianBlur().blurGaussian(fp, scale, scale, 0.002);
            out.addSlice(in.getSliceLabel(s), magnitude(fp, nonMaxSuppression));
        }
        ImagePlus res = new ImagePlus(imp.getTitle(), out);
        res.setCalibration(imp.getCalibration());
        return Image.wrap(res);
    }

    private static FloatProcessor magnitude(FloatProcessor fp, boolean nms) {
        int w = fp.getWidth(), h = fp.getHeight();
        float[] f = (float[]) fp.getPixels();
        float[] gx = new float[w * h], gy = new float[w * h], m = new float[w * h];
        for (int y = 0; y < h; y++) {
            int ym = Math.max(y - 1, 0) * w, yp = Math.min(y + 1, h - 1) * w, yw = y * w;
            for (int x = 0; x < w; x++) {
                int xm = Math.max(x - 1, 0), xp = Math.min(x + 1, w - 1);
                float dx = (f[yw + xp] - f[yw + xm]) / 2f;
                float dy = (f[yp + x] - f[ym + x]) / 2f;
                gx[yw + x] = dx; gy[yw + x] = dy;
                m[yw + x] = (float) Math.sqrt(dx * dx + dy * dy);
            }
        }
        if (!nms) return new FloatProcessor(w, h, m);
        float[] t = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float v = m[i];
                if (v == 0) continue;
                // quantise the gradient direction to one of 4 neighbour offsets
                double a = Math.toDegrees(Math.atan2(gy[i], gx[i]));
                if (a < 0) a += 180;
                int ox, oy;
                if (a < 22.5 || a >= 157.5) { ox = 1; oy = 0; }
                else if (a < 67.5) { ox = 1; oy = 1; }
                else if (a < 112.5) { ox = 0; oy = 1; }
                else { ox = -1; oy = 1; }
                float n1 = at(m, w, h, x + ox, y + oy), n2 = at(m, w, h, x - ox, y - oy);
                if (v >= n1 && v >= n2) t[i] = v;
            }
        }
        return new FloatProcessor(w, h, t);
    }

    /** Magnitude at (x, y), coordinates clamped to the image. */
    private static float at(float[] m, int w, int h, int x, int y) {
        x = Math.min(Math.max(x, 0), w - 1);
        y = Math.min(Math.max(y, 0), h - 1);
        return m[y * w + x];
    }
}
