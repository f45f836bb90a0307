package IsletJ;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The islets of one slice, as measured by the particle analyzer: calibrated "Area", "Major" and
 * "Minor", the 0-based "SliceNo" and {@link ExtTable#RT_VALID}.
 */
public class IsletsTable extends ExtTable {

	/**
	 * 0 by default, so every islet counts until a threshold is set.
	 */
	private double thrDiam = 0;

	/** Smallest diameter of an islet. */
	public void setThreshold(double d) {
		thrDiam = d;
	}

	public double getThreshold() {
		return thrDiam;
	}

	/** One value per row: true when the islet diameter reaches the threshold. */
	public Stream<Boolean> getValidIslets() {
		// Uses this table's own threshold, not the one passed to IsletParameters.
		return IntStream.range(0, size()).mapToObj(row -> getDiameter(row) >= thrDiam);
	}

	public double getDiameter(int row) {
		return IsletParameters.diameter(getValue("Major", row), getValue("Minor", row));
	}

	public double getVolumeSphere(int row) {
		return IsletParameters.volumeSphere(getValue("Major", row), getValue("Minor", row));
	}

	public double getVolumeSpheroid(int row) {
		return IsletParameters.volumeSpheroid(getValue("Major", row), getValue("Minor", row));
	}

	/** The 0-based slice index of the rows, -1 for an empty table. */
	public int getSliceIdx() {
		// Reads the first row only, so all rows must share one slice. The cast truncates.
		return size() > 0 ? (int) getValue("SliceNo", 0) : -1;
	}
}
