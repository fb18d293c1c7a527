/*
 * Analysis step whose parameters and indexes are injected through annotations and then combined
 * into a GitHubMergeRequestProvider when the base synchronizer asks for one. The GitHub client is
 * built from the inherited server option index, the access token index and the repository name.
 * The build patterns and the context identifier are passed through unchanged, and
 * GitHubChangeRetriever is named as the matching change retriever.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.IncludeExcludeStepParameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.egit.github.core.PullRequest;

/**
 * Retrieves information about all open GitHub pull requests and stores it in the repository index.
 */
@AnalysisStep
public class GitHubMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GitHubMergeRequestProvider, PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This index is opened read-write and handed to the client helper together with the server
	 * options when the client is created.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameterObject
	private final GitHubClientHelper clientHelper = new GitHubClientHelper(LOGGER);

	/**
	 * With the build- prefix, these include/exclude parameters become the regex support that
	 * filters check runs by name and commit statuses by context.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/**
	 * Passed on so that check runs Melnevo posted under this identifier can be recognised and
	 * left out of the build jobs.
	 */
	@StepParameter("context-identifier")
	private String contextIdentifier;

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider()
			throws StorageException, ServiceCallException {
		// ServiceCallException::new is the factory the helper uses for failures while creating the
		// client, so those failures leave this method as ServiceCallException.
		return new GitHubMergeRequestProvider(repositoryName,
				clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, repositoryName,
						ServiceCallException::new), buildPatternSupport.get(), contextIdentifier);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitHubChangeRetriever.class;
	}
}
