/*
 * Builds and submits an external job that runs the platform-specific merge request update trigger
 * with a forced vote for one merge request. The connector configuration picks both the trigger
 * class and, for GitHub only, an extra parameter that tells server instances apart. If the source
 * branch has a known latest commit, the job is pinned to it. The scheduled job later runs
 * MergeRequestUpdateTriggerBase.execute, which reads the identifier and force flag back from the
 * JobParameter.
 */
package com.melnevo.index.merge_request;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.mock_connector.ArtificialMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Used for forcefully triggering merge request vote calculation etc.
 * <p>
 * The scheduling is done as an external job.
 */
public class MergeRequestUpdateTriggerScheduler {

    /**
     * Project the jobs are scheduled for; it is also resolved to its primary public id when each
     * job is built.
     */
    private final InternalProjectId projectId;
    /**
     * Used to find the latest known commit of the merge request's source branch.
     */
    private final CommitDescriptorIndex commitDescriptorIndex;
    private final IndexLayer indexLayer;

    public MergeRequestUpdateTriggerScheduler(InternalProjectId projectId,
                                              CommitDescriptorIndex commitDescriptorIndex,
                                              IndexLayer indexLayer) {
        this.projectId = projectId;
        this.commitDescriptorIndex = commitDescriptorIndex;
        this.indexLayer = indexLayer;
    }

    /**
     * The force flag in the parameter is always true. As a result, the update trigger will run the
     * annotation trigger even when no voting record exists yet for the head commit. A connector
     * whose type cannot be resolved to a repository connector fails with IllegalArgumentException
     * before anything is scheduled.
     */
    public void scheduleUpdateTriggerWithForcedVote(MergeRequest mergeRequest,
                                                    ConnectorConfiguration connectorConfiguration,
                                                    EMergeRequestUpdateTriggerSchedulingReason schedulingReason) throws StorageException {
        ERepositoryConnector connectorType = connectorConfiguration.getRepositoryType().orElseThrow(() -> new IllegalArgumentException("Connector type '%s' not supported.".formatted(connectorConfiguration.getType())));
        MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(mergeRequest.identifier, true, getExtraJobParameter(connectorConfiguration, connectorType));
        // if the source branch exists, we schedule on that, otherwise the job determines it by itself
        ISchedulingCommit schedulingCommit = commitDescriptorIndex
                .getLatestCommitForBranch(mergeRequest.sourceBranch)
                .map(ParentedCommitDescriptor::getCommit)
                .map(ISchedulingCommit.PlainCommit::new)
                .orElse(null);
        // The reason text is produced by the scheduling reason enum from the merge request id, and
        // the update trigger later reads it back with fromString to decide whether to record a
        // postponed vote.
        JobDescriptor job =
                new JobDescriptor(projectId, indexLayer.resolveToPrimaryPublicProjectId(projectId),
                        getTriggerClass(connectorType), ISchedulingCommit.getCommit(schedulingCommit), parameter,
                        schedulingReason.format(mergeRequest.identifier.id()));
        // Scheduling is handed to the scheduler as an external job, so this method returns before
        // the update trigger runs.
        ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job);
    }

    /**
     * Returns the "GitHub Server URL" option for GitHub connectors and null for every other type.
     */
    private static @Nullable String getExtraJobParameter(ConnectorConfiguration connectorConfiguration,
                                                         ERepositoryConnector connectorType) {
        // to distinguish different instances of GitHub, add the server URL as the extra parameter
        if (connectorType == ERepositoryConnector.GITHUB) {
            return connectorConfiguration.getOptionValue("GitHub Server URL");
        }
        return null;
    }

    /**
     * Maps each connector type to its update trigger class. Types without merge request support
     * throw IllegalArgumentException, which happens after the job parameter has been built but
     * before any job is scheduled.
     */
    private static Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> getTriggerClass(ERepositoryConnector connectorType) {
        return switch (connectorType) {
            case ARTIFICIAL_MERGE_REQUEST -> ArtificialMergeRequestUpdateTrigger.class;
            case AZURE_DEVOPS_GIT -> AzureDevOpsGitMergeRequestUpdateTrigger.class;
            case BITBUCKET -> BitbucketCloudMergeRequestUpdateTrigger.class;
            case BITBUCKET_SERVER -> BitbucketServerMergeRequestUpdateTrigger.class;
            case GITEA -> GiteaMergeRequestUpdateTrigger.class;
            case GITHUB -> GitHubMergeRequestUpdateTrigger.class;
            case GITLAB -> GitLabMergeRequestUpdateTrigger.class;
            case SCM_MANAGER -> ScmManagerMergeRequestUpdateTrigger.class;
            case ABAP_GIT, ARTIFACTORY, FILE_SYSTEM, GERRIT, GIT, MULTI_VERSION_FILE_SYSTEM, S3, S3_EXTERNAL_STORAGE_BACKEND, SVN,
                    TFS ->
                    throw new IllegalArgumentException("Connector type '" + connectorType + "' does not support merge request update triggers.");
        };
    }

}
