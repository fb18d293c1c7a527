/*
 * Wraps an unmigrated compilation command as a MigratedV48ExternalAnalysisResult. The constructor
 * stores the command in a final field, and getData returns that same reference.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * @category entity
 */
public class V123ExternalAnalysisResultCompileCommandUnmigrated
        extends MigratedV48ExternalAnalysisResult<V123CompilationCommandUnmigrated> {

    private static final long serialVersionUID = 1;

    /**
     * Final, so a result always refers to the one command it was built with; a null argument is
     * stored as is.
     */
    private final V123CompilationCommandUnmigrated command;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultCompileCommandUnmigrated(
            V123CompilationCommandUnmigrated command) {
        this.command = command;
    }

    @Override
    public V123CompilationCommandUnmigrated getData() {
        return command;
    }
}
