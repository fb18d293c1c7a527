/*
 * Analysis step that synchronizes GitLab merge requests for one repository. The shared base does
 * the work, and this class supplies only the GitLab provider, the repository path and the change
 * retriever class. The provider is built from the external account named by the account-identifier
 * parameter, together with the build include/exclude patterns.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.IncludeExcludeStepParameter;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;

@AnalysisStep
public class GitLabMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GitLabMergeRequestProvider, GitLabMergeRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected step parameter. It is passed to the provider as its repository and returned by
	 * getRepositoryPath.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Parameters prefixed with build- fill this include/exclude set, and its regex support is
	 * passed to the provider.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildIncludeExcludeRegexSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		// A new client is created on each call.
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, LOGGER);
		return new GitLabMergeRequestProvider(repositoryPath, client, buildIncludeExcludeRegexSupport.get());
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitLabChangeRetriever.class;
	}

}
