/*
 * Runs a merge request job that updates or removes one merge request in the project index and
 * then, once analysis has reached its head commit, starts follow-up work. execute() reads the
 * identifier from the job parameters, opens the project indexes into the shared fields, gets a
 * platform provider from the subclass, and fetches the platform merge request.
 * processMergeRequest() then deletes the entry or updates it, schedules post-build-completeness
 * triggers, and runs an annotation trigger in the same thread. The index fields are set only
 * inside execute(), so the other instance methods depend on it having run first, or on tests
 * assigning the fields. Static helpers find a connector configuration and its account credentials
 * by repository name.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Common base class for triggers that process merge requests of a repository platform.
 * <p>
 * Fetches merge requests from an external source and calls
 * {@link MergeRequestUtils#updateMergeRequest(MergeRequest, Object, MergeRequestProvider, MergeRequestIndex, CrossRepositoryMergeRequestSourceBranchesIndex)}
 * as necessary.
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob>, PlatformSpecificMergeRequest, PlatformSpecificBuildJob> extends
		PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Assigned in execute() and read by the later processing steps; the fields are protected so
	 * tests can set them directly.
	 */
	@VisibleForTesting
	protected MergeRequestIndex mergeRequestIndex;
	@VisibleForTesting
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;
	@VisibleForTesting
	protected RepositoryRevisionIndex repositoryRevisionIndex;
	/**
	 * Assigned only for cross-repository merge requests; otherwise it keeps its current value
	 * (null on a fresh instance) and is still passed to the update and delete helpers.
	 */
	@VisibleForTesting
	protected CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;
	/**
	 * Read only when scheduling post-build-completeness triggers.
	 */
	private TriggerIndex triggerIndex;

	/**
	 * Final, so subclasses change behaviour through the provider, the annotation trigger factory
	 * or the protected execute overload.
	 */
	@Override
	public final void execute() throws SolmeRioException {
		MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		// The indexes are opened before the provider is created so that every later step,
		// including the delete paths, can use them.
		mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);

		try {
			Provider mergeRequestProvider =
					createMergeRequestProvider(globalStorageSystem, projectStorageSystem, mergeRequestIdentifier.repositoryName);
			execute(mergeRequestIdentifier, mergeRequestProvider);
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Fetches the platform merge request and performs setup work for cross-repository merge requests if necessary. Then calls
	 * {@link #processMergeRequest(MergeRequestIdentifier, Object, MergeRequestProvider)}.
	 */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier, Provider mergeRequestProvider) throws
			StorageException,
			ServiceCallException {
		// A null result is passed on unchanged and causes the merge request to be deleted in
		// processMergeRequest.
		PlatformSpecificMergeRequest platformMergeRequest =
				mergeRequestProvider.getPlatformMergeRequest(mergeRequestIdentifier.id);

		// the fetched platform merge request may be null
		if (platformMergeRequest != null && mergeRequestProvider.isCrossRepositoryMergeRequest(platformMergeRequest)) {
			// Must run before processMergeRequest, because the update and delete helpers receive
			// this index.
			openCrossRepositoryMergeRequestSourceBranchesIndex(mergeRequestIdentifier);
		}

		processMergeRequest(mergeRequestIdentifier, platformMergeRequest, mergeRequestProvider);
	}

	/**
	 * Updates the merge request in the index, or removes it if it is inactive or irrelevant. Once the analysis
	 * reached the merge request's head commit, schedules the follow-up triggers.
	 */
	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
									   @Nullable PlatformSpecificMergeRequest platformMergeRequest,
									   Provider mergeRequestProvider)
			throws StorageException, ServiceCallException {
		// The lambda suppliers make Log4j serialize the payload only when debug logging is
		// enabled.
		LOGGER.debug("Processing platform merge request {} with payload: {}", () -> mergeRequestIdentifier,
				() -> JsonUtils.serializeToJSON(platformMergeRequest));

		// the fetched platform merge request may be null
		if (platformMergeRequest == null || !mergeRequestProvider.isMergeRequestSupported(platformMergeRequest)) {
			LOGGER.debug("Platform merge request {} is inactive", mergeRequestIdentifier);
			// No converted MergeRequest exists on this path, so the identifier from the job
			// parameters is used for the deletion.
			MergeRequestUtils.deleteMergeRequest(mergeRequestIdentifier, platformMergeRequest,
					mergeRequestProvider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex);
			return;
		}

		MergeRequest updatedMergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);

		LOGGER.debug("Converted platform merge request payload to MergeRequest object: {}",
				() -> JsonUtils.serializeToJSON(updatedMergeRequest));

		// Conversion can still yield a merge request whose state marks it for removal; the
		// identifier of the converted object is used here.
		if(updatedMergeRequest.shouldBeRemovedFromIndex()) {
			LOGGER.debug("Removing merge request {} with irrelevant state", mergeRequestIdentifier);
			MergeRequestUtils.deleteMergeRequest(updatedMergeRequest.identifier, platformMergeRequest,
					mergeRequestProvider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex);
			return;
		}

		// Read before updateMergeRequest writes the new state, so it holds the previous version
		// that the build-completeness check compares against.
		Optional<MergeRequest> storedMergeRequest = fetchMergeRequestFromIndex(mergeRequestIdentifier);

		// The helper's mergeRequestNeedsUpdate flag is reused as the "needs new vote" decision
		// passed to the annotation trigger.
		boolean mergeRequestNeedsNewVote = MergeRequestUtils.updateMergeRequest(updatedMergeRequest, platformMergeRequest,
				mergeRequestProvider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex).mergeRequestNeedsUpdate();

		LOGGER.debug("Merge request {} needs new vote: {}", mergeRequestIdentifier, mergeRequestNeedsNewVote);

		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositoryMergeRequestSourceBranch =
				mergeRequestProvider.getCrossRepositorySourceBranch(platformMergeRequest);

		// Empty when the analysis has not reached the merge request's head commit; the source
		// branch is passed as null for merge requests within the same repository.
		Optional<CommitDescriptor> headCommit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(updatedMergeRequest,
				repositoryRevisionIndex, branchAnalysisStateIndex, crossRepositoryMergeRequestSourceBranch.orElse(null));

		if (headCommit.isEmpty()) {
			// For cross-repository merge requests, the triggers affected by this repository are
			// scheduled even though no annotation is run yet.
			if(crossRepositoryMergeRequestSourceBranch.isPresent()) {
				LOGGER.debug("Handling cross-repository merge request. Scheduling additional triggers.");
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(mergeRequestIdentifier.repositoryName, indexLayer);
			}
			LOGGER.debug("Analysis did not reach live analysis, skipping scheduling of annotation trigger.");
			return;
		}

		// Post-build triggers are handled before the annotation trigger runs, and both only happen
		// once the head commit is live.
		schedulePostBuildCompletenessTriggers(mergeRequestProvider.requiresBuildCompletenessBeforeVoting(),
				storedMergeRequest.orElse(null), updatedMergeRequest);

		scheduleMergeRequestAnnotationTrigger(updatedMergeRequest, determineSchedulingCommit(headCommit.get()),
				mergeRequestNeedsNewVote);
	}

	/**
	 * A scheduling commit in the job descriptor takes precedence: if the job names commit C and
	 * the head is H, C is used; with no scheduling commit, H is used.
	 */
	private CommitDescriptor determineSchedulingCommit(CommitDescriptor mergeRequestHeadCommit) {
		if (jobDescriptor.getSchedulingCommit() != null) {
			return jobDescriptor.getSchedulingCommit();
		} else {
			return mergeRequestHeadCommit;
		}
	}

	/**
	 * Returns the index lookup unchanged and only logs whether it was found.
	 */
	private Optional<MergeRequest> fetchMergeRequestFromIndex(MergeRequestIdentifier mergeRequestIdentifier) throws
			StorageException {
		Optional<MergeRequest> storedMergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
		storedMergeRequest.ifPresentOrElse(
				mr -> LOGGER.debug("Fetched merge request {} from the index: {}", () -> mergeRequestIdentifier,
						() -> JsonUtils.serializeToJSON(mr)),
				() -> LOGGER.debug("Merge request {} was not found in the index", mergeRequestIdentifier));
		return storedMergeRequest;
	}

	/**
	 * Schedules triggers once all build pipelines are completed for a merge request.
	 */
	private void schedulePostBuildCompletenessTriggers(boolean isBuildCompletenessRequired,
													   MergeRequest storedMergeRequest,
													   MergeRequest currentMergeRequest) throws StorageException {
		// Example: provider requires completeness, stored build incomplete, current complete →
		// triggers scheduled; stored already complete → skipped, so triggers fire only on the
		// transition to complete, or when no stored entry exists.
		if (!isBuildCompletenessRequired) {
			LOGGER.debug(
					"Build completeness is not required before voting, skipping scheduling of post build triggers.");
			return;
		}

		if (storedMergeRequest != null && storedMergeRequest.buildPipelineInfo.isBuildComplete()) {
			LOGGER.debug("Pipelines were already completed before. " +
					"Assuming that we already processed the merge request and skipping " +
					"scheduling of post build triggers.");
			return;
		}

		if (currentMergeRequest.buildPipelineInfo.isBuildComplete()) {
			// Each configured post-build-completeness trigger is scheduled once for this project.
			for (String triggerName : triggerIndex.getPostBuildCompletenessAnalysisTriggers()) {
				ISchedulerCommunicator.getInstance()
						.scheduleExternallyStartedTrigger(indexLayer, jobDescriptor.getInternalProjectId(), triggerName);
			}
		}
	}

	/**
	 * Opens the project storage system again with the same internal project id that execute()
	 * uses.
	 */
	private void openCrossRepositoryMergeRequestSourceBranchesIndex(MergeRequestIdentifier mergeRequestIdentifier)
			throws ServiceCallException, StorageException {
		ProjectStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		// The connector is guessed from the repository name; when none matches, a StorageException
		// is thrown before the null check below is reached.
		String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(projectStorageSystem,
						mergeRequestIdentifier.repositoryName)
				.map(ConnectorConfiguration::getIdentifier).orElseThrow(() -> new StorageException(
						"Failed to find matching connector for " +
								"merge request '" + mergeRequestIdentifier + "'."));
		if (connectorIdentifier == null) {
			throw new ServiceCallException("Failed to open cross-repository merge request indexes for merge request '" + mergeRequestIdentifier + "'.");
		}
		// The index name is derived from the connector identifier, so each connector has its own
		// source-branch index.
		crossRepositoryMergeRequestSourceBranchesIndex =
				projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
						CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * Creates a platform-specific {@link MergeRequestProvider} for an adapter.
	 */
	protected abstract Provider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
														   ProjectStorageSystem projectStorageSystem,
														   String repositoryName)
			throws StorageException, ServiceCallException;

	/**
	 * Creates a platform specific {@link MergeRequestAnnotationTriggerBase} for adapters.
	 */
	protected abstract MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest,
			PlatformSpecificBuildJob> createMergeRequestAnnotationTrigger();

	/**
	 * Schedules a {@link MergeRequestAnnotationTriggerBase} for the fetched analysis.
	 */
	@VisibleForTesting
	protected void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, CommitDescriptor headCommit,
			boolean mergeRequestNeedsNewVote) throws StorageException {
		// Falls back to false when the parameters cannot be parsed.
		boolean forceMergeRequestVote = getMergeRequestForceVoteFlagFromJobParameters();
		VotingRecordIndex votingRecordIndex =
				indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(), VotingRecordIndex.class, null);

		// Voting records are keyed by commit; a missing record means the post-revision triggers
		// for this commit have not run.
		Optional<VotingRecord> votingRecord = votingRecordIndex.getVotingRecord(headCommit);
		// A forced vote bypasses the wait; without it, the vote is expected to come from the
		// analysis path instead.
		if (votingRecord.isEmpty() && !forceMergeRequestVote) {
			LOGGER.debug("Post revision triggers for {} did not run yet and no vote was forced, so we wait for " +
					"analysis to finish instead of scheduling a vote here.", headCommit);
			return;
		}

		// Merged merge requests are skipped even when a vote was forced.
		if (mergeRequest.status == EMergeRequestStatus.MERGED) {
			LOGGER.info("Skipping scheduling of merge request annotation trigger, as the merge request was merged.");
			return;
		}

		// The subclass supplies the platform-specific annotation trigger.
		MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> annotationTrigger =
				createMergeRequestAnnotationTrigger();

		InternalProjectId internalProjectId = jobDescriptor.getInternalProjectId();
		PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(jobDescriptor.getInternalProjectId());
		// The job parameter string is "true" when a new vote is needed or forced; for example,
		// needsNewVote false with forceVote true gives "true", and both false gives "false".
		annotationTrigger.init(
				new JobDescriptor(internalProjectId, publicProjectId,
						annotationTrigger.getClass(), headCommit, Boolean.toString(mergeRequestNeedsNewVote || forceMergeRequestVote),
						"Pull request trigger for pull request " + mergeRequest.identifier), indexLayer,
				lockProvider, instanceConfiguration, getContext());

		LOGGER.debug("Executing annotation trigger for merge request {} with commit {}.",
				mergeRequest.identifier, headCommit);
		// Runs directly in the current thread rather than being scheduled, so its exceptions
		// propagate to this trigger's caller.
		annotationTrigger.execute();
	}

	/**
	 * Unlike the other parameter readers, a parse failure propagates here, because the job cannot
	 * run without an identifier.
	 */
	private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters() throws JsonSerializationException {
		return jobDescriptor.getParameterObject(JobParameter.class).identifier;
	}

	/**
	 * Returns an optional extra parameter from the {@link #jobDescriptor}'s parameter, or {@code null} if the
	 * parameter cannot be read.
	 * <p>
	 * We expect the {@link #jobDescriptor}'s parameter to be a {@link JobParameter} object. When extending this
	 * trigger, if you need to pass more parameters, add them to {@link JobParameter}.
	 */
	@VisibleForTesting
	public final String getJobExtraParameter() {
		try {
			// Returns null both when parsing fails and when no extra parameter was given.
			return jobDescriptor.getParameterObject(JobParameter.class).extraParam;
		} catch (JsonSerializationException e) {
			return null;
		}
	}

	private boolean getMergeRequestForceVoteFlagFromJobParameters() {
		try {
			// A parse failure is treated as not forced.
			return jobDescriptor.getParameterObject(JobParameter.class).forceVote;
		} catch (JsonSerializationException e) {
			return false;
		}
	}

	/**
	 * Parameters for the {@link #jobDescriptor}.
	 * We use this to get the {@link MergeRequest} identifier from the payload.
	 */
	public record JobParameter(MergeRequestIdentifier identifier, boolean forceVote, @Nullable String extraParam) {

	}

	/**
	 * Extracts the configuration of a connector of the specified {@code connector} type whose repository name option
	 * matches the specified {@code repositoryName} (ignoring case) among all connectors of the project.
	 */
	protected static ConnectorConfiguration extractConnectorConfiguration(ProjectStorageSystem projectStorageSystem,
																		  String repositoryName,
																		  ERepositoryConnector connector)
			throws StorageException {
		// Connectors are read from the project configuration stored in the meta index and first
		// narrowed to those whose name is the connector type's readable name.
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors =
				metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(connector.getReadableName());

		// Compares the "Repository name" option ignoring case; with several matches, findAny may
		// return any of them.
		Optional<ConnectorConfiguration> configuration =
				connectors.stream().filter(connectorConfiguration -> repositoryName.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository name"))).findAny();

		// The error message lists every repository name that was found, for example "'a', 'b'"; an
		// empty list produces "''" because the joining prefix and suffix are always added.
		if (configuration.isEmpty()) {
			throw new StorageException(
					"Failed to extract " + connector.getReadableName() + " connector for repository " + repositoryName +
							". " +
							"Tried to find '" + repositoryName + "', but only found " +
							connectors.stream()
									.map(connectorConfiguration -> connectorConfiguration.getOptionValue(
											"Repository name"))
									.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	/**
	 * Extracts credentials for a connector of the given type matching repository name {@code repositoryName}.
	 */
	protected ExternalCredentials extractCredentials(GlobalStorageSystem globalStorageSystem,
													 ProjectStorageSystem projectStorageSystem,
													 String repositoryName,
													 ERepositoryConnector connector)
			throws StorageException {

		// Throws StorageException if no matching connector exists, before any credentials are
		// looked up.
		ConnectorConfiguration configuration =
				extractConnectorConfiguration(projectStorageSystem, repositoryName, connector);

		return extractCredentials(configuration, globalStorageSystem);
	}

	/**
	 * Extracts the credentials of the account configured for the given connector.
	 */
	public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
														 GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The connector's "Account" option names the credentials entry; a missing option is
		// reported with the connector id.
		String account = connectorConfiguration.getOptionValue("Account");
		if (account == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}

		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
		// Looked up in the global credentials index by account name; a missing entry is reported
		// instead of returning null.
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(account);
		if (credentials == null) {
			throw new StorageException("Failed to find credentials for account " + account);
		}

		return credentials;
	}

}
