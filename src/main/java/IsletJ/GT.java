package IsletJ;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;

/**
 * Ground-truth classes: background, islet and exocrine tissue.
 */
public enum GT {
	/**
	 * The constructor argument is the Weka class index, not the grey level; the grey levels are
	 * kept in map.
	 */
	BG(1), ISL(0), EXO(2);

	/** Grey level of each class in the label images. */
	public static final BidiMap<GT, Integer> map = new DualLinkedHashBidiMap<>();
	/** Contour colour of each class in the overlays. */
	public static final Map<GT, Color> color = new EnumMap<>(GT.class);

	static {
		// Fills map before the colours are set. Being a BidiMap, map lets no two classes share a
		// grey level.
		resetMap();
		color.put(BG, Color.BLUE);
		color.put(ISL, Color.GREEN);
		color.put(EXO, Color.RED);
	}

	private final int classIdx;

	GT(int classIdx) {
		this.classIdx = classIdx;
	}

	/** Index of the class in the nominal attribute of the Weka data ("ClassI", "ClassB", "ClassE"). */
	public int toInt() { return classIdx; }

	/**
	 * Puts back the default levels. ISL goes in last: RoiGetter measures the classes in the map's
	 * order into one table, so the islets are the rows it keeps.
	 */
	public static void resetMap() {
		// Cleared first, so levels set elsewhere don't survive a reset.
		map.clear();
		map.put(BG, 0);
		map.put(EXO, 128);
		map.put(ISL, 255);
	}
}
