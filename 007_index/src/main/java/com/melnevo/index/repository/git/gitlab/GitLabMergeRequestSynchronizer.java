package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalCredentials;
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

/**
 * Synchronizes merge requests from GitLab.
 */
@AnalysisStep
public class GitLabMergeRequestSynchronizer
		extends
		MergeRequestSynchronizerBase<GitLabMergeRequestProvider, GitLabMergeRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The fully qualified name of the Git repository used in the remote index.
	 */
	@StepParameter(value = "repository-name")
	private String repositoryName;

	/**
	 * The name of the account entry from which credentials for accessing the
	 * GitLab API are read. The username from the account entry is unused, the
	 * password must be an API key for authenticating to GitLab.
	 */
	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	/**
	 * Patterns to identify CI related bundles.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildIncludeExcludeRegexSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	/**
	 * Builds a new client from the configured account on each call; the account's URI is the
	 * GitLab server and its password is the API key.
	 */
	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, LOGGER);

		// The build include/exclude patterns decide which commit statuses are considered as CI
		// jobs for the merge request.
		return new GitLabMergeRequestProvider(repositoryName, client, buildIncludeExcludeRegexSupport.get());
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitLabChangeRetriever.class;
	}
}
