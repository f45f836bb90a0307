package util;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.IJ;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * CSV tables in the output folder of a mode.
 */
public class ResultWriter {

	private static Path outDir(RunningMode mode) {
		Key key = mode == RunningMode.VALIDATION ? Key.VALIDATION_OUT : Key.ANALYSIS_OUT;
		return Paths.get(Parameters.getPath(key));
	}

	/** Name of the analysis input folder, the stem of the analysis tables. */
	static String inputName() {
		return new File(Parameters.getPath(Key.IN_ANALYSIS)).getName();
	}

	static CellProcessor[] notNull(int n) {
		CellProcessor[] processors = new CellProcessor[n];
		Arrays.fill(processors, new NotNull());
		return processors;
	}

	/**
	 * Creates or empties {@code <name>.csv} in the mode's output folder and writes the header.
	 *
	 * @return the path of the file
	 */
	public static String csvHeader(List<String> header, RunningMode mode, String name) {
		// absolute, so that the returned path can be passed back as a name
		Path file = outDir(mode).resolve(name + ".csv").toAbsolutePath();
		try {
			Files.createDirectories(file.getParent());
			try (CsvListWriter writer = new CsvListWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8),
					CsvPreference.STANDARD_PREFERENCE)) {
				writer.writeHeader(header.toArray(new String[0]));
			}
		} catch (IOException e) {
			IJ.log("Could not write " + file + ": " + e.getMessage());
		}
		return file.toString();
	}

	/** Appends one row to the file returned by {@link #csvHeader}. */
	public static void csvWrite(CellProcessor[] processors, List<Object> row, RunningMode mode, String path) {
		Path file = Paths.get(path);
		try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				CsvListWriter writer = new CsvListWriter(w, CsvPreference.STANDARD_PREFERENCE)) {
			writer.write(row, processors);
		} catch (IOException e) {
			IJ.log("Could not write " + file + ": " + e.getMessage());
		}
	}
}
