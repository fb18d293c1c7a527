package com.melnevo.index.architecture.format;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Strategies for mapping code to nodes in the {@link ComponentNode} hierarchy - see {@link ComponentNode} for details.
 */
@ExportToTypeScript
public enum ECodeMappingType {

	/** Inclusive mapping */
	INCLUDE,

	/** Exclusive mapping */
	EXCLUDE,

	/** Inclusive + exclusive mapping. */
	EXCLUDE_COMPONENT;

}
