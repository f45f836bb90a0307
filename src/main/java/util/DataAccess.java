package util;

import java.io.File;

/**
 * One key's folder (or file) and its file-name pattern.
 */
public class DataAccess {
	private String path;
	private String pattern;
	private String oldPath = "";

	public DataAccess(String path, String pattern) {
		this.path = path;
		this.pattern = pattern;
	}

	public String getPath() { return path; }

	/** The path before the last change, "" when none. */
	public String getOldPath() { return oldPath; }

	/** Comma-separated parts, compared with lower-case file names. */
	public String getPattern() { return pattern; }

	/** The folder name of the old path, "" when none. */
	public String getOldTitle() { return new File(oldPath).getName(); }

	public void setPath(String path) {
		// A null path throws NullPointerException here. Setting the same path again keeps oldPath.
		if (!path.equals(this.path)) {
			// "/data/run2" after "/data/run1" makes oldPath "/data/run1" and getOldTitle "run1".
			oldPath = this.path;
			this.path = path;
		}
	}

	public void setPattern(String pattern) { this.pattern = pattern; }
}
