package org.solmerio.engine.persistence.index.keyed;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * The values of some columns of one keyed object over time: per column, a map from timestamp to the value set at
 * that time ({@code null} marks a removal). Columns without any value have no map.
 */
public class TimedShallowObjectState {

	/** The id of the object. */
	private final String id;

	/** Per column the values by timestamp; {@code null} for columns without values. */
	private final SortedMap<Long, String>[] valuesOverTime;

	/** Creates a state without values for the given number of columns. */
	@SuppressWarnings("unchecked")
	public TimedShallowObjectState(String id, int columnCount) {
		this.id = id;
		this.valuesOverTime = new SortedMap[columnCount];
	}

	/** Returns the id of the object. */
	public String getId() {
		return id;
	}

	/** Returns the number of columns. */
	public int columnCount() {
		return valuesOverTime.length;
	}

	/** Returns the per-column value histories; entries are {@code null} for columns without values. */
	public SortedMap<Long, String>[] getValuesOverTime() {
		return valuesOverTime;
	}

	/** Sets the value of the given column at the given timestamp. */
	public void insert(int columnIndex, long timestamp, @Nullable String value) {
		if (valuesOverTime[columnIndex] == null) {
			valuesOverTime[columnIndex] = new TreeMap<>();
		}
		valuesOverTime[columnIndex].put(timestamp, value);
	}

	/** Adds the given values by timestamp to the given column; does nothing for {@code null}. */
	public void insertValues(int columnIndex, @Nullable SortedMap<Long, String> values) {
		if (values == null) {
			return;
		}
		for (Map.Entry<Long, String> entry : values.entrySet()) {
			insert(columnIndex, entry.getKey(), entry.getValue());
		}
	}

	/** Calls the consumer with timestamp and value for each value of the given column, in time order. */
	public void iterateValues(int columnIndex, BiConsumer<Long, String> consumer) {
		if (valuesOverTime[columnIndex] != null) {
			valuesOverTime[columnIndex].forEach(consumer);
		}
	}

	/** Returns the value of the given column valid at the given timestamp, or {@code null} if there is none. */
	public @Nullable String getValueAt(int columnIndex, long timestamp) {
		SortedMap<Long, String> values = valuesOverTime[columnIndex];
		if (values == null) {
			return null;
		}
		SortedMap<Long, String> head = timestamp == Long.MAX_VALUE ? values : values.headMap(timestamp + 1);
		if (head.isEmpty()) {
			return null;
		}
		return head.get(head.lastKey());
	}
}
