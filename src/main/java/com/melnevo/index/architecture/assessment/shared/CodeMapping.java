package com.melnevo.index.architecture.assessment.shared;

import com.melnevo.index.architecture.format.ECodeMappingType;

/**
 * A code mapping of a component: a regular expression that includes or excludes types, or the
 * name of a component whose types are excluded.
 */
public class CodeMapping {

	/** The kind of mapping. */
	private final ECodeMappingType type;

	/** The regular expression, or the component name for {@link ECodeMappingType#EXCLUDE_COMPONENT}. */
	private final String pattern;

	/** Constructor. */
	public CodeMapping(ECodeMappingType type, String pattern) {
		this.type = type;
		this.pattern = pattern;
	}

	/** Returns the kind of mapping. */
	public ECodeMappingType getType() {
		return type;
	}

	/** Returns the regular expression or the excluded component's name. */
	public String getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		return type + ": " + pattern;
	}
}
