/*
 * Turns a merge request identifier taken from the job parameters into an updated stored merge
 * request and, when that request is still open, into follow-up work. The final execute() opens the
 * project indexes into fields and then calls execute(identifier, provider), which fetches the
 * platform's view of the request and hands it to processMergeRequest. processMergeRequest runs
 * MergeRequestProcessor and takes one of two paths. If the head commit has not yet reached live
 * analysis, it may schedule affected triggers and record a postponed vote. Otherwise it schedules
 * post-build-completeness triggers and runs the platform's annotation trigger inline. Subclasses
 * supply the provider and annotation trigger class; the static helpers find connector
 * configuration and credentials by repository path.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base class for {@link IPrivilegedTrigger}s that schedule {@link MergeRequestAnnotationTriggerBase}s if they
 * detect merge request updates.
 */
public abstract class MergeRequestUpdateTriggerBase<PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>, PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>
        extends PrivilegedTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Index fields are filled by execute() before any processing; every later private method reads
     * them, so they are valid only during and after a call to the final execute().
     */
    private MergeRequestIndex mergeRequestIndex;
    private BranchAnalysisStateIndex branchAnalysisStateIndex;
    private RepositoryRevisionIndex repositoryRevisionIndex;
    /**
     * Set only when the provider reports a cross-repository merge request; for other requests it
     * is not assigned here and is passed to MergeRequestProcessor as is.
     */
    private CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;
    private TriggerIndex triggerIndex;
    private PostponedVotingIndex postponedVotingIndex;
    private UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

    @Override
    public boolean canCauseSchedulingConflicts() {
        return false;
    }

    @Override
    public final void execute() throws SolmeRioException {

        // Parsed from the JobParameter JSON before any index is opened, so a malformed parameter
        // fails the job without touching storage.
        MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();

        GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
        ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
        mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
        branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
        repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
        triggerIndex =
                projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
        postponedVotingIndex = projectStorageSystem.openProjectIndex(PostponedVotingIndex.class, null);
        userRecentMergeRequestsIndex = projectStorageSystem.openProjectIndex(UserRecentMergeRequestsIndex.class, null);

        // Service call failures from provider creation or processing are logged and swallowed, so
        // the job ends normally instead of propagating the error; storage errors still propagate.
        try {
            execute(mergeRequestIdentifier, createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
                    mergeRequestIdentifier.repositoryPath()));
        } catch (ServiceCallException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Platform lookup comes first because only the platform object can tell whether the request is
     * cross-repository, which decides whether the extra source-branch index must be opened before
     * processing.
     */
    protected void execute(MergeRequestIdentifier mergeRequestIdentifier, PROVIDER provider)
            throws StorageException, ServiceCallException {
        PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequestFromProvider =
                provider.getPlatformMergeRequest(mergeRequestIdentifier.id());

        if (mergeRequestFromProvider != null && provider.isCrossRepositoryMergeRequest(mergeRequestFromProvider)) {
            openCrossRepositoryMergeRequestSourceBranchesIndex(mergeRequestIdentifier);
        }
        processMergeRequest(mergeRequestIdentifier, mergeRequestFromProvider, provider);
    }

    protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
                                       @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformSpecificMergeRequest,
                                       PROVIDER provider) throws StorageException, ServiceCallException {
        // The stored copy is read before MergeRequestProcessor runs, because the processor may
        // overwrite it and the old build state is needed later to detect a newly completed build.
        Optional<MergeRequest> oldMergeRequest = fetchMergeRequestFromIndex(mergeRequestIdentifier);
        MergeRequestProcessor.ProcessMergeRequestResult processMergeRequestResult =
                new MergeRequestProcessor<>(provider, mergeRequestIndex,
                        crossRepositoryMergeRequestSourceBranchesIndex,
                        postponedVotingIndex, userRecentMergeRequestsIndex).processMergeRequest(mergeRequestIdentifier,
                        platformSpecificMergeRequest);

        MergeRequest updatedMergeRequest = processMergeRequestResult.updatedMergeRequest();
        // A null result or any status other than OPEN (for example merged or closed) ends
        // processing here, so nothing below ever sees a non-open request.
        if (updatedMergeRequest == null || updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
            LOGGER.debug("Merge request {} was not updated or is not open anymore, skipping scheduling of " +
                    "annotation trigger.", mergeRequestIdentifier);
            return;
        }

        CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranchAnalysisInfo =
                processMergeRequestResult.crossRepositorySourceBranch();

        // An empty result means the head revision has not been analyzed up to live state, so
        // results for it cannot be voted on yet.
        Optional<CommitDescriptor> headCommit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(updatedMergeRequest,
                repositoryRevisionIndex, branchAnalysisStateIndex, crossRepositorySourceBranchAnalysisInfo);

        // We can only determine which triggers should be scheduled after the latest revision has been analyzed
        if (headCommit.isEmpty()) {
            // For a cross-repository request whose source branch changed, triggers affected by
            // that repository path are scheduled so the new source commits get analyzed; without
            // this the head commit might never become live.
            if (processMergeRequestResult.crossRepositorySourceBranchWasUpdated()) {
                LOGGER.debug("Handling cross-repository merge request. Scheduling additional triggers.");
                RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(mergeRequestIdentifier.repositoryPath(),
                        indexLayer, SchedulingReason.of("Cross-repository merge request update"));
            }

            LOGGER.debug("Analysis did not reach live analysis, skipping scheduling of annotation trigger.");

            // The vote is parked rather than dropped, so it can be picked up once analysis catches
            // up.
            evaluateAndRecordPostponedVote(updatedMergeRequest.identifier,
                    processMergeRequestResult.mergeRequestComparisonResult().mergeRequestNeedsNewVote());
            return;
        }

        // Only matters for annotation triggers, so we schedule it now before all the rest
        schedulePostBuildCompletenessTriggers(provider.requiresBuildCompletenessBeforeVoting(),
                oldMergeRequest.orElse(null), updatedMergeRequest);

        // Schedule annotation trigger, which takes care of calculating and submitting the analysis results to the
        // platform
        scheduleMergeRequestAnnotationTrigger(updatedMergeRequest, determineSchedulingCommit(headCommit.get()),
                processMergeRequestResult.mergeRequestComparisonResult().mergeRequestNeedsNewVote());

    }

    /**
     * Decides from the job's scheduling reason whether to park a vote. FORCE_VOTE always records
     * one; WEBHOOK_RECEIVED records one only when the comparison says a new vote is needed; any
     * other reason records nothing. For example, a webhook where nothing relevant changed
     * (needsNewVote false) logs and returns without writing to the postponed voting index.
     */
    private void evaluateAndRecordPostponedVote(MergeRequestIdentifier identifier,
                                                boolean mergeRequestNeedsNewVote) throws StorageException {
        EMergeRequestUpdateTriggerSchedulingReason schedulingReason =
                EMergeRequestUpdateTriggerSchedulingReason.fromString(jobDescriptor.getSchedulingReason());
        boolean shouldRecordPostponedVote =
                schedulingReason == EMergeRequestUpdateTriggerSchedulingReason.FORCE_VOTE
                        || (schedulingReason == EMergeRequestUpdateTriggerSchedulingReason.WEBHOOK_RECEIVED && mergeRequestNeedsNewVote);
        if (shouldRecordPostponedVote) {
            postponedVotingIndex.addPostponedVote(identifier);
            LOGGER.debug("Recorded postponed vote for merge request '{}'. Reason: {}", identifier, schedulingReason);
        } else {
            LOGGER.debug("Did not record a postponed vote for merge request '{}'. Scheduling reason: '{}'. " +
                    "Merge request needs a new vote: '{}'", identifier, schedulingReason, mergeRequestNeedsNewVote);
        }
    }

    /**
     * Prefers the commit fixed on the job descriptor over the live head commit; the head commit is
     * used only when the job carries no scheduling commit.
     */
    private CommitDescriptor determineSchedulingCommit(CommitDescriptor mergeRequestHeadCommit) {
        if (getSchedulingCommit() != null) {
            /* if a fixed, successfully analyzed commit was provided, we use this one, so all analyses included in this
             * trigger use the very same code */
            return getSchedulingCommit();
        } else {
            return mergeRequestHeadCommit;
        }

    }

    /**
     * Logs the stored request as JSON through suppliers, so serialization happens only when debug
     * logging is enabled.
     */
    private Optional<MergeRequest> fetchMergeRequestFromIndex(
            MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
        Optional<MergeRequest> storedMergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
        storedMergeRequest.ifPresentOrElse(
                mr -> LOGGER.debug("Fetched merge request {} from the index: {}", () -> mergeRequestIdentifier,
                        () -> JsonUtils.serializeToJSON(mr)),
                () -> LOGGER.debug("Merge request {} was not found in the index", mergeRequestIdentifier));
        return storedMergeRequest;
    }

    /**
     * Schedules each configured post-build-completeness trigger once per transition of the build
     * from incomplete to complete. Platforms that don't require build completeness before voting
     * skip it entirely. A stored request whose build was already complete counts as already
     * handled. A missing stored request (first sighting) falls through to the current-state check.
     */
    private void schedulePostBuildCompletenessTriggers(boolean isBuildCompletenessRequired,
                                                       MergeRequest storedMergeRequest,
                                                       MergeRequest currentMergeRequest) throws StorageException {
        if (!isBuildCompletenessRequired) {
            LOGGER.debug("Build completeness is not required before voting, skipping scheduling of post build " +
                    "triggers.");
            return;
        }

        // Example: stored incomplete and current complete schedules the triggers; stored complete
        // and current complete schedules nothing; stored absent and current complete schedules
        // them.
        if (storedMergeRequest != null && storedMergeRequest.buildPipelineInfo.isBuildComplete()) {
            LOGGER.debug("Pipelines were already completed before. Assuming that we already processed the merge " +
                    "request and skipping scheduling of post build triggers.");
            return;
        }

        if (currentMergeRequest.buildPipelineInfo.isBuildComplete()) {
            // TODO when can we be more lenient here? (e.g. only run pipelines that were completed before)
            for (String triggerName : triggerIndex.getPostBuildCompletenessAnalysisTriggers()) {
                // Each trigger name from the trigger index is scheduled as an externally started
                // periodic trigger for this project, with a fixed reason text.
                ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(indexLayer,
                        jobDescriptor.getInternalProjectId(), triggerName,
                        SchedulingReason.of("Merge request build pipeline complete"));
            }
        }
    }

    /**
     * Finds the connector for the request's repository path and opens the cross-repository
     * source-branch index named after that connector's identifier. No matching connector raises a
     * StorageException, which is not caught by execute().
     */
    private void openCrossRepositoryMergeRequestSourceBranchesIndex(MergeRequestIdentifier mergeRequestIdentifier) throws ServiceCallException, StorageException {
        String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(indexLayer, jobDescriptor.getInternalProjectId(), mergeRequestIdentifier.repositoryPath())
                .map(ConnectorConfiguration::getIdentifier)
                .orElseThrow(() -> new StorageException("Failed to find matching connector for merge request '" + mergeRequestIdentifier + "'."));
        if (connectorIdentifier == null) {
            throw new ServiceCallException("Failed to open cross-repository merge request indexes for " +
                    "merge request '" + mergeRequestIdentifier + "'.");
        }
        this.crossRepositoryMergeRequestSourceBranchesIndex =
                indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(),
                        CrossRepositoryMergeRequestSourceBranchesIndex.class,
                        CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
    }

    /**
     * Subclasses build the platform client for the target repository path; the base class calls it
     * once per execute().
     */
    protected abstract PROVIDER createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
                                                           ProjectStorageSystem projectStorageSystem,
                                                           String targetProjectPath)
            throws StorageException, ServiceCallException;

    /**
     * Subclasses name the CDI bean class that execute() instantiates and runs when a vote should
     * be calculated.
     */
    protected abstract Class<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>> getMergeRequestAnnotationTriggerClass();

    /**
     * Runs the annotation trigger for the request inline, in this job, rather than scheduling it.
     * It proceeds only when a voting record already exists for the commit (post-revision triggers
     * have run) or the job parameter forces a vote. Without a record and without a force flag it
     * returns and leaves voting to the normal post-analysis path.
     */
    private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, CommitDescriptor headCommit,
                                                       boolean mergeRequestNeedsNewVote) throws StorageException {
        boolean forceMergeRequestVote = getMergeRequestForceVoteFlagFromJobParameters();
        VotingRecordIndex votingRecordIndex =
                indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(), VotingRecordIndex.class, null);
        Optional<VotingRecord> votingRecord = votingRecordIndex.getVotingRecord(headCommit);
        if (votingRecord.isEmpty() && !forceMergeRequestVote) {
            LOGGER.debug("Post revision triggers for {} did not run yet and no vote was forced, so we wait for" +
                    " analysis to finish instead of scheduling a vote here.", headCommit);
            return;
        } else if (mergeRequest.status == EMergeRequestStatus.MERGED) {
            LOGGER.info("Skipping scheduling of merge request annotation trigger, as the merge request was merged.");
            return;
        }

        Class<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>> annotationTriggerClass =
                getMergeRequestAnnotationTriggerClass();
        // The CDI handle is closed by try-with-resources after execute() returns, which releases
        // the bean instance obtained for this single run.
        try (Instance.Handle<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST
                , PLATFORM_SPECIFIC_BUILD_JOB>> handle = CDI.current().select(annotationTriggerClass).getHandle()) {
            MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> annotationTrigger =
                    handle.get();
            // The child descriptor reuses this project, pins the chosen commit, and chains this
            // job's scheduling reason into its own. Its only parameter is the string "true" or
            // "false", which is true when either a new vote is needed or one was forced.
            annotationTrigger.init(
                    JobDescriptor.forProject(jobDescriptor.getInternalProjectId())
                            .withPrivilegedTrigger(annotationTriggerClass)
                            .withSchedulingReason("Scheduling annotation trigger from update trigger for merge" +
                                    " request " + mergeRequest.identifier + ": " + jobDescriptor.getSchedulingReason())
                            .withCommit(ISchedulingCommit.plain(headCommit))
                            .withParameter(Boolean.toString(mergeRequestNeedsNewVote || forceMergeRequestVote))
                            .build(),
                    lockProvider, instanceConfiguration, getContext());
            LOGGER.debug("Executing annotation trigger for merge request {} with commit {}.",
                    mergeRequest.identifier, headCommit);
            annotationTrigger.execute();
        }
    }

    /**
     * Reads the optional extra parameter from the job JSON, such as the server URL set for GitHub
     * by the scheduler; a JSON error yields null rather than an exception.
     */
    @VisibleForTesting
    public final String getJobExtraParameter() {
        try {
            return jobDescriptor.<JobParameter>getParameterObject(JobParameter.class).extraParam();
        } catch (JsonSerializationException e) {
            return null;
        }
    }

    private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters() throws JsonSerializationException {
        return jobDescriptor.<JobParameter>getParameterObject(JobParameter.class).identifier();
    }

    /**
     * A parameter that cannot be parsed is treated as "no forced vote", so scheduling falls back
     * to waiting for a voting record.
     */
    private boolean getMergeRequestForceVoteFlagFromJobParameters() {
        try {
            JobParameter jobParameter = jobDescriptor.getParameterObject(JobParameter.class);
            return jobParameter.forceVote();
        } catch (JsonSerializationException e) {
            return false;
        }
    }

    /**
     * Looks up, among the project's connectors of the given type, one whose "Repository Path"
     * option equals the target path, ignoring case. If several match, findAny returns any one of
     * them. When none match, the exception lists every path found. For example, with paths a and b
     * it reads "'a', 'b'", and with no connectors at all it reads "''".
     */
    protected static ConnectorConfiguration extractConnectorConfiguration(ProjectStorageSystem projectStorageSystem,
                                                                          String targetProjectPath,
                                                                          ERepositoryConnector connector) throws StorageException {
        MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
        List<ConnectorConfiguration> connectors =
                metaIndex.getValue(ProjectConfiguration.class).getConnectorsByType(connector);
        Optional<ConnectorConfiguration> configuration =
                connectors.stream().filter(connectorConfiguration ->
                        targetProjectPath.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository Path"))).findAny();

        if (configuration.isEmpty()) {
            throw new StorageException(
                    "Failed to extract " + connector.getReadableName() + " connector for repository " + targetProjectPath
                            + ". Tried to find '" + targetProjectPath + "', but only found " + connectors.stream().map(c ->
                            c.getOptionValue("Repository Path")).collect(Collectors.joining("', '", "'",
                            "'")));
        }
        return configuration.get();
    }

    /**
     * Combines the path-based connector lookup with the account lookup, so either missing
     * connector or missing credentials surfaces as a StorageException.
     */
    protected ExternalAccount extractCredentials(GlobalStorageSystem globalStorageSystem,
                                                 ProjectStorageSystem projectStorageSystem,
                                                 String targetProjectPath,
                                                 ERepositoryConnector connector) throws StorageException {
        ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, targetProjectPath,
                connector);
        return extractCredentials(configuration, globalStorageSystem);

    }

    /**
     * Resolves the connector's "Account" option to an external account in the global account
     * index; a missing option or an unknown account name both throw StorageException instead of
     * returning null.
     */
    public static ExternalAccount extractCredentials(ConnectorConfiguration configuration,
                                                     GlobalStorageSystem globalStorageSystem) throws StorageException {
        String account = configuration.getOptionValue("Account");
        if (account == null) {
            throw new StorageException("Failed to extract account for connector with id " + configuration.getIdentifier());
        }
        ExternalAccountIndex credentialsIndex =
                globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
        ExternalAccount credentials = credentialsIndex.getExternalAccount(account);
        if (credentials == null) {
            throw new StorageException("Failed to find credentials for account " + account);
        }
        return credentials;
    }

    /**
     * Serialized into the job descriptor by MergeRequestUpdateTriggerScheduler and read back by
     * the parameter getters above; extraParam is null for every connector type except GitHub.
     */
    public record JobParameter(
            MergeRequestIdentifier identifier,
            boolean forceVote,
            @Nullable String extraParam
    ) {
    }

}
