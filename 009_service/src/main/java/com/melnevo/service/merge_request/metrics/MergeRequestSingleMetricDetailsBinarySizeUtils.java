/*
 * Finds removed and added binary-size metric entries that likely belong to the same entity and
 * neutralises their deltas. transformDeltasForRefactorings reads both revisions' values through
 * MergeRequestSingleMetricDetailsUtils. It groups removed paths by start value and first four path
 * segments, each group with the added paths of equal end value. It then runs five matching stages
 * in a fixed order over each group; each stage removes the paths it pairs from the group's mutable
 * lists, so later, looser stages only see what stricter ones left. getNonCodeLinkContent builds
 * the link-content maps that the first stage compares.
 */
package com.melnevo.service.merge_request.metrics;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.dependencies.NearestNeighborFileDependencyFilteringStrategy;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility methods for calculating the deltas of binary size metrics.
 */
class MergeRequestSingleMetricDetailsBinarySizeUtils {

    /**
     * Only static methods are offered; the private constructor blocks instantiation.
     */
    private MergeRequestSingleMetricDetailsBinarySizeUtils() {
    }

    /**
     * Changes the metric deltas of renamed or moved entities to 0. This is done because the binary size metrics contain
     * file paths that may not change with the move or rename, resulting in a delta that may not be wanted for the
     * user. It is done heuristically by looking at the section, the file name and symbol name of the entity. For
     * example 'sectionA::sectionB::sectionC/textSectionffil.cpp:someFunction#methods' will be matched to
     * 'sectionA::sectionB::sectionD/textSectionffil.cpp:someFunction#methods'
     */
    static void transformDeltasForRefactorings(
            Map<String, DeltaEntry> deltasByUniformPath, List<MetricDirectoryEntry> startEntries,
            List<MetricDirectoryEntry> endEntries,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent,
            int metricIndex, boolean filterUnchangedEntries) {
        List<Refactoring> entityRefactorings = determineRefactorings(metricIndex, startEntries, endEntries,
                startPathToContent, endPathToContent);

        // Each pair drops the removed path's entry outright, while the added path either
        // disappears too when unchanged entries are filtered or is shown as a zero, unchanged
        // delta, so a move reads as no change either way.
        for (Refactoring entityRefactoring : entityRefactorings) {
            deltasByUniformPath.remove(entityRefactoring.removedPath);
            if (filterUnchangedEntries) {
                deltasByUniformPath.remove(entityRefactoring.addedPath);
            } else {
                deltasByUniformPath.put(entityRefactoring.addedPath,
                        new DeltaEntry(0, 0, 0, EChangeType.UNCHANGED));
            }
        }
    }

    /**
     * Reads link content for entries on non-code paths from the token element index in one batch
     * call. Entries with an empty or code path, with no indexed element, or whose element text is
     * not valid link JSON get no key, so lookups for them return null.
     */
    public static Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> getNonCodeLinkContent(
            List<MetricDirectoryEntry> metricDirectoryEntries, BasicTokenElementIndex basicTokenElementIndex)
            throws StorageException {
        Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> nonCodePathToContent = new HashMap<>();

        // Keeps each entry next to its path string so the batch result can be matched back by
        // position.
        PairList<MetricDirectoryEntry, String> uniformPaths = new PairList<>();
        for (MetricDirectoryEntry metricDirectoryEntry : metricDirectoryEntries) {
            getUniformPathFromNonCodeEntry(metricDirectoryEntry).ifPresent(
                    uniformPath -> uniformPaths.add(metricDirectoryEntry, uniformPath.toString()));
        }

        // The loop below pairs result i with requested path i, so this call needs to return one
        // element per path in request order, with null where nothing is indexed.
        List<BasicTokenElementInfo> basicElements = basicTokenElementIndex.getTokenElements(
                uniformPaths.extractSecondList());

        for (int i = 0; i < uniformPaths.size(); i++) {
            MetricDirectoryEntry entry = uniformPaths.getFirst(i);
            BasicTokenElementInfo basicElement = basicElements.get(i);
            if (basicElement != null) {
                try {
                    NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent link =
                            JsonUtils.deserializeFromJson(basicElement.getText(),
                                    NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent.class);
                    // Keyed by entry.getUniformPath() rather than the rebuilt UniformPath string,
                    // so keys are the same strings the metric entries use when
                    // determineRefactorings looks them up.
                    nonCodePathToContent.put(entry.getUniformPath(), link);
                } catch (JsonSerializationException e) {
                    // do nothing. Some non code files do not contain links
                }
            }
        }
        return nonCodePathToContent;
    }

    /**
     * Empty paths are skipped before splitting; other paths are rebuilt from their segments so
     * isNonCodePath can classify them.
     */
    private static Optional<UniformPath> getUniformPathFromNonCodeEntry(MetricDirectoryEntry entry) {
        if (entry.getUniformPath().isEmpty()) {
            return Optional.empty();
        }
        UniformPath uniformPath = UniformPath.ofSegments(UniformPathUtils.splitPath(entry.getUniformPath()));
        if (uniformPath.isNonCodePath()) {
            return Optional.of(uniformPath);
        }
        return Optional.empty();
    }

    /**
     * Stages run from most to least specific within each group: equal link content, same file and
     * last segment, same file, same last segment in the nearest file, then any nearest remaining
     * path. A removed path belongs to a single group and is consumed once matched, so it pairs
     * with at most one added path.
     */
    private static @NonNull List<Refactoring> determineRefactorings(
            int metricIndex,
            List<MetricDirectoryEntry> startEntries,
            List<MetricDirectoryEntry> endEntries,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent)
            throws IllegalArgumentException {
        Map<String, @NonNull Double> startValues = MergeRequestSingleMetricDetailsUtils.getDoubleValuesByPath(
                startEntries, metricIndex);
        Map<String, @NonNull Double> endValues = MergeRequestSingleMetricDetailsUtils.getDoubleValuesByPath(
                endEntries, metricIndex);

        List<Refactoring> refactorings = new ArrayList<>();
        for (RefactoringGroup refactoringGroup : aggregateRefactoringGroups(startValues, endValues)) {
            // find changes, move or rename of symbol at same location. Example: file1.c::symbol to file1.c::symbol
            refactorings.addAll(findRenameAtSameLocation(refactoringGroup, startPathToContent,
                    endPathToContent));

            // move of symbol within the same file
            refactorings.addAll(findMoveAtSameFile(refactoringGroup));

            // rename of symbol at same file. Example: file1.c::symbol1 to file1.c::symbol2
            refactorings.addAll(findRenameAtSameFile(refactoringGroup));

            // move to different file. Example: file1.c::symbol to file2.c::symbol
            refactorings.addAll(findMoveToDifferentFile(refactoringGroup));

            // symbol at same section with closest file path to removed symbol
            refactorings.addAll(findOtherSymbolWithClosestDistance(refactoringGroup));
        }
        return refactorings;
    }

    /**
     * Added paths exist only at the end, removed paths only at the start. Each removed path with
     * at least four segments joins the group keyed by its start value and first four segments,
     * e.g. 'a/b/c/d/f.cpp/sym' with value 12.0 gets key '12.0;a/b/c/d/'. Shorter removed paths are
     * never grouped and so never matched. A group's candidates are all added paths whose end value
     * lies within 1e-10 of the group value, whatever their section.
     */
    private static List<RefactoringGroup> aggregateRefactoringGroups(Map<String, @NonNull Double> startValues,
                                                                     Map<String, @NonNull Double> endValues) {
        Set<String> addedPaths =
                new HashSet<>(CollectionUtils.differenceSet(endValues.keySet(), startValues.keySet()));
        Set<String> removedPaths = CollectionUtils.differenceSet(startValues.keySet(), endValues.keySet());

        Map<String, RefactoringGroup> groups = new HashMap<>();
        for (String removedPath : removedPaths) {
            Double value = startValues.get(removedPath);
            String[] pathElements = UniformPathUtils.splitPath(removedPath);
            if (pathElements.length < 4) {
                continue;
            }
            String key = value + ";" + extractSectionPrefix(pathElements);
            // getOrDefault builds a candidate group on every call, but only the first one built
            // for a key is stored; later removed paths with the same key join that stored group.
            RefactoringGroup group =
                    groups.getOrDefault(key, RefactoringGroup.buildWithAddedPaths(value, addedPaths, endValues));
            group.removedPaths.add(removedPath);
            groups.put(key, group);
        }

        return groups.values().stream().toList();
    }

    /**
     * Shared by all stages: each removed path still in the group is offered to findFunction. A hit
     * records the pair and drops the added path at once, so later removed paths in the same pass
     * cannot claim it. Matched removed paths are dropped after the loop, leaving only unmatched
     * ones for the next stage.
     */
    private static List<Refactoring> applyFindFunction(RefactoringGroup refactoringGroup,
                                                       Function<String, Optional<String>> findFunction) {
        List<Refactoring> refactorings = new ArrayList<>();
        List<String> foundRefactoringPaths = new ArrayList<>();
        for (String removedPath : refactoringGroup.removedPaths) {
            findFunction.apply(removedPath).ifPresent(addedPath -> {
                refactorings.add(new Refactoring(removedPath, addedPath));
                refactoringGroup.addedPaths.remove(addedPath);
                foundRefactoringPaths.add(removedPath);
            });
        }
        refactoringGroup.removedPaths.removeAll(foundRefactoringPaths);
        return refactorings;
    }

    /**
     * Removed paths without start link content are skipped; otherwise the first added path whose
     * end link content is equal wins. Added paths without end content compare against null and
     * never match.
     */
    private static List<Refactoring> findRenameAtSameLocation(
            RefactoringGroup refactoringGroup,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent) {
        return applyFindFunction(refactoringGroup, removedPath -> {
            NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent removedSymbolLink =
                    startPathToContent.get(removedPath);
            if (removedSymbolLink == null) {
                return Optional.empty();
            }
            return refactoringGroup.addedPaths.stream()
                    .filter(addedPath -> removedSymbolLink.equals(endPathToContent.get(addedPath)))
                    .findFirst();
        });
    }

    /**
     * Both the text before the last '/' and the last segment from UniformPathUtils.splitPath must
     * equal the removed path's.
     */
    private static List<Refactoring> findMoveAtSameFile(RefactoringGroup refactoringGroup) {
        return applyFindFunction(refactoringGroup, removedPath -> {
            String removedFile = extractPrefix(removedPath);
            String removedSymbolName = extractSuffix(removedPath);
            return refactoringGroup.addedPaths.stream()
                    .filter(addedPath -> {
                        String addedFile = extractPrefix(addedPath);
                        String addedSymbolName = extractSuffix(addedPath);
                        return addedFile.equals(removedFile) && addedSymbolName.equals(removedSymbolName);
                    })
                    .findFirst();
        });
    }

    /**
     * Pairs with the first added path sharing everything before the last '/', whatever its last
     * segment; e.g. 'x/file1.c/symbol1' matches 'x/file1.c/symbol2'.
     */
    private static List<Refactoring> findRenameAtSameFile(RefactoringGroup refactoringGroup) {
        return applyFindFunction(refactoringGroup, removedPath -> {
            String removedFile = extractPrefix(removedPath);
            return refactoringGroup.addedPaths.stream()
                    .filter(addedPath -> {
                        String addedFile = extractPrefix(addedPath);
                        return addedFile.equals(removedFile);
                    })
                    .findFirst();
        });
    }

    /**
     * Candidates share the removed path's last segment; getNearestPath picks one of them, and an
     * empty candidate list yields no match.
     */
    private static List<Refactoring> findMoveToDifferentFile(RefactoringGroup refactoringGroup) {
        return applyFindFunction(refactoringGroup, removedPath -> {
            String removedSymbolName = extractSuffix(removedPath);
            List<String> movedPaths = refactoringGroup.addedPaths.stream()
                    .filter(addedPath -> {
                        String addedSymbolName = extractSuffix(addedPath);
                        return addedSymbolName.equals(removedSymbolName);
                    }).toList();
            return findOtherSymbolWithClosestDistance(removedPath, movedPaths);
        });
    }

    /**
     * Last resort: any remaining added path may match, so removed paths keep pairing here until
     * the group's added paths run out.
     */
    private static List<Refactoring> findOtherSymbolWithClosestDistance(RefactoringGroup refactoringGroup) {
        return applyFindFunction(refactoringGroup, removedPath ->
                findOtherSymbolWithClosestDistance(removedPath, refactoringGroup.addedPaths));
    }

    /**
     * Handles the empty case itself, so getNearestPath is only called with at least one candidate.
     */
    private static Optional<String> findOtherSymbolWithClosestDistance(String removedPath, List<String> addedPaths) {
        if (addedPaths.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(NearestNeighborFileDependencyFilteringStrategy.getNearestPath(removedPath, addedPaths));
    }

    /**
     * Callers pass at least four elements; e.g. ['a','b','c','d','f.cpp'] gives 'a/b/c/d/'.
     */
    private static String extractSectionPrefix(String[] pathElements) {
        return pathElements[0] + "/" + pathElements[1] + "/" + pathElements[2] + "/" + pathElements[3] + "/";
    }

    /**
     * Everything before the last '/'; with no '/' StringUtils returns the whole string.
     */
    private static String extractPrefix(String uniformPath) {
        return StringUtils.substringBeforeLast(uniformPath, "/");
    }

    private static String extractSuffix(String uniformPath) {
        String[] pathElements = UniformPathUtils.splitPath(uniformPath);
        return pathElements[pathElements.length - 1];
    }

    /**
     * One matched pair: the removed path's delta is dropped and the added path's delta
     * neutralised.
     */
    private record Refactoring(String removedPath, String addedPath) {

    }

    /**
     * Both lists are mutable and shrink as stages consume matches; every stage works on the same
     * list instances, so each sees the others' removals.
     */
    private record RefactoringGroup(
            List<String> removedPaths, List<String> addedPaths) {
        public static RefactoringGroup buildWithAddedPaths(double value, Set<String> addedPaths,
                                                           Map<String, @NonNull Double> endValues) {
            RefactoringGroup newGroup = new RefactoringGroup(new ArrayList<>(), new ArrayList<>());
            for (String addedPath : addedPaths) {
                // addedPaths are end keys, so this lookup finds a value; a candidate joins only if
                // its end value differs from the group value by less than 1e-10, e.g. 12.0 against
                // 12.0 joins, 12.5 does not.
                Double addedValue = endValues.get(addedPath);
                if (MergeRequestSingleMetricDetailsUtils.isZero(addedValue - value)) {
                    newGroup.addedPaths.add(addedPath);
                }
            }
            return newGroup;
        }
    }

}
