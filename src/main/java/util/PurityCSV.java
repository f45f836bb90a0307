package util;

import IsletJ.ExtTable;
import IsletJ.RunningMode;

import java.util.Arrays;
import java.util.List;

/**
 * One row per image: its purity.
 */
public class PurityCSV {

	private static final List<String> HEADER = Arrays.asList("Image", "Purity");

	/** Creates or empties {@code <input folder name>_purity.csv} and returns its path. */
	public static String writeHeader() {
		return ResultWriter.csvHeader(HEADER, RunningMode.PURITY, ResultWriter.inputName() + "_purity");
	}

	/** Rewrites the file with every row of the table. */
	public static void saveData(String title, ExtTable table, String path) {
		ResultWriter.csvHeader(HEADER, RunningMode.PURITY, path.replaceFirst("\\.csv$", ""));
		for (int row = 0; row < table.size(); row++)
			ResultWriter.csvWrite(ResultWriter.notNull(HEADER.size()),
					Arrays.asList(table.getLabel(row), table.getValue("Purity", row)), RunningMode.PURITY, path);
	}
}
