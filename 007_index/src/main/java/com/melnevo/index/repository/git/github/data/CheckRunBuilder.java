package com.melnevo.index.repository.git.github.data;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Used to build {@link CheckRun} DTOs.
 */
public class CheckRunBuilder {
	/**
	 * The head commit.
	 */
	private final String headSha;

	/**
	 * The name of this check run.
	 */
	private final MelnevoCheckRunName checkRunName;

	/**
	 * The current status of this check run. Setting {@link #withConclusion(CheckRun.Conclusion)} sets this to
	 * {@link CheckRun.Status#COMPLETED}.
	 */
	private CheckRun.Status status;

	/**
	 * The details URL.
	 */
	private @Nullable URI detailsUrl;

	/**
	 * ID of an existing check run. If this is non-{@code null}, it has to reference an existing check run on GitHub.
	 */
	private @Nullable Long id;

	/**
	 * The identifier to separate check runs of different projects in a multi project repository.
	 */
	private @Nullable String contextIdentifier;

	/**
	 * The final conclusion of this check run. This is initially {@code null} until the check run is completed (see
	 * {@link #status}).
	 */
	private CheckRun.@Nullable Conclusion conclusion;

	/**
	 * The title of the {@link CheckRun.Output}.
	 */
	private @Nullable String outputTitle;

	/**
	 * The output summary.
	 */
	private @Nullable String outputSummary;

	/**
	 * The output text.
	 */
	private @Nullable String outputText;

	/**
	 * The timestamp for when the check was started. This is set automatically if the {@link #status} is
	 * {@link CheckRun.Status#IN_PROGRESS}.
	 */
	private @Nullable LocalDateTime startedAt;

	/**
	 * The timestamp for when the check was completed. This is only set once {@link #status} is
	 * {@link CheckRun.Status#COMPLETED}.
	 */
	private @Nullable LocalDateTime completedAt;

	/**
	 * A Markdown badge as returned by the Melnevo server.
	 */
	private @Nullable String markdownBadge;

	/**
	 * A warning that indicates that not all comments could be attached.
	 */
	private @Nullable String commentLimitExceededWarning;

	/**
	 * Stays empty unless set; an empty list on a completed run is replaced by a placeholder
	 * annotation in build().
	 */
	private List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();

	/**
	 * Builder for a new check run. Note that some invariants are only checked in {@link #build()}.
	 */
	public CheckRunBuilder(String headSha, ECheckRunType type) {
		this.headSha = headSha;
		// The output title defaults to the type's default summary, so a new run always has output
		// unless the title is cleared.
		this.checkRunName = MelnevoCheckRunName.fromType(type);
		this.outputTitle = type.getDefaultSummary();
	}

	public CheckRunBuilder(String headSha, ECheckRunType type, String checkRunNameSuffix) {
		this.headSha = headSha;
		this.checkRunName = MelnevoCheckRunName.fromType(type).setNameSuffix(checkRunNameSuffix);
		this.outputTitle = type.getDefaultSummary();
	}

	/**
	 * Builder for constructing from an existing check run.
	 */
	public CheckRunBuilder(CheckRun checkRun) {
		this.headSha = checkRun.headSha();
		// The name read back is kept verbatim, so a context identifier given later does not change
		// it.
		this.checkRunName = MelnevoCheckRunName.fromName(checkRun.name());

		withId(checkRun.id());
		withDetailsUrl(URI.create(checkRun.detailsUrl()));
		// withConclusion forces COMPLETED, so the status is set afterwards to restore the status
		// actually read.
		withConclusion(checkRun.conclusion());
		withStatus(checkRun.status());

		CheckRun.Output output = checkRun.output();
		// Without output the title stays null, so build() then rejects any summary, text or badge
		// set later.
		if (output != null) {
			withOutputTitle(output.title());
			withOutputText(output.text());
			// Passing a null array is ignored and the empty default list is kept.
			withAnnotations(output.annotations());
		}

		String startedAt = checkRun.startedAt();
		if (startedAt != null) {
			// Parsing fails with DateTimeParseException if GitHub sends a timestamp with
			// fractional seconds or an offset.
			this.startedAt = LocalDateTime.parse(startedAt, CheckRun.ISO_8601_FORMAT);
		}
		String completedAt = checkRun.completedAt();
		if (completedAt != null) {
			this.completedAt = LocalDateTime.parse(completedAt, CheckRun.ISO_8601_FORMAT);
		}
	}

	/**
	 * Builder for a new check run with a constant name. Should only be used for unit testing.
	 */
	@TestOnly
	public CheckRunBuilder(String headSha, String checkRunName, @Nullable String outputTitle) {
		this.headSha = headSha;
		// A constant name ignores the context identifier in build().
		this.checkRunName = new MelnevoCheckRunName(checkRunName, null);
		this.outputTitle = outputTitle;
	}

	/**
	 * @see #detailsUrl
	 */
	public CheckRunBuilder withDetailsUrl(URI detailsUrl) {
		this.detailsUrl = detailsUrl;
		return this;
	}

	private CheckRunBuilder withStatus(CheckRun.Status status) {
		this.status = status;
		return this;
	}

	/**
	 * @see #id
	 */
	public CheckRunBuilder withId(@Nullable Long id) {
		this.id = id;
		return this;
	}

	/**
	 * @see #contextIdentifier
	 */
	public CheckRunBuilder withContextIdentifier(@Nullable String contextIdentifier) {
		this.contextIdentifier = contextIdentifier;
		return this;
	}

	/**
	 * @see #conclusion
	 */
	public CheckRunBuilder withConclusion(CheckRun.@Nullable Conclusion conclusion) {
		this.conclusion = conclusion;
		// Any conclusion, even null, marks the run completed; build() then rejects a null
		// conclusion.
		status = CheckRun.Status.COMPLETED;
		return this;
	}

	/**
	 * @see #outputTitle
	 */
	public CheckRunBuilder withOutputTitle(@Nullable String outputTitle) {
		this.outputTitle = outputTitle;
		return this;
	}

	/**
	 * @see #outputSummary
	 */
	public CheckRunBuilder withOutputSummary(@Nullable String outputSummary) {
		this.outputSummary = outputSummary;
		return this;
	}

	/**
	 * @see #outputText
	 */
	public CheckRunBuilder withOutputText(@Nullable String outputText) {
		this.outputText = outputText;
		return this;
	}

	/**
	 * @see #startedAt
	 */
	@TestOnly
	public CheckRunBuilder withStartedAt(@Nullable LocalDateTime startedAt) {
		this.startedAt = startedAt;
		return this;
	}

	/**
	 * @see #markdownBadge
	 */
	public CheckRunBuilder withMarkdownBadge(@Nullable String markdownBadge) {
		this.markdownBadge = markdownBadge;
		return this;
	}

	/**
	 * @see #commentLimitExceededWarning
	 */
	public CheckRunBuilder withCommentLimitExceededWarning(@Nullable String commentLimitExceededWarning) {
		this.commentLimitExceededWarning = commentLimitExceededWarning;
		return this;
	}

	/**
	 * @see #annotations
	 */
	public CheckRunBuilder withAnnotations(CheckRun.CheckRunAnnotation... annotations) {
		if (annotations != null) {
			// List.of copies the array into an immutable list and throws on null elements.
			withAnnotations(List.of(annotations));
		}
		return this;
	}

	/**
	 * @see #annotations
	 */
	private CheckRunBuilder withAnnotations(List<CheckRun.CheckRunAnnotation> annotations) {
		this.annotations = annotations;
		return this;
	}

	/**
	 * Builds the {@link CheckRun} DTO from the information set so far.
	 */
	public CheckRun build() {
		// Timestamps are filled first because the placeholder annotation reads completedAt and the
		// consistency check requires it for completed runs.
		initializeTimestamps();
		attachPlaceholderAnnotationIfNecessary();
		checkConsistency();
		return new CheckRun(id, checkRunName.create(contextIdentifier), headSha, getDetailsUrlString(), status,
				conclusion, getStartedAt(), getCompletedAt(), getOutput(), null);
	}

	/**
	 * If the check run is completed and no annotations are set, attaches an informational placeholder annotation.
	 */
	private void attachPlaceholderAnnotationIfNecessary() {
		// Running runs keep no placeholder, so GitHub shows only real annotations or none.
		if (status != CheckRun.Status.COMPLETED) {
			return;
		}
		if (!annotations.isEmpty()) {
			return;
		}
		withAnnotations(new CheckRun.CheckRunAnnotation("Melnevo Check Run", 1, 1,
				CheckRun.CheckRunAnnotation.Level.NOTICE,
				"This check run was completed at " + DateTimeUtils
						.getUiFormattedDateString(Objects.requireNonNull(completedAt).atZone(ZoneOffset.UTC).toInstant()
								.toEpochMilli()) + "."));
	}

	/**
	 * Checks if the values set so far are consistent, otherwise throws an {@link IllegalArgumentException}.
	 */
	private void checkConsistency() {
		// A builder that never received a status, conclusion or setInProgress() call fails here.
		Preconditions.checkArgument(status != null, "'status' cannot be null.");
		if (status == CheckRun.Status.COMPLETED) {
			Preconditions.checkArgument(conclusion != null, "'conclusion' must be set if status is completed.");
			Preconditions.checkArgument(completedAt != null, "'completedAt' must be set if status is completed.");
		} else {
			Preconditions
					.checkArgument(conclusion == null, "'conclusion' should not be set if status is not completed.");
			Preconditions.checkArgument(completedAt == null,
					"'completedAt' should not be set if status is not completed.");
		}
	}

	private CheckRun.@Nullable Output getOutput() {
		// Output is omitted entirely when there is no title; other output parts without a title
		// are rejected rather than dropped.
		if (outputTitle == null) {
			Preconditions.checkArgument(outputText == null, "Output text must not be set if output title is not set.");
			Preconditions
					.checkArgument(outputSummary == null, "Output summary must not be set if output title is not set.");
			Preconditions
					.checkArgument(markdownBadge == null, "Markdown badge must not be set if output title is not set.");
			return null;
		}
		return new CheckRun.Output(outputTitle, getOutputSummary(), getOutputText(),
				annotations.toArray(new CheckRun.CheckRunAnnotation[0]));
	}

	private String getOutputSummary() {
		// Joins summary and warning with a blank line; trim removes the separator when either part
		// is empty, e.g. only "A" gives "A".
		return (StringUtils.emptyIfNull(outputSummary) + "\n\n" + StringUtils.emptyIfNull(commentLimitExceededWarning))
				.trim();
	}

	private String getOutputText() {
		// The badge comes before the text, separated by a blank line; both null gives an empty
		// string.
		return (StringUtils.emptyIfNull(markdownBadge) + "\n\n" + StringUtils.emptyIfNull(outputText)).trim();
	}

	private @Nullable String getStartedAt() {
		return formatAsIsoString(startedAt);
	}

	private @Nullable String getCompletedAt() {
		return formatAsIsoString(completedAt);
	}

	/**
	 * Sets the {@link #startedAt} or {@link #completedAt} timestamp if it is appropriate and has not been set manually.
	 */
	private void initializeTimestamps() {
		// Times are taken in UTC so that formatting with the literal 'Z' stays correct.
		if (status == CheckRun.Status.IN_PROGRESS && startedAt == null) {
			startedAt = LocalDateTime.now(ZoneOffset.UTC);
		}
		if (status == CheckRun.Status.COMPLETED && completedAt == null) {
			completedAt = LocalDateTime.now(ZoneOffset.UTC);
		}
	}

	/**
	 * Resets all details that only make sense upon completion to ensure valid calling sequences.
	 */
	public CheckRunBuilder setInProgress() {
		// Clears completion data so that a builder made from a completed run passes the
		// consistency check once reopened.
		conclusion = null;
		completedAt = null;
		status = CheckRun.Status.IN_PROGRESS;
		return this;
	}

	@Contract("null->null")
	private static @Nullable String formatAsIsoString(@Nullable LocalDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		return CheckRun.ISO_8601_FORMAT.format(dateTime);
	}

	private @Nullable String getDetailsUrlString() {
		if (detailsUrl == null) {
			return null;
		}
		return detailsUrl.toString();
	}

	/**
	 * Returns the check run names of all {@link ECheckRunType} values for the given context identifier.
	 */
	public static Set<String> getMelnevoCheckRunNamesAndPrefixes(String contextIdentifier) {
		// Names for every type under one context, without suffixes, e.g. for matching existing
		// runs.
		return Arrays.stream(ECheckRunType.values())
				.map(type -> createCheckRunName(contextIdentifier, type))
				.collect(Collectors.toSet());
	}

	@VisibleForTesting
	public static String createCheckRunName(String contextIdentifier, ECheckRunType checkRunType) {
		return MelnevoCheckRunName.fromType(checkRunType).create(contextIdentifier);
	}

	/**
	 * Contains the information of the name of the check run.
	 */
	private static final class MelnevoCheckRunName {
		/**
		 * Constant name of the check run. Invariant: Exactly one of {@link #name} and {@link #type} must be provided.
		 */
		private final @Nullable String name;

		/**
		 * The type of the check run. Invariant: Exactly one of {@link #name} and {@link #type} must be provided.
		 */
		private final @Nullable ECheckRunType type;

		/**
		 * An optional suffix for check runs with {@link #type}.
		 */
		private @Nullable String nameSuffix;

		private MelnevoCheckRunName(@Nullable String name, @Nullable ECheckRunType type) {
			// Exactly one source of the name must be given; both or neither fails the assertion.
			CCSMAssert.isTrue(name == null ^ type == null, "Exactly one of name and type must be set.");
			this.name = name;
			this.type = type;
			this.nameSuffix = null;
		}

		public static MelnevoCheckRunName fromName(@NonNull String name) {
			return new MelnevoCheckRunName(name, null);
		}

		public static MelnevoCheckRunName fromType(@NonNull ECheckRunType type) {
			return new MelnevoCheckRunName(null, type);
		}

		/**
		 * Sets an {@link #nameSuffix} String. Can only be used if this name is constructed from a {@link #type}.
		 */
		public MelnevoCheckRunName setNameSuffix(@Nullable String nameSuffix) {
			// Constant names never get a suffix since create() returns them unchanged.
			CCSMAssert.isTrue(name == null && type != null, "'nameSuffix' must only be set when a type is set.");
			this.nameSuffix = nameSuffix;
			return this;
		}

		/**
		 * Returns the final readable check run's name.
		 */
		public String create(String contextIdentifier) {
			if (name != null) {
				return name;
			}
			// Example: context "proj", readable name "Findings", suffix "Title" give "proj |
			// Findings | Title"; a null or empty suffix leaves "proj | Findings".
			String suffix = StringUtils.isEmpty(nameSuffix) ? "" : " | " + nameSuffix;
			// A null context identifier yields the text "null" at the start of the name.
			return contextIdentifier + " | " + Objects.requireNonNull(type).getReadableName() + suffix;
		}
	}
}
