package charts;

import IsletJ.ImageTable;
import IsletJ.IsletParameters;
import IsletJ.IsletsTable;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.ImagePlus;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;

import util.ImageWriter;

/**
 * Ricordi histograms of one image and of the images that count, and their summary statistics.
 * Which images count is read from the table ({@link ImageTable#isValid(int)}).
 */
public class HistogramChart {

	public static final int WIDTH = 600;
	public static final int HEIGHT = 400;
	private static final String VOL = "\u00b5m^3";

	/** Labels of the images taken out of the summaries. */
	private static final Set<String> excluded = Collections.synchronizedSet(new LinkedHashSet<>());

	private final int nSlices;
	private final double thrDiam;
	/**
	 * Read once at construction; later changes to ricordiNBins leave this chart as it is.
	 */
	private final int nBins = Parameters.ricordiNBins;

	public HistogramChart(int nSlices, double thrDiam) {
		this.nSlices = nSlices;
		this.thrDiam = thrDiam;
	}

	public static void setValid(String label) {
		excluded.remove(label);
	}

	public static void setInvalid(String label) {
		excluded.add(label);
	}

	private JFreeChart chart(int[] hist, String title, String subtitle, String yLabel) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String[] classes = IsletParameters.classLabels(nBins);
		for (int i = 0; i < nBins; i++)
			dataset.addValue(hist[i], "Islets", classes[i]);
		JFreeChart chart = ChartFactory.createBarChart(title, "Diameter (\u00b5m)", yLabel, dataset,
				PlotOrientation.VERTICAL, false, true, false);
		chart.addSubtitle(new TextTitle(subtitle));
		// Integer ticks, since the values are islet counts.
		chart.getCategoryPlot().getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return chart;
	}

	/**
	 * Histogram of the image labelled sliceLabel (else of the table added last), titled with its
	 * islet count and total volumes; also saved as {@code <input folder>_<sliceLabel>.png} in the
	 * analysis output folder.
	 */
	public BufferedImage getHistogramBuffered(ImageTable table, String yLabel, String sliceLabel) {
		IsletsTable t = table.getTable(sliceLabel);
		// t is null only when no table matches and none has been added; the chart is then empty.
		int[] hist = t == null ? new int[nBins] : IsletParameters.histogram(t, thrDiam, nBins);
		double[] tot = t == null ? new double[3] : IsletParameters.totals(t, thrDiam);
		String subtitle = String.format("%d islets, volume: sphere %.4g %s, spheroid %.4g %s",
				(int) tot[0], tot[1], VOL, tot[2], VOL);
		BufferedImage img = chart(hist, sliceLabel, subtitle, yLabel)
				.createBufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB, null);
		// The image title, the input folder name, goes into the file name together with
		// sliceLabel.
		ImageWriter.saveImage(new ImagePlus(new File(Parameters.getPath(Key.IN_ANALYSIS)).getName(), img),
				Key.ANALYSIS_OUT, sliceLabel);
		return img;
	}

	/** Histogram summed over the images that count. */
	public JPanel getPanelStats(ImageTable table) {
		int[] hist = IsletParameters.sumHistogram(table, thrDiam, nBins);
		// The count is the histogram sum, so islets under 50 µm are left out even when thrDiam is
		// lower.
		String subtitle = String.format("%d islets in %d of %d images", IntStream.of(hist).sum(),
				nValid(table), nSlices);
		ChartPanel panel = new ChartPanel(chart(hist, "Summary histogram", subtitle, "Frequency"));
		panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		return panel;
	}

	/** Mean ± SD over the images that count of the islet count and the total volumes. */
	public JPanel getPanel(ImageTable table) {
		DescriptiveStatistics[] stats = { new DescriptiveStatistics(), new DescriptiveStatistics(),
				new DescriptiveStatistics() };
		table.validTables().map(t -> IsletParameters.totals(t, thrDiam))
				.forEach(tot -> IntStream.range(0, 3).forEach(i -> stats[i].addValue(tot[i])));
		// valid images without islets count as zero
		for (long n = stats[0].getN(); n < nValid(table); n++)
			for (DescriptiveStatistics s : stats)
				s.addValue(0);

		JPanel panel = new JPanel(new GridLayout(0, 2, 10, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String[] names = { "Islets per image", "Volume sphere (" + VOL + ")", "Volume spheroid (" + VOL + ")" };
		panel.add(new JLabel("Images"));
		panel.add(new JLabel(nValid(table) + " of " + nSlices));
		for (int i = 0; i < 3; i++) {
			panel.add(new JLabel(names[i]));
			panel.add(new JLabel(String.format("%.4g \u00b1 %.4g", stats[i].getMean(),
					stats[i].getN() > 0 ? stats[i].getStandardDeviation() : Double.NaN)));
		}
		panel.add(new JLabel("Excluded"));
		panel.add(new JLabel(excludedLabels(table)));
		return panel;
	}

	private long nValid(ImageTable table) {
		// Counts the indices 0..nSlices-1 not taken out; exclusions outside that range don't
		// count.
		return IntStream.range(0, nSlices).filter(table::isValid).count();
	}

	/** The marked labels of the images this table leaves out. */
	private String excludedLabels(ImageTable table) {
		// Each table's label comes from its first row.
		Set<String> out = table.getTables().entrySet().stream()
				.filter(e -> !table.isValid(e.getKey()))
				.map(e -> e.getValue().getLabel(0))
				.collect(Collectors.toSet());
		// Iterating a synchronizedSet needs its lock held.
		synchronized (excluded) {
			// A label is listed only when it has been marked with setInvalid and its slice is also
			// out in the table, in marking order.
			return excluded.stream().filter(out::contains).collect(Collectors.joining(", "));
		}
	}
}
