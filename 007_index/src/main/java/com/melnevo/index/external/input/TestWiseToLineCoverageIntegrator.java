/*
 * Accumulates line coverage per original path from the test-wise range-coverage infos of upload
 * infos, then writes it back to the session index as line-coverage infos.
 * convertTestWiseCoverageToLineCoverage must run before persistState, because both share the
 * aggregation map, which grows across calls and is never cleared.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Extracts test-wise coverage from uploads for a commit and persists line
 * coverage artifacts for each analyzed file with coverage.
 */
class TestWiseToLineCoverageIntegrator {

	private final ExternalAnalysisImportSessionIndex sessionIndex;

	private final PathCorrector pathCorrector;

	/** Used to accumulate line-wise coverage from test-wise dumps. */
	private final Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();

	public TestWiseToLineCoverageIntegrator(ExternalAnalysisImportSessionIndex sessionIndex,
											PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.pathCorrector = pathCorrector;
	}

	public void convertTestWiseCoverageToLineCoverage(List<ExternalAnalysisImportInfos> importInfos)
			throws AssertionError {
		// Only multi-file range-coverage infos are read, and each appends its lines into the
		// shared map, so coverage of a path from several tests merges.
		for (ExternalAnalysisImportInfos testArtifactPath : importInfos) {
			// We filter for ExternalAnalysisImportInfoMultiFileRangeCoverage to just
			// convert the testwise coverage to line coverage.
			for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : testArtifactPath
					.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
				testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
			}
		}
	}

	public Set<ImportInfoPath> persistState(ExternalAnalysisSessionInfo session)
			throws StorageException {
		// All paths go into one info set, which is inserted through the index's merge operation.
		// If nothing was aggregated, an empty set is inserted and an empty result returned.
		ExternalAnalysisImportInfos newInfo = new ExternalAnalysisImportInfos();
		for (String originalPath : aggregatedLineCoverageByOriginalPath.keySet()) {
			newInfo.addInfo(
					new ExternalAnalysisImportInfoLineCoverage(originalPath,
					aggregatedLineCoverageByOriginalPath.get(originalPath)));
		}

		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(newInfo));
		// The corrected paths are returned as a set, so two original paths that correct to the
		// same path appear only once.
		return new HashSet<>(pathCorrector.correctPaths(aggregatedLineCoverageByOriginalPath.keySet()));
	}
}
