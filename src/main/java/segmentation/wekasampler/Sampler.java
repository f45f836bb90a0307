package segmentation.wekasampler;

import IsletJ.GT;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import segmentation.RGBtoHSB;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Collects HSB training instances from the images of a training set, one image per sample call.
 * The header is the one WekaHandler classifies with: numeric H, S, B and the nominal class
 * "theClass" {ClassI, ClassB, ClassE} at index 3. Subclasses decide which pixels are taken.
 */
public abstract class Sampler {
	private static final int N_ATTR = 3; // H, S, B

	private final Instances instances;
	private long nIsl = 0, nExo = 0, nBg = 0;

	/**
	 * @param capacity expected number of instances
	 */
	protected Sampler(long capacity) {
		List<String> classes = new ArrayList<>(3);
		// the order fixes the class indices, see GT.toInt
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");
		ArrayList<Attribute> attrs = new ArrayList<>();
		attrs.add(new Attribute("H"));
		attrs.add(new Attribute("S"));
		attrs.add(new Attribute("B"));
		attrs.add(new Attribute("theClass", classes));
		// The reserved capacity is capped at 1 << 20. After the min, the cast to int cannot
		// overflow.
		instances = new Instances("Rel2", attrs, (int) Math.min(capacity, 1 << 20));
		instances.setClassIndex(N_ATTR);
	}

	/**
	 * Decides whether the next pixel is taken. Called once per pixel with a known class, in
	 * index order over all the images sampled.
	 * @param cls class of the pixel, null without ground truth
	 */
	protected abstract boolean take(GT cls);

	/**
	 * Samples one image.
	 * @param img an RGB image's stack (one ColorProcessor slice) or a float stack R, G, B on 0..255
	 * @param gt labels of the image (levels of GT.map), or null for instances without class
	 */
	public void sample(ImageStack img, ImageProcessor gt) {
		// Only slice 1 is inspected. Any other stack must hold float arrays in slices 1 to 3, or
		// the casts throw ClassCastException.
		ImageProcessor ip = img.getProcessor(1);
		if (ip instanceof ColorProcessor) {
			sample((ColorProcessor) ip, gt);
			return;
		}
		sample((float[]) img.getPixels(1), (float[]) img.getPixels(2), (float[]) img.getPixels(3), gt);
	}

	/**
	 * Samples one RGB image.
	 * @param cp the image
	 * @param gt labels of the image (levels of GT.map), or null for instances without class
	 */
	public void sample(ColorProcessor cp, ImageProcessor gt) {
		float[][] rgb = new float[3][];
		for (int c = 0; c < 3; c++)
			rgb[c] = (float[]) cp.toFloat(c, null).getPixels();
		sample(rgb[0], rgb[1], rgb[2], gt);
	}

	private void sample(float[] r, float[] g, float[] b, ImageProcessor gt) {
		// Only r is checked against the GT. g and b are taken to be as long as r.
		if (gt != null && gt.getPixelCount() != r.length)
			throw new IllegalArgumentException("Image and GT differ in size!");
		for (int i = 0; i < r.length; i++) {
			GT cls = null;
			if (gt != null) {
				// GT values are truncated to int. Levels with no class return before take, so they
				// do not advance the subclass counters.
				cls = GT.map.inverseBidiMap().get((int) gt.getf(i));
				if (cls == null)
					continue; // level of no class
			}
			if (!take(cls))
				continue;
			double[] hsb = RGBtoHSB.convert(r[i], g[i], b[i]);
			// Without gt the class stays missing.
			DenseInstance instance = new DenseInstance(N_ATTR + 1); // all values missing
			for (int attr = 0; attr < N_ATTR; attr++)
				instance.setValue(attr, hsb[attr]);
			// Counts change only for labelled pixels, so getNIsl, getNExo and getNBg stay 0
			// without gt.
			if (cls != null) {
				instance.setValue(N_ATTR, cls.toInt());
				count(cls);
			}
			instances.add(instance);
		}
	}

	private void count(GT cls) {
		switch (cls) {
		case ISL: nIsl++; break;
		case EXO: nExo++; break;
		// Every class other than ISL and EXO counts as background.
		default: nBg++;
		}
	}

	public Instances getInstances() { return instances; }

	public long getNIsl() { return nIsl; }

	public long getNExo() { return nExo; }

	public long getNBg() { return nBg; }
}
