package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Result of {@link IArtifactStoreCommitResolver#resolveCommit}.
 * <p>
 * Either carries a resolved {@link CommitDescriptor} or the reason why no commit could be resolved.
 */
@NullMarked
public sealed interface CommitResolutionResult {

	/**
	 * Defaults describe the failure variants; only the two resolved variants override them.
	 */
	default Optional<CommitDescriptor> resolvedCommit() {
		return Optional.empty();
	}

	default boolean hasCommit() {
		return false;
	}

	/**
	 * The commit descriptor was resolved and progress is guaranteed.
	 */
	record ContentReady(CommitDescriptor commit) implements CommitResolutionResult {
		@Override
		public Optional<CommitDescriptor> resolvedCommit() {
			return Optional.of(commit);
		}

		@Override
		public boolean hasCommit() {
			return true;
		}
	}
	/**
	 * The commit descriptor was resolved and progress might require waiting for new archives.
	 */
	record ContentPending(CommitDescriptor commit) implements CommitResolutionResult {
		@Override
		public Optional<CommitDescriptor> resolvedCommit() {
			return Optional.of(commit);
		}

		@Override
		public boolean hasCommit() {
			return true;
		}
	}
	/**
	 * The resolution of a commit fails for now but may succeed later.
	 */
	record NotYetAvailable(String reason) implements CommitResolutionResult {}

	/**
	 * The resolution of a commit fails conclusively.
	 */
	record Unresolvable(String reason) implements CommitResolutionResult {}
}
