/*
 * Collects one probe coverage info per partition and path from uploaded results and writes the
 * whole map to the probe coverage index in persist. A second result for the same partition and
 * path replaces the first and is logged as an error. Deletions are forwarded straight to the
 * index, and reset clears the map between runs.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts probe coverage from {@link ExternalAnalysisResultProbeCoverage} and persists it via {@link ProbeCoverageIndex} */
public class ExternalAnalysisResultProbeCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<ProbeCoverageInfo, ExternalAnalysisResultProbeCoverage> {
	private static final Logger LOGGER = LogManager.getLogger();
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProbeCoverageIndex probeCoverageIndex;

	/**
	 * Maps partition to uniform path string to probe coverage. extract fills it and only reset
	 * empties it.
	 */
	private final Map<String, Map<String, ProbeCoverageInfo>> probeCoverageInfosPerPartition = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultProbeCoverage> getResultClass() {
		return ExternalAnalysisResultProbeCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultProbeCoverage analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		Map<String, ProbeCoverageInfo> coverageInfo = probeCoverageInfosPerPartition
				.computeIfAbsent(partition, x -> new HashMap<>());
		// Map.put returns the previous value, so a non-null result marks a duplicate and the later
		// result wins. E.g. results A then B for path p in partition x leave B stored.
		ProbeCoverageInfo oldValue = coverageInfo.put(uniformPath.toString(), analysisResult.getData());
		if (oldValue != null) {
			LOGGER.error("Encountered multiple probe coverage entries for path " + uniformPath + " and partition "
					+ partition
					+ " which is not supported! Only one of the values will be considered.");
		}
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The index is not called at all when extract collected nothing.
		if (probeCoverageInfosPerPartition.isEmpty()) {
			return;
		}

		probeCoverageIndex.setCoverageInfos(probeCoverageInfosPerPartition);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		probeCoverageIndex.removeCoverage(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		probeCoverageInfosPerPartition.clear();
	}
}
