/*
 * Collects line coverage per partition and path, merging several results for the same path into
 * one LineCoverageInfo, and hands the whole map to the line coverage index in persist. extract
 * stamps each info with the branch and any missing timestamps. It drops infos whose upload
 * timestamp differs from the current upload commit. persist does not clear the map; only reset
 * does, so reset must run before the next batch or old entries are written again.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts line coverage from {@link ExternalAnalysisResultLineCoverage} and persists it in {@link LineCoverageIndex}. */
public class ExternalAnalysisResultLineCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<LineCoverageInfo, ExternalAnalysisResultLineCoverage> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex lineCoverageIndex;

	/**
	 * New line coverage infos in partition->path->LineCoverageInfo
	 */
	private final Map<String, Map<String, LineCoverageInfo>> newLineCoverageInfos = new HashMap<>();

	ExternalAnalysisResultLineCoverageProcessor() {
		aggregateDataOfSuccessiveUploads = true;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultLineCoverage> getResultClass() {
		return ExternalAnalysisResultLineCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultLineCoverage analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		LineCoverageInfo coverageInfo = analysisResult.getData();
		coverageInfo.setBranchName(resultsForCommit.getBranchName());
		// An undefined code commit timestamp is filled from the commit the results are for
		// (resultsForCommit), not from the upload commit.
		if (LineCoverageInfo.isUndefinedTimestamp(coverageInfo.getCodeCommitTimestamp())) {
			coverageInfo.setCodeCommitTimestamp(resultsForCommit.getTimestamp());
		}
		// The upload timestamp is filled from resultsCommit when undefined. When it is defined but
		// differs, e.g. 1000 against a current upload at 2000, the info is skipped and true is
		// still returned.
		if (LineCoverageInfo.isUndefinedTimestamp(coverageInfo.getUploadCommitTimestamp())) {
			coverageInfo.setUploadCommitTimestamp(resultsCommit.getTimestamp());
		} else if (coverageInfo.getUploadCommitTimestamp() != resultsCommit.getTimestamp()) {
			// coverage result doesn't belong to the current upload, so we ignore it
			return true;
		}

		// On a second result for the same partition and path, merge calls mergeCoverage. That adds
		// the newer info's data into the stored one and keeps the stored object, so the first
		// entry grows in place.
		newLineCoverageInfos.computeIfAbsent(partition, p -> new HashMap<>()).merge(uniformPath.toString(),
				coverageInfo, ExternalAnalysisResultLineCoverageProcessor::mergeCoverage);
		return true;
	}

	private static LineCoverageInfo mergeCoverage(LineCoverageInfo lineCoverageInfo1,
												  LineCoverageInfo lineCoverageInfo2) {
		lineCoverageInfo1.addAll(lineCoverageInfo2);
		return lineCoverageInfo1;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		lineCoverageIndex.setOrMergeCoverageInfos(newLineCoverageInfos);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deletions go straight to the index, unlike new coverage, which waits for persist.
		lineCoverageIndex.removeCoverage(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		newLineCoverageInfos.clear();
	}

}
