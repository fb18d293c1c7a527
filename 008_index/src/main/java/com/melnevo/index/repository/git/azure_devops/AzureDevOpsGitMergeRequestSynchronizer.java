/*
 * Analysis step that connects a configured Azure DevOps repository to the base synchronizer. It
 * builds a provider backed by a client for the given account and path, and names the change
 * retriever class that the base uses.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes Azure DevOps (Git) pull requests with the Melnevo Continuous
 * Version Control Index.
 */
@AnalysisStep
public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto> {

	/**
	 * Passed to the client built for each provider.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path of the repository. */
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Identifies the account whose access token is used to access Azure DevOps
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Resolves the account named by account-identifier and builds one client shared with the
	 * returned provider. Both step parameters must be set before this runs.
	 */
	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalAccount account = getExternalAccount(accountIdentifier);
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(account, repositoryPath, StorageException::new, LOGGER);
		return new AzureDevOpsGitMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return AzureDevOpsGitChangeRetriever.class;
	}
}
