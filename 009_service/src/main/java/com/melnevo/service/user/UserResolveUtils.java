/*
 * Wraps repository log entries with the user resolved as their author. The list method pairs each
 * entry with its commit descriptor and runs the single-entry method on each pair, which asks a
 * UserAliasLookup for the author.
 */
package com.melnevo.service.user;

import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utilities for resolving users. */
public class UserResolveUtils {

	/** Resolve authors of repository log entries. */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(List<? extends RepositoryLogEntry> entries, List<ParentedCommitDescriptor> commits, UserAliasLookup userAliasLookup) {
		List<UserResolvedRepositoryLogEntry> resolvedRepositoryLogs = new ArrayList<>();

		// Entries and commits are visited together, so the two lists must line up by position. A
		// pair where either side is null is skipped, which means the result can be shorter than
		// the inputs while keeping their order.
		CollectionUtils.forEach(entries, commits, (entry, commitDescriptor) -> {
			if (entry != null && commitDescriptor != null) {
				resolvedRepositoryLogs.add(resolveRepositoryLogEntry(entry, commitDescriptor, userAliasLookup));
			}
		});

		return resolvedRepositoryLogs;
	}

	/** Resolves the author of a single repository log entry. */
	@NonNull
	public static UserResolvedRepositoryLogEntry resolveRepositoryLogEntry(RepositoryLogEntry entry, ParentedCommitDescriptor commitDescriptor, UserAliasLookup userAliasLookup) {
		// An author the lookup cannot resolve becomes a null resolvedAuthor, so the entry is still
		// returned rather than dropped.
		return new UserResolvedRepositoryLogEntry(entry, commitDescriptor, userAliasLookup.resolveAuthorOf(entry).orElse(null));
	}

}
