package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the MC/DC coverage metrics from the {@link ProbeCoverageIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The maximum number of paths displayed in log messages. Set to avoid insane large log messages in case of complex
	 * merge conflicts.
	 */
	private static final int MAX_LOGGED_PATHS = 50;

	/**
	 * Partition coverable McDC.
	 */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/**
	 * Partition for covered McDC.
	 */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	/** The key delta for modified coverage. */
	@DeltaSource(ProbeCoverageIndex.class)
	private KeyDelta probeCoverageDelta;

	/** The index accessor for the probe coverage index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProbeCoverageIndex probeCoverageIndex;

	@Override
	protected Set<String> getUniformPathsToUpdate() {
		// Paths must also be recomputed when their probe coverage changed, not only for the base
		// class's triggers.
		return CollectionUtils.unionSet(super.getUniformPathsToUpdate(),
				probeCoverageDelta.getAddedOrChangedKeysAsStrings());
	}

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup,
			List<String> uniformPathsToUpdate)
			throws StorageException {
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(uniformPathsToUpdate,
				partitionGroup);
		// Element infos are returned in the order of the paths, so index i matches path i.
		List<TokenElementInfo> elementInfos = contentIndex.getTokenElements(uniformPathsToUpdate);

		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			String uniformPath = uniformPathsToUpdate.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPathsToUpdate.get(i));
			TokenElementInfo elementInfo = elementInfos.get(i);
			// With no probe coverage for a path, everything coverable counts as uncovered;
			// unsupported languages or missing content add no entry.
			if (coverageInfo == null) {
				// No probe coverage for a supported content type -> everything coverable is uncovered
				getCoverableCount(elementInfo).ifPresent(coverableCount -> {
					coverableMcDcData.add(uniformPath, coverableCount);
					coveredMcDcData.add(uniformPath, 0.0);
				});
			} else {
				coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
				coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
			}
		}

		storeData(coverableMcDcData, coveredMcDcData, partitionGroup);
	}

	private static Optional<Double> getCoverableCount(@Nullable TokenElementInfo elementInfo) {
		if (elementInfo == null) {
			return Optional.empty();
		}
		return McDcCoverableAnalyzer.analyze(elementInfo).map(t -> (double) t.getCoverableCount());
	}

	/**
	 * Returns the probe coverage of all partitions of the group, merged per uniform path.
	 */
	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate,
			CoveragePartitionGroup partitionGroup)
			throws StorageException {
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();
		// Partitions are taken from the line coverage index and filtered to this group.
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			// no coverage at all, don't do futile queries
			return coverageInfosByPath;
		}

		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage = probeCoverageIndex
				.getCoverageInfos(partitions, uniformPathsToUpdate);

		Set<String> uniformPathsWithUnsafeMerge = new HashSet<>();
		// Each path's coverage is merged across all partitions that contain it.
		for (Map<String, ProbeCoverageInfo> coverageInfos : partitionsToPathsAndCoverage.values()) {
			for (String uniformPathToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = coverageInfos.get(uniformPathToUpdate);
				if (coverageInfo == null) {
					continue; // path not covered in partition: skip it.
				}
				// Merge the probe coverage info with existing.
				// If merging is not safe, log a warning later on.
				boolean safeMerge = coverageInfosByPath.computeIfAbsent(uniformPathToUpdate,
						x -> new ProbeCoverageInfo(true)).mergeWith(coverageInfo);
				if (!safeMerge) {
					uniformPathsWithUnsafeMerge.add(uniformPathToUpdate);
				}
			}
		}

		// Unsafe merges are collected and logged once rather than per partition.
		logPathsWithUnsafeMerge(uniformPathsWithUnsafeMerge);

		return coverageInfosByPath;
	}

	private static void logPathsWithUnsafeMerge(Set<String> uniformPathsWithUnsafeMerge) {
		if (uniformPathsWithUnsafeMerge.isEmpty()) {
			return;
		}

		// Sorted so the message is stable; at most MAX_LOGGED_PATHS paths are named, e.g. 53 paths
		// give 50 names plus " and 3 more".
		String pathsForMessage = uniformPathsWithUnsafeMerge.stream()
				.sorted()
				.limit(MAX_LOGGED_PATHS)
				.collect(Collectors.joining(", "));
		if (uniformPathsWithUnsafeMerge.size() > MAX_LOGGED_PATHS) {
			pathsForMessage += " and " + (uniformPathsWithUnsafeMerge.size() - MAX_LOGGED_PATHS) + " more";
		}

		LOGGER.warn("For the following paths more than one partition contained probe coverage (e.g. MC/DC), "
				+ "which did not merge trivially. The result might not be accurate: " + pathsForMessage);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_PARTITION;
	}
}
