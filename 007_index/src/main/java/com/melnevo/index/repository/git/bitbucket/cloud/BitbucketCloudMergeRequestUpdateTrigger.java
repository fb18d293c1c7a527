/*
 * Lets the base update trigger work with Bitbucket Cloud: it builds the pull request provider on a
 * client helper tied to the given repository and the global installation and access-token indices,
 * and supplies the annotation trigger that posts results.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers if a merge request is created/updated to check if we can/should vote on it using Melnevo build results.
 */
public class BitbucketCloudMergeRequestUpdateTrigger  extends
		MergeRequestUpdateTriggerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest, MergeRequestBuildJob> {
	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException, ServiceCallException {
		// A new helper per provider, built from the same repository name and the same two global
		// indices as in the annotation trigger's createMergeRequestProvider.
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryName, globalStorageSystem.openGlobalIndex(
				BitbucketCloudInstallationIndex.class), globalStorageSystem.openGlobalIndex(
				AccessTokenIndex.class));
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest, MergeRequestBuildJob> createMergeRequestAnnotationTrigger() {
		// A fresh trigger on each call; it builds its own client helper when its
		// createMergeRequestProvider runs, so it shares no helper with this class.
		return new BitbucketCloudMergeRequestAnnotationTrigger();
	}
}
