/*
 * A reference from a test execution to a spec item, identified only by its uniform path; it is
 * always a test reference.
 */
package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * References from test executions to spec items.
 */
public final class SpecItemTestExecutionReference extends SpecItemReferenceBase {

	private static final long serialVersionUID = 1L;
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	@JsonCreator
	public SpecItemTestExecutionReference(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		super(uniformPath);
	}

	@Override
	public boolean isTestReference() {
		return true;
	}

	/**
	 * Serialized under the same key as the code reference's test path, with the uniform path as
	 * its value.
	 */
	@JsonGetter("testImplementationUniformPath")
	public String getTestImplementationUniformPath() {
		return getUniformPath();
	}

}
