/*
 * Loads code regions for every added, changed or deleted file in the content delta, matches them
 * against the regions of each parent revision, and writes the resulting change regions and method
 * infos into the new indexes. New regions are cut per method, or as one region for the whole file
 * if the shallow parser does not support the language. Old regions come from the parent's content
 * index, with timestamps taken from the parent's stored change regions. Regions are collected in a
 * MethodRegionMatching per parent branch name, batch by batch, and then matched and
 * refactoring-checked once for the whole delta. The per-path new regions, the matched paths and
 * parentCommitCount carry results from matching to persisting. execute must call
 * buildParentCommitInfos before persisting, because the predecessor-count check reads
 * parentCommitCount.
 */
package com.melnevo.index.code_change;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Matches the code regions of changed files against those of the parent revisions and persists the resulting change
 * regions and method infos.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CodeChangeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	// Only the region loading is split into batches of this many keys; matching and persisting run
	// once afterwards, so the regions of all batches stay in memory together.
	public static final int BATCH_SIZE = 500;
	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	// buildParentCommitInfos pairs element i of this list with parent commit i, and does the same
	// for the other two old index lists.
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> oldContentIndexes;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex newContentIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CodeChangeIndex> oldCodeChangeIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeChangeIndex newCodeChangeIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> oldMethodInfoIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodInfoIndex newMethodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	// Shared by every RegionMatcher created in matchRegions, so it lives across all parents of one
	// execution.
	private final MatchRegionCloneStore matchRegionCloneStore = new MatchRegionCloneStore();

	// Keyed only by the parent commit's branch name, so two parents on the same branch share one
	// matching and both add regions to it.
	private final Map<String, MethodRegionMatching> unmatchedRegionsByBranchAndParentBranch = new HashMap<>();
	// Holds new regions across all parents; addNewRegionBranchAware keeps, for equal regions, the
	// one with the latest last-change timestamp.
	private final SetMap<String, MatchRegion> allNewRegionsByPath = new SetMap<>();
	// Replaced in matchNewRegionsToAllParents, then read by determineNewChangeValues to choose the
	// paths whose change regions are rewritten.
	private Set<String> pathsOfMatchedNewRegions = new HashSet<>();
	// Set by buildParentCommitInfos; every new region must end up with exactly this many
	// predecessor wrappers.
	private int parentCommitCount;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void execute() throws StorageException {
		// Must come before buildParentCommitInfos, since the artificial parent container reads
		// element 0 of each old index list.
		ensureIndexListsAreNotEmpty();

		UnmodifiableCollection<IndexContainer> parentCommitContainers = buildParentCommitInfos();

		for (KeyDelta deltaBatch : contentDelta.split(BATCH_SIZE)) {
			loadCodeRegions(parentCommitContainers, deltaBatch);
		}
		// The full delta is passed here, not a batch, so deletions and persistence cover every key
		// at once.
		matchRegionsAndPersistResults(parentCommitContainers, contentDelta);
	}

	// Where a list has no parent index, an empty in-memory index is added so that later lookups by
	// position, such as get(0), have something to read.
	private void ensureIndexListsAreNotEmpty() {
		if (oldCodeChangeIndexes.isEmpty()) {
			oldCodeChangeIndexes.add(new CodeChangeIndex(new InMemoryStore()));
		}
		if (oldContentIndexes.isEmpty()) {
			oldContentIndexes.add(new TokenElementIndex(new InMemoryStore()));
		}
		if (oldMethodInfoIndexes.isEmpty()) {
			oldMethodInfoIndexes.add(new MethodInfoIndex(new InMemoryStore()));
		}
	}

	private void loadCodeRegions(UnmodifiableCollection<IndexContainer> indexContainers,
								 KeyDelta currentContentDeltaBatch)

			throws StorageException {
		// Only added or changed keys yield new regions; deleted keys are used only as old paths in
		// loadRegionsIntoMethodMatching.
		List<String> changedFiles = currentContentDeltaBatch.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> changedElementContents = getChangedElementContents(changedFiles);
		List<ElementHistoryEntry> changedHistoryEntries = getChangedHistoryContents(changedFiles);
		// The same new regions of the batch go into each parent's matching, together with that
		// parent's old regions, so every parent is matched independently.
		for (IndexContainer indexContainer : indexContainers) {
			MethodRegionMatching methodMatching = getMethodMatching(indexContainer.getCommit().getBranchName());
			loadRegionsIntoMethodMatching(
					changedElementContents,
					changedHistoryEntries,
					methodMatching,
					indexContainer,
					currentContentDeltaBatch
			);
		}
	}

	/**
	 * Assembles one {@link IndexContainer} per parent commit of the scheduling commit. If there are no parent
	 * commits, a single artificial container for the scheduling commit itself is returned.
	 */
	private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {
		// A commit without a ParentedCommitDescriptor, or with an empty parent list, falls through
		// to the single artificial parent.
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor parentedCommitDescriptor &&
			!parentedCommitDescriptor.getParentCommits().isEmpty()) {
			UnmodifiableList<CommitDescriptor> parentCommits = parentedCommitDescriptor.getParentCommits();
			parentCommitCount = parentCommits.size();
			// Requires each old index list to hold at least as many entries as there are parent
			// commits, because entries are taken by the parent's position.
			return CollectionUtils.asUnmodifiable(IntStream.range(0, parentCommits.size())
					.mapToObj(i -> new IndexContainer(parentCommits.get(i), oldContentIndexes.get(i),
							oldCodeChangeIndexes.get(i), oldMethodInfoIndexes.get(i)))
					.collect(Collectors.toList()));
		} else {
			// One artificial parent means each new region gets one dummy predecessor, which keeps
			// the assertion in persistResults consistent.
			parentCommitCount = 1;
			return createArtificialParentCommit();
		}
	}

	// The scheduling commit stands in as its own parent, so its branch name keys the matching and
	// element 0 of the old lists provides the old data.
	private UnmodifiableCollection<IndexContainer> createArtificialParentCommit() {
		return CollectionUtils
				.asUnmodifiable(Collections.singleton(new IndexContainer(getSchedulingCommit(), oldContentIndexes.get(0),
						oldCodeChangeIndexes.get(0), oldMethodInfoIndexes.get(0))));
	}

	// The matching created during loading is found again here by branch name when the matching
	// phase runs.
	private MethodRegionMatching getMethodMatching(String parentBranch) {
		return unmatchedRegionsByBranchAndParentBranch
				.computeIfAbsent(parentBranch, key -> new MethodRegionMatching());
	}

	private void matchRegionsAndPersistResults(
			UnmodifiableCollection<IndexContainer> parentCommitContainers, KeyDelta contentDelta)
			throws StorageException

	{
		// For every branchAndParent pair, we might have multiple parents if a merge occurred. We need to handle these
		// cases explicitly. If we only have one parent branch & commit, we have exactly one ParentMethodMatching
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings =
				matchOldCodeRegionsToNewOnes(parentCommitContainers);

		// Collects, for every new region, its matches in all parents
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches =
				matchNewRegionsToAllParents(parentsWithMethodMatchings, contentDelta);

		// Change regions are written for the changed and matched paths first; entries of deleted
		// files are then dropped from both new indexes.
		persistResults(methodsWithAllMatches, contentDelta);
		removeDeletedKeys(contentDelta);
	}

	// An empty deletion list skips both index calls.
	private void removeDeletedKeys(KeyDelta contentDelta) throws StorageException {
		List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeysAsStrings.isEmpty()) {
			newCodeChangeIndex.removeChangeRegions(deletedKeysAsStrings);
			newMethodInfoIndex.removeValues(deletedKeysAsStrings);
		}
	}

	// Each new region receives one wrapper per parent pairing, holding a null old region when that
	// parent had no match. Matched wrappers are also grouped by parent so that their method infos
	// can be looked up in one batch per parent index.
	private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
			PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings,
			KeyDelta currentContentDelta) throws StorageException {
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();
		// Seeded with every added or changed path, so those files get change regions even when
		// none of their regions matched.
		pathsOfMatchedNewRegions = new HashSet<>(currentContentDelta.getAddedOrChangedKeysAsStrings());
		ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex = new ListMap<>();

		for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
			List<MatchRegion> parentAwareNewRegions = indexContainerWithMatching.getSecond().newRegions;

			for (MatchRegion newRegion : parentAwareNewRegions) {
				IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
				MatchRegion matchedOldRegion = newRegion.getMatch();

				// Each new region is recorded for its path whether or not it matched.
				addNewRegionBranchAware(newRegion);

				// If there is a match and the last change timestamp is equal between them, the region is semantically
				// equivalent
				boolean semanticallyEquivalent = matchedOldRegion != null &&
												 newRegion.getLastChangeTimestamp() ==
												 matchedOldRegion.getLastChangeTimestamp();
				MatchedRegionWrapper match = new MatchedRegionWrapper(matchedOldRegion, semanticallyEquivalent);
				methodsWithAllMatches.add(newRegion, match);
				if (matchedOldRegion != null) {
					pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
					matchedRegionsByIndex.add(indexesOfParent, match);
				}
			}
		}
		// Fills the method infos of matched wrappers from the parent indexes before persistResults
		// reads them.
		setMethodInfosOnOldRegions(matchedRegionsByIndex);
		return methodsWithAllMatches;
	}

	private void addNewRegionBranchAware(MatchRegion newRegion) {
		String uniformPath = newRegion.getUniformPath();
		Set<MatchRegion> regionsInFile = allNewRegionsByPath.getCollectionOrEmpty(uniformPath);
		// If an equal region with an older timestamp is stored, it is removed so the newer one can
		// be added. If the stored one is as new or newer, the set keeps it and add changes
		// nothing. Example: stored 100 and new 200 keeps 200; stored 200 and new 100 keeps 200.
		if (regionsInFile.contains(newRegion)) {
			regionsInFile.removeIf(region -> region.equals(newRegion)
											 && region.getLastChangeTimestamp() < newRegion.getLastChangeTimestamp());
		}
		allNewRegionsByPath.add(uniformPath, newRegion);
	}

	private static void setMethodInfosOnOldRegions(
			ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex) throws StorageException {
		// One lookup per parent method info index, covering all old regions matched in that
		// parent.
		for (IndexContainer index : matchedRegionsByIndex.getKeys()) {
			// Fill list for store lookup
			PairList<String, OffsetBasedRegion> oldRegionsByUniformPath = new PairList<>();
			List<MatchedRegionWrapper> matchedRegions = matchedRegionsByIndex.getCollectionOrEmpty(index);
			for (MatchedRegionWrapper entry : matchedRegions) {
				oldRegionsByUniformPath.add(entry.getOldRegion().getUniformPath(), entry.getOldRegion());
			}

			Map<MethodLocation, MethodInfo> oldMethodInfos = index.getMethodInfoIndex()
					.getMethodInfoMapForExactPaths(oldRegionsByUniformPath);
			for (MatchedRegionWrapper matchedRegion : matchedRegions) {
				MethodLocation methodLocation = new MethodLocation(matchedRegion.getOldRegion().getUniformPath(),
						matchedRegion.getOldRegion());
				// A location absent from the parent index gives null from the map, so the wrapper
				// gets a null method info.
				matchedRegion.setMethodInfo(oldMethodInfos.get(methodLocation));
			}
		}
	}

	// Matches and refactoring-checks each parent in order; parents with the same branch name pass
	// the same matching through both steps again.
	private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(
			UnmodifiableCollection<IndexContainer> indexesOfParentCommits)
			throws StorageException {
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();

		for (IndexContainer indexContainer : indexesOfParentCommits) {
			MethodRegionMatching methodMatching = getMethodMatching(indexContainer.getCommit().getBranchName());
			matchRegions(methodMatching, indexContainer);
			detectRefactorings(methodMatching);
			parentsWithMethodMatchings.add(indexContainer, methodMatching);
		}
		return parentsWithMethodMatchings;
	}

	private List<ElementHistoryEntry> getChangedHistoryContents(List<String> changedFiles)
			throws StorageException {
		// An empty key list skips the index query and returns an empty list.
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		return historyIndex.getHistoryEntries(changedFiles, true);
	}

	// The result must line up by position with getChangedHistoryContents, because insertNewRegions
	// pairs both lists by index.
	private List<TokenElementInfo> getChangedElementContents(List<String> changedFiles) throws StorageException {
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}
		return newContentIndex.getTokenElements(changedFiles, true);
	}

	private void insertOldRegions(MethodRegionMatching methodMatching, TokenElementIndex contentIndex,
								  CodeChangeIndex codeChangeIndex, List<String> paths) throws StorageException {
		// Paths can include deleted files; the content and change-region lists are read by the
		// same index i, so both must follow the order of paths.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(paths);
		List<ChangeRegions> changeRegions = codeChangeIndex.getChangeRegions(paths);

		for (int i = 0; i < elements.size(); i++) {
			// A path with no element in the parent content index, such as a newly added file,
			// contributes no old regions.
			if (elements.get(i) != null) {
				methodMatching.oldRegions.addAll(loadRegionsForFile(elements.get(i), changeRegions.get(i), null));
			}
		}
	}

	private void loadRegionsIntoMethodMatching(
			List<TokenElementInfo> changedElementContents,
			List<ElementHistoryEntry> changedHistoryEntries,
			MethodRegionMatching methodMatching,
			IndexContainer oldIndexContainer,
			KeyDelta currentContentDeltaBatch) throws StorageException {
		insertNewRegions(changedElementContents, changedHistoryEntries, methodMatching);

		List<String> changedAndDeletedPaths = currentContentDeltaBatch.getAllKeysAsStrings();
		// A batch with no keys at all needs no old-region lookup.
		if (changedAndDeletedPaths.isEmpty()) {
			return;
		}
		insertOldRegions(methodMatching, oldIndexContainer.getContentIndex(), oldIndexContainer.getCodeChangeIndex(),
				changedAndDeletedPaths);
	}

	private void insertNewRegions(List<TokenElementInfo> changedElementContents,
								  List<ElementHistoryEntry> changedHistoryEntries,
								  MethodRegionMatching methodRegionMatching) {
		// History entry i must belong to element i; its origin path is attached only to new
		// regions, while old regions get null.
		for (int i = 0; i < changedElementContents.size(); i++) {
			TokenElementInfo changedElement = changedElementContents.get(i);
			methodRegionMatching.newRegions
					.addAll(loadRegionsForFile(changedElement, null, changedHistoryEntries.get(i).getOriginPath()));
		}
	}

	// A completely filtered file gives no regions; an unsupported language gives one region for
	// the whole element; otherwise each collected method entity gives one region. Regions start
	// with the scheduling commit's timestamp, which fixTimestamp overwrites when stored change
	// regions are given, as they are for old regions only.
	private List<MatchRegion> loadRegionsForFile(TokenElementInfo element, @Nullable ChangeRegions changeRegions,
												 @Nullable String originPath) {
		if (element.isFilteredCompletely()) {
			return Collections.emptyList();
		}
		long timestamp = getSchedulingCommit().getTimestamp();

		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return Collections.singletonList(
					fixTimestamp(new MatchRegion(timestamp, element, originPath), changeRegions));
		}

		List<MatchRegion> targetList = new ArrayList<>();

		Map<String, List<IToken>> aliases = extractAliases(element);

		// One counter set per file, shared by all method regions created for that file.
		CounterSet<String> idCounters = new CounterSet<>();
		for (ShallowEntityWithAstPath methodEntity : determineMethodEntitiesThatAreNotFiltered(element)) {
			MethodMatchRegion matchRegion =
					new MethodMatchRegion(timestamp, element, methodEntity, originPath, idCounters, aliases);
			targetList.add(fixTimestamp(matchRegion, changeRegions));
		}

		return targetList;
	}

	// For preprocessor languages, the filter check gets an empty deletion list and the offsets are
	// mapped back to raw code through the filter deletions. For other languages, the filter
	// deletions drive the filter check and the offset transformer is built from an empty list.
	private static List<ShallowEntityWithAstPath> determineMethodEntitiesThatAreNotFiltered(TokenElementInfo element) {
		List<ShallowEntity> rootEntities;
		List<Deletion> filterDeletions;
		StringOffsetTransformer entityOffsetToRawCodeAdjuster;
		if (PreprocessorUtils.hasPreprocessor(element.getLanguage())) {
			// For languages with a preprocessor, use the entities with reverted preprocessor tokens and map their
			// offsets back to the raw code via the filter deletions.
			rootEntities = element.getShallowEntitiesWithRevertedPreprocessorTokens();
			filterDeletions = Collections.emptyList();
			entityOffsetToRawCodeAdjuster = new StringOffsetTransformer(element.getFilterDeletions());
		} else {
			rootEntities = element.getRawShallowEntities();
			filterDeletions = element.getFilterDeletions();
			entityOffsetToRawCodeAdjuster = new StringOffsetTransformer(Collections.emptyList());
		}
		if (rootEntities.isEmpty()) {
			return Collections.emptyList();
		}
		List<ShallowEntityWithAstPath> methodEntities = new ArrayList<>();
		// Returning false stops descent below an entity, so nothing nested inside a collected
		// method becomes a separate region.
		ShallowEntityTraversalUtils.traverseWithKey(rootEntities, (pathToEntity, entity) -> {
			// Statements are not descended into, so methods nested in statements are not collected.
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				return false;
			}
			// Methods whose subtype ends with "declaration" are not collected; they fall through
			// to true, so their children are still visited.
			if (isMethodAndNotFiltered(entity, filterDeletions) && !entity.getSubtype().endsWith("declaration")) {
				int rawStartOffset = entityOffsetToRawCodeAdjuster.getUnfilteredOffset(entity.getStartOffset());
				int rawEndOffset = entityOffsetToRawCodeAdjuster.getUnfilteredOffset(entity.getEndOffset());
				methodEntities.add(new ShallowEntityWithAstPath(entity, pathToEntity, rawStartOffset, rawEndOffset));
				return false;
			}
			return true;
		});
		return methodEntities;
	}

	/**
	 * @param entity
	 * 		wrapped entity
	 * @param astPath
	 * 		the entity's abstract syntax tree (AST) path, an ordered list of zero-based child indices,
	 * 		completely identifying the entity's position within the AST
	 * @param rawStartOffset
	 * 		the start offset into the raw file content
	 * @param rawEndOffset
	 * 		the end offset into the raw file content
	 */
	record ShallowEntityWithAstPath(ShallowEntity entity, int[] astPath, int rawStartOffset,
									int rawEndOffset) {
	}

	// Only C or C++ elements with preprocessed tokens get an alias mapping; every other element
	// gets an empty map.
	private static Map<String, List<IToken>> extractAliases(TokenElementInfo element) {
		if (!element.getLanguage().isCppOrC()) {
			return Collections.emptyMap();
		}

		List<IToken> tokens = element.getPreprocessedTokens();
		if (tokens.isEmpty()) {
			return Collections.emptyMap();
		}

		return LanguageFeatureParser.CPP.getAliasMapping(tokens);
	}

	// A method counts as filtered when its start offset falls inside one of the given deletions.
	private static boolean isMethodAndNotFiltered(ShallowEntity entity, List<Deletion> filterDeletions) {
		return entity.getType() == EShallowEntityType.METHOD && !Deletion
				.isFilteredOffset(entity.getStartOffset(), filterDeletions);
	}

	// With stored change regions, the match region takes over the last-change timestamp of its
	// stored counterpart. If findRegion fails with an AssertionError, the error is logged and the
	// region keeps the scheduling commit's timestamp. With null, the region is returned unchanged.
	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		if (changeRegions != null) {
			try {
				ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
				matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
			} catch (AssertionError e){
				LOGGER.error("Failed to update timestamp for match region. " +
						"This should only occur if the parser implementation changes significantly in a patch release. " +
						"As a consequence, the findings tracking may show existing findings incorrectly as 'findings in changed code' for this commit. " +
						"The issue should be resolved automatically in subsequent commits or upon full reanalysis.", e);
			}
		}
		return matchRegion;
	}

	private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
			throws StorageException {
		// A fresh matcher per call, given the branch names of the scheduling commit and of the
		// parent together with the shared clone store.
		new RegionMatcher(methodMatching)
				.performMatching(matchRegionCloneStore, getSchedulingCommit().getBranchName(),
						indexContainer.getCommit().getBranchName());
	}

	private void detectRefactorings(MethodRegionMatching methodMatching) {
		// Renamings are detected first, and the refactoring marks and last-change timestamps are
		// set afterwards, on the same new regions.
		RefactoringDetector refactoringDetector = new RefactoringDetector(getSchedulingCommit().getTimestamp());
		refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
		refactoringDetector.markIfRefactoredAndSetLastChangeTimestamp(methodMatching.newRegions);
	}

	// Builds one method info container per new region, merges them per path, stores them, and then
	// writes the rebuilt change regions.
	private void persistResults(
			ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches, KeyDelta currentContentDelta)
			throws StorageException {
		HashMap<String, MethodInfoContainer> methodsInfosAlreadyCollected = new HashMap<>();
		for (MatchRegion newRegion : methodsWithAllMatches.getKeys()) {
			List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollectionOrEmpty(newRegion);
			// Fails when a region has more or fewer wrappers than parents, which can happen when
			// parents share a branch name and their matching is visited once per parent.
			assertNumberOfMethodPredecessors(newRegion, matchedRegions);

			// no MethodInfo for languages without methods or for abstract method declarations
			MethodInfoContainer newContainerForSingleMethod = createMethodInfo(newRegion, matchedRegions);
			if (newContainerForSingleMethod == null) {
				continue;
			}

			// containers of the same path are merged into one
			methodsInfosAlreadyCollected.merge(newRegion.getUniformPath(), newContainerForSingleMethod,
					MethodInfoContainer::merge);
		}

		persistMethodContainers(methodsInfosAlreadyCollected, currentContentDelta);
		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		// No write is made when there are no change values to store.
		if (!newChangeValues.isEmpty()) {
			newCodeChangeIndex.setChangeRegions(newChangeValues);
		}
	}

	private void assertNumberOfMethodPredecessors(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		CCSMAssert.isTrue(matchedRegions.size() == parentCommitCount,
				"Expected equal number of parent branches and (dummy) predecessors for region " + newRegion);
	}

	// Copies the per-path map into the pair list that the index takes, then removes method infos
	// of changed paths that no longer have a container.
	private void persistMethodContainers(HashMap<String, MethodInfoContainer> methodsInfosAlreadyCollected,
										 KeyDelta currentContentDelta) throws StorageException {
		PairList<String, MethodInfoContainer> allMethodInfoContainers = new PairList<>();

		for (Map.Entry<String, MethodInfoContainer> pathAndContainer : methodsInfosAlreadyCollected.entrySet()) {
			allMethodInfoContainers.add(pathAndContainer.getKey(), pathAndContainer.getValue());
		}
		newMethodInfoIndex.setMethodContainers(allMethodInfoContainers);
		removeDeletedMethodInfosExcept(methodsInfosAlreadyCollected.keySet(), currentContentDelta);
	}

	// Returns null for languages without methods and for abstract methods; otherwise the info is
	// derived from the new region and its matches in all parents.
	private MethodInfoContainer createMethodInfo(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		if (!ELanguage.languageHasMethods(newRegion.getLanguage()) || isAbstractMethodDeclaration(newRegion)) {
			return null;
		}
		MethodInfo newMethodInfo =
				new MethodInfoForRegionCreator(getSchedulingCommit()).createMethodInfoForParents(newRegion,
						matchedRegions);
		return new MethodInfoContainer(newRegion, newMethodInfo);
	}

	private void removeDeletedMethodInfosExcept(Collection<String> keysToKeep,
												KeyDelta currentContentDelta)
			throws StorageException {
		// Example: changed paths A, B and C with containers only for A delete the infos of B and
		// C, so a file that lost all its methods keeps no stale infos.
		Set<String> keysToDelete = CollectionUtils
				.differenceSet(currentContentDelta.getAddedOrChangedKeysAsStrings(), keysToKeep);
		newMethodInfoIndex.removeValues(new ArrayList<>(keysToDelete));
	}

	private static boolean isAbstractMethodDeclaration(MatchRegion region) {
		// Only method regions whose shallow entity has the subtype "abstract" count as abstract.
		return region instanceof MethodMatchRegion methodRegion &&
			   methodRegion.getContent().getEntity().getSubtype().equals("abstract");
	}

	/**
	 * Builds the change regions for all changed paths and all paths with matched new regions, based on the change
	 * regions currently stored for these paths.
	 */
	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();
		List<String> pathsList = new ArrayList<>(pathsOfMatchedNewRegions);
		// One batched read; result i belongs to path i.
		List<ChangeRegions> existingChangeRegionsList = newCodeChangeIndex.getChangeRegions(pathsList);
		for (int i = 0; i < pathsList.size(); i++) {
			// Null when no new region was recorded for the path; createOrUpdateChangeRegions
			// treats that as an empty set.
			Set<MatchRegion> newRegions = allNewRegionsByPath.getCollection(pathsList.get(i));
			ChangeRegions changeRegions =
					createOrUpdateChangeRegions(existingChangeRegionsList.get(i), newRegions);
			newChangeValues.add(pathsList.get(i), changeRegions);
		}
		return newChangeValues;
	}

	// Stored regions created at or after the scheduling commit's timestamp are updated in place
	// through replaceRegion; otherwise, or when none are stored, a fresh set stamped with the
	// scheduling timestamp is built. Example: with a scheduling timestamp of 400, stored regions
	// created at 500 are updated, while ones created at 300 are replaced.
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, Set<MatchRegion> newRegions) {
		if (newRegions == null) {
			// No new regions were collected for this path
			newRegions = new HashSet<>();
		}
		if (oldChangeRegions != null
				&& oldChangeRegions.getCreationTimestamp() >= getSchedulingCommit().getTimestamp()) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions.replaceRegion(
						new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
			}
			return oldChangeRegions;
		} else {
			ChangeRegions result = new ChangeRegions(getSchedulingCommit().getTimestamp());
			for (MatchRegion region : newRegions) {
				result.getRegions()
						.add(new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
			}
			// The regions come from a set with no defined order, so the fresh list is sorted
			// before it is stored.
			result.sortRegions();
			return result;
		}
	}

}
