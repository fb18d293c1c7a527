package com.melnevo.index.merge_request;

import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Lets a merge request voting trigger skip before it computes anything for the merge request: when the branch of
 * the scheduling commit is the source branch of no merge request known to Melnevo, there is nothing to vote on.
 */
public class SkipMergeRequestCalculationEarlyChecker {

	/**
	 * Throws {@link VotingException.Skipped#noMergeRequestExists(CommitDescriptor)} if the branch of the scheduling
	 * commit is the source branch of no merge request in the {@link MergeRequestIndex}. Melnevo may have renamed the
	 * branch (e.g. after it was deleted and created again in the repository), so its name is first mapped back to the
	 * original name per repository of the commit with the given function (repository identifier, renamed branch
	 * name to original branch name). Without a repository log entry for the commit, nothing is skipped.
	 */
	public static void skipCalculationEarlyIfPossible(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor schedulingCommit,
			BiFunctionWithException<String, String, String, StorageException> originalBranchNameResolver)
			throws StorageException, VotingException {
		RepositoryLogEntryAggregate logEntry = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntry(schedulingCommit);
		if (logEntry == null) {
			return;
		}
		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		for (RepositoryLogEntry entry : logEntry.getAllEntries()) {
			String originalBranchName = originalBranchNameResolver.apply(entry.getRepositoryIdentifier(),
					schedulingCommit.getBranchName());
			if (mergeRequestIndex.isKnownSourceBranch(originalBranchName)) {
				return;
			}
		}
		throw VotingException.Skipped.noMergeRequestExists(schedulingCommit);
	}

	private SkipMergeRequestCalculationEarlyChecker() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
