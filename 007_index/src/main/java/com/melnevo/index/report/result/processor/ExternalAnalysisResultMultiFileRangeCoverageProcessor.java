/*
 * Gathers multi-file range coverage per partition, keyed by test or execution-unit path. In
 * persist it writes the coverage to the coverage unit temp index and records every collected path
 * as a changed coverage unit in the change entry for the commit. extract overwrites each info's
 * timestamp with the upload commit's timestamp before storing it. processDeleted removes deleted
 * coverage units from the coverage-unit-to-methods and impacted-tests indexes and records them as
 * deleted in the same per-commit change entry. persist leaves the collected coverage in place;
 * only reset clears it.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.testimpact.CoverageUnitChangeEntry;
import com.melnevo.index.testimpact.CoverageUnitChangeIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts coverage from {@link ExternalAnalysisResultMultiFileRangeCoverage}, stores it in the coverage unit temp
 * index and records the changed coverage units for the commit.
 */
public class ExternalAnalysisResultMultiFileRangeCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<MultiFileRangeCoverageInfo, ExternalAnalysisResultMultiFileRangeCoverage> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	CoverageUnitTempIndex coverageUnitTempIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex newCoverageUnitToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	/** Holds the coverage of the processed analysis results by partition. */
	private final Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only test execution paths and execution units qualify; plain code paths are not handled
		// here.
		return uniformPath.isTestExecutionPath() || uniformPath.isExecutionUnit();
	}

	@Override
	public Class<ExternalAnalysisResultMultiFileRangeCoverage> getResultClass() {
		return ExternalAnalysisResultMultiFileRangeCoverage.class;
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultMultiFileRangeCoverage result) {
		// The answer comes from the result's own flag; the partition is ignored.
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultMultiFileRangeCoverage analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = analysisResult.getData();
		// The info is appended to its partition's list as (path, info) after fixCoverage has
		// changed its timestamp in place.
		multiFileRangeCoveragesByPartition.computeIfAbsent(partition, x -> new PairList<>())
				.add(uniformPath.toString(), fixCoverage(multiFileRangeCoverageInfo, resultsCommit));
		return true;
	}

	private static MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo,
														  CommitDescriptor commit) {
		// The timestamp is replaced by the upload commit's (resultsCommit), not by the commit the
		// results are for.
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The partitions are passed before any addCoverage call and cover every partition
		// collected in this run.
		coverageUnitTempIndex.setPartitions(multiFileRangeCoveragesByPartition.keySet());
		for (Map.Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			coverageUnitTempIndex.addCoverage(partitionAndMultiFileRangeCoverage.getKey(),
					partitionAndMultiFileRangeCoverage.getValue());
		}

		// This is a read-modify-write: an existing entry for the commit is extended, not replaced.
		// Changes from persist and processDeleted for one commit therefore add up in the same
		// entry.
		CoverageUnitChangeEntry coverageUnitChangeEntry = coverageUnitChangeIndex
				.getExistingOrEmptyEntry(commit);
		coverageUnitChangeEntry.addChangedTests(getCoverageUnitPartitionAndPaths());
		coverageUnitChangeIndex.setEntry(coverageUnitChangeEntry);
	}

	/**
	 * Builds one coverage unit key per (partition, path) pair. The set drops repeats, e.g. path t
	 * listed twice in partition p yields a single key.
	 */
	private Set<PartitionAndPath> getCoverageUnitPartitionAndPaths() {
		Set<PartitionAndPath> coverageUnits = new HashSet<>();
		for (Map.Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			String partition = partitionAndMultiFileRangeCoverage.getKey();
			for (String testPath : partitionAndMultiFileRangeCoverage.getValue().getFirstList()) {
				coverageUnits.add(PartitionAndPath.forCoverageUnit(partition, testPath));
			}
		}
		return coverageUnits;
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {

		// Copied into a list for the two index calls, while the original collection is handed to
		// the change entry.
		List<PartitionAndPath> deletedPartitionAndPathsList = new ArrayList<>(deletedPartitionAndPaths);
		newCoverageUnitToMethodsMapIndex.deleteCoverageUnits(deletedPartitionAndPathsList);
		impactedTestsIndex.removeCoverageUnits(deletedPartitionAndPathsList);

		CoverageUnitChangeEntry testChangeEntry = coverageUnitChangeIndex
				.getExistingOrEmptyEntry(commit);
		// Deleted units are recorded in the same per-commit entry that persist extends with
		// changed tests.
		testChangeEntry.addDeletedCoverageUnits(deletedPartitionAndPaths);
		coverageUnitChangeIndex.setEntry(testChangeEntry);
	}

	@Override
	public void reset() {
		multiFileRangeCoveragesByPartition.clear();
	}

}
