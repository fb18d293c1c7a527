package com.melnevo.index.code_clones;

import com.google.common.base.Verify;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_clones.constraint.ICloneClassConstraint;
import com.melnevo.index.code_clones.constraint.MinimalOverlappingConstraint;
import com.melnevo.index.code_clones.constraint.SimilarityConstraint;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.detection.CloneDetector;
import com.melnevo.index.code_clones.report.CollectingCloneClassReporter;
import com.melnevo.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.Contract;

/** Detects code-clones */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CloneSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** See {@link #codeCloneClassSizeLimit} */
	public static final String CODE_CLONE_CLASS_SIZE_LIMIT_PARAMETER = "code-clone-class-size-limit";

	/** See {@link #allowCodeGaps} */
	public static final String ALLOW_CODE_GAPS_PARAMETER = "allow-code-gaps";

	/** See {@link #codeCloneLength} */
	public static final String MIN_CODE_CLONE_LENGTH_PARAMETER = "min-code-clone-length";

	/** See {@link #includeClosedSpecItems} */
	public static final String INCLUDE_CLOSED_SPEC_ITEMS = "include-closed-spec-items";

	/** See {@link #specItemCloneClassSizeLimit} */
	public static final String SPEC_ITEM_CLONE_CLASS_SIZE_LIMIT_PARAMETER = "spec-item-clone-class-size-limit";

	/** See {@link #allowSpecItemGaps} */
	public static final String ALLOW_SPEC_ITEM_GAPS_PARAMETER = "allow-spec-item-gaps";

	/** See {@link #specItemCloneLength} */
	public static final String MIN_SPEC_ITEM_CLONE_LENGTH_PARAMETER = "min-spec-item-clone-length";

	/** Whether gaps are allowed in code clones. */
	@StepParameter(ALLOW_CODE_GAPS_PARAMETER)
	private boolean allowCodeGaps = false;

	/**
	 * Maximum number of clones in a clone class. If a clone class has more than this the class is ignored.
	 */
	@StepParameter(CODE_CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int codeCloneClassSizeLimit;

	/** The access object for the clone-chunk-by-path index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	/** The access object for the clone-chunk-by-hash index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByHashIndex byHashChunkIndex;

	/** The minimum number of units (tokens, statements) that a clone must contain. */
	@StepParameter(MIN_CODE_CLONE_LENGTH_PARAMETER)
	private int codeCloneLength;

	/**
	 * If this is true, clones for closed spec items are kept. If it is false, they are removed from the detection
	 * results.
	 */
	@StepParameter(INCLUDE_CLOSED_SPEC_ITEMS)
	private boolean includeClosedSpecItems = false;

	/** Whether gaps are allowed in spec item clones. */
	@StepParameter(ALLOW_SPEC_ITEM_GAPS_PARAMETER)
	private boolean allowSpecItemGaps = false;

	/**
	 * Maximum number of clones in a clone class. If a clone class has more than this the class is ignored.
	 */
	@StepParameter(SPEC_ITEM_CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int specItemCloneClassSizeLimit;

	/** The minimum number of units (tokens, statements) that a clone must contain. */
	@StepParameter(MIN_SPEC_ITEM_CLONE_LENGTH_PARAMETER)
	private int specItemCloneLength;

	/** The paths which have changed as well as which paths have been deleted */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The access object for the content index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@StepParameterObject
	private final CloneDetectionResultSynchronizer resultSynchronizer = new CloneDetectionResultSynchronizer();

	private @Nullable CloneComponentHelper componentHelper;

	/**
	 * List of patterns which are ignored by the clone analysis.
	 */
	@StepParameter(value = "ignored-pattern", optional = true)
	private final List<String> ignoredUniformPathPatterns = new ArrayList<>();

	/**
	 * The compiled version of {@link #ignoredUniformPathPatterns}.
	 */
	private PatternList compiledIgnoredUniformPathPatterns;

	@Override
	public void execute() throws Exception {
		// Must run before any path filtering, since filterPathsByPathOnly reads the compiled
		// patterns.
		compiledIgnoredUniformPathPatterns = CloneAnalysisUtils.compileUniformPathPatterns(ignoredUniformPathPatterns);

		// A false result means exclusive intra-component detection lacks its architecture;
		// returning before any persist keeps earlier results until the architecture loads.
		if (!initComponentHelper()) {
			return;
		}

		List<String> changedPaths = determineChangedPaths();
		List<String> workItemPaths = new ArrayList<>();
		List<String> codePaths = new ArrayList<>();
		for (String path : changedPaths) {
			if (WiaUtils.isWorkItemPath(path)) {
				workItemPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
		// Code and work item paths use separate length, gap and class-size settings.
		executeForPaths(codePaths, codeCloneLength, allowCodeGaps, codeCloneClassSizeLimit);
		executeForPaths(workItemPaths, specItemCloneLength, allowSpecItemGaps, specItemCloneClassSizeLimit);
		// Clone classes are persisted only after both path groups have been processed.
		resultSynchronizer.persistCloneClasses();
		// Deleted paths go through the same ignore filter, so results for ignored paths are never
		// removed here.
		resultSynchronizer.persistDeletions(filterPathsByPathOnly(contentDelta.getDeletedKeysAsStrings()));
	}

	private void executeForPaths(List<String> changedPaths, int minCloneLength, boolean allowGaps,
			int cloneClassSizeLimit) throws ExecutionException {
		// Synchronized because the batches below run in parallel and all add to this set.
		Set<String> allOtherPathsAffectedByClones = Collections.synchronizedSet(new HashSet<>());
		executeInParallelBatches(changedPaths, uniformPaths -> {
			TokenElementIndexCache tokenElementCache = createTokenElementCache(uniformPaths);
			uniformPaths = filterPathsByLanguage(uniformPaths, tokenElementCache);

			Collection<CloneClass> cloneClasses = synchronizeClones(uniformPaths, tokenElementCache, minCloneLength,
					allowGaps, cloneClassSizeLimit);

			// directly collect the paths of all clones into the shared set. The changed paths are later removed from
			// it in order to find new paths, which are affected by clones in changed paths.
			allOtherPathsAffectedByClones.addAll(CloneAnalysisUtils.getCloneUniformPaths(cloneClasses));
		});

		// remove already analyzed changed paths from result to not double analyze them
		CollectionUtils.removeAll(allOtherPathsAffectedByClones, changedPaths);

		// Second pass over paths that are not changed but share clones with changed ones, so their
		// stored results match the new classes. Its clones are not collected again, so this runs
		// only once.
		List<String> paths = new ArrayList<>(allOtherPathsAffectedByClones);
		executeInParallelBatches(paths, uniformPaths -> {
			TokenElementIndexCache tokenElementCache = createTokenElementCache(uniformPaths);
			uniformPaths = filterPathsByLanguage(uniformPaths, tokenElementCache);

			synchronizeClones(uniformPaths, tokenElementCache, minCloneLength, allowGaps,
					cloneClassSizeLimit);
		});
	}

	/**
	 * Initializes the component helper if intra-component clone detection is configured to be active. Returns true if
	 * the synchronization should execute, false if it should be postponed because exclusive intra-component detection
	 * is enabled but the architecture cannot be loaded.
	 */
	private boolean initComponentHelper() {
		// With no cross- or intra-component reporting, componentHelper stays null and detection
		// goes ahead.
		if (!resultSynchronizer.reportCrossOrIntraComponentClones()) {
			return true;
		}
		try {
			componentHelper = CloneComponentHelper.fromArchitecturePath(contentIndex,
					resultSynchronizer.getCrossComponentClonesArchitectureFile(),
					getParallelTaskExecutor());
		} catch (SolmeRioException e) {
			if (resultSynchronizer.useExclusiveIntraComponentDetection()) {
				LOGGER.warn("Exclusive intra-component clone detection is enabled but the cross-component architecture "
						+ "definition cannot be loaded. In these circumstances, the clone detection cannot produce "
						+ "meaningful results. The detection will start to work once the cross-component architecture "
						+ "becomes available.", e);
				return false;
			} else {
				// In non-exclusive mode the failure is logged and detection continues with a null
				// componentHelper.
				LOGGER.error("Could not load cross-component architecture definition. All clones will be reported as "
						+ "intra-component clones.", e);
			}
		}
		return true;
	}

	@Contract("_ -> new")
	private @NonNull TokenElementIndexCache createTokenElementCache(@NonNull List<String> uniformPaths)
			throws StorageException {
		return new TokenElementIndexCache(contentIndex, UniformPathCompatibilityUtil.convertCollection(uniformPaths));
	}

	private @NonNull List<String> determineChangedPaths() throws StorageException {
		boolean architectureChanged = false;
		Set<String> changedPaths = new HashSet<>();
		// A change to the architecture file changes component assignment everywhere, so every
		// non-ignored path is re-detected.
		if (resultSynchronizer.reportCrossOrIntraComponentClones() && contentDelta.getAddedOrChangedKeysAsStrings()
				.contains(resultSynchronizer.getCrossComponentClonesArchitectureFile())) {
			architectureChanged = true;
			LOGGER.info("Cross-component clone architecture file was changed. Rerunning detection on all files.");
			List<String> allRelevantPaths = filterPathsByPathOnly(contentIndex.getAllUniformPaths());
			changedPaths.addAll(allRelevantPaths);
			changedPaths.addAll(resultSynchronizer.getPathsOfChangedCloneClasses(allRelevantPaths));
		} else {
			changedPaths.addAll(filterPathsByPathOnly(contentDelta.getAddedOrChangedKeysAsStrings()));
			// If a file changes, the clones in all clone classes involving this file are affected
			// and must be redetected.
			changedPaths.addAll(resultSynchronizer.getPathsOfChangedCloneClasses(contentDelta.getAllKeysAsStrings()));
		}
		// Deleted paths are dropped last, because the clone class lookup above can add them back.
		CollectionUtils.removeAll(changedPaths, contentDelta.getDeletedKeysAsStrings());

		ArrayList<String> pathsAsList = new ArrayList<>(changedPaths);

		// Old results are discarded only for a full rescan in exclusive mode.
		if (resultSynchronizer.useExclusiveIntraComponentDetection() && architectureChanged) {
			// If all files are scanned anyway, all existing data can be discarded.
			resultSynchronizer.persistDeletions(pathsAsList);
		}
		return pathsAsList;
	}

	/** Returns the relevant paths in the given list. */
	private @NonNull List<String> filterPathsByPathOnly(@NonNull List<String> paths) {
		return CollectionUtils.filter(paths,
				path -> CloneAnalysisUtils.isNonIgnoredPath(path, compiledIgnoredUniformPathPatterns));
	}

	/** Returns the paths from the given list that are in non-ignored languages. */
	private static @NonNull List<String> filterPathsByLanguage(@NonNull List<String> paths,
			@NonNull TokenElementIndexCache tokenElementCache) {
		return CollectionUtils.filter(paths,
				path -> CloneAnalysisUtils.isNonIgnoredLanguage(getLanguageForPath(path, tokenElementCache)));
	}

	/**
	 * @return the language for the path or null, if the path does not exist in the token element index
	 */
	private static @Nullable ELanguage getLanguageForPath(@NonNull String path,
			@NonNull TokenElementIndexCache tokenElementCache) {
		try {
			TokenElementInfo element = tokenElementCache
					.getTokenElementInfo(UniformPathCompatibilityUtil.convert(path));
			// A path missing from the index yields null; isNonIgnoredLanguage then decides whether
			// the path is kept.
			if (element == null) {
				return null;
			}
			return element.getLanguage();
		} catch (StorageException e) {
			// A storage failure is logged and treated like a missing element, returning null.
			LOGGER.warn("Could not load TokenElementInfo for '{}'", path, e);
		}
		return null;
	}

	/**
	 * Detect clones in the given paths and synchronize the results with the existing results. Returns the resulting
	 * clone classes.
	 */
	private Collection<CloneClass> synchronizeClones(List<String> uniformPaths,
			TokenElementIndexCache tokenElementCache, int minCloneLength, boolean allowGaps, int cloneClassSizeLimit)
			throws StorageException {
		Collection<CloneClass> cloneClasses = getCloneClasses(uniformPaths, minCloneLength, allowGaps,
				cloneClassSizeLimit);

		Set<String> cloneUniformPaths = CloneAnalysisUtils.getCloneUniformPaths(cloneClasses);
		Map<String, TokenElementInfo> uniformPathToElement = loadTokenElements(uniformPaths, cloneUniformPaths,
				tokenElementCache);
		removeClonesWithoutTokenElement(cloneClasses, uniformPathToElement);
		// First filter pass applies the similarity constraint only when gaps are not allowed.
		cloneClasses = new UnitAwareCloneClassFilter(minCloneLength, getPreAstAlignmentConstraints(allowGaps))
				.filterCloneClasses(cloneClasses, uniformPathToElement);

		// Closed item checks run only if some clone lies in a work item path and closed items are
		// excluded.
		if (!includeClosedSpecItems && cloneUniformPaths.stream().anyMatch(WiaUtils::isWorkItemPath)) {
			cloneClasses = removeClonesForClosedSpecItems(cloneClasses, uniformPathToElement);
		}
		// Recomputes classes and unit counts; a second filter then enforces the minimal
		// overlapping constraint on the result.
		CloneClassAndUnitCountUpdater updater = new CloneClassAndUnitCountUpdater(minCloneLength, allowGaps,
				resultSynchronizer.useExclusiveIntraComponentDetection(), cloneClasses, uniformPathToElement);
		updater.computeCloneClassesAndUnitCounts();
		cloneClasses = updater.getCloneClasses();
		cloneClasses = new UnitAwareCloneClassFilter(minCloneLength,
				Collections.singletonList(new MinimalOverlappingConstraint(minCloneLength)))
				.filterCloneClasses(cloneClasses, uniformPathToElement);

		// The unit count per path from the updater is persisted along with the classes.
		resultSynchronizer.persistDetectionResults(uniformPaths, cloneClasses,
				updater.getUniformPathToUnitCount(), componentHelper);
		return cloneClasses;
	}

	private static Collection<CloneClass> removeClonesForClosedSpecItems(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		for (CloneClass cloneClass : cloneClasses) {
			// Checking any one clone is enough to classify the whole class as a work item class.
			if (!WiaUtils.isWorkItemPath(CollectionUtils.getAny(cloneClass.getClones()).getUniformPath())) {
				continue;
			}
			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				TokenElementInfo elementInfo = uniformPathToElement.get(clone.getUniformPath());
				// Assumes each clone path has an element and the closed state is known; otherwise
				// get returns null or orElseThrow throws.
				if (WiaTokenUtils.isItemClosed(elementInfo.getTokens()).orElseThrow()) {
					clonesToRemove.add(clone);
				}
			}
			clonesToRemove.forEach(cloneClass::remove);
		}
		// Classes reduced to fewer than two clones no longer describe a duplication and are
		// dropped.
		return cloneClasses.stream().filter(cloneClass -> cloneClass.size() >= 2).toList();
	}

	/**
	 * Token elements may not exist as the element was deleted in the meantime. In this case we remove the clone from
	 * results.
	 */
	private static void removeClonesWithoutTokenElement(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		for (CloneClass cloneClass : cloneClasses) {
			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				if (!uniformPathToElement.containsKey(clone.getUniformPath())) {
					LOGGER.error(
							"Encountered clone class '{}' which contains clone '{}' for which no token element is " +
									"present. Removing clone.", cloneClass::toString, clone::getLocation);
					// We cannot call remove directly, since this might invalidate the iterator and thus
					// cause a ConcurrentModificationException.
					clonesToRemove.add(clone);
				}
			}
			for (Clone clone : clonesToRemove) {
				cloneClass.remove(clone);
			}
		}
	}

	private Map<String, TokenElementInfo> loadTokenElements(List<String> uniformPaths, Set<String> cloneUniformPaths,
			TokenElementIndexCache tokenElementCache) throws StorageException {

		// Loads the union of batch paths and clone paths, because clones may point to files
		// outside this batch.
		List<String> uniformPathsToLoad = new ArrayList<>(CollectionUtils.unionSet(cloneUniformPaths, uniformPaths));
		List<TokenElementInfo> elements = tokenElementCache
				.getTokenElementInfos(UniformPathCompatibilityUtil.convertCollection(uniformPathsToLoad));

		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>(
				CollectionUtils.computeHashMapCapacity(uniformPathsToLoad.size(), 0.75f));

		// Relies on getTokenElementInfos returning one entry per requested path, in the same
		// order.
		for (int i = 0; i < uniformPathsToLoad.size(); i++) {
			String uniformPath = uniformPathsToLoad.get(i);
			TokenElementInfo element = elements.get(i);
			// A missing element is logged and its path left out of the map;
			// removeClonesWithoutTokenElement then drops such clones.
			if (element == null) {
				LOGGER.error("Missing element for path '{}' which was {}", uniformPath,
						StringUtils.alternativeOnCondition(uniformPaths.contains(uniformPath), "contained in delta",
								"derived from clone classes"));
			} else if (CloneAnalysisUtils.isNonIgnoredElement(uniformPath, element.getLanguage(),
					compiledIgnoredUniformPathPatterns)) {
				uniformPathToElement.put(uniformPath, element);
			}
		}
		return uniformPathToElement;
	}

	private @NonNull Collection<CloneClass> getCloneClasses(List<String> uniformPaths, int minCloneLength,
			boolean allowGaps, int cloneClassSizeLimit) throws StorageException {
		// Classes larger than cloneClassSizeLimit are dropped while being collected.
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit);

		CloneDetector cloneDetector = new CloneDetector(byPathChunkIndex, byHashChunkIndex);
		if (resultSynchronizer.useExclusiveIntraComponentDetection()) {
			// Fails fast if exclusive mode runs after a failed architecture load in non-exclusive
			// setup.
			Verify.verifyNotNull(componentHelper, "Exclusive intra-component clone detection is enabled but architecture "
					+ "information is not available. This is probably a configuration error. Please check the log for "
					+ "earlier errors.");
			// Intra-component detection ignores allowGaps; gaps apply only to the normal detector.
			cloneDetector.reportIntraComponentClones(uniformPaths, componentHelper, collector, minCloneLength);
			CloneComponentHelper.checkIntraComponentCloneClassConsistency(collector.getCloneClasses(), LOGGER);
		} else {
			cloneDetector.reportClones(uniformPaths, collector, minCloneLength, allowGaps);
		}
		return collector.getCloneClasses();
	}

	private static @NonNull List<ICloneClassConstraint> getPreAstAlignmentConstraints(boolean allowGaps) {
		List<ICloneClassConstraint> constraints = new ArrayList<>();
		// With gaps allowed, no similarity constraint applies before alignment, so the list is
		// empty.
		if (!allowGaps) {
			constraints.add(new SimilarityConstraint());
		}
		return constraints;
	}

}
