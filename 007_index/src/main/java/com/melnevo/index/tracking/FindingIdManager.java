package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingMinHasher;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Assigns IDs to findings that are encountered for the first time in a CEI.
 */
public class FindingIdManager {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The prefix for temporary IDs used for dummy IDs during ID assignment. */
	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/** Number of matching criteria needed to consider a finding a potential match. */
	private static final int MIN_MATCHING_CRITERIA = 3;

	/**
	 * Maximum number of findings that are considered for tracking in one batch. This is to avoid out of memory issues
	 * due to excessive batch size.
	 */
	private static final int MAX_FINDING_TRACKING_BATCH_SIZE = 2000;

	/**
	 * Limit the number of candidates to avoid runaway array sizes if we have for some reason a huge number of
	 * candidates.
	 */
	private static final int MAX_CANDIDATES_PER_FINDING = 20;

	/** Default value for the similarity threshold. */
	private static final double SIMILARITY_THRESHOLD = 0.5;

	/** The findings identification index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIdentificationIndex findingIdentificationIndex;

	/**
	 * The cross-branch finding blacklist index, used for temporarily making sure that finding blacklists are correctly
	 * transferred to the target branch, see {@link BranchAgnosticFindingBlacklistIndex}.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	/**
	 * Is a marker that makes the calculation of the finding IDs deterministic. It prevents the inclusion of the commit
	 * timestamp in the finding id hash.
	 */
	private String defaultBranchName;

	/** Default constructor. */
	public FindingIdManager() {

	}

	/** Constructor used by the unit tests. */
	@VisibleForTesting
	FindingIdManager(FindingIdentificationIndex findingIdentificationIndex,
					 BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex) {
		this.findingIdentificationIndex = findingIdentificationIndex;
		this.crossBranchBlacklistIndex = crossBranchBlacklistIndex;
	}

	/**
	 * Initializes state at commit.
	 */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Counter used by {@link #getNextTempId()} to create IDs. */
	private int tempIdCounter = 0;

	/** Reused random number generator. */
	private final Random random = new Random();

	/**
	 * Obtains the next unused temporary ID. This ID will definitely be replaced by a regular ID afterwards but for
	 * convenience reasons the rest of the findings tracking mechanism can work with these temporary IDs.
	 */
	public String getNextTempId() {
		// The counter is per instance and never resets, so temporary IDs stay distinct for as long
		// as this manager lives.
		return TEMP_ID_PREFIX + (tempIdCounter++);
	}

	/**
	 * Determines IDs for a list of findings that are currently considered untracked, i.e. they have no ID on them.
	 * 
	 * @param findings
	 *            the findings that are untracked.
	 * @param findingsAddedInBranch
	 *            the findings added in the respective branch
	 * @param trackedElementByUniformPath
	 *            A map of the prepared tracked element by uniform path
	 * @param currentCommit
	 *            the current commit.
	 * @param trackedFindingsByIdIndex
	 *            the index to use for checking for the existence of a finding with an ID.
	 */
	public Map<String, String> determineIds(List<TrackedFinding> findings, List<TrackedFinding> findingsAddedInBranch,
			Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex) throws StorageException {

		LOGGER.debug("About to determine IDs for " + findings.size() + " untracked findings");

		// IDs already given to findings added in this branch must not be handed out again.
		Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);

		List<String[]> candidatesByFindingId = new ArrayList<>();
		List<Integer> bestMatchCriteriaCount = new ArrayList<>();
		// Partition the findings to prevent an OutOfMemoryError
		// for large inputs
		for (List<TrackedFinding> findingSubList : Lists.partition(findings, MAX_FINDING_TRACKING_BATCH_SIZE)) {
			LOGGER.debug("Processing batch of " + findingSubList.size() + " findings");
			prepareCandidatesPerFindingId(findingSubList, trackedElementByUniformPath, candidatesByFindingId,
					bestMatchCriteriaCount);
		}

		// Candidate IDs that belong to a still-living finding are marked as used, so they cannot
		// be reassigned. Only dead or missing IDs remain available for reuse.
		usedIds.addAll(retrieveExistingNonDeadFindingIdsForCandidates(trackedFindingsByIdIndex, candidatesByFindingId));

		Map<String, String> oldToNewFindingIdMap = new HashMap<>();
		// Findings with the highest best-match count are assigned first, so contested candidate
		// IDs go to the strongest match. The order of results does not matter for the map, but it
		// decides who wins a shared candidate.
		for (int i : generateListIndexesInOrderOfExpectedMatchQuality(findings, bestMatchCriteriaCount)) {
			var currentFinding = findings.get(i);
			// The key is the finding's current ID, normally a temporary ID from getNextTempId.
			oldToNewFindingIdMap.put(currentFinding.getId(), determineBestId(candidatesByFindingId.get(i),
					currentFinding, trackedFindingsByIdIndex, currentCommit, usedIds));
		}

		return oldToNewFindingIdMap;
	}

	/**
	 * Generates a list of finding list indexes sorted by their expected match quality. <br>
	 * To improve finding id generation we want to assign already existing finding id to the one with the most
	 * similarity. Therefore we specify the order of the assignment. For example: <br>
	 * <br>
	 * Let's assume we have the following 3 findings where we have already determined the candidates: <br>
	 * a: ['id1'] <br>
	 * b: ['id1', 'id2'] <br>
	 * c: [id2] <br>
	 * <br>
	 * <ul>
	 * <li>B should be the first assignment as it has the best match with it's 2 candidates, the first one it will be
	 * chosen.</li>
	 * <li>Afterwards A should be assigned because 'id1' is already occupied by B now. The only option A currently has is
	 * to generate a new id.</li>
	 * <li>Lastly C should get assigned but 'id2' is already occupied. Thus it also has to generate a new id.</li>
	 * </ul>
	 */
	private static List<Integer> generateListIndexesInOrderOfExpectedMatchQuality(List<TrackedFinding> findings,
			List<Integer> bestMatchCriteriaCount) {
		return IntStream.range(0, findings.size()).boxed()
				.sorted(Comparator.comparing(bestMatchCriteriaCount::get).reversed()).collect(Collectors.toList());
	}

	/**
	 * All finding IDs of candidates that would be relevant for calculating the result are intentionally NOT loaded yet
	 * because that can cause an out of memory when loading many unnecessary candidates into the memory. However, we
	 * shall not assign an ID to a finding that is already used by a dead finding of *this* branch. This can occur when
	 * an operation changes multiple files, one of which contains a finding that is merely moved to a different file,
	 * while another file contains a finding that is truly removed. If we encounter such a finding, we fail to track the
	 * finding from before but falsely extend the life of a deleted finding. So we have to check for that case. But this
	 * should be very rare, so we only check for this case.
	 */
	private static Set<String> retrieveExistingNonDeadFindingIdsForCandidates(
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, List<String[]> candidatesByFindingId) throws StorageException {
		Set<String> allIds = new HashSet<>();
		for (String[] candidates : candidatesByFindingId) {
			if (candidates == null) {
				continue;
			}
			Collections.addAll(allIds, candidates);
		}
		LOGGER.debug("Loading possible findings for " + allIds.size() + " ids.");
		return trackedFindingsByIdIndex.getFindings(new ArrayList<>(allIds)).stream()
				.filter(finding -> finding != null && finding.getDeathCommit() == null).map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	/**
	 * Prepares the candidate IDs for a list of untracked findings and adds them to the provided result array.
	 * 
	 * @param findings
	 *            The untracked findings to consider.
	 * @param trackedElementByUniformPath
	 *            A map of the prepared tracked element by uniform path
	 * @param candidatesByFindingId
	 *            To be filled with an array of strings with the candidate ids
	 * @param bestMatchCriteriaCount
	 *            To be filled with the number of matched criteria
	 */
	private void prepareCandidatesPerFindingId(List<TrackedFinding> findings,
			Map<String, TrackedElement> trackedElementByUniformPath, List<String[]> candidatesByFindingId,
			List<Integer> bestMatchCriteriaCount) throws StorageException {
		List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);
		Map<String, byte[]> findingIdToMinHash = getFindingIdToMinHashMapping(allPossibleIds);

		for (int i = 0; i < findings.size(); ++i) {
			CounterSet<String> idCandidates = new CounterSet<>();

			for (int j = 0; j < EFindingIdentificationCriterion.SIZE; j++) {
				// Counts how many criteria each candidate ID appears in for finding i. Because of
				// the pruning in removeIdsOccurringInTooFewCriteria, a candidate seen here already
				// has at least 3 matching criteria across the whole batch.
				idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.SIZE + j]);
			}
			LOGGER.debug(() -> "Intermediate counter set has size " + idCandidates.getKeys().size());

			byte[] currentFindingMinHash = getMinHash(findings.get(i), trackedElementByUniformPath);
			removeDissimilarFindings(findingIdToMinHash, idCandidates, currentFindingMinHash);
			LOGGER.debug(() -> "Pruned counter set has size " + idCandidates.getKeys().size());

			if (idCandidates.isEmpty()) {
				// The null and the 0 keep both result lists index-aligned with the findings. A
				// count of 0 sorts such findings last, and determineBestId treats null as "no
				// candidates".
				candidatesByFindingId.add(null);
				bestMatchCriteriaCount.add(0);
			} else {
				// Candidates are ordered by the number of matched criteria, highest first, so
				// determineBestId tries the strongest candidate first. The list is capped so the
				// candidate arrays stay small.
				List<String> sortedCandidates = CollectionUtils.limit(idCandidates.getKeysByValueDescending(), MAX_CANDIDATES_PER_FINDING);
				candidatesByFindingId.add(sortedCandidates.toArray(new String[0]));
				// Records the count of the strongest candidate. determineIds uses it to decide
				// which finding gets first pick.
				bestMatchCriteriaCount.add(idCandidates.getValue(sortedCandidates.get(0)));
			}
		}
	}

	/**
	 * Removes all findings that are less similar to the current finding than the similarity threshold.
	 */
	private static void removeDissimilarFindings(Map<String, byte[]> findingIdToMinHash, CounterSet<String> idCandidates,
			byte[] currentFindingMinHash) {
		// Iterates over a copy of the keys because idCandidates is modified inside the loop.
		for (String findingId : new ArrayList<>(idCandidates.getKeys())) {
			if (areNotSimilarEnough(currentFindingMinHash, idCandidates.getValue(findingId), findingIdToMinHash.get(findingId))) {
				idCandidates.remove(findingId);
			}
		}
	}

	private static byte[] getMinHash(TrackedFinding finding,
			Map<String, TrackedElement> trackedElementByUniformPath) {
		TrackedElement currentElement = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
		return TrackedFindingMinHasher.hashEncode(currentElement, finding);
	}

	/**
	 * Utility method for batched access to the minhashes of the findings using findingIdentificationIndex
	 *
	 * @return map from findingIds to minhashes for all present findings.
	 */
	private Map<String, byte[]> getFindingIdToMinHashMapping(List<String>[] allPossibleIds) throws StorageException {
		List<String> allFindingIds = Arrays.stream(allPossibleIds).flatMap(Collection::stream).distinct()
				.collect(Collectors.toList());
		// The result is expected to be positionally aligned with allFindingIds, with null for IDs
		// that have no stored minhash. IDs without a minhash are left out of the map, so a later
		// lookup yields null.
		List<byte[]> allMinHashes = findingIdentificationIndex.getMinHashesForFindingIds(allFindingIds);
		var findingIdToMinHash = new HashMap<String, byte[]>();
		for (int i = 0; i < allFindingIds.size(); ++i) {
			byte[] minHash = allMinHashes.get(i);
			if (minHash != null) {
				findingIdToMinHash.put(allFindingIds.get(i), minHash);
			}
		}
		return findingIdToMinHash;
	}

	/**
	 * Checks if the base finding is similar enough to the candidate finding. <br>
	 * For more than 3 matches we immediately say the finding is similar enough. For findings with exactly {@value
	 * MIN_MATCHING_CRITERIA} matched criteria we require the similarity to be at least {@value SIMILARITY_THRESHOLD}.
	 * 
	 * @param baseFindingMinHash
	 *            the {@link TrackedFindingMinHasher#hashEncode} minhash of the finding to be tracked<br>
	 *            Can be null if the input finding had no regions.
	 * @param value
	 *            the number of matching criteria
	 * @param candidateFindingMinHash
	 *            the {@link TrackedFindingMinHasher#hashEncode} minhash of the candidate finding<br>
	 *            Can be null if the candidate finding had no regions.
	 */
	private static Boolean areNotSimilarEnough(byte[] baseFindingMinHash, Integer value, byte[] candidateFindingMinHash) {
		// Fewer than MIN_MATCHING_CRITERIA matches always rejects. More than that always accepts.
		// Only exactly 3 matches consults the minhash, and if either minhash is null the candidate
		// is kept, because a missing hash cannot show dissimilarity.
		return value < MIN_MATCHING_CRITERIA
				|| (value == MIN_MATCHING_CRITERIA && candidateFindingMinHash != null && baseFindingMinHash != null
				&& TrackedFindingMinHasher.getSimilarity(baseFindingMinHash, candidateFindingMinHash) < SIMILARITY_THRESHOLD);
	}

	/**
	 * Utility method for retrieving all possible ids for all specified findings.
	 *
	 * @param findings
	 *            The findings to retrieve possible ids for.
	 * @param trackedElementByUniformPath
	 *            The corresponding elements found for the given findings.
	 * @return list of list of ids with one list for each finding such that the i-th resultList contains the possible
	 *         ids for the i-th finding.
	 */
	private @NonNull List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();
		List<Integer> skippedIndexes = new ArrayList<>();

		int currentIndex = 0;
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			CCSMAssert.isNotNull(element, "Expected element to be present for " + finding.getLocation().getUniformPath());

			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				// Each criterion consumes one slot index, whether or not it yields a value. This
				// keeps the flat layout aligned with i * SIZE + j in
				// prepareCandidatesPerFindingId. For example, with 5 criteria, finding 2 owns
				// slots 10 to 14.
				Optional<String> value = criterion.calculateCriterion(finding, element);
				if (value.isEmpty()) {
					skippedIndexes.add(currentIndex++);
				} else {
					// Equal keys from different findings are collected under one ByteArrayWrapper.
					// Each distinct key is then looked up in the index only once, and the result
					// is spread back to every slot that asked for it.
					keyDeduplicationMap.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value.get())),
							currentIndex++);
				}
			}
		}

		List<byte[]> criterionAndValueKeys = new ArrayList<>(
				CollectionUtils.map(keyDeduplicationMap.getKeys(), ByteArrayWrapper::getBytes));

		List<List<String>> findingIdsForCriterionValue = findingIdentificationIndex
				.getFindingIdsForCriterionValues(criterionAndValueKeys);

		// This prunes the shared lists before they are spread to the slots, so every slot sees the
		// pruned result.
		removeIdsOccurringInTooFewCriteria(criterionAndValueKeys, findingIdsForCriterionValue);

		return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex, criterionAndValueKeys,
				findingIdsForCriterionValue);
	}

	/**
	 * We will match a finding if it occurs in at least {@value MIN_MATCHING_CRITERIA} criteria. It is thus pointless to
	 * load an id of a finding if that occurs in fewer than {@value MIN_MATCHING_CRITERIA} criteria-value-pairs. We
	 * remove these findings to improve runtime.
	 */
	private static void removeIdsOccurringInTooFewCriteria(List<byte[]> criterionAndValueKeys,
			List<List<String>> findingIdsForCriterionValue) {
		SetMap<String, EFindingIdentificationCriterion> criteriaByFindingsId = new SetMap<>();
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			// The index returns null for keys it does not know, so those entries are skipped in
			// both passes.
			if (findingIdsForCriterionValue.get(i) != null) {
				EFindingIdentificationCriterion criterion = EFindingIdentificationCriterion
						.extractCriterion(criterionAndValueKeys.get(i));
				for (String id : findingIdsForCriterionValue.get(i)) {
					criteriaByFindingsId.add(id, criterion);
				}
			}
		}

		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			if (findingIdsForCriterionValue.get(i) != null) {
				// This counts distinct criteria, not occurrences: an ID seen twice under the same
				// criterion still counts as one criterion. The removal changes the lists returned
				// by the index in place.
				findingIdsForCriterionValue.get(i)
						.removeIf(id -> criteriaByFindingsId.getCollection(id).size() < MIN_MATCHING_CRITERIA);
			}
		}
	}

	/** Utility method for retrieving all possible ids for all specified findings. */
	@VisibleForTesting
	static @NonNull List<String>[] recreateFullPossibleIdLists(ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap,
			List<Integer> skippedIndexes, int currentIndex, List<byte[]> criterionAndValueKeys,
			List<List<String>> findingIdsForCriterionValue) {
		// Allocated with one slot per finding and criterion, so slot i *
		// EFindingIdentificationCriterion.SIZE + j holds criterion j of finding i. Every slot is
		// filled by the two loops below: keyed slots from the index result, skipped slots with an
		// empty list.
		@SuppressWarnings("unchecked")
		List<String>[] reconstructedResult = new List[currentIndex];
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			List<Integer> entries = keyDeduplicationMap.getCollection(new ByteArrayWrapper(criterionAndValueKeys.get(i)));
			// Several findings can share the same criterion-value key, so one index result is
			// copied into every slot that asked for it. The slots share the same list instance and
			// must not be changed afterwards.
			for (int entry : entries) {
				reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
			}
		}
		for (int skippedIndex : skippedIndexes) {
			// Skipped slots get an empty list rather than null, because
			// prepareCandidatesPerFindingId passes every slot to incAll without a null check.
			reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
		}
		return reconstructedResult;
	}

	/** Determines a suitable ID for a finding based on the given list of possible IDs. */
	private String determineBestId(String[] idCandidates, TrackedFinding finding,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, CommitDescriptor currentCommit, Set<String> usedIds)
			throws StorageException {
		if (idCandidates != null) {
			for (String candidateId : idCandidates) {
				// Set.add returns false if the ID was already taken, so checking and claiming the
				// ID happen in one step.
				if (usedIds.add(candidateId)) {
					return candidateId;
				}
			}
		}

		return generateNewUnusedId(finding, trackedFindingsByIdIndex, currentCommit, usedIds);
	}

	/**
	 * Find a new, random ID that is currently not in {@code usedIds}
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
		// The first attempt uses salt 0, which adds no salt to the hash input, so the first ID for
		// a finding is reproducible. Later attempts use random salts.
		int salt = 0;

		while (true) {
			String calculated = calculateId(finding, currentCommit, salt);
			salt = random.nextInt();

			// We check if we an ID already exists here, to make sure all finding IDs are unique
			if (usedIds.contains(calculated)) {
				// A colliding ID is skipped without consulting the index.
				continue;
			} else {
				// The ID is claimed before the index check. An ID that turns out to exist in the
				// index therefore stays marked as used, so it is never tried again in this run.
				usedIds.add(calculated);
			}

			TrackedFinding existingFinding = trackedFindingsByIdIndex.getFinding(calculated);
			// The loop ends only with an ID that is unused both in this run and in the index.
			if (existingFinding == null) {
				return calculated;
			}
		}
	}

	/**
	 * Transfers all finding blacklist that could exist from the {@link #crossBranchBlacklistIndex} to the given
	 * {@code blacklistIndex}, for all the finding IDs that exist in the {@code trackedFindingsByIdIndex} or exist in
	 * the given {@code newFindingIdCandidates}. For the latter we need to check for every blacklist info, whether the
	 * given finding-id exists in the index, since due to the nature of finding merging (see
	 * {@link AdditionalFindingMerger}), we can't assign the new IDs already to the finding without risking losing
	 * existing findings permanently.
	 * 
	 * @param blacklistIndex
	 *            the index on the branch under current analysis.
	 * @param trackedFindingsByIdIndex
	 *            the index of tracked findings under the current branch.
	 * @param currentTimestamp
	 *            needed to avoid reverse renormalization (see {@link PostAnalysisBlacklistUpdater}).
	 * @param newFindingIdCandidates
	 *            the set of new finding IDs which could potentially be assigned by {@link #determineIds}.
	 */
	void transferAllCrossBranchBlacklist(FindingBlacklistIndex blacklistIndex,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, long currentTimestamp, Set<String> newFindingIdCandidates)
			throws StorageException {

		List<FindingBlacklistInfo> crossBranchBlacklistInfos = crossBranchBlacklistIndex.getAllExistingBlacklistInfos();

		List<String> blacklistInfoIds = CollectionUtils.map(crossBranchBlacklistInfos,
				FindingBlacklistInfo::getFindingId);

		List<FindingBlacklistInfo> currentBranchBlacklistInfos = blacklistIndex.getBlacklistInfos(blacklistInfoIds);

		List<TrackedFinding> trackedFindings = trackedFindingsByIdIndex.getFindings(blacklistInfoIds);

		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
		for (int i = 0; i < blacklistInfoIds.size(); i++) {
			// Blacklist infos are skipped only when their ID is neither already tracked on this
			// branch nor a possible new ID.
			if (trackedFindings.get(i) == null && !newFindingIdCandidates.contains(blacklistInfoIds.get(i))) {
				continue;
			}

			FindingBlacklistInfo crossBranchBlacklistInfo = crossBranchBlacklistInfos.get(i);
			FindingBlacklistInfo currentBranchBlacklistInfo = currentBranchBlacklistInfos.get(i);
			// A cross-branch info is transferred only if it is newer than the local one and not
			// later than currentTimestamp. Entries after the current analysis time are held back.
			if ((currentBranchBlacklistInfo == null
					|| currentBranchBlacklistInfo.getTimestamp() < crossBranchBlacklistInfo.getTimestamp())
					&& crossBranchBlacklistInfo.getTimestamp() <= currentTimestamp) {
				newBlackListInfos.add(crossBranchBlacklistInfo.getFindingId(), crossBranchBlacklistInfo);
			}
		}
		blacklistIndex.setBlacklistInfos(newBlackListInfos);
	}

	/**
	 * Checks for each finding if there exists a blacklist info in the {@link #crossBranchBlacklistIndex}, which must
	 * then be transferred to the given {@code blacklistIndex}. This method assumes that, whenever IDs are preassigned
	 * to candidates, the candidates are never going to die in the current branch. So the existence of the given
	 * {@code candidateIds} is irrelevant here, since we don't risk accidentally permanently deleting a finding.
	 * 
	 * @param candidates
	 *            the finding IDs of the candidates whose blacklist info shall be transferred.
	 * @param blacklistIndex
	 *            the index on the branch under current analysis.
	 * @param currentTimestamp
	 *            needed to avoid reverse renormalization (see {@link PostAnalysisBlacklistUpdater}).
	 */
	void transferBlacklistIfNeeded(List<String> candidates, FindingBlacklistIndex blacklistIndex, long currentTimestamp)
			throws StorageException {
		List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex.getExistingBlacklistInfos(candidates);

		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
		for (int i = 0; i < candidates.size(); i++) {
			// Only existing infos at or before currentTimestamp are transferred. Local infos are
			// overwritten without comparing timestamps.
			if (blacklistInfos.get(i) != null && blacklistInfos.get(i).getTimestamp() <= currentTimestamp) {
				newBlackListInfos.add(candidates.get(i), blacklistInfos.get(i));
			}
		}
		blacklistIndex.setBlacklistInfos(newBlackListInfos);
	}

	/**
	 * Calculates an ID
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit, int salt) {
		String birthMarker = birthCommit.toServiceCallFormat();

		// defaultBranchName must be set through init before this method is called, otherwise this
		// line throws a NullPointerException.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			// This is a finding that first appeared on the default branch. In this case we use the timestamp
			// since it must be unique on the default branch (a limitation of all the ISupportsRegionAssertions).
			// In the future, if we can be 100% sure that the time-stamp restriction applies, we can also use this method
			// for all branches.
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}

		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
				+ birthMarker + ":" + getFindingLocationDescription(finding);

		if (salt != 0) {
			md5Content += ":" + salt;
		}
		// The ID is a hex MD5 digest. createCriterionsForFindings later decodes it from hex, which
		// only works for such IDs and not for temporary IDs.
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Returns a String describing the findings location.
	 */
	static String getFindingLocationDescription(IndexFinding finding) {
		ElementLocation location = finding.getLocation();

		StringBuilder description = new StringBuilder(location.getUniformPath());

		// This distinction of location types is hard-coded here. It has been done like this since so far this
		// distinction can not be extracted anywhere else as it is not general enough. Maybe it will be in the future
		// though.
		if (location instanceof TextRegionLocation) {
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}

		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// The cast assumes every statement path element has a TextRegionLocation. Any other
			// location type throws a ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}
		return description.toString();
	}

	/** Persists finding characteristics needed to efficiently track findings. */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
		PairList<String, byte[]> findingIdAndMinHash = new PairList<>();
		for (Map.Entry<UniformPath, Set<TrackedFinding>> entry : findingsByUniformPath.entrySet()) {

			UniformPath uniformPath = entry.getKey();
			Set<TrackedFinding> findings = entry.getValue();
			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}

			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());

			// Findings without a preloaded element are logged and skipped, so they get no
			// characteristics or minhash stored.
			if (element == null) {
				LOGGER.error("No pre-loaded element found for " + uniformPath + ". Findings were: "
						+ StringUtils.concat(findings, "\n"));
				continue;
			}

			createCriterionsForFindings(keysAndFindingIds, findings, element);
			createMinHashesForFindings(findingIdAndMinHash, findings, element);
		}

		// Only the minhash is replaced, while the characteristics are merged. Findings whose
		// hashEncode returned null keep whatever minhash was stored before.
		findingIdentificationIndex.addOrReplaceFindingMinHash(findingIdAndMinHash);
		findingIdentificationIndex.mergeCharacteristics(keysAndFindingIds);
	}

	private static void createMinHashesForFindings(PairList<String, byte[]> findingIdAndMinHash,
			Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			byte[] findingMinHash = TrackedFindingMinHasher.hashEncode(element, finding);
			if (findingMinHash != null) {
				findingIdAndMinHash.add(finding.getId(), findingMinHash);
			}
		}
	}

	private static void createCriterionsForFindings(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds,
			Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			// Temporary IDs are not hex, so they must be replaced before this point, otherwise
			// decodeFromHex below cannot decode them.
			CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
					"Not expected to encounter dummy IDs at this point!");
			byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());

			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				criterion.calculateCriterion(finding, element).ifPresent(
						value -> keysAndFindingIds.add(
								new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
								new ByteArrayWrapper(binaryFindingId)));
			}
		}
	}

}
