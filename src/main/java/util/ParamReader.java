package util;

import IsletJ.Key;
import IsletJ.Parameters;

/**
 * Loads the stored settings into {@link Parameters}.
 */
public class ParamReader {

	/** Loads the stored folder and pattern of the input key and the values all modes share. */
	public static void readParams(Key dirIn) {
		// Every listed key is read the same way, and a dirIn among the fixed keys is read twice.
		for (Key key : new Key[] { dirIn, Key.GT_DIR, Key.CLASSIFIER_NAME, Key.ANALYSIS_OUT }) {
			String path = Parameters.storage.getString(key);
			// A null value means nothing was stored, and the current value stays.
			if (path != null)
				Parameters.setPath(key, path);
			String pattern = Parameters.storage.getPattern(key);
			if (pattern != null)
				Parameters.setPattern(key, pattern);
		}
		String s = Parameters.storage.getString(Key.OPERATOR);
		if (s != null)
			Parameters.operator = s;
		s = Parameters.storage.getString(Key.PIXSIZE);
		if (s != null)
			Parameters.dXpixNorm = Double.parseDouble(s);
		s = Parameters.storage.getString(Key.THRDIAM);
		if (s != null)
			Parameters.thrDiam = Double.parseDouble(s);
	}
}
