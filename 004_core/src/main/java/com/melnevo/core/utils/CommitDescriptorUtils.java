/*
 * Pairs a non-code commit with a code commit by looking for a commit on the same branch whose
 * timestamp is the non-code timestamp cut down to a whole second.
 */
package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Commit descriptor utils
 */
public class CommitDescriptorUtils {

	/**
	 * Finds the code commit which should correspond to the provided non-code commit, ignoring any possible metadata.
	 */
	public static Optional<ParentedCommitDescriptor> guessCorrespondingCodeCommit(CommitDescriptor nonCodeCommit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		long guessedCodeCommitTimestamp = floorToSecond(nonCodeCommit);
		CommitDescriptor potentialCodeCommitDescriptor =
				new CommitDescriptor(nonCodeCommit.getBranchName(), guessedCodeCommitTimestamp);
		// A null lookup result becomes an empty Optional rather than an error.
		return Optional.ofNullable(commitDescriptorIndex.getCommit(potentialCodeCommitDescriptor));
	}

	private static long floorToSecond(CommitDescriptor nonCodeCommit) {
		// Drops the millisecond remainder, so a timestamp of 12345 becomes 12000.
		return nonCodeCommit.getTimestamp() - nonCodeCommit.getTimestamp() % 1000;
	}

}
