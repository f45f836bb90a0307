package util;

import IsletJ.ImageTable;
import IsletJ.IsletParameters;
import IsletJ.IsletsTable;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One row per image with islets: count, count per Ricordi class, total volumes and whether the
 * image counts in the summary.
 */
public class RicordiCSV {

	private static List<String> header() {
		List<String> header = new ArrayList<>(Arrays.asList("Image", "Islets"));
		header.addAll(Arrays.asList(IsletParameters.classLabels(Parameters.ricordiNBins)));
		header.addAll(Arrays.asList("Volume sphere (\u00b5m^3)", "Volume spheroid (\u00b5m^3)", "Valid"));
		return header;
	}

	/** Creates or empties {@code <input folder name>_ricordi.csv} and returns its path. */
	public static String writeHeader() {
		return ResultWriter.csvHeader(header(), RunningMode.ANALYSIS, ResultWriter.inputName() + "_ricordi");
	}

	private static void write(String label, IsletsTable t, boolean valid, String path) {
		double thr = t.getThreshold();
		double[] tot = IsletParameters.totals(t, thr);
		List<Object> row = new ArrayList<>();
		row.add(label);
		row.add((int) tot[0]);
		Arrays.stream(IsletParameters.histogram(t, thr, Parameters.ricordiNBins)).forEach(row::add);
		row.add(tot[1]);
		row.add(tot[2]);
		row.add(valid ? "yes" : "no");
		ResultWriter.csvWrite(ResultWriter.notNull(row.size()), row, RunningMode.ANALYSIS, path);
	}

	/** Appends the row of the image with this label. */
	public static void saveHistogramData(String label, ImageTable table, String path) {
		IsletsTable t = table.getTable(label);
		if (t != null)
			write(label, t, table.isValid(t.getSliceIdx()), path);
	}

	/**
	 * Appends the rows of all images with islets, the valid ones first; labels are the slice
	 * labels by slice index.
	 */
	public static void saveHistogramData(String[] labels, ImageTable table, String path) {
		for (boolean valid : new boolean[] { true, false })
			for (Map.Entry<Integer, IsletsTable> e : table.getTables().entrySet()) {
				int idx = e.getKey();
				if (table.isValid(idx) != valid)
					continue;
				write(labels[idx], e.getValue(), valid, path);
			}
	}
}
