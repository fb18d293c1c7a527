package com.melnevo.index.utils;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Utility methods to handle external uploads. */
public class ExternalUploadUtils {

	/**
	 * Default time offset to be added to the timestamp of an ingested external upload, to start it twenty
	 * milliseconds after the corresponding code commit.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Transforms the given commit of an external upload to a descriptor that fulfills all prerequisites for
	 * ingestion.
	 * <ul>
	 *     <li>Adjusts the timestamp if it is a head commit by using the upload time</li>
	 *     <li>Adjusts the timestamp by the {@link #UPLOAD_TO_CODE_COMMIT_OFFSET}</li>
	 *     <li>Adjusts the timestamp such that there is no commit with same timestamp.</li>
	 * </ul>
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			CommitLayeringBranchingLayer uploadBranchingLayer, boolean useCodeCommitOffset) throws StorageException {
		long adjustedTimestamp = uploadCommit.getTimestamp();

		// Override the timestamp of a head commit as it will change with upload time
		if (uploadCommit.isHeadCommit()) {
			// Head commits have no fixed timestamp, so the current upload time is used instead.
			adjustedTimestamp = DateTimeUtils.millisNow();
		}

		if (useCodeCommitOffset) {
			// Place the upload after the corresponding code commit.
			adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		}

		// Copied into a HashSet so each probe in the loop below is constant time.
		Set<Long> commitTimestamps = new HashSet<>(
				uploadBranchingLayer.getAllTimestampsForBranch(uploadCommit.getBranchName()));

		// Move to the next free timestamp on the branch.
		while (commitTimestamps.contains(adjustedTimestamp)) {
			// Example: with 1000 and 1001 already taken on the branch, a target of 1000 ends at
			// 1002.
			adjustedTimestamp += 1;
		}
		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/** Returns whether the repository identifier is a code commit */
	public static boolean isCodeCommit(String repositoryIdentifier) {
		// Exact, case-sensitive matches; any other identifier counts as a code commit.
		return !repositoryIdentifier.equals("external analysis") &&
				!repositoryIdentifier.equals("architecture upload") &&
				!repositoryIdentifier.equals("Finding flagging uploads") &&
				!repositoryIdentifier.equals("Review commits");
	}

}
