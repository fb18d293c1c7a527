/*
 * Tracks which methods of changed files were modified in the scheduling commit by matching their
 * code regions against the regions stored for each parent commit, then writes per-file change
 * regions and per-method infos to the new indexes. execute first pads the parent index lists,
 * pairs each parent commit with its parent-revision indexes, and loads regions in batches of
 * BATCH_SIZE keys. New regions come from the changed files' current contents, and old regions come
 * from the parent contents of all changed and deleted files. Regions accumulate per parent in a
 * MethodRegionMatching kept in an instance map, so all batches are loaded before any matching
 * starts. Matching and refactoring detection then run once per parent, and every new region is
 * paired with one match wrapper per parent. Method infos are then persisted, change regions are
 * created or updated, and deleted files are removed from both writable indexes.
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
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Instance fields such as the per-parent matchings, the regions by path, the matched paths and the
 * parent count are filled during execute and read by later steps of the same run, so the methods
 * below depend on being called in the order execute uses.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeChangeIndexSynchronizer extends ChangeProcessorAnalysisStep {

    /** Only load contents and update this many files at once. */
    public static final int BATCH_SIZE = 500;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keys of added, changed and deleted files in this commit; execute splits it into batches for
     * loading but hands the whole delta to the matching and persisting steps.
     */
    @DeltaSource.Named(name = "content", index = TokenElementIndex.class)
    private KeyDelta contentDelta;

    /**
     * One content index per parent revision, used by position: entry i belongs to parent commit i
     * when the containers are built.
     */
    @IndexAccess.Named(name = "content", mode = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<TokenElementIndex> oldContentIndexes;

    /**
     * Content of the scheduling commit, read only for the added or changed files of each batch.
     */
    @IndexAccess.Named(name = "content", mode = EIndexAccessMode.READ_ONLY)
    private TokenElementIndex newContentIndex;

    /**
     * Change regions per parent revision, aligned with the parent commits by position like the
     * content indexes; they supply the last change timestamps of old regions.
     */
    @IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<CodeChangeIndex> oldCodeChangeIndexes;

    /**
     * Receives the change regions of changed files and of files whose new regions matched an old
     * region, and loses the entries of deleted files.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private CodeChangeIndex newCodeChangeIndex;

    /**
     * Method infos per parent revision, looked up for every old region that a new region was
     * matched to.
     */
    @IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<MethodInfoIndex> oldMethodInfoIndexes;

    /**
     * Receives one method info container per file with parsed methods; changed files that end up
     * without any container, and deleted files, have their entries removed.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private MethodInfoIndex newMethodInfoIndex;

    /** Index of the file history, used to determine the origin paths of changed files. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ElementHistoryIndex historyIndex;

    /** Maps a file to its {@link LineOffsetConverter} mapping between line numbers and raw code file offsets. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TokenElementLineInfoIndex tokenElementLineInfoIndex;

    /** A store that caches clones of match regions used during region matching. */
    private final MatchRegionCloneStore matchRegionCloneStore = new MatchRegionCloneStore();
    /** Saves matched and unmatched regions for each parent commit. */
    private final Map<CommitDescriptor, MethodRegionMatching> unmatchedRegionsByBranchAndParentBranch = new HashMap<>();

    /**
     * All regions of all parents. These are the end result after matching. Each region in the list keeps an own timestamp of
     * the last change so when saving the results in the index, we can only save the newest timestamp. We also need all
     * regions with their old timestamps though, so we can later use exactly these elements as previous regions.
     */
    private final SetMap<String, MatchRegion> allNewRegionsByPath = new SetMap<>();

    /**
     * Paths of all changed files and of all new regions that have a corresponding old region in one of the parent
     * branches.
     */
    private Set<String> pathsOfMatchedNewRegions = new HashSet<>();

    /** For verification purposes */
    private int parentCommitCount;

    /** Match changed regions against old files */
    @Override
    public final void execute() throws StorageException {
        // Padding runs before the containers are built because both the artificial parent and the
        // per-parent containers read these lists by position; with no parent revision, each lookup
        // then sees an empty in-memory index instead of an empty list.
        ensureIndexListsAreNotEmpty();
        UnmodifiableCollection<IndexContainer> parentCommitContainers = buildParentCommitInfos();

        // Loading is batched so that at most BATCH_SIZE file contents are fetched at once; regions
        // of every batch accumulate in the same per-parent matchings, so matching below sees the
        // regions of all batches together.
        for (KeyDelta deltaBatch : contentDelta.split(BATCH_SIZE)) {
            loadCodeRegions(parentCommitContainers, deltaBatch);
        }

        // The full delta is passed rather than the last batch, because its changed paths seed the
        // paths whose change regions are rewritten and whose stale method infos are removed.
        matchRegionsAndPersistResults(parentCommitContainers, contentDelta);
    }

    /**
     * Adds one empty in-memory index to each parent list that is empty, so a commit without parent
     * revisions still has a single old index of each kind; lists that already hold entries are
     * left unchanged.
     */
    private void ensureIndexListsAreNotEmpty() {
        // Use empty in-memory indexes if no parent revision indexes are available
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

    /**
     * Reads the batch's changed contents and history entries once and reuses them for every
     * parent, so each parent matching gets its own region objects built from the same data, while
     * old regions are read from that parent's own indexes.
     */
    private void loadCodeRegions(UnmodifiableCollection<IndexContainer> indexContainers,
            KeyDelta currentContentDeltaBatch) throws StorageException {
        List<String> changedFiles = currentContentDeltaBatch.getAddedOrChangedKeysAsStrings();
        List<TokenElementInfo> changedElementContents = getChangedElementContents(changedFiles);
        List<ElementHistoryEntry> changedHistoryEntries = getChangedHistoryContents(changedFiles);

        for (IndexContainer indexContainer : indexContainers) {
            MethodRegionMatching methodMatching = getMethodMatching(indexContainer.getCommit());
            loadRegionsIntoMethodMatching(changedElementContents, changedHistoryEntries, methodMatching, indexContainer,
                    currentContentDeltaBatch);
        }
    }

    /**
     * Sets parentCommitCount as a side effect; persistResults later asserts that every new region
     * has exactly this many match wrappers.
     */
    private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {
        ParentedCommitDescriptor schedulingCommit = getParentedSchedulingCommit();
        // A commit without parents is paired with itself and the first old indexes, which are the
        // empty in-memory ones added earlier unless the lists already held entries; the count
        // becomes 1, so the assertion expects one wrapper per region.
        if (schedulingCommit.getParentCommits().isEmpty()) {
            parentCommitCount = 1;
            return createArtificialParentCommit();
        }
        UnmodifiableList<CommitDescriptor> parentCommits = schedulingCommit.getParentCommits();
        parentCommitCount = parentCommits.size();
        // Container i combines parent commit i with entry i of each old list, so the three lists
        // must have at least as many entries as there are parents and must share the parent order.
        // With two parents, entries 0 and 1 of each list are used.
        return CollectionUtils.asUnmodifiable(
                IntStream.range(0, parentCommits.size())
                        .mapToObj(i -> new IndexContainer(parentCommits.get(i), oldContentIndexes.get(i),
                                oldCodeChangeIndexes.get(i), oldMethodInfoIndexes.get(i)))
                        .collect(Collectors.toList()));
    }

    private UnmodifiableCollection<IndexContainer> createArtificialParentCommit() {
        return CollectionUtils.asUnmodifiable(Collections.singleton(
                new IndexContainer(getSchedulingCommit(), oldContentIndexes.getFirst(), oldCodeChangeIndexes.getFirst(),
                        oldMethodInfoIndexes.getFirst())));
    }

    /**
     * One matching per parent commit, created on first use and then reused by later batches and by
     * the matching step, since both look it up by the same commit descriptor.
     */
    private MethodRegionMatching getMethodMatching(CommitDescriptor parentCommit) {
        return unmatchedRegionsByBranchAndParentBranch.computeIfAbsent(parentCommit, MethodRegionMatching::new);
    }

    /**
     * The order is required: matching and refactoring detection settle each new region's match and
     * timestamp, the pairing step reads those, persisting writes from the pairing result, and
     * removal of deleted keys comes last.
     */
    private void matchRegionsAndPersistResults(UnmodifiableCollection<IndexContainer> parentCommitContainers,
            KeyDelta contentDelta) throws StorageException {
        PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings =
                matchOldCodeRegionsToNewOnes(parentCommitContainers);
        ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = matchNewRegionsToAllParents(
                parentsWithMethodMatchings, contentDelta);
        persistResults(methodsWithAllMatches, contentDelta);
        removeDeletedKeys(contentDelta);
    }

    /**
     * Deleted files lose both their change regions and their method infos; the index calls are
     * skipped entirely when nothing was deleted.
     */
    private void removeDeletedKeys(KeyDelta contentDelta) throws StorageException {
        List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
        if (!deletedKeysAsStrings.isEmpty()) {
            newCodeChangeIndex.removeChangeRegions(deletedKeysAsStrings);
            newMethodInfoIndex.removeValues(UniformPathCompatibilityUtil.convertCollection(deletedKeysAsStrings));
        }
    }

    /**
     * Builds, for each new region, a list with one wrapper per parent holding the matched old
     * region or null, and collects the paths whose change regions must be rewritten.
     */
    private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
            PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings,
            KeyDelta currentContentDelta) throws StorageException {
        ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();
        // Seeded with every added or changed path, so those files get new change region values
        // even if none of their regions matched; matched paths are added below.
        pathsOfMatchedNewRegions = new HashSet<>(currentContentDelta.getAddedOrChangedKeysAsStrings());

        ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex = new ListMap<>();

        for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
            MethodRegionMatching regionMatching = indexContainerWithMatching.getSecond();
            List<MatchRegion> parentAwareNewRegions = regionMatching.newRegions;

            for (MatchRegion newRegion : parentAwareNewRegions) {
                IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
                MatchRegion matchedOldRegion = newRegion.getMatch();
                // Each parent's copy of a new region goes through the branch-aware set, which
                // decides the regions written as change regions later.
                addNewRegionBranchAware(newRegion);

                // If the timestamps match, the new region is unchanged compared to the matched region we found in this
                // parent
                boolean semanticallyEquivalent =
                        matchedOldRegion != null && newRegion.getLastChangeTimestamp() == matchedOldRegion
                                .getLastChangeTimestamp();
                // A wrapper is added even without a match, carrying null as the old region and
                // false as equivalence, so each new region ends up with one wrapper per parent.
                // Equivalence compares timestamps as left by matching and refactoring detection;
                // for example, 150 on both sides counts as unchanged.
                MatchedRegionWrapper match =
                        new MatchedRegionWrapper(matchedOldRegion, semanticallyEquivalent, regionMatching.parentCommit);
                methodsWithAllMatches.add(newRegion, match);
                // Only matched wrappers are grouped by parent, because only they have an old
                // region whose method info can be looked up.
                if (matchedOldRegion != null) {
                    // notify CodeChangeIndex to write this region
                    pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
                    matchedRegionsByIndex.add(indexesOfParent, match);
                }
            }
        }

        // Method infos are looked up after all parents are paired, so each parent's method info
        // index is queried once for all of its matched old regions.
        setMethodInfosOnOldRegions(matchedRegionsByIndex);
        return methodsWithAllMatches;
    }

    /**
     * Keeps, per path, one of several equal regions coming from different parents, preferring the
     * one with the newest last change timestamp.
     */
    private void addNewRegionBranchAware(MatchRegion newRegion) {
        String uniformPath = newRegion.getUniformPath();
        Set<MatchRegion> regionsInFile = allNewRegionsByPath.getCollectionOrEmpty(uniformPath);
        // Example: the stored region has timestamp 100 and the new equal one 200, so the stored
        // one is removed and the new one added. With the stored one at 200 and the new one at 100,
        // nothing is removed, and adding an equal element leaves the stored one in the set.
        if (regionsInFile.contains(newRegion)) {
            // Multiple branches may contain the same region if the SchedulingCommit is a common ancestor for all of them.
            // However only one branch will be the "true" branch on which this commit is relevant. So keep only the region with
            // the highest timestamp.
            regionsInFile.removeIf(
                    region -> region.equals(newRegion) && region.getLastChangeTimestamp() < newRegion.getLastChangeTimestamp());
        }
        // if this is a region that's part of another branch keep it as it incorporates changes from that branch
        allNewRegionsByPath.add(uniformPath, newRegion);
    }

    /**
     * For each parent with matches, fetches the method infos of all matched old regions in one
     * call and attaches them to the wrappers; a wrapper whose location has no stored info gets
     * null.
     */
    private static void setMethodInfosOnOldRegions(ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex)
            throws StorageException {
        for (IndexContainer index : matchedRegionsByIndex.getKeys()) {
            PairList<UniformPath, OffsetBasedRegion> oldRegionsByUniformPath = new PairList<>();
            List<MatchedRegionWrapper> matchedRegions = matchedRegionsByIndex.getCollectionOrEmpty(index);
            for (MatchedRegionWrapper entry : matchedRegions) {
                oldRegionsByUniformPath.add(UniformPathCompatibilityUtil.convert(entry.getOldRegion().getUniformPath()),
                        entry.getOldRegion());
            }
            // Keys are locations built from the old region's path and the region itself, the same
            // pair sent in the request, so each wrapper rebuilds its key from its own old region.
            Map<MethodLocation, MethodInfo> oldMethodInfos =
                    index.getMethodInfoIndex().getMethodInfoMapForExactPaths(oldRegionsByUniformPath);

            for (MatchedRegionWrapper matchedRegion : matchedRegions) {
                MethodLocation methodLocation = new MethodLocation(
                        UniformPathCompatibilityUtil.convert(matchedRegion.getOldRegion().getUniformPath()),
                        matchedRegion.getOldRegion());
                matchedRegion.setMethodInfo(oldMethodInfos.get(methodLocation));
            }
        }
    }

    /**
     * Runs region matching and then refactoring detection for every parent, in this order, because
     * detection reads the new regions as matching left them; returns each container paired with
     * its matching.
     */
    private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(
            UnmodifiableCollection<IndexContainer> indexesOfParentCommits) throws StorageException {
        PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();
        for (IndexContainer indexContainer : indexesOfParentCommits) {
            MethodRegionMatching methodMatching = getMethodMatching(indexContainer.getCommit());
            matchRegions(methodMatching, indexContainer);

            detectRefactorings(methodMatching);

            parentsWithMethodMatchings.add(indexContainer, methodMatching);
        }
        return parentsWithMethodMatchings;
    }

    /**
     * insertNewRegions pairs the i-th history entry with the i-th content, so this list is
     * expected to follow changedFiles in order and length; empty input skips the index call.
     */
    private List<ElementHistoryEntry> getChangedHistoryContents(List<String> changedFiles) throws StorageException {
        if (changedFiles.isEmpty()) {
            return new ArrayList<>();
        }
        return historyIndex.getHistoryEntries(changedFiles, true);
    }

    /**
     * Empty input returns an empty list without touching the content index; otherwise the result
     * is paired by position with the history entries.
     */
    private List<TokenElementInfo> getChangedElementContents(List<String> changedFiles) throws StorageException {
        if (changedFiles.isEmpty()) {
            return new ArrayList<>();
        }
        return newContentIndex.getTokenElements(changedFiles, true);
    }

    /**
     * Old regions receive the parent's change regions, so each takes the last change time stored
     * for it instead of the scheduling commit's time; they have no origin path.
     */
    private void insertOldRegions(MethodRegionMatching methodMatching, TokenElementIndex contentIndex,
            CodeChangeIndex codeChangeIndex, List<String> paths) throws StorageException {
        List<TokenElementInfo> elements = contentIndex.getTokenElements(paths);
        List<ChangeRegions> changeRegions = codeChangeIndex.getChangeRegions(paths);

        // Contents and change regions are read by position; a null content means the path has no
        // entry in this parent, such as a file added in this commit, and yields no old regions.
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) != null) {
                methodMatching.oldRegions.addAll(loadRegionsForFile(elements.get(i), changeRegions.get(i), null));
            }
        }
    }

    /**
     * Old regions are loaded for deleted as well as changed paths, so regions of removed files
     * take part in matching; a batch without keys loads no old regions.
     */
    private void loadRegionsIntoMethodMatching(List<TokenElementInfo> changedElementContents,
            List<ElementHistoryEntry> changedHistoryEntries, MethodRegionMatching methodMatching,
            IndexContainer oldIndexContainer, KeyDelta currentContentDeltaBatch) throws StorageException {
        insertNewRegions(changedElementContents, changedHistoryEntries, methodMatching);

        List<String> changedAndDeletedPaths = currentContentDeltaBatch.getAllKeysAsStrings();
        if (changedAndDeletedPaths.isEmpty()) {
            return;
        }

        insertOldRegions(methodMatching, oldIndexContainer.getContentIndex(), oldIndexContainer.getCodeChangeIndex(),
                changedAndDeletedPaths);
    }

    /**
     * New regions keep the scheduling commit's timestamp, since no change regions are passed, and
     * take the origin path from the history entry at the same position. A failure on one file is
     * logged, and that file contributes no new regions while the other files of the batch are
     * still processed.
     */
    private void insertNewRegions(List<TokenElementInfo> changedElementContents,
            List<ElementHistoryEntry> changedHistoryEntries, MethodRegionMatching methodRegionMatching) {
        for (int i = 0; i < changedElementContents.size(); i++) {
            TokenElementInfo changedElement = changedElementContents.get(i);
            try {
                methodRegionMatching.newRegions.addAll(
                        loadRegionsForFile(changedElement, null, changedHistoryEntries.get(i).getOriginPath()));
            } catch (RuntimeException | StorageException e) {
                LOGGER.error(
                        "Severe unexpected error while generating tracking changes for file {}. Skipping change tracking for this file.",
                        changedElement.getUniformPath(), e);
            }
        }
    }

    /**
     * Produces the regions of one file version: none for a completely filtered file, one
     * whole-file region for a language the shallow parser does not support, and otherwise one
     * region per unfiltered method. Every region starts at the scheduling commit's timestamp and
     * takes the stored timestamp when change regions are given.
     */
    private List<MatchRegion> loadRegionsForFile(TokenElementInfo element, @Nullable ChangeRegions changeRegions,
            @Nullable String originPath) throws StorageException {
        if (element.isFilteredCompletely()) {
            return Collections.emptyList();
        }

        long timestamp = getSchedulingCommit().getTimestamp();

        if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
            return Collections.singletonList(fixTimestamp(new MatchRegion(timestamp, element, originPath), changeRegions));
        }

        List<MatchRegion> targetList = new ArrayList<>();
        Map<String, List<IToken>> aliases = extractAliases(element);
        // One counter set per file, shared by all of its method regions.
        CounterSet<String> idCounters = new CounterSet<>();
        // Files without coverage adjustment data get an empty set of coverable lines, and the
        // offset converter falls back to one built from the element text when the line info index
        // has none.
        CompactLines rawCoverableLines = tokenElementLineInfoIndex.getCoverageAdjustmentData(element.getUniformPath())
                .map(CoverageAdjustmentData::rawCoverableLines).orElse(new CompactLines());
        LineOffsetConverter rawLineOffsetConverter = tokenElementLineInfoIndex
                .getRawLineOffsetConverter(UniformPathCompatibilityUtil.convert(element.getUniformPath()))
                .orElseGet(() -> new LineOffsetConverter(element.getText()));

        for (ShallowEntityWithRawOffsets methodEntity : determineMethodEntitiesThatAreNotFiltered(element)) {
            MethodMatchRegion matchRegion = new MethodMatchRegion(timestamp, element, methodEntity, originPath, idCounters,
                    aliases, rawCoverableLines, rawLineOffsetConverter);
            targetList.add(fixTimestamp(matchRegion, changeRegions));
        }

        return targetList;
    }

    /**
     * Returns all shallow entities of method type that are not filtered in the include markers.
     * <p>
     * Note that this does not return filtered method entities encompassed by larger unfiltered entities, because only the
     * outermost entity is returned.
     */
    private static List<ShallowEntityWithRawOffsets> determineMethodEntitiesThatAreNotFiltered(TokenElementInfo element) {
        List<ShallowEntity> rootEntities;
        List<Deletion> filterDeletions;
        StringOffsetTransformer entityOffsetToRawCodeAdjuster;

        // For preprocessor languages, the entities come from preprocessed tokens reverted to raw
        // positions, filtering is expressed through a transformer built from the filter deletions,
        // and the deletion list for the filtered check is empty, so that check rejects no method.
        // Other languages use the raw entities, check each method against the filter deletions and
        // use a transformer without deletions.
        if (PreprocessorUtils.hasPreprocessor(element.getLanguage())) {
            List<ShallowEntity> preprocessedEntities = element.getShallowEntitiesWithPreprocessorTokens();
            // Without preprocessed entities, the file yields no method entities.
            if (preprocessedEntities == null) {
                return Collections.emptyList();
            }

            // in case of C code we revert all preprocessor-related transformations to have offsets that match the raw code
            rootEntities = CPreprocessingUtils.revertCPreprocessorTokensToUnpreprocessed(preprocessedEntities,
                    element.getTokens());
            filterDeletions = Collections.emptyList();
            entityOffsetToRawCodeAdjuster = new StringOffsetTransformer(element.getFilterDeletions());
        } else {
            rootEntities = element.getRawShallowEntities();
            filterDeletions = element.getFilterDeletions();
            entityOffsetToRawCodeAdjuster = new StringOffsetTransformer(Collections.emptyList());
        }

        List<ShallowEntityWithRawOffsets> methodEntities =
                collectMethodEntities(rootEntities, filterDeletions, entityOffsetToRawCodeAdjuster);
        // Lambdas passed as call arguments are dropped after collection, so they are not tracked
        // as separate regions.
        return CollectionUtils.filter(methodEntities, methodEntity -> !isCallbackArgumentLambda(methodEntity.entity()));
    }

    /**
     * Returning false from the visitor skips an entity's children. Statements are not entered, a
     * collected method is not entered, and methods whose subtype ends with declaration are entered
     * like any other container.
     */
    private static List<ShallowEntityWithRawOffsets> collectMethodEntities(List<ShallowEntity> rootEntities,
            List<Deletion> filterDeletions, StringOffsetTransformer entityOffsetToRawCodeAdjuster) {
        if (rootEntities.isEmpty()) {
            return Collections.emptyList();
        }

        List<ShallowEntityWithRawOffsets> methodEntities = new ArrayList<>();
        ShallowEntity.traverse(rootEntities, entity -> {
            if (entity.getType() == EShallowEntityType.STATEMENT) {
                // Avoid recursively going through statements, as there might be arbitrarily many.
                // We do not expect function definitions to occur in statements.
                return false;
            }

            if (isMethodAndNotFiltered(entity, filterDeletions)) {
                if (!entity.getSubtype().endsWith("declaration")) {
                    // Method declarations without a body are skipped
                    int rawStartOffset = entityOffsetToRawCodeAdjuster.getUnfilteredOffset(entity.getStartOffset());
                    int rawEndOffset = entityOffsetToRawCodeAdjuster.getUnfilteredOffset(entity.getEndOffset());
                    methodEntities.add(new ShallowEntityWithRawOffsets(entity, rawStartOffset, rawEndOffset));
                    // Do not traverse into methods because nested methods are not separately analyzed.
                    return false;
                }
            }
            return true;
        });

        return methodEntities;
    }

    /**
     * Pairs a method entity with its start and end offsets in the raw code.
     */
    record ShallowEntityWithRawOffsets(ShallowEntity entity, int rawStartOffset, int rawEndOffset) {
    }

    /**
     * Treat lambda functions nested inside method calls (like {@code cb("x", (a) => a + 1)}) as argument expressions,
     * i.e. returns whether the lambda is located inside an open parenthesis of its parent.
     */
    private static boolean isCallbackArgumentLambda(ShallowEntity entity) {
        if (!"lambda".equals(entity.getSubtype())) {
            return false;
        }

        ShallowEntity parent = entity.getParent();
        if (parent == null) {
            return false;
        }

        // Counts the parentheses in the parent's tokens that lie before the lambda's start. For
        // cb("x", (a) => a + 1), the tokens before the lambda are cb, the open parenthesis, "x"
        // and the comma, giving depth 1, so the lambda counts as an argument; for f = (a) => a,
        // the depth is 0.
        int parenDepth = 0;
        for (IToken token : parent.includedTokens()) {
            if (token.getOffset() >= entity.getStartOffset()) {
                break;
            }

            if (token.getType() == ETokenType.LPAREN) {
                parenDepth++;
            } else if (token.getType() == ETokenType.RPAREN) {
                parenDepth--;
            }
        }

        return parenDepth > 0;
    }

    /**
     * C preprocessor macros are aliases. C++ using statements are aliases. We want to make use of these to handle changes
     * done through aliases if we compare two versions of a file.
     */
    private static Map<String, List<IToken>> extractAliases(TokenElementInfo element) {
        if (!element.getLanguage().isCppOrC()) {
            // Currently only necessary for C and C++
            return Collections.emptyMap();
        }

        // An empty preprocessed token list yields no aliases, and the parser is not called.
        List<IToken> tokens = element.getPreprocessedTokens();
        if (tokens.isEmpty()) {
            return Collections.emptyMap();
        }

        return LanguageFeatureParser.CPP.getAliasMapping(tokens);
    }

    /**
     * A method counts as filtered when its start offset lies in a filter deletion; with an empty
     * deletion list, every method passes.
     */
    private static boolean isMethodAndNotFiltered(ShallowEntity entity, List<Deletion> filterDeletions) {
        return entity.getType() == EShallowEntityType.METHOD
                && !Deletion.isFilteredOffset(entity.getStartOffset(), filterDeletions);
    }

    /**
     * Unparsable languages and regions that are too new must not be marked as having been newly introduced this commit when
     * they are not. We fix the last changed by searching for the last "real" change of that respective file using the change
     * index.
     */
    private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
        // Find change region closest to new match region
        if (changeRegions != null) {
            // Looks up the stored change region for this region and copies its last change
            // timestamp; a failed lookup surfaces as an AssertionError, and the region then keeps
            // the scheduling commit's timestamp.
            try {
                ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
                matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
            } catch (AssertionError e) {
                // match region has not been found, so its timestamp is kept
                LOGGER.error("Failed to update timestamp for match region. This should only occur if the parser implementation "
                        + "changes significantly in a patch release. As a consequence, the findings tracking may show existing "
                        + "findings incorrectly as 'findings in changed code' for this commit. The issue should be resolved "
                        + "automatically in subsequent commits or upon full reanalysis.", e);
            }
        }
        // Returns the same instance it received, changed in place.
        return matchRegion;
    }

    /**
     * A new matcher per parent works on that parent's matching, while the clone store is shared by
     * all parents of this run; it receives the branch names of the scheduling commit and of the
     * parent.
     */
    private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
            throws StorageException {
        new RegionMatcher(methodMatching).performMatching(matchRegionCloneStore, getSchedulingCommit().getBranchName(),
                indexContainer.getCommit().getBranchName());
    }

    /**
     * Uses the scheduling commit's timestamp; renamings are detected first, then each new region
     * is marked if refactored and given its last change timestamp, which the pairing step compares
     * with the old region's timestamp.
     */
    private void detectRefactorings(MethodRegionMatching methodMatching) {
        RefactoringDetector refactoringDetector = new RefactoringDetector(getSchedulingCommit().getTimestamp());
        refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
        refactoringDetector.markIfRefactoredAndSetLastChangeTimestamp(methodMatching.newRegions);
    }

    /**
     * Persists the method infos of all new regions together with their matches in the parents, and writes the new change
     * regions to the CodeChangeIndex.
     */
    private void persistResults(ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches,
            KeyDelta currentContentDelta) throws StorageException {
        // Line offset converters for all paths are fetched in one call; each new region is then
        // turned into a method info container, and containers of the same file are merged into one
        // per path.
        Set<UniformPath> uniformPaths =
                methodsWithAllMatches.getKeys().stream().map(MatchRegion::getParsedUniformPath).collect(Collectors.toSet());
        Map<UniformPath, LineOffsetConverter> lineOffsetConvertersByPath =
                tokenElementLineInfoIndex.getRawLineOffsetConvertersByPaths(uniformPaths);
        HashMap<UniformPath, MethodInfoContainer> methodsInfosAlreadyCollected = new HashMap<>();

        for (MatchRegion newRegion : methodsWithAllMatches.getKeys()) {
            List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollectionOrEmpty(newRegion);

            // With two parents, every region must have exactly two wrappers, or the assertion
            // fails.
            assertNumberOfMethodPredecessors(newRegion, matchedRegions);
            MethodInfoContainer newContainerForSingleMethod = createMethodInfo(newRegion, matchedRegions,
                    lineOffsetConvertersByPath.get(newRegion.getParsedUniformPath()));

            // No container is produced for languages without methods or for abstract method
            // declarations, so such regions add no method info.
            if (newContainerForSingleMethod == null) {
                continue;
            }

            methodsInfosAlreadyCollected.merge(newRegion.getParsedUniformPath(), newContainerForSingleMethod,
                    MethodInfoContainer::merge);
        }
        persistMethodContainers(methodsInfosAlreadyCollected, currentContentDelta);

        // Change regions are written after method infos, for every changed and matched path;
        // nothing is written when that list is empty.
        PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
        if (!newChangeValues.isEmpty()) {
            newCodeChangeIndex.setChangeRegions(newChangeValues);
        }
    }

    private void assertNumberOfMethodPredecessors(MatchRegion newRegion,
            List<MatchedRegionWrapper> matchedRegions) {
        CCSMAssert.isTrue(matchedRegions.size() == parentCommitCount,
                "Expected equal number of parent branches and (dummy) predecessors for region " + newRegion);
    }

    /**
     * Writes all collected containers in one call and then removes the method infos of changed
     * files that got no container, such as a changed file whose methods were all removed, so its
     * old entries do not remain.
     */
    private void persistMethodContainers(Map<UniformPath, MethodInfoContainer> methodsInfosAlreadyCollected,
            KeyDelta currentContentDelta) throws StorageException {
        PairList<UniformPath, MethodInfoContainer> allMethodInfoContainers = new PairList<>();
        for (Map.Entry<UniformPath, MethodInfoContainer> pathAndContainer : methodsInfosAlreadyCollected.entrySet()) {
            allMethodInfoContainers.add(pathAndContainer.getKey(), pathAndContainer.getValue());
        }
        newMethodInfoIndex.setMethodContainers(allMethodInfoContainers);
        removeDeletedMethodInfosExcept(methodsInfosAlreadyCollected.keySet(), currentContentDelta);
    }

    /**
     * Only regions of languages with methods that are not abstract declarations get an info; their
     * offset region is converted to lines with the file's converter, which must exist, and the
     * info is built from the region and its matches in all parents.
     */
    private MethodInfoContainer createMethodInfo(MatchRegion newRegion,
            List<MatchedRegionWrapper> matchedRegions, @Nullable LineOffsetConverter lineOffsetConverter) {
        if (ELanguage.languageHasMethods(newRegion.getLanguage())
                && !isAbstractMethodDeclaration(newRegion)) {
            CCSMAssert
                    .isNotNull(lineOffsetConverter,
                            () -> "Missing line offset converter for " + newRegion.getParsedUniformPath()
                                    + ". The TokenElementLineInfoIndex should contain an entry for every file with parsed methods.");
            LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(newRegion, lineOffsetConverter);
            MethodInfo newMethodInfo = new MethodInfoForRegionCreator(getSchedulingCommit())
                    .createMethodInfoForParents(newRegion, matchedRegions, lineBasedRegion);
            return new MethodInfoContainer(newRegion, newMethodInfo);
        }
        return null;
    }

    private void removeDeletedMethodInfosExcept(Collection<UniformPath> keysToKeep,
            KeyDelta currentContentDelta) throws StorageException {
        // Example: with changed paths A and B and a container only for A, B's entry is deleted;
        // paths deleted in this commit are removed separately.
        Set<UniformPath> keysToDelete = CollectionUtils.differenceSet(
                UniformPathCompatibilityUtil.convertCollection(currentContentDelta.getAddedOrChangedKeysAsStrings()),
                keysToKeep);
        newMethodInfoIndex.removeValues(keysToDelete);
    }

    /**
     * True only for a method region whose shallow entity has the subtype abstract; whole-file
     * regions never qualify.
     */
    private static boolean isAbstractMethodDeclaration(MatchRegion region) {
        return region instanceof MethodMatchRegion methodRegion && methodRegion.getContent().getEntity().getSubtype()
                .equals("abstract");
    }

    /**
     * Reads the current change regions in the new index for all paths in one call, aligned with
     * the path list, and builds each path's value from its branch-aware new regions; getCollection
     * may yield null for a path without new regions, which the next method treats as an empty set.
     */
    private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
        PairList<String, ChangeRegions> newChangeValues = new PairList<>();
        List<String> pathsList = new ArrayList<>(pathsOfMatchedNewRegions);
        List<ChangeRegions> existingChangeRegionsList = newCodeChangeIndex.getChangeRegions(pathsList);
        for (int i = 0; i < pathsList.size(); i++) {
            Set<MatchRegion> newRegions = allNewRegionsByPath.getCollection(pathsList.get(i));
            ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegionsList.get(i), newRegions);
            newChangeValues.add(pathsList.get(i), changeRegions);
        }
        return newChangeValues;
    }

    /**
     * If the stored value was created at or after the scheduling commit's time, its regions are
     * replaced one by one in place; otherwise a new value stamped with the scheduling commit's
     * time holds exactly the new regions, sorted. Example: a value stored at 200 with scheduling
     * time 150 is updated, while one stored at 100 is replaced.
     */
    private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, Set<MatchRegion> newRegions) {
        if (newRegions == null) {
            newRegions = new HashSet<>();
        }

        if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= getSchedulingCommit().getTimestamp()) {
            // Change regions are not older than the scheduling commit, so they are updated in place.
            for (MatchRegion region : newRegions) {
                oldChangeRegions.replaceRegion(
                        new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
            }
            return oldChangeRegions;
        }

        // A missing stored value also leads here, so every listed path gets a value.
        ChangeRegions result = new ChangeRegions(getSchedulingCommit().getTimestamp());
        for (MatchRegion region : newRegions) {
            result.getRegions().add(new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
        }
        result.sortRegions();

        return result;
    }

}
