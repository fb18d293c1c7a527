/*
 * Analysis step that syncs the Scm-Manager pull requests of one repository.
 * MergeRequestSynchronizerBase drives the work. This class supplies a provider built from the
 * repository-name and account-identifier step parameters, and names ScmManagerChangeRetriever as
 * the change retriever class.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class synchronizes Scm-Manager merge requests, which enables
 * merge request analysis for Scm-Manager
 */
@AnalysisStep
public class ScmManagerMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<ScmManagerMergeRequestProvider, ScmManagerPullRequests.PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected ScmManagerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// Credentials are looked up by the account-identifier parameter each time a provider is
		// created, and a new client is built from them.
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		ScmManagerClient client = new ScmManagerClient(credentials, LOGGER);
		return new ScmManagerMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return ScmManagerChangeRetriever.class;
	}

}
