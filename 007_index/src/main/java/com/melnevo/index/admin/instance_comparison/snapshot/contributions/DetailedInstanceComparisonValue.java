/*
 * Describes one compared item, such as a finding, a log error, a method, a user or a group, as an
 * id, a human-readable text and a type, and serializes it to JSON under fixed property names.
 * Static factories build each kind. Some use a plain string as the id, while others serialize a
 * small nested identifier (ParserLogId, WorkerLogId, MethodReference) to JSON so the item can be
 * rebuilt later. The display text is composed separately from the id. Equality and hashing cover
 * all three fields.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Details for an easier comparison of a value in {@link IDetailedInstanceComparisonContribution}.
 */
@IndexValueClass
public class DetailedInstanceComparisonValue implements Serializable {
	/**
	 * This is a fixed Java serialization version, so changing the serialized fields without
	 * changing it can break reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These constants are shared by the field annotations and the creator parameters, so
	 * serialization and deserialization use identical JSON names.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String HUMAN_READABLE_PROPERTY = "humanReadable";
	private static final String TYPE_PROPERTY = "type";

	/**
	 * An identifier used to later reconstruct this data. Depending on the context it might be serialized JSON or just
	 * a simple string.
	 */
	@JsonProperty(ID_PROPERTY)
	private final @NonNull String id;

	/**
	 * A human-readable description of this instance comparison value.
	 */
	@JsonProperty(HUMAN_READABLE_PROPERTY)
	private final @NonNull String humanReadable;

	@JsonProperty(TYPE_PROPERTY)
	private final @NonNull EInstanceComparisonType type;

	@JsonCreator
	/* package */ DetailedInstanceComparisonValue(
			@JsonProperty(ID_PROPERTY) @NonNull String id,
			@JsonProperty(HUMAN_READABLE_PROPERTY) @NonNull String humanReadable,
			@JsonProperty(TYPE_PROPERTY) @NonNull EInstanceComparisonType type
	) {
		CCSMAssert.isNotNull(id, () -> "Expected \"" + ID_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(humanReadable, () -> "Expected \"" + HUMAN_READABLE_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(type, () -> "Expected \"" + TYPE_PROPERTY + "\" to be not null");
		this.id = id;
		this.humanReadable = humanReadable;
		this.type = type;
	}

	/**
	 * The location becomes the display text, and the blacklist type, if present, is appended in
	 * parentheses. For example, location a/B.java with a type whose readable name is X reads
	 * "a/B.java (X)".
	 */
	public static DetailedInstanceComparisonValue ofFinding(
			@NonNull String findingId,
			@NonNull String location,
			@Nullable EFindingBlacklistType blacklistType
	) {
		String humanReadable = location;
		if (blacklistType != null) {
			humanReadable += " (" + blacklistType.getReadableName() + ")";
		}
		return new DetailedInstanceComparisonValue(findingId, humanReadable, EInstanceComparisonType.FINDING);
	}

	/**
	 * The id is the JSON of the whole ParserLogId so the entry can be rebuilt. The display text is
	 * path:line@commit, e.g. a/B.java:12@ followed by the commit's string form.
	 */
	public static DetailedInstanceComparisonValue ofParserLogError(@NonNull ParserLogId logId) {
		return new DetailedInstanceComparisonValue(
				JsonUtils.serializeToJSON(logId),
				logId.getUniformPath() + ":" + logId.getLineNumber() + "@" + logId.getCommit(),
				EInstanceComparisonType.PARSE_LOG_ERROR
		);
	}

	/**
	 * The display text is "trigger: commit"; string concatenation prints the commit part as null
	 * when the log id has none.
	 */
	public static DetailedInstanceComparisonValue ofWorkerLogError(@NonNull WorkerLogId logId) {
		return new DetailedInstanceComparisonValue(
				JsonUtils.serializeToJSON(logId),
				logId.getTrigger() + ": " + logId.getAnalyzedCommit(),
				EInstanceComparisonType.WORKER_LOG_ERROR
		);
	}

	/**
	 * Maintenance entries reuse WorkerLogId with no commit. The display text is only the timestamp
	 * number, while the trigger name survives only inside the JSON id.
	 */
	public static DetailedInstanceComparisonValue ofMaintenanceLogError(@NonNull String triggerName, long logTimestamp) {
		WorkerLogId logId = new WorkerLogId(triggerName, null,
				logTimestamp);
		return new DetailedInstanceComparisonValue(
				JsonUtils.serializeToJSON(logId),
				String.valueOf(logId.getTimestamp()),
				EInstanceComparisonType.MAINTENANCE_LOG_ERROR
		);
	}

	/**
	 * Only location and commit go into the JSON id. The method name and execution state appear
	 * only in the display text, so two values that differ only in state share an id but are
	 * unequal through humanReadable.
	 */
	public static DetailedInstanceComparisonValue ofMethodExecution(
			@NonNull MethodLocation location,
			@NonNull String methodName,
			@NonNull CommitDescriptor commit,
			@NonNull ETestGapState executionState
	) {
		DetailedInstanceComparisonValue.MethodReference
				methodReference = new DetailedInstanceComparisonValue.MethodReference(location, commit);
		String humanReadable = executionState.getShortDescription() + ": " + location.getUniformPath() + "#" + methodName;
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(methodReference), humanReadable,
				EInstanceComparisonType.METHOD_COVERAGE);
	}

	/**
	 * Users and groups use the plain name as both id and display text. The USER and GROUP types
	 * keep a user and a group with the same name unequal.
	 */
	public static DetailedInstanceComparisonValue ofUser(String userName) {
		return new DetailedInstanceComparisonValue(userName, userName, EInstanceComparisonType.USER);
	}

	public static DetailedInstanceComparisonValue ofGroup(String groupName) {
		return new DetailedInstanceComparisonValue(groupName, groupName, EInstanceComparisonType.GROUP);
	}

	/** @see #humanReadable */
	public String getHumanReadable() {
		return humanReadable;
	}

	/**
	 * This uses an exact class match, not instanceof, so a subclass instance never equals a plain
	 * one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DetailedInstanceComparisonValue that = (DetailedInstanceComparisonValue) o;
		return id.equals(that.id) && humanReadable.equals(that.humanReadable) && type == that.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal values get equal hash codes.
		return Objects.hash(id, humanReadable, type);
	}

	@Override
	public String toString() {
		return "DetailedInstanceComparisonValue{" + "id='" + id + '\'' + ", humanReadable='" + humanReadable
				+ '\'' + ", type=" + type + '}';
	}

	/**
	 * The type of instance comparison.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum EInstanceComparisonType {
		/**
		 * Each constant carries a short display label that is separate from its enum name.
		 */
		FINDING("finding"),
		PARSE_LOG_ERROR("parse log error"),
		WORKER_LOG_ERROR("worker log error"),
		MAINTENANCE_LOG_ERROR("maintenance log error"),
		METHOD_COVERAGE("method"),
		USER("user"),
		GROUP("group"),
		FINDING_LIST("finding list");

		private final String humanReadable;

		EInstanceComparisonType(String humanReadable) {
			this.humanReadable = humanReadable;
		}

		public String getHumanReadable() {
			return humanReadable;
		}
	}

	/** Identifier of a parser log entry. */
	public static class ParserLogId {

		/**
		 * The JSON name "path" differs from the field name uniformPath, so stored JSON must use
		 * "path".
		 */
		private static final String UNIFORM_PATH_PROPERTY = "path";
		private static final String COMMIT_PROPERTY = "commit";
		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final @NonNull String uniformPath;

		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		@JsonProperty(COMMIT_PROPERTY)
		private final @NonNull CommitDescriptor commit;

		@JsonCreator
		public ParserLogId(
				@JsonProperty(UNIFORM_PATH_PROPERTY) @NonNull String uniformPath,
				@JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber,
				@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit
		) {
			// Only the reference fields are asserted; lineNumber is a primitive and accepts any
			// int.
			CCSMAssert.isNotNull(uniformPath, () -> String.format("Expected \"%s\" to be not null", UNIFORM_PATH_PROPERTY));
			CCSMAssert.isNotNull(commit, () -> String.format("Expected \"%s\" to be not null", COMMIT_PROPERTY));
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
			this.commit = commit;
		}

		public @NonNull String getUniformPath() {
			return uniformPath;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public @NonNull CommitDescriptor getCommit() {
			return commit;
		}
	}

	/** Identifier of a worker log entry. */
	public static class WorkerLogId {

		private static final String TRIGGER_PROPERTY = "trigger";
		/**
		 * This field is serialized as "commit" although it is named analyzedCommit.
		 */
		private static final String ANALYZED_COMMIT_PROPERTY = "commit";
		private static final String TIMESTAMP_PROPERTY = "timestamp";

		@JsonProperty(TRIGGER_PROPERTY)
		private final @NonNull String trigger;

		@JsonProperty(ANALYZED_COMMIT_PROPERTY)
		private final @Nullable CommitDescriptor analyzedCommit;

		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long timestamp;

		@JsonCreator
		public WorkerLogId(
				@JsonProperty(TRIGGER_PROPERTY) @NonNull String trigger,
				@JsonProperty(ANALYZED_COMMIT_PROPERTY) @Nullable CommitDescriptor analyzedCommit,
				@JsonProperty(TIMESTAMP_PROPERTY) long timestamp
		) {
			// Only trigger is asserted. analyzedCommit may be null, which ofMaintenanceLogError
			// relies on.
			CCSMAssert.isNotNull(trigger, () -> "Expected \"" + TRIGGER_PROPERTY + "\" to be not null");
			this.trigger = trigger;
			this.analyzedCommit = analyzedCommit;
			this.timestamp = timestamp;
		}

		public @NonNull String getTrigger() {
			return trigger;
		}

		public @Nullable CommitDescriptor getAnalyzedCommit() {
			return analyzedCommit;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/** Reference to a method location at a commit. */
	public static class MethodReference {

		private static final String METHOD_LOCATION_PROPERTY = "methodLocation";
		private static final String COMMIT_PROPERTY = "commit";

		@JsonProperty(METHOD_LOCATION_PROPERTY)
		private final @NonNull MethodLocation methodLocation;

		@JsonProperty(COMMIT_PROPERTY)
		private final @NonNull CommitDescriptor commit;

		@JsonCreator
		public MethodReference(
				@JsonProperty(METHOD_LOCATION_PROPERTY) @NonNull MethodLocation methodLocation,
				@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit
		) {
			// Both parts are required, since this pair is what ofMethodExecution serializes as the
			// id.
			CCSMAssert.isNotNull(methodLocation, () -> String.format("Expected \"%s\" to be not null", METHOD_LOCATION_PROPERTY));
			CCSMAssert.isNotNull(commit, () -> String.format("Expected \"%s\" to be not null", COMMIT_PROPERTY));
			this.methodLocation = methodLocation;
			this.commit = commit;
		}

		public @NonNull MethodLocation getMethodLocation() {
			return methodLocation;
		}

		public @NonNull CommitDescriptor getCommit() {
			return commit;
		}
	}
}
