/*
 * Immutable pair of counts for one spec item, references from ordinary code and from tests,
 * written to JSON as codeReferences and testReferences.
 */
package com.melnevo.service.requirements_tracing.references;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ReferenceResolution(
		@JsonProperty("codeReferences") int codeReferenceCount,
		@JsonProperty("testReferences") int testReferenceCount
) {
	@Override
	@JsonProperty("codeReferences")
	public int codeReferenceCount() {
		return codeReferenceCount;
	}

	@Override
	@JsonProperty("testReferences")
	public int testReferenceCount() {
		return testReferenceCount;
	}
}
