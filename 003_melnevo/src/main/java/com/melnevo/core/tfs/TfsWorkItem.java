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

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Represents a TFS work item. */
public class TfsWorkItem {

	/** The name of the builtin field in TFS that stores the tags of a work item. */
	public static final String TAGS_FIELD = "System.Tags";

	public static final String AREA_PATH = "System.AreaPath";

	public static final String ITERATION_PATH = "System.IterationPath";

	/**
	 * We need to use a custom parser here, as the date is unpredictable. Sometimes it has zero miliseconds, sometimes
	 * 1-3 for some reason.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss"). //
			// For whatever reason, sometimes the milliseconds are included and sometimes not...
			optionalStart() //
			.appendLiteral('.') //
			.appendFraction(ChronoField.MICRO_OF_SECOND, 1, 3, false) //
			.optionalEnd() //
			.appendZoneId() //
			.toFormatter();

	/** The URL part used by the TFS REST API to reference a work item with a specific ID. */
	private static final String WORK_ITEM_URL_PART = "/_workitems/edit/";

	/** The type of the hierarchy relation which is only understood from child to parent. */
	public static final String PARENT_RELATION_TYPE = "System.LinkTypes.Hierarchy-Reverse";

	/**
	 * Returned when a date field is absent, so 0 (the epoch) means unknown rather than a real
	 * date.
	 */
	private static final long MISSING_DATE_TIMESTAMP = 0;

	@JsonProperty
	private String id;

	@JsonProperty("rev")
	private int revision;

	@JsonProperty
	private Map<String, String> fields;

	@JsonProperty
	private @Nullable List<Relation> relations;

	@JsonCreator
	public TfsWorkItem(@JsonProperty String id, @JsonProperty("rev") int revision,
			@JsonProperty Map<String, String> fields, @JsonProperty List<Relation> relations) {
		this.id = id;
		this.revision = revision;
		this.fields = fields;
		this.relations = relations;
	}

	@VisibleForTesting
	public TfsWorkItem() {
	}

	public String getId() {
		return id;
	}

	public String createWorkItemLink(String url) {
		return StringUtils.ensureEndsWith(url, "/") + getProjectName() + WORK_ITEM_URL_PART + id;
	}

	public String getTitle() {
		return fields.get("System.Title");
	}

	public String getDescriptionOrStepsToReproduce() {
		String description = fields.get("System.Description");

		// Falls back to repro steps only when the description is null or empty and the repro-steps
		// field exists.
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

	/** Returns the timestamp when this work item was created. */
	public long getCreatedTimestamp() {
		String date = fields.get("System.CreatedDate");
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return convertDateTimeStringToTimestamp(date);
	}

	/** Returns the timestamp when this work item was updated. */
	public long getUpdatedOnTimestamp() {
		String date = fields.get("System.ChangedDate");
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return convertDateTimeStringToTimestamp(date);
	}

	/**
	 * Parses the date format that TFS uses for its work items. The format looks sometimes like
	 * {@code 2020-02-26T14:32:15.32Z}, sometimes like {@code 2020-02-20T15:35:06Z}.
	 */
	@VisibleForTesting
	static long convertDateTimeStringToTimestamp(String date) {
		// Throws DateTimeParseException for strings outside the accepted format.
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

	/**
	 * Returns the ID of the work item this one is a child relation for. The ID returned here can point to a non existing
	 * (offset) work item.
	 */
	public @Nullable String getParentId() {
		// Returns null when there is no parent relation; if there are several, the first in list
		// order wins.
		return getRelationsForType(PARENT_RELATION_TYPE).stream().findFirst().orElse(null);
	}

	/**
	 * Returns the IDs of all relations that are of the specified type. The relations can point to non existing (offset)
	 * work items.
	 */
	public List<String> getRelationsForType(String type) {
		if (relations == null) {
			return Collections.emptyList();
		}
		// The ID is the last "/" segment of the relation URL, so ".../workItems/17" gives "17".
		return relations.stream().filter(it -> it.type.equals(type))
				.map(it -> StringUtils.getLastPart(it.url, "/"))
				.toList();
	}

	public Map<String, String> getFields() {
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

	private static class Relation {
		@JsonProperty("rel")
		private String type;

		@JsonProperty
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
