/*
 * Wraps a Task together with resolved User objects for its author, assignee and last updater, plus
 * counts of its open, resolved and blacklisted findings, for output through Jackson. The main
 * constructor copies the task, looks each username up in a UserAliasLookup and derives the counts
 * from two finding lists, and resolve applies it to a whole list using finding maps keyed by task
 * id. The JSON creator rebuilds an instance from the serialized property names, and the copy
 * constructor duplicates an existing one. The open count is the value ETaskSortProperty.SUMMARY
 * compares after casting each Task to this type, so that sort needs instances of this class.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.task.CodeSnippet;
import com.melnevo.index.task.ETaskResolution;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.FindingIdWithBranch;
import com.melnevo.index.task.Task;
import com.melnevo.index.user.UserAliasLookup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/** {@link Task} augmented with username resolution from a {@link UserAliasLookup}. */
@NoIndexValueClass(rationale = "Only used for enhancing the Task in the REST layer")
public class ResolvedTask extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * The field annotations and the JSON creator parameters share these names, so changing a name
	 * here changes both the written and the read property name together.
	 */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";
	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";
	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";
	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";
	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	/** Resolved author username. */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;

	/** Resolved assignee username. */
	@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY)
	private final @Nullable User resolvedAssignee;

	/** Resolved updatedBy username. */
	@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY)
	private final @Nullable User resolvedUpdatedBy;

	/** The number of open, non blacklisted findings associated with this task. */
	@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY)
	private final long openFindingsCount;

	/** The number of resolved, non blacklisted findings associated with this task. */
	@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY)
	private final long resolvedFindingsCount;

	/** The number of blacklisted findings associated with this task. */
	@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final long blacklistedFindingsCount;

	/** Constructor. */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup, List<TrackedFinding> nonBlacklistedFindings,
			List<TrackedFinding> blacklistedFindings) {
		// The base copy must run first because the lookups below read the author, assignee and
		// updatedBy values through the inherited getters.
		super(task);
		// A name the lookup cannot resolve yields an empty Optional, stored as null, so a resolved
		// user may be null while the raw username is set.
		resolvedAuthor = userAliasLookup.resolveUser(getAuthor()).orElse(null);
		resolvedAssignee = userAliasLookup.resolveUser(getAssignee()).orElse(null);
		resolvedUpdatedBy = userAliasLookup.resolveUser(getUpdatedBy()).orElse(null);
		// Blacklisted findings are counted in full, whether alive or not.
		blacklistedFindingsCount = blacklistedFindings.size();
		// A non-blacklisted finding that is not alive counts as resolved, and the open count is
		// the remainder, so it must be computed after this one. Example: 5 non-blacklisted
		// findings with 2 not alive give resolved 2 and open 3.
		resolvedFindingsCount = nonBlacklistedFindings.stream()
				.filter(finding -> !finding.isAlive())
				.count();
		openFindingsCount = nonBlacklistedFindings.size() - resolvedFindingsCount;
	}

	/** Constructor used for Jackson deserialization. */
	@JsonCreator
	public ResolvedTask(@JsonProperty("id") int id, @JsonProperty("subject") String subject,
			@JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("assignee") String assignee,
			@JsonProperty("created") Long created, @JsonProperty("updated") Long updated,
			@JsonProperty("status") ETaskStatus status, @JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount,
			@JsonProperty("lastStatusUpdate") Long lastStatusUpdate,
			@JsonProperty("codeSnippets") Collection<CodeSnippet> codeSnippets) {
		// A missing findings array becomes an empty list before it reaches the Task constructor,
		// while tags and code snippets are passed on as received.
		super(id, subject, author, description, assignee, created, updated, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags, lastStatusUpdate, codeSnippets);
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;
		// The counts are taken as serialized and are not recomputed from the findings.
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	/** Copy constructor: copies the task with its resolved users and finding counts. */
	protected ResolvedTask(ResolvedTask other) {
		super(other);
		// Fields are assigned by reference, so the copy shares the same User objects as the
		// source.
		resolvedAuthor = other.resolvedAuthor;
		resolvedAssignee = other.resolvedAssignee;
		resolvedUpdatedBy = other.resolvedUpdatedBy;
		openFindingsCount = other.openFindingsCount;
		resolvedFindingsCount = other.resolvedFindingsCount;
		blacklistedFindingsCount = other.blacklistedFindingsCount;
	}

	/** Get the number of open, non blacklisted findings associated with this task. */
	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	/** Transforms list of tasks into list of resolved tasks. */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Integer, List<TrackedFinding>> taskIdToBlacklistedFindings,
			Map<Integer, List<TrackedFinding>> taskIdToNonBlacklistedFindings) {
		// A task id absent from either map gets an empty list, so the matching count comes out as
		// zero.
		return CollectionUtils.map(tasks, task -> {
			List<TrackedFinding> nonBlacklistedFindings = taskIdToNonBlacklistedFindings.getOrDefault(task.getId(),
					CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskIdToBlacklistedFindings.getOrDefault(task.getId(),
					CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
		});
	}

	/** Custom Java serialization routine. */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Java serialization of this class goes to SerializationUtils' unsupported-object helpers
		// instead of writing fields, and JSON input goes through the annotated constructor.
		SerializationUtils.unsupportedWriteObject(stream);
	}

	/** Custom Java deserialization routine. */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(stream);
	}

}
