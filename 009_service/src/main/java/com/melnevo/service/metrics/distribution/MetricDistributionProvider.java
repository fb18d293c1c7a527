package com.melnevo.service.metrics.distribution;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.metrics.MetricServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provider for metric distributions.
 */

public class MetricDistributionProvider {

	/**
	 * Maps each interval's upper boundary to the per-metric sums of resources falling into it;
	 * sorted so that ceilingEntry finds the bucket.
	 */
	private TreeMap<Double, Map<Integer, Double>> values = null;

	/**
	 * Its key set fixes the order of values in every entry, so it must hold exactly the same
	 * indexes as each value map.
	 */
	private Map<Integer, Double> totals = null;

	/**
	 * These are overwritten on each computation; the provider is stateful, so one instance must
	 * not serve concurrent calls.
	 */
	double minPrincipalMetricValue = Double.NEGATIVE_INFINITY;
	double maxPrincipalMetricValue = Double.POSITIVE_INFINITY;

	/**
	 * Computes the metric distribution for {@code uniformPath}
	 *
	 * <p>
	 * A metric distribution allows for analysing the correlations between
	 * different metrics. Technically speaking, it partitions resources based on
	 * their {@code principal metric} value. Resources with a value in the same
	 * range are then grouped.
	 * </p>
	 * 
	 * @param uniformPath              Path to obtain the metric distribution for
	 * @param principalMetricIndex     index of the principal metric (has to be a
	 *                                 doubly valued metric)
	 * @param metricIndexes            indexes of metrics for which the
	 *                                 distribution should be computed (have to be
	 *                                 doubly valued)
	 * @param boundaries               boundaries of the intervals used for the
	 *                                 resource grouping
	 * @param metricRetrievalStrategy  a retrieval strategy to retrieve the metric
	 *                                 entries
	 * @param historyAccessOption      the history option for the snapshot the
	 *                                 values are computed from
	 * @return {@link MetricDistributionEntry}s for the metrics specified by
	 *         {@code principalMetricIndex} and {@code metricIndexes}
	 * @throws StorageException if the request could not be executed
	 */
	public List<MetricDistributionEntry> getMetricDistributionFor(UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) throws StorageException {

		List<MetricDirectoryEntry> entries = getMetricDirectoryEntries(uniformPath, historyAccessOption,
				metricRetrievalStrategy);
		Set<Integer> accessedMetricIndexes = convertToIndexSet(principalMetricIndex, metricIndexes);
		List<MetricDirectoryEntry> leaves = MetricServiceUtil.extractCompleteLeaves(entries, accessedMetricIndexes);

		ArrayList<MetricDistributionEntry> metricsDistribution = createMetricDistribution(leaves, principalMetricIndex,
				metricIndexes, boundaries);
		// The result always covers all boundaries plus the actual extreme principal values; the
		// empty infinite ends are trimmed off.
		double lowerBound = Math.min(minPrincipalMetricValue, MathUtils.min(boundaries));
		double upperBound = Math.max(maxPrincipalMetricValue, MathUtils.max(boundaries));
		return trimToBounds(metricsDistribution, lowerBound, upperBound);
	}

	/**
	 * Computes the metric distribution and delta for {@code uniformPath}
	 *
	 * @param principalMetricIndex    index of the principal metric (has to be a
	 *                                doubly valued metric)
	 * @param metricIndexes           indexes of metrics for which the distribution
	 *                                should be computed (have to be doubly valued)
	 * @param boundaries              boundaries of the intervals used for the
	 *                                resource grouping
	 * @param metricRetrievalStrategy a retrieval strategy to retrieve the metric
	 *                                entries
	 * @param startHistoryOption      the history option for the snapshot to
	 *                                compute the deltas from
	 * @param endHistoryOption        the history option for the snapshot to
	 *                                compute the deltas to
	 * @return the {@link MetricDistributionWithDelta} for the end snapshot and the
	 *         deltas from the start snapshot
	 * @throws StorageException if the request could not be executed
	 */
	public MetricDistributionWithDelta getMetricDistributionWithDeltaFor(UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption startHistoryOption,
			HistoryAccessOption endHistoryOption, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) throws StorageException {

		List<MetricDirectoryEntry> startEntries = getMetricDirectoryEntries(uniformPath, startHistoryOption,
				metricRetrievalStrategy);
		Set<Integer> accessedMetricIndexes = convertToIndexSet(principalMetricIndex, metricIndexes);
		List<MetricDirectoryEntry> startLeaves = MetricServiceUtil.extractCompleteLeaves(startEntries,
				accessedMetricIndexes);
		List<MetricDirectoryEntry> endEntries = getMetricDirectoryEntries(uniformPath, endHistoryOption,
				metricRetrievalStrategy);
		List<MetricDirectoryEntry> endLeaves = MetricServiceUtil.extractCompleteLeaves(endEntries,
				accessedMetricIndexes);
		return createMetricDistributionWithDelta(startLeaves, endLeaves, principalMetricIndex, metricIndexes,
				boundaries);
	}

	private static List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		return new ArrayList<>(metricRetrievalStrategy.getMetricDirectoryEntries(
				Collections.singletonList(uniformPath.toString()), historyAccessOption));
	}

	private MetricDistributionWithDelta createMetricDistributionWithDelta(List<MetricDirectoryEntry> startLeaves,
			List<MetricDirectoryEntry> endLeaves, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) {

		ArrayList<MetricDistributionEntry> startMetricDistributions = createMetricDistribution(startLeaves,
				principalMetricIndex, metricIndexes, boundaries);
		// Saved before the second computation, which resets the min and max fields.
		double lowerBound = minPrincipalMetricValue;
		double upperBound = maxPrincipalMetricValue;
		ArrayList<MetricDistributionEntry> endMetricDistributions = createMetricDistribution(endLeaves,
				principalMetricIndex, metricIndexes, boundaries);
		// Combining both snapshots gives both distributions the same bounds, so their entries line
		// up for the deltas.
		lowerBound = Math.min(minPrincipalMetricValue, lowerBound);
		lowerBound = Math.min(lowerBound, MathUtils.min(boundaries));
		upperBound = Math.max(maxPrincipalMetricValue, upperBound);
		upperBound = Math.max(upperBound, MathUtils.max(boundaries));

		// Both lists have one entry per boundary plus one, so they have the same length before
		// pairing.
		startMetricDistributions = trimToBounds(startMetricDistributions, lowerBound, upperBound);
		endMetricDistributions = trimToBounds(endMetricDistributions, lowerBound, upperBound);

		ArrayList<MetricDistributionDelta> metricDistributionDeltas = calculateMetricDistributionDeltas(
				startMetricDistributions, endMetricDistributions);
		return new MetricDistributionWithDelta(metricDistributionDeltas, endMetricDistributions);

	}

	private ArrayList<MetricDistributionEntry> createMetricDistribution(List<MetricDirectoryEntry> entries,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {

		ArrayList<MetricDistributionEntry> result = new ArrayList<>();
		calculateDistributionAndBounds(entries, principalMetricIndex, metricIndexes, boundaries);
		// The first interval is open towards negative infinity; each following one starts where
		// the previous ended.
		double lowerBoundary = Double.NEGATIVE_INFINITY;
		for (Double d : values.keySet()) {
			double upperBoundary = d;

			Range range = new Range(lowerBoundary, false, upperBoundary, true);
			MetricDistributionEntry entry = new MetricDistributionEntry(range);

			Map<Integer, Double> valueMap = values.get(upperBoundary);
			// Iteration order of a HashMap key set; it is the same for every entry because all
			// maps share one key set.
			for (Integer metricIndex : totals.keySet()) {
				entry.addValue(valueMap.get(metricIndex));
			}
			result.add(entry);
			lowerBoundary = upperBoundary;
		}
		return result;
	}

	private void calculateDistributionAndBounds(List<MetricDirectoryEntry> entries, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		initializeVariablesForCalculation(metricIndexes, boundaries);

		for (MetricDirectoryEntry entry : entries) {
			incrementValuesFor(entry, principalMetricIndex);
			// Non-Double principal values do not move the bounds; incrementValuesFor still casts
			// them.
			Object value = entry.getValue(principalMetricIndex);
			if (value instanceof Double) {
				minPrincipalMetricValue = Math.min(minPrincipalMetricValue, (Double) value);
				maxPrincipalMetricValue = Math.max(maxPrincipalMetricValue, (Double) value);
			}
		}
	}

	private void initializeVariablesForCalculation(List<Integer> metricIndexes, List<Double> boundaries) {
		values = new TreeMap<>();
		totals = new HashMap<>();

		// Has to be reinitialized every time to avoid carrying-over values.
		minPrincipalMetricValue = Double.POSITIVE_INFINITY;
		maxPrincipalMetricValue = Double.NEGATIVE_INFINITY;

		for (Double boundary : boundaries) {
			HashMap<Integer, Double> valueMap = newValueMap(metricIndexes);
			values.put(boundary, valueMap);
		}
		// Catch-all bucket so that ceilingEntry never returns null, even for values above every
		// boundary.
		values.put(Double.POSITIVE_INFINITY, newValueMap(metricIndexes));

		// For the computation to work, both sets of indices must be equal. This is
		// done here for all indexes.
		for (Integer index : metricIndexes) {
			totals.put(index, 0D);
		}
	}

	private static HashMap<Integer, Double> newValueMap(List<Integer> metricIndexes) {
		HashMap<Integer, Double> valueMap = new HashMap<>();
		for (Integer index : metricIndexes) {
			valueMap.put(index, 0D);
		}
		return valueMap;
	}

	private void incrementValuesFor(MetricDirectoryEntry metricEntry, Integer principalMetricIndex) {
		// Values equal to a boundary land in that boundary's bucket, matching the right-closed
		// ranges.
		double principalMetricValue = (Double) (metricEntry.getValue(principalMetricIndex));
		/*
		 * First element to be greater or equal to the value of the principal metric
		 * for metricEntry.
		 */
		Map<Integer, Double> valueMap = values.ceilingEntry(principalMetricValue).getValue();
		for (Integer metricIndex : totals.keySet()) {
			Double value = (Double) metricEntry.getValue(metricIndex);
			// Both totals and the bucket must receive every metric, otherwise entries would have
			// different lengths.
			totals.put(metricIndex, value + totals.get(metricIndex));
			valueMap.put(metricIndex, value + valueMap.get(metricIndex));
		}
	}

	/**
	 * Calculates deltas between two metric distributions.
	 * 
	 * @param startMetricDistributions {@link ArrayList} of {@link MetricDistributionEntry} containing the metric
	 *                                 values to compute the deltas from
	 * @param endMetricDistributions   {@link ArrayList} of {@link MetricDistributionEntry} containing the metric
	 *                                 values to compute the deltas to
	 */
	private static ArrayList<MetricDistributionDelta> calculateMetricDistributionDeltas(
			ArrayList<MetricDistributionEntry> startMetricDistributions,
			ArrayList<MetricDistributionEntry> endMetricDistributions) {
		ArrayList<MetricDistributionDelta> result = new ArrayList<>();
		// Positions pair entries covering the same interval; the end list must be at least as long
		// as the start list.
		for (int i = 0; i < startMetricDistributions.size(); i++) {
			MetricDistributionDelta delta = MetricDistributionDelta.createDeltaFor(startMetricDistributions.get(i),
					endMetricDistributions.get(i));
			result.add(delta);
		}
		return result;
	}

	/**
	 * Returns a copy of {@code entries} trimmed to intersect
	 * [{@code lowerBound, upperBound}].
	 */
	private static ArrayList<MetricDistributionEntry> trimToBounds(ArrayList<MetricDistributionEntry> entries,
			double lowerBound, double upperBound) {
		CCSMAssert.isTrue(lowerBound <= upperBound, "Upper bound must be greater or equal to lower bound.");

		ArrayList<MetricDistributionEntry> result = new ArrayList<>();
		for (MetricDistributionEntry entry : entries) {
			double currentLowerBound = entry.getRange().getLower();
			double currentUpperBound = entry.getRange().getUpper();
			// The comparisons use the range ends only and treat every interval as closed.
			if (currentUpperBound < lowerBound || currentLowerBound > upperBound) {
				// Entry must not be added. Empty intersection.
			} else if (currentLowerBound >= lowerBound && currentUpperBound >= upperBound) {
				// Here the entry extends beyond the upper bound, so its upper end is cut to
				// upperBound.
				result.add(resizeEntry(entry, currentLowerBound, upperBound));
			} else if (currentLowerBound <= lowerBound && currentUpperBound <= upperBound) {
				// Here the entry extends below the lower bound, so its lower end is raised to
				// lowerBound.
				result.add(resizeEntry(entry, lowerBound, currentUpperBound));
			} else {
				result.add(entry); // (currentLowerBound <= lowerBound && currentUpperBound > upperBound) ||
			}
							   // (currentLowerBound > lowerBound && currentUpperBound < upperBound) ->
							   // currentEntry already fits bounds. No trimming required.
							   }
		return result;
	}

	/**
	 * Creates a copy of {@code entry} with its range replaced by the given
	 * left-open, right-closed bounds.
	 */
	private static MetricDistributionEntry resizeEntry(MetricDistributionEntry entry, double upperRangeBound,
			double lowerRangeBound) {
		// The first argument is used as the lower end and the second as the upper end, despite the
		// parameter names.
		Range trimmedRange = new Range(upperRangeBound, false, lowerRangeBound, true);
		MetricDistributionEntry entryWithResizedRange = new MetricDistributionEntry(trimmedRange);
		for (Double value : entry.getValues()) {
			entryWithResizedRange.addValue(value);
		}
		return entryWithResizedRange;
	}

	private static Set<Integer> convertToIndexSet(int principalMetricIndex, List<Integer> metricIndexes) {
		// The principal metric is included so that leaves missing it are also excluded.
		return Stream.concat(Stream.of(principalMetricIndex), metricIndexes.stream()).collect(Collectors.toSet());
	}

}
