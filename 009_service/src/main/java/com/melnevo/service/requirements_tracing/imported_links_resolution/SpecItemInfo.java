/*
 * Carries the subject and type info of a parent spec item; the resolver leaves both null when
 * there is no parent or it could not be loaded.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import org.checkerframework.checker.nullness.qual.Nullable;

public record SpecItemInfo(
		@JsonProperty("subject") @Nullable String subject,
		@JsonProperty("typeInfo") @Nullable MelnevoIssueTypeInfo typeInfo) {

	@JsonCreator
	public SpecItemInfo {
	}
}
