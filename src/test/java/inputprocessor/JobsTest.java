/*
 * Runs each job from where the program enters it, on the three drawn training images: the dialog,
 * training, evaluation, analysis and purity. One class-wide training in train writes the
 * classifier that evaluation, analysis and purity then load, so a failed training fails the whole
 * class. find and dialog are static lookups over Swing components and visible dialogs, and
 * ErrorPathsTest uses them too. Each test calls Drawn.paths again before running, because other
 * tests change the shared static paths and parameters.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IsletJ.IsletPlus;
import IsletJ.Islet_Analysis;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, entering where the program enters. */
public class JobsTest {
	/**
	 * Set once in train and shared by every test.
	 */
	private static File dir, classifier;

	/** Training as the dialog runs it, once for the jobs that need its classifier. */
	@BeforeClass
	public static void train() throws Exception {
		dir = Drawn.folder("jobs");
		classifier = new File(dir, "islets.model");
		Drawn.paths(dir, classifier);
		Processor processor = new Processor(RunningMode.TRAINING);
		IsletPlus img = processor.getGTandImg();
		// TrainingWorker is an inner class, so it is created through the processor that read the
		// images and labels.
		Processor.TrainingWorker worker = processor.new TrainingWorker(new StartButton("Train"), img);
		worker.execute();
		// get blocks until training ends and rethrows any failure wrapped in an
		// ExecutionException, so class setup fails with it.
		worker.get();
	}

	/**
	 * A depth-first walk in which each component comes before its descendants, so indices follow
	 * layout order; callers rely on this (radio 0 is training, 2 is analysis). The two checks are
	 * separate so that a matching container is searched too.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Returns the first visible JDialog whose title matches exactly, in the order of
	 * Window.getWindows, or null.
	 */
	static JDialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	@Test
	public void startOpensTheDialogWithFourModes() throws Exception {
		new Islet_Analysis().run("");
		JDialog d = dialog(StrDefs.PANE_TITLE);
		assertNotNull(d);
		List<String> modes = find(d.getContentPane(), JRadioButton.class).stream()
				.map(JRadioButton::getText).collect(Collectors.toList());
		// The mode order is also the index order that ErrorPathsTest uses.
		assertEquals(List.of(StrDefs.TRAINING, StrDefs.EVALUATION, StrDefs.ANALYSIS, StrDefs.PURITY), modes);
		d.dispose();
	}

	@Test
	public void trainingSavesAClassifierAndItsTable() throws Exception {
		assertNotNull(new ClassifierLoader(classifier.getPath()).getClassifier());
		// The table sits beside the model as model path plus ".csv", with a row per image that
		// starts with its name and names its _gt label.
		List<String> table = Drawn.lines(new File(classifier.getPath() + ".csv"));
		for (String img : new String[] { "img1", "img2", "img3" })
			assertTrue(table.stream().anyMatch(l -> l.startsWith(img + ",") && l.contains(img + "_gt")));
		// a training while the folder's window is open reuses that window
		File again = new File(dir, "again.model");
		Drawn.paths(dir, again);
		// This first read leaves the folder's images open, so the training below starts with that
		// window already there.
		new Processor(RunningMode.TRAINING).getGTandImg();
		Processor processor = new Processor(RunningMode.TRAINING);
		Processor.TrainingWorker worker = processor.new TrainingWorker(new StartButton("Train"), processor.getGTandImg());
		worker.execute();
		worker.get();
		assertNotNull(new ClassifierLoader(again.getPath()).getClassifier());
	}

	@Test
	public void evaluationFindsMostIsletPixels() throws Exception {
		Drawn.paths(dir, classifier);
		AVProcessor av = new AVProcessor(new StartButton("Validate"));
		av.run();
		assertEquals(3, av.getValidationMap().getStackSize());
		// Named after the classifier file. The table has a header and one row per image.
		List<String> rows = Drawn.lines(new File(dir, "out/validation_islets.model.csv"));
		assertEquals(4, rows.size());
		for (String row : rows.subList(1, 4)) {
			String[] v = row.split(",");
			// Columns 3 to 5 are FP, TP and FN, in the order that RulesTest checks.
			int fp = Integer.parseInt(v[3]), tp = Integer.parseInt(v[4]), fn = Integer.parseInt(v[5]);
			assertTrue(row, tp > 10 * fn && tp > 10 * fp);
		}
		// The maps are written in the background; each wait allows about ten seconds.
		for (String img : new String[] { "img1", "img2", "img3" })
			assertTrue(Drawn.await(new File(dir, "out/" + img + "_val.png")));
		// a processor of the test mode, without start button, is handed the images and labels
		Parameters.test = true;
		AVProcessor test = AVProcessor.testValidation(av.img, new Processor(RunningMode.VALIDATION).getGT(),
				classifier.getPath());
		test.run();
		ImagePlus map = test.getValidationMap();
		// Reset before the assert, so that a failed assert does not carry test mode into later
		// tests.
		Parameters.test = false;
		assertEquals(3, map.getStackSize());
	}

	@Test
	public void analysisCountsAndMeasuresTheDrawnIslets() throws Exception {
		Drawn.paths(dir, classifier);
		// an ordinary image that is open is left alone
		new ImagePlus("other", new ByteProcessor(10, 10)).show();
		AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, new StartButton("Analyze"));
		av.run();
		// 80 µm islets in all three images, 140 µm islets in img1 and img3
		assertArrayEquals(new int[] { 3, 2, 0, 0, 0, 0, 0 }, av.getHistogramData());
		List<String> ricordi = Drawn.lines(new File(dir, "out/" + dir.getName() + "_ricordi.csv"));
		// Only the first four columns are compared: the image, its islet count and the first two
		// class counts.
		assertEquals(List.of("img1,2,1,1", "img2,1,1,0", "img3,2,1,1"), ricordi.subList(1, 4).stream()
				.map(l -> String.join(",", List.of(l.split(",")).subList(0, 4))).collect(Collectors.toList()));
		// A header and one line per islet: 2 + 1 + 2 = 5.
		assertEquals(6, Drawn.lines(new File(dir, "out/" + dir.getName() + "_islets.csv")).size());
		assertTrue(new File(dir, "out/img2_seg.png").exists());
	}

	@Test
	public void analysisOfSegmentedImagesNeedsNoClassifier() throws Exception {
		File seg = java.nio.file.Files.createTempDirectory("seg").toFile();
		for (String img : new String[] { "img1", "img2" })
			IJ.save(IJ.openImage(new File(dir, img + "_gt.png").getPath()), new File(seg, img + ".png").getPath());
		Drawn.paths(seg, new File(seg, "none.model"));
		// either binary background setting of ImageJ
		for (boolean black : new boolean[] { true, false }) {
			Prefs.blackBackground = black;
			AVProcessor av = new AVProcessor(RunningMode.ANALYSIS, new StartButton("Analyze"));
			av.run();
			int[] histogram = av.getHistogramData();
			// Restored before the assert, so that a failure does not leave the white-background
			// setting for later tests.
			Prefs.blackBackground = true;
			// img1 gives an 80 and a 140 µm islet, img2 one 80 µm islet.
			assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0, 0 }, histogram);
		}
	}

	@Test
	public void purityIsARatioPerImage() throws Exception {
		File pur = Files.createTempDirectory("purity").toFile();
		Drawn.image(pur, "img1", false, new int[] { 50, 50, 20 }, new int[] { 140, 90, 35 });
		// exocrine tissue with islet specks, beside an islet
		ColorProcessor cp = new ColorProcessor(Drawn.W, Drawn.H);
		cp.setColor(new Color(225, 215, 190));
		cp.fill();
		cp.setColor(new Color(200, 160, 150));
		// The pinkish oval stands for exocrine tissue; the red disc beside it is an islet.
		cp.fillOval(20, 20, 50, 40);
		cp.setColor(new Color(170, 60, 50));
		cp.fillOval(120, 60, 40, 40);
		// drawPixel uses the last colour, the islet red, so this grid puts 8 × 6 = 48 islet specks
		// inside the exocrine oval.
		for (int x = 26; x < 64; x += 5)
			for (int y = 26; y < 54; y += 5)
				cp.drawPixel(x, y);
		cp.noise(3);
		IJ.save(new ImagePlus("exo", cp), new File(pur, "exo.png").getPath());
		Drawn.paths(pur, classifier);
		StartButton btn = new StartButton("Purity");
		btn.disable(RunningMode.PURITY);
		new PurityProcessor(btn).run();
		Drawn.awaitEnabled(btn);
		List<String> rows = Drawn.lines(new File(pur, "out/" + pur.getName() + "_purity.csv"));
		// A header and one row each for img1 and exo.
		assertEquals(3, rows.size());
		for (String row : rows.subList(1, 3)) {
			double purity = Double.parseDouble(row.split(",")[1]);
			assertTrue(row, purity >= 0 && purity <= 1);
		}
		// every pixel of the map is background, exocrine or islet: a speck stays islet
		int[] levels = IJ.openImage(new File(pur, "out/exo_pur.png").getPath()).getProcessor().getHistogram();
		// Levels 0, 128 and 255 must cover all 200 × 150 = 30000 pixels.
		assertEquals(Drawn.W * Drawn.H, levels[0] + levels[128] + levels[255]);
	}
}
