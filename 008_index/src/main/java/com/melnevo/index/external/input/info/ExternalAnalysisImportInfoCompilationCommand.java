/*
 * Wraps one compilation command for a uniform path as an import info whose result needs no
 * adjustment. createAnalysisResult hands the stored command straight to
 * ExternalAnalysisResultCompileCommand. The class implements neither IContentAdjustable nor
 * ILineAdjustable, so the base createAdjustedAnalysisResult falls through to that same method.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.resource.CompilationCommand;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Stores the compilation command based on a given <code>uniformPath</code>.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoCompilationCommand extends ExternalAnalysisImportInfo<CompilationCommand> {

    private static final long serialVersionUID = 1L;
    private static final String COMMAND_PROPERTY = "command";
    /**
     * The compilation command.
     */
    @JsonProperty(COMMAND_PROPERTY)
    private final CompilationCommand command;

    /**
     * Jackson picks this class from the class-name "type" property declared on the base and fills
     * both arguments by JSON name. The base constructor rejects a null uniform path and interns
     * it.
     */
    @JsonCreator
    public ExternalAnalysisImportInfoCompilationCommand(
            @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
            @JsonProperty(COMMAND_PROPERTY) CompilationCommand command) {
        super(uniformPath);
        this.command = command;
    }

    @Override
    public CompilationCommand getData() {
        return command;
    }

    @Override
    public ExternalAnalysisResultCompileCommand createAnalysisResult() {
        return new ExternalAnalysisResultCompileCommand(command);
    }

    @Override
    public EExternalAnalysisImportInfoType getImportInfoType() {
        return EExternalAnalysisImportInfoType.COMPILATION_COMMAND;
    }

    @Override
    public boolean equals(Object o) {
        // Requiring this exact class keeps equality symmetric with the other final subclasses,
        // each of which checks its own type first.
        return o instanceof ExternalAnalysisImportInfoCompilationCommand that
                && super.equals(that) && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), command);
    }

}
