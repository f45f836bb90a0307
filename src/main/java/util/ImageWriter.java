package util;

import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ImageWriter {

	/** Saves the image as {@code <title>_<suffix>.png} in the folder of the key. */
	public static void saveImage(ImagePlus img, Key key, String suffix) {
		// A relative key path resolves against the working directory.
		Path dir = Paths.get(Parameters.getPath(key)).toAbsolutePath();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			// The failure is only logged, and the save is still tried.
			IJ.log("Could not create directory " + dir);
		}
		// The title is used as it is: title "a.tif" with suffix "mask" gives "a.tif_mask.png".
		String fn = img.getTitle() + "_" + suffix + ".png";
		// IJ.save keeps the image title
		IJ.save(img, dir.resolve(fn).toString());
	}
}
