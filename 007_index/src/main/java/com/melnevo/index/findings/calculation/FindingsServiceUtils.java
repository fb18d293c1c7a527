package com.melnevo.index.findings.calculation;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Util class that handles common tasks for the findings services.
 */
public class FindingsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the findings for all leaf paths of the given architecture path. */
	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, String uniformPath) throws StorageException {
		// Architecture paths have no findings of their own, so their leaf file paths are looked up
		// first and findings are loaded for those.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				historyAccessOption);
		// Copied into a list because the order must match the per-file result lists that pair with
		// it.
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		return createFindingsResult(files,
				findingsIndex.getFindings(UniformPathCompatibilityUtil.convertCollection(files)));
	}

	/** Create findings result. */
	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<List<TrackedFinding>> findingsForFiles) {
		// Pairs each file with its finding list by position, so both lists must have the same
		// length and order.
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		CollectionUtils.forEach(files, findingsForFiles, (file, findingsList) -> {
			// A null entry is replaced by an empty list, so callers never see null lists and the
			// file still shows up.
			if (findingsList == null) {
				LOGGER.warn(
						"Encountered null entry in TrackedFindingsIndex for path: " + file
								+ ". Did the FindingsTracker crash previously? Using empty list.");
				findings.add(file, CollectionUtils.emptyList());
				return;
			}
			findings.add(file, findingsList);
		});
		return findings;
	}

	/**
	 * Returns a {@link PairList} mapping all {@link TrackedFinding}s for file/architecture paths found with the given
	 * uniform prefix.
	 * 
	 * @param uniformPath
	 *            the uniform path prefix
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class,
				"dir", historyAccessOption);
		// Resolves the prefix with the container index first, so the architecture check and the
		// prefix lookup both see the adjusted path.
		uniformPath = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath);
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath);
		}
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		PairList<String, List<TrackedFinding>> entriesStartingWith = findingsIndex.getFindingsWithKeyPrefix(uniformPath);
		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList());
	}

	/**
	 * Returns a {@link FindingChurnList} representing all finding churn that the provided {@code issueId} caused on the
	 * {@code branch}, without blacklisted findings. Returns an empty optional if the provided {@code issueId} is not
	 * associated with any commits.
	 *
	 * @param removeResolvedFindings
	 *            If true, findings that have been resolved will be removed.
	 */
	public static Optional<FindingChurnList> getBlacklistAwareFindingChurnForIssue(
			ProjectStorageSystem projectStorageSystem, MelnevoIssueId issueId, String branch,
			RepositoryCommitIssueMappingIndex mappingIndex, boolean removeResolvedFindings) throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		// A null or empty commit list means the issue has no commits, so no index is opened and
		// the result is empty.
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}

		// Opened with a null access option, unlike the blacklist index, which is read at the head
		// of the given branch.
		FindingChurnListIndex findingChurnListIndex = projectStorageSystem.openProjectIndex(FindingChurnListIndex.class,
				null);
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(issueCommits);
		Optional<FindingChurnList> aggregated = FindingChurnList.aggregate(findingChurnLists);

		if (aggregated.isEmpty()) {
			return aggregated;
		}

		FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(branch));
		// The blacklist is applied before resolved findings are removed, so blacklisted findings
		// are dropped whether or not they are resolved.
		aggregated = Optional.of(removeBlacklistedFindings(aggregated.get(), blacklistIndex));

		if (removeResolvedFindings) {
			// Death commits must be updated from the branch head first, or removeResolvedFindings
			// would work on stale state and keep findings resolved later on.
			FindingsServiceUtils.updateDeathCommitsAndLocations(projectStorageSystem, branch,
					aggregated.get());
			aggregated.get().removeResolvedFindings();
		}
		return aggregated;
	}

	/**
	 * Returns a {@link FindingChurnList} aggregating the finding churn of all commits associated with the provided
	 * {@code issueId}. Returns an empty optional if the issue is not associated with any commits.
	 */
	public static Optional<FindingChurnList> getFindingChurnForIssue(MelnevoIssueId issueId,
			FindingChurnListIndex findingChurnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}
		// Passes a copy of the commit list into the index lookup.
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(new ArrayList<>(issueCommits));
		return FindingChurnList.aggregate(findingChurnLists);
	}

	/**
	 * Returns a {@link FindingChurnList} copy that does not contain findings blacklisted by the
	 * {@link FindingBlacklistIndex}.
	 */
	private static FindingChurnList removeBlacklistedFindings(FindingChurnList findingChurnList,
			FindingBlacklistIndex blacklistIndex) {
		// If the blacklist cannot be read, the error is logged and the unfiltered churn list is
		// returned, so callers get results that may include blacklisted findings.
		try {
			HashSet<String> idsOfBlacklistedFindings = new HashSet<>(blacklistIndex.getAllFindingIds());
			return FindingChurnList.cloneWithRemovedFindings(findingChurnList, idsOfBlacklistedFindings);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve flagged findings", e);
			return findingChurnList;
		}
	}

	/** Returns an URL to a Melnevo instance for this finding, or {@code null} if no base URL is set. */
	public static String buildFindingURL(TrackedFinding finding, IProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		// With no base URL configured the method returns null, so callers must handle a missing
		// link.
		if (baseUrl != null) {
			PublicProjectId primaryPublicId = ProjectUtils.resolveToPrimaryPublicId(projectId, globalStorageSystem);
			return new MelnevoCommitLinkProvider(baseUrl,
					primaryPublicId, (CommitDescriptor) null)
							.createFindingsDetailLink(finding.getId());
		}
		return null;
	}

	/**
	 * Updates the death commits and locations of all the {@link TrackedFinding}s in {@code findingChurnList} using the
	 * findings from the head of the given {@code branch}. Should be called before filtering resolved findings.
	 */
	public static void updateDeathCommitsAndLocations(ProjectStorageSystem projectStorageSystem, String branch,
			FindingChurnList findingChurnList) throws StorageException {
		List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
		List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();

		// Returns early when there is nothing to update, so no branch index is opened.
		if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
			return;
		}

		List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
		TrackedFindingsByIdIndex findingsByIdOnBranch = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				accessBranchHead);
		// Changes the given finding objects in place: the death commit is copied only when the
		// current finding has one, and the location is always replaced.
		findingsByIdOnBranch.updateFindingProperties(allFindings, (oldFinding, currentFinding) -> {
			TrackedFindingsByIdIndex.updateDeathCommitIfSet(oldFinding, currentFinding);
			oldFinding.setLocation(currentFinding.getLocation());
		});
	}

	/**
	 * Aggregates the return value of {@link FindingChurnListIndex#getEntries(List)} on the given {@code commits}.
	 *
	 * @return optional return value of {@link FindingChurnList#aggregate(List)}
	 */
	public static @Nullable FindingChurnList getFindingChurnListForCommits(List<CommitDescriptor> commits,
			FindingChurnListIndex findingChurnListIndex) throws StorageException {
		// Turns an empty aggregate, for example when no commit has an entry, into null instead of
		// an Optional.
		return FindingChurnList.aggregate(findingChurnListIndex.getEntries(commits)).orElse(null);
	}

	/**
	 * Creates a list of {@link TokenElementChurnWithOriginInfo}, containing the spec item changes between the given
	 * timestamps on each of the given branches.
	 * 
	 * @param possibleSpecItemBranches
	 *            The branches that might contain spec item changes. If an empty set is given, an empty result is
	 *            returned.
	 * @return The spec item churn between {@code startTimestamp} and {@code endTimestamp}.
	 */
	public static List<TokenElementChurnWithOriginInfo> getSpecItemChurn(Set<String> possibleSpecItemBranches,
			ProjectStorageSystem projectStorageSystem, long startTimestamp, long endTimestamp) throws StorageException {

		List<TokenElementChurnWithOriginInfo> result = new ArrayList<>();
		for (String specItemBranch : possibleSpecItemBranches) {
			// Work-item connector branches are tagged as issue updates, and all other branches as
			// repository commits.
			EChangeEntryOrigin modifiedChangeOrigin = getChangeEntryOrigin(specItemBranch);
			// Each branch adds its churn between the same two timestamps, so one spec item can
			// appear once per branch.
			result.addAll(AffectedFileDeltaCalculator
					.calculateTokenElementChurnWithOriginInfo(
							UniformPath.ofSegments(UniformPath.EType.SPEC_ITEM),
							new CommitDescriptor(specItemBranch, startTimestamp),
							new CommitDescriptor(specItemBranch, endTimestamp), modifiedChangeOrigin,
							projectStorageSystem));
		}
		return result;
	}

	private static EChangeEntryOrigin getChangeEntryOrigin(String specItemBranch) {
		if (WiaUtils.isWorkItemConnectorBranch(specItemBranch)) {
			return EChangeEntryOrigin.ISSUE_UPDATE;
		}
		return EChangeEntryOrigin.REPOSITORY_COMMIT;
	}

}
