/*
 * Accepts editor uploads of changed files for pre-commit analysis, queues each accepted upload as
 * a request on a user-specific pre-commit branch, and serves the findings back by polling. A
 * request moves from requestPreCommitAnalysis through the toggle and license checks, then upload
 * filtering, then scheduling. Scheduling stores the request in ActivePreCommitRequestsIndex under
 * a CommitDescriptor and returns that descriptor as an opaque token. pollPreCommitResults decodes
 * the token back into the same descriptor, so the index key, the repository log entry and the
 * tracked-findings history all line up. Each start, poll and termination is recorded in the global
 * statistics index, and deleting branches uses the same active-requests index plus a retriever
 * trigger.
 */
package com.melnevo.service.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.EligibleBaseRevisionsIndex;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitRequest;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.system_info.EHealthCheckStatus;
import com.melnevo.index.system_info.ESystemHealthCheck;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.precommit.filters.PreCommitUploadDataFilteringChain;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * JAX-RS resource under the project path; every method works on the project taken from that path
 * through the ApiBase helpers.
 */
@NullMarked
@Path("api/projects/{project}/pre-commit")
public class PreCommit31Service extends ApiBase implements IPreCommit31ServiceApi {

	/**
	 * Returns HTTP 202 with a result that holds either a request token or errors; storage failures
	 * surface as HTTP 500.
	 */
	@Override
	public Response requestPreCommitAnalysis(@Nullable String branch, @Nullable List<String> revisionHints,
											 Map<CodeUniformPath, @Nullable String> uploadData)
			throws BadRequestException, InternalServerErrorException {

		// The branch is the only hard requirement; without it there is no pre-commit branch to
		// analyse on, so the client gets HTTP 400.
		if (branch == null) {
			throw new BadRequestException("Missing required parameter: branch");
		}

		if (revisionHints == null) {
			revisionHints = Collections.emptyList();
		}
		// Hints are normalised to lower case so revision comparisons do not depend on how the
		// client spelled them.
		revisionHints = revisionHints.stream().map(String::toLowerCase).toList();
		try {
			// If no hints were given, we calculate sensible values server-side.
			if (revisionHints.isEmpty()) {
				// Only the default branch is walked here, because the synthesizer is called with
				// no revision and no branch.
				revisionHints = getRevisionHintsForDefaultBranch();
			}

			// Maps the client branch onto the current user's own pre-commit branch, so users
			// uploading for the same branch never share requests.
			String preCommitBranch = determinePreCommitBranch(branch);

			PreCommit3Result result = requestPreCommitAnalysisInternal(preCommitBranch, revisionHints, uploadData);

			return Response.accepted(result).build();
		} catch (StorageException e) {
			// Wraps the checked storage failure into HTTP 500.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Opens the five project indexes read-only at head, that is with no history option, and lets
	 * the synthesizer walk the default branch's first-parent history.
	 */
	private List<String> getRevisionHintsForDefaultBranch() throws StorageException {
		PreCommitRevisionHintsSynthesizer synthesizer = new PreCommitRevisionHintsSynthesizer(
				openProjectIndex(MetaIndex.class, null),
				openProjectIndex(RepositoryRevisionIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null),
				openProjectIndex(CommitDescriptorIndex.class, null),
				openProjectIndex(EligibleBaseRevisionsIndex.class, null));

		return synthesizer.synthesizeRevisionHints(null, null);
	}

	/** Internal version of {@link #requestPreCommitAnalysis}. */
	/* package */ PreCommit3Result requestPreCommitAnalysisInternal(String preCommitBranch,
																				   List<String> revisionHints,
																				   Map<CodeUniformPath, @Nullable String> originalUploadData)
			throws StorageException {
		// Callers must pass at least one hint; the public entry point guarantees this by
		// synthesizing hints when the list is empty.
		Preconditions.checkArgument(!revisionHints.isEmpty());

		// A disabled feature or a critical license check ends the request with an error result
		// instead of an exception, so the client still gets a well-formed response.
		if (EFeatureToggle.PRECOMMIT3_DISABLED.isEnabled()) {
			return PreCommit3StandardErrors.createPreCommitDisabledErrorResult();
		}

		Pair<EHealthCheckStatus, String> licenseCheckResult =
				ESystemHealthCheck.LICENSE.performCheck(serviceInfo.getIndexLayer());
		if (licenseCheckResult.getFirst() == EHealthCheckStatus.CRITICAL) {
			return PreCommit3StandardErrors.createLicenseViolationPreCommitAnalysisErrorResult(
					licenseCheckResult.getSecond());
		}

		PreCommitUserInfoIndex userInfoIndex = openGlobalIndex(PreCommitUserInfoIndex.class);
		// A user with no recorded upload gets 0, the epoch, so the filters see the previous upload
		// as arbitrarily long ago.
		Instant lastUpload = Instant.ofEpochMilli(
				userInfoIndex.getLastUpload(getUser().getUsername(), serviceInfo.getPrimaryPublicId()).orElse(0));
		Instant currentUpload = DateTimeUtils.now();

		// The filters receive both the previous and the current upload instant, plus server limits
		// and project configuration; the errors they collect go back to the client in both the
		// success and the early-exit result.
		PreCommitUploadDataFilteringChain filteringChain = configureFilteringChain(lastUpload, currentUpload);
		Map<CodeUniformPath, @Nullable String> filteredUploadData = filteringChain.apply(
				originalUploadData);
		if (filteredUploadData.isEmpty()) {
			// early exit as the filtering chain removed all entries and there are no valid files
			return new PreCommit3Result(null, filteringChain.getAccumulatedErrors(), null);
		}
		// The last-upload time is stored only after filtering leaves at least one file, so a fully
		// rejected upload does not change the stored time for later requests.
		userInfoIndex.setLastUpload(getUser().getUsername(), serviceInfo.getPrimaryPublicId(), currentUpload.toEpochMilli());
		PreCommitRequest request = new PreCommitRequest(revisionHints, filteredUploadData);

		// The token is created only after the request is stored, so any token handed to a client
		// refers to an existing request.
		String requestToken = schedulePreCommitRequest(preCommitBranch, request);
		logTaskStarted(preCommitBranch, requestToken, request);
		return new PreCommit3Result(requestToken, filteringChain.getAccumulatedErrors(), null);
	}

	/**
	 * Gathers the inputs for the default filter chain: the server-wide limits option, a shallow
	 * view of the project's repository connectors, and the languages configured for the project.
	 */
	private PreCommitUploadDataFilteringChain configureFilteringChain(Instant lastUpload, Instant currentUpload) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		PreCommitLimitsOption preCommitLimits = ServerOptionRegistry.getInstance()
				.getServerOption("precommit.limit.options",
						PreCommitLimitsOption.class, serverOptionIndex);

		ProjectConfiguration projectConfiguration = openProjectIndex(MetaIndex.class,
				null).getValue(ProjectConfiguration.class);
		List<RepositoryConnectorShallowConfig> connectorConfigs =
				RepositoryConnectorShallowConfig.toShallowConnectorConfigs(projectConfiguration.getConnectors());
		Set<ELanguage> configuredLanguages = projectConfiguration.getConfiguredLanguages();
		return PreCommitUploadDataFilteringChain.defaultFilterChain(
				lastUpload, currentUpload, preCommitLimits, connectorConfigs, configuredLanguages);
	}

	/**
	 * Handles scheduling of a new request.
	 *
	 * @return token for request.
	 */
	private String schedulePreCommitRequest(String preCommitBranch, PreCommitRequest request)
			throws StorageException {
		// The request key is the pre-commit branch plus the current time in milliseconds; the
		// token encodes exactly this pair.
		CommitDescriptor commit = new CommitDescriptor(preCommitBranch, DateTimeUtils.millisNow());

		ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
		// The request is stored before the trigger is scheduled, so the retriever finds it when
		// the triggered pull runs.
		activeRequestsIndex.addRequest(commit, request);

		// trigger a pull from the precommit "connector" which will process the newly added request
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(getIndexLayer(),
				getInternalProjectId(), PreCommitRequestChangeRetriever.class);

		return PreCommitTokenEncoder.encode(commit);
	}

	/**
	 * Each poll ends in one of three HTTP 200 outcomes: branch missing, still running (the token
	 * is echoed back), or findings (no token).
	 */
	@Override
	public Response pollPreCommitResults(String requestToken) {
		CommitDescriptor requestCommit = PreCommitTokenEncoder.decode(requestToken);
		try {
			ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
			// A request that is no longer in the index, for example after its branch was deleted,
			// is logged as purged rather than failing the call.
			PreCommitRequest request = activeRequestsIndex.getRequest(requestCommit).orElse(null);
			if (request == null) {
				logTaskTerminated(requestToken, PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.PRECOMMIT_BRANCH_PURGED
				);
				return Response.ok(PreCommit3StandardErrors.createResultForPreCommit3BranchMissingDuringPoll()).build();
			}
			// While results are not ready the same token is returned, which tells the client to
			// poll again.
			if (!preCommitResultsReady(requestCommit)) {
				logTaskPolled(requestToken);
				return Response.ok(new PreCommit3Result(requestToken, null, null)).build();
			}
			// Findings are read from history at the request's own commit, so later uploads on the
			// same pre-commit branch do not leak into this answer.
			TrackedFindingsIndex findingsIndex = (TrackedFindingsIndex) getProjectStorageSystem()
					.openProjectIndex(TrackedFindingsIndex.class, HistoryAccessOption.readCommit(requestCommit));
			// Only findings in the uploaded modified files are returned; deleted paths are not
			// queried.
			List<UniformPath> modifiedPaths = List.copyOf(request.getModifiedPaths());

			// Paths without an entry yield null lists, which are dropped before the per-path lists
			// are flattened into one list.
			List<TrackedFinding> findings = applyFindingsExclusions(
					findingsIndex.getFindings(modifiedPaths).stream().filter(Objects::nonNull).flatMap(Collection::stream).toList(), requestCommit);
			logTaskTerminated(requestToken, PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);
			// The findings result carries no token, which tells the client that polling is
			// finished.
			return Response.ok(new PreCommit3Result(null, null, findings)).build();
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/** Indicates whether the precommit results are ready to be served. */
	private boolean preCommitResultsReady(CommitDescriptor commit) throws StorageException {
		// Results are ready only once the commit appears in the repository log (it has been
		// imported) and no analysis progress entry still refers to it.
		RepositoryLogIndex logIndex = (RepositoryLogIndex) getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null);
		if (logIndex.getEntry(commit) == null) {
			return false;
		}
		ProjectAnalysisProgressIndex analysisProgressIndex = openProjectIndex(ProjectAnalysisProgressIndex.class,
				null);
		// Compares whole commit descriptors, so progress on a later upload to the same branch does
		// not block this one.
		return analysisProgressIndex.getProgress().stream().map(RevisionAnalysisProgress::commit)
				.noneMatch(commit::equals);
	}

	private List<TrackedFinding> applyFindingsExclusions(List<TrackedFinding> findings,
														 CommitDescriptor commit) throws StorageException {
		// Builds extended findings that carry the flagged (blacklist) info looked up for this
		// commit, so the blacklist filter can act on them.
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(),
						getIndexLayer());
		Map<String, FindingBlacklistInfo> flaggedFindings =
				new CodeFindingsRetriever(getProjectStorageSystem()).getFlaggedFindings(findings, commit);
		List<ExtendedTrackedFinding> extendedFindings = ExtendedTrackedFindingUtils.fromTrackedFindings(findings,
				calculationInfo, flaggedFindings);
		// Runs the filter with the EXCLUDED blacklisting option, then converts the remaining
		// extended findings back into plain TrackedFinding objects for the response.
		List<ExtendedTrackedFinding> allExtendedFindings = new FindingsBlacklistFilter(EBlacklistingOption.EXCLUDED)
				.applyBlacklistFilter(extendedFindings).getFindings();
		return CollectionUtils.map(allExtendedFindings, TrackedFinding::new);
	}

	/**
	 * With no branch this deletes all of the user's pre-commit branches; with a branch it deletes
	 * only the one derived from it.
	 */
	@Override
	public void deletePreCommitBranch(@Nullable String branch, @Nullable String username) {
		String currentUsername = getUser().getUsername();
		// Without a username the call acts on the caller's own branches and needs no extra
		// permission.
		username = username == null ? currentUsername : username;

		// Acting on another user's branches requires the global administrative-services
		// permission, checked before anything is deleted.
		if (!currentUsername.equals(username)) {
			serviceInfo.getPermissions().checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
		}

		if (branch == null) {
			deletePreCommitBranchesForUserInternal(username);
		} else {
			// Uses the target user's name, not the caller's, so an administrator deletes exactly
			// the branch that user's uploads created.
			String preCommitBranch = PreCommitUtils.createPrecommitBranchNameForBranchName(username,
					branch);
			deletePreCommitBranchInternal(preCommitBranch);
		}
	}

	/* package */ void deletePreCommitBranchesForUserInternal(String username) {
		try {
			ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
			// Each branch goes through deletePreCommitBranchInternal, so one retriever trigger is
			// scheduled per branch; a user with no branches leaves this loop with nothing done.
			Set<String> branchesToDelete = activeRequestsIndex.getPreCommitBranchesForUser(username);
			for (String branchToDelete : branchesToDelete) {
				deletePreCommitBranchInternal(branchToDelete);
			}
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/* package */ void deletePreCommitBranchInternal(String preCommitBranch) {
		try {
			ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
			// Removing the requests first means a poll on any of their tokens now reports the
			// branch as missing.
			activeRequestsIndex.deleteRequestsForBranch(preCommitBranch);
			// Trigger cleanup task to actually remove it from index
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(getIndexLayer(),
					getInternalProjectId(), PreCommitRequestChangeRetriever.class);
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/** Determines the user-specific pre-commit branch name for the given branch. */
	private String determinePreCommitBranch(String branch) {
		// The same user-plus-branch mapping that deletePreCommitBranch uses, so requests and
		// deletes agree on the pre-commit branch name.
		return PreCommitUtils.createPrecommitBranchNameForBranchName(getUser().getUsername(), branch);
	}

	/**
	 * Log that the task has started processing.
	 *
	 * @param preCommitBranch
	 * 		the identifier used for editor-based pre-commit requests.
	 * @param requestToken
	 * 		the token of the request.
	 * @param request
	 * 		the request.
	 */
	private void logTaskStarted(String preCommitBranch, String requestToken, PreCommitRequest request)
			throws StorageException {
		Map<UniformPath, String> modifiedFiles = new HashMap<>();
		// Pairs each modified path with its uploaded content from the request, so the statistics
		// record what was submitted alongside the deleted paths.
		request.getModifiedPaths().forEach(path -> modifiedFiles.put(path, request.changes().get(path)));
		PreCommitUploadData uploadData = new PreCommitUploadData(modifiedFiles, List.copyOf(request.getDeletedPaths()));
		PrecommitStatisticsIndex statisticsIndex = openGlobalIndex(PrecommitStatisticsIndex.class);
		statisticsIndex.storeNewTask(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(), requestToken, getUser(), uploadData, preCommitBranch);
	}

	/**
	 * Log that a polling event by the client took place.
	 *
	 * @param requestToken
	 * 		the token of the request.
	 */
	private void logTaskPolled(String requestToken) throws StorageException {
		PrecommitStatisticsIndex statisticsIndex = openGlobalIndex(PrecommitStatisticsIndex.class);
		statisticsIndex.logPollingEvent(serviceInfo.getInternalId(), requestToken, getUser());
	}

	/**
	 * Log that the task has now been terminated within Melnevo (i.e. successfully queried client, found terminating error or found termination
	 * condition).
	 *
	 * @param requestToken
	 * 		the token of the request.
	 * @param reason
	 * 		the reason for termination.
	 */
	private void logTaskTerminated(String requestToken,
								   PrecommitStatisticsIndex.EPrecommitTaskTerminationReason reason) throws StorageException {
		PrecommitStatisticsIndex statisticsIndex = openGlobalIndex(PrecommitStatisticsIndex.class);
		// Closes the task record opened by logTaskStarted, keyed by the same request token.
		statisticsIndex.terminateTask(serviceInfo.getInternalId(), requestToken, getUser(), reason);
	}
}
