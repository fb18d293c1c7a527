package com.melnevo.index.architecture.format;

/**
 * The attributes of the architecture XML format. In the XML, each attribute is named by its
 * lowercase constant name, e.g. {@link #FILE_BASED} is {@code file_based}.
 */
public enum EArchitectureIOAttribute {

	/** The XML namespace of the root element. */
	XMLNS,

	/** The default policy of the architecture. */
	POLICY,

	/** Whether the architecture maps files instead of types. */
	FILE_BASED,

	/** Whether code mappings of sub components ignore those of their parents. */
	LEGACY_CODE_MAPPING,

	/** Whether only the component structure is assessed. */
	STRUCTURE_ONLY,

	/** Which findings the analysis creates. */
	FINDING_CREATION,

	/** The regular expression for types in scope. */
	SCOPE_INCLUDE,

	/** The regular expression for types out of scope. */
	SCOPE_EXCLUDE,

	/** The creator of the architecture. */
	CREATED_BY,

	/** The creation timestamp in milliseconds. */
	CREATION_DATE,

	/** The last modifier of the architecture. */
	LAST_MODIFIED_BY,

	/** The modification timestamp in milliseconds. */
	MODIFICATION_DATE,

	/** The name of a component. */
	NAME,

	/** The dimension of a component as {@code width,height}. */
	DIM,

	/** The position of a component as {@code x,y}. */
	POS,

	/** The lowercase stereotype of a component. */
	STEREOTYPE,

	/** The type of a code mapping. */
	TYPE,

	/** The pattern of a code mapping. */
	REGEX,

	/** The source of a policy, constraint or dependency. */
	SOURCE,

	/** The target of a policy, constraint or dependency. */
	TARGET,

	/** The points of a policy edge as alternating x and y values. */
	POINTS
}
