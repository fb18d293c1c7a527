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
 * Schema information of a metric directory.
 */
@IndexValueClass
public class MetricDirectorySchema implements Serializable {

	/** An empty schema. */
	public final static MetricDirectorySchema EMPTY = new MetricDirectorySchema(Collections.emptyList());

	private static final long serialVersionUID = 1L;

	/** Value index that is returned for not available metrics */
	public static final int NOT_AVAILABLE_VALUE_POSITION = -1;

	/** Ordered list of metric entries. */
	@JsonProperty
	private final List<MetricDirectorySchemaEntry> entries;

	/** Map from metric names to their positions in the value array. */
	private transient Map<String, Integer> metricNameToIndex;

	/** The cached schema instance of the hidden metric keys (@see {@link #extractHiddenSchema()}) */
	private transient MetricDirectorySchema hiddenSchema;

	/** The cached schema instance of the public metric keys (@see {@link #extractPublicSchema()}) */
	private transient MetricDirectorySchema publicSchema;

	/** Constructor. */
	@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
	@JsonCreator
	public MetricDirectorySchema(@JsonProperty Collection<MetricDirectorySchemaEntry> entries) {
		// Copies the given collection, so later changes by the caller do not shift value
		// positions.
		this.entries = new ArrayList<>(entries);
	}

	/** Returns the entry for the index position. */
	public MetricDirectorySchemaEntry getEntry(int index) {
		return entries.get(index);
	}

	/** Returns the entry for the metric name, or {@code null} if not present. */
	public MetricDirectorySchemaEntry getEntry(String name) {
		int valuePosition = getValuePosition(name);
		// Without this check, an unknown name would index the list with -1.
		if (valuePosition == NOT_AVAILABLE_VALUE_POSITION) {
			return null;
		}
		return getEntry(valuePosition);
	}

	/**
	 * Returns an unmodifiable list of the entries of this schema in order.
	 */
	public UnmodifiableList<MetricDirectorySchemaEntry> getAllEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/**
	 * Extract the public schema, or if it doesn't contain hidden metrics, return itself.
	 */
	public synchronized MetricDirectorySchema extractPublicSchema() {
		if (this.publicSchema == null) {
			// Cached after the first call; entries are fixed, so the result cannot go stale.
			publicSchema = extractSchema(Predicate.not(MetricDirectorySchemaEntry::isHidden));
		}
		return this.publicSchema;
	}

	/**
	 * Extract the hidden schema, or if all of its metrics are hidden, return itself.
	 */
	public synchronized MetricDirectorySchema extractHiddenSchema() {
		if (this.hiddenSchema == null) {
			hiddenSchema = extractSchema(MetricDirectorySchemaEntry::isHidden);
		}

		return this.hiddenSchema;
	}

	private MetricDirectorySchema extractSchema(Predicate<MetricDirectorySchemaEntry> entryFilter) {
		// Filtering keeps the original order, but positions in the result differ from positions in
		// this schema whenever entries are dropped.
		List<MetricDirectorySchemaEntry> matchingEntries = entries.stream().filter(entryFilter).toList();

		// Returns this instead of a copy when nothing is filtered out, so the caches and positions
		// of this schema are reused.
		if (matchingEntries.size() == entries.size()) {
			return this;
		} else {
			return new MetricDirectorySchema(matchingEntries);
		}
	}

	/** Returns the number of metric entries in this schema. */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the value position for the given name. If no metric with the name is defined,
	 * {@link #NOT_AVAILABLE_VALUE_POSITION} is returned.
	 */
	public synchronized int getValuePosition(String name) {
		if (metricNameToIndex == null) {
			// Built lazily, because the field is transient and therefore null after Java
			// deserialization. toUnmodifiableMap throws on duplicate metric names.
			metricNameToIndex = IntStream.range(0, entries.size())
					.boxed()
					.collect(Collectors.toUnmodifiableMap(i -> entries.get(i).getName(), Function.identity()));
		}

		Integer result = metricNameToIndex.get(name);
		if (result == null) {
			return NOT_AVAILABLE_VALUE_POSITION;
		}
		return result;
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
