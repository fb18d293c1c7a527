/*
 * Builds the Bitbucket Cloud pull request provider for merge request updates and names
 * BitbucketCloudMergeRequestAnnotationTrigger as the trigger class for annotations.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for builds of Bitbucket Cloud repositories.
 */
public class BitbucketCloudMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest, MergeRequestBuildJob> {

    @Override
    protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
                                                                            ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException, ServiceCallException {

      // The helper stays local to this method, and both indexes come from the given global storage
      // system. The project storage system is not used.
      BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryPath,
              globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class),
              globalStorageSystem.openGlobalIndex(AccessTokenIndex.class));

        return new BitbucketCloudMergeRequestProvider(clientHelper);
    }

    @Override
    protected Class<BitbucketCloudMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
        // Returns the class rather than an instance.
        return BitbucketCloudMergeRequestAnnotationTrigger.class;
    }
}
