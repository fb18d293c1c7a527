package com.melnevo.index.migration.v86_external_report_import;

import java.io.Serializable;

/**
 * Holds information about which source code files were involved in a specific
 * compilation, e.g. the include path used for that compilation.
 */
public class V86CompilationCommand implements Serializable {

	/**
	 * Keep this value fixed, or stored commands will no longer deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final V86IncludePathDetail includePath;

	private final V86PrependDirectivesDetail definitions;

	/** Constructor. */
	public V86CompilationCommand(V86IncludePathDetail includePathDetail, V86PrependDirectivesDetail definitions) {
		// Both details are stored as given, and null is not rejected.
		this.includePath = includePathDetail;
		this.definitions = definitions;
	}
}
