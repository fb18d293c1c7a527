/*
 * Models a GitHub check run as an immutable record that both Gson and Jackson map from snake_case
 * JSON, with nested enums for status, conclusion and annotation level and a nested output record.
 * The compact constructor ties completedAt and conclusion to the COMPLETED status. A mutable
 * Builder starts either from a check run type and context or from an existing run. Its build()
 * fills in missing start or completion times in UTC, adds a placeholder annotation to a completed
 * run that has none, picks one summary source by priority and splits it into the output's title
 * and summary.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * A GitHub check run.
 */
@SuppressWarnings("NullableProblems")
public record CheckRun(@SerializedName("id") @JsonProperty("id") Long id,
					   @SerializedName("name") @JsonProperty("name") String name,
					   @SerializedName("head_sha") @JsonProperty("head_sha") String headSha,
					   @SerializedName("details_url") @JsonProperty("details_url") String detailsUrl,
					   @SerializedName("status") @JsonProperty("status") Status status,
					   @SerializedName("conclusion") @JsonProperty("conclusion") @Nullable Conclusion conclusion,
					   @SerializedName("started_at") @JsonProperty("started_at") @Nullable String startedAt,
					   @SerializedName("completed_at") @JsonProperty("completed_at") @Nullable String completedAt,
					   @SerializedName("output") @JsonProperty("output") Output output) {

	/**
	 * Seconds precision with a literal trailing Z and no zone handling, so parsing a value with
	 * fractional seconds or any offset other than Z throws DateTimeParseException.
	 */
	private static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	public static final String QUEUED_STATUS = "queued";
	public static final String IN_PROGRESS_STATUS = "in_progress";
	public static final String COMPLETED_STATUS = "completed";

	/**
	 * Any violation throws IllegalArgumentException from checkArgument. A COMPLETED run needs both
	 * completedAt and conclusion; every other status needs both to be null. Every instance,
	 * whether built or deserialised through this constructor, keeps that rule.
	 */
	public CheckRun {
		Preconditions.checkArgument(status != null, "'status' cannot be null.");
		if (status == Status.COMPLETED) {
			Preconditions.checkArgument(completedAt != null, "'completedAt' must be set if status is completed.");
			Preconditions.checkArgument(conclusion != null, "'conclusion' must be set if status is completed.");
		} else {
			Preconditions.checkArgument(completedAt == null, "'completedAt' should not be set if status is not completed.");
			Preconditions.checkArgument(conclusion == null, "'conclusion' should not be set if status is not completed.");
		}
	}

	/**
	 * Returns null when startedAt is absent and throws DateTimeParseException when the text does
	 * not match ISO_8601_FORMAT.
	 */
	public @Nullable LocalDateTime parseStartDate() throws DateTimeParseException {
		return parseDateTime(startedAt);
	}

	/**
	 * Also used by the placeholder annotation to read completedAt back.
	 */
	private static @Nullable LocalDateTime parseDateTime(@Nullable String iso8601String) {
		if (iso8601String == null)
			return null;

		return LocalDateTime.parse(iso8601String, ISO_8601_FORMAT);
	}

	/**
	 * The new builder has no status yet, so setInProgress or withConclusion must be called before
	 * build(); otherwise the record constructor rejects the null status.
	 */
	public static Builder builder(ECheckRunType type, String contextIdentifier, String headSha, String detailsUrl) {
		return new Builder(type, contextIdentifier, headSha, detailsUrl);
	}

	/**
	 * Starts from an existing run, keeping its id, status, conclusion, completion time and output,
	 * so a later build() can update it in place.
	 */
	public static Builder builder(CheckRun checkRun) {
		return new Builder(checkRun);
	}

	public enum Conclusion {
		@SerializedName("action_required")
		@JsonProperty("action_required")
		ACTION_REQUIRED,
		@SerializedName("cancelled")
		@JsonProperty("cancelled")
		CANCELLED,
		@SerializedName("failure")
		@JsonProperty("failure")
		FAILURE,
		@SerializedName("neutral")
		@JsonProperty("neutral")
		NEUTRAL,
		@SerializedName("success")
		@JsonProperty("success")
		SUCCESS,
		@SerializedName("skipped")
		@JsonProperty("skipped")
		SKIPPED,
		@SerializedName("stale")
		@JsonProperty("stale")
		STALE,
		@SerializedName("timed_out")
		@JsonProperty("timed_out")
		TIMED_OUT
	}

	public enum Status {
		@SerializedName("queued")
		@JsonProperty("queued")
		QUEUED,
		@SerializedName("in_progress")
		@JsonProperty("in_progress")
		IN_PROGRESS,
		@SerializedName("completed")
		@JsonProperty("completed")
		COMPLETED,
		@SerializedName("waiting")
		@JsonProperty("waiting")
		WAITING,
		@SerializedName("requested")
		@JsonProperty("requested")
		REQUESTED,
		@SerializedName("pending")
		@JsonProperty("pending")
		PENDING
	}

	/**
	 * The summary component has only the Gson name, and Jackson falls back to the component name,
	 * which is the same key. annotations may be null in incoming JSON.
	 */
	public record Output(@SerializedName("title") @JsonProperty("title") String title,
						 @SerializedName("summary") String summary,
						 @SerializedName("text") @JsonProperty("text") String text,
						 @SerializedName("annotations") @JsonProperty("annotations") @Nullable CheckRunAnnotation[] annotations) {
	}

	public record CheckRunAnnotation(@SerializedName("path") @JsonProperty("path") String path,
									 @SerializedName("start_line") @JsonProperty("start_line") int startLine,
									 @SerializedName("end_line") @JsonProperty("end_line") int endLine,
									 @SerializedName("annotation_level") @JsonProperty("annotation_level") Level annotationLevel,
									 @SerializedName("message") @JsonProperty("message") String message) {
		public enum Level {
			@SerializedName("notice")
			@JsonProperty("notice")
			NOTICE,
			@SerializedName("warning")
			@JsonProperty("warning")
			WARNING,
			@SerializedName("failure")
			@JsonProperty("failure")
			FAILURE
		}
	}

	public static class Builder {
		private @Nullable Long id;
		private final String name;
		private final String headSha;
		private final String detailsUrl;
		private @Nullable Conclusion conclusion;
		private Status status;

		/**
		 * Set only by the copy constructor. When non-empty, these take precedence over the fresh
		 * summary, comment-limit warning and text in determineOutputSummary and buildOutputText.
		 */
		private String originalOutputSummary;
		private String originalOutputTitle;
		private String originalOutputText;
		private String outputSummary = "";
		private String outputText = "";
		private String inProgressOutputSummary = "";
		private String skippedOutputSummary = "";

		private @Nullable String startedAt;
		private @Nullable String completedAt;

		/**
		 * An empty array rather than null lets the length check in
		 * attachPlaceholderAnnotationIfNecessary work without a null test.
		 */
		private CheckRunAnnotation[] annotations = {};
		private String markdownBadge = "";
		private String commentLimitExceededWarning = "";

		private Builder(ECheckRunType type, String contextIdentifier, String headSha, String detailsUrl) {
			outputSummary = type.getDefaultSummary();
			name = createMelnevoCheckRunName(contextIdentifier, type);
			this.headSha = headSha;
			this.detailsUrl = detailsUrl;
		}

		/**
		 * startedAt is not copied, so if the status is IN_PROGRESS, build() stamps the current
		 * time again.
		 */
		private Builder(CheckRun checkRun) {
			name = checkRun.name;
			headSha = checkRun.headSha;
			detailsUrl = checkRun.detailsUrl;
			id = checkRun.id;
			conclusion = checkRun.conclusion;
			status = checkRun.status;

			originalOutputTitle = checkRun.output().title;
			originalOutputSummary = checkRun.output().summary;
			originalOutputText = checkRun.output().text;

			completedAt = checkRun.completedAt;
			// withAnnotations ignores null, so a run whose output has no annotations keeps the
			// empty default.
			withAnnotations(checkRun.output().annotations);
		}

		/**
		 * Order matters: completedAt must be stamped before the placeholder annotation is added,
		 * because the placeholder reads it through requireNonNull. The output text is always the
		 * badge, a blank line, then the text. With no badge and text "x", it becomes "\n\nx".
		 */
		public CheckRun build() {
			if (status == Status.IN_PROGRESS && startedAt == null)
				startedAt = LocalDateTime.now(ZoneOffset.UTC).format(ISO_8601_FORMAT);
			if (status == Status.COMPLETED && completedAt == null)
				completedAt = LocalDateTime.now(ZoneOffset.UTC).format(ISO_8601_FORMAT);

			attachPlaceholderAnnotationIfNecessary();
			OutputSummary summary = buildOutputSummary();
			return new CheckRun(id, name, headSha, detailsUrl, status, conclusion, startedAt, completedAt,
					new Output(summary.headline(), summary.details(),
							this.markdownBadge + "\n\n" + buildOutputText(), annotations));
		}

		/**
		 * Splits the chosen summary at the first newline: the headline becomes the output title
		 * and the trimmed remainder becomes the output summary.
		 */
		private OutputSummary buildOutputSummary() {
			String summary = determineOutputSummary();
			String headline = StringUtils.getFirstPart(summary, '\n');
			String details = summary.substring(headline.length()).trim();
			return new OutputSummary(headline, details);
		}

		private void attachPlaceholderAnnotationIfNecessary() {
			if (status != Status.COMPLETED)
				// only completed runs get a placeholder annotation
				return;

			if (annotations.length > 0)
				// a placeholder is only needed if no annotation was attached
				return;

			this.withAnnotations(new CheckRunAnnotation("Melnevo Check Run", 1, 1, CheckRunAnnotation.Level.NOTICE,
					"This check run was completed at " + DateTimeUtils
							.getUiFormattedDateString(CheckRun.parseDateTime(Objects.requireNonNull(completedAt))
									.atZone(DateTimeUtils.getZone())
									.toInstant()
									.toEpochMilli())
							+ "."));
		}

		/**
		 * Priority is skipped, then in-progress, then the copied run's title and summary, then the
		 * fresh summary plus the comment-limit warning. On a builder copied from a run with a
		 * non-empty summary, withOutputSummary and withCommentLimitWarning therefore have no
		 * effect on the result.
		 */
		private String determineOutputSummary() {
			if (!StringUtils.isEmpty(skippedOutputSummary)) {
				return skippedOutputSummary;
			} else if (!StringUtils.isEmpty(inProgressOutputSummary)) {
				return inProgressOutputSummary;
			} else if (!StringUtils.isEmpty(originalOutputSummary)) {
				return originalOutputTitle + "\n" + originalOutputSummary;
			} else {
				return outputSummary + "\n" + commentLimitExceededWarning;
			}
		}

		private record OutputSummary(String headline, String details) {
		}

		/**
		 * As with the summary, a non-empty copied text overrides anything set through
		 * withOutputText.
		 */
		private String buildOutputText() {
			if (!StringUtils.isEmpty(originalOutputText))
				return originalOutputText;

			return outputText;
		}

		public Builder withId(long id) {
			this.id = id;
			return this;
		}

		/**
		 * Clearing conclusion and completedAt keeps the constructor's rule for non-completed
		 * statuses. A fresh start time is stamped by build() only if startedAt is still null.
		 */
		public Builder setInProgress() {
			this.conclusion = null;
			this.completedAt = null;
			this.status = Status.IN_PROGRESS;
			return this;
		}

		@TestOnly
		public Builder setStartedAt(LocalDateTime startedAt) {
			// build() leaves a non-null startedAt untouched, so this value survives into the
			// record.
			this.startedAt = startedAt.format(ISO_8601_FORMAT);
			return this;
		}

		/**
		 * Also switches status to COMPLETED; build() stamps completedAt if none was carried over.
		 */
		public Builder withConclusion(Conclusion conclusion) {
			this.conclusion = conclusion;
			this.status = Status.COMPLETED;
			return this;
		}

		/**
		 * Clearing the in-progress and skipped summaries makes this summary the one used, unless a
		 * copied original summary exists.
		 */
		public Builder withOutputSummary(String outputSummary) {
			this.outputSummary = outputSummary;
			this.inProgressOutputSummary = "";
			this.skippedOutputSummary = "";
			return this;
		}

		public Builder withMarkdownBadge(String markdownBadge) {
			this.markdownBadge = markdownBadge;
			return this;
		}


		public Builder withOutputText(String outputText) {
			this.outputText = outputText;
			return this;
		}

		/**
		 * Clears the skipped summary so this one wins, since skipped would otherwise take
		 * priority.
		 */
		public Builder withInProgressOutputSummary(String inProgressOutputSummary) {
			this.inProgressOutputSummary = inProgressOutputSummary;
			this.skippedOutputSummary = "";
			return this;
		}

		/**
		 * Highest-priority summary; only withOutputSummary or withInProgressOutputSummary clear it
		 * again.
		 */
		public Builder withSkippedOutputSummary(String skippedOutputSummary) {
			this.skippedOutputSummary = skippedOutputSummary;
			return this;
		}

		/**
		 * A null argument is ignored and keeps the previous array. A non-null array replaces the
		 * previous one entirely and is stored as passed.
		 */
		public Builder withAnnotations(CheckRunAnnotation... annotations) {
			if (annotations != null)
				this.annotations = annotations;
			return this;
		}

		/**
		 * Used only in the last fallback of determineOutputSummary, appended after a newline to
		 * the fresh summary.
		 */
		public Builder withCommentLimitWarning(String findingLimitExceededWarning) {
			this.commentLimitExceededWarning = findingLimitExceededWarning;
			return this;
		}

		/**
		 * Produces "<context> | <readable type name>"; getMelnevoCheckRunNames relies on this same
		 * format.
		 */
		private static String createMelnevoCheckRunName(String contextIdentifier, ECheckRunType checkRunType) {
			return contextIdentifier + " | " + checkRunType.getReadableName();
		}

		/**
		 * Produces the names of every check run type for one context, using the same format as
		 * createMelnevoCheckRunName, so that runs created by this builder can be recognised by
		 * name.
		 */
		public static Set<String> getMelnevoCheckRunNames(String contextIdentifier) {
			// Collecting into a Set merges any two types whose readable names are equal.
			return Arrays.stream(ECheckRunType.values())
					.map(type -> createMelnevoCheckRunName(contextIdentifier, type))
					.collect(Collectors.toSet());
		}
	}
}
