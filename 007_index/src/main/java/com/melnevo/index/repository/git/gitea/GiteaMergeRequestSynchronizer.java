/*
 * A step that re-reads every open Gitea pull request into the index. The base class calls
 * createMergeRequestProvider, which builds a client from the configured account's credentials. It
 * then wraps the client in a provider for the configured repository, and getChangeRetrieverClass
 * names the retriever the base class uses.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers a re-read of all open pull requests on Gitea and puts them into the index.
 */
public class GiteaMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GiteaMergeRequestProvider, GiteaPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both fields are filled by step parameter injection and must be set before the base class
	 * calls createMergeRequestProvider.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// A new client is built on every call, using the URI, user name and password of the
		// account.
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		return new GiteaMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GiteaChangeRetriever.class;
	}
}
