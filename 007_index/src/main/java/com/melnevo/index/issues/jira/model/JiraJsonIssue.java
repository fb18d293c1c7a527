package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a Jira issue and is used for parsing the JSON
 * representation. An object of type {@link JiraJsonIssue} will be transformed
 * into a {@link MelnevoIssue}.
 */
public class JiraJsonIssue implements Serializable {

	/** Special field name of our own */
	public static final String PROJECT_KEY = "project";

	private static final long serialVersionUID = 1L;

	@JsonProperty("key")
	public String key;

	@JsonProperty("fields")
	public Fields fields;

	@JsonProperty("renderedFields")
	public RenderedFields renderedFields;

	@JsonProperty("changelog")
	public ChangeLog changeLog;

	/** Returns the issue key. */
	public String key() {
		return key;
	}

	/** Returns the fields section. */
	public Fields fields() {
		return fields;
	}

	/** Returns the rendered-fields section. */
	public RenderedFields renderedFields() {
		return renderedFields;
	}

	/** Returns the change log. */
	public ChangeLog changeLog() {
		return changeLog;
	}

	/** Represents the field section in a Jira issue JSON. */
	public static class Fields {

		@JsonProperty("summary")
		public String summary;

		@JsonProperty("assignee")
		public User assignee;

		@JsonProperty("reporter")
		public User reporter;

		@JsonProperty("description")
		public String description;

		@JsonProperty("created")
		public Date created;

		@JsonProperty("updated")
		public Date updated;

		@JsonProperty("issuetype")
		public IssueType issueType;

		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;

		@JsonProperty("priority")
		public Priority priority;

		@JsonProperty("status")
		public Status status;

		@JsonProperty("resolution")
		public Resolution resolution;

		@JsonProperty("fixVersions")
		public List<FixVersion> fixVersions;

		@JsonProperty("components")
		public List<Component> components;

		@JsonProperty("labels")
		public List<String> labels;

		public static final String LABELS_FIELD_NAME = "Labels";

		/** Returns the (unrendered) description. */
		public String description() {
			return description;
		}
	}

	/** Represents the rendered-fields section in a Jira issue JSON. */
	public static class RenderedFields {
		@JsonProperty("description")
		public String description;

		/** Returns the rendered description. */
		public String description() {
			return description;
		}

	}

	/** Basic class to provide name fields for most entry types of the JSON. */
	public abstract static class FieldWithName {
		@JsonProperty("name")
		public String name;
	}

	/** A resolution JSON entry. Most relevant: The name determines if resolved. */
	public static class Resolution extends FieldWithName {
		public static final String FIELD_NAME = "Resolution";
		public static final String UNRESOLVED = "Unresolved";
	}

	/** A priority JSON entry. */
	public static class Priority extends FieldWithName {
		public static final String FIELD_NAME = "Priority";

		@JsonProperty("id")
		public String id;
	}

	/** A fix version JSON entry. */
	public static class FixVersion extends FieldWithName {
		public static final String FIELD_NAME = "Fix Versions";
	}

	/** A component JSON entry. */
	public static class Component extends FieldWithName {
		public static final String FIELD_NAME = "Components";
	}

	/** A issue type JSON entry. */
	public static class IssueType extends FieldWithName {
		public static final String FIELD_NAME = "Type";

		@JsonProperty("description")
		public String description;

		@JsonProperty("id")
		public String id;
	}

	/** An issue link JSON entry. Only the parent of the linked issue is relevant. */
	public static class IssueLink extends FieldWithName {
		@JsonProperty("id")
		public String id;

		@JsonProperty("type")
		public IssueLinkType type;

		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	/** An issue link type JSON entry. */
	public static class IssueLinkType extends FieldWithName {
		@JsonProperty("inward")
		public String inward;
	}

	/** User data. The display name is used if the name is missing. */
	public static class User extends FieldWithName {
		@JsonProperty("displayName")
		public String displayName;

		@JsonProperty("active")
		public boolean active;
	}

	/** A status JSON entry. */
	public static class Status extends FieldWithName {
		@JsonProperty("description")
		public String description;
	}

	/** A change log JSON entry. */
	public static class ChangeLog {
		@JsonProperty("histories")
		public HistoryEntry[] histories;

		/** Returns the history entries. */
		public HistoryEntry[] histories() {
			return histories;
		}
	}

	/** A history JSON entry. */
	public static class HistoryEntry {

		@JsonProperty("created")
		public Date created;

		@JsonProperty("items")
		public HistoryChangeItem[] items;

		/** Returns the creation time of the entry. */
		public Date created() {
			return created;
		}

		/** Returns the changed items. */
		public HistoryChangeItem[] items() {
			return items;
		}

		/**
		 * Returns a new entry with the creation time of this entry and the items of this and then of the given entry;
		 * neither entry is changed.
		 */
		public HistoryEntry mergeWith(HistoryEntry history) {
			HistoryEntry merged = new HistoryEntry();
			merged.created = created;
			merged.items = Arrays.copyOf(items, items.length);
			merged.mergeIn(history);
			return merged;
		}

		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/** Add the items to this entry */
		public void mergeIn(HistoryEntry history) {
			// Appends the other entry's items after this entry's own, keeping both orders. Neither
			// items array may be null; the other entry is left unchanged.
			int oldItemsSize = items.length;
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}
	}

	/** A history change item JSON entry. */
	public static class HistoryChangeItem {

		@JsonProperty("field")
		public String field;

		@JsonProperty("fieldtype")
		public String fieldType;

		@JsonProperty("from")
		public String from;

		@JsonProperty("fromString")
		public String fromString;

		/** Returns the name (or, for custom fields, the id) of the changed field. */
		public String field() {
			return field;
		}

		/** Returns the type of the changed field, e.g. "jira" or "custom". */
		public String fieldType() {
			return fieldType;
		}

		/** Returns the field's value before the change, as text. */
		public String fromString() {
			return fromString;
		}

		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", from=" + from + ", fromString="
					+ fromString + "]";
		}
	}

	/**
	 * Adds additional fields to fields. The following fields are added:
	 * <li>project - always</li>
	 * <li>type - if the issue has a type</li>
	 * <li>priority - if the issue has a priority</li>
	 * <li>resolution - always</li>
	 * <li>fix versions - only if the issue has fix versions</li>
	 * <li>components - only if the issue has components</li>
	 * <li>labels - only if the issue has labels</li>
	 * <li>the given custom fields</li>
	 */
	public static void addAdditionalFields(Fields jiraIssueFields, String key, List<String> customFieldNames,
			List<String> customFieldValues, List<String> additionalFieldNames, List<String> additionalFieldValues) {

		// A null fields section is treated as empty, but the substitute is local, so a resolution
		// default set below never reaches the caller.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		// The order here fixes the order of the parallel name and value lists; each name is
		// appended together with its value, so both lists grow in step.
		addProjectKey(key, additionalFieldNames, additionalFieldValues);
		addIssueTypeField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addPriorityField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		// Resolution must come before the call to createMelnevoIssue, because it replaces a
		// missing resolution in the caller's object with "Unresolved".
		addResolutionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addFixVersionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addComponentField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addLabelsField(jiraIssueFields, additionalFieldNames, additionalFieldValues);

		// Custom fields are appended as given; if the two custom lists differ in length, the name
		// and value lists fall out of step.
		addCustomFields(customFieldNames, customFieldValues, additionalFieldNames, additionalFieldValues);
	}

	/**
	 * Creates the Melnevo issue from the Jira data. Use
	 * {@link #addAdditionalFields(Fields, String, List, List, List, List)} to
	 * populate fields with additional entries before calling this method.
	 */
	public static MelnevoIssue createMelnevoIssue(String key, String connectorId, String url, Fields jiraIssueFields,
			String description, List<String> additionalFieldNames, List<String> additionalFieldValues) {

		// A null fields section yields an issue with empty strings, zero times, no parent, and
		// unresolved.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		// A missing resolution counts as unresolved
		return new MelnevoIssue(new MelnevoIssueId(connectorId, key),
				StringUtils.emptyIfNull(jiraIssueFields.summary), getUserNameOrEmpty(jiraIssueFields.assignee),
				getUserNameOrEmpty(jiraIssueFields.reporter), StringUtils.emptyIfNull(description),
				getTimeOrZero(jiraIssueFields.created), getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status),
				jiraIssueFields.resolution != null && !Resolution.UNRESOLVED.equals(jiraIssueFields.resolution.name),
				url, additionalFieldNames, additionalFieldValues, getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	/** Adds the project key ( special field!) */
	private static void addProjectKey(String key, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// The project is derived from the issue key as the text before the first dash, e.g.
		// "ABC-123" gives "ABC"; a key without a dash is used whole.
		additionalFieldNames.add(PROJECT_KEY);
		additionalFieldValues.add(key.split("-")[0]);
	}

	private static void addCustomFields(List<String> customFieldNames, List<String> customFieldValues,
			List<String> additionalFieldNames, List<String> additionalFieldValues) {
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);
	}

	/** Add labels if there are any labels. */
	private static void addLabelsField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			// Trims the labels in place, so the issue's own list changes, e.g. [" a", "b "]
			// becomes the value "a,b".
			jiraIssueFields.labels.replaceAll(String::trim);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}
	}

	private static void addComponentField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			// Component names are trimmed and joined with commas; a component without a name fails
			// here.
			additionalFieldValues.add(
					StringUtils.concat(CollectionUtils.map(jiraIssueFields.components, component -> component.name.trim()),
							","));
		}
	}

	private static void addFixVersionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			// Version names are trimmed and joined with commas, e.g. ["1.0 ", "2.0"] gives
			// "1.0,2.0".
			additionalFieldValues.add(
					StringUtils.concat(CollectionUtils.map(jiraIssueFields.fixVersions, version -> version.name.trim()),
							","));
		}
	}

	/** Add resolution status. If this field is missing "unresolved" will be set. */
	private static void addResolutionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// Writes the default into the given fields, so later readers see "Unresolved" instead of
		// null.
		if (jiraIssueFields.resolution == null) {
			jiraIssueFields.resolution = new Resolution();
			jiraIssueFields.resolution.name = Resolution.UNRESOLVED;
		}

		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(jiraIssueFields.resolution.name);
	}

	/** Add priority */
	private static void addPriorityField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
	}

	/** Add issue type (special field!) if present. */
	private static void addIssueTypeField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
	}

	/** Find the parent in the linked issues. Returns null if not present. */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}

		for (IssueLink issueLink : issueLinks) {
			// Only the first link of type "Parent" with an inward issue counts; a link without a
			// type or type name fails here.
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}

		return null;
	}

	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}
		// Falls back to the display name when the name is null or empty; if both are missing the
		// result is "".
		return StringUtils.defaultIfNullOrEmpty(user.name, StringUtils.emptyIfNull(user.displayName));
	}

	private static String getNameOrEmpty(FieldWithName field) {
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.name);
	}

	/**
	 * A missing date maps to 0, i.e. the epoch in milliseconds.
	 */
	private static long getTimeOrZero(Date date) {
		if (date == null) {
			return 0;
		}

		return date.getTime();
	}
}
