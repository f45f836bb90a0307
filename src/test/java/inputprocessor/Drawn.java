package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * Images drawn for the tests: a light, slightly tinted and uneven background with red discs as
 * islets, and the matching ground truth at 0/255.
 */
class Drawn {
	static final int W = 200, H = 150;
	/** µm per pixel: a disc of radius r pixels is an islet of 4r µm diameter. */
	static final double PIXEL = 2.0;

	/** Draws name.png and, with gt, name_gt.png; a disc is {x, y, radius}. */
	static void image(File dir, String name, boolean gt, int[]... discs) {
		ColorProcessor cp = new ColorProcessor(W, H);
		ByteProcessor label = new ByteProcessor(W, H);
		Random rnd = new Random(name.hashCode());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				boolean in = false;
				for (int[] d : discs)
					in |= Math.hypot(x - d[0], y - d[1]) <= d[2];
				double f = 0.85 + 0.15 * x / W;
				int[] c = in ? new int[] { 170, 60, 50 } : new int[] { 225, 215, 190 };
				int rgb = 0;
				for (int k = 0; k < 3; k++)
					rgb = rgb << 8 | (int) Math.max(0, Math.min(255, c[k] * f + rnd.nextGaussian() * 3));
				cp.set(x, y, rgb);
				label.set(x, y, in ? 255 : 0);
			}
		IJ.save(new ImagePlus(name, cp), new File(dir, name + ".png").getPath());
		if (gt)
			IJ.save(new ImagePlus(name + "_gt", label), new File(dir, name + "_gt.png").getPath());
	}

	/** Draws an 8-bit segmented image name.png: white discs on black. */
	static void segmented(File dir, String name, int[]... discs) {
		ByteProcessor bp = new ByteProcessor(W, H);
		bp.setColor(255);
		for (int[] d : discs)
			bp.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2] + 1, 2 * d[2] + 1);
		IJ.save(new ImagePlus(name, bp), new File(dir, name + ".png").getPath());
	}

	/** A new folder with the three training images: islets of 80 and 140 µm. */
	static File folder(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		image(dir, "img1", true, new int[] { 50, 50, 20 }, new int[] { 140, 90, 35 });
		image(dir, "img2", true, new int[] { 60, 100, 20 });
		image(dir, "img3", true, new int[] { 120, 60, 35 }, new int[] { 40, 110, 20 });
		return dir;
	}

	/** Input, ground truth and output of every mode in dir, as single-folder mode sets them. */
	static void paths(File dir, File classifier) {
		for (Key key : new Key[] { Key.IN_ANALYSIS, Key.IN_TRAINING, Key.IN_EVAL, Key.GT_DIR })
			Parameters.setPath(key, dir.getPath());
		Parameters.setPath(Key.ANALYSIS_OUT, new File(dir, "out").getPath());
		Parameters.setPath(Key.VALIDATION_OUT, new File(dir, "out").getPath());
		Parameters.setPattern(Key.VALIDATION_OUT, "val");
		Parameters.setPattern(Key.GT_DIR, "_gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
		Parameters.dXpixNorm = PIXEL;
		Parameters.thrDiam = 50;
		// every run starts as the dialog starts it, from the event thread
		try {
			SwingUtilities.invokeAndWait(WindowManager::closeAllWindows);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	/** Waits for a file that a worker writes in the background. */
	static boolean await(File f) throws Exception {
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(100);
		return f.exists();
	}

	/** Waits until the button is usable again, that is, until the run has ended. */
	static void awaitEnabled(StartButton btn) throws Exception {
		for (int i = 0; i < 600 && !btn.isEnabled(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
	}
}
