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

	/** The types of the additional fields, parallel to the additional field names; empty if unknown. */
	@JsonProperty("additionalFieldTypes")
	private List<String> additionalFieldTypes = new ArrayList<>();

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
		this.additionalFieldTypes = new ArrayList<>(other.additionalFieldTypes);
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

	@Override
	public EWorkItemType getWorkItemType() {
		return EWorkItemType.SPEC_ITEM;
	}

	/** Returns the type. */
	public MelnevoIssueTypeInfo getTypeInfo() {
		return typeInfo;
	}

	/**
	 * Returns the type of the item as shown to users: its type name, else its type abbreviation, else "Spec Item".
	 */
	@Override
	public String getHumanReadableType() {
		if (typeInfo.getType() != null) {
			return typeInfo.getType();
		}
		if (typeInfo.getTypeAbbreviation() != null) {
			return typeInfo.getTypeAbbreviation();
		}
		return "Spec Item";
	}

	/** Returns the types of the additional fields, parallel to the additional field names; empty if unknown. */
	public List<String> getAdditionalFieldTypes() {
		return Collections.unmodifiableList(additionalFieldTypes);
	}

	/**
	 * Builds a {@link SpecItem} step by step. The setters change this builder and return it. Parents are external ids
	 * in the item's connector: the first is the main parent, the others are additional parents.
	 */
	public static class SpecItemBuilder {

		/** The id of the item. */
		private final MelnevoIssueId id;

		/** The creation time. */
		private final long created;

		/** Names of the additional fields. */
		private final List<String> additionalFieldNames;

		/** Values of the additional fields, parallel to the names. */
		private final List<String> additionalFieldValues;

		/** Types of the additional fields, parallel to the names. */
		private final List<String> additionalFieldTypes;

		/** The URL of the item. */
		private final @Nullable String url;

		/** The external ids of the parents. */
		private final List<String> parentIds;

		/** The subject. */
		private @Nullable String subject;

		/** The main assignee. */
		private @Nullable String assignee;

		/** The author. */
		private @Nullable String author;

		/** The description. */
		private @Nullable String description;

		/** The last update time. */
		private long updated;

		/** The status. */
		private @Nullable String status;

		/** The type. */
		private MelnevoIssueTypeInfo typeInfo = new MelnevoIssueTypeInfo(null, null);

		/** Assignees besides the main one. */
		private List<String> additionalAssignees = new ArrayList<>();

		/** The link roles, parallel to {@link #linkedSpecItems}. */
		private List<String> linkRoles = new ArrayList<>();

		/** The external ids of linked items per link role. */
		private List<List<String>> linkedSpecItems = new ArrayList<>();

		/**
		 * Creates a builder. The additional field names, values and types are parallel lists; the update time starts
		 * as the creation time.
		 */
		public SpecItemBuilder(MelnevoIssueId id, long created, List<String> additionalFieldNames,
				List<String> additionalFieldValues, List<String> additionalFieldTypes, @Nullable String url,
				List<String> parentIds) {
			this.id = id;
			this.created = created;
			this.updated = created;
			this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
			this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
			this.additionalFieldTypes = new ArrayList<>(additionalFieldTypes);
			this.url = url;
			this.parentIds = new ArrayList<>(parentIds);
		}

		/** Sets the subject. */
		public SpecItemBuilder subject(@Nullable String subject) {
			this.subject = subject;
			return this;
		}

		/** Sets the main assignee. */
		public SpecItemBuilder assignee(@Nullable String assignee) {
			this.assignee = assignee;
			return this;
		}

		/** Sets the author. */
		public SpecItemBuilder author(@Nullable String author) {
			this.author = author;
			return this;
		}

		/** Sets the description. */
		public SpecItemBuilder description(@Nullable String description) {
			this.description = description;
			return this;
		}

		/** Sets the last update time. */
		public SpecItemBuilder updated(long updated) {
			this.updated = updated;
			return this;
		}

		/** Sets the status. */
		public SpecItemBuilder status(@Nullable String status) {
			this.status = status;
			return this;
		}

		/** Sets the type. */
		public SpecItemBuilder typeInfo(MelnevoIssueTypeInfo typeInfo) {
			this.typeInfo = typeInfo;
			return this;
		}

		/** Sets the assignees besides the main one. */
		public SpecItemBuilder additionalAssignees(List<String> additionalAssignees) {
			this.additionalAssignees = new ArrayList<>(additionalAssignees);
			return this;
		}

		/** Sets the link roles and, parallel to them, the external ids of the linked items per role. */
		public SpecItemBuilder linkedSpecItems(List<String> linkRoles, List<List<String>> linkedSpecItems) {
			this.linkRoles = new ArrayList<>(linkRoles);
			this.linkedSpecItems = new ArrayList<>(linkedSpecItems);
			return this;
		}

		/**
		 * Adds the given custom fields (name, value and type) to the additional fields; a field already present by
		 * name gets the new value and type.
		 */
		public SpecItemBuilder customFields(List<ExternalToolIssueCustomField> customFields) {
			for (ExternalToolIssueCustomField field : customFields) {
				int index = additionalFieldNames.indexOf(field.getName());
				if (index < 0) {
					additionalFieldNames.add(field.getName());
					additionalFieldValues.add(field.getValue());
					additionalFieldTypes.add(field.getType());
				} else {
					additionalFieldValues.set(index, field.getValue());
					if (index < additionalFieldTypes.size()) {
						additionalFieldTypes.set(index, field.getType());
					}
				}
			}
			return this;
		}

		/** Builds the spec item. */
		public SpecItem build() {
			@Nullable
			String parentId = parentIds.isEmpty() ? null : parentIds.getFirst();
			List<String> additionalParents = parentIds.isEmpty() ? List.of() : parentIds.subList(1, parentIds.size());
			MelnevoIssue issue = new MelnevoIssue(id, subject, assignee, author, description, created, updated, status,
					false, url, additionalFieldNames, additionalFieldValues, parentId);
			SpecItem specItem = new SpecItem(issue, additionalAssignees, additionalParents, linkRoles, linkedSpecItems,
					typeInfo.getType(), typeInfo.getTypeAbbreviation());
			specItem.additionalFieldTypes = new ArrayList<>(additionalFieldTypes);
			return specItem;
		}
	}
}
