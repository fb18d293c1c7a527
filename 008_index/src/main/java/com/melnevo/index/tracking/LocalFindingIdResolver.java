/*
 * Matches the findings of a new analysis against findings stored in the FindingIdentificationIndex
 * so they can keep their old IDs, and records the characteristics of findings so that later runs
 * can match them. resolve works in batches: it looks up the stored finding IDs that share each
 * identification-criterion value and counts how many criteria each candidate matched. It then
 * drops weak candidates using the match count and the min-hash similarity, and assigns IDs in
 * order of the best match count. Assignment prefers remote candidates, then local ones, and
 * otherwise generates a salted MD5 ID. The shared usedIds set keeps any ID from being handed out
 * twice, and init supplies the branch name that ID generation compares commits against.
 */
package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingMinHasher;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Resolves IDs for findings that are already present in the local
 * {@link FindingIdentificationIndex}. Findings that existed in a previously analyzed run. The IDs
 * for these findings can be determined by finding them in the local {@link FindingIdentificationIndex}.
 */
/* package */ class LocalFindingIdResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Any finding whose ID starts with this prefix is rejected by an assertion before its
	 * characteristics are written.
	 */
	private static final String TEMP_ID_PREFIX = "TEMP_ID";
	/**
	 * Minimum number of criteria matching to consider a finding id candidate good enough
	 */
	private static final int MIN_MATCHING_CRITERIA = 3;

	/**
	 * Maximum number of candidate IDs to consider for a finding.
	 */
	private static final int MAX_CANDIDATES_PER_FINDING = 20;

	/**
	 * Minimum similarity threshold for two findings to be considered to match.
	 */
	private static final double SIMILARITY_THRESHOLD = 0.5;

	/**
	 * Queried for criterion matches and min hashes during resolution, and updated by
	 * persistFindingsCharacteristics.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIdentificationIndex findingIdentificationIndex;

	/**
	 * Commits on this branch use only their timestamp as the birth marker in generated IDs.
	 */
	private String defaultBranchName;

	/** Random generator used for calculating salts in IDs. */
	private final Random random = new Random();

	/**
	 * Leaves the index field unset.
	 */
	LocalFindingIdResolver() {
	}

	@VisibleForTesting
	LocalFindingIdResolver(FindingIdentificationIndex findingIdentificationIndex) {
		this.findingIdentificationIndex = findingIdentificationIndex;
	}

	/**
	 * Sets the branch that calculateIdPrefix checks commits against, so it has to run before any
	 * ID is generated.
	 */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Resolves IDs for the given findings, preferring remote candidates, then local candidates, and
	 * otherwise generating new IDs. The results are stored in the given old-to-new ID map.
	 */
	public void resolve(List<TrackedFinding> findingsToBeAnalyzed,
						Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
						TrackedFindingsByIdIndex trackedFindingsByIdIndex, Set<String> usedIds,
						Map<String, String> oldToNewFindingIdMap, Map<String, List<String>> remoteCandidatesByFindingId,
						@Nullable ByteArrayBloomFilter remoteBloomFilter) throws StorageException {
		// These two lists run parallel to findingsToBeAnalyzed: batches are processed in order,
		// and each batch appends exactly one entry per finding, so index i in either list belongs
		// to finding i.
		List<String[]> candidatesByFindingId = new ArrayList<>();
		List<Integer> bestMatchCriteriaCount = new ArrayList<>();

		// Lists.partition yields consecutive sublists, and the last one may be shorter; Guava
		// rejects a batch size that is not positive.
		int batchSize = MelnevoSystemProperties.FINDING_TRACKING_BATCH_SIZE.getValue();
		for (List<TrackedFinding> findingSubList : Lists.partition(findingsToBeAnalyzed, batchSize)) {
			LOGGER.debug("Processing batch of {} findings", findingSubList.size());
			prepareCandidatesPerFindingId(findingSubList, trackedElementByUniformPath, candidatesByFindingId,
					bestMatchCriteriaCount);
		}

		// IDs of live stored findings among the candidates are marked used up front, so a local
		// candidate can only claim an ID whose stored finding is dead or absent.
		usedIds.addAll(retrieveExistingNonDeadFindingIdsForCandidates(trackedFindingsByIdIndex, candidatesByFindingId));

		// Findings with the strongest match go first, so they win contested IDs. The sort is
		// stable, so ties keep their input order.
		for (int i : generateListIndexesInOrderOfExpectedMatchQuality(findingsToBeAnalyzed, bestMatchCriteriaCount)) {
			TrackedFinding currentFinding = findingsToBeAnalyzed.get(i);
			// Remote candidates are keyed by the finding's current ID; a finding with no entry
			// gets an empty list.
			List<String> remoteCandidates = remoteCandidatesByFindingId.getOrDefault(currentFinding.getId(),
					Collections.emptyList());
			// The chosen ID is always non-null, because determineBestId falls back to generating
			// one.
			oldToNewFindingIdMap.put(currentFinding.getId(), determineBestId(remoteCandidates,
					candidatesByFindingId.get(i), currentFinding, trackedFindingsByIdIndex, currentCommit, usedIds,
					remoteBloomFilter));
		}
	}

	/**
	 * Writes the criterion keys and min hashes of the given findings so that a later resolve can
	 * find them as candidates.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
											   Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// Each key is a criterion-plus-value key, and each value is a finding ID decoded from hex
		// into bytes.
		SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
		PairList<String, byte[]> findingIdAndMinHash = new PairList<>();

		for (Map.Entry<UniformPath, Set<TrackedFinding>> entry : findingsByUniformPath.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			Set<TrackedFinding> findings = entry.getValue();
			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}

			// Elements are looked up by the path's string form. When the element is missing, the
			// path's findings are logged and get no characteristics or min hashes.
			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			if (element == null) {
				LOGGER.error("No pre-loaded element found for {}. Findings were: {}", uniformPath,
						StringUtils.concat(findings, "\n"));
				continue;
			}

			createCriteriaForFindings(keysAndFindingIds, findings, element);
			createMinHashesForFindings(findingIdAndMinHash, findings, element);
		}

		// Min hashes replace any stored ones, while criterion sets are merged into what is already
		// there.
		findingIdentificationIndex.addOrReplaceFindingMinHash(findingIdAndMinHash);
		findingIdentificationIndex.mergeCharacteristics(keysAndFindingIds);
	}

	/**
	 * Returns finding indexes sorted by best criteria count, highest first; for example, counts
	 * [3, 5, 0] give the order [1, 0, 2].
	 */
	private static List<Integer> generateListIndexesInOrderOfExpectedMatchQuality(List<TrackedFinding> findings,
																				 List<Integer> bestMatchCriteriaCount) {
		return IntStream.range(0, findings.size()).boxed()
				.sorted(Comparator.comparing(bestMatchCriteriaCount::get).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * Collects every candidate ID (null arrays mean no candidates), loads those findings, and
	 * keeps the IDs of findings that exist and have no death commit.
	 */
	private static Set<String> retrieveExistingNonDeadFindingIdsForCandidates(TrackedFindingsByIdIndex trackedFindingsByIdIndex, List<String[]> candidatesByFindingId) throws StorageException {
		Set<String> allIds = new HashSet<>();
		for (String[] candidates : candidatesByFindingId) {
			if (candidates != null) {
				Collections.addAll(allIds, candidates);
			}
		}
		LOGGER.debug("Loading possible findings for {} ids.", allIds.size());
		List<TrackedFinding> existingFindings = trackedFindingsByIdIndex.getFindings(new ArrayList<>(allIds));

		return existingFindings.stream()
				.filter(finding -> finding != null && finding.getDeathCommit() == null)
				.map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	@SuppressWarnings("MustBeClosedChecker")
	private void prepareCandidatesPerFindingId(List<TrackedFinding> findings,
											   Map<String, TrackedElement> trackedElementByUniformPath, List<String[]> candidatesByFindingId,
											   List<Integer> bestMatchCriteriaCount) throws StorageException {
		// The result is a flat array with one slot per finding and criterion, so finding i,
		// criterion j sits at i * SIZE + j.
		List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);

		// Min hashes are fetched once for the whole batch rather than once per finding.
		Map<String, byte[]> findingIdToMinHash = getFindingIdToMinHashMapping(allPossibleIds);

		for (int i = 0; i < findings.size(); i++) {
			// Counts how many of the finding's criterion lists contain each ID; an ID found under
			// four criteria gets the count 4.
			CounterSet<String> idCandidates = new CounterSet<>();
			for (int j = 0; j < EFindingIdentificationCriterion.SIZE; j++) {
				idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.SIZE + j]);
			}

			byte[] currentFindingMinHash = getMinHash(findings.get(i), trackedElementByUniformPath);
			// Prunes candidates by count and similarity, using the thresholds in
			// areNotSimilarEnough.
			removeDissimilarFindings(findingIdToMinHash, idCandidates, currentFindingMinHash);

			// A null entry marks a finding with no candidates, and its count of 0 puts it last in
			// the assignment order.
			if (idCandidates.isEmpty()) {
				candidatesByFindingId.add(null);
				bestMatchCriteriaCount.add(0);
			} else {
				// Keeps at most twenty candidates, strongest first, so the first element carries
				// the best count recorded next.
				List<String> sortedCandidates = idCandidates.getKeys().stream()
						.sorted(Comparator.comparingInt(idCandidates::getValue).reversed())
						.limit(MAX_CANDIDATES_PER_FINDING)
						.toList();
				candidatesByFindingId.add(sortedCandidates.toArray(new String[0]));
				bestMatchCriteriaCount.add(idCandidates.getValue(sortedCandidates.get(0)));
			}
		}


	}

	private static void removeDissimilarFindings(Map<String, byte[]> findingIdToMinHash,
												 CounterSet<String> idCandidates, byte[] currentFindingMinHash) {
		idCandidates.removeIf((findingId, count) ->
				areNotSimilarEnough(currentFindingMinHash, count, findingIdToMinHash.get(findingId)));
	}

	/**
	 * Looks up the finding's element by path and hashes the finding against it.
	 */
	private static byte[] getMinHash(TrackedFinding finding, Map<String, TrackedElement> trackedElementByUniformPath) {
		TrackedElement currentElement =
				trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
		return TrackedFindingMinHasher.hashEncode(currentElement, finding);
	}

	/**
	 * Fetches stored min hashes for every distinct candidate ID. It relies on the index returning
	 * a list parallel to the requested IDs, and leaves out IDs that have no stored hash.
	 */
	private Map<String, byte[]> getFindingIdToMinHashMapping(List<String>[] allPossibleIds) throws StorageException {
		Set<String> uniqueIds = new HashSet<>();
		for (List<String> ids : allPossibleIds) {
			if (ids != null) {
				uniqueIds.addAll(ids);
			}
		}

		List<String> allFindingIds = new ArrayList<>(uniqueIds);
		List<byte[]> allMinHashes = findingIdentificationIndex.getMinHashesForFindingIds(allFindingIds);
		Map<String, byte[]> findingIdToMinHash = new HashMap<>();
		for (int i = 0; i < allFindingIds.size(); i++) {
			byte[] minHash = allMinHashes.get(i);
			if (minHash != null) {
				findingIdToMinHash.put(allFindingIds.get(i), minHash);
			}
		}
		return findingIdToMinHash;
	}


	/**
	 * Because && binds tighter than ||, a count below 3 always rejects, a count above 3 always
	 * keeps, and a count of exactly 3 rejects only when both hashes exist and their similarity is
	 * below 0.5. For example, count 3 with similarity 0.4 is rejected, and count 3 with no stored
	 * candidate hash is kept.
	 */
	private static Boolean areNotSimilarEnough(byte[] currentFindingMinHash, Integer value, byte[] candidateMinHash) {
		return value < MIN_MATCHING_CRITERIA ||
				value == MIN_MATCHING_CRITERIA &&
						(candidateMinHash != null && currentFindingMinHash != null && TrackedFindingMinHasher.getSimilarity(currentFindingMinHash,
								candidateMinHash) < SIMILARITY_THRESHOLD);
	}

	/**
	 * Retrieves lists of possible finding ids for each given finding.
	 * <p>
	 * The order of instances in the returned list will always match the order of findings in the given list.
	 */
	@SuppressWarnings("unchecked")
	private @NonNull List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
															Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// Maps each distinct criterion key to all the flat slots that produced it, so two findings
		// sharing a criterion value cause one index lookup that fills both slots.
		ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();

		List<Integer> skippedIndexes = new ArrayList<>();
		int currentIndex = 0;
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			// Every finding's path must have a preloaded element, otherwise the assertion fails.
			CCSMAssert.isNotNull(element, "Expected element to be present for " + finding.getLocation().getUniformPath());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				Optional<String> value = criterion.calculateCriterion(finding, element);
				if (value.isEmpty()) {
					// A criterion without a value still uses up a slot, which keeps the flat
					// layout aligned as i * SIZE + j.
					skippedIndexes.add(currentIndex++);
				} else {
					keyDeduplicationMap
							.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value.get())),
									currentIndex++);
				}
			}
		}

		// The query results line up with this key list, which both the pruning step and the
		// reconstruction step depend on.
		List<byte[]> criterionAndValueKeys = new ArrayList<>(
				CollectionUtils.map(keyDeduplicationMap.getKeys(), ByteArrayWrapper::getBytes));
		List<List<String>> findingIdsForCriterionValue =
				findingIdentificationIndex.getFindingIdsForCriterionValues(criterionAndValueKeys);

		// Prunes the looked-up ID lists in place before they are spread back to the slots.
		removeIdsOccurringInTooFewCriteria(criterionAndValueKeys, findingIdsForCriterionValue);

		// currentIndex now equals the total number of slots, which sets the size of the result
		// array.
		return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex,
				criterionAndValueKeys, findingIdsForCriterionValue);
	}

	/**
	 * Filters out ids per finding that don't occur in enough *distinct* criteria to be even considered
	 * good enough matches.
	 */
	private static void removeIdsOccurringInTooFewCriteria(List<byte[]> criterionAndValueKeys, List<List<String>> findingIdsForCriterionValue) {
		// Gathers the distinct criteria each ID appeared under, pooled across every key of the
		// batch rather than per finding. An ID seen under criteria A, B and C anywhere in the
		// batch counts as three.
		SetMap<String, EFindingIdentificationCriterion> criteriaByFindingsId = new SetMap<>();
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			if (findingIdsForCriterionValue.get(i) != null) {
				EFindingIdentificationCriterion eFindingIdentificationCriterion =
						EFindingIdentificationCriterion.extractCriterion(criterionAndValueKeys.get(i));
				for (String id : findingIdsForCriterionValue.get(i)) {
					criteriaByFindingsId.add(id, eFindingIdentificationCriterion);
				}
			}
		}
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			if (findingIdsForCriterionValue.get(i) != null) {
				// This edits the lists returned by the index, so those lists must be mutable.
				findingIdsForCriterionValue.get(i).removeIf((findingId -> criteriaByFindingsId.getCollectionOrEmpty(findingId).size() < MIN_MATCHING_CRITERIA));
			}
		}
	}

	/**
	 * Inverts the deduplication performed by the {@link ListMap} instance to recreate lists per finding
	 * again. Each object in the returned array represents the possible ids list for the finding under the
	 * same index in the original list of possible findings. Contains empty lists for skipped indexes.
	 */
	@VisibleForTesting
	static @NonNull List<String>[] recreateFullPossibleIdLists(ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap,
															   List<Integer> skippedIndexes, int currentIndex,
															   List<byte[]> criterionAndValueKeys, List<List<String>> findingIdsForCriterionValue) {
		// Every non-skipped slot was registered in keyDeduplicationMap, so after both loops no
		// slot is left null.
		@SuppressWarnings("unchecked")
		List<String>[] reconstructedResult = (List<String>[]) new List<?>[currentIndex];

		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			List<Integer> entries =
					keyDeduplicationMap.getCollectionOrEmpty(new ByteArrayWrapper(criterionAndValueKeys.get(i)));

			for (int entry : entries) {
				// All slots that share a key get the same list object, not copies.
				reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
			}

		}

		for (int skippedIndex : skippedIndexes) {
			// Slots for criteria with no value get an empty list, so callers can iterate over them
			// without a null check.
			reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
		}
		return reconstructedResult;
	}

	/**
	 * Determines the best ID candidate and returns it, returning a freshly generated one, iff no usable ID
	 * candidate can be found. Marks the IDs in respective sets.
	 */
	private String determineBestId(List<String> remoteCandidates, String[] idCandidates, TrackedFinding finding,
								   TrackedFindingsByIdIndex trackedFindingsByIdIndex, CommitDescriptor currentCommit,
								   Set<String> usedIds, @Nullable ByteArrayBloomFilter remoteBloomFilter) throws StorageException {
		// Set.add returns false when the ID is already taken, so each ID is claimed at most once,
		// and remote candidates are tried first.
		for (String candidateId : remoteCandidates) {
			if (usedIds.add(candidateId)) {
				LOGGER.debug("Assigned remote candidate ID {} to finding at {}", candidateId, finding.getLocation().getUniformPath());
				return candidateId;
			}
		}

		// The array is null when no local candidate survived filtering.
		if (idCandidates != null) {
			for (String candidateId : idCandidates) {
				if (usedIds.add(candidateId)) {
					LOGGER.debug("Assigned local candidate ID {} to finding at {}", candidateId, finding.getLocation().getUniformPath());
					return candidateId;
				}
			}
		}
		String newId = generateNewUnusedId(finding, trackedFindingsByIdIndex, currentCommit, usedIds,
				remoteBloomFilter);
		LOGGER.debug("Generated new ID {} for finding at {}", newId, finding.getLocation().getUniformPath());
		return newId;
	}

	/**
	 * Generates a new unique ID based on the finding characteristics.
	 */
	public String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
									  CommitDescriptor currentCommit, Set<String> usedIds, @Nullable ByteArrayBloomFilter remoteBloomFilter) throws StorageException {
		// The prefix depends only on the finding and the commit, so the first unsalted attempt
		// reproduces the same ID for the same inputs.
		String idPrefix = calculateIdPrefix(finding, currentCommit);

		int salt = 0;
		while (true) {
			String calculated = calculateId(idPrefix, salt);
			// The next salt is drawn before the checks, so every rejected attempt retries with a
			// random salt; an unsalted attempt is always tried first.
			salt = random.nextInt();
			if (usedIds.contains(calculated)) {
				continue;
			}

			// A Bloom filter hit may be a false positive, which only costs one more retry.
			if (remoteBloomFilter != null && remoteBloomFilter.contains(StringUtils.decodeFromHex(calculated))) {
				continue;
			}
			// The ID is marked used before the index check, so an ID found in the index is never
			// tried again.
			usedIds.add(calculated);

			// We also need to consider already persisted findings in the index to avoid the very low, but existing
			// probability that an "unusedId" already exists.
			TrackedFinding existingFinding = trackedFindingsByIdIndex.getFinding(calculated);
			if (existingFinding == null) {
				return calculated;
			}
		}
	}

	/**
	 * Calculates the prefix of ids from the finding type, normalized message, birth marker and location
	 * description.
	 */
	private String calculateIdPrefix(IndexFinding finding, CommitDescriptor birthCommit) {
		// Off the default branch, the commit's service-call format is the marker; on it, only the
		// timestamp is used.
		String birthMarker = birthCommit.toServiceCallFormat();
		if (birthCommit.isOnBranch(defaultBranchName)) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		// The parts are joined with colons in this order: type, normalized message, birth marker,
		// location description.
		return finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":" + birthMarker
				+ ":" + getFindingLocationDescription(finding);
	}

	/**
	 * Calculates the id for the given prefix and salt. The salt is only used in case of duplicates to
	 * obtain unique ids.
	 */
	private static String calculateId(String idPrefix, int salt) {
		// A salt of 0 leaves the prefix unsalted; prefix P with salt 7 is hashed as "P:7".
		String md5Content = salt != 0 ? idPrefix + ":" + salt : idPrefix;
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Constructs a string describing the location of the finding and its statement path.
	 */
	/* package */
	static String getFindingLocationDescription(IndexFinding finding) {
		// Example: path a/B.java with a text region from 10 to 20 gives "a/B.java:10-20", and each
		// statement path element appends its index, description, location and predecessors.
		ElementLocation location = finding.getLocation();
		StringBuilder description = new StringBuilder(location.getUniformPath());
		if (location instanceof TextRegionLocation) {
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}

		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// The cast assumes every statement path element has a text-region location, otherwise
			// it throws ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}
		return description.toString();
	}

	/**
	 * Findings whose hash encodes to null are skipped, so a later similarity check against them
	 * has no candidate hash to compare.
	 */
	private static void createMinHashesForFindings(PairList<String, byte[]> findingIdAndMinHash,
												   Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			byte[] findingMinHash = TrackedFindingMinHasher.hashEncode(element, finding);
			if (findingMinHash != null) {
				findingIdAndMinHash.add(finding.getId(), findingMinHash);
			}
		}
	}

	/**
	 * Creates all possible id identification criteria for the given findings.
	 */
	private static void createCriteriaForFindings(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds,
												  Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
					"Not expected to encounter dummy IDs at this point!");

			// Finding IDs must be hex strings, since they are stored as decoded bytes.
			byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());

			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				// Criteria without a value add no key for this finding.
				criterion.calculateCriterion(finding, element)
						.ifPresent(value -> keysAndFindingIds
								.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
										new ByteArrayWrapper(binaryFindingId)));
			}
		}
	}


}
