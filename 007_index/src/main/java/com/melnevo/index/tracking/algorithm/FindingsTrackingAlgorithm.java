package com.melnevo.index.tracking.algorithm;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class performs the actual tracking of findings/clones in order to find which old and new finding/clone is
 * related
 */
public class FindingsTrackingAlgorithm {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The external-id property for findings.
	 */
	public static final String EXTERNAL_ID_PROPERTY = "external-id";

	/** Content index for the current (HEAD) version. */
	private final TokenElementIndex changedContentIndex;

	/**
	 * Map of partition name to the tracking group to use, e.g. "clone-group1". If a partition does not have a tracking
	 * group, it has its own partition name as tracking group
	 */
	private final Map<String, String> trackingGroupNameByPartition;

	/**
	 * Baseline content for each branch for loading old resources. The order of indexes should be the order of the
	 * branches, where {@link #baselineContentIndexesByBranch}[0] is the HEAD commit, {@link #baselineContentIndexesByBranch}[1] is
	 * the HEAD^1 commit, {@link #baselineContentIndexesByBranch}[2] is the HEAD^2 commit, etc.
	 */
	private final List<TokenElementIndex> baselineContentIndexesByBranch;

	/** Commit for which the findings are being exported. */
	private final CommitDescriptor commit;

	/**
	 * The history index to find where elements came from and went to when computing which {@link TrackedElement}
	 * correspond to each other during Tracking (via a {@link TrackedFindingWithContext})
	 */
	private final ElementHistoryIndex historyIndex;

	private final int numberOfBranches;

	/**
	 * The matching strategies to use to do the actual Tracking. The order defines the order in which process such that
	 * entries at the beginning of the list have precedence over entries later in the list. Any strategy that performs
	 * the matching and tracking of {@link TrackedFindingWithContext} must extend
	 * {@link TrackedFindingContextMatchingStrategyBase}.
	 */
	private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();

	/**
	 * The monitor to be used to measure the runtime of the different strategies
	 */
	private final IProfilingMonitor profilingMonitor;

	/**
	 * Initializes the tracking algorithm with the correct strategies (and order) to match the findings
	 */
	public static FindingsTrackingAlgorithm createTrackingAlgorithm(CommitDescriptor commit, Map<String, String> trackingGroupNameByPartition, TokenElementIndex changedContentIndex, List<TokenElementIndex> baselineContentIndexes, ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor) {
		// The factories are applied in this order, and it defines the precedence of matching on
		// text-region findings. Exact and diff-based matches are claimed before the approximate
		// strategy sees what is left.
		return new FindingsTrackingAlgorithm(commit, trackingGroupNameByPartition, changedContentIndex, baselineContentIndexes, historyIndex, profilingMonitor,
		// step 1 check if diff transformations can match any results
			DiffBasedMatchingStrategy::new,
			// step 2.1 find same findings in same file
			SameFileExactMatchingStrategy::new,
			// step 2.2 find same findings in different files
			CrossFileExactMatchingStrategy::new,
			// step 2.3 find same external findings in different files
			ExternalFindingsMatchingStrategy::new,
			// step 3: approximate matching
			ApproximateMatchingStrategy::new);
	}

	/** Constructor, only accessible via {@link #createTrackingAlgorithm} */
	private FindingsTrackingAlgorithm(CommitDescriptor commit, Map<String, String> trackingGroupNameByPartition, TokenElementIndex changedContentIndex, List<TokenElementIndex> baselineContentIndexesByBranch, ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ITrackingStrategyFactory... trackingStrategyFactories) {
		this.commit = commit;
		this.trackingGroupNameByPartition = trackingGroupNameByPartition;
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndexesByBranch = baselineContentIndexesByBranch;
		// The branch count comes from the list of baseline indexes. Every per-branch list passed
		// in later must have at least this many entries.
		this.numberOfBranches = baselineContentIndexesByBranch.size();
		this.historyIndex = historyIndex;
		this.profilingMonitor = profilingMonitor;
		for (ITrackingStrategyFactory trackingStrategyFactory : trackingStrategyFactories) {
			matchingStrategies.add(trackingStrategyFactory.create());
		}
	}

	/**
	 * We cluster the old and new findings according to the partition they belong to. Furthermore, only findings with the
	 * same external id get matched against each other.
	 */
	private ListMap<String, TrackedFindingWithContext> clusterFindings(Collection<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> result = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			result.add(getClusterKey(finding.getFinding()), finding);
		}
		return result;
	}

	/**
	 * Performs the tracking for a single cluster of findings.
	 */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTracking(List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster, Map<String, TrackedElement> changedElements) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		// 1st step: match the findings with an ElementLocation
		List<TrackedFindingWithContext> baselineElementLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> baselineTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> baselineQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(baselineCluster, baselineElementLocationFindings, baselineTextRegionLocationFindings, baselineQualifiedNameLocationFindings);

		List<TrackedFindingWithContext> changedElementLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> changedTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> changedQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(changedCluster, changedElementLocationFindings, changedTextRegionLocationFindings, changedQualifiedNameLocationFindings);

		if (!baselineElementLocationFindings.isEmpty() && !changedElementLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForElementLocation(baselineElementLocationFindings, changedElementLocationFindings, changedElements));
		}
		if (!baselineQualifiedNameLocationFindings.isEmpty() && !changedQualifiedNameLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForQualifiedNameLocation(baselineQualifiedNameLocationFindings, changedQualifiedNameLocationFindings));
		}

		// 2nd step: match the findings with a TextRegionLocation.
		if (!baselineTextRegionLocationFindings.isEmpty() && !changedTextRegionLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForTextRegionLocation(baselineTextRegionLocationFindings, changedTextRegionLocationFindings));
		}
		return trackingResult;
	}

	/**
	 * Splits the provided findings into {@code elementLocationFindings} for findings with an {@link ElementLocation},
	 * {@code textRegionLocationFindings} for {@link TextRegionLocation} and {@code qualifiedNameLocationFindings} for
	 * {@link QualifiedNameLocation}. Note, that the {@link QualifiedNameLocation} <b>must</b> be checked before the
	 * {@link ElementLocation}, as it is an instance of {@link ElementLocation}, i.e. we would also match it in the
	 * {@code elementLocationFindings}!. Other subclasses of {@link ElementLocation} are in any case put into the
	 * {@code elementLocationFindings}.
	 */
	private static void splitFindings(List<TrackedFindingWithContext> findings, List<TrackedFindingWithContext> elementLocationFindings, List<TrackedFindingWithContext> textRegionLocationFindings, List<TrackedFindingWithContext> qualifiedNameLocationFindings) {
		for (TrackedFindingWithContext findingWithContext : findings) {
			ElementLocation location = findingWithContext.getFinding().getLocation();
			if (location instanceof QualifiedNameLocation) {
				qualifiedNameLocationFindings.add(findingWithContext);
			} else if (location instanceof TextRegionLocation) {
				textRegionLocationFindings.add(findingWithContext);
			} else {
				elementLocationFindings.add(findingWithContext);
			}
		}
	}

	/**
	 * Returns the cluster key for the given tracked finding based on its type, the tracking group of its partition and,
	 * if present in the properties of the finding, its external-id. Only findings with the same key are put into the
	 * same cluster.
	 */
	private String getClusterKey(TrackedFinding finding) {
		String partition = finding.getFindingIndexPartition();
		// For example, type "t" in partition "p" with tracking group "g" gives "t:g". Without a
		// group entry it gives "t:p", and with external id 7 it gives "t:g:7".
		String clusterKey = finding.getTypeId() + ":" + trackingGroupNameByPartition.getOrDefault(partition, partition);
		Object externalId = finding.getProperties().get(EXTERNAL_ID_PROPERTY);
		if (externalId != null) {
			clusterKey += ":" + externalId;
		}
		return clusterKey;
	}

	/**
	 * Performs tracking for the given baseline and HEAD findings and tracking groups. This tries to find matches
	 * between every old and new result. A result is compatible if both results are in the same partition and tracking
	 * group. However, only one unique match will be found and after that, the results are no longer available for
	 * matching.
	 *
	 * @param baselineFindingsForAllBranches the most recent version of the findings for every branch, ordered with
	 *                                       the most recent first.
	 */
	public FindingsTrackingResult performTracking(List<Collection<TrackedFinding>> baselineFindingsForAllBranches,
												  Collection<TrackedFinding> changedFindings,
												  IParallelTaskExecutor executor) throws StorageException, ExecutionException, InterruptedException {
		// Changed elements are loaded before the empty check, so that even an early result carries
		// them.
		Map<String, TrackedElement> changedElements = new HashMap<>(loadElements(changedFindings, executor));
		// With nothing on one side there is nothing to match, and the result has no pairs.
		if (changedFindings.isEmpty() || baselineFindingsForAllBranches.isEmpty()) {
			return new FindingsTrackingResult(new PairList<>(), changedElements);
		}

		List<Map<String, TrackedElement>> baselineElementsByBranch = loadOldElementsForAllBranches(baselineFindingsForAllBranches, executor);

		// Changed findings always describe HEAD, so they are tagged with branch index 0, the same
		// slot as the first baseline branch.
		Set<TrackedFindingWithContext> changedFindingsWithContext = augmentWithContext(new ArrayList<>(changedFindings), changedElements, 0);
		Set<TrackedFindingWithContext> allBaselineFindingsWithContext =
				addContextToFindingsForBranches(baselineFindingsForAllBranches, baselineElementsByBranch);
		setPeerElements(changedFindingsWithContext, allBaselineFindingsWithContext, baselineElementsByBranch, changedElements);

		ListMap<String, TrackedFindingWithContext> clusteredBaselinedFindings = clusterFindings(allBaselineFindingsWithContext);
		ListMap<String, TrackedFindingWithContext> clusteredChangedFindings = clusterFindings(changedFindingsWithContext);

		// Perform tracking of each cluster in parallel
		Collection<Callable<PairList<TrackedFindingWithContext, TrackedFindingWithContext>>> runnables = new ArrayList<>();
		// Only keys that have baseline findings are visited. Changed findings in clusters with no
		// baseline counterpart are left unmatched.
		for (String key : clusteredBaselinedFindings.getKeys()) {
			List<TrackedFindingWithContext> baselineCluster = clusteredBaselinedFindings.getCollection(key);
			List<TrackedFindingWithContext> changedCluster = clusteredChangedFindings.getCollection(key);

			// No need to perform the tracking if there are no changed findings in this cluster
			if (changedCluster == null || changedCluster.isEmpty()) {
				continue;
			}

			// Clusters share no findings, so they run in parallel. Each task only reads
			// changedElements.
			runnables.add(() -> performClusteredTracking(baselineCluster, changedCluster, changedElements));
		}

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult =
				executor.executeInParallelAndCombine(runnables, PairList.combine());
		return new FindingsTrackingResult(trackingResult, changedElements);
	}

	public Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings,
												   IParallelTaskExecutor parallelTaskExecutor) throws StorageException, ExecutionException, InterruptedException {
		return loadElements(findings, changedContentIndex, parallelTaskExecutor);
	}

	private void setPeerElements(Set<TrackedFindingWithContext> changedFindingsWithContext,
								 Set<TrackedFindingWithContext> allBaselineFindingsWithContext,
								 List<Map<String, TrackedElement>> baselineElementsByBranch,
								 Map<String, TrackedElement> changedElements) throws StorageException {
		// The changed-to-baseline mapping is built once per branch, and each changed finding
		// stores its peer under that branch index.
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			BidirectionalMap<TrackedElement, TrackedElement> changedToBaselineElements =
					mapChangedElementsToBaselineElements(baselineElementsByBranch.get(branchIndex), changedElements);
			// A copy is needed because the lambda below can only capture an effectively final
			// variable.
			int finalBranchIndex = branchIndex;
			changedFindingsWithContext.forEach(finding -> finding.setPeerElementForBranch(changedToBaselineElements.getSecond(finding.getElement()), finalBranchIndex));
			allBaselineFindingsWithContext.forEach(finding -> finding.setPeerElementForBranch(changedToBaselineElements.getFirst(finding.getElement()), 0));
		}
	}

	private Set<TrackedFindingWithContext> addContextToFindingsForBranches(List<Collection<TrackedFinding>> baselineFindingsForBranches,
																		   List<Map<String, TrackedElement>> baselineElementsForBranches) {
		Set<TrackedFindingWithContext> allFindingsWithContext = new HashSet<>();
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			List<TrackedFinding> baselineFindingsForBranch = new ArrayList<>(baselineFindingsForBranches.get(branchIndex));
			Map<String, TrackedElement> baselineElementsForBranch = baselineElementsForBranches.get(branchIndex);
			Set<TrackedFindingWithContext> baselineFindingContext =
					augmentWithContext(baselineFindingsForBranch, baselineElementsForBranch, branchIndex);
			allFindingsWithContext.addAll(baselineFindingContext);
		}
		return allFindingsWithContext;
	}

	/**
	 * Augments the findings with their context, i.e. with the tracked element they are located in.
	 */
	private static Set<TrackedFindingWithContext> augmentWithContext(
			List<TrackedFinding> findings, Map<String, TrackedElement> elementsMap, int branchIndex) {
		// An identity set keeps copies of the same finding that come from different branches as
		// separate entries.
		Set<TrackedFindingWithContext> result = new IdentityHashSet<>();
		for (TrackedFinding finding : findings) {
			TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
			// Text region findings in elements without units are skipped
			if (element != null && (!(finding.getLocation() instanceof TextRegionLocation) || !element.getUnits().isEmpty())) {
				result.add(new TrackedFindingWithContext(finding, element, branchIndex));
			}
		}
		return result;
	}

	private List<Map<String, TrackedElement>> loadOldElementsForAllBranches(List<Collection<TrackedFinding>> findingsForAllBranches,
																   IParallelTaskExecutor parallelTaskExecutor) throws ExecutionException, InterruptedException {
		List<Map<String, TrackedElement>> elementsForAllBranches = new ArrayList<>();
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			elementsForAllBranches.add(loadElements(
					findingsForAllBranches.get(branchIndex), baselineContentIndexesByBranch.get(branchIndex), parallelTaskExecutor));
		}
		return elementsForAllBranches;
	}

	private static Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings,
													TokenElementIndex contentIndex,
													IParallelTaskExecutor parallelTaskExecutor) throws ExecutionException, InterruptedException {
		// A concurrent map is used because batches are processed in parallel and write into it at
		// the same time.
		ConcurrentMap<String, TrackedElement> trackedElementsByUniformPath = new ConcurrentHashMap<>();
		// Paths are made distinct so that each element is loaded once, even when it holds many
		// findings.
		List<String> allUniformPaths = findings.stream().map((finding) -> finding.getLocation().getUniformPath()).distinct().collect(Collectors.toList());
		// An empty path list skips the executor call altogether.
		if (!allUniformPaths.isEmpty()) {
			parallelTaskExecutor.processInParallelBatches(allUniformPaths,
					(paths) -> loadElementBatch(findings, contentIndex, trackedElementsByUniformPath, paths));
		}
		return trackedElementsByUniformPath;
	}

	private static void loadElementBatch(Collection<TrackedFinding> findings,
										 TokenElementIndex contentIndex,
										 Map<String, TrackedElement> trackedElementsByUniformPath,
										 List<String> uniformPaths) throws StorageException {
		List<TokenElementInfo> elementInfos = contentIndex.getTokenElements(uniformPaths);
		// Results are read by index, matching the order of the requested paths. A null entry means
		// no content is stored for that path.
		for (int i = 0; i < elementInfos.size(); i++) {
			TokenElementInfo elementInfo = elementInfos.get(i);
			if (elementInfo == null) {
				// Elements that are missing are logged and left out. Their findings later get no
				// context and take no part in tracking.
				LOGGER.error("No old content found for " + uniformPaths.get(i) + " but still had findings in partition " +
						determinePartition(findings, uniformPaths.get(i)) + "! Most likely this is a block configuration error (missing delete).");
			} else {
				String uniformPath = elementInfo.getUniformPath();
				trackedElementsByUniformPath.put(uniformPath,
						new TrackedElement(uniformPath, TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
			}
		}
	}

	/**
	 * Determines the partition any {@link TrackedFinding} with the given uniformPath exists in.
	 */
	private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
		for (TrackedFinding finding : findings) {
			if (uniformPath.equals(finding.getLocation().getUniformPath())) {
				return finding.getFindingIndexPartition();
			}
		}
		// "unknown" only appears in the log message, when no finding has this path.
		return "unknown";
	}

	/**
	 * Maps changed elements to their corresponding baseline elements for the provided baseline and changed elements.
	 */
	private BidirectionalMap<TrackedElement, TrackedElement> mapChangedElementsToBaselineElements(Map<String, TrackedElement> baselineElements, Map<String, TrackedElement> changedElements)
			throws StorageException {
		// The paths are sorted so the order is fixed between runs. The history entries that come
		// back are read by the same index as this list, so their order must match it.
		List<String> changedUniformPaths = changedElements.keySet().stream().sorted().toList();
		BidirectionalMap<TrackedElement, TrackedElement> changedElementsToBaselineElements = new BidirectionalMap<>();

		List<ElementHistoryEntry> historyEntries =
			historyIndex.getHistoryEntries(changedUniformPaths, false);
		for (int i = 0; i < changedUniformPaths.size(); i++) {
			String uniformPath = changedUniformPaths.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			// Without a history entry the changed element gets no baseline peer.
			if (historyEntry == null) {
				LOGGER.error("No history entry found for {}", uniformPath);
				continue;
			}
			EElementHistoryChangeType changeType = historyEntry.getChangeType();
			String baselineUniformPath = getUniformPathOfBaseline(historyEntry, changeType, uniformPath);

			TrackedElement baselineElement = baselineElements.get(baselineUniformPath);
			// When the origin path has no baseline element, the element under the unchanged path
			// is tried instead.
			if (baselineElement == null) {
				// Fall back to the element under the changed path
				baselineElement = baselineElements.get(uniformPath);
				if (baselineElement == null) {
					continue;
				}
			}
			// A baseline element already claimed by another changed element is kept unless this
			// path was edited. A move or copy may point several changed paths at the same origin.
			if (changedElementsToBaselineElements.getFirst(baselineElement) == null || changeType == EElementHistoryChangeType.EDIT) {
				// An edit takes precedence over an earlier match, as it identifies the correct counterpart.
				changedElementsToBaselineElements.put(changedElements.get(uniformPath), baselineElement);
			}
		}
		return changedElementsToBaselineElements;
	}

	private String getUniformPathOfBaseline(ElementHistoryEntry historyEntry,
											EElementHistoryChangeType changeType,
											String uniformPath) {
		// The origin path of a move or copy is used only when the history entry belongs to this
		// very commit. An older entry means the element was not touched here, so its baseline sits
		// under the same path.
		if (historyEntry.getTimestamp() == commit.getTimestamp()) {
			return switch (changeType) {
				case ADD -> uniformPath;
				case EDIT, EXTERNAL_ANALYSIS_UPLOAD -> uniformPath;
				case MOVE, COPY -> historyEntry.getOriginPath();
				// A changed element exists at HEAD, so a delete at this commit breaks the expected
				// state and the assertion fails.
				case DELETE -> CCSMAssert.fail("Delete encountered!");
			};
		} else {
			return uniformPath;
		}
	}

	/**
	 * Element-location findings are matched by path plus normalized message, through the peer
	 * element of each branch. Changed findings whose element was not loaded are skipped.
	 */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForElementLocation(List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster, Map<String, TrackedElement> changedElements) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();
		for (TrackedFindingWithContext baselineFinding : baselineCluster) {
			// Baseline findings with equal keys overwrite each other in the map, so only the last
			// of them can be matched.
			findingForElementLocation.put(getElementLocationMappingKey(baselineFinding.getFinding().getLocation().getUniformPath(), baselineFinding.getFinding()), baselineFinding);
		}
		for (TrackedFindingWithContext changedFinding : changedCluster) {
			TrackedElement changedElement = changedElements.get(changedFinding.getFinding().getLocation().getUniformPath());
			// A finding whose element was not loaded has no peer to look up.
			if (changedElement == null) {
				continue;
			}

			// Branches are tried in index order, so a peer in HEAD's baseline wins over one in
			// HEAD^1, and so on. Only the first peer whose key is still unmatched is used.
			Optional<String> baselineElementLocation = IntStream.range(0, numberOfBranches).mapToObj(changedFinding::getPeerElementForBranch)
					.filter(Objects::nonNull)
					.map(peerElement -> getElementLocationMappingKey(peerElement.getUniformPath(), changedFinding.getFinding()))
					.filter(findingForElementLocation::containsKey)
					.findFirst();

			if (baselineElementLocation.isEmpty()) {
				continue;
			}

			// Removing the baseline entry makes each baseline finding match at most one changed
			// finding. Later changed findings with the same key stay unmatched.
			trackingResult.add(findingForElementLocation.remove(baselineElementLocation.get()), changedFinding);
		}
		return trackingResult;
	}

	/**
	 * Matches qualified name location based findings by matching the same qualified name and the same (normalized)
	 * message. In contrast to the {@link ElementLocation} case, we can simply match every finding where the qualified
	 * name is the same in the old and the changed finding (and the message is close to the same).
	 */
	private static PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForQualifiedNameLocation(List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();
		for (TrackedFindingWithContext baselineFinding : baselineCluster) {
			// As with element locations, baseline findings with the same key overwrite each other,
			// so only the last one can be matched.
			findingForElementLocation.put(getQualifiedNameLocationMappingKey(baselineFinding.getFinding()), baselineFinding);
		}
		for (TrackedFindingWithContext changedFinding : changedCluster) {
			// Removing the entry keeps the matching one-to-one, so duplicate changed findings
			// match at most one baseline finding.
			TrackedFindingWithContext baselineFinding = findingForElementLocation.remove(getQualifiedNameLocationMappingKey(changedFinding.getFinding()));
			if (baselineFinding != null) {
				trackingResult.add(baselineFinding, changedFinding);
			}
		}
		return trackingResult;
	}

	/**
	 * Generates a unique key for a TrackedFinding. Since findings caught on multi-line {@link ElementLocation} often
	 * orient their line numbers at all circumstances they occur in, e.g. a parameter in scope of a method, the line
	 * numbers of these findings may not be accurate as they can be arbitrarily placed to mark the "best fit" in the
	 * method.
	 *
	 * <p>
	 * We therefore use the message in the key without the line range to decide if findings concern the same problem.
	 * This allows us to determine if a finding was just moved or completely removed or edited.
	 * </p>
	 */
	private static String getElementLocationMappingKey(String uniformPath, TrackedFinding finding) {
		// For example, path "src/A.java" and normalized message "m" give "src/A.java::m". Line
		// numbers are left out on purpose.
		return uniformPath + getNormalizedMessageSuffix(finding);
	}

	private static String getNormalizedMessageSuffix(TrackedFinding finding) {
		return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/**
	 * Generates a unique key for QualifiedNameLocations concatenating the {@link QualifiedNameLocation#getUniformPath()}
	 * and {@link QualifiedNameLocation#getQualifiedName()}.
	 */
	private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
		QualifiedNameLocation qualifiedNameLocation = CCSMAssert.checkedCast(finding.getLocation(), QualifiedNameLocation.class);
		// For example "src/A.java", qualified name "a.B.c" and message "m" give
		// "src/A.java::a.B.c::m".
		return qualifiedNameLocation.getUniformPath() + "::" + qualifiedNameLocation.getQualifiedName() +
				getNormalizedMessageSuffix(finding);
	}

	/**
	 * Tracks findings by their {@link TextRegionLocation} using {@link #matchingStrategies}.
	 *
	 * @param baselineCluster list of findings that have the same type, tracking group and external id (if present)
	 * @param changedCluster  list of findings that have the same type, tracking group and external id (if present)
	 */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForTextRegionLocation
	(List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		Set<TrackedFindingWithContext> baselineFindingContext = new HashSet<>(baselineCluster);
		Set<TrackedFindingWithContext> changedFindingContext = new HashSet<>(changedCluster);

		// Order matters here. Each strategy sees only the findings left over by the ones before
		// it, so earlier strategies take precedence.
		for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
			// A strategy is skipped once either side is used up, since nothing more can be
			// matched.
			if (!baselineFindingContext.isEmpty() && !changedFindingContext.isEmpty()) {
				profilingMonitor.startProfiling(matchingStrategy.getClass().getSimpleName());

				PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings = matchingStrategy
						.performMatching(CollectionUtils.asUnmodifiable(baselineFindingContext),
								CollectionUtils.asUnmodifiable(changedFindingContext));

				// Removal goes by finding id, not by context. The same finding carried in from
				// several branches therefore leaves the pool as soon as any one of its copies is
				// matched.
				removeTrackedFindings(baselineFindingContext, trackedFindings.getFirstList());
				removeTrackedFindings(changedFindingContext, trackedFindings.getSecondList());
				trackingResult.addAll(trackedFindings);
				profilingMonitor.stopProfiling(matchingStrategy.getClass().getSimpleName());
			}
		}

		return trackingResult;
	}

	/**
	 * Removes those matched findings from 'findingsContexts' that were already matched.
	 */
	private static void removeTrackedFindings(Set<TrackedFindingWithContext> findingContexts, List<TrackedFindingWithContext> findingsToRemove) {
		// The ids are collected into a set, so each lookup in removeIf is constant time.
		Set<String> findingIdsToRemove = findingsToRemove.stream().map((finding) -> finding.getFinding().getId())
				.collect(Collectors.toSet());
		findingContexts.removeIf((finding) -> findingIdsToRemove.contains(finding.getFinding().getId()));
	}

	@FunctionalInterface
	private interface ITrackingStrategyFactory {
		TrackedFindingContextMatchingStrategyBase create();
	}
}
