/*
 * Holds a project's spec item data and turns it into one flat map of named comparison values. The
 * data consists of a known-columns string, content hashes for each item, and metric entries.
 * getValues fills the map in a fixed order: the known columns first, then two hash values per spec
 * item, then the metrics, each keyed by a readable label.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MetricValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the known spec item columns, the spec item content hashes and the spec item metrics of a project.
 */
@IndexValueClass
public class SpecItemComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String SPEC_ITEM_KNOWN_COLUMNS_PROPERTY = "knownColumns";
	private static final String SPEC_ITEM_CONTENT_HASH_PROPERTY = "contentHashByFilePath";
	private static final String SPEC_ITEM_METRICS_PROPERTY = "metricDirectoryEntries";

	@JsonProperty(SPEC_ITEM_KNOWN_COLUMNS_PROPERTY)
	private final String knownColumns;

	@JsonProperty(SPEC_ITEM_CONTENT_HASH_PROPERTY)
	private final List<SpecItemComparisonContributor.HashEntry> specItemContentHash;

	@JsonProperty(SPEC_ITEM_METRICS_PROPERTY)
	private final Map<String, Object> specItemMetrics;

	@JsonCreator
	SpecItemComparisonContribution(@JsonProperty("contributor") String contributor,
								   @JsonProperty("project") String project,
								   @JsonProperty(SPEC_ITEM_KNOWN_COLUMNS_PROPERTY) String knownColumns,
								   @JsonProperty(SPEC_ITEM_CONTENT_HASH_PROPERTY) List<SpecItemComparisonContributor.HashEntry> specItemContentHash,
								   @JsonProperty(SPEC_ITEM_METRICS_PROPERTY) Map<String, Object> specItemMetrics) {
		super(contributor, project);
		this.knownColumns = knownColumns;
		this.specItemContentHash = specItemContentHash;
		this.specItemMetrics = specItemMetrics;
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues() {
		// All three parts share one map. Metrics are added last, so a metric key equal to a hash
		// or known-columns label replaces that earlier value.
		Map<String, IInstanceComparisonValue> result = new HashMap<>();
		addKnownColumns(result);
		addHashValues(result);
		addMetrics(result);
		return result;
	}

	private void addKnownColumns(Map<String, IInstanceComparisonValue> result) {
		String knownFieldsAndTypes = "Known field names and types";
		// The label serves both as the map key and as the value's name. The whole known-columns
		// text is one value, so any change in it shows up as a single difference.
		result.put(knownFieldsAndTypes, new StringInstanceComparisonValue(knownFieldsAndTypes, knownColumns));
	}

	private void addMetrics(Map<String, IInstanceComparisonValue> result) {
		for (Map.Entry<String, Object> entry : specItemMetrics.entrySet()) {
			// MetricValueUtils chooses the comparison value for each metric from its key and raw
			// value. The metric keys are used unchanged as map keys.
			result.put(entry.getKey(), MetricValueUtils.getComparisonValueForMetric(entry.getKey(), entry.getValue()));
		}
	}

	private void addHashValues(Map<String, IInstanceComparisonValue> result) {
		// An empty hash list adds no entries. A null list would fail here.
		if (specItemContentHash.isEmpty()) {
			return;
		}

		for (SpecItemComparisonContributor.HashEntry hashEntry : specItemContentHash) {
			// Each spec item yields two entries. For example, item "R1" gives the keys "Primary
			// fields hash of R1" and "Additional fields hash of R1". A repeated item id overwrites
			// the earlier pair.
			String primaryFieldsKey = "Primary fields hash of " + hashEntry.specItemId();
			result.put(primaryFieldsKey,
					new StringInstanceComparisonValue(primaryFieldsKey, hashEntry.firstClassFieldHash()));
			String additionalFieldsKey = "Additional fields hash of " + hashEntry.specItemId();
			result.put(additionalFieldsKey,
					new StringInstanceComparisonValue(additionalFieldsKey, hashEntry.additionalFieldsHash()));
		}
	}
}
