package IsletJ;

import ij.measure.ResultsTable;

/**
 * A results table with a per-row validity column.
 */
public class ExtTable extends ResultsTable {

	/** Column holding 1 for a row that counts, 0 for a row left out. */
	public static final String RT_VALID = "Valid";
}
