/*
 * Holds one compile command for a file and hands it on, unchanged, as a compile command analysis
 * result.
 */
package com.melnevo.index.external.input.info;

import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.resource.CompilationCommand;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows storing a compile command for a file. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoCompilationCommand extends ExternalAnalysisImportInfo<CompilationCommand> {

	private static final long serialVersionUID = 1L;

	private final CompilationCommand command;

	/**
	 * The superclass rejects a null uniform path and interns it. The command is stored without any
	 * check.
	 */
	public ExternalAnalysisImportInfoCompilationCommand(String uniformPath, CompilationCommand command) {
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
}
