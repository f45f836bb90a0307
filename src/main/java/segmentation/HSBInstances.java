/*
 * Turns images and their ground-truth labels into a Weka Instances set by building a sampler on
 * each call and feeding it one slice at a time. Both getInstances overloads follow the same order:
 * a size check, the choice of sampler from Parameters.isletsSampler, slice-by-slice sampling with
 * 1-based stack indices, then reading the set and the per-class counts from that sampler. The
 * counts are logged after the lock is released.
 */
package segmentation;

import IsletJ.GT;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;
import segmentation.wekasampler.Sampler;

import weka.core.DenseInstance;
import weka.core.Instances;

public class HSBInstances {
    private Sampler sampler;
    private final int nAttr = 3; // number of attributes
    /**
     * These ratios are passed on only when an IsletsSampler is built.
     */
    private int fgInc; // foreground inclusion ratio
    private int bgInc; // background inclusion ratio

    public HSBInstances(Sampler sampler, int fgInc, int bgInc) {
        this.sampler = sampler;
        this.fgInc = fgInc;
        this.bgInc = bgInc;
    }

    /**
     * Sample instances from a list of images and the corresponding GT stack
     * @param images
     * @param gt
     * @return
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {
        ImageStack gtStack = gt.getStack();
        long nIsl = 0, nExo = 0, nBg = 0;
        Instances set;
        // Each list element is one slice whose stack is sampled against GT slice slice+1, so the
        // GT needs at least images.size() slices; only the first image's size is checked against
        // the GT.
        synchronized (images) {
            int nSlices = images.size();
            ImageStack imgSlice = images.get(0).getImageStack();
            int imgSize = imgSlice.getWidth()*imgSlice.getHeight();
            if (imgSlice.getWidth() != gt.getWidth() || imgSlice.getHeight() != gt.getHeight())
                throw new IllegalArgumentException("Images and GT differ in size!");

            // A new sampler is built on every call, so instances and counts from an earlier call
            // are not mixed in.
            Sampler sampler;
            if (Parameters.isletsSampler) {
                sampler = new IsletsSampler(imgSize, nSlices, fgInc, bgInc);
            }
            else {
                sampler = new RegularSampler(imgSize, nSlices);
            }

            for (int slice=0; slice<nSlices; slice++) {
                ImageStack img = images.get(slice).getImageStack();
                ImageProcessor gtp = gtStack.getProcessor(slice+1);
                sampler.sample(img, gtp);
            }
            set = sampler.getInstances();
            nIsl = sampler.getNIsl(); nExo = sampler.getNExo(); nBg = sampler.getNBg();
        }
        IJ.log("Isl: " + Long.toString(nIsl) +
                ", Exo: " + Long.toString(nExo) +
                ", Bg: " + Long.toString(nBg));
        return set;
    }

    /**
     * Builds one row of nAttr+1 values: attributes 0 to 2 come from hsb, and the class at index
     * nAttr is found by mapping the label value gt back to its GT key, so gt must be a value
     * present in GT.map.
     */
    private DenseInstance getInstance(float[] hsb, int gt) {
        DenseInstance instance = new DenseInstance(nAttr+1);
        for (int attr=0; attr<nAttr; attr++) {
            instance.setValue(attr, hsb[attr]);
        }
        GT gtVal = GT.map.inverseBidiMap().get(gt);
        instance.setValue(nAttr, gtVal.toInt());
        return instance;
    }


    public Instances getInstances(ImagePlus images, ImagePlus gt) {
        // gt may be null; then each slice is sampled with a null label processor and the size
        // check is skipped.
        ImageStack gtStack = gt != null ? gt.getStack(): null;
        ImageStack imgStack = images.getStack();
        long nIsl = 0, nExo = 0, nBg = 0;
        Instances set;
        synchronized (images) {
            int nSlices = imgStack.size();
            int imgSize = images.getWidth()*images.getHeight();
            Sampler sampler;
            if (Parameters.isletsSampler) {
                sampler = new IsletsSampler(imgSize, nSlices, fgInc, bgInc);
            }
            else {
                sampler = new RegularSampler(imgSize, nSlices);
            }

            if (gt != null && (imgStack.getWidth() != gt.getWidth() || imgStack.getHeight() != gt.getHeight()))
                throw new IllegalArgumentException("Images and GT differ in size!");
            for (int slice=0; slice<nSlices; slice++) {
                // The cast needs RGB slices; any other processor type throws ClassCastException.
                ColorProcessor cp = (ColorProcessor)imgStack.getProcessor(slice+1);
                ImageProcessor gtp = gt != null ? gtStack.getProcessor(slice+1) : null;
                sampler.sample(cp, gtp);
            }
            set = sampler.getInstances();
            nIsl = sampler.getNIsl(); nExo = sampler.getNExo(); nBg = sampler.getNBg();
        }
        IJ.log(String.format("I: %d, E: %d, B: %d\n", nIsl, nExo, nBg));
        // tot is the sum of the sampler's class counts, logged beside the number of instances in
        // the set.
        IJ.log(String.format("tot: %d, nInst: %d\n", nIsl+nExo+nBg, set.numInstances()));
        return set;

    }

}
