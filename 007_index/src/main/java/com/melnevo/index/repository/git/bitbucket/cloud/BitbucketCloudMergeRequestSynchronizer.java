package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

/**
 * Synchronizes merge requests from Bitbucket to Melnevo. This creates an index which saves all the necessary
 * information about pull requests in repsitory.
 */
@AnalysisStep
public class BitbucketCloudMergeRequestSynchronizer extends
		MergeRequestSynchronizerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest> {

	/**
	 * Marked as a step parameter object so the engine fills the helper's own parameters, such as
	 * the repository name, into this instance.
	 */
	@StepParameterObject
	private final BitbucketCloudClientHelper clientHelper;

	/**
	 * Constructor which should be used for engine compatibility
	 */
	public BitbucketCloudMergeRequestSynchronizer() {
		// The no-argument helper starts unconfigured and gets its values from the engine's
		// parameter injection.
		clientHelper = new BitbucketCloudClientHelper();
	}

	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider() {
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected String getRepositoryName() {
		return clientHelper.getRepositoryName();
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		// Names the change retriever class that the base synchronizer pairs with these merge
		// requests.
		return BitbucketCloudChangeRetriever.class;
	}

}
