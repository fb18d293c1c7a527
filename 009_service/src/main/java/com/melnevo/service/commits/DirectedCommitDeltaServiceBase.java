package com.melnevo.service.commits;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class DirectedCommitDeltaServiceBase extends ApiBase {

	/**
	 * Get the merge base info for the given parameters.
	 * @param sourceCommit Source commit of the merge request
	 * @param targetCommit Target commit of the merge request
	 * @param cacheKey Optional key to look up a cached merge base info
	 * @return MergeBaseInfo for the given parameters
	 * @throws StorageException if a storage error occurs while accessing indices
	 * @throws BadRequestException if the given parameters are invalid
	 */
	protected MergeBaseInfo getMergeBaseInfo(CommitDescriptor sourceCommit, CommitDescriptor targetCommit, String cacheKey) throws StorageException, BadRequestException {
		// Without a cache key, or on a cache miss, the merge base is computed from the commit
		// index; the computed result is not written back to the cache here.
		if (cacheKey != null) {
			Optional<MergeBaseInfo> mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null).getValue(cacheKey);
			if (mergeBaseInfo.isPresent()) {
				return mergeBaseInfo.get();
			}
		}

		return computeNewMergeBaseInfo(sourceCommit, targetCommit);
	}

	/** Computes the merge base info of the given commits from the commit index. */
	private MergeBaseInfo computeNewMergeBaseInfo(CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws StorageException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);

		try {
			// An empty result means no common ancestor was found in the analyzed history, and is
			// reported to the client as a bad request.
			return MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitIndex).orElseThrow(
					() -> new BadRequestException("Could not find a common ancestor commit for " + sourceCommit + " and " +
						targetCommit + ". Maybe the analyzed history is too short?"));
		} catch (CommitResolutionException e) {
			// If a head commit fails to resolve, the branch has no commits at all, which gets a
			// clearer message.
			if (e.commit.isHeadCommit()) {
				throw new BadRequestException("Could not find any commits on branch " + e.commit.getBranchName() + "!", e);
			} else {
				throw new BadRequestException(e.getMessage(), e);
			}
		}
	}
}
