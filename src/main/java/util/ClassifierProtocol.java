package util;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Writes the training table of a classifier beside it, as the classifier's file name with ".csv"
 * appended (classifier.model gives classifier.model.csv): date, version, operator, input folder,
 * the parameters that shaped the classifier, then one row per training image with its ground truth.
 * A failure is logged and does not stop the training.
 */
public class ClassifierProtocol {

	private ClassifierProtocol() {}

	/**
	 * @param key key of the input folder
	 * @param img stack of the training images, slice labels are the image names
	 * @param gt ground-truth stack, one slice per image
	 */
	public static void write(Key key, ImagePlus img, ImagePlus gt) {
		ImageStack stack = img.getStack();
		List<String> titles = new ArrayList<>();
		for (int i = 1; i <= stack.getSize(); i++) {
			String label = stack.getSliceLabel(i);
			// A single image without a slice label takes the image title. In a larger stack a
			// missing label stays null and is written empty.
			titles.add(label == null && stack.getSize() == 1 ? img.getTitle() : label);
		}
		writeTable(key, titles, gt);
	}

	/**
	 * @param key key of the input folder
	 * @param images the training images, titles are the image names
	 * @param gt ground-truth stack, one slice per image
	 */
	public static void write(Key key, List<ImagePlus> images, ImagePlus gt) {
		List<String> titles = new ArrayList<>();
		synchronized (images) { // the normalizer fills the list under this lock
			for (ImagePlus image : images)
				titles.add(image.getTitle());
		}
		writeTable(key, titles, gt);
	}

	private static void writeTable(Key key, List<String> titles, ImagePlus gt) {
		// The name comes from the classifier path, not from key: "model.gz" gives "model.gz.csv".
		String filename = Parameters.getPath(Key.CLASSIFIER_NAME) + ".csv";
		// Local time, to the second.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ImageStack gtStack = gt != null ? gt.getStack() : null;
		// FileWriter replaces an existing table. The try closes the writer on failure as well.
		try (CsvListWriter writer = new CsvListWriter(new FileWriter(filename), CsvPreference.STANDARD_PREFERENCE)) {
			// Each setting is a two-cell row of name and value.
			writer.write("date", date);
			writer.write("version", StrDefs.VERSION);
			writer.write("operator", Parameters.operator);
			writer.write("input folder", Parameters.getPath(key));
			writer.write("pixel size", Parameters.dXpixNorm);
			writer.write("sampler", Parameters.isletsSampler ? "islets" : "regular");
			writer.write("resize", Parameters.doResize);
			writer.write("subsampling", Parameters.subsampling);
			writer.write("fgInc", Parameters.fgInc);
			writer.write("bgInc", Parameters.bgInc);
			writer.write(Arrays.asList("image", "ground truth"));
			for (int i = 0; i < titles.size(); i++) {
				// Pairs by position: image i goes with GT slice i + 1. Missing GT slices leave the
				// cell empty, and extra GT slices are ignored.
				String gtLabel = gtStack != null && i < gtStack.getSize() ? gtStack.getSliceLabel(i + 1) : null;
				// Nulls are written as empty cells.
				writer.write(nz(titles.get(i)), nz(gtLabel));
			}
		} catch (IOException e) {
			IJ.log("Training table not written to " + filename + ": " + e.getMessage());
		}
	}

	private static String nz(String s) {
		return s != null ? s : "";
	}
}
