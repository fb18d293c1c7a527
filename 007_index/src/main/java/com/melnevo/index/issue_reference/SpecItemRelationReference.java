package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a relation reference between a source and its targets.
 *
 * @param source the id and type of an associated element
 * @param targets set of target elements associated with the source
 */
public record SpecItemRelationReference(
		@JsonProperty("source") SpecItemReferenceElement source,
		@JsonProperty("targets") Set<SpecItemReferenceElement> targets
) implements Serializable {

	/**
	 * Starts with an empty, mutable target set that callers fill afterwards.
	 */
	public SpecItemRelationReference(SpecItemReferenceElement source) {
		this(source, new HashSet<>());
	}

	/**
	 * Builds the source element from its parts; targets start empty and mutable.
	 */
	public SpecItemRelationReference(MelnevoIssueId sourceId, String subject, MelnevoIssueTypeInfo sourceType, EWorkItemType sourceWorkItemType) {
		this(new SpecItemReferenceElement(sourceId, subject, sourceType, sourceWorkItemType), new HashSet<>());
	}

	/**
	 * Renders as "source -> t1, t2" using internal ids; target order follows set iteration and may
	 * vary.
	 */
	@Override
	public String toString() {
		return source.id().getInternalId() + " -> "
				+ StringUtils.concat(targets.stream().map(target -> target.id().getInternalId()).toList(), ", ");
	}
}
