/*
 * Synchronizes Gitea pull requests with the index. It gives the base synchronizer a provider built
 * from the configured repository path and from an account looked up by its identifier. It also
 * names GiteaChangeRetriever as the class that retrieves repository changes.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

public class GiteaMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GiteaMergeRequestProvider, GiteaPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both values are step parameters. createMergeRequestProvider reads them, so they must be set
	 * before the base class asks for a provider.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// A new client is built for each provider from the account's URI, username and password. A
		// failed account lookup surfaces through the declared storage or service exceptions.
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		return new GiteaMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GiteaChangeRetriever.class;
	}
}
