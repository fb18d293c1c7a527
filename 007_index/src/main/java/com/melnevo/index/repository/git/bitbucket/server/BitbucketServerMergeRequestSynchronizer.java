/*
 * Analysis step that keeps the stored merge requests of one Bitbucket Server repository up to
 * date. The base class drives synchronisation and asks this subclass for a provider, the
 * repository name and the change-retriever step class. The provider is built from the step
 * parameters, so repositoryName, accountIdentifier and the build patterns must be set before
 * createMergeRequestProvider runs.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalCredentials;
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
 * Step to regularly update merge requests in the database.
 */
@AnalysisStep
public class BitbucketServerMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Build include/exclude patterns are read from step parameters with the "build-" prefix. They
	 * decide which commit statuses count as builds.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	@Override
	protected BitbucketServerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// Credentials are looked up by account identifier each time a provider is created, and a
		// fresh client is built from them.
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		BitbucketServerClient bitbucketClient = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password, LOGGER);
		return new BitbucketServerMergeRequestProvider(BitbucketServerRepositoryIdentifier.fromRepositoryName(repositoryName),
				bitbucketClient, buildPatternSupport.get());
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return BitbucketServerChangeRetriever.class;
	}
}
