package com.melnevo.index.metrics;

import com.melnevo.core.findings.metrics.EFindingsMetricCategory;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility methods for findings metrics.
 */
public class FindingsCountMetricUtils {

	/**
	 * Creates a map that maps uniform paths to their tracked findings, using the {@link TrackedFindingsIndex}.
	 */
	public static SetMap<UniformPath, TrackedFinding> createPathToFindingsMap(
			TrackedFindingsIndex trackedFindingsIndex, List<UniformPath> affectedPaths) throws StorageException {
		// Identity hash sets keep findings apart by reference, not by equals. Two distinct finding
		// objects that compare equal are both kept for a path.
		SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings = new SetMap<>(
				SetMap.ESetFactory.IDENTITY_HASHSET);
		List<List<TrackedFinding>> trackedFindings = trackedFindingsIndex.getFindings(affectedPaths);

		// The index returns one list per requested path, in the same order, so position i of both
		// lists refers to the same path. A null entry means the path has no findings and adds no
		// key.
		for (int i = 0; i < affectedPaths.size(); i++) {
			if (trackedFindings.get(i) != null) {
				uniformPathToTrackedFindings.addAll(affectedPaths.get(i), trackedFindings.get(i));
			}
		}
		return uniformPathToTrackedFindings;
	}

	/**
	 * Persists all metrics based on tracked findings for all {@link EFindingsMetricCategory}s.
	 *
	 * @param metricsIndex                      the {@link MetricsIndex} containing all metrics.
	 * @param blacklistIndex                    index containing infos about blacklisted findings.
	 * @param deletedKeys                       all uniform paths that where deleted in the current update.
	 * @param findingsToPersistForUniformPath   map of findings by its uniform path that has to be persisted for the
	 *                                          current update.
	 */
	public static void persistMetrics(MetricsIndex metricsIndex, FindingBlacklistIndex blacklistIndex,
			Set<UniformPath> deletedKeys, SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
			throws StorageException {
		// Removes all findings metric ids of deleted paths before anything is written.
		// collectFindingsData skips these paths, so they receive no new values afterwards.
		metricsIndex.removeEntriesForUniformPaths(deletedKeys,
				EFindingsMetricCategory.ALL_IDS.toArray(String[]::new));

		FindingsData findingsData = collectFindingsData(deletedKeys, blacklistIndex, findingsToPersistForUniformPath);

		for (EFindingsMetricCategory metricsCategory : EFindingsMetricCategory.values()) {

			metricsIndex.setValuesForUniformPaths(findingsData.getFindingsCount(metricsCategory),
					metricsCategory.getFindingsCountMetric().getId());

			metricsIndex.setValuesForUniformPaths(findingsData.getFindingSummary(metricsCategory),
					metricsCategory.getFindingsSummaryMetric().getId());

			metricsIndex.setValuesForUniformPaths(
					findingsData.getBlacklistCount(metricsCategory, EFindingBlacklistType.TOLERATION),
					metricsCategory.getToleratedBlacklistCountMetric().getId());

			metricsIndex.setValuesForUniformPaths(
					findingsData.getBlacklistCount(metricsCategory, EFindingBlacklistType.FALSE_POSITIVE),
					metricsCategory.getFalsePositiveBlacklistCountMetric().getId());

			metricsIndex.setValuesForUniformPaths(findingsData.getCompleteBlacklistCount(metricsCategory),
					metricsCategory.getCompleteBlacklistCountMetric().getId());
		}
	}

	/**
	 * Collects all data necessary to persist the metrics based on tracked findings for all {@link EFindingsMetricCategory}s.
	 *
	 * @param deletedKeys                       all uniform paths that where deleted in the current update.
	 * @param blacklistIndex                    index containing infos about blacklisted findings.
	 * @param findingsToPersistForUniformPath   map of findings by its uniform path that has to be persisted for the
	 *                                          current update.
	 */
	private static FindingsData collectFindingsData(Set<UniformPath> deletedKeys,
			FindingBlacklistIndex blacklistIndex, SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
			throws StorageException {

		// Loads the ids into a hash set once, so each finding is checked without a further index
		// lookup. Only blacklisted findings trigger a getBlacklistInfo call.
		Set<String> blacklistedFindingIds = new HashSet<>(blacklistIndex.getAllFindingIds());

		FindingsData findingsData = new FindingsData();
		for (UniformPath key : findingsToPersistForUniformPath.getKeys()) {
			// A path that is both deleted and updated in the same update is treated as deleted.
			if (deletedKeys.contains(key)) {
				// metrics don't have to be persisted, we removed them before.
				continue;
			}

			// A finding goes either into the blacklisted map or into this set, never into both.
			// The counts and summaries below therefore exclude blacklisted findings, while the
			// blacklist counts contain only those.
			Set<TrackedFinding> findings = new HashSet<>();
			Map<TrackedFinding, FindingBlacklistInfo> blacklistedFindings = new HashMap<>();
			for (TrackedFinding finding : findingsToPersistForUniformPath.getCollection(key)) {
				if (blacklistedFindingIds.contains(finding.getId())) {
					blacklistedFindings.put(finding, blacklistIndex.getBlacklistInfo(finding.getId()));
				} else {
					findings.add(finding);
				}
			}

			for (EFindingsMetricCategory metricsCategory : EFindingsMetricCategory.values()) {
				// Calculate the metric values for all non-blacklisted findings for the current category.
				List<TrackedFinding> findingsForCategory = CollectionUtils.filter(findings,
						hasCategory(metricsCategory));

				// Every non-deleted path gets a count for every category, also 0. Stale values are
				// overwritten rather than left in place.
				findingsData.addFindingCount(metricsCategory, key, findingsForCategory.size());

				findingsData.addFindingSummary(metricsCategory, key, createFindingsSummary(findingsForCategory));

				// Calculate the blacklisted metric values for the current category.
				Map<EFindingBlacklistType, Long> blacklistCount = blacklistedFindings.entrySet()
						.stream()
						.filter(CollectionUtils.onKey(hasCategory(metricsCategory)))
						.collect(Collectors.groupingBy(pair -> pair.getValue().getType(), Collectors.counting()));

				// Writes an entry for every blacklist type, including 0 when no finding of that
				// type exists. This way a path that drops to zero still gets its old non-zero
				// value overwritten on persist.
				for (EFindingBlacklistType blacklistType : EFindingBlacklistType.values()) {
					findingsData.addBlacklistCount(metricsCategory, blacklistType, key,
							blacklistCount.getOrDefault(blacklistType, 0L));
				}
			}
		}
		return findingsData;
	}

	/**
	 * Returns a {@link Predicate} to filter by the {@link EFindingsMetricCategory}.
	 */
	private static Predicate<TrackedFinding> hasCategory(EFindingsMetricCategory metricCategory) {
		// ALL matches every finding whatever its assessment. Every other category matches only
		// findings whose assessment equals that category's traffic light color.
		if (metricCategory == EFindingsMetricCategory.ALL) {
			return ignored -> true;
		}
		return hasColor(metricCategory.getTrafficLightColor());
	}

	/**
	 * Returns a {@link Predicate} to filter by {@link ETrafficLightColor}.
	 */
	private static Predicate<TrackedFinding> hasColor(ETrafficLightColor trafficLightColor) {
		return finding -> finding.getAssessment() == trafficLightColor;
	}

	/**
	 * Creates a summary of the given {@link TrackedFinding}s, grouped by the findings finding categories.
	 */
	private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
		CounterSet<String> summary = new CounterSet<>();
		// Counts per category name. For example, two findings named A and one named B give A=2,
		// B=1. An empty list gives an empty summary.
		findings.forEach(finding -> summary.inc(finding.getCategoryName()));
		return summary;
	}

	/**
	 * A value object that collects all data necessary to persist the metrics based on tracked findings.
	 */
	private static final class FindingsData {

		private final Map<EFindingsMetricCategory, Map<UniformPath, Double>> findingsCounts = new HashMap<>();
		private final Map<EFindingsMetricCategory, Map<UniformPath, CounterSet<String>>> findingsSummaries = new HashMap<>();
		private final Map<EFindingsMetricCategory, Map<EFindingBlacklistType, Map<UniformPath, Double>>> blacklistCounts = new HashMap<>();

		void addFindingCount(EFindingsMetricCategory metricCategory, UniformPath uniformPath, double count) {
			// Paths come from the key set of a SetMap, so each path is added at most once per
			// category. The sum only matters if that no longer holds.
			findingsCounts.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
					.merge(uniformPath, count, Double::sum);
		}

		PairList<UniformPath, Double> getFindingsCount(EFindingsMetricCategory metricCategory) {
			// A category that was never filled yields an empty list, for example when no path was
			// processed. Persisting then writes nothing for that metric.
			return Optional.ofNullable(findingsCounts.get(metricCategory))
					.map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		void addFindingSummary(EFindingsMetricCategory metricCategory, UniformPath uniformPath,
				CounterSet counterSet) {
			findingsSummaries.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
					.merge(uniformPath, counterSet, (c1, c2) -> {
						c1.add(c2);
						return c1;
					});
		}

		PairList<UniformPath, CounterSet<String>> getFindingSummary(EFindingsMetricCategory metricCategory) {
			return Optional.ofNullable(findingsSummaries.get(metricCategory))
					.map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		void addBlacklistCount(EFindingsMetricCategory metricCategory, EFindingBlacklistType blacklistType,
				UniformPath uniformPath, double count) {
			blacklistCounts.computeIfAbsent(metricCategory, ignored -> new EnumMap<>(EFindingBlacklistType.class))
					.computeIfAbsent(blacklistType, ignored -> new HashMap<>())
					.merge(uniformPath, count, Double::sum);
		}

		PairList<UniformPath, Double> getBlacklistCount(EFindingsMetricCategory metricCategory,
				EFindingBlacklistType blacklistType) {
			return Optional.ofNullable(blacklistCounts.get(metricCategory))
					.map(m -> m.get(blacklistType))
					.map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		PairList<UniformPath, Double> getCompleteBlacklistCount(EFindingsMetricCategory metricCategory) {
			// Adds up the per-type maps for each path, so the total equals the sum over all
			// blacklist types. For example, 2 tolerated plus 1 false positive on a path gives 3.
			// If no type map exists for the category, reduce yields an empty Optional and an empty
			// list is returned.
			return blacklistCounts.getOrDefault(metricCategory, Collections.emptyMap())
					.values()
					.stream()
					.reduce(combineMaps(Double::sum))
					.map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		private static <K, V> BinaryOperator<Map<K, V>> combineMaps(
				BiFunction<? super V, ? super V, ? extends V> valueCombiner) {
			return (m1, m2) -> {
				// Copies m1 so that neither input map is changed by the reduction. The per-type
				// maps stay readable through getBlacklistCount.
				Map<K, V> result = new HashMap<>(m1);
				for (Map.Entry<K, V> kvEntry : m2.entrySet()) {
					result.merge(kvEntry.getKey(), kvEntry.getValue(), valueCombiner);
				}
				return result;
			};
		}

	}

}
