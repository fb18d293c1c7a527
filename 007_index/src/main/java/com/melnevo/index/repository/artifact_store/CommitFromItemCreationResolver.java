/*
 * Uses an artifact store item's creation timestamp as its revision and turns such revisions back
 * into commits on a branch. resolveRevisionAndCommit and resolveRevision write the timestamp with
 * Long.toString, and resolveCommit reads it back with Long.parseLong, so the two directions match.
 * No state is kept, so close does nothing.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;

/**
 * Creates a {@link CommitDescriptor} from the item's creation timestamp.
 */
@NullMarked
public class CommitFromItemCreationResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(
			ArtifactStoreItemData item, @Nullable String branchName) {
		// Without a branch no commit can be built, so a preview call gets empty.
		if (branchName == null) {
			return Optional.empty();
		}

		long timestamp = item.getCreationTimestamp();
		return Optional.of(Pair.createPair(Long.toString(timestamp), new CommitDescriptor(branchName, timestamp)));
	}

	@Override
	public Optional<CommitDescriptor> resolveCommit(String revision, @Nullable String branchName) {
		// Unlike resolveRevisionAndCommit, a null branch here throws instead of returning empty.
		Preconditions.checkNotNull(branchName, "Branch name must not be null.");

		try {
			// For example, revision "12345" on branch "main" gives a commit at timestamp 12345,
			// while "abc" is logged and yields empty.
			return Optional.of(new CommitDescriptor(branchName, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			LOGGER.error("Unable to interpret simple timestamp from value '{}'. Please check if timestamp interpretation is correctly configured.", revision);
			return Optional.empty();
		}
	}

	@Override
	public boolean mayRequireReschedule() {
		return false;
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
		return Optional.of(new ResolveRevisionResult(
				Long.toString(item.getCreationTimestamp()), ERevisionType.TIMESTAMP));
	}

	@Override
	public void close(){

	}
}
