package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Resolves finding IDs against a remote Melnevo instance. When remote
 * tracking is configured, attempts to resolve local findings against IDs
 * already known by the remote instance before falling back to local tracking.
 *
 * <p>It fetches remote IDs for findings to be analyzed and obtains a Bloom
 * filter snapshot of the remote's finding IDs, which is used to decide on
 * collisions with locally tracked IDs.
 */
class RemoteFindingIdResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectAnalysisProgressIndex progressIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RemoteTrackingStateIndex remoteTrackingStateIndex;

	RemoteFindingIdResolver() {
	}

	/**
	 * Constructor for testing — allows injecting pre-initialized dependencies.
	 */
	@TestOnly
	RemoteFindingIdResolver(
		ServerOptionIndex serverOptionIndex,
		ProjectAnalysisProgressIndex progressIndex,
		RemoteTrackingStateIndex remoteTrackingStateIndex
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.progressIndex = progressIndex;
		this.remoteTrackingStateIndex = remoteTrackingStateIndex;
	}

	/**
	 * Resolve external IDs for findings that need analysis, apply
	 * conflict rejection, and populate the Bloom filter holder. No-ops when
	 * remote tracking is not configured.
	 *
	 * @param findings             all findings of the current analysis
	 * @param findingsToBeAnalyzed input list of findings not yet tracked,
	 *                             modified in-place
	 * @param oldToNewFindingIdMap output: old finding ID → external ID mapping
	 * @param currentCommit        current commit for the remote lookup
	 * @param projectId            project identifier for remote HTTP calls
	 * @param remoteBloomFilterHolder output: snapshot of the remote's finding IDs
	 */
	void resolve(
		List<TrackedFinding> findings,
		List<TrackedFinding> findingsToBeAnalyzed,
		TrackedFindingsByIdIndex trackedFindingsByIdIndex,
		Set<String> trackedBaselineIds,
		CommitDescriptor currentCommit,
		PublicProjectId projectId,
		Map<String, String> oldToNewFindingIdMap,
		Map<String, List<String>> remoteCandidatesByFindingId,
		AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder
	) throws StorageException {
		// Must run before the URL check. During initial analysis it resets an open breaker, and
		// the check below would otherwise still see it open and skip remote tracking.
		initialize(projectId);
		Optional<URI> maybeFindingLookupURL = getRemoteFindingLookupUrlIfActive(projectId);
		if (maybeFindingLookupURL.isEmpty()) {
			return;
		}

		RemoteFindingsTrackingServerOption serverOption =
			(RemoteFindingsTrackingServerOption) ServerOptionRegistry.getInstance()
				.getServerOption("findings.remote-tracking", RemoteFindingsTrackingServerOption.class, serverOptionIndex);
		// A missing or disabled server option turns this run into a no-op, even when a lookup URL
		// is configured.
		if (serverOption == null || !serverOption.enabled) {
			return;
		}

		RemoteFindingsRetriever remoteFindingsRetriever =
			new RemoteFindingsRetriever(projectId, serverOption, maybeFindingLookupURL.get());

		ERemoteLookupOutcome lookupOutcome = fetchRemoteIds(findings, findingsToBeAnalyzed,
			remoteFindingsRetriever, currentCommit, oldToNewFindingIdMap,
			trackedBaselineIds, remoteCandidatesByFindingId, projectId);

		// If the remote is unavailable, only the persisted filter is used; otherwise
		// the persisted filter or, if there is none, a freshly fetched one.
		ByteArrayBloomFilter bloomFilter;
		// After an I/O failure no new filter is fetched, because the remote has just proven
		// unreachable. A filter persisted earlier in the analysis can still be used to judge
		// collisions.
		if (lookupOutcome == ERemoteLookupOutcome.REMOTE_UNAVAILABLE) {
			bloomFilter = remoteTrackingStateIndex.getBloomFilter().orElse(null);
		} else {
			bloomFilter = getBloomFilter(remoteFindingsRetriever).orElse(null);
			if (bloomFilter == null) {
				// Without a filter, collisions cannot be judged. Disable remote tracking for this project.
				openBreakerAndLog(projectId,
					"Remote instance provided no finding ID Bloom filter (it may be unreachable, not serve this project, or use an incompatible filter format)");
			}
		}
		// With a null filter, every remote resolution is undone. Without a snapshot, a collision
		// with a local ID cannot be checked.
		applyBloomFilterSnapshot(bloomFilter, findings, findingsToBeAnalyzed,
			trackedFindingsByIdIndex, oldToNewFindingIdMap, remoteCandidatesByFindingId,
			remoteBloomFilterHolder);
	}

	private static void applyBloomFilterSnapshot(
		@Nullable ByteArrayBloomFilter bloomFilter,
		List<TrackedFinding> findings,
		List<TrackedFinding> findingsToBeAnalyzed,
		TrackedFindingsByIdIndex trackedFindingsByIdIndex,
		Map<String, String> oldToNewFindingIdMap,
		Map<String, List<String>> remoteCandidatesByFindingId,
		AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder)
		throws StorageException {
		// A null filter leaves remoteBloomFilterHolder unchanged, so callers see no snapshot for
		// this run.
		if (bloomFilter == null) {
			returnRemoteIdsToLocalTracking(oldToNewFindingIdMap, findings, findingsToBeAnalyzed,
				remoteCandidatesByFindingId);
			return;
		}

		// The holder is set before collisions are rejected, so callers get the same snapshot that
		// was used for the decisions below.
		remoteBloomFilterHolder.set(bloomFilter);

		// Reject conflicting remote IDs based on the Bloom filter snapshot
		rejectConflictingRemoteIds(oldToNewFindingIdMap, findings, findingsToBeAnalyzed,
			trackedFindingsByIdIndex, bloomFilter);

		LOGGER.debug("Remote tracking active, findings resolved remotely: {}, unresolved: {}",
			oldToNewFindingIdMap.size(), findingsToBeAnalyzed.size());
	}

		private static void returnRemoteIdsToLocalTracking(
			Map<String, String> oldToNewFindingIdMap,
			List<TrackedFinding> findings,
			List<TrackedFinding> findingsToBeAnalyzed,
			Map<String, List<String>> remoteCandidatesByFindingId) {
		// Skips logging when nothing was resolved or suggested, which is the usual case after the
		// remote was unavailable from the first batch.
		if (oldToNewFindingIdMap.isEmpty() && remoteCandidatesByFindingId.isEmpty()) {
			return;
		}

		// Iterates all findings rather than the map, so re-added findings keep their original
		// order. Only findings that were actually resolved remotely are re-added. Candidate-only
		// findings never left findingsToBeAnalyzed.
		for (TrackedFinding finding : findings) {
			if (oldToNewFindingIdMap.containsKey(finding.getId())) {
				findingsToBeAnalyzed.add(finding);
			}
		}

		LOGGER.debug(
			"Returned {} remotely resolved finding(s) and {} remote candidate suggestion(s) to local tracking "
				+ "because no Bloom filter snapshot of the remote's IDs is available.",
			oldToNewFindingIdMap.size(), remoteCandidatesByFindingId.size());
		// Both maps are cleared after logging, so the log still reports their sizes.
		oldToNewFindingIdMap.clear();
		remoteCandidatesByFindingId.clear();
	}

	/** Open the circuit breaker and log the reason. */
	private void openBreakerAndLog(PublicProjectId projectId, String reason) throws StorageException {
		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		// markOpen returning false is taken to mean the breaker was already open, which keeps the
		// error from being logged again on repeated failures.
		if (breaker.markOpen(DateTimeUtils.millisNow())) {
			LOGGER.error("{} for project {}. Circuit breaker opened, disabling remote tracking until re-analysis.", reason,
				projectId);
		}
	}

	/**
	 * Initialize for the current analysis run. Resets the circuit breaker
	 * and clears the persisted Bloom filter during the initial analysis
	 * (re-analysis), allowing remote tracking to reconnect.
	 *
	 * <p>Must be called before {@link #getRemoteFindingLookupUrlIfActive} so that a reset circuit breaker
	 * is taken into account there.
	 */
	private void initialize(PublicProjectId projectId) throws StorageException {
		EAnalysisState analysisState = progressIndex.getAnalysisState();
		// Only INITIAL_ANALYSIS resets state. HISTORY_ANALYSIS keeps both the breaker and the
		// persisted filter from earlier commits.
		boolean isReanalysisOrInitialAnalysis = analysisState == EAnalysisState.INITIAL_ANALYSIS;
		if (isReanalysisOrInitialAnalysis) {
			RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
			boolean resumeTrackingWhenRemotesAreInSync = breaker.isOpen();
			if (resumeTrackingWhenRemotesAreInSync) {
				breaker.reset();
				LOGGER.info("Reset remote tracking circuit breaker for project {} due to re-analysis", projectId);
			}

			// The persisted filter is dropped whether or not the breaker was open, so the first
			// commit of a re-analysis fetches a fresh snapshot from the remote.
			remoteTrackingStateIndex.removeBloomFilter();
			LOGGER.info("Cleared persisted Bloom filter for project {} due to re-analysis", projectId);
		}
	}

	/**
	 * Determine whether remote tracking should proceed. Returns the finding lookup URL if all preconditions are met,
	 * empty otherwise. Checks (in order): URL configured, circuit breaker open,
	 * analysis state.
	 */
	private Optional<URI> getRemoteFindingLookupUrlIfActive(PublicProjectId projectId) throws StorageException {
		Optional<URI> maybeFindingLookupURL = remoteTrackingStateIndex.getFindingLookupURL();
		if (maybeFindingLookupURL.isEmpty()) {
			LOGGER.debug("Remote tracking not applicable: no finding lookup URL configured");
			return Optional.empty();
		}

		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		// An open breaker stays open across history commits until the next initial analysis resets
		// it in initialize.
		if (breaker.isOpen()) {
			LOGGER.debug("Remote tracking disabled for project {}: circuit breaker is open (awaiting re-analysis)",
				projectId);
			return Optional.empty();
		}

		EAnalysisState analysisState = progressIndex.getAnalysisState();
		// Remote lookup applies only to the initial and history analysis phases. In every other
		// state, local tracking is used.
		if (analysisState != EAnalysisState.INITIAL_ANALYSIS
			&& analysisState != EAnalysisState.HISTORY_ANALYSIS) {
			LOGGER.debug("Remote tracking not applicable: analysis state is {} (expected INITIAL or HISTORY)",
				analysisState);
			return Optional.empty();
		}

		return maybeFindingLookupURL;
	}

	/**
	 * Fetch remote IDs for findings that do not have locally tracked IDs.
	 * Populates {@code oldToNewFindingIdMap} and
	 * removes resolved findings from {@code findingsToBeAnalyzed}.
	 *
	 * <p>On an I/O failure of the remote lookup, opens the circuit breaker.
	 *
	 * @return the outcome of the lookup
	 */
	private ERemoteLookupOutcome fetchRemoteIds(
		List<TrackedFinding> findings,
		List<TrackedFinding> findingsToBeAnalyzed,
		RemoteFindingsRetriever remoteFindingsRetriever,
		CommitDescriptor currentCommit,
		Map<String, String> oldToNewFindingIdMap,
		Set<String> trackedBaselineIds,
		Map<String, List<String>> remoteCandidatesByFindingId,
		PublicProjectId projectId)
		throws StorageException {
		UnresolvedCommitDescriptor unresolvedCommitDescriptor = currentCommit.toUnresolvedCommitDescriptor();

		int initialSize = findingsToBeAnalyzed.size();
		int batchOffset = 0;
		// Track which remote IDs have been assigned within this run to prevent duplicates.
		// Seeded with IDs already claimed locally (the tracked baseline), so the remote
		// can never assign one of those IDs to another finding.
		Set<String> usedRemoteIds = new HashSet<>(trackedBaselineIds);
		List<TrackedFinding> findingsToBeAnalyzedCopy = new ArrayList<>(findingsToBeAnalyzed);
		int batchSize = MelnevoSystemProperties.FINDING_TRACKING_BATCH_SIZE.getValue();
		// Partitions a copy rather than the live list, because updateFindingIdsFromRemote removes
		// resolved findings from findingsToBeAnalyzed while batches are still being iterated. For
		// example, with 2,500 pending findings and a batch size of 1,000, the batches are 1,000,
		// 1,000 and 500 long, and the offsets are 0, 1,000 and 2,000.
		for (List<TrackedFinding> findingsToBeAnalyzedSubList : Lists.partition(findingsToBeAnalyzedCopy, batchSize)) {
			try {
				List<FindingLookupResult> lookupResults =
					remoteFindingsRetriever.getFindingsIdsFromOtherInstance(findingsToBeAnalyzedSubList, unresolvedCommitDescriptor);
				updateFindingIdsFromRemote(findings, batchOffset, lookupResults, oldToNewFindingIdMap,
					findingsToBeAnalyzed, usedRemoteIds, remoteCandidatesByFindingId);
			} catch (UnresolvableRemoteCommitException e) {
				// The target merely cannot resolve this one commit. That does NOT mean the
				// target is down — keep remote tracking active for the remaining
				// commits and fall back to local tracking for this one only.
				LOGGER.debug("{}. Using local tracking for this commit; remote tracking stays active for the remaining commits.",
					e.getMessage());
				// Findings resolved in earlier batches of this commit stay resolved. Later batches
				// are not looked up, so their findings stay pending and are tracked locally.
				return ERemoteLookupOutcome.UNRESOLVABLE_COMMIT;
			} catch (IOException e) {
				LOGGER.error("Remote findings lookup failed for project {}. Falling back to local tracking.", projectId, e);
				openBreakerAndLog(projectId, "Remote findings lookup failed");
				// Batches that succeeded before the failure stay applied. This reports how many
				// findings they resolved.
				int resolved = initialSize - findingsToBeAnalyzed.size();
				LOGGER.debug("Remote tracking: resolved {} of {} findings before breaker opened", resolved, initialSize);
				return ERemoteLookupOutcome.REMOTE_UNAVAILABLE;
			}
			// The offset advances only after a batch succeeds. Both exception paths return early,
			// so a failed batch never shifts the index for later batches.
			batchOffset += findingsToBeAnalyzedSubList.size();
		}

		int resolved = initialSize - findingsToBeAnalyzed.size();
		LOGGER.debug("Remote tracking: resolved {} of {} findings", resolved, initialSize);
		return ERemoteLookupOutcome.SUCCESS;
	}

	/**
	 * Apply lookup results: for entries with exactly one unused remote ID, add
	 * to the remote ID map and remove from the findings-to-analyze list.
	 * Entries with several possible IDs are stored as candidates. Empty-result
	 * entries keep the locally tracked ID.
	 */
	@VisibleForTesting
	static void updateFindingIdsFromRemote(
		List<TrackedFinding> findings, int batchOffset,
		List<FindingLookupResult> lookupResults,
		Map<String, String> oldToNewFindingIdMap,
		List<TrackedFinding> findingsToBeAnalyzed,
		Set<String> usedRemoteIds,
		Map<String, List<String>> remoteCandidatesByFindingId
	) {
		Set<String> resolvedFindingIds = new HashSet<>();
		for (int i = 0; i < lookupResults.size(); i++) {
			FindingLookupResult lookupResult = lookupResults.get(i);
			List<String> possibleIds = lookupResult.findingIds();
			// An empty result means the remote has no match. The finding stays pending and is
			// tracked locally.
			if (possibleIds.isEmpty()) {
				continue;
			}
			TrackedFinding oldFinding = findings.get(batchOffset + i);

			// Ambiguous results are neither put into oldToNewFindingIdMap nor reserved in
			// usedRemoteIds. These findings stay in findingsToBeAnalyzed.
			if (possibleIds.size() > 1) {
				// More than one possible target ID: store the candidates instead of resolving the finding here.
				remoteCandidatesByFindingId.put(oldFinding.getId(), possibleIds);
				continue;
			}

			String remoteId = possibleIds.getFirst();
			// Set.add returns false for an ID that is already in the baseline or was taken earlier
			// in this run, so the check and the reservation happen in one step.
			if (!usedRemoteIds.add(remoteId)) {
				// We already have a finding with this ID
				LOGGER.debug("Skipping duplicate remote finding ID {} for {}", remoteId, oldFinding.getLocation());
				continue;
			}

			// Found remote ID
			oldToNewFindingIdMap.put(oldFinding.getId(), remoteId);
			resolvedFindingIds.add(oldFinding.getId());
		}
		if (resolvedFindingIds.isEmpty()) {
			return;
		}

		// Removal happens once after the loop, using IDs collected in a set, so each batch walks
		// the pending list only once instead of once per resolved finding.
		findingsToBeAnalyzed.removeIf(potentialNewFinding -> resolvedFindingIds.contains(potentialNewFinding.getId()));
	}

	/**
	 * Prevent conflicts between remote IDs and locally tracked IDs. Checks each remote
	 * ID against the local tracking index: if a locally tracked finding already holds
	 * that ID, the collision is rejected (returned to local tracking) unless the Bloom
	 * filter snapshot shows that the remote knows the ID, in which case it is accepted.
	 *
	 * <p>Rejected remote IDs are removed from {@code oldToNewFindingIdMap} and their
	 * corresponding findings are re-added to {@code findingsToBeAnalyzed} so they
	 * receive local tracking.
	 */
	@VisibleForTesting
	static void rejectConflictingRemoteIds(
		Map<String, String> oldToNewFindingIdMap,
		List<TrackedFinding> allFindings,
		List<TrackedFinding> findingsToBeAnalyzed,
		TrackedFindingsByIdIndex trackedFindingsByIdIndex,
		@NonNull ByteArrayBloomFilter bloomFilter
	) throws StorageException {
		if (oldToNewFindingIdMap.isEmpty()) {
			return;
		}

		Map<String, TrackedFinding> remoteIdToFinding = getFindingByRemoteFindingID(oldToNewFindingIdMap, allFindings);

		List<String> remoteIds = new ArrayList<>(remoteIdToFinding.keySet());
		// The lookup results are read by position, so existingFindings.get(i) must line up with
		// remoteIds.get(i). A null entry means no locally tracked finding holds that ID.
		List<TrackedFinding> existingFindings = trackedFindingsByIdIndex.getFindings(remoteIds);

		List<String> acceptedCollisions = new ArrayList<>();
		List<String> rejectedCollisions = new ArrayList<>();
		for (int i = 0; i < remoteIds.size(); i++) {
			TrackedFinding existingFinding = existingFindings.get(i);
			if (existingFinding == null) {
				continue;
			}

			// Remote ID collides with a locally tracked ID.
			String remoteId = remoteIds.get(i);
			// Remote IDs are hex strings, and the filter is queried on their decoded bytes. A
			// Bloom filter can give a false positive but never a false negative, so a "known"
			// answer can wrongly accept a collision, while an "unknown" answer is always reliable.
			boolean knownToRemoteAtSnapshotTime =
				bloomFilter.contains(StringUtils.decodeFromHex(remoteId));
			if (knownToRemoteAtSnapshotTime) {
				// The remote knew this ID at snapshot time: accept the collision
				acceptedCollisions.add(remoteId);
				continue;
			}

			// Unknown to the remote: reject the remote ID and return the finding to local tracking.
			rejectedCollisions.add(remoteId);
			TrackedFinding rejectedFinding = remoteIdToFinding.get(remoteId);
			// The map is keyed by the finding's own ID, not the remote ID. The finding is
			// therefore looked up through remoteIdToFinding before its entry is removed.
			oldToNewFindingIdMap.remove(rejectedFinding.getId());
			findingsToBeAnalyzed.add(rejectedFinding);
		}
		logCollisions(acceptedCollisions, rejectedCollisions);
	}

	private static void logCollisions(List<String> acceptedCollisions, List<String> rejectedCollisions) {
		if (!acceptedCollisions.isEmpty()) {
			LOGGER.debug(
				"Accepted {} remote finding ID(s) that collide with local findings (remote is authoritative). IDs: {}",
				acceptedCollisions.size(), acceptedCollisions
			);
		}

		if (!rejectedCollisions.isEmpty()) {
			LOGGER.debug(
				"Rejected {} remote finding ID(s) not in Bloom filter snapshot that collide with local findings. IDs: {}",
				rejectedCollisions.size(), rejectedCollisions
			);
		}
	}

	/**
	 * Maps each remote ID to the local finding it was resolved for.
	 *
	 * @return Remote ID to finding map for all remotely resolved findings
	 */
	private static Map<String, TrackedFinding> getFindingByRemoteFindingID(
		Map<String, String> oldToNewFindingIdMap,
		List<TrackedFinding> allFindings
	) {
		// If two findings mapped to the same remote ID, the later one in allFindings would
		// overwrite the earlier one. usedRemoteIds keeps that from happening within a run.
		Map<String, TrackedFinding> remoteIdToFinding = new HashMap<>();

		for (TrackedFinding finding : allFindings) {
			String remoteId = oldToNewFindingIdMap.get(finding.getId());
			if (remoteId != null) {
				remoteIdToFinding.put(remoteId, finding);
			}
		}
		return remoteIdToFinding;
	}

	private Optional<ByteArrayBloomFilter> getBloomFilter(RemoteFindingsRetriever remoteFindingsRetriever)
		throws StorageException {

		// A persisted filter takes precedence, so all commits between re-analyses are checked
		// against the same snapshot. A fetched filter is persisted only when it is present.
		Optional<ByteArrayBloomFilter> cachedBloomFilter = remoteTrackingStateIndex.getBloomFilter();
		if (cachedBloomFilter.isPresent()) {
			return cachedBloomFilter;
		}

		Optional<ByteArrayBloomFilter> fetchedBloomFilter = remoteFindingsRetriever.getFindingIdBloomFilter();
		if (fetchedBloomFilter.isPresent()) {
			remoteTrackingStateIndex.setBloomFilter(fetchedBloomFilter.get());
		}
		return fetchedBloomFilter;
	}

	/** Outcome of a single {@link #fetchRemoteIds} attempt. */
	private enum ERemoteLookupOutcome {
		/** Lookup completed (possibly resolving only some findings). */
		SUCCESS,
		/** This one commit could not be resolved remotely; remote tracking stays active. */
		UNRESOLVABLE_COMMIT,
		/** Remote is unavailable (I/O failure); the circuit breaker has been opened. */
		REMOTE_UNAVAILABLE
	}
}
