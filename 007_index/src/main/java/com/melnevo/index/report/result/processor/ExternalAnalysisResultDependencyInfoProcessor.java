/*
 * Gathers external dependency information per partition and uniform path from interpreters for
 * code paths and keeps it in a nested map until persist writes it to the external dependency
 * index. Extract fills the map, persist passes the whole map in one call, processDeleted forwards
 * deleted partition and path pairs to the index for removal, and reset clears the map so the next
 * batch starts empty.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.dependencies.ExternalDependencyIndex;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Receives dependency information per uniform path from interpreters and makes these available to other processors.
 */
public class ExternalAnalysisResultDependencyInfoProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalDependencyInfo, ExternalAnalysisResultDependencyInfo> {

	/** The index in which the new external dependencies are being stored. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalDependencyIndex externalDependencyIndex;

	/** Maps partition to dependency infos by uniform path. */
	private final Map<String, Map<String, ExternalDependencyInfo>> newDependencyInfos = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultDependencyInfo> getResultClass() {
		return ExternalAnalysisResultDependencyInfo.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultDependencyInfo analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// The inner map is created on first use of a partition, and a second result for the same
		// partition and path replaces the first: two results for partition "p" and path "src/A.c"
		// leave only the later one.
		newDependencyInfos.computeIfAbsent(partition, p -> new HashMap<>()).put(uniformPath.toString(),
				analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// There is no empty check, so the index call happens even when nothing was extracted since
		// the last reset.
		externalDependencyIndex.setDependencyInfos(newDependencyInfos);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Removal goes straight to the index and does not touch entries still buffered in the map.
		externalDependencyIndex.removeDependencyInfos(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		newDependencyInfos.clear();
	}
}
