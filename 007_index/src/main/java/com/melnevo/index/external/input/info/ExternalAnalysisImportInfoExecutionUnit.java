/*
 * Stores one execution unit for a file in the index and wraps it as an execution unit analysis
 * result. No adjustment interface is implemented, so adjusted and plain results are the same here.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows storing execution units within the index. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoExecutionUnit extends ExternalAnalysisImportInfo<ExecutionUnit> {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotation and the creator parameter so that the serialized name stays
	 * consistent.
	 */
	private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";

	@JsonProperty(EXECUTION_UNIT_PROPERTY)
	private final ExecutionUnit executionUnit;

	/**
	 * Jackson deserializes through this constructor. The uniform path comes from the base class's
	 * property name.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoExecutionUnit(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(EXECUTION_UNIT_PROPERTY) ExecutionUnit executionUnit) {
		super(uniformPath);
		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}

	@Override
	public ExternalAnalysisResultExecutionUnit createAnalysisResult() {
		return new ExternalAnalysisResultExecutionUnit(executionUnit);
	}
}
