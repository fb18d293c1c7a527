/*
 * Holds a map from code locations to Simulink locations under a given uniform path, and turns it
 * into an ExternalAnalysisResultSimulinkCodeGeneration on request. The map sits in the nested
 * SimulinkCodeGenerationTraces class. That class is the data type of this info and is itself
 * Serializable, so it can be stored along with the info.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisSimulinkCodeGenerationTraceInfo
		extends ExternalAnalysisImportInfo<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	private static final long serialVersionUID = 1L;
	private static final String CODE_GENERATION_TRACES_PROPERTY_NAME = "codeGenerationTraces";

	@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME)
	private final SimulinkCodeGenerationTraces codeGenerationTraces;

	@JsonCreator
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME) SimulinkCodeGenerationTraces codeGenerationTraces) {
		super(uniformPath);
		this.codeGenerationTraces = codeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return codeGenerationTraces;
	}

	/**
	 * Passes the wrapper object, not the inner map, to the result.
	 */
	@Override
	public ExternalAnalysisResult<?> createAnalysisResult() {
		return new ExternalAnalysisResultSimulinkCodeGeneration(codeGenerationTraces);
	}

	@IndexValueClass(containedInBackup = true)
	public static class SimulinkCodeGenerationTraces implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Maps code locations to the corresponding Simulink locations. */
		public final Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks;

		/**
		 * Stores the given map itself rather than a copy, so the traces and the caller share one
		 * map.
		 */
		public SimulinkCodeGenerationTraces(Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks) {
			this.codeToSimulinkLocationLinks = codeToSimulinkLocationLinks;
		}
	}
}
