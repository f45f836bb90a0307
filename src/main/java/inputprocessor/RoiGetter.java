/*
 * Turns one labelled image slice into outlines. Each label level except background is thresholded
 * exactly and particle-analysed into an IsletsTable and a private RoiManager. Particles that pass
 * the diameter filter are coloured for their label and added to the shared overlay at the given
 * slice.
 */
package inputprocessor;

import IsletJ.ExtTable;
import IsletJ.GT;
import IsletJ.IsletsTable;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class RoiGetter {

	private Overlay overlay;
	private int sliceIdx = 0;
	private double thrDiam;
	private RoiManager manager;
	private ParticleAnalyzer pa;

	public RoiGetter(Overlay overlay, double thrDiam) {
		this.overlay = overlay; 
		this.thrDiam = thrDiam;
	}

	/**
	 * Validity flags are read in table row order and matched to the ROI array by index, which
	 * relies on the manager holding the ROIs in the same order as the table rows.
	 */
	private Stream<Roi> filterRois(Roi[] rois, IsletsTable rt, double thrDiam, int rtCnt) {
		rt.setThreshold(thrDiam);
		List<Boolean> valid = rt.getValidIslets().collect(Collectors.toList());
		return IntStream.range(0, valid.size()).filter(e -> valid.get(e)).mapToObj(e -> rois[e]);
	}

	private void analyzer(ImagePlus img, IsletsTable rt, GT key, int sliceNo) {
		ImageProcessor ip = img.getProcessor();
		// Thresholding from level to level selects only the pixels carrying this label's value.
		int level = GT.map.get(key);
		ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
		rt.reset();
		if (pa.analyze(img, ip)) {
			// tag every detected particle with its image and slice
			IntStream.range(0, rt.getCounter()).forEach(idx ->{
				rt.setLabel(img.getTitle(), idx);
				// SliceNo is stored 0-based, while ROI positions use the 1-based sliceNo.
				rt.setValue("SliceNo", idx, sliceNo - 1);
				rt.setValue(ExtTable.RT_VALID, idx, 1.0);
			});
			Stream<Roi> rois = filterRois(manager.getRoisAsArray(), rt, this.thrDiam, 0);

			Color c = GT.color.get(key);
			rois.forEach(e->{
				e.setStrokeColor(c);
				e.setPosition(sliceNo);
				e.enableSubPixelResolution();
				overlay.add(e);
			});
			// Clearing the manager keeps this label's ROIs from being indexed against the next
			// label's table.
			manager.reset();
		}
	}

	/**
	 * The table is reset for each label, so the returned table holds only the particles of the
	 * last label analysed. The iteration order follows the GT map.
	 */
	public IsletsTable getIsletTable(ImagePlus binimg, int sliceIdx) {
		binimg.getStack();
		Set<GT> gtKeys = GT.map.keySet();

		IsletsTable rt = new IsletsTable();
		// INCLUDE_HOLES measures particles with their interior holes filled, and ADD_TO_MANAGER
		// collects outlines for filterRois. Size limits of 0 to infinity keep every particle.
		int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
		int measurements = Measurements.AREA | Measurements.ELLIPSE;
		manager = new RoiManager(false);
		manager.reset();
		Analyzer.setResultsTable(rt);
		pa = new ParticleAnalyzer(options, measurements, rt, 0, Double.MAX_VALUE);
		ParticleAnalyzer.setRoiManager(manager);

		ImageProcessor ip = binimg.getProcessor();

		// skip background
		gtKeys.stream().filter(key -> key != GT.BG).forEach(key -> this.analyzer(binimg, rt, key, sliceIdx));
		return rt;
	}
}
