/*
 * Wraps one CompilationCommand as an external analysis result, which getData returns unchanged.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.resource.CompilationCommand;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultCompileCommand extends ExternalAnalysisResult<CompilationCommand> {

	private static final long serialVersionUID = 1;

	private final CompilationCommand command;

	/**
	 * The command reference is stored as passed, with no copy and no null check.
	 */
	public ExternalAnalysisResultCompileCommand(CompilationCommand command) {
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}
}
