/*
 * Turns the per-key detailed values of a local and a remote contribution into diff examples, in
 * which an entry present on only one side is reported as missing on the other. The public
 * computeExamples replaces a null contribution with an empty map. The private overload then walks
 * the smaller map once and removes each of its keys from a copy of the larger map. Entries left in
 * that copy go to the opposite missing-side callback.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public interface IDetailedInstanceComparisonContribution extends Serializable {

	/** Every contribution is obligated to hold values of this type contributed by the contributor. */
	@NonNull
	Map<String, @Nullable DetailedInstanceComparisonValue> getDetailedValues(String key);

	/**
	 * A null contribution counts as having no detailed values, so every value on the other side
	 * becomes an example; if both are null, the result holds no examples.
	 */
	static InstanceComparisonDiffEntryExamples computeExamples(String key,
			@Nullable IDetailedInstanceComparisonContribution localDetails,
			@Nullable IDetailedInstanceComparisonContribution remoteDetails) {
		Map<String, @Nullable DetailedInstanceComparisonValue> localDetailedValues = Optional.ofNullable(localDetails)
				.map(d -> d.getDetailedValues(key)).orElseGet(Collections::emptyMap);
		Map<String, @Nullable DetailedInstanceComparisonValue> remoteDetailedValues = Optional.ofNullable(remoteDetails)
				.map(d -> d.getDetailedValues(key)).orElseGet(Collections::emptyMap);
		return computeExamples(localDetailedValues, remoteDetailedValues);
	}

	private static @NonNull InstanceComparisonDiffEntryExamples computeExamples(
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> localDetailedValues,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> remoteDetailedValues) {
		InstanceComparisonDiffEntryExamples examples = new InstanceComparisonDiffEntryExamples();
		// optimize for small values of missing entries.
		Map<String, @Nullable DetailedInstanceComparisonValue> smallerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromSmallerMap;
		Map<String, @Nullable DetailedInstanceComparisonValue> largerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromLargerMap;
		// Ties make local the smaller map. The choice only affects cost, because keys missing on
		// either side are reported either way. Example: local {a,b,c} and remote {b} make remote
		// the smaller map; b matches, and a and c are left over and go to addMissingRemote.
		if (localDetailedValues.size() > remoteDetailedValues.size()) {
			smallerValues = remoteDetailedValues;
			consumerForValuesFromSmallerMap = examples::addMissingLocal;
			largerValues = localDetailedValues;
			consumerForValuesFromLargerMap = examples::addMissingRemote;
		} else {
			smallerValues = localDetailedValues;
			consumerForValuesFromSmallerMap = examples::addMissingRemote;
			largerValues = remoteDetailedValues;
			consumerForValuesFromLargerMap = examples::addMissingLocal;
		}

		// The copy keeps removals below from changing the map returned by getDetailedValues, and
		// LinkedHashMap keeps that map's iteration order for the leftovers.
		largerValues = new LinkedHashMap<>(largerValues);

		for (Map.Entry<String, DetailedInstanceComparisonValue> detailedValue : smallerValues.entrySet()) {
			String key = detailedValue.getKey();
			if (!largerValues.containsKey(key)) {
				// Only the value is handed on, not its key, and that value may be null.
				consumerForValuesFromSmallerMap.accept(detailedValue.getValue());
			}
			// Removing every key of the smaller map leaves exactly the entries that the smaller
			// side lacks.
			largerValues.remove(key);
		}
		largerValues.values().forEach(consumerForValuesFromLargerMap);
		return examples;
	}
}
