/*
 * Measures colour purity for each slice of the purity-mode input folder. run loads the stack
 * through Processor, writes a CSV header and starts PWorker. For each slice, the worker optionally
 * normalizes the slice, clusters it with Purity, records the score in a table and the CSV, saves
 * the cluster image, and labels and outlines the result on the overlay. The chart window is
 * redrawn after each slice. The start button is set to finished on success and re-enabled on
 * failure.
 */
package inputprocessor;

import IsletJ.ExtTable;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import charts.PurityChart;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Label;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import segmentation.Purity;

import util.ImageWriter;
import util.PurityCSV;
import util.RGB2Img;

public class PurityProcessor {
	private class PWorker extends SwingWorker<Void, Void> {

		private int width;
		private int height;

		private void addValue(ExtTable ptable, String label, double purity) {
			ptable.incrementCounter();
			ptable.addLabel(label);
			ptable.addValue("Purity", purity);
		}

		/**
		 * The position is given as a fraction of the image size, so 0.05 on a 1000x800 image puts
		 * the text at (50, 40). Setting size 36 through TextRoi's static font setter also affects
		 * text ROIs created later.
		 */
		private Roi getLabel(double purity, double xPos, double yPos) {
			int x = (int) Math.round(width * xPos);
			int y = (int) Math.round(height * yPos);
			String str = String.format("Purity: %f", purity);
			String font = TextRoi.getFont();
			int fontSize = 36;
			int fontStyle = TextRoi.getStyle();
			TextRoi.setFont(font, fontSize, fontStyle);
			TextRoi roi = new TextRoi(x, y, str);
			roi.setJustification(Label.LEFT);
			return roi;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			width = img.getWidth(); 
			height = img.getHeight();
			ImageStack stackIn = img.getStack();
			Overlay overlay = new Overlay(); 
			Roi roi;
			img.setOverlay(overlay);
			ExtTable ptable = new ExtTable();
			PurityChart chart = new PurityChart();
			// Cancellation is checked once per slice, so a running slice still completes.
			for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
				String sliceLabel = stackIn.getSliceLabel(idx+1);
				IJ.showStatus("Processing " + sliceLabel);
				ImageProcessor ip = stackIn.getProcessor(idx + 1);
				ImagePlus normalized, input = new ImagePlus(sliceLabel, ip);
				if (!Parameters.prenormalized) {
					IsletNormalizer normalizer = new IsletNormalizer();
					if (Parameters.saveNormalized)
						normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
					normalized = normalizer.getNormalized(input);
					// The displayed slice is replaced by its normalized colour version; output
					// that is not already RGB is first combined from its stack.
					if (Parameters.showNormalized) {
						ImageProcessor ipRGB = null;
						if (!(normalized.getProcessor() instanceof ColorProcessor))
							ipRGB = RGB2Img.stack2color(normalized.getStack());
						else
							ipRGB = normalized.getProcessor();
						stackIn.setProcessor(ipRGB, idx + 1);							
						input.setStack(stackIn);
					}
				} else
					normalized = input;
				Purity clusterer = new Purity(normalized);				
				CacheIO.saveImage(clusterer.getAssignments(), Parameters.getPath(mode.dirIn()), "clusters");
				ImagePlus clusters = clusterer.getClusters();
				double purity = clusterer.getPurity();
				// The table gains one row per slice, labelled with the slice name, and the growing
				// table is handed to the CSV writer each time.
				addValue(ptable, sliceLabel, purity);
				PurityCSV.saveData(normalized.getTitle(), ptable, csvFilename);
				ImageWriter.saveImage(clusters, Key.ANALYSIS_OUT, "pur");
				roi = getLabel(purity, 0.05, 0.05);
				// Overlay items are bound to their slice with a 1-based position.
				roi.setPosition(idx+1);
				overlay.add(roi);
				// Cluster outlines below the configured diameter threshold are left out of the
				// overlay.
				RoiGetter roiGetter = new RoiGetter(overlay, Parameters.thrDiam);
				roiGetter.getIsletTable(clusters, idx + 1);
				
				// The chart is rebuilt each slice, on the event thread, and the window is registered
				// only the first time.
				SwingUtilities.invokeAndWait(() -> {
					chartFrame = chart.getChart(ptable, "Purity");
					chartFrame.setVisible(true);
					if ( WindowManager.getWindow("Purity") == null)
						WindowManager.addWindow(chartFrame);	
				});
			}
			return null;
		}

		/**
		 * get() surfaces a background failure as an ExecutionException; its cause message is shown
		 * and the button is re-enabled instead of marked finished.
		 */
		@Override
		protected void done() {
			try {
				get();
				startBtn.finished(mode);
			} catch (InterruptedException | ExecutionException e) {
				IJ.error(e.getCause().getMessage());
				startBtn.enable(mode);
			}
		}

	}

	private final RunningMode mode = RunningMode.PURITY;
	private StartButton startBtn; 
    String csvFilename;
	public IsletPlus img;
	private int nSlices;
    JFrame chartFrame;
		
	public PurityProcessor(StartButton startBtn) {
		this.startBtn = startBtn;
	}

	/**
	 * An exception from loading, such as a failed read, only re-enables the button. A null image
	 * reports that no images were found.
	 */
	public void run() {
		
		Processor processor = new Processor(mode);
		try {
			img = (IsletPlus) processor.getImg();
			if (img != null)
				img.addClickListener(img.mouseSwitchContours);
		} catch (Exception e) {
			startBtn.enable(mode);
			return;
		}
		if (img == null) {
			startBtn.enable(mode);
			IJ.error("No images found");
			return;
		}
		// The slice count bounds the worker's loop.
		nSlices = img.getNSlices();
		
		csvFilename = PurityCSV.writeHeader();
		PWorker worker = new PWorker();
		worker.execute();
	}
}
