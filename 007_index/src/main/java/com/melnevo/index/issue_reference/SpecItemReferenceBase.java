/*
 * Common base for the two permitted reference kinds; it holds the uniform path each reference
 * comes from and requires that path to be non-null.
 */
package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public abstract sealed class SpecItemReferenceBase implements Serializable
		permits SpecItemCodeReference, SpecItemTestExecutionReference {

	private static final long serialVersionUID = 1L;
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	protected final String uniformPath;

	SpecItemReferenceBase(String uniformPath) {
		Preconditions.checkNotNull(uniformPath);
		this.uniformPath = uniformPath;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Whether the reference comes from test code; each subclass decides.
	 */
	public abstract boolean isTestReference();

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
