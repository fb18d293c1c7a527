package com.melnevo.index.architecture.format;

/**
 * The elements of the architecture XML format. In the XML, each element is named by its lowercase
 * constant name, e.g. {@link #CODE_MAPPING} is {@code code_mapping}.
 */
public enum EArchitectureIOElement {

	/** The root element holding the whole architecture. */
	SOLMERIO_ARCHITECTURE,

	/** A component, possibly with nested sub components. */
	COMPONENT,

	/** A code mapping of a component. */
	CODE_MAPPING,

	/** The description of a component, as text. */
	COMMENT,

	/** The spec item mapping query of a component, as text. */
	SPEC_ITEM_MAPPING,

	/** A constraint between a source and a target type pattern. */
	CONSTRAINT,

	/** A policy allowing dependencies from one component to another. */
	ALLOW,

	/** A policy denying dependencies from one component to another. */
	DENY,

	/** A policy denying dependencies except for the listed tolerated ones. */
	TOLERATE,

	/** A type dependency tolerated by a policy. */
	DEPENDENCY
}
