package genex.lib.imagereader;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.DataAccess;

/**
 * Reads the image files of a folder in file-name order. A file is taken when its lower-case name
 * contains one of the comma-separated parts of the pattern (all files when the pattern is empty)
 * and none of the exclusion strings. The folder and pattern are read when the reader is built.
 */
public class FileImgReader implements ImageReader {

	/**
	 * Matched against the text after the last dot of the lower-case name, so "A.TIF" is taken and
	 * "a.ome.tif" counts as "tif".
	 */
	private static final List<String> EXTENSIONS = Arrays.asList(
			"tif", "tiff", "png", "jpg", "jpeg", "bmp", "gif", "pgm", "dcm", "fits");

	private final List<File> files = new ArrayList<File>();
	private final boolean byImage;
	/**
	 * Index of the next file to try. Only reset moves it back.
	 */
	private int next = 0;

	public static class Builder {
		private final DataAccess data;
		private List<String> pattEx = new ArrayList<String>();
		private boolean byImage = true;

		public Builder(DataAccess data) {
			this.data = data;
		}

		/** Lower-case strings a taken file name must not contain; empty ones are ignored. */
		public Builder pattEx(List<String> pattEx) {
			if (pattEx != null)
				this.pattEx = pattEx;
			return this;
		}

		/** One image per call of getImage (the only mode). */
		public Builder getByImage(boolean byImage) {
			this.byImage = byImage;
			return this;
		}

		public FileImgReader build() {
			return new FileImgReader(this);
		}
	}

	private FileImgReader(Builder builder) {
		byImage = builder.byImage;
		String path = builder.data == null ? null : builder.data.getPath();
		// Without a path the reader stays empty: getNImages gives 0 and getImage gives null.
		if (path == null || path.isEmpty())
			return;
		File dir = new File(path);
		String[] names = dir.list();
		// dir.list() is null for a missing folder or an I/O error, and both leave the reader
		// empty.
		if (!dir.isDirectory() || names == null)
			return;
		// Sorted by the raw names, which is case-sensitive, so "B.tif" comes before "a.tif".
		Arrays.sort(names);

		String pattern = builder.data.getPattern();
		// "Islet, GT" gives the parts "islet" and "gt". Blank parts are dropped, so a pattern of
		// only commas takes all files.
		List<String> include = parts(pattern == null ? new String[0] : pattern.split(","));
		List<String> exclude = parts(builder.pattEx.toArray(new String[0]));
		for (String name : names) {
			String lower = name.toLowerCase();
			File file = new File(dir, name);
			// Hidden files are skipped, and a folder named like an image fails isFile.
			if (lower.startsWith(".") || !EXTENSIONS.contains(extension(lower)) || !file.isFile())
				continue;
			if (!include.isEmpty() && include.stream().noneMatch(lower::contains))
				continue;
			if (exclude.stream().anyMatch(lower::contains))
				continue;
			files.add(file);
		}
	}

	private static List<String> parts(String[] strings) {
		List<String> parts = new ArrayList<String>();
		for (String s : strings) {
			if (s != null && !s.trim().isEmpty())
				parts.add(s.trim().toLowerCase());
		}
		return parts;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		// A leading dot keeps the whole name, so ".tif" stays ".tif", while "a.b.tif" gives "a.b".
		return dot <= 0 ? name : name.substring(0, dot);
	}

	@Override
	public int getNImages() {
		return files.size();
	}

	@Override
	public ImagePlus getImage() {
		return getImage("");
	}

	/**
	 * Files passed over (not containing s, or not opened by ImageJ) are not given again until
	 * reset.
	 */
	@Override
	public ImagePlus getImage(String s) {
		String part = s == null ? "" : s.toLowerCase();
		while (next < files.size()) {
			// next moves on before the open, so a file ImageJ cannot read is passed over and not
			// tried again on every call.
			File file = files.get(next++);
			if (!file.getName().toLowerCase().contains(part))
				continue;
			ImagePlus img = IJ.openImage(file.getPath());
			if (img != null) {
				img.setTitle(baseName(file.getName()));
				return img;
			}
		}
		return null;
	}

	@Override
	public void reset() {
		next = 0;
	}
}
