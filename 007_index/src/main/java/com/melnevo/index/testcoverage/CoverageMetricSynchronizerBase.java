package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A change processor analysis step used to generate line-coverage based
 * metrics.
 */
public abstract class CoverageMetricSynchronizerBase extends ChangeProcessorAnalysisStep {

	/**
	 * Name of the parameter carrying the names of the covered partitions written
	 * to
	 */
	public static final String COVERAGE_PARTITION_GROUP_NAME_PARAMETER = "coverage-partition-group";

	/**
	 * Name of the parameter carrying the pattern determining which coverage
	 * partitions should be fetched from the Coverage index
	 */
	public static final String COVERAGE_PARTITION_GROUP_PATTERN_PARAMETER = "coverage-partition-pattern";

	/**
	 * Name of the parameter carrying the names of the coverable partitions written
	 * to
	 */
	public static final String COVERABLE_PARTITION_PARAMETER = "coverable-partition";

	/**
	 * Name of the parameter carrying whether test code should be excluded from the
	 * coverage computation.
	 */
	public static final String EXCLUDE_TEST_CODE_PARAMETER = "exclude-test-code";

	/** A read-only view of the content index */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** A read-only view of the token element line info index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Delta on the content index */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** A read-write view of the metrics index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Delta on the raw coverage index */
	@DeltaSource(LineCoverageIndex.class)
	protected KeyDelta lineCoverageDelta;

	/** A read-only view of the coverage index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageIndex lineCoverageIndex;

	/**
	 * The pattern determining which coverage partitions should be fetched
	 */
	@StepParameter(value = COVERAGE_PARTITION_GROUP_PATTERN_PARAMETER, optional = true)
	private final List<String> coveragePartitionPatternInput = new ArrayList<>();

	/**
	 * Names of the partitions the covered metrics are written to, one per
	 * coverage partition group.
	 */
	@StepParameter(value = COVERAGE_PARTITION_GROUP_NAME_PARAMETER, optional = true)
	private final List<String> coveragePartitionGroupNameInput = new ArrayList<>();

	/** True, if test code should be excluded from the coverage computation */
	@StepParameter(value = EXCLUDE_TEST_CODE_PARAMETER, optional = true)
	private boolean excludeTestCode = false;

	/**
	 * Names of the partitions the coverable metrics are written to
	 */
	@StepParameter(value = COVERABLE_PARTITION_PARAMETER, optional = true)
	private final List<String> coverablePartitionGroupInput = new ArrayList<>();

	/** The coverage partition groups to process */
	private final List<CoveragePartitionGroup> coveragePartitionGroups = new ArrayList<>();

	/**
	 * Builds the partition groups, removes metrics for deleted files, and then recomputes the
	 * metrics for every changed path once per group.
	 */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// With no configured group names, a single default group matches every coverage partition
		// through the pattern ".*".
		if (coveragePartitionGroupNameInput.isEmpty()) {
			CoveragePartitionGroup defaultCoveragePartitionGroup = new CoveragePartitionGroup(
					getDefaultCoveredPartitionName(), getDefaultCoverablePartitionName(), ".*");
			coveragePartitionGroups.add(defaultCoveragePartitionGroup);
		}

		// The three parameter lists are matched by index, so the coverable-partition and pattern
		// lists need at least as many entries as the name list. Otherwise get(i) throws.
		for (int i = 0; i < coveragePartitionGroupNameInput.size(); i++) {
			CoveragePartitionGroup coveragePartitionGroup = new CoveragePartitionGroup(
					coveragePartitionGroupNameInput.get(i), coverablePartitionGroupInput.get(i),
					coveragePartitionPatternInput.get(i));
			coveragePartitionGroups.add(coveragePartitionGroup);
		}
		// This runs after the groups are built because getAllPartitionNames reads them.
		removeDeletedMetrics();
		// Copies the set into a list so it can be split into batches. The order of the list is not
		// defined.
		List<String> uniformPathsToUpdate = new ArrayList<>(getUniformPathsToUpdate());
		for (CoveragePartitionGroup partitionGroup : coveragePartitionGroups) {
			// Each group runs its own full parallel pass over all paths.
			executeInParallelBatches(uniformPathsToUpdate,
					(List<String> batchedUniformPaths) -> updateCoverageMetrics(partitionGroup, batchedUniformPaths));
		}
	}

	/**
	 * Loads the coverage information that should be updated based on the input
	 * deltas
	 */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate(CoveragePartitionGroup partitionGroup,
			boolean includeMethodAccurate, List<String> uniformPaths) throws StorageException {

		if (uniformPaths.isEmpty()) {
			return new PairList<>();
		}
		return loadLineCoverageInfosWithCorrection(uniformPaths, partitionGroup, includeMethodAccurate);
	}

	/**
	 * Returns the uniform paths that should be updated based on the input deltas
	 */
	protected Set<String> getUniformPathsToUpdate() {
		// A path must be recomputed when its content changed or when its coverage was added,
		// changed or deleted. Coverage keys combine a partition and a path, so they are reduced to
		// bare uniform paths first.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		keysToUpdate.addAll(PartitionIndexBase.getUniformPaths(CollectionUtils.unionSet(
				lineCoverageDelta.getAddedOrChangedKeysAsStrings(), lineCoverageDelta.getDeletedKeysAsStrings())));
		return keysToUpdate;
	}

	protected abstract void updateCoverageMetrics(CoveragePartitionGroup partitionGroup,
			List<String> batchedUniformPaths) throws StorageException;

	/**
	 * Loads the coverage information for all provided uniform paths and adjusts the
	 * coverable lines based on the coverable lines from the token element line
	 * info.
	 */
	private PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {

		// Both lists are aligned with uniformPaths by index, and the loop below relies on that.
		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths, partitionGroup,
				includeMethodAccurate);
		List<TokenElementLineInfo> elementInfos = tokenElementLineInfoIndex.getLineInfos(uniformPaths);

		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			TokenElementLineInfo tokenElementLineInfo = elementInfos.get(i);
			// Files without line info get no entry in the result, so their stored metrics are not
			// rewritten.
			if (tokenElementLineInfo == null) {
				continue; // no line info for this uniform path, so it is skipped
			}

			LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
			// This flag is recorded before a substitute is created, so the adjuster can tell real
			// report data apart from the empty placeholder.
			boolean lineCoverageInfoPresent = lineCoverageInfo != null;

			if (!lineCoverageInfoPresent) {
				// A file without coverage still gets an entry, which means its coverable lines are
				// counted and it shows as zero covered.
				lineCoverageInfo = new LineCoverageInfo(false);
			}

			// Excluded test code is cleared instead of dropped, so its metrics are overwritten and
			// stale values are not left behind.
			if (shouldExcludeFromCoverageComputation(tokenElementLineInfo)) {
				lineCoverageInfo.clear();
			} else {
				CoverageAdjuster.correctLineCoverage(uniformPath, tokenElementLineInfo, lineCoverageInfo,
						lineCoverageInfoPresent);
			}
			correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
		}
		return correctedLineCoverageInfos;
	}

	/** Loads and merges the coverage information for all uniform paths */
	private List<LineCoverageInfo> loadLineCoverageInfos(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		// Pre-filled with nulls so the entries can be set by index and stay aligned with
		// uniformPaths. A null entry means no matching coverage was found.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			lineCoverageInfos.add(null);
		}

		// only query the coverage partitions matching the group's pattern
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return lineCoverageInfos;
		}

		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex
				.getCoverageInfos(partitions, uniformPaths);

		// Merges the coverage of a path across all matching partitions. The first hit is stored as
		// is and later hits are added into it, so that first object is changed.
		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); i++) {
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));
				if (partitionCoverage == null) {
					continue;
				}
				// Method-accurate coverage is skipped unless the caller asks for it.
				if (partitionCoverage.isMethodAccurate() && !includeMethodAccurate) {
					continue;
				}

				if (lineCoverageInfos.get(i) == null) {
					lineCoverageInfos.set(i, partitionCoverage);
				} else {
					lineCoverageInfos.get(i).addAll(partitionCoverage);
				}
			}
		}

		return lineCoverageInfos;
	}

	/**
	 * Always false while excludeTestCode is off.
	 */
	private boolean shouldExcludeFromCoverageComputation(TokenElementLineInfo lineInfo) {
		return excludeTestCode && lineInfo.isTestCode();
	}

	/** Removes deleted uniform paths from the metrics index */
	private void removeDeletedMetrics() throws StorageException {
		// Only deletions from the content index remove metrics. Deleted coverage is handled
		// through recomputation in getUniformPathsToUpdate.
		Collection<String> uniformPathsToDelete = contentDelta.getDeletedKeysAsStrings();
		if (!uniformPathsToDelete.isEmpty()) {
			metricsIndex.removeEntries(uniformPathsToDelete, getAllPartitionNames());
		}
	}

	/**
	 * Returns the names of all partitions that metrics are written to. Includes
	 * covered and coverable partitions.
	 */
	private List<String> getAllPartitionNames() {
		List<String> partitionNames = new ArrayList<>();

		// Coverable partitions are collected into a set because several groups may share one.
		// Covered partitions are added per group, even when they repeat.
		Set<String> coverablePartitionNames = new HashSet<>();
		for (CoveragePartitionGroup coverageGroup : coveragePartitionGroups) {
			partitionNames.add(coverageGroup.getCoveredPartition());
			coverablePartitionNames.add(coverageGroup.getCoverablePartition());
		}

		partitionNames.addAll(coverablePartitionNames);
		return partitionNames;
	}

	/** Stores the given coverable and covered data in the metrics index */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData,
							 CoveragePartitionGroup partitionGroup) throws StorageException {
		// An empty coverable list means the batch produced no entries, so no write is made.
		if (coverableData.isEmpty()) {
			return; // nothing to store because no elements were added/modified in this batch
		}

		// Values and partitions are paired by position: coverable data goes to the coverable
		// partition and covered data to the covered partition.
		metricsIndex.setMetricValues(Arrays.asList(coverableData, coveredData),
				Arrays.asList(partitionGroup.getCoverablePartition(), partitionGroup.getCoveredPartition()));
	}

	/**
	 * Returns the name of the default partition that the coverable totals are
	 * written to
	 */
	protected abstract String getDefaultCoverablePartitionName();

	/**
	 * Returns the name of the default partition that the absolute covered total is
	 * written to
	 */
	protected abstract String getDefaultCoveredPartitionName();

	/**
	 * Holds the information about the coverage partition group: The coverable
	 * partition, the covered partition and the pattern to match the coverage
	 * partition.
	 */
	protected static class CoveragePartitionGroup {
		private final String coveredPartition;
		private final String coverablePartition;
		private final Pattern pattern;

		private CoveragePartitionGroup(String coveredPartition, String coverablePartition, String pattern) {
			this.coveredPartition = coveredPartition;
			this.coverablePartition = coverablePartition;
			// Matching is case-insensitive and uses matches(), so the pattern has to cover the
			// whole partition name.
			this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		}

		public List<String> filterPartitions(List<String> partitions) {
			return CollectionUtils.filter(partitions, partition -> pattern.matcher(partition).matches());
		}

		private String getCoveredPartition() {
			return coveredPartition;
		}

		private String getCoverablePartition() {
			return coverablePartition;
		}

		public Pattern getPattern() {
			return pattern;
		}
	}

}
