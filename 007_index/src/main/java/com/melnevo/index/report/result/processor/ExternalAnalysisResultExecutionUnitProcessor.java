/*
 * Buffers execution units that interpreters report for execution-unit paths, grouped by partition
 * and uniform path, and writes them to the execution unit index when persist runs. Extract fills
 * the nested map. Persist first calls purgeFromOtherBranches with the partitions seen in this
 * batch and then stores the units. ProcessDeleted removes deleted partition and path pairs from
 * the index directly, and reset clears the map for the next batch.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.testimpact.ExecutionUnitIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Receives executable units per uniform path from interpreters and makes these available to other processors.
 */
public class ExternalAnalysisResultExecutionUnitProcessor
		extends ExternalAnalysisResultProcessorBase<ExecutionUnit, ExternalAnalysisResultExecutionUnit> {

	/** The index in which the new executableUnits are being stored. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutionUnitIndex executionUnitIndex;

	/** Maps partition to executable units by uniform path. */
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
		// One inner map per partition, created on first use; a repeated path in the same partition
		// overwrites the earlier unit.
		executableUnits.computeIfAbsent(partition, key -> new HashMap<>()).put(uniformPath.toString(),
				analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// No extraction since the last reset means neither the purge nor the write runs.
		if (executableUnits.isEmpty()) {
			return;
		}
		// Receives only the partitions that got units in this batch, for example {"p1"} when every
		// extract call named "p1", and runs before setExecutionUnits, so the purge always precedes
		// the write of the new units.
		executionUnitIndex.purgeFromOtherBranches(executableUnits.keySet());
		executionUnitIndex.setExecutionUnits(executableUnits);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		executionUnitIndex.removeExecutionUnits(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		executableUnits.clear();
	}
}
