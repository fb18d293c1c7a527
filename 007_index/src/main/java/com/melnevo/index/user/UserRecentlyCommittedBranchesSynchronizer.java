/*
 * Turns each commit in the repository log delta into a recent-branch interaction for that commit's
 * author. The commit's log entry is read from the read-only log index, and the author and the
 * entry's timestamp are written to the branches index.
 */
package com.melnevo.index.user;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The {@link UserRecentlyCommittedBranchesSynchronizer} takes the previously associated commits and updates the
 * {@link UserRecentlyInteractedBranchesIndex} for the author of each commit.
 */
public class UserRecentlyCommittedBranchesSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex;

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	@Override
	public void execute() throws Exception {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta);
		if (commits.isEmpty()) {
			return;
		}

		for (CommitDescriptor commit : commits) {
			RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
			// A commit without a log entry is skipped rather than failing the whole step.
			if (entry == null) {
				continue;
			}

			String author = entry.getAuthor();
			if ("Melnevo import".equals(author)) {
				continue;
			}

			// The raw author string is the key, so it may be a full name or an alias. Using the
			// commit timestamp means an older commit never displaces a newer interaction with the
			// same branch.
			userRecentlyInteractedBranchesIndex.registerInteractedBranch(author, commit.getBranchName(),
					entry.getTimestamp());
		}
	}

}
