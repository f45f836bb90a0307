package util;

import IsletJ.IsletsTable;
import IsletJ.RunningMode;

import java.util.Arrays;
import java.util.List;

/**
 * One row per islet.
 */
public class IsletCSV {

	private static final List<String> HEADER = Arrays.asList("Image", "Slice", "Area (\u00b5m^2)",
			"Diameter (\u00b5m)", "Volume sphere (\u00b5m^3)", "Volume spheroid (\u00b5m^3)");

	/** Creates or empties {@code <input folder name>_islets.csv} and returns its path. */
	public static String writeHeader() {
		return ResultWriter.csvHeader(HEADER, RunningMode.ANALYSIS, ResultWriter.inputName() + "_islets");
	}

	/** Appends the islets of one image at or above thrDiam; the slice is 1-based. */
	public static void saveIsletData(String label, IsletsTable table, double thrDiam, String path) {
		for (int row = 0; row < table.size(); row++) {
			// The threshold is inclusive: a diameter equal to thrDiam is written.
			if (table.getDiameter(row) < thrDiam)
				continue;
			// SliceNo is 0-based in the table, so the cast and + 1 give the 1-based slice.
			List<Object> values = Arrays.asList(label, (int) table.getValue("SliceNo", row) + 1,
					table.getValue("Area", row), table.getDiameter(row),
					table.getVolumeSphere(row), table.getVolumeSpheroid(row));
			// One append per islet, in table order.
			ResultWriter.csvWrite(ResultWriter.notNull(HEADER.size()), values, RunningMode.ANALYSIS, path);
		}
	}
}
