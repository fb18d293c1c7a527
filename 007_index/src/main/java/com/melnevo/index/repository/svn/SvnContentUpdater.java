/*
 * Supplies the SVN-specific hooks of the generic content updater base: it opens connections and
 * names them through one connector that is filled in as a step parameter object, and it builds the
 * SVN filter for merged revisions.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.MergedRevisionsFilter;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A {@link SvnContentUpdater} contains the content information for all revisions of a SVN repository.
 */
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

	/** Connection parameters for svn. */
	@StepParameterObject
	private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}


	@Override
	protected MergedRevisionsFilter getMergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		// The cast needs the inherited repositoryConnection to hold an SVNRepositoryConnection, as
		// the connector in createRepositoryConnection produces. Any other connection type throws
		// ClassCastException here.
		return new SvnMergedRevisionsFilter((SVNRepositoryConnection) repositoryConnection, branchRenamingFacade);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
