package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.common.SystemPropertyUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Processes Git commits and their review information on Gerrit to import
 * patchset information.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	private static final String GERRIT_CHANGE_REF_PREFIX = "refs/changes/";

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String FULL_SCAN_INTERVAL_SYSTEM_PROPERTY = "com.melnevo.index.repository.git.gerrit.fullscaninterval.millis";
	private static final String SCAN_OVERLAP_SYSTEM_PROPERTY = "com.melnevo.index.repository.git.gerrit.scanoverlap.millis";

	/**
	 * Name of the timestamp in GIT-store to record the last update.
	 */
	private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";

	private static final String LAST_GERRIT_FULL_SCAN_KEY_NAME = "last-gerrit-full-scan";

	/**
	 * If any patchset has greater than this amount of files changed, we'll ignore
	 * it.
	 */
	private static final int MAX_GERRIT_FILES_CHANGED_PER_COMMIT = Integer
			.getInteger(EFeatureToggle.GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT.getId(), 1000);

	/**
	 * The section name within the .git/config file to store Melnevo specific
	 * values.
	 */
	private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

	private final long fullScanIntervalMillis;

	private final long scanOverlapMillis;

	/**
	 * Base URL of the Gerrit instance
	 */
	private final URI gerritUrl;

	/**
	 * Name of the project or repository on the Gerrit instance, may contain path
	 * structures
	 */
	private final String gerritProjectName;

	private final String userName;

	private final String password;

	private final ERestClientAuthenticationMode authenticationMode;

	private final Duration readTimeout;

	/**
	 * Used to remember the Gerrit time until which changes will have been pulled by
	 * the end of this update. Will be set in {@link #getRefSpecs()} but is only
	 * persisted in {@link #onSynchronizeSuccessful()}.
	 */
	private Long potentialLastUpdateTimestamp = null;

	/**
	 * Used to remember the Gerrit time until which changes will have been pulled by
	 * the end of this update if this is a full scan. Will be set in
	 * {@link #getRefSpecs()} but is only persisted in
	 * {@link #onSynchronizeSuccessful()}.
	 */
	private Long potentialLastFullScanTimestamp = null;

	/**
	 * Minimum timestamp for which revisions will be accepted, measured by
	 * revision creation.
	 */
	private Long minimumCreationTimestamp = null;

	private final boolean fetchMergedChanges;

	private final MergeRequestIndex mergeRequestIndex;

	/**
	 * Constructor.
	 */
	public GerritRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
									  GitRepositoryConnectorParameterStep gitParameterStep, URI gerritUrl, String userName, String password,
									  String gerritProjectName, MergeRequestIndex mergeRequestIndex, @Nullable GitPrivateKeyOption privateKeyOption,
									  ERestClientAuthenticationMode authenticationMode, Duration readTimeout,
									  String minimumCreationDateOrRevision, boolean fetchMergedChanges, ICancelable cancelable)
			throws RepositoryException, URISyntaxException {
		super(connectorBaseParameterStep, gitParameterStep,
				new GitCredentials(userName, password,
						new URI(StringUtils.ensureEndsWith(gerritUrl.toString(), "/") + gerritProjectName), privateKeyOption),
				cancelable);

		this.mergeRequestIndex = mergeRequestIndex;
		this.gerritUrl = gerritUrl;
		this.userName = userName;
		this.password = password;
		this.authenticationMode = authenticationMode;
		this.readTimeout = readTimeout;
		this.gerritProjectName = gerritProjectName;
		this.fetchMergedChanges = fetchMergedChanges;

		// The minimum creation timestamp stays null when no date or revision is given. In that
		// case no revisions are pruned by creation time.
		if (!StringUtils.isEmpty(minimumCreationDateOrRevision)) {
			minimumCreationTimestamp = getInstantForStartDateOrRevision(minimumCreationDateOrRevision,
					getAnalysisStart().toEpochMilli()).toEpochMilli();
		}

		// Include the Gerrit change branches
		this.getBranchPatternSupport().addIncludePattern("gerrit/.*");

		// Defaults to Long.MAX_VALUE, which effectively disables periodic full scans. The overlap
		// defaults to 0, meaning no rescanned window.
		this.fullScanIntervalMillis = SystemPropertyUtils
				.getSystemPropertyAsLong(FULL_SCAN_INTERVAL_SYSTEM_PROPERTY, Long.MAX_VALUE);
		this.scanOverlapMillis = SystemPropertyUtils
				.getSystemPropertyAsLong(SCAN_OVERLAP_SYSTEM_PROPERTY, 0L);
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		super.updateLiveBranches(commitTree);

		List<String> liveBranchNames = new ArrayList<>(commitTree.getLiveBranchNames());

		// keep ALL gerrit branches live
		commitTree.getAllKnownBranchNames().stream().filter(GerritUtils::isGerritBranch).forEach(liveBranchNames::add);
		commitTree.setLiveBranchNames(liveBranchNames);
	}

	@Override
	protected UnmodifiableSet<RefSpec> getRefSpecs() throws RepositoryException {
		Instant startOfGetRefSpecs = Instant.now();

		long scanStartTimestamp = getScanStartTimestamp();
		// Never scans past the current time or past the end of the analysis.
		long scanEndTimestamp = Math.min(System.currentTimeMillis(), getAnalysisEnd().toEpochMilli());

		if (scanStartTimestamp > scanEndTimestamp) {
			LOGGER.warn("Gerrit change scan start {} ({}) is after current scan end {} ({}). Skipping fetch of ref specs.",
					() -> DateTimeUtils.getUiFormattedDateString(scanStartTimestamp),
					() -> scanStartTimestamp,
					() -> DateTimeUtils.getUiFormattedDateString(scanEndTimestamp),
					() -> scanEndTimestamp);
			// Returning early leaves potentialLastUpdateTimestamp unset, so nothing is persisted
			// for this run.
			return CollectionUtils.emptySet();
		}

		try {
			// The REST API expects the project name without the "a/" prefix, while the clone URL
			// built in the constructor keeps it.
			String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");
			LOGGER.info("Fetching changes between {} ({}) and {} ({}) for Gerrit project: {}",
					() -> DateTimeUtils.getUiFormattedDateString(scanStartTimestamp),
					() -> scanStartTimestamp,
					() -> DateTimeUtils.getUiFormattedDateString(scanEndTimestamp),
					() -> scanEndTimestamp,
					() -> gerritProjectName);
			List<ChangeInfo> changesToPull = createGerritRestClient()
					.getChangesBetween(apiReadyProjectName, scanStartTimestamp, scanEndTimestamp);
			LOGGER.debug(() -> "Fetched " + changesToPull.size() + " change infos from Gerrit: " + changesToPull);

			// Runs on the unfiltered list, so abandoned and merged changes still update or remove
			// their stored merge requests before the filter drops them.
			updateStatusOfExistingMergeRequests(changesToPull, scanStartTimestamp);

			UnmodifiableSet<RefSpec> refSpecsToPull = calculateRefSpecs(filterIrrelevantChanges(changesToPull, scanStartTimestamp));
			LOGGER.debug(() -> "Pulling " + refSpecsToPull.size() + " ref specs from Gerrit: " + refSpecsToPull);
			LOGGER.info(
					() -> "Searching for refs to fetch from Gerrit took: " + ChronoUnit.MILLIS.between(startOfGetRefSpecs,
							Instant.now()) + " ms");

			// Recorded only after the fetch and filtering succeeded; it is written to the Git
			// config in onSynchronizeSuccessful, so a failed synchronization scans the same window
			// again.
			this.potentialLastUpdateTimestamp = scanEndTimestamp;

			return refSpecsToPull;
		} catch (IOException | ServiceCallException | StorageException e) {
			throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, e);
		}
	}

	/**
	 * Finds {@link MergeRequest merge requests} for which the {@link EMergeRequestStatus status} has been changed
	 * on Gerrit and updates it. MergeRequests are represented as {@link ChangeInfo changes}.
	 *
	 * <ul><li>If the change was abandoned the merge request gets removed.</li>
	 * <li>If the change was merged the merge request gets re-associated with the status
	 * {@link EMergeRequestStatus#MERGED}.</li></ul>
	 */
	private void updateStatusOfExistingMergeRequests(List<ChangeInfo> changesToPull, long scanStartTimestamp) throws StorageException {
		// The merge request index is optional; without it, no statuses are updated.
		if (mergeRequestIndex == null) {
			return;
		}

		// Only changes updated strictly after the scan start are considered. Changes seen again
		// through the scan overlap that were updated before the start are skipped.
		List<ChangeInfo> updatedChangeInfos = CollectionUtils.filter(changesToPull,
				change -> change.getUpdatedInstant().isAfter(Instant.ofEpochMilli(scanStartTimestamp)));

		for (ChangeInfo updatedChange : updatedChangeInfos) {
			var revisionInfo = updatedChange.getCurrentRevisionInfo();
			if (revisionInfo.isEmpty()) {
				continue;
			}
			// Collects the commit hashes of the current revision only. Older patch sets of the
			// change are not updated.
			var commitHashes = CollectionUtils.filterAndMap(updatedChange.getRevisions().entrySet(),
					entry -> revisionInfo.get().equals(entry.getValue()),
					Map.Entry::getKey);
			for (String hash : commitHashes) {
				updateMergeRequestFromCommitHash(hash, updatedChange);
			}
		}
	}

	private void updateMergeRequestFromCommitHash(String hash, ChangeInfo updatedChange) throws StorageException {

		var mergeRequest = mergeRequestIndex.getMergeRequest(hash);

		if (mergeRequest.isEmpty()) {
			return;
		}

		// An abandoned change removes its merge request. A merged change keeps every field except
		// the status; other statuses leave the merge request untouched.
		if ("ABANDONED".equals(updatedChange.getStatus())) {
			mergeRequestIndex.removeMergeRequest(mergeRequest.get().identifier);
		} else if ("MERGED".equals(updatedChange.getStatus())) {
			var updatedMergeRequest = new MergeRequest(mergeRequest.get().identifier, EMergeRequestStatus.MERGED,
					mergeRequest.get().title,
					new MergeRequestProvider.SourceBranchAndCommit(mergeRequest.get().sourceBranch,
							mergeRequest.get().sourceHead),
					mergeRequest.get().targetBranch, mergeRequest.get().url, mergeRequest.get().createdAt,
					mergeRequest.get().updatedAt);
			mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest);
		}

	}

	/**
	 * Filters out all changes and revisions we don't have to import: abandoned
	 * changes, merged changes (unless merged changes are fetched), revisions
	 * created before the minimum creation timestamp and changes whose current
	 * revision was not created after the scan start.
	 */
	private List<ChangeInfo> filterIrrelevantChanges(
			List<ChangeInfo> changesToPull,
			long scanStartTimestamp
	) {

		Stream<ChangeInfo> changesToFilter = changesToPull.stream();

		changesToFilter = changesToFilter
			.filter(change -> {
				if ("ABANDONED".equals(change.getStatus())) {
					return false;
				}

				if (fetchMergedChanges) {
					return true;
				}

				return !"MERGED".equals(change.getStatus());
			});

		if (minimumCreationTimestamp != null) {
			Instant minimumCreationInstant = Instant.ofEpochMilli(minimumCreationTimestamp);

			// Mutates the revision maps of the ChangeInfo objects in place, so later steps,
			// including calculateRefSpecs, see only revisions created at or after the minimum.
			changesToFilter = changesToFilter
					.peek(change -> change.getRevisions().entrySet().removeIf(revisionInfoEntry -> revisionInfoEntry.getValue().getCreationInstant().isBefore(minimumCreationInstant)));
		}

		Instant lastScanInstant = Instant.ofEpochMilli(scanStartTimestamp);
		// A change is kept only if its current revision still exists after the pruning above and
		// was created strictly after the scan start. A change whose current revision is older is
		// dropped, even if older patch sets are new.
		changesToFilter = changesToFilter
			.filter(change -> {
				Optional<RevisionInfo> revisionInfo = change.getCurrentRevisionInfo();

				return revisionInfo.filter(info -> info.getCreationInstant().isAfter(lastScanInstant)).isPresent();
			});

		return changesToFilter.collect(Collectors.toList());
	}

	@Override
	protected void onSynchronizeSuccessful() throws RepositoryException {
		super.onSynchronizeSuccessful();
		if (potentialLastUpdateTimestamp == null) {
			// if we did not check with gerrit, we don't update the config
			return;
		}
		try {
			LOGGER.info("Persisting last update for Gerrit changes: {} ({})",
					() -> DateTimeUtils.getUiFormattedDateString(potentialLastUpdateTimestamp),
					() -> potentialLastUpdateTimestamp);
			StoredConfig config = repository.getRepository().getConfig();
			config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_UPDATE_KEY_NAME,
					potentialLastUpdateTimestamp);
			// The full-scan timestamp is written only for a run that started a full scan. It is
			// cleared afterwards so that later incremental runs do not overwrite it.
			if (potentialLastFullScanTimestamp != null) {
				config.setLong(MELNEVO_GIT_SECTION_NAME, null, LAST_GERRIT_FULL_SCAN_KEY_NAME,
						potentialLastFullScanTimestamp);
				LOGGER.debug("Periodic full scan at '{}' finished.", potentialLastFullScanTimestamp);
				potentialLastFullScanTimestamp = null;
			}
			// Both keys are saved together, so that the full-scan and update timestamps stay
			// consistent in .git/config.
			config.save();
		} catch (IOException e) {
			throw new RepositoryException("Problem persisting config.", e);
		}
	}

	private UnmodifiableSet<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
		LOGGER.debug(() -> "Computing ref specs based on  " + changesToPull.size() + " change infos from Gerrit: "
				+ changesToPull);
		Set<RefSpec> refSpecsToPull = new HashSet<>();
		for (ChangeInfo changeInfo : changesToPull) {
			// change refs are sharded by the last two digits of the change number
			String bucketNumber = String.format("%02d", changeInfo.getNumber());
			bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);
			String refBaseString = GERRIT_CHANGE_REF_PREFIX + bucketNumber + "/" + changeInfo.getNumber() + "/";

			Optional<RevisionInfo> revisionInfo = changeInfo.getCurrentRevisionInfo();

			// Changes without a resolvable current revision get no ref specs, even if other
			// revisions are listed.
			if (revisionInfo.isEmpty()) {
				continue;
			}
			// for all patch set revisions of each change
			for (var revision : changeInfo.getRevisions().values()) {
				String patchSetRef = refBaseString + revision.getNumber();
				Ref existingRef = repository.getRepository().exactRef(patchSetRef);
				// Patch-set refs are immutable in Gerrit, so refs already present locally are not
				// fetched again. The leading "+" allows a non-fast-forward update.
				if (existingRef == null) {
					refSpecsToPull.add(new RefSpec("+" + patchSetRef + ":" + patchSetRef));
				}
			}
		}

		return CollectionUtils.asUnmodifiable(refSpecsToPull);
	}

	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName,
			ICommitTree commitTree) throws RepositoryException, StorageException {
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfo = createGitRevisionToGerritCommitInfo();
		LOGGER.debug(() -> "Git revision to Gerrit commit infos: " + gitRevisionToGerritCommitInfo);

		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository.getRepository());

		// This set is modified in place below and written back only if it grew, so the diff size
		// check runs once per commit across runs.
		HashSet<String> precheckedCommits = gitParameters.getGitInfoIndex().getNodesSafeToProcess();
		int precheckedCommitsSize = precheckedCommits.size();

		for (CommitGraphNode commitGraphNode : nodesByName.values()) {
			String revision = extractGitRevision(commitGraphNode);
			GerritCommitInfo gerritCommitInfo = gitRevisionToGerritCommitInfo.get(revision);
			if (gerritCommitInfo != null) {
				// Named branches take priority. Only unlabeled or anonymous nodes are relabeled to
				// a Gerrit change branch.
				if (commitGraphNode.hasBranchNameSet() && !GitRefUtils.isAnonymousBranchName(
						commitGraphNode.getBranchName())) {
					// do not override commits already labeled to a named branch
					LOGGER.debug("Revision {} already has a branch name set {}", () -> revision,
							commitGraphNode::getBranchName);
				} else {
					if (!precheckedCommits.contains(gerritCommitInfo.getCommitHash())) {
						// Too-large patch sets stay unlabeled and are not added to the prechecked
						// set, so they are checked again on every run.
						if (patchSetDiffTooLarge(diffFormatter, commitGraphNode)) {
							// commit does too many files changed, skipping it
							continue;
						}
						// Remember that this commit passed the diff size check.
						precheckedCommits.add(commitGraphNode.getName());
					}

					LOGGER.debug("Labeling revision {} to Gerrit branch {}", () -> revision,
							gerritCommitInfo::getBranchName);
					commitGraphNode.setBranchName(gerritCommitInfo.getBranchName());
				}
			}
		}

		if (precheckedCommitsSize < precheckedCommits.size()) {
			// update prechecked status for future runs
			gitParameters.getGitInfoIndex().setNodesSafeToProcess(precheckedCommits);
		}
	}

	private static boolean patchSetDiffTooLarge(DiffFormatter differ, CommitGraphNode commitGraphNode) {
		// Root commits have no parent to diff against and are never treated as too large.
		if (commitGraphNode.getFirstParent() == null) {
			return false;
		}
		try {
			List<DiffEntry> diffs = differ.scan(commitGraphNode.getFirstParent().getCommit().getTree(),
					commitGraphNode.getCommit().getTree());
			if (diffs.size() <= MAX_GERRIT_FILES_CHANGED_PER_COMMIT) {
				return false;
			}
			return true;
		} catch (IOException e) {
			LOGGER.warn("Could not calculate diff between '" + commitGraphNode.getFirstParent().getCommit().getName()
					+ "' and '" + commitGraphNode.getCommit().getName() + "'. Skipping...");
			// A diff that cannot be computed counts as too large, so the commit is skipped rather
			// than imported unchecked.
			return true;
		}
	}

	/**
	 * Maps each Git revision to the corresponding {@link GerritCommitInfo} parsed
	 * from the change refs of the {@link #repository}.
	 */
	private @NonNull Map<String, GerritCommitInfo> createGitRevisionToGerritCommitInfo() throws RepositoryException {
		Collection<GerritCommitInfo> gerritCommitInfos = GerritUtils
				.parseChangeReferences(repository.getChangeRefs());

		return createGitRevisionToGerritCommitInfo(gerritCommitInfos);
	}

	/** Creates the mapping pure and simple. Extracted to separate method to make it testable. */
	@VisibleForTesting
	static @NonNull Map<String, GerritCommitInfo> createGitRevisionToGerritCommitInfo(
			Collection<GerritCommitInfo> gerritCommitInfos) {
		Map<String, GerritCommitInfo> gitRevisionToGerritCommitInfos = HashMap.newHashMap(gerritCommitInfos.size());
		for (GerritCommitInfo gerritCommitInfo : gerritCommitInfos) {
			String gitRevision = gerritCommitInfo.getCommitHash();
			gitRevisionToGerritCommitInfos.compute(gitRevision, (ignored, existingGerritCommitInfo) -> {
				if (existingGerritCommitInfo == null) {
					return gerritCommitInfo;
				}
				LOGGER.warn(
						"Picking Gerrit change with higher change or patch set number for revision {} with multiple Gerrit patch sets: {}, {}",
						gitRevision, existingGerritCommitInfo, gerritCommitInfo);
				// When one revision occurs in several patch sets, the highest change number wins,
				// then the highest patch-set number. For example, 12/3 beats 12/2, and 13/1 beats
				// both.
				if (existingGerritCommitInfo.changeNumber < gerritCommitInfo.changeNumber) {
					return gerritCommitInfo;
				}
				if (existingGerritCommitInfo.changeNumber == gerritCommitInfo.changeNumber
						&& existingGerritCommitInfo.patchSetNumber < gerritCommitInfo.patchSetNumber) {
					return gerritCommitInfo;
				}
				return existingGerritCommitInfo;
			});
		}
		return gitRevisionToGerritCommitInfos;
	}

	@Override
	protected void filterExcludedBranches(Map<String, CommitGraphNode> nodesByName)
			throws StorageException {
		super.filterExcludedBranches(nodesByName);

		// remove root nodes on Gerrit change branches (i.e. change branches without parent)
		for (CommitGraphNode node : CollectionUtils.topSortNoCyclesExpected(nodesByName.values(),
				CommitGraphNode::getSuccessors)) {
			// A Gerrit change branch without a parent would be imported as a full import commit,
			// which is expensive.
			if (node.isRoot() && GerritUtils.isGerritBranch(node.getBranchName())) {
				LOGGER.warn(
						"Removing node on Gerrit change branch which has no parent to avoid expensive import commits on Gerrit change branches: {}",
						node);
				node.remove();
				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * Returns the branch names of all Gerrit change references in the repository.
	 */
	public List<String> getVirtualBranches() throws RepositoryException {
		return CollectionUtils.map(GerritUtils.parseChangeReferences(repository.getChangeRefs()),
				GerritPatchSetInfo::getBranchName);
	}

	@Override
	public boolean isGerritConnection() {
		return true;
	}

	@Override
	public Long getGerritMinimalCreationTimestamp() {
		return minimumCreationTimestamp;
	}

	/**
	 * Extracts the Git revision from the given commit graph node.
	 */
	private static String extractGitRevision(CommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getName();
	}

	private GerritRestClient createGerritRestClient() {
		return new GerritRestClient(gerritUrl.toString(), userName, password, Collections.emptyList(), (int) readTimeout.toSeconds(),
				authenticationMode);
	}

	/**
	 * Get the start date of the new scan.
	 */
	private long getScanStartTimestamp() {
		long minimumStartTimestamp = getMinimumStartTimestamp();
		long scanStartTimestamp = getScanStartTimestamp(minimumStartTimestamp,
				getLastGerritUpdate(), getLastFullScan(), fullScanIntervalMillis, scanOverlapMillis);
		// A start equal to the minimum is treated as a full scan. This also holds on the first
		// pull, where both stored timestamps read as 0, so the full-scan timestamp is recorded for
		// persisting.
		if (scanStartTimestamp == minimumStartTimestamp) {
			LOGGER.info("Starting full scan for Gerrit at '{}'.", minimumStartTimestamp);
			potentialLastFullScanTimestamp = minimumStartTimestamp;
		}
		return scanStartTimestamp;
	}

	@VisibleForTesting
	static long getScanStartTimestamp(long minimumStartTimestamp, long lastScanEndTimestamp,
			long lastFullScanEndTimestamp, long fullScanIntervalMillis, long scanOverlapMillis) {
		// A full scan is due once the last incremental scan ended more than the interval after the
		// last full scan. With the default interval of Long.MAX_VALUE this is never true, unless
		// the difference overflows.
		if (lastScanEndTimestamp - lastFullScanEndTimestamp > fullScanIntervalMillis) {
			return minimumStartTimestamp;
		}

		// scan from a timestamp before the last scan's end by the configured overlap
		return Math.max(lastScanEndTimestamp - scanOverlapMillis, minimumStartTimestamp);
	}

	/**
	 * The minimum timestamp, based on the analysis start and the minimum revision
	 * creation timestamp - no changes before this timestamp will be imported by
	 * this connector instance. If no minimum creation timestamp is set, returns the
	 * analysis start.
	 */
	private long getMinimumStartTimestamp() {
		long analysisStartEpochMillis = getAnalysisStart().toEpochMilli();
		if (minimumCreationTimestamp == null) {
			return analysisStartEpochMillis;
		}
		// The later of the analysis start and the minimum creation timestamp, so neither bound is
		// undercut.
		return Math.max(analysisStartEpochMillis, minimumCreationTimestamp);
	}

	/**
	 * Reads the timestamp of the last update from the local git configuration
	 * file.<br>
	 * Returns 0, if this is the first pull.
	 */
	private long getLastGerritUpdate() {
		// Returns 0 when the key is absent. This makes the start fall back to the minimum start
		// timestamp, which triggers a full scan.
		return this.repository.getRepository().getConfig()
			.getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME, 0L);
	}

	/**
	 * Reads the timestamp of the last time, a full scan for Gerrit changes was
	 * performed from the local git configuration file.<br>
	 * Returns 0, if this is the first pull.
	 */
	private long getLastFullScan() {
		return this.repository.getRepository().getConfig()
			.getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_FULL_SCAN_KEY_NAME, 0L);
	}

	@Override
	protected boolean isExcluded(Ref ref) {
		if (ref.getName().isEmpty()) {
			return super.isExcluded(ref);
		}

		// Gerrit change refs are never excluded, regardless of the branch patterns of the base
		// class. Refs with an empty name defer entirely to the base class.
		return !ref.getName().startsWith(GERRIT_CHANGE_REF_PREFIX)
				&& super.isExcluded(ref);
	}
}
