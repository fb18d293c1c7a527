/*
 * Wraps the SimulinkCodeGenerationTraces nested type of the trace info class as an external
 * analysis result, which getData returns unchanged.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An {@link ExternalAnalysisResult} that encapsulates the {@link ExternalAnalysisSimulinkCodeGenerationTraceInfo}
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultSimulinkCodeGeneration
		extends ExternalAnalysisResult<SimulinkCodeGenerationTraces> {

	private static final long serialVersionUID = 1L;

	/**
	 * The type argument is the nested traces type, not the enclosing trace info class, so getData
	 * yields only the traces.
	 */
	private final SimulinkCodeGenerationTraces simulinkCodeGenerationTraces;

	/**
	 * The traces are stored as passed, without a copy or null check.
	 */
	public ExternalAnalysisResultSimulinkCodeGeneration(SimulinkCodeGenerationTraces simulinkCodeGenerationTraces) {
		this.simulinkCodeGenerationTraces = simulinkCodeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return simulinkCodeGenerationTraces;
	}

}
