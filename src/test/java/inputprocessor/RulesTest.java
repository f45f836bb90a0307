/*
 * Checks the rules the jobs rest on, each in isolation: the validator's counts and statistics on a
 * known layout, the reader's patterns and exclusions, 0/1 ground truth, resize sizes, Ricordi
 * classes with a slice toggled out, colour normalisation and the HSB conversion. Tests that write
 * files build their own temporary folder with Drawn and point the paths at it. Validator writes
 * its table to the validation output folder, named after the classifier file.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IsletJ.IsletPlus;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.ImageCanvas;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import segmentation.RGBtoHSB;

import util.DataAccess;

/** The rules the jobs rest on. */
public class RulesTest {

	@Test
	public void validatorCountsAKnownConfusion() throws Exception {
		File dir = Files.createTempDirectory("val").toFile();
		// Sets the output folder and the name of the validation table read below.
		Drawn.paths(dir, new File(dir, "c.model"));
		// islet in columns 0-3 of the ground truth and in columns 1-5 of the segmentation
		for (int islet : new int[] { 255, 1 }) { // 8-bit and binary ground truth
			// Only columns 0 to 5 are written, so columns 6 to 9 stay 0 in both images.
			ByteProcessor gt = new ByteProcessor(10, 10), seg = new ByteProcessor(10, 10);
			for (int y = 0; y < 10; y++)
				for (int x = 0; x < 6; x++) {
					gt.set(x, y, x < 4 ? islet : 0);
					seg.set(x, y, x > 0 ? 255 : 0);
				}
			ImageStack stack = new ImageStack(10, 10);
			stack.addSlice("s", seg);
			// Worked counts on 10 × 10: ground-truth islet in columns 0 to 3 (40 px), segmentation
			// in columns 1 to 5 (50 px). So TP is columns 1 to 3 (30), FP is columns 4 and 5 (20),
			// FN is column 0 (10) and TN is columns 6 to 9 (40).
			ImagePlus map = new Validator(new ImagePlus("gt", gt), new ImagePlus("s", stack)).getValidation();
			int[] expected = { Parameters.fn, Parameters.tp, Parameters.fp, Parameters.tn };
			for (int i = 0; i < 4; i++)
				assertEquals(expected[i], map.getProcessor().get(new int[] { 0, 1, 4, 7 }[i], 5) & 0xffffff);
			List<String> rows = Drawn.lines(new File(dir, "out/validation_c.model.csv"));
			// The second line is the first data row; statistics start at column 3.
			String[] v = rows.get(1).split(",");
			// FP, TP, FN, TN, then sensitivity, specificity, accuracy, balanced accuracy, precision,
			// segmented and true areas, area ratio and relative error
			double[] stats = { 20, 30, 10, 40, 0.75, 40 / 60.0, 0.7, (0.75 + 40 / 60.0) / 2, 0.6, 50, 40, 1.25, 0.25 };
			for (int i = 0; i < stats.length; i++)
				assertEquals(stats[i], Double.parseDouble(v[i + 3]), 1e-9);
		}
	}

	@Test
	public void readerTakesPatternsAndExclusions() throws Exception {
		File dir = Files.createTempDirectory("read").toFile();
		for (String name : new String[] { "b", "a", "a_gt", "b_seg" })
			Drawn.segmented(dir, name);
		// A non-image file that must not be counted.
		Files.writeString(new File(dir, "notes.txt").toPath(), "not an image");
		ImageReader r = new FileImgReader.Builder(new DataAccess(dir.getPath(), ""))
				.pattEx(List.of("_gt", "_seg")).getByImage(true).build();
		assertEquals(2, r.getNImages());
		// Excluding _gt and _seg leaves a and b, which come back sorted even though b was written
		// first.
		assertEquals(List.of("a", "b"), titles(r));
		// Rewinds the reader, which titles has run to its end, before looking an image up by name.
		r.reset();
		assertEquals("b", r.getImage("b").getTitle());
		// The test expects the comma-separated pattern "B_" to pick b_seg, so the match ignores
		// case; "x" matches nothing.
		r = new FileImgReader.Builder(new DataAccess(dir.getPath(), "B_,x")).getByImage(true).build();
		assertEquals(List.of("b_seg"), titles(r));
	}

	/**
	 * Reads until the reader returns null.
	 */
	private static List<String> titles(ImageReader r) {
		List<String> titles = new ArrayList<>();
		for (ImagePlus img; (img = r.getImage()) != null;)
			titles.add(img.getTitle());
		return titles;
	}

	@Test
	public void binaryGroundTruthPairsWithItsImage() throws Exception {
		File dir = Files.createTempDirectory("binary").toFile();
		Drawn.image(dir, "img1", true, new int[] { 50, 50, 20 }, new int[] { 140, 90, 35 });
		Drawn.image(dir, "img2", false, new int[] { 60, 100, 20 });
		ImagePlus gt = IJ.openImage(new File(dir, "img1_gt.png").getPath());
		// Scaling by 1/255 turns the 0/255 label into a 0/1 one.
		gt.getProcessor().multiply(1 / 255.0);
		IJ.save(gt, new File(dir, "img1_gt.png").getPath());
		Drawn.paths(dir, new File(dir, "c.model"));
		IsletPlus img = new Processor(RunningMode.TRAINING).getGTandImg();
		// only the image with ground truth is read, and both islets of the 0/1 labels are found
		assertEquals(1, img.getStackSize());
		assertEquals("img1", img.getStack().getSliceLabel(1));
		// One overlay region for each of the two islets in the 0/1 label.
		assertEquals(2, img.getOverlay().size());
		// later runs measure 0/255 segmentations again
		File seg = Files.createTempDirectory("seg").toFile();
		Drawn.segmented(seg, "img1", new int[] { 50, 50, 20 });
		Drawn.paths(seg, new File(seg, "none.model"));
		AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, new StartButton("Analyze"));
		av.run();
		// A single 80 µm islet: reading 0/1 labels must not change how a later 0/255 segmentation
		// is measured.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0 }, av.getHistogramData());
	}

	@Test
	public void resizeSizes() {
		Parameters.subsampling = 2;
		ImagePlus img = new ImagePlus("r", new ByteProcessor(101, 75));
		assertEquals(new Rectangle(101, 75), ResizeUtils.getDims(img, false));
		// Integer halving: 101 → 50 and 75 → 37.
		assertEquals(new Rectangle(50, 37), ResizeUtils.getDims(img, true));
		img.setRoi(10, 10, 41, 30);
		// With an ROI, its 41 × 30 size is halved instead of the image's.
		assertEquals(new Rectangle(20, 15), ResizeUtils.getDims(img, true));
		ImagePlus wide = new ImagePlus("w", new ByteProcessor(103, 80));
		// The 103-pixel width is trimmed to 100, a multiple of 4; the 3 spare pixels give an
		// offset of 3/2 = 1. The height of 80 is kept.
		assertEquals(new Rectangle(1, 0, 100, 80), ResizeUtils.getSubsamplingRoi(wide, 4).getBounds());
	}

	@Test
	public void ricordiClassesFollowTheToggledSlices() throws Exception {
		File dir = Files.createTempDirectory("ricordi").toFile();
		// at 5 µm a pixel: islets of about 40 (below the threshold), 85, 135 and 405 µm; 205 µm
		Drawn.segmented(dir, "img1", new int[] { 50, 60, 40 }, new int[] { 130, 40, 13 },
				new int[] { 170, 110, 8 }, new int[] { 115, 125, 4 });
		Drawn.segmented(dir, "img2", new int[] { 100, 75, 20 });
		Drawn.paths(dir, new File(dir, "none.model"));
		// Must follow Drawn.paths, which sets the pixel size back to 2 µm.
		Parameters.dXpixNorm = 5;
		StartButton btn = new StartButton("Analyze");
		btn.disable(RunningMode.ANALYSIS);
		AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, btn);
		av.run();
		// One count each for the 85, 135, 205 and 405 µm islets.
		assertArrayEquals(new int[] { 1, 1, 0, 1, 0, 0, 1 }, av.getHistogramData());
		Drawn.awaitEnabled(btn);
		// a right-button press on the first image takes it out of the summary
		SwingUtilities.invokeAndWait(() -> {
			av.img.setSlice(1);
			ImageCanvas c = av.img.getCanvas();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
		});
		// Only img2's 205 µm islet is left in the summary.
		assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0, 0 }, av.getHistogramData());
		List<String> rows = Drawn.lines(new File(dir, "out/" + dir.getName() + "_ricordi.csv"));
		// Valid images are written first, so img2 comes before the toggled img1.
		assertTrue(rows.get(1).startsWith("img2,1,") && rows.get(1).endsWith(",yes"));
		assertTrue(rows.get(2).startsWith("img1,3,") && rows.get(2).endsWith(",no"));
	}

	@Test
	public void normalisationTurnsTheBackgroundNeutral() throws Exception {
		File dir = Files.createTempDirectory("norm").toFile();
		// The background is tinted and darker on the left: at x = 5 the factor is 0.854, giving
		// about 192, 184, 162 before normalisation.
		Drawn.image(dir, "img1", false, new int[] { 50, 50, 20 }, new int[] { 140, 90, 15 });
		// islets over most of the image: the background is still its brightest tenth
		Drawn.image(dir, "img2", false, new int[] { 50, 45, 45 }, new int[] { 100, 45, 45 }, new int[] { 150, 45, 45 },
				new int[] { 50, 105, 45 }, new int[] { 100, 105, 45 }, new int[] { 150, 105, 45 });
		// either binary background setting of ImageJ
		for (boolean black : new boolean[] { true, false })
			for (String name : new String[] { "img1", "img2" }) {
				Prefs.blackBackground = black;
				ImageStack out = new IsletNormalizer()
						.getNormalized(IJ.openImage(new File(dir, name + ".png").getPath())).getStack();
				Prefs.blackBackground = true;
				// (5,140) and (195,5) lie outside every disc of both images; they must come out
				// above 225, with channels within 15 of each other.
				for (int[] p : new int[][] { { 5, 140 }, { 195, 5 } }) {
					double min = 255, max = 0;
					for (int c = 1; c <= 3; c++) {
						min = Math.min(min, out.getProcessor(c).getf(p[0], p[1]));
						max = Math.max(max, out.getProcessor(c).getf(p[0], p[1]));
					}
					assertTrue(name + " " + black, min > 225 && max - min < 15);
				}
				// (50,50) lies inside an islet in both images and must stay clearly red.
				float r = out.getProcessor(1).getf(50, 50), g = out.getProcessor(2).getf(50, 50);
				assertTrue(name + " " + black, r > g + 80 && g < 120);
			}
	}

	@Test
	public void hsbAgreesWithColor() {
		// Steps of 15 give 18 values per channel, 5832 colours in all, each compared with
		// java.awt.Color to within 1e-6.
		for (int r = 0; r < 256; r += 15)
			for (int g = 0; g < 256; g += 15)
				for (int b = 0; b < 256; b += 15) {
					float[] hsb = Color.RGBtoHSB(r, g, b, null);
					double[] conv = RGBtoHSB.convert(r, g, b);
					for (int i = 0; i < 3; i++)
						assertEquals(hsb[i], conv[i], 1e-6);
				}
	}
}
