package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A specification item (requirement, test case, ...): an issue with additional assignees and parents, typed links to
 * other items (link roles parallel to lists of linked ids) and a type.
 */
public class SpecItem extends MelnevoIssue {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Assignees besides the main one. */
	@JsonProperty("additionalAssignees")
	private final List<String> additionalAssignees;

	/** Parents besides the main one. */
	@JsonProperty("additionalParents")
	private final List<MelnevoIssueId> additionalParents;

	/** The link roles, parallel to {@link #linkedSpecItems}. */
	@JsonProperty("linkRoles")
	private final List<String> linkRoles;

	/** The ids of linked items per link role. */
	@JsonProperty("linkedSpecItems")
	private final List<List<MelnevoIssueId>> linkedSpecItems;

	/** The type of the item. */
	@JsonProperty("typeInfo")
	private final MelnevoIssueTypeInfo typeInfo;

	/**
	 * Creates a spec item from the given issue. Additional parents and linked items are external ids in the issue's
	 * connector; linked items are given per link role, parallel to the link roles.
	 */
	public SpecItem(MelnevoIssue issue, List<String> additionalAssignees, List<String> additionalParents,
			List<String> linkRoles, List<List<String>> linkedSpecItems, @Nullable String type,
			@Nullable String typeAbbreviation) {
		super(issue);
		MelnevoIssueId id = issue.getId();
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		this.additionalParents = new ArrayList<>(additionalParents.stream().map(id::withExternalId).toList());
		this.linkRoles = new ArrayList<>(linkRoles);
		this.linkedSpecItems = new ArrayList<>(
				linkedSpecItems.stream().map(ids -> ids.stream().map(id::withExternalId).toList()).toList());
		this.typeInfo = new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	/** Copy constructor. */
	public SpecItem(SpecItem other) {
		super(other);
		this.additionalAssignees = new ArrayList<>(other.additionalAssignees);
		this.additionalParents = new ArrayList<>(other.additionalParents);
		this.linkRoles = new ArrayList<>(other.linkRoles);
		this.linkedSpecItems = new ArrayList<>(other.linkedSpecItems);
		this.typeInfo = other.typeInfo;
	}

	/** Returns a copy of this item. */
	public SpecItem copy() {
		return new SpecItem(this);
	}

	/** Returns the assignees besides the main one. */
	public List<String> getAdditionalAssignees() {
		return Collections.unmodifiableList(additionalAssignees);
	}

	/** Returns the parents besides the main one. */
	public List<MelnevoIssueId> getAdditionalParents() {
		return Collections.unmodifiableList(additionalParents);
	}

	/** Returns the link roles, parallel to {@link #getLinkedSpecItems()}. */
	public List<String> getLinkRoles() {
		return Collections.unmodifiableList(linkRoles);
	}

	/** Returns the ids of linked items per link role. */
	public List<List<MelnevoIssueId>> getLinkedSpecItems() {
		return Collections.unmodifiableList(linkedSpecItems);
	}

	/** Returns the ids of the items linked with the given role; empty if the role is not used. */
	public List<MelnevoIssueId> getLinkedSpecItems(String linkRole) {
		int index = linkRoles.indexOf(linkRole);
		if (index < 0) {
			return Collections.emptyList();
		}
		return linkedSpecItems.get(index);
	}

	/** Returns the type. */
	public MelnevoIssueTypeInfo getTypeInfo() {
		return typeInfo;
	}
}
