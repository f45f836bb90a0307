/*
 * Runs a single-channel graph cut on an image, guided by an edge map, behind the BiFunction
 * interface. The three weights are fixed at construction and reused on every apply call, all
 * through one shared Graph_Cut instance. Apply cuts the input down to one slice, runs the cut,
 * then rescales the result to 8-bit under the input's title.
 */
package segmentation;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.function.BiFunction;

import net.imglib2.type.numeric.real.FloatType;

/**
 * Graph cut segmentation
 */
public class GCSegmenter implements BiFunction<ImagePlus, ImagePlus, ImagePlus> {
    private final float gcDataWeight, gcPottsWeight, gcEdgeWeight;
    private Graph_Cut<FloatType> gc = new Graph_Cut<FloatType>();

    /**
     *
     * @param gcDataWeight data weight
     * @param gcPottsWeight Potts weight
     * @param gcEdgeWeight edge weight
     */
    public GCSegmenter(float gcDataWeight, float gcPottsWeight, float gcEdgeWeight) {
        this.gcDataWeight = gcDataWeight;
        this.gcPottsWeight = gcPottsWeight;
        this.gcEdgeWeight = gcEdgeWeight;
    }

    @Override
    public ImagePlus apply(ImagePlus img, ImagePlus edgemap) {
        // single-channel segmentation: keep only the first slice
        if (img.getStackSize() > 1) {
            ImageStack stack = img.getStack();
            int nSlices = stack.getSize();
            // Deletes nSlices-1 slices from the end, so only slice 1 survives; e.g. a 3-slice
            // stack loses slices 3 and 2, and the caller's image is changed too.
            for (int i=1; i<nSlices; i++)
                stack.deleteLastSlice();
            img.setStack(stack);
        }
        // The result is converted with scaling, so its value range is stretched to 0..255 rather
        // than clipped.
        ImagePlus result = gc.processSingleChannelImage(img, edgemap, gcDataWeight, gcPottsWeight, gcEdgeWeight);
        // convert the result to 8-bit
        ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
        result.setProcessor(ip);
        result.setTitle(img.getTitle());
        return result;
    }
}
