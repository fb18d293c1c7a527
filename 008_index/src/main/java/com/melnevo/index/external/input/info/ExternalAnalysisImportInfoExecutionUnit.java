/*
 * Holds one execution unit for a uniform path and turns it into an
 * ExternalAnalysisResultExecutionUnit with no adjustment step. The class implements neither
 * IContentAdjustable nor ILineAdjustable, so the base createAdjustedAnalysisResult ignores content
 * and line count and returns createAnalysisResult.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;

import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores the {@link ExecutionUnit} object for a given uniform path.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoExecutionUnit extends ExternalAnalysisImportInfo<ExecutionUnit> {

    private static final long serialVersionUID = 1L;
    private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";
    /**
     * The execution unit.
     */
    @JsonProperty(EXECUTION_UNIT_PROPERTY)
    private final ExecutionUnit executionUnit;

    /**
     * Built by Jackson from the "uniformPath" and "executionUnit" JSON properties once the base
     * class's "type" property has selected this class; the execution unit is stored as given.
     */
    @JsonCreator
    public ExternalAnalysisImportInfoExecutionUnit(
            @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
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

    @Override
    public EExternalAnalysisImportInfoType getImportInfoType() {
        return EExternalAnalysisImportInfoType.EXECUTION_UNIT;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof ExternalAnalysisImportInfoExecutionUnit that
                && super.equals(that) && Objects.equals(executionUnit, that.executionUnit);
    }

    /**
     * Combines the base hash, which covers uniform path, partition, repository ID and report
     * uniform paths, with the unit, matching the fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), executionUnit);
    }

}
