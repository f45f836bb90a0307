package IsletJ;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The islet tables of one analysis run, one per slice with islets, addressed by slice index.
 * Slices can be taken out of the summaries with {@link #toggleValid(int)}.
 */
public class ImageTable {

	/** The table of the latest run, read by {@link IsletParameters#getSumHistogram()}. */
	private static volatile ImageTable current;

	/**
	 * A TreeMap keeps the tables in slice order for the summaries and for getTable(String).
	 */
	private final Map<Integer, IsletsTable> tables = new TreeMap<>();
	/**
	 * Holds 0-based slice indices and may name slices that have no table.
	 */
	private final Set<Integer> excluded = new HashSet<>();
	private IsletsTable last;

	public ImageTable() {
		current = this;
	}

	static ImageTable current() {
		return current;
	}

	/** Adds the table of the slice given by its rows' "SliceNo"; an empty table is ignored. */
	public synchronized void addTable(IsletsTable table) {
		int idx = table.getSliceIdx();
		// An empty table has index -1, so a slice without islets gets no entry.
		if (idx < 0)
			return;
		// A second table for the same slice replaces the first.
		tables.put(idx, table);
		last = table;
		current = this;
	}

	/** Takes a slice out of the summaries, or back in; the rows of its table follow. */
	public synchronized void toggleValid(int sliceIdx) {
		// remove returns false when the slice was in, so it is added: one call flips the state.
		if (!excluded.remove(sliceIdx))
			excluded.add(sliceIdx);
		IsletsTable table = tables.get(sliceIdx);
		if (table != null)
			for (int row = 0; row < table.size(); row++)
				table.setValue(ExtTable.RT_VALID, row, isValid(sliceIdx) ? 1.0 : 0.0);
		current = this;
	}

	public synchronized boolean isValid(int sliceIdx) {
		return !excluded.contains(sliceIdx);
	}

	/** The table of a slice, null when the slice has no islets. */
	public synchronized IsletsTable getTable(int sliceIdx) {
		return tables.get(sliceIdx);
	}

	/**
	 * The table whose rows are labelled with the given image label, else the table added last.
	 */
	public synchronized IsletsTable getTable(String label) {
		// reduce((a, b) -> b) keeps the last match in slice order. A null label never matches, so
		// the table added last is returned.
		return tables.values().stream()
				.filter(t -> label != null && label.equals(t.getLabel(0)))
				.reduce((a, b) -> b)
				.orElse(last);
	}

	/** The tables by slice index, in slice order. */
	public synchronized Map<Integer, IsletsTable> getTables() {
		// A copy, so callers can iterate while other threads add tables.
		return Collections.unmodifiableMap(new TreeMap<>(tables));
	}

	/** The tables of the slices that count, in slice order. */
	public synchronized Stream<IsletsTable> validTables() {
		// The stream is lazy: validity is read when it is consumed, not when this returns.
		return getTables().entrySet().stream()
				.filter(e -> isValid(e.getKey()))
				.map(Map.Entry::getValue);
	}
}
