/*
 * Gathers execution units from external analysis results in memory, keyed by partition and uniform
 * path, and merges repeated results for the same path. It writes them all to the execution unit
 * index in one persist call. extract only fills the map and persist writes it, while reset empties
 * it for the next run. Deleted paths skip the map and are removed from the index directly.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.testimpact.ExecutionUnitIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;

/**
 * An {@link IExternalAnalysisResultProcessor} that merges {@link ExecutionUnit}s to multiple updates for the same
 * partition and path and collects them before storing them all in the index.
 */
public class ExternalAnalysisResultExecutionUnitProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultExecutionUnit> {

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private ExecutionUnitIndex executionUnitIndex;

	/**
	 * Maps partition to uniform path string to merged execution unit; filled by extract and
	 * cleared by reset.
	 */
	private final Map<String, Map<String, ExecutionUnit>> executableUnits = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isExecutionUnit();
	}

	@Override
	public Class<ExternalAnalysisResultExecutionUnit> getResultClass() {
		return ExternalAnalysisResultExecutionUnit.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultExecutionUnit analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// The first unit for a path is stored as is; a later one for the same partition and path
		// is combined with it through ExecutionUnit::mergeWithBestResult.
		executableUnits
				.computeIfAbsent(partition, s -> new HashMap<>())
				.merge(uniformPath.toString(), analysisResult.getData(), ExecutionUnit::mergeWithBestResult);
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Leaves the index untouched when there is nothing to write.
		if (executableUnits.isEmpty()) {
			// Nothing was extracted, so there is nothing to store.
			return;
		}
		// Calls purgeFromOtherBranches with the partitions seen in this run before the new units
		// are written.
		executionUnitIndex.purgeFromOtherBranches(executableUnits.keySet());
		executionUnitIndex.setExecutionUnits(executableUnits);
	}

	@TestOnly
	Map<String, ExecutionUnit> getExtractedExecutionUnits(String partition) {
		// An unknown partition yields an immutable empty map.
		return executableUnits.getOrDefault(partition, Map.of());
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) throws StorageException {
		executionUnitIndex.removeExecutionUnits(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		executableUnits.clear();
	}
}
