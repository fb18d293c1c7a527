/*
 * Holds one work item as bound by Jackson: an id, a revision number, a flat map of string fields,
 * and optional relations. The getters read fixed field keys from the map. Date fields are parsed
 * into epoch milliseconds, with 0 standing for a missing date. Relations are filtered by type and
 * reduced to the last segment of their URL, which getParentId uses to find the parent item.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Parses the data from a work item JSON to relevant, return its data as values.
 */
public class TfsWorkItem {

	public static final String TAGS_FIELD = "System.Tags";

	/**
	 * Seconds are required. An optional '.' may follow with 1 to 3 fraction digits, then a zone
	 * id. For example, ".5" gives 500 ms and ".123" gives 123 ms, while four fraction digits fail
	 * to parse.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss")
			.optionalStart()
			.appendLiteral('.')
			.appendFraction(ChronoField.MICRO_OF_SECOND, 1, 3, false)
			.optionalEnd()
			.appendZoneId()
			.toFormatter();

	private static final String WORK_ITEM_URL_PART = "/_workitems/edit/";

	public static final String PARENT_RELATION_TYPE = "System.LinkTypes.Hierarchy-Reverse";

	/** Timestamp used to signal, that the timestamp is missing. */
	public static final long MISSING_DATE_TIMESTAMP = 0;

	@JsonProperty("id")
	private String id;

	@JsonProperty("rev")
	private int revision;

	@JsonProperty("fields")
	private Map<String, String> fields;

	/** The relations of the work item, may be null. */
	@JsonProperty("relations")
	private @Nullable List<Relation> relations;

	@JsonCreator
	public TfsWorkItem(@JsonProperty("id") String id, @JsonProperty("rev") int revision,
					   @JsonProperty("fields") Map<String, String> fields,
					   @JsonProperty("relations") List<Relation> relations) {
		this.id = id;
		this.revision = revision;
		this.fields = fields;
		this.relations = relations;
	}

	/**
	 * Leaves id, fields and relations null and revision 0.
	 */
	@VisibleForTesting
	public TfsWorkItem() {
		// allows tests to create a fake work item.
	}

	public String getId() {
		return id;
	}

	public String createWorkItemLink(String url) {
		// No extra slash is added when the URL already ends with one. Example: base "base",
		// project "P" and id "42" give "base/P/_workitems/edit/42".
		return StringUtils.ensureEndsWith(url, "/") + this.getProjectName() + WORK_ITEM_URL_PART + id;
	}

	public String getTitle() {
		return fields.get("System.Title");
	}

	/**
	 * Returns the work items description, or if its empty, the reproduction steps.
	 */
	public String getDescriptionOrStepsToReproduce() {
		String description = fields.get("System.Description");
		// The repro steps are used only when the description is null or empty and that field is
		// present.
		if (StringUtils.isEmpty(description) && fields.containsKey("Microsoft.VSTS.TCM.ReproSteps")) {
			description = fields.get("Microsoft.VSTS.TCM.ReproSteps");
		}
		return description;
	}

	public String getStatus() {
		return fields.get("System.State");
	}

	public String getAssignee() {
		return fields.get("System.AssignedTo");
	}

	public String getAuthor() {
		return fields.get("System.CreatedBy");
	}

	public long getCreatedTimestamp() {
		String date = fields.get("System.CreatedDate");
		// A missing date returns 0, while a malformed one makes the parse throw
		// DateTimeParseException.
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return convertDateTimeStringToTimestamp(date);
	}

	/** Returns the timestamp of the last update found in the work items data. */
	public long getUpdatedOnTimestamp() {
		String date = fields.get("System.ChangedDate");
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return convertDateTimeStringToTimestamp(date);
	}

	@VisibleForTesting
	static long convertDateTimeStringToTimestamp(String date) {
		// The zone in the string sets the instant, so the same local time in different zones gives
		// different milliseconds.
		return ZonedDateTime.parse(date, DATE_TIME_FORMATTER).toInstant().toEpochMilli();
	}

	public String getProjectName() {
		return fields.get("System.TeamProject");
	}

	public String getChangedBy() {
		return fields.get("System.ChangedBy");
	}

	public int getRevisionNumber() {
		return revision;
	}

	public @Nullable String getParentId() {
		// Takes the first parent relation in list order, and returns null when there is none.
		return getRelationsForType(PARENT_RELATION_TYPE).stream().findFirst().orElse(null);
	}

	public List<String> getRelationsForType(String type) {
		if (relations == null) {
			return Collections.emptyList();
		}
		// Keeps only the exact type match and returns the text after the last "/" of each URL.
		// Example: a URL ending in "/17" yields "17". The result list is unmodifiable.
		return relations.stream().filter(relation -> relation.type.equals(type))
				.map(relation -> StringUtils.getLastPart(relation.url, "/")).toList();
	}

	public Map<String, String> getFields() {
		// Returns the map the getters read, so changes by a caller are seen by this item.
		return fields;
	}

	@Override
	public String toString() {
		return "TfsWorkItem{" +
				"id='" + id + '\'' +
				", revision=" + revision +
				", fields=" + fields +
				", relations=" + relations +
				'}';
	}

	/**
	 * Filled by Jackson through its annotated private fields. The JSON key "rel" becomes type.
	 */
	private static class Relation {
		@JsonProperty("rel")
		private String type;

		@JsonProperty("url")
		private String url;

		@Override
		public String toString() {
			return "Relation{" +
					"type='" + type + '\'' +
					", url='" + url + '\'' +
					'}';
		}
	}
}
