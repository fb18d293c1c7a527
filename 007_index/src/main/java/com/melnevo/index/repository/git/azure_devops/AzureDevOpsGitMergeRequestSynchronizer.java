/*
 * Analysis step that synchronizes the pull requests of one Azure DevOps Git repository. The step
 * parameters repository-name and account-identifier are injected into fields. Its overrides hand
 * MergeRequestSynchronizerBase the provider, the repository name and the change retriever class.
 * The provider is built from stored credentials, a REST client and that repository name.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Synchronizes all Azure DevOps Git pull requests of the given repository. */
@AnalysisStep
public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto> {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// Credentials are looked up by the account identifier parameter through the inherited
		// helper.
		var credentials = getExternalCredentials(accountIdentifier);
		// Client failures are raised as StorageException through the constructor reference, which
		// matches this method's throws clause. The connector descriptor builds its client with
		// ConnectorValidationException instead.
		var client = new AzureDevOpsGitClient(credentials, repositoryName, StorageException::new, LOGGER);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return AzureDevOpsGitChangeRetriever.class;
	}

}
