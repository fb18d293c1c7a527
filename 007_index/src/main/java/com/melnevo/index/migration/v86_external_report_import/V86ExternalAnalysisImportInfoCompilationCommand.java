/*
 * Import info tying one compilation command, with its include path and prepend directives, to a
 * uniform path that the base constructor null-checks and interns.
 */
package com.melnevo.index.migration.v86_external_report_import;

/**
 * {@link V86CompilationCommand}s of a commit.
 */

public class V86ExternalAnalysisImportInfoCompilationCommand
		extends V86ExternalAnalysisImportInfo<V86CompilationCommand> {
	private static final long serialVersionUID = 1L;

	private final V86CompilationCommand command;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoCompilationCommand(String path, V86CompilationCommand compilationCommand) {
		super(path);
		this.command = compilationCommand;
	}
}
