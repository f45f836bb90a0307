/*
 * Drives analysis, evaluation and training down the paths where a user's run is refused or stops
 * early, and checks that the start button is enabled again after each one. The private run helper
 * points every path at one temporary folder, names a classifier file that is never written there,
 * disables the button as a real start does, runs a processor and waits for the button. Dialog
 * tests open the plugin, find widgets and dialogs through the JobsTest helpers, and click them on
 * the event thread. Drawn.paths resets the shared static parameters, so settings that change them
 * must come after it.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import IsletJ.Islet_Analysis;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The error paths a user meets; each run must end with the start button usable again. */
public class ErrorPathsTest {

	/**
	 * Only ANALYSIS uses the constructor that takes the mode; every other mode, VALIDATION here,
	 * uses the button-only one. Drawn.awaitEnabled gives up after 600 polls of 100 ms, so a run
	 * that never re-enables the button returns it still disabled and the caller's assert fails.
	 */
	private static StartButton run(RunningMode mode, File dir) throws Exception {
		Drawn.paths(dir, new File(dir, "none.model"));
		StartButton btn = new StartButton(mode.startStr());
		// Disabling first stands for a started run, so the enabled check afterwards shows that the
		// processor itself handed the button back.
		btn.disable(mode);
		if (mode == RunningMode.ANALYSIS)
			new AVProcessor(mode, btn).run();
		else
			new AVProcessor(btn).run();
		Drawn.awaitEnabled(btn);
		return btn;
	}

	@Test
	public void folderWithoutUsableImages() throws Exception {
		assertTrue(run(RunningMode.ANALYSIS, Files.createTempDirectory("empty").toFile()).isEnabled());
		// a 16-bit image fails in the background
		File deep = Files.createTempDirectory("deep").toFile();
		// A blank 16-bit image saved as TIFF is the one file in this folder.
		IJ.save(new ImagePlus("a", new ShortProcessor(Drawn.W, Drawn.H)), new File(deep, "a.tif").getPath());
		assertTrue(run(RunningMode.ANALYSIS, deep).isEnabled());
	}

	@Test
	public void missingClassifierStopsTheRun() throws Exception {
		File dir = Files.createTempDirectory("noclf").toFile();
		// One RGB image, no label and no classifier: the run must stop before writing the
		// segmentation of img1.
		Drawn.image(dir, "img1", false, new int[] { 50, 50, 20 });
		assertTrue(run(RunningMode.ANALYSIS, dir).isEnabled());
		assertFalse(new File(dir, "out/img1_seg.png").exists());
	}

	@Test
	public void evaluationRefusesBadGroundTruth() throws Exception {
		// ground truth that is not 8-bit
		File rgb = Files.createTempDirectory("rgbgt").toFile();
		Drawn.segmented(rgb, "img1", new int[] { 50, 50, 20 });
		// An all-black RGB image paired as the label of a 0/255 segmentation.
		IJ.save(new ImagePlus("", new ColorProcessor(Drawn.W, Drawn.H)), new File(rgb, "img1_gt.png").getPath());
		// a label without its image
		File extra = Files.createTempDirectory("extragt").toFile();
		Drawn.segmented(extra, "img1", new int[] { 50, 50, 20 });
		Drawn.segmented(extra, "img1_gt", new int[] { 50, 50, 20 });
		// img2_gt has no img2 beside it.
		Drawn.segmented(extra, "img2_gt", new int[] { 50, 50, 20 });
		for (File dir : new File[] { rgb, extra }) {
			assertTrue(run(RunningMode.VALIDATION, dir).isEnabled());
			assertFalse(new File(dir, "out/img1_val.png").exists());
		}
	}

	@Test
	public void trainButtonWorksAgainAfterRefusedFolders() throws Exception {
		File dir = Drawn.folder("train");
		// Paths must be set before the dialog opens; radio button 0 is training, following the
		// order checked in JobsTest.
		Drawn.paths(dir, new File(dir, "new.model"));
		new Islet_Analysis().run("");
		JDialog d = JobsTest.dialog(StrDefs.PANE_TITLE);
		StartButton start = JobsTest.find(d.getContentPane(), StartButton.class).get(0);
		JRadioButton training = JobsTest.find(d.getContentPane(), JRadioButton.class).get(0);
		SwingUtilities.invokeAndWait(training::doClick);
		// An empty ground-truth pattern must make the click a refusal.
		Parameters.setPattern(Key.GT_DIR, "");
		SwingUtilities.invokeAndWait(start::doClick);
		assertTrue(start.isEnabled());
		// image and label counts differ: an image without labels, a label without image
		File counts = Files.createTempDirectory("counts").toFile();
		Drawn.image(counts, "img1", true, new int[] { 50, 50, 20 });
		Drawn.image(counts, "x", false, new int[] { 50, 50, 20 });
		// img1 has a label, x has none and y_gt has no image, so the image and label counts
		// differ.
		Drawn.segmented(counts, "y_gt", new int[] { 50, 50, 20 });
		Drawn.paths(counts, new File(counts, "new.model"));
		SwingUtilities.invokeAndWait(start::doClick);
		assertTrue(start.isEnabled());
		// The button must also show the training text again, not the text of another mode.
		assertEquals(RunningMode.TRAINING.startStr(), start.getText());
		// with a GT pattern and a corrected folder, the same button starts a training run, up to
		// its confirmation
		Drawn.paths(dir, new File(dir, "new.model"));
		// Drawn.paths restores the "_gt" pattern and the three-pair folder, so this click gets as
		// far as the confirmation dialog.
		SwingUtilities.invokeAndWait(start::doClick);
		JDialog confirm = JobsTest.dialog("Confirm data");
		assertNotNull(confirm);
		// find lists buttons in component order; index 1 is taken as cancel here and index 0 as
		// use below.
		JButton cancel = JobsTest.find(confirm.getContentPane(), JButton.class).get(1);
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertTrue(start.isEnabled());
		// closing the confirmation with its window control cancels as well
		SwingUtilities.invokeAndWait(start::doClick);
		JDialog closed = JobsTest.dialog("Confirm data");
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		assertTrue(start.isEnabled());
		// another mode chosen before the data are confirmed: nothing is trained
		SwingUtilities.invokeAndWait(start::doClick);
		JButton use = JobsTest.find(JobsTest.dialog("Confirm data").getContentPane(), JButton.class).get(0);
		// Radio index 2 is analysis. Switching to it before use is clicked must stop the training,
		// so no model file appears.
		JRadioButton analysis = JobsTest.find(d.getContentPane(), JRadioButton.class).get(2);
		SwingUtilities.invokeAndWait(analysis::doClick);
		SwingUtilities.invokeAndWait(use::doClick);
		assertTrue(start.isEnabled());
		assertFalse(new File(dir, "new.model").exists());
		// Disposed so that later title lookups do not find this dialog.
		d.dispose();
	}

	@Test
	public void analysisWithoutIsletsSaysSo() throws Exception {
		File dir = Files.createTempDirectory("none").toFile();
		Drawn.segmented(dir, "img1");
		Drawn.segmented(dir, "img2");
		StartButton btn = run(RunningMode.ANALYSIS, dir);
		assertTrue(btn.isEnabled());
		// Two all-black segmentations: no islets at all, and the button must show the analysis
		// text again.
		assertEquals(RunningMode.ANALYSIS.startStr(), btn.getText());

		// islets, all below the size threshold
		File small = Files.createTempDirectory("small").toFile();
		Drawn.segmented(small, "img1", new int[] { 50, 50, 20 });
		Drawn.paths(small, new File(small, "none.model"));
		// This must come after Drawn.paths, which sets thrDiam back to 50; the disc of radius 20
		// px at 2 µm is 80 µm, well below 500.
		Parameters.thrDiam = 500;
		AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, btn);
		btn.disable(RunningMode.ANALYSIS);
		av.run();
		// Checked straight after run, before the wait: with no islet above the threshold there is
		// no histogram.
		assertNull(av.getHistogramData());
		Drawn.awaitEnabled(btn);
		assertTrue(btn.isEnabled());
	}

	@Test
	public void lastImageWithoutIsletsKeepsTheSummary() throws Exception {
		File dir = Files.createTempDirectory("last").toFile();
		Drawn.segmented(dir, "img1", new int[] { 50, 50, 20 }, new int[] { 140, 90, 35 });
		Drawn.segmented(dir, "img2");
		Drawn.paths(dir, new File(dir, "none.model"));
		StartButton btn = new StartButton("Analyze");
		AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, btn);
		btn.disable(RunningMode.ANALYSIS);
		av.run();
		// img1 holds one 80 µm and one 140 µm islet; the empty img2 is last and must not clear the
		// summary, which has one count per class.
		assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 0 }, av.getHistogramData());
		Drawn.awaitEnabled(btn);
		Frame summary = Arrays.stream(Frame.getFrames())
				.filter(f -> f.isVisible() && "Summary histogram".equals(f.getTitle())).findFirst().orElse(null);
		assertNotNull(summary);
		// closing it closes that window alone
		SwingUtilities.invokeAndWait(() -> summary.dispatchEvent(new WindowEvent(summary, WindowEvent.WINDOW_CLOSING)));
		// Only the summary window is closed and disposed; nothing else is checked to close.
		assertFalse(summary.isDisplayable());
	}
}
