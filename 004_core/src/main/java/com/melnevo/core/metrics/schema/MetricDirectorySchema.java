package com.melnevo.core.metrics.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the schema for a {@link com.melnevo.core.metrics.directory.MetricDirectory}.
 * <p>
 * All elements of this {@link MetricDirectorySchema} (including child elements) need to be serializable using
 * {@link org.solmerio.engine.persistence.store.util.StorageUtils#writeCompactObject(Object, java.io.DataOutput)} and
 * {@link org.solmerio.engine.persistence.store.util.StorageUtils#readCompactObject(java.io.DataInput)}. To ensure this
 * we mark each of those classes as <code>@IndexValueClass(containedInBackup = true)</code>.
 */
@IndexValueClass
public class MetricDirectorySchema implements Serializable {

	/** Schema that is explicitly empty */
	public static final MetricDirectorySchema EMPTY = new MetricDirectorySchema(Collections.emptyList());

	/**
	 * JSON property name shared by the field annotation and the creator parameter, so the two stay
	 * consistent.
	 */
	private static final String ENTRIES_PROPERTY = "entries";
	private static final long serialVersionUID = 1L;

	/** Position of a value whose metric is not contained in a schema. */
	public static final int NOT_AVAILABLE_VALUE_POSITION = -1;

	/**
	 * List of entries in this schema.
	 */
	@JsonProperty(ENTRIES_PROPERTY)
	private final List<MetricDirectorySchemaEntry> entries;

	/**
	 * Lazily built name-to-position map. It is transient, so it is rebuilt after Java
	 * deserialization.
	 */
	private transient Map<String, Integer> metricNameToIndex;

	/**
	 * The lazily initialized hidden schema derived from this schema. See
	 * {@link EMetricProperty#HIDDEN}.
	 */
	private transient MetricDirectorySchema hiddenSchema;

	/**
	 * The lazily initialized public schema derived from this schema. See
	 * {@link EMetricProperty#HIDDEN}.
	 */
	private transient MetricDirectorySchema publicSchema;

	/** Default constructor to be used by Jackson. */
	@JsonCreator
	public MetricDirectorySchema(@JsonProperty(ENTRIES_PROPERTY) Collection<MetricDirectorySchemaEntry> entries) {
		// The entries are copied so that later changes to the caller's collection do not shift
		// value positions.
		this.entries = new ArrayList<>(entries);
	}

	/** Returns the {@link MetricDirectorySchemaEntry} at the given position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns the {@link MetricDirectorySchemaEntry} of the metric with the given name or null if there is none. */
	public MetricDirectorySchemaEntry getEntry(String name) {
		int i = getValuePosition(name);
		// Relies on getValuePosition returning NOT_AVAILABLE_VALUE_POSITION for unknown names.
		if (i == -1) {
			return null;
		}
		return getEntry(i);
	}

	/** Returns the list of entries. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getAllEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the public schema. See {@link EMetricProperty#HIDDEN}. */
	public synchronized MetricDirectorySchema extractPublicSchema() {
		if (publicSchema == null) {
			// Cached for the life of this object. This is valid only because entries are never
			// changed after construction.
			publicSchema = extractSchema(entry -> !entry.isHidden());
		}
		return publicSchema;
	}

	/** Returns the hidden schema. See {@link EMetricProperty#HIDDEN}. */
	public synchronized MetricDirectorySchema extractHiddenSchema() {
		if (hiddenSchema == null) {
			hiddenSchema = extractSchema(MetricDirectorySchemaEntry::isHidden);
		}
		return hiddenSchema;
	}

	private MetricDirectorySchema extractSchema(Predicate<MetricDirectorySchemaEntry> condition) {
		// Keeps the original order, but positions in the result differ from those in this schema
		// whenever entries are dropped.
		List<MetricDirectorySchemaEntry> entries = this.entries.stream().filter(condition).toList();
		// we check only the size here instead of equality to avoid a more expensive check too often
		if (entries.size() == this.entries.size()) {
			return this;
		}
		return new MetricDirectorySchema(entries);
	}

	/** Returns the size of this schema (i.e., the number of entries). */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the position at which the value of the metric with the given name is saved in the values of a metric
	 * directory or {@value MetricDirectorySchema#NOT_AVAILABLE_VALUE_POSITION} if the value of the metric is not saved.
	 */
	public synchronized int getValuePosition(String metricName) {
		if (metricNameToIndex == null) {
			// toUnmodifiableMap throws on duplicate metric names, so the names in a schema must be
			// unique. For example, entries [a, b] map a to 0 and b to 1.
			metricNameToIndex = IntStream.range(0, entries.size()).boxed()
					.collect(Collectors.toUnmodifiableMap(i -> entries.get(i).getName(), Function.identity()));
		}
		Integer index = metricNameToIndex.get(metricName);
		if (index == null) {
			return -1;
		}
		return index;
	}

	@Override
	public String toString() {
		return entries.toString();
	}

}
