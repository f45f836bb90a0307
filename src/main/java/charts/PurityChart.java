package charts;

import IsletJ.ExtTable;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart of the purity of each image, in one frame updated on every call.
 */
public class PurityChart {

	private JFrame frame;
	private ChartPanel panel;

	/** The frame titled title with the purity of every row of the table. */
	public JFrame getChart(ExtTable table, String title) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// numbered, as images may share a label
		for (int row = 0; row < table.size(); row++)
			dataset.addValue(table.getValue("Purity", row), "Purity", (row + 1) + " " + table.getLabel(row));
		JFreeChart chart = ChartFactory.createBarChart(title, "Image", "Purity", dataset,
				PlotOrientation.VERTICAL, false, true, false);
		// Tilted so long image labels don't overlap.
		chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		// Only the first call builds the frame; later calls swap the chart into it, so there is
		// only ever one window.
		if (frame == null) {
			panel = new ChartPanel(chart);
			frame = new JFrame(title);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.add(panel);
			frame.pack();
		} else {
			frame.setTitle(title);
			panel.setChart(chart);
		}
		return frame;
	}
}
