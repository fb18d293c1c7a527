package com.melnevo.service.precommit;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.system_info.EHealthCheckStatus;
import com.melnevo.index.system_info.ESystemHealthCheck;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * New implementation of the pre-commit analysis pipeline. The pre-commit flow is as follows:
 *
 * <ol>
 * <li>A user triggers a pre-commit via a client and uploads the content of files with changes
 *         <ul>
 *             <li>{@link #requestPreCommitAnalysis(String, String, Map, boolean)}</li>
 *         </ul>
 *     </li>
 * <li>Next, the uploaded version of all changed files is analyzed
 *         <ul>
 *             <li>Handled by {@link PreCommitChangeRetriever}</li>
 *         </ul>
 *     </li>
 * <li>This analysis then results in a set of TrackedFindings that look like
 * findings caused by the diff
 *         <ul>
 *             <li>Handled by {@link PreCommitChangeRetriever}</li>
 *         </ul>
 *     </li>
 * <li>After a computation timeout or when the user runs out of patience and
 * polls the result, Melnevo sends the findings to the client</li>
 * <ul>
 * <li>{@link #pollPreCommitResults(String)}</li>
 * </ul>
 * </ol>
 * <p>
 * Melnevo guarantees the following invariant. If a tracked finding described by (UniformPath, Start line, End line,
 * Finding Key, Measure ID/Line Measure Key) appears in a file of a pre-commit branch, the same finding is also returned
 * in the pre-commit results.
 * <p>
 * Cleanup of a pre-commit is triggered via methods:
 * <ul>
 *   <li>{@link #clearPreCommitBranch(String, String)}</li>
 * </ul>
 *
 */
@Path("api/projects/{project}/pre-commit3")
public class PreCommit3Service extends PreCommitServiceBase implements IPreCommit3ServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @see IPreCommit3ServiceApi#requestPreCommitAnalysis(String, String, Map, boolean)
	 */
	@Override
	public PreCommit3Result requestPreCommitAnalysis(String commitId, String repositoryParentBranchName,
													 Map<String, @Nullable String> uploadData, boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		// The feature toggle and the license are checked before any index is opened or any upload
		// data is read.
		if (EFeatureToggle.PRECOMMIT3_DISABLED.isEnabled()) {
			return PreCommit3StandardErrors.createPreCommitDisabledErrorResult();
		}

		{
			Optional<String> licenseViolation = checkForLicenseViolation();
			if (licenseViolation.isPresent()) {
				return PreCommit3StandardErrors.createLicenseViolationPreCommitAnalysisErrorResult(licenseViolation.get());
			}
		}
		LOGGER.traceEntry(null, new Object[]{commitId, repositoryParentBranchName, uploadData});

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		String baseBranchName = determineBaseBranchName(repositoryParentBranchName, commitDescriptorIndex);
		String preCommitBranchName = determinePreCommitBranchName(commitId, repositoryParentBranchName, baseBranchName);
		LOGGER.trace("Pre-Commit branch: {}", preCommitBranchName);
		List<PreCommit3Result.PreCommit3ErrorDetail> detailedErrors = new ArrayList<>();
		// We need to convert the uploadData from the REST API format to the internal format.
		//  The detailedErrors list is filled here with additional errors that occur during the conversion.
		PreCommitUploadData convertedUploadData = filterAndConvertUploadData(uploadData, preCommitBranchName, detailedErrors::add);

		detailedErrors.addAll(PreCommitLimitsChecker
				.getLimitViolations(getUser().getUsername(), serviceInfo.getPrimaryPublicId(), convertedUploadData,
						serviceInfo.getGlobalStorageSystem()));
		// Information for users that does not prevent the pre-commit analysis from being scheduled.
		// There are also cases where we run a pre-commit on an outdated commit, which has no pre-calculated changes,
		// but we can't give a good error message here, since we don't know which commit we will fallback to.
		detailedErrors.addAll(calculatePossibleUserWarnings(repositoryParentBranchName, baseBranchName, preCommitBranchName));
		LOGGER.trace("Errors: {}", detailedErrors);
		// The staging lock serialises uploads for this project, so two requests cannot both read
		// the same last commit of a pre-commit branch and append conflicting children. It is
		// released when the try block exits, including on exceptions.
		try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
				serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {

			// Determine the parent commit of potential changes. Which is different from the basis of the pre-commit branch
			// since branches build on each other if multiple pre-commits are triggered in a row.
			// Typically, this is an actual commit in our repo. However, it can also be that no such commit exists in our
			// repo. In this case, we will fall back to the last commit we know
			CommitDescriptor baseCommitFromServiceInput =
					determineBaseCommitFromServiceInput(commitId, baseBranchName, commitDescriptorIndex);
			// This is read inside the lock because it depends on commits already on the pre-commit
			// branch, which another upload could extend.
			CommitDescriptor realParentCommit = determineRealParentCommit(commitDescriptorIndex, preCommitBranchName, baseCommitFromServiceInput);

			@Nullable String token = calculatePreCommitToken(detailedErrors, convertedUploadData, handleFilePathsCaseInsensitive,
					baseBranchName, preCommitBranchName, baseCommitFromServiceInput, realParentCommit);
			// Current findings are computed even when the token is null, so the client always gets
			// findings for the uploaded content, adjusted from the parent commit.
			return LOGGER.traceExit(new PreCommit3Result(token, detailedErrors, determineCurrentFindings(convertedUploadData, realParentCommit)));
		}
	}

	/**
	 * Calculates potential user errors
	 */
	private List<PreCommit3Result.PreCommit3ErrorDetail> calculatePossibleUserWarnings(
			String repositoryParentBranchName, String baseBranchName, String preCommitBranchName) throws StorageException {
		List<PreCommit3Result.PreCommit3ErrorDetail> detailedErrors = new ArrayList<>();
		// The warning is non-aborting (false), so the analysis still runs on the fallback branch.
		if (repositoryParentBranchName != null && !baseBranchName.equals(repositoryParentBranchName)) {
			detailedErrors.add(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
					PreCommit3Result.EPrecommit3ErrorType.BRANCH_UNKNOWN,
					"The branch '" + repositoryParentBranchName + "' is not known in Melnevo. The branch '"
							+ baseBranchName + "' will be used as fallback", false));
		}

		if (!isBranchInLiveAnalysisState(preCommitBranchName, baseBranchName)) {
			detailedErrors.add(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
					PreCommit3Result.EPrecommit3ErrorType.ANALYSIS_NOT_LIVE,
					"Melnevo is currently analyzing older commits in your project and will analyse your pre-commits on "
							+ "the older project state.", false));
		}
		return detailedErrors;
	}

	private boolean isBranchInLiveAnalysisState(String preCommitBranch, String baseBranch) throws StorageException {
		BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState preCommitAnalysisState = branchAnalysisStateIndex.getAnalysisState(preCommitBranch);
		// The pre-commit branch's own state takes precedence. The base branch is consulted only
		// when the pre-commit branch has no state yet, for example on the first upload. With
		// neither state present the branch counts as not live.
		if (preCommitAnalysisState != null) {
			EAnalysisState state = preCommitAnalysisState.getState();
			return state == EAnalysisState.LIVE_ANALYSIS || state == EAnalysisState.CATCHUP_LIVE_ANALYSIS;
		}

		AnalysisState baseBranchAnalysisState = branchAnalysisStateIndex.getAnalysisState(baseBranch);
		if (baseBranchAnalysisState != null) {
			EAnalysisState state = baseBranchAnalysisState.getState();
			return state == EAnalysisState.LIVE_ANALYSIS || state == EAnalysisState.CATCHUP_LIVE_ANALYSIS;
		}
		return false;
	}

	private @Nullable
	String calculatePreCommitToken(List<PreCommit3Result.PreCommit3ErrorDetail> detailedErrors,
								   PreCommitUploadData uploadData,
								   boolean handleFilePathsCaseInsensitive, String baseBranchName, String preCommitBranchName,
								   CommitDescriptor baseCommitFromServiceInput,
								   CommitDescriptor realParentCommit) throws StorageException {
		// A file-independent abortion error (for example a limit violation) prevents any analysis,
		// so no token is issued. The current findings are still returned to the caller.
		if (detailedErrors.stream().anyMatch(PreCommit3Result.PreCommit3ErrorDetail::isFileIndependentAbortionError)) {
			return null;
		}
		// Files whose errors mark results as invalid are dropped from both the changed and the
		// deleted set. If nothing remains, no analysis is scheduled and the token is null.
		PreCommitUploadData filteredUploadData = filterOutErrors(uploadData, detailedErrors);

		if (filteredUploadData.isEmpty()) {
			return null;
		}

		// The staging parent differs from realParentCommit. One is the newest staged upload on the
		// pre-commit branch, used to chain uploads. The other is the repository commit against
		// which changes are determined.
		CommitDescriptor parentCommit = determineParentCommit(preCommitBranchName, baseCommitFromServiceInput);
		String token = submitPreCommitAnalysis(preCommitBranchName, parentCommit, filteredUploadData, realParentCommit, handleFilePathsCaseInsensitive);
		// Statistics record the unfiltered upload data, not the filtered set that was submitted.
		openGlobalIndex(PrecommitStatisticsIndex.class)
				.storeNewTask(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(), token, getUser(), uploadData,
						baseBranchName);
		return token;
	}

	/**
	 * @return the name of the branch that will be used as a basis for the pre-commit branch
	 */
	private String determineBaseBranchName(String repositoryParentBranchName,
										   CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		String baseBranchName = repositoryParentBranchName;
		// Falls back to the default branch if no branch was given, if the repository no longer
		// lists it, or if it has no analysed commit yet. A fallback from a named branch is
		// reported as a BRANCH_UNKNOWN warning.
		if (repositoryParentBranchName == null
				|| !branchExists(repositoryParentBranchName)
				|| commitDescriptorIndex.getLatestCommitForBranch(repositoryParentBranchName).isEmpty()) {
			baseBranchName = getDefaultBranchName();
		}
		return baseBranchName;
	}

	private UnmodifiableList<RepositoryConnectorShallowConfig> toShallowConnectorConfigs(UnmodifiableList<ConnectorConfiguration> connectors) {
		// Connectors whose type has no known repository connector are left out before building the
		// upload filter.
		return connectors.stream()
				.filter(connector -> ERepositoryConnector.findByReadableName(connector.getType()) != null)
				.map(RepositoryConnectorShallowConfig::new)
				.collect(CollectionUtils.toUnmodifiableList());
	}

	/**
	 * Determines the commit that should be used as the parent of the pre-commit branch. This is always the last commit
	 * of the branch except during the very first upload, when we use the original commit/branch passed by the client
	 */
	private static CommitDescriptor determineRealParentCommit(CommitDescriptorIndex commitDescriptorIndex,
															  String preCommitBranchName, CommitDescriptor baseCommitFromServiceInput)
			throws StorageException {
		// Successive uploads to the same pre-commit branch build on each other. Only the first
		// upload falls back to the commit derived from the request. The last element of the list
		// is taken as the newest commit.
		List<ParentedCommitDescriptor> knownCommitOnPreCommitBranch = commitDescriptorIndex.getCommitsForBranch(preCommitBranchName);
		if (knownCommitOnPreCommitBranch.isEmpty()) {
			// Special case for first ever upload because it does not have a parent
			return baseCommitFromServiceInput;
		}
		return CollectionUtils.getLast(knownCommitOnPreCommitBranch);
	}

	private PreCommitUploadData filterAndConvertUploadData(Map<String, @Nullable String> uploadData,
														   String preCommitBranchName, Consumer<PreCommit3Result.PreCommit3ErrorDetail> errorCallback) throws StorageException {
		ProjectConfiguration projectConfiguration = openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		Set<ELanguage> configuredLanguages = projectConfiguration.getConfiguredLanguages();
		Map<String, @Nullable String> filteredUploadData = new PreCommitUploadDataFilter(toShallowConnectorConfigs(connectors),
				openProjectIndex(RepositoryOriginalPathIndex.class, HistoryAccessOption.readHead(preCommitBranchName)))
				.filterUploadData(uploadData, configuredLanguages, errorCallback);
		return convertUploadData(filteredUploadData);
	}

	/**
	 * Converts the upload data from the external service call format to the internally used format.
	 */
	private static PreCommitUploadData convertUploadData(Map<String, String> uploadData) {
		Map<UniformPath, String> uniformPathToContentMap = new HashMap<>();
		List<UniformPath> deletedUniformPaths = new ArrayList<>();
		for (Map.Entry<String, String> entry : uploadData.entrySet()) {
			UniformPath path = UniformPathCompatibilityUtil.convert(entry.getKey());
			// A null content value marks a deleted file. Deleted files are kept apart and never
			// get content or findings.
			if (entry.getValue() == null) {
				deletedUniformPaths.add(path);
				continue;
			}
			uniformPathToContentMap.put(path, entry.getValue());
		}
		return new PreCommitUploadData(uniformPathToContentMap, deletedUniformPaths);
	}

	private static PreCommitUploadData filterOutErrors(PreCommitUploadData data,
													   Collection<PreCommit3Result.PreCommit3ErrorDetail> errorDetails) {
		HashMap<String, String> pathToContent = new HashMap<>(data.getUniformPathToContentMap());
		HashSet<String> deletedPaths = new HashSet<>(data.getDeletedUniformPaths());
		for (PreCommit3Result.PreCommit3ErrorDetail error : errorDetails) {
			if (error.resultsInvalid) {
				pathToContent.remove(error.affectedUniformPath);
				deletedPaths.remove(error.affectedUniformPath);
			}
		}
		return PreCommitUploadData.from(pathToContent, deletedPaths);
	}

	/**
	 * Determines the parent commit of the pre-commit branch. This is the last commit on the pre-commit branch, and if
	 * the pre-commit branch does not exist yet, the commit from which the pre-commit branch was forked.
	 */
	private CommitDescriptor determineParentCommit(String preCommitBranchName, CommitDescriptor baseCommit) throws StorageException {
		IBranchingLayer preCommitStagingLayer = getProjectStorageSystem().openBranchingLayer(
				PreCommitUploadStagingIndex.class);
		// Long.MAX_VALUE asks for the newest staged commit on the branch, whatever its timestamp.
		IBranchCommitInfo existingCommit = preCommitStagingLayer
				.getNewestCommitBeforeOrAt(preCommitBranchName, Long.MAX_VALUE);
		if (existingCommit != null) {
			// Only branch and timestamp are carried over from the staged commit info.
			return new CommitDescriptor(existingCommit.getBranchName(), existingCommit.getTimestamp());
		}
		return baseCommit;
	}

	private String determinePreCommitBranchName(@Nullable String commitId, @Nullable String repositoryParentBranchName,
												String baseBranchName) {
		// When the client names no branch, the pre-commit branch is keyed by the resolved base
		// branch, usually the default branch. clearPreCommitBranch with both arguments null
		// therefore does not target that name but deletes all of the user's branches.
		if (repositoryParentBranchName == null) {
			// When no repository parent branch was specified, we use the same branch name as the base branch name as fallback
			return determinePreCommitBranchName(commitId, baseBranchName);
		}

		return determinePreCommitBranchName(commitId, repositoryParentBranchName);
	}

	private String determinePreCommitBranchName(String commitId, String repositoryParentBranchName) {
		// Prefer the commit ID over the branch name
		if (commitId != null) {
			// Branch names include the user name, so pre-commits of different users never share a
			// branch.
			return PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), commitId);
		}
		return PreCommitUtils.createPrecommitBranchNameForBranchName(getUser().getUsername(), repositoryParentBranchName);
	}

	/** Checks if the repositoryParentBranchName is still known by Melnevo */
	private boolean branchExists(String repositoryParentBranchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		return repositoryStatus.getBranchNames().contains(repositoryParentBranchName);
	}

	/**
	 * Submits a pre-commit analysis (without waiting for the result) and returns a token that can be
	 * used to poll the analysis results.
	 * A {@code null} token is returned if it can be determined immediately that no analysis
	 * results are required. This is the case if the resulting upload commit is empty.
	 */
	private String submitPreCommitAnalysis(String preCommitBranchName, CommitDescriptor parentCommitForPreCommitUpload,
										   PreCommitUploadData uploadData, CommitDescriptor parentForChangeDetermination,
										   boolean handleFilePathsCaseInsensitive) throws StorageException {
		PreCommitUploadCommit uploadCommit = determineChangedFilesAndBuildUploadCommit(uploadData,
				parentForChangeDetermination, preCommitBranchName, parentCommitForPreCommitUpload,
				handleFilePathsCaseInsensitive);

		// if this is an empty commit, there is nothing to calculate. So we don't store anything and return null.
		if (uploadCommit.isEmpty()) {
			return null;
		}

		storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(uploadCommit);

		// we can synchronously calculate the token from the commit, but don't have to read the precommit index
		return encodeToken(uploadCommit.getCommit());
	}

	/**
	 * Encodes the given {@link CommitDescriptor} into a token that can be sent to the client. The client can pass this
	 * token back to the server within polling requests to specify which analysis results to retrieve. We use a
	 * Base64-encoded string of the service call representation of the commit, because this is readable, Internet-safe,
	 * and can be decoded completely stateless.
	 */
	private static String encodeToken(CommitDescriptor commit) {
		// Example: the service call format string of the commit is UTF-8 encoded, then Base64
		// encoded. decodeToken reverses both steps, so the token needs no server-side storage.
		return Base64.getEncoder().encodeToString(commit.toServiceCallFormat().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Calculates findings for the file's current content.
	 */
	private List<TrackedFinding> determineCurrentFindings(PreCommitUploadData uploadData, CommitDescriptor realParent) throws StorageException {
		// Findings are read at the real parent commit and their locations are adjusted to the uploaded content.
		final HistoryAccessOption historyAccess = HistoryAccessOption.readCommit(realParent);

		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccess);
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class,
				historyAccess);

		List<String> paths = new ArrayList<>(uploadData.getUniformPathToContentMap().keySet());
		List<BasicTokenElementInfo> currentContent = contentIndex.getTokenElements(paths);
		List<List<TrackedFinding>> currentFindings = findingsIndex
				.getFindings(UniformPathCompatibilityUtil.convertCollection(paths));

		List<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			// Files that are new to the parent commit have no stored content, and files without
			// findings have nothing to adjust. Both are skipped. The index results are positional,
			// so index i matches paths.get(i).
			if (CollectionUtils.isNullOrEmpty(currentFindings.get(i)) || currentContent.get(i) == null) {
				continue;
			}
			// Finding locations are mapped from the text stored at the parent commit onto the
			// uploaded text, so line numbers match what the client has locally.
			LocationAdjuster adjuster = new LocationAdjuster(currentContent.get(i).getText(), uploadData.getUniformPathToContentMap().get(paths.get(i)));
			findings.addAll(IndexFindingUtils.adjustFindingLocations(adjuster, currentFindings.get(i)));
		}
		return applyBlacklistFilter(findings, realParent);
	}

	/**
	 * Determines the base commit of the pre-commit analysis from the given commit ID or, as fallback, from the latest
	 * commit on the given branch. Throws a {@link BadRequestException} if the branch has no commits.
	 */
	private CommitDescriptor determineBaseCommitFromServiceInput(String commitId, String repositoryParentBranchName,
																 CommitDescriptorIndex commitDescriptorIndex) throws BadRequestException, StorageException {
		if (commitId != null) {
			RepositoryRevisionIndex repositoryRevisionIndex = getProjectStorageSystem()
					.openProjectIndex(RepositoryRevisionIndex.class, null);

			Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstProcessedCommit(commitId);
			// A commit ID that maps to a processed commit wins outright. Otherwise, or when the ID
			// is null, the latest commit of the branch is passed through pickFirstFinishedCommit,
			// so an unknown commit ID silently falls back to the branch head rather than failing.
			if (commit.isPresent()) {
				return commit.get();
			}
		}

		return pickFirstFinishedCommit(commitDescriptorIndex
				.getLatestCommitForBranch(repositoryParentBranchName)
				.orElseThrow(
						() -> new BadRequestException("Could not find any commits on branch " + repositoryParentBranchName)
				), commitDescriptorIndex);
	}

	@Override
	public PreCommit3Result pollPreCommitResults(String token) throws StorageException {
		CommitDescriptor commit = decodeToken(token);
		HistoryAccessOption historyAccess = HistoryAccessOption.readCommit(commit);
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				historyAccess);
		PreCommitUploadCommit commitInfo = stagingIndex.getCommitInfo();

		// The token only names a commit. If the staging index at that commit holds no upload, or
		// holds one whose commit differs (the branch was deleted or purged since), the poll is
		// answered as a missing branch and the statistics task is closed.
		if (commitInfo == null || !commitInfo.getCommit().equals(commit)) {
			openGlobalIndex(PrecommitStatisticsIndex.class)
					.terminateTask(serviceInfo.getInternalId(), token, getUser(),
							PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.PRECOMMIT_BRANCH_PURGED);
			return PreCommit3StandardErrors.createResultForPreCommit3BranchMissingDuringPoll();
		}

		// Results that are not ready return the same token and a null finding list, so the client
		// can tell "poll again" apart from "no findings", which is an empty list.
		if (!preCommitResultsReady(commit)) {
			openGlobalIndex(PrecommitStatisticsIndex.class)
					.logPollingEvent(serviceInfo.getInternalId(), token, getUser());
			return new PreCommit3Result(token, Collections.emptyList(), null);
		}

		List<String> paths = new ArrayList<>();
		paths.addAll(commitInfo.getNewFiles().extractFirstList());
		paths.addAll(commitInfo.getChangedFiles().extractFirstList());
		TrackedFindingsIndex findingsIndex = getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsIndex.class, historyAccess);
		List<TrackedFinding> allFindings = new ArrayList<>();

		for (List<TrackedFinding> findings : findingsIndex.getFindings(UniformPathCompatibilityUtil.convertCollection(paths))) {
			if (findings != null) {
				allFindings.addAll(findings);
			}
		}
		allFindings = applyBlacklistFilter(allFindings, commit);
		openGlobalIndex(PrecommitStatisticsIndex.class)
				.terminateTask(serviceInfo.getInternalId(), token, getUser(),
						PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);
		// A null token in the result tells the client that polling is finished for this upload.
		return new PreCommit3Result(null, Collections.emptyList(), allFindings);
	}

	@VisibleForTesting
	static CommitDescriptor decodeToken(String token) {
		return CommitDescriptor.fromServiceCallFormat(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
	}

	/** Returns true if the server is ready to return the pre-commit results for the given commit */
	private boolean preCommitResultsReady(CommitDescriptor commit) throws StorageException {
		RepositoryLogIndex logIndex = getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null);
		// A commit with no repository log entry has not been picked up by the analysis yet, so it
		// is treated as not ready even though it is absent from the progress index.
		if (logIndex.getEntry(commit) == null) {
			return false;
		}

		// Determines the pre-commit result state based on the revision analysis progress index
		Set<CommitDescriptor> commitsInProgress = CollectionUtils
				.mapToSet(openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
						RevisionAnalysisProgress::commit);
		// Readiness means the commit is logged and no longer listed in the analysis progress. A
		// commit that has just finished and one that was never scheduled both look ready once
		// logged.
		return !commitsInProgress.contains(commit);
	}

	@Override
	public void clearPreCommitBranch(String commitId, String repositoryParentBranchName) throws StorageException {
		if (commitId != null) {
			deletePreCommitBranch(PreCommitUtils
					.createPrecommitBranchNameForCommitId(getUser().getUsername(), commitId));
		} else if (repositoryParentBranchName != null) {
			deletePreCommitBranch(PreCommitUtils
					.createPrecommitBranchNameForBranchName(getUser().getUsername(), repositoryParentBranchName));
		} else {
			// With neither identifier given, every pre-commit-3 branch of this user is deleted.
			// This path takes the staging lock while it enumerates and deletes.
			try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
					serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {
				IBranchingLayer preCommitStagingLayer = getProjectStorageSystem().openBranchingLayer(
						PreCommitUploadStagingIndex.class);
				// Delete all pre-commit branches of this user
				Set<String> branchesToDelete = preCommitStagingLayer.getCommitInfos().stream()
						.map(IBranchCommitInfo::getBranchName)
						.filter(PreCommitUtils::isPrecommit3BranchName).filter(
								branch -> getUser().getUsername().equals(PreCommitUtils.extractUserName(branch))).collect(Collectors.toSet());
				for (String preCommitBranch : branchesToDelete) {
					deletePreCommitBranch(preCommitBranch);
				}
			}
		}
	}

	private Optional<String> checkForLicenseViolation() throws StorageException {
		Pair<EHealthCheckStatus, String> licenseStatus = ESystemHealthCheck.LICENSE
				.performCheck(serviceInfo.getIndexLayer());
		// Only a CRITICAL license status blocks the request. Warnings pass.
		if (licenseStatus.getFirst() == EHealthCheckStatus.CRITICAL) {
			return Optional.of(licenseStatus.getSecond());
		}
		return Optional.empty();
	}

	private List<TrackedFinding> applyBlacklistFilter(List<TrackedFinding> findings, CommitDescriptor commit) throws StorageException {
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(), getIndexLayer());

		// Filter blacklisted findings
		Map<String, FindingBlacklistInfo> flaggedFindings = new CodeFindingsRetriever(getProjectStorageSystem()).getFlaggedFindings(findings, commit);
		List<ExtendedTrackedFinding> extendedFindings =
				ExtendedTrackedFindingUtils.fromTrackedFindings(findings, calculationInfo, flaggedFindings);
		// EXCLUDED removes blacklisted findings from the result instead of only flagging them.
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(EBlacklistingOption.EXCLUDED);
		List<ExtendedTrackedFinding> allExtendedFindings =
				findingsBlacklistFilter.applyBlacklistFilter(extendedFindings).getFindings();

		return CollectionUtils.map(allExtendedFindings, TrackedFinding::new);
	}
}
