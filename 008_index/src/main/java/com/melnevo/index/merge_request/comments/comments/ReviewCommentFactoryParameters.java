package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Parameters needed by {@link IReviewCommentFactory#create}.
 */
public record ReviewCommentFactoryParameters(CommitDescriptor commentedCommit,
											 TrackedFindingsByIdIndex trackedFindingsByIdIndex,
											 TrackedFindingsIndex trackedFindingsIndex,
                                             MethodInfoIndex methodInfoIndex,
                                             RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
											 MelnevoCommitLinkProvider linkProvider) {
}
