/*
 * Resolves revisions purely from an item's creation timestamp: the revision string is the
 * timestamp in decimal, and the commit pairs the branch with that timestamp. For example, an item
 * created at 1700 on branch "main" yields the revision "1700" and the commit (main, 1700), and
 * resolveCommit("1700", "main") maps it back.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Default commit resolver used if no resolution of the revision is desired. This resolver returns the date of
 * the creation as timestamp as revision.
 */
@NullMarked
public class CommitFromItemCreationResolver implements IArtifactStoreCommitResolver {

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item, @Nullable String branchName) {
		// Without a branch no CommitDescriptor can be formed, so the item yields no revision.
		if (branchName == null) {
			return Optional.empty();
		}
		long timestamp = item.getCreationTimestamp();
		return Optional.of(Pair.createPair(Long.toString(timestamp), new CommitDescriptor(branchName, timestamp)));
	}

	@Override
	public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName) {
		// A null branch fails fast with a NullPointerException instead of producing a descriptor
		// without a branch.
		Preconditions.checkNotNull(branchName, "Branch name must not be null.");
		try {
			return new CommitResolutionResult.ContentReady(new CommitDescriptor(branchName, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			// A non-numeric revision, such as one produced by another interpretation, can never
			// parse, so the result is Unresolvable rather than NotYetAvailable.
			return new CommitResolutionResult.Unresolvable(
					"Unable to interpret simple timestamp from value '%s'. Please check if timestamp interpretation is correctly configured."
							.formatted(revision));
		}
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
		// Always present and independent of the branch, unlike resolveRevisionAndCommit.
		return Optional.of(
				new ResolveRevisionResult(Long.toString(item.getCreationTimestamp()), ERevisionType.TIMESTAMP));
	}

	/**
	 * Don't do anything on close.
	 */
	@Override
	public void close() {
		/* Explicitly empty */
	}

}
