/*
 * Holds the request options for commit types, commit attribute and branch exclusion, and gives
 * subclasses two in-place removal steps for their log entries. Both steps call removeIf on the
 * collection passed in, so callers must hand over a modifiable collection, and each step reads the
 * fields as they are at call time.
 */
package com.melnevo.service.commits;

import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.IRepositoryLogEntry;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Supports filtering repository log entries based on specified commit types and
 * commit attributes.
 */
public class RepositoryLogFilterBase {

	public static final String COMMIT_TYPES = "commit-types";

	private static final String COMMIT_ATTRIBUTE = "commit-attribute";

	private static final String EXCLUDE_OTHER_BRANCHES = "exclude-other-branches";

	@Parameter(description = "The commit types to show or hide. If omitted, commits for all types are returned.")
	@QueryParam(COMMIT_TYPES)
	protected Set<ECommitType> commitTypes;

	/**
	 * The default applies only to JAX-RS injection; the no-argument constructor leaves this null.
	 */
	@Parameter(description = "The commit attribute to filter by.")
	@QueryParam(COMMIT_ATTRIBUTE)
	@DefaultValue("IS_ANY_COMMIT")
	protected ECommitAttribute commitAttribute;

	@Parameter(description = "Option whether to filter out commits, that belong to other branches.")
	@QueryParam(EXCLUDE_OTHER_BRANCHES)
	protected boolean excludeOtherBranches;

	/** Branch name having its commits shown when filtering. */
	@Hidden
	protected String filteringBranchName;

	public RepositoryLogFilterBase(Set<ECommitType> commitTypes, ECommitAttribute commitAttribute,
			boolean excludeOtherBranches, String filteringBranchName) {
		this.commitTypes = commitTypes;
		this.commitAttribute = commitAttribute;
		this.excludeOtherBranches = excludeOtherBranches;
		this.filteringBranchName = filteringBranchName;
	}

	public RepositoryLogFilterBase() {
	}

	/**
	 * Removes all entries from the log that have not at least one entry commit type
	 * that belongs to the set of {@link #commitTypes}
	 */
	protected <T extends IRepositoryLogEntry> void removeCommitsFromUnmatchedTypes(Collection<T> relevantEntries) {
		// Null entries are kept. An entry survives when at least one of its commit types is also
		// in commitTypes: with commitTypes {A} and entry types {A, B} it stays. Callers fill
		// commitTypes first.
		relevantEntries.removeIf(logEntry -> logEntry != null
				&& CollectionUtils.intersectionSet(commitTypes, logEntry.getCommitTypes()).isEmpty());
	}

	protected <T extends IRepositoryLogEntry> void excludeCommitsOfOtherBranches(Collection<T> logEntries) {
		if (!excludeOtherBranches) {
			return;
		}

		// With a null filteringBranchName, equals never matches, so every entry is removed.
		logEntries.removeIf(logEntry -> !logEntry.getCommit().getBranchName().equals(filteringBranchName));
	}

}
