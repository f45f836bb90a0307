package segmentation;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import imagescience.feature.Edges;
import imagescience.image.Image;

import util.RGB2gray;

/**
 * Edge detection
 */
public class EdgeDetector {
    /**
     *
     * @param img input image
     * @param threshold of the edge detector
     * @return edge map
     */
    public ImagePlus getEdges(ImagePlus img, double threshold) {
        int w = img.getWidth(); int h = img.getHeight();
        int e = 4; // border width
        Image tmp = new Edges().run(Image.wrap(RGB2gray.convert(img)), 4.0, true);
        ImagePlus edge = tmp.imageplus();
        ImageProcessor ip = edge.getProcessor();
        double max = ip.getStatistics().max;
        // Normalizing by the maximum puts values in 0..1 so the threshold is relative; an all-zero
        // edge image gives max 0 and NaN pixels.
        ip.multiply(1.0 / max);
        float[] pixels = (float[]) ip.getPixels();
        // Pixels are set to 255 or 0 before the byte conversion, which uses no scaling so these
        // values stay unchanged.
        for (int i = 0; i < pixels.length; i++) pixels[i] = pixels[i] > threshold ? 255 : 0;
        ip.setPixels(pixels);
        edge.setProcessor(ip.convertToByte(false));
        // keep the inner region and clear a border of width e
        ImageProcessor t = new ByteProcessor(w, h);
        ip = edge.getProcessor();
        // Example: w=100 and e=4 keep columns 4..95; the 4-pixel frame stays 0 in the new
        // ByteProcessor.
        ip.setRoi(new Roi(e, e, w-2*e, h-2*e));
        t.copyBits(ip.crop(), e, e, Blitter.COPY);
        edge.setProcessor(t);
        return edge;
    }
}
