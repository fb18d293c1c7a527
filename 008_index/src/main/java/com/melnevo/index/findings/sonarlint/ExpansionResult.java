package com.melnevo.index.findings.sonarlint;

/**
 * Represents the result of expanding {@code import module Name;} statements.
 */
public class ExpansionResult {
	public final String transformedSource;

	public final ModuleImportLineMapping lineMapping;

	/**
	 * Package-private: instances are created only by the expander in this package.
	 */
	ExpansionResult(String transformedSource, ModuleImportLineMapping lineMapping) {
		this.transformedSource = transformedSource;
		this.lineMapping = lineMapping;
	}
}
