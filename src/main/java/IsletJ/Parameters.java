/*
 * Holds the settings of the jobs as static fields shared by the whole plug-in, plus one DataAccess
 * per Key for its folder path and file pattern. Storage writes strings to the user preferences and
 * flushes after every put, logging a failure instead of throwing it. The static block must run
 * before any getter, since it creates the DataAccess entries that getData, getPath, getPattern,
 * setPattern and setPath look up.
 */
package IsletJ;

import ij.IJ;
import ij.Prefs;

import java.util.EnumMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import util.DataAccess;

/**
 * Settings of the jobs. The folders, patterns, operator, pixel size and threshold are kept in
 * {@link #storage} across runs.
 */
public class Parameters {

	/** Values kept across runs of ImageJ. */
	public static class Storage {
		/**
		 * One preferences node for the package; every entry is named after a Key.
		 */
		private final Preferences prefs = Preferences.userNodeForPackage(Parameters.class);

		public void putString(Key key, String value) { put(key.name(), value); }

		/**
		 * The "_PATTERN" suffix lets a key's pattern sit beside its string without overwriting it.
		 */
		public void putPattern(Key key, String value) { put(key.name() + "_PATTERN", value); }

		/**
		 * Null when nothing has been stored under this key.
		 */
		public String getString(Key key) { return prefs.get(key.name(), null); }

		public String getPattern(Key key) { return prefs.get(key.name() + "_PATTERN", null); }

		private void put(String name, String value) {
			prefs.put(name, value);
			try {
				// Asks the backing store to write the value now rather than at some later time.
				prefs.flush();
			} catch (BackingStoreException e) {
				IJ.log("Settings not stored: " + e.getMessage());
			}
		}
	}

	public static final Storage storage = new Storage();
	/**
	 * Every Key gets an entry in the static block, so the lookups below never see a missing key.
	 */
	private static final Map<Key, DataAccess> data = new EnumMap<>(Key.class);

	static {
		for (Key key : Key.values())
			data.put(key, new DataAccess("", ""));
		// Must come after the loop, because setPattern reads the entry the loop creates.
		setPattern(Key.GT_DIR, "_gt");
		// AVProcessor fills holes of white islets, which ImageJ does only with a black background
		Prefs.blackBackground = true;
	}

	// folders and input
	public static boolean useSingleDir = true;
	public static boolean gtFromImageName = false;
	public static String operator = "";
	public static boolean test = false;

	// training
	public static boolean classifierConfirmed = false;
	public static boolean classifierOwriteCheck = false;
	public static boolean isletsSampler = false;
	public static int fgInc = 2;
	public static int bgInc = 10;
	public static boolean doResize = false;
	public static boolean resizeBeforeNormalization = false;
	public static int subsampling = 2;

	// normalisation
	public static boolean prenormalized = false;
	public static boolean saveNormalized = false;
	public static boolean showNormalized = false;
	public static boolean invertedFlow = false;
	public static boolean dropBlue = false;
	public static double bgRadius = 50;
	public static boolean lightBackground = true;
	public static int crop = 0;
	public static int extend = 0;

	// segmentation
	public static boolean useClassifier = true;
	public static boolean useGC = true;
	public static boolean useProbMap = false;
	public static boolean saveProbabs = false;
	public static boolean edges = false;
	public static float gcDataWeight = 1f;
	public static float gcPottsWeight = 0.5f;
	public static float gcEdgeWeight = 0.5f;

	// measurement
	public static double dXpixNorm = 1.0;
	public static double optMagnif = 1;
	/**
	 * Equals IsletParameters.CLASS_MIN, so by default no islet below the first Ricordi class is
	 * counted.
	 */
	public static double thrDiam = 50;
	/**
	 * With classes 50 wide from 50, seven bins are labelled "50-100" up to "300-350", and then
	 * ">=350".
	 */
	public static int ricordiNBins = 7;

	// colours of the validation map
	public static int tp = 0x00ff00;
	/**
	 * Packed 0xRRGGBB colours: true positives green, true negatives black, false positives blue,
	 * false negatives red.
	 */
	public static int tn = 0x000000;
	public static int fp = 0x0000ff;
	public static int fn = 0xff0000;

	public Parameters() {}

	public static DataAccess getData(Key key) { return data.get(key); }

	public static String getPath(Key key) { return data.get(key).getPath(); }

	public static String getPattern(Key key) { return data.get(key).getPattern(); }

	public static void setPattern(Key key, String pattern) { data.get(key).setPattern(pattern); }

	/** A new classifier name keeps the previous one under OLD_CLASSIFIER_NAME. */
	public static void setPath(Key key, String path) {
		// path must not be null, since equals is called on it. Setting the same name again leaves
		// OLD_CLASSIFIER_NAME unchanged.
		if (key == Key.CLASSIFIER_NAME && !path.equals(getPath(key)))
			data.get(Key.OLD_CLASSIFIER_NAME).setPath(getPath(key));
		data.get(key).setPath(path);
	}
}
