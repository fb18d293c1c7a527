/*
 * Gathers per-test range coverage from external results and merges several results for the same
 * partition and path into one coverage object. persist writes the merged map to the temporary
 * coverage unit index and records every stored path as a changed coverage unit in the commit's
 * change entry. processDeleted removes units from the coverage-to-methods and impacted-tests
 * indexes and records them as deleted in that same per-commit entry. The in-memory map is filled
 * by extract, read by persist and cleared by reset.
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
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;

/**
 * An {@link IExternalAnalysisResultProcessor} that merges coverage data for the same test to multiple updates for the
 * same partition and path and then aggregates them, before storing them all in the index.
 */
public class ExternalAnalysisResultMultiFileRangeCoverageProcessor extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultMultiFileRangeCoverage> {

	/**
	 * Temporary store of the merged coverage units.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	CoverageUnitTempIndex coverageUnitTempIndex;

	/** Stores the changed and deleted coverage units per commit. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	/**
	 * Only used here to drop deleted coverage units.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex newCoverageUnitToMethodsMapIndex;

	/**
	 * Also only used here to drop deleted coverage units.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	/** Merged coverage per uniform path, per partition. */
	private final Map<String, Map<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Takes both test execution paths and execution unit paths; other paths are not passed to
		// extract.
		return uniformPath.isTestExecutionPath() || uniformPath.isExecutionUnit();
	}

	@Override
	public Class<ExternalAnalysisResultMultiFileRangeCoverage> getResultClass() {
		return ExternalAnalysisResultMultiFileRangeCoverage.class;
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultMultiFileRangeCoverage result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultMultiFileRangeCoverage analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = analysisResult.getData();

		// Each result is stamped with the timestamp of the results commit before merging. Two
		// results for path "t" in partition "p" leave one object in the map: the first one stored,
		// with the ranges of the second added into it.
		multiFileRangeCoveragesByPartition
				.computeIfAbsent(partition, s -> new HashMap<>())
				.merge(uniformPath.toString(), fixCoverage(multiFileRangeCoverageInfo, resultsCommit),
						ExternalAnalysisResultMultiFileRangeCoverageProcessor::mergeCoverage);
		return true;
	}

	/**
	 * Changes coverageInfo1, the value already in the map, in place and returns it, so the map
	 * keeps the first instance.
	 */
	private static MultiFileRangeCoverageInfo mergeCoverage(MultiFileRangeCoverageInfo coverageInfo1, MultiFileRangeCoverageInfo coverageInfo2) {
		coverageInfo1.addAll(coverageInfo2);
		return coverageInfo1;
	}

	/**
	 * Sets the timestamp of the coverage to the timestamp of the given commit.
	 */
	private static MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo, CommitDescriptor commit) {
		// Overwrites the timestamp on the result's own data object rather than on a copy made
		// here.
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/**
	 * Stores the collected coverage in the {@link CoverageUnitTempIndex} and records the changed coverage units for the
	 * commit.
	 */
	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Writes even an empty map, since there is no empty check here; the change entry is still
		// fetched and stored below.
		coverageUnitTempIndex.setCoverageInfos(multiFileRangeCoveragesByPartition);

		// Fetching the existing entry lets changed and deleted units from the same commit pile up
		// in one entry instead of replacing each other.
		CoverageUnitChangeEntry coverageUnitChangeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(commit);
		coverageUnitChangeEntry.addChangedTests(getCoverageUnitPartitionAndPaths());
		coverageUnitChangeIndex.setEntry(coverageUnitChangeEntry);
	}

	/**
	 * Produces one coverage unit PartitionAndPath for each stored path in each partition.
	 */
	private Set<PartitionAndPath> getCoverageUnitPartitionAndPaths() {
		Set<PartitionAndPath> coverageUnits = new HashSet<>();

		for (Map.Entry<String, Map<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			String partition = partitionAndMultiFileRangeCoverage.getKey();
			for (String testPath : partitionAndMultiFileRangeCoverage.getValue().keySet()) {
				coverageUnits.add(PartitionAndPath.forCoverageUnit(partition, testPath));
			}
		}
		return coverageUnits;
	}

	@TestOnly
	Map<String, MultiFileRangeCoverageInfo> getExtractedCoverage(String partition) {
		// An unknown partition yields an immutable empty map.
		return multiFileRangeCoveragesByPartition.getOrDefault(partition, Map.of());
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) throws StorageException {
		// Both index removals get this copied list, while the change entry below gets the list
		// that was passed in.
		List<PartitionAndPath> deletedPartitionAndPathsList = new ArrayList<>(deletedPartitionAndPaths);
		newCoverageUnitToMethodsMapIndex.deleteCoverageUnits(deletedPartitionAndPathsList);
		impactedTestsIndex.removeCoverageUnits(deletedPartitionAndPathsList);

		CoverageUnitChangeEntry testChangeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(commit);
		testChangeEntry.addDeletedCoverageUnits(deletedPartitionAndPaths);
		coverageUnitChangeIndex.setEntry(testChangeEntry);
	}

	@Override
	public void reset() {
		// Drops all collected coverage so the next run starts empty.
		multiFileRangeCoveragesByPartition.clear();
	}
}
