/*
 * Synchronizes the pull requests of a Bitbucket Server repository. It is configured by step
 * parameters for the repository path, the account identifier and build include/exclude patterns.
 * The merge request provider is built from the account's credentials, a server client, the parsed
 * repository identifier and the build pattern matcher.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.IncludeExcludeStepParameter;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the pull requests of a Bitbucket Server repository.
 */
@AnalysisStep
public class BitbucketServerMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The path of the repository. */
	@StepParameter("repository-path")
	private String repositoryPath;

	/** The account identifier of the account that's associated with the repository. */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Include and exclude parameters for build patterns are read with the "build-" name prefix and
	 * turned into a regex matcher.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	/**
	 * Resolves the account stored under accountIdentifier, then creates a fresh client for each
	 * provider it builds. The repository path is parsed each time as well.
	 */
	@Override
	protected BitbucketServerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		BitbucketServerClient client =
				new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		return new BitbucketServerMergeRequestProvider(BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath),
				client, buildPatternSupport.get());
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Names the Bitbucket Server change retriever as the step class that the base synchronizer
	 * pairs with.
	 */
	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return BitbucketServerChangeRetriever.class;
	}

}
