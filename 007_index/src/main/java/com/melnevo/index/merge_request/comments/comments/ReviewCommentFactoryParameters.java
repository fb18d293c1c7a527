package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains all parameters needed to create specialized review comments, which have different subclasses.
 *
 * @param trackedFindingsIndex
 * 		The tracked findings index of the project.
 */
public record ReviewCommentFactoryParameters(CommitDescriptor commentedCommit,
											 TrackedFindingsByIdIndex trackedFindingsByIdIndex,
											 TrackedFindingsIndex trackedFindingsIndex,
											 MethodInfoIndex methodInfoIndex,
											 TokenElementLineInfoIndex tokenElementLineInfoIndex,
											 RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
											 MelnevoCommitLinkProvider linkProvider) {

}
