/*
 * Adapts the generic merged-revisions filter to SVN by asking the repository connection for the
 * revisions merged into a merge commit, and by reducing each commit tree revision to a plain
 * revision string.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.MergedRevisionsFilter;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Filters {@link CommitTreeRevision}s whose revisions have been already incorporated into other branches via
 * merges. This suppresses in particular double-added revisions from branches to trunk.
 */
public class SvnMergedRevisionsFilter extends MergedRevisionsFilter {

	private final SVNRepositoryConnection repositoryConnection;

	SvnMergedRevisionsFilter(SVNRepositoryConnection repositoryConnection,
							 BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		super(branchRenamingCommitTreeFacade);
		this.repositoryConnection = repositoryConnection;
	}

	@Override
	protected Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode commitTreeNode)
			throws RepositoryException {
		// The lookup is delegated to the connection, so any repository error reaches the caller as
		// a RepositoryException.
		return repositoryConnection.getMergedRevisions(commitTreeNode);
	}

	@Override
	protected String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision) {
		// Only the first part of the parsed composite revision is kept, rendered as a string.
		return SvnChangeEntry.parseCompositeRevision(commitTreeRevision.getRevision()).getFirst().toString();
	}
}
