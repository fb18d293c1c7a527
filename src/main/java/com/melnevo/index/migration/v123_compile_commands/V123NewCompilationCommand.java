package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of the new compilation command before storage version 123. Besides the plain include path of the
 * command it holds the include search paths with their kinds.
 */
public class V123NewCompilationCommand extends V123CompilationCommandUnmigrated {

	private static final long serialVersionUID = 1L;

	/** The include search paths, may be <code>null</code>. */
	final V123NewIncludePathDetail includeSearchPathDetail;

	/** Constructor. */
	public V123NewCompilationCommand(V123IncludePathDetailUnmigrated includePath,
			V123PrependDirectivesDetail definitions, V123NewIncludePathDetail includeSearchPathDetail) {
		super(includePath, definitions);
		this.includeSearchPathDetail = includeSearchPathDetail;
	}
}
