/*
 * Wraps a migrated compilation command as a MigratedV48ExternalAnalysisResult typed to
 * V123CompilationCommandMigrated. The constructor keeps the command in a final field, so it cannot
 * be replaced later.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

public class V123ExternalAnalysisResultCompileCommandMigrated
        extends MigratedV48ExternalAnalysisResult<V123CompilationCommandMigrated> {

    private static final long serialVersionUID = 1;

    private final V123CompilationCommandMigrated command;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultCompileCommandMigrated(
            V123CompilationCommandMigrated command) {
        this.command = command;
    }

    @Override
    public V123CompilationCommandMigrated getData() {
        return null;
    }
}
