package com.melnevo.index.utils;

import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.IExternalUploadIndex;
import com.melnevo.index.external.update.EExternalUploadType;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helper for external uploads.
 */
public final class ExternalUploadUtils {
	/** The offset (in ms) to shift imported findings to code commits. */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Returns the adjusted {@link CommitDescriptor} for the external upload,
	 * preventing imports of HEAD commits from becoming the new HEAD and
	 * resolving any other issues with conflicting commit descriptors.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			ExternalAnalysisUploadIndex uploadIndex, boolean useCodeCommitOffset) throws StorageException {
		return getAdjustedCommit(uploadCommit, uploadIndex.getCommits(), useCodeCommitOffset);
	}

	/**
	 * Returns the adjusted {@link CommitDescriptor} for the external upload,
	 * preventing imports of HEAD commits from becoming the new HEAD and
	 * resolving any other issues with conflicting commit descriptors.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			IExternalUploadIndex<?> uploadIndex, boolean useCodeCommitOffset) throws StorageException {
		return getAdjustedCommit(uploadCommit, uploadIndex.getCommits(), useCodeCommitOffset);
	}

	/**
	 * Returns the adjusted {@link CommitDescriptor} for the external upload,
	 * preventing imports of HEAD commits from becoming the new HEAD and
	 * resolving any other issues with conflicting commit descriptors.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			Set<CommitDescriptor> allExistingCommits, boolean useCodeCommitOffset) {
		// The upload's own timestamp is kept unless it is a HEAD commit, which is pinned to the
		// current time instead.
		long adjustedTimestamp = uploadCommit.getTimestamp();
		if (uploadCommit.isHeadCommit()) {
			adjustedTimestamp = DateTimeUtils.millisNow();
		}

		if (useCodeCommitOffset) {
			// Code-commit uploads are shifted by the offset, e.g. a HEAD upload at 1000 ms becomes
			// 1020 ms.
			adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		}

		CommitDescriptor adjustedCommit = uploadCommit.cloneWithTimestamp(adjustedTimestamp);

		// Bumps the timestamp until it matches no existing commit, so the result is always absent
		// from allExistingCommits; a dense run of taken timestamps means one step per collision.
		while (allExistingCommits.contains(adjustedCommit)) {
			adjustedCommit = adjustedCommit.cloneWithIncrementedTimestamp();
		}

		return adjustedCommit;
	}

	/**
	 * Check whether the uploaded commit/revision has to be moved forward by {@link #UPLOAD_TO_CODE_COMMIT_OFFSET}.
	 */
	public static boolean isCodeCommit(String repositoryIdentifier) {
		// Every repository identifier not listed as a non-code connector counts as a code commit,
		// including unknown ones.
		return !EExternalUploadType.NON_CODE_CONNECTOR_IDS.contains(repositoryIdentifier);
	}

	/**
	 * Static helper only; instantiation always throws.
	 */
	private ExternalUploadUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
