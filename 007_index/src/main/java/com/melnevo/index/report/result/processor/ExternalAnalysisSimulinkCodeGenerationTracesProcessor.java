/*
 * Keeps the code-to-Simulink trace map from the last extracted PLC Coder trace info file and
 * writes it whole into the trace index on persist, overwriting the stored traces. Each extract
 * replaces the map, so with several such files in one batch the last one wins. Deleting any trace
 * info file clears the index by writing an empty map.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;
import com.melnevo.index.report.parser.SimulinkMatFileReportParser;
import com.melnevo.index.simulink.tracing.SimulinkPlcCoderTraceIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IExternalAnalysisResultProcessor} that extracts the traces from generated code to Simulink locations
 * from PLC Coder trace info files.
 */
public class ExternalAnalysisSimulinkCodeGenerationTracesProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces, ExternalAnalysisResultSimulinkCodeGeneration> {

	/** Index that stores the current code-to-Simulink traces. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkPlcCoderTraceIndex plcCoderTraceIndex;

	/**
	 * After extract this refers to the map inside the result data, not a copy, so reset empties
	 * that same map.
	 */
	private Map<String, QualifiedNameLocation> codeToSimulinkTraces = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return SimulinkMatFileReportParser
				.isPlcCoderTraceInfoFile(uniformPath.toString());
	}

	@Override
	public Class<ExternalAnalysisResultSimulinkCodeGeneration> getResultClass() {
		return ExternalAnalysisResultSimulinkCodeGeneration.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultSimulinkCodeGeneration analysisResult,
			CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// Replaces rather than merges earlier traces from the same batch.
		codeToSimulinkTraces = analysisResult.getData().codeToSimulinkLocationLinks;
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Writes whatever the field holds, even an empty map when no extract happened since reset.
		plcCoderTraceIndex.overwriteWithNewSimulinkTraces(codeToSimulinkTraces);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// One matching deleted path, in any partition, is enough to wipe all traces.
		if (deletedPartitionAndPaths.stream()
				.anyMatch(partitionAndPath -> SimulinkMatFileReportParser
						.isPlcCoderTraceInfoFile(partitionAndPath.getUniformPath()))) {
			plcCoderTraceIndex.overwriteWithNewSimulinkTraces(Collections.emptyMap());
		}
	}

	@Override
	public void reset() {
		codeToSimulinkTraces.clear();
	}
}
