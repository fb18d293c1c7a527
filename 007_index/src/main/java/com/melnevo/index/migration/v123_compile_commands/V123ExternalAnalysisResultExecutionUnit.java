/*
 * Analysis result around a V123ExecutionUnit. Unlike the results with final fields, its unit can
 * be replaced after construction through setData, and getData returns whichever unit was stored
 * last.
 */
package com.melnevo.index.migration.v123_compile_commands;

public class V123ExternalAnalysisResultExecutionUnit extends V123ExternalAnalysisResult<V123ExecutionUnit> {

    /** Version ID for serialization. */
    private static final long serialVersionUID = 1;

    private V123ExecutionUnit executionUnit;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultExecutionUnit(V123ExecutionUnit executionUnit) {
        this.executionUnit = executionUnit;
    }

    @Override
    public V123ExecutionUnit getData() {
        return executionUnit;
    }

    public void setData(V123ExecutionUnit executionUnit) {
        this.executionUnit = executionUnit;
    }
}
