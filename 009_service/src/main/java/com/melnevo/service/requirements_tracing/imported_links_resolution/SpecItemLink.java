/*
 * Describes one link from a spec item to another item: the target id, the role it was grouped
 * under, whether the target was found, and the target's type info and subject. Jackson serializes
 * the fields through their annotations; only the role name has a getter.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SpecItemLink {

	@JsonProperty("linkedItemId")
	private final MelnevoIssueId linkedItemId;

	@JsonProperty("roleName")
	private final String roleName;

	@JsonProperty("isImported")
	private final boolean isImported; // import status of the linked item

	@JsonProperty("typeInfo")
	private final @Nullable MelnevoIssueTypeInfo typeInfo; // type info of the linked item

	@JsonProperty("linkedItemSubject")
	private final @Nullable String linkedItemSubject; // subject of the linked item

	/**
	 * The resolver sets isImported to true exactly when the linked item was found, and only then
	 * fills in typeInfo and linkedItemSubject; otherwise both are null.
	 */
	public SpecItemLink(MelnevoIssueId linkedItemId, String roleName, boolean isImported,
						@Nullable MelnevoIssueTypeInfo typeInfo, @Nullable String linkedItemSubject) {
		this.linkedItemId = linkedItemId;
		this.roleName = roleName;
		this.isImported = isImported;
		this.typeInfo = typeInfo;
		this.linkedItemSubject = linkedItemSubject;
	}

	public String getRoleName() {
		return roleName;
	}
}
