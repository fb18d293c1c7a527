/*
 * Models one RTC work item, filled by Jackson through the no-argument constructor or by the test
 * constructor. The getters turn nested attribute objects into plain strings and return null when
 * an attribute is absent. Owners and creators named "unassigned" come back as null. The raw date
 * strings are parsed into epoch milliseconds with TIMESTAMP_FORMATTER. getAllCustomAttributes
 * merges the custom fields with severity, priority, type, team area and tags into one name-value
 * list.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Model class representing a RTC JazzRestTypes.WorkItemAttribute
 */
public class RtcWorkItem {

	/**
	 * Jazz timestamp formatter, with a time-zone offset that has no colon
	 * between hour and minute.
	 */
	public static final DateTimeFormatter TIMESTAMP_FORMATTER =
			DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxxxx");

	/**
	 * Same label that getAllCustomAttributes uses as a literal for the type entry.
	 */
	public static final String TYPE_FIELD_NAME = "Type";

	@XmlAttribute
	private String href;

	/** The numeric id of the work item. */
	private long id;
	private String summary;
	private String description;

	/**
	 * This itemId (e.g. _EmvbYGHSEeq1promuUA1yg) seems to be the id throughout the UI,
	 * so we use this for links and references.
	 */
	@VisibleForTesting
	private String itemId;
	private RtcWorkItemState state;
	private RtcUser creator;
	private RtcUser owner;
	/**
	 * Kept as raw text and parsed only when the timestamp getters are called, so a malformed value
	 * fails at that call rather than on deserialization.
	 */
	private String creationDate;
	private String modified;
	private RtcNamedAttribute projectArea;
	private RtcNamedAttribute teamArea;
	private RtcNamedAttribute severity;
	private RtcNamedAttribute priority;
	private RtcNamedAttribute type;
	private String tags;
	private RtcIdAttribute parent;

	/**
	 * Stays null until deserialization or addCustomField fills it; every reader checks for null.
	 */
	private PairList<String, String> customFields;

	/**
	 * Without wrapping, each link element sits directly inside the work item element, with no
	 * enclosing list element.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	/**
	 * This object incorporates incoming and outgoing links. Incoming links have a sourceItem set, while outgoing links do not.
	 * Both incoming and outgoing links have targets set, either uri or another workItem.
	 **/
	private List<RtcAuditableLink> auditableLinks;

	/** Needed by jackson */
	@SuppressWarnings("unused")
	public RtcWorkItem() {
	}

	// Needed for testing
	@VisibleForTesting
	public RtcWorkItem(
			long id, String itemId, RtcNamedAttribute type, String href, String summary, String description,
			RtcWorkItemState state,
			RtcUser creator,
			RtcUser owner, String creationDate, String modified, RtcNamedAttribute severity,
			RtcNamedAttribute priority, String tags,
			@Nullable RtcIdAttribute parent) {

		// This constructor leaves projectArea, teamArea, customFields and auditableLinks null;
		// tests fill links and custom fields through addLink and addCustomField.
		this.id = id;
		this.itemId = itemId;
		this.type = type;
		this.href = href;
		this.summary = summary;
		this.description = description;
		this.state = state;
		this.creator = creator;
		this.owner = owner;
		this.creationDate = creationDate;
		this.modified = modified;
		this.severity = severity;
		this.priority = priority;
		this.tags = tags;
		this.parent = parent;
	}

	/**
	 * Builds a new list each call: custom fields first, then Severity, Priority, Type and teamArea
	 * when present, then Tags, which is always added. Example: custom ("Risk","High"), severity
	 * "Major" and nothing else set gives [("Risk","High"),("Severity","Major"),("Tags",null)].
	 */
	public PairList<String, String> getAllCustomAttributes() {
		PairList<String, String> customAttributes = new PairList<>();
		if (customFields != null) {
			customAttributes.addAll(customFields);
		}

		addAttributeIfNotNull(customAttributes, "Severity", severity);
		addAttributeIfNotNull(customAttributes, "Priority", priority);
		addAttributeIfNotNull(customAttributes, "Type", type);
		addAttributeIfNotNull(customAttributes, "teamArea", teamArea);

		// tags do not have a name (type, group, etc) but instead
		// are just a string
		customAttributes.add("Tags", tags);
		return customAttributes;
	}

	private static void addAttributeIfNotNull(
			PairList<String, String> attributes, String name,
			RtcNamedAttribute attributeToAdd) {
		// Only the attribute object is checked, so an attribute whose name is null still adds an
		// entry with a null value.
		if (attributeToAdd != null) {
			attributes.add(name, attributeToAdd.name);
		}
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * An id of 42 gives "42".
	 */
	public String getIdAsString() {
		return String.valueOf(id);
	}

	public String getItemId() {
		return itemId;
	}

	public String getHref() {
		return href;
	}

	public String getOwner() {
		// A missing owner and an unassigned owner both give null, so callers cannot tell them
		// apart.
		if (owner == null || owner.isUnassigned()) {
			return null;
		} else {
			return owner.name;
		}
	}

	public String getCreator() {
		if (creator == null || creator.isUnassigned()) {
			return null;
		} else {
			return creator.name;
		}
	}

	/**
	 * Always returns a pair: (name, group) when a state is set, or (null, null) when it is not.
	 */
	public Pair<@Nullable String, @Nullable String> getState() {
		if (state == null) {
			return new Pair<>(null, null);
		}
		return new Pair<>(state.name, state.group);
	}

	public @Nullable String getType() {
		if (type == null) {
			return null;
		} else {
			return type.name;
		}
	}

	public @Nullable String getParentId() {
		if (parent == null) {
			return null;
		}
		return parent.id;
	}

	public List<RtcAuditableLink> getLinks() {
		if (auditableLinks == null) {
			return Collections.emptyList();
		}
		// Callers get an unmodifiable copy, so addLink later does not change a list they already
		// hold.
		return List.copyOf(auditableLinks);
	}

	/**
	 * The pattern expects milliseconds and an offset without a colon. Example:
	 * "2020-03-05T10:15:30.123+0100" is the instant 09:15:30.123 UTC, returned as epoch
	 * milliseconds.
	 */
	private static long parseJazzDateTimeString(String dateTimeString) {
		ZonedDateTime dateTime = ZonedDateTime.parse(dateTimeString, TIMESTAMP_FORMATTER);
		return dateTime.toInstant().toEpochMilli();
	}

	/**
	 * Parsing fails if creationDate is null or not in the Jazz format.
	 */
	public long getCreationTimestamp() {
		return parseJazzDateTimeString(creationDate);
	}

	public long getModificationTimestamp() {
		return parseJazzDateTimeString(modified);
	}

	/** For testing */
	public void addCustomField(String name, String value) {
		// Created on first use because both the Jackson path and the test constructor can leave it
		// null.
		if (customFields == null) {
			customFields = new PairList<>();
		}
		customFields.add(name, value);
	}

	/** For testing */
	@VisibleForTesting
	public @Nullable PairList<String, String> getCustomFields() {
		if (customFields == null) {
			return null;
		}
		// Returns a copy so callers cannot change the stored fields.
		return new PairList<>(customFields);
	}

	/** For testing */
	@VisibleForTesting
	public @Nullable String getTeamAreaName() {
		if (teamArea == null) {
			return null;
		}
		return teamArea.name;
	}

	/** For testing */
	@VisibleForTesting
	public @Nullable String getProjectAreaName() {
		if (projectArea == null) {
			return null;
		}
		return projectArea.name;
	}

	/** For testing */
	@VisibleForTesting
	public @Nullable String getSeverity() {
		if (severity == null) {
			return null;
		}
		return severity.name;
	}

	/** For testing */
	@VisibleForTesting
	public @Nullable String getPriority() {
		if (priority == null) {
			return null;
		}
		return priority.name;
	}

	/** For testing */
	@VisibleForTesting
	public void addLink(RtcAuditableLink link) {
		// Created on first use, since getLinks treats null as no links.
		if (auditableLinks == null) {
			auditableLinks = new ArrayList<>();
		}
		auditableLinks.add(link);
	}
}
