/*
 * Matches spec item references at the source head to references at the merge base by following the
 * stored version history of the method each head reference points at. For each head reference, the
 * method info at the head commit whose region equals the referenced entity's offsets is looked up.
 * findFirstAvailableVersionsAfterMergeBase then walks predecessor versions level by level until no
 * version updated after the merge base remains, and reports the last level of predecessors and
 * whether a real change was seen. Each such predecessor's method info is compared by region and
 * name with the merge-base references. Matches join the result set and, if a change was seen,
 * yield MODIFIED diffs in the caller's list.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This class implements algorithm for finding the same entity in both branches via traversing
 * the method history (until the common method version is found)
 */
public class MethodHistoryTraversalStrategy {

    private final CommitDescriptor sourceHeadCommit;
    private final CommitDescriptor mergeBaseCommit;
    /**
     * Restricts the history walk to predecessor commits on the source side; checked with contains,
     * so it relies on CommitDescriptor equality.
     */
    private final Set<CommitDescriptor> ancestorsOfSource;
    private final ProjectStorageSystem projectStorageSystem;
    private final Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById;

    public MethodHistoryTraversalStrategy(CommitDescriptor sourceHeadCommit,
                                          CommitDescriptor mergeBaseCommit,
                                          Set<CommitDescriptor> ancestorsOfSource,
                                          ProjectStorageSystem projectStorageSystem,
                                          Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById) {
        this.sourceHeadCommit = sourceHeadCommit;
        this.mergeBaseCommit = mergeBaseCommit;
        this.ancestorsOfSource = ancestorsOfSource;
        this.projectStorageSystem = projectStorageSystem;
        this.specItemTypeInfoById = specItemTypeInfoById;
    }

    public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, MelnevoIssueId specItemId,
                                                                       Set<SpecItemCodeReference> referencesAtSourceHead,
                                                                       Set<SpecItemCodeReference> referencesAtMergeBase,
                                                                       List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
        Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>();
        // The head-commit index is opened once and reused for every head reference.
        MethodInfoIndex methodInfoIndexForSourceHeadCommit = projectStorageSystem.openProjectIndex(
                MethodInfoIndex.class, HistoryAccessOption.readCommit(sourceHeadCommit));

        for (SpecItemCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
            AssociatedMethodInfo associatedMethodInfo = getAssociatedMethodInfo(uniformPath, reqCodeReferenceAtSourceHead,
                    methodInfoIndexForSourceHeadCommit);
            // A head reference with no method at exactly its offsets is skipped and never enters
            // the intersection.
            if (associatedMethodInfo == null) {
                continue;
            }

            // A method last changed after the merge-base timestamp counts as changed even if the
            // history walk finds nothing. The test is strictly greater, so a change stamped
            // exactly at the merge base does not count.
            boolean realChangeFound = associatedMethodInfo.getLastChangedTimestamp() > mergeBaseCommit.getTimestamp();
            var predecessorsWithChangeFound = findFirstAvailableVersionsAfterMergeBase(associatedMethodInfo);
            // OR-combined: either the head version's own timestamp or a change found in the
            // history marks every diff made for this reference.
            realChangeFound |= predecessorsWithChangeFound.getSecond();

            // These predecessors are retrieved with the ancestor restriction turned off, so
            // predecessors in this last level that lie outside the source's ancestry are also
            // compared with the merge base. Each predecessor that matches adds its own diff.
            for (Pair<CommitDescriptor, String> predecessor : predecessorsWithChangeFound.getFirst()) {
                Optional<AssociatedMethodInfo> predecessorMethodInfo = retrievePredecessorMethodInfo(predecessor, false);
                if (predecessorMethodInfo.isEmpty()) {
                    continue;
                }
                Optional<SpecItemCodeReference> sameReferenceAtMergeBase = findTheSameReferenceInMergeBase(predecessorMethodInfo.get(), referencesAtMergeBase);
                if (sameReferenceAtMergeBase.isPresent()) {
                    addToIntersectionAndChangedCodeReferences(specItemId, uniformPath, sameReferenceAtMergeBase.get(),
                            reqCodeReferenceAtSourceHead, specItemCodeReferenceIntersection,
                            referencesInChangedCode, realChangeFound);
                }
            }
        }
        return specItemCodeReferenceIntersection;
    }

    private void addToIntersectionAndChangedCodeReferences(MelnevoIssueId specItemId, String uniformPath,
                                                           SpecItemCodeReference referenceAtMergeBase,
                                                           SpecItemCodeReference reqCodeReferenceAtSourceHead,
                                                           Set<SpecItemCodeReference> specItemCodeReferenceIntersection,
                                                           List<SpecItemReferenceDiff> referencesInChangedCode,
                                                           boolean realChangeFound) {
        specItemCodeReferenceIntersection.add(referenceAtMergeBase);
        specItemCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);
        if (realChangeFound) {
            referencesInChangedCode.add(new SpecItemReferenceDiff(
                    uniformPath,
                    specItemId,
                    reqCodeReferenceAtSourceHead.getCommentLineNumber(),
                    referenceAtMergeBase.getCommentLineNumber(),
                    sourceHeadCommit,
                    mergeBaseCommit,
                    reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
                    referenceAtMergeBase.getReferencedShallowEntity(),
                    referenceAtMergeBase.getTestImplementationUniformPath(),
                    SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.MODIFIED,
                    specItemTypeInfoById.get(specItemId)
            ));
        }
    }


    /**
     * A match needs exact start and end offsets plus a matching name. findFirst takes the first
     * candidate in the set's iteration order, which for a HashSet is not specified when several
     * qualify.
     */
    private static Optional<SpecItemCodeReference> findTheSameReferenceInMergeBase(AssociatedMethodInfo firstMethodInfoAfterMergeBase, Set<SpecItemCodeReference> referencesAtMergeBase) {
        return referencesAtMergeBase.stream()
                .filter(codeReference ->
                        isMethodRegionTheSame(firstMethodInfoAfterMergeBase, codeReference)
                                && isMethodNameTheSame(codeReference, firstMethodInfoAfterMergeBase.getMethodName())
                ).findFirst();
    }

    /**
     * Compares the method name against both the preprocessed and the non-preprocessed shallow entity name.
     */
    private static boolean isMethodNameTheSame(SpecItemCodeReference codeReference, String firstMethodInfoAfterMergeBaseName) {
        String preprocessedEntityName = codeReference.getReferencedShallowEntity().getName();
        String nonPreprocessedEntityName = codeReference.getReferencedNonPreprocessedShallowEntity().getName();
        // A match on either name is enough, so the method name can be compared with the entity
        // before or after preprocessing.
        return preprocessedEntityName.equals(firstMethodInfoAfterMergeBaseName)
                || nonPreprocessedEntityName.equals(firstMethodInfoAfterMergeBaseName);
    }

    /**
     * Example: head version H has predecessors P1, updated after the merge base, and P2, updated
     * before it. Level one collects [P1, P2] and only P1 goes on to the next level. If P1's sole
     * predecessor Q was updated before the merge base, level two collects [Q], the next level is
     * empty, and [Q] is returned without P2. If H has no predecessors, an empty list is returned.
     */
    private Pair<List<Pair<CommitDescriptor, String>>, Boolean> findFirstAvailableVersionsAfterMergeBase(AssociatedMethodInfo associatedMethodInfo) throws StorageException {
        List<AssociatedMethodInfo> versionsAfterMergeBase = List.of(associatedMethodInfo);
        List<Pair<CommitDescriptor, String>> predecessors = new ArrayList<>();
        List<AssociatedMethodInfo> nextVersionsAfterMergeBase;
        boolean realChangeFound = false;
        while (!versionsAfterMergeBase.isEmpty()) {
            nextVersionsAfterMergeBase = new ArrayList<>();
            // Cleared at every level, so only the predecessors gathered in the final pass are
            // returned.
            predecessors.clear();
            for (AssociatedMethodInfo version : versionsAfterMergeBase) {
                // A version with no predecessor list is treated as having no predecessors.
                if (version.getPredecessorCommitsWithKeys() == null) {
                    continue;
                }
                predecessors.addAll(version.getPredecessorCommitsWithKeys().stream()
                        .filter(predecessor -> !AssociatedMethodInfo.isDummyCommit(predecessor.getFirst()))
                        .collect(Collectors.toList()));
            }
            for (Pair<CommitDescriptor, String> predecessor : predecessors) {
                Optional<AssociatedMethodInfo> predecessorMethodInfo = retrievePredecessorMethodInfo(predecessor, true);
                if (predecessorMethodInfo.isEmpty()) {
                    continue;
                }
                // The method's last change matching the predecessor commit's own timestamp means
                // it was changed in that commit. Once set, the flag stays true across all later
                // levels.
                if (predecessorMethodInfo.get().getLastChangedTimestamp() == predecessor.getFirst().getTimestamp()) {
                    realChangeFound = true;
                }
                // Only versions whose info was last updated after the merge base are walked
                // further; the loop ends when a level adds none.
                if (predecessorMethodInfo.get().getLastInfoUpdateCommit().getTimestamp() > mergeBaseCommit.getTimestamp()) {
                    nextVersionsAfterMergeBase.add(predecessorMethodInfo.get());
                }
            }
            versionsAfterMergeBase = nextVersionsAfterMergeBase;
        }
        return new Pair<>(predecessors, realChangeFound);
    }

    /**
     * If we search in the predecessors of the source, we need to check if the predecessor is an ancestor of the
     * source.
     */
    private Optional<AssociatedMethodInfo> retrievePredecessorMethodInfo(Pair<CommitDescriptor, String> predecessor,
                                                                         boolean onlyAncestorsOfSource) throws StorageException {
        if (onlyAncestorsOfSource && !ancestorsOfSource.contains(predecessor.getFirst())) {
            return Optional.empty();
        }
        String key = predecessor.getSecond();
        // A new index is opened for each retrieved predecessor. The stored key encodes both path
        // and region, which MethodInfoIndex's static helpers decode.
        MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(
                MethodInfoIndex.class, HistoryAccessOption.readCommit(predecessor.getFirst()));
        return Optional.of(methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(
                MethodInfoIndex.getUniformPathFromKey(key),
                MethodInfoIndex.getRegion(key)));
    }

    /**
     * Loads all method infos for the path on each call. When several share the region the last one
     * wins, and null is returned when none matches.
     */
    private static AssociatedMethodInfo getAssociatedMethodInfo(String uniformPath, SpecItemCodeReference specItemCodeReference, MethodInfoIndex methodInfoIndex) throws StorageException {
        AssociatedMethodInfo associatedMethodInfo = null;
        List<AssociatedMethodInfo> associatedMethodInfosAtSourceHead = methodInfoIndex.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(List.of(uniformPath));
        for (AssociatedMethodInfo methodInfo : associatedMethodInfosAtSourceHead) {
            if (isMethodRegionTheSame(methodInfo, specItemCodeReference)) {
                associatedMethodInfo = methodInfo;
            }
        }
        return associatedMethodInfo;
    }

    /**
     * Compares exact start and end offsets of the method region with the preprocessed entity; any
     * shift in either offset breaks the match.
     */
    private static boolean isMethodRegionTheSame(AssociatedMethodInfo methodInfo, SpecItemCodeReference specItemCodeReference) {
        return methodInfo.getAssociatedRegion().getStart() == specItemCodeReference.getReferencedShallowEntity().getStartOffset()
                && methodInfo.getAssociatedRegion().getEnd() == specItemCodeReference.getReferencedShallowEntity().getEndOffset();
    }
}
