/*
 * Serializable record describing a spec item by id, subject, optional type info and work item
 * type, with Jackson keys fixed by the annotations; the of method copies these four values from a
 * SpecItem.
 */
package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

public record SpecItemReferenceElement(@JsonProperty("id") MelnevoIssueId id,
									   @JsonProperty("subject") String subject,
									   @JsonProperty("typeInfo") @Nullable  MelnevoIssueTypeInfo typeInfo,
											@JsonProperty("workItemType") EWorkItemType workItemType) implements Serializable {

	/**
	 * Creates the reference element for a given spec item.
	 */
	public static SpecItemReferenceElement of(SpecItem specItem) {
		return new SpecItemReferenceElement(specItem.getId(), specItem.getSubject(), specItem.getTypeInfo(), specItem.getWorkItemType());
	}
}
