package com.melnevo.core.metrics.directory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Utilities for serializing and deserializing {@link MetricDirectory} related objects. */
/* package */class MetricsSerializationUtils {

	/** Serializes the given {@link MetricDirectoryEntry} to the given stream. */
	public static void serializeMetricDirectoryEntry(MetricDirectoryEntry entry, DataOutputStream out, Map<String, Integer> abbreviationMap)
			throws IOException, StorageException {
		// Every uniform path of the entry and of its children must be present in the abbreviation
		// map. Otherwise the lookup returns null and unboxing it throws.
		out.writeInt(abbreviationMap.get(entry.getUniformPath()));
		writeObjectArray(entry.getValues(), out);
		// The child count is written before the children because the reader has no other way to
		// know how many pairs follow.
		out.writeInt(entry.getChildMetricsMap().size());
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap()
				.entrySet()) {
			out.writeInt(abbreviationMap.get(childEntry.getKey()));
			writeObjectArray(childEntry.getValue(), out);
		}
	}

	/** Deserializes a {@link MetricDirectoryEntry} from the given stream. */
	public static MetricDirectoryEntry deserializeMetricDirectoryEntry(DataInputStream in,
			StorageStringAbbreviator abbreviator) throws IOException, StorageException {
		// The read order must mirror serializeMetricDirectoryEntry exactly: path id, value array,
		// child count, then one path id and value array per child.
		String uniformPath = abbreviator.unabbreviate(in.readInt());
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, readObjectArray(in));
		int mapSize = in.readInt();
		for (int i = 0; i < mapSize; i++) {
			entry.setChildMetrics(abbreviator.unabbreviate(in.readInt()), readObjectArray(in));
		}
		return entry;
	}

	/** Writes the given values, prefixed by their number as an integer. */
	public static void writeObjectArray(Object[] values, DataOutputStream out) throws IOException {
		out.writeInt(values.length);
		for (Object value : values) {
			StorageUtils.writeCompactObject(value, out);
		}
	}

	/** Reads an array of {@link Object}s that is prefixed by its length. */
	public static Object[] readObjectArray(DataInputStream in) throws IOException {
		// A length of zero yields an empty array. A negative length from a corrupt stream makes
		// the array allocation throw.
		int size = in.readInt();
		Object[] result = new Object[size];
		for (int i = 0; i < size; i++) {
			result[i] = StorageUtils.readCompactObject(in);
		}
		return result;
	}
}
