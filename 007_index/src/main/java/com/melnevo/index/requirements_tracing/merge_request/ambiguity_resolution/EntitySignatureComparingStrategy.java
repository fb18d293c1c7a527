/*
 * Pairs spec item code references found at the source head with those found at the merge base by
 * comparing their signatures, and records which matched references lie in code edited on the
 * source branch. getSpecItemReferenceIntersection compares every head reference with every
 * merge-base reference. Each matching pair goes into the returned set. The head reference's
 * non-preprocessed entity region is then diffed between the token elements of the same path at
 * both commits. When that diff reports a change, a MODIFIED SpecItemReferenceDiff is appended to
 * the caller's list.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorUtils;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.utils.DiffUtils;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * This class implements simple algorithm for finding the same entity in
 * both branches by signature.
 */
public class EntitySignatureComparingStrategy {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Token elements at the merge base, looked up by the same uniform path as the source-head map,
     * so the comparison takes the file's path as unchanged between the two commits.
     */
    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase;
    private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead;
    private final CommitDescriptor sourceHeadCommit;
    private final CommitDescriptor mergeBaseCommit;
    /**
     * Read only to fill in the type info of each diff; an id absent from the map puts null into
     * the diff, since Map.get returns null.
     */
    private final Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById;

    public EntitySignatureComparingStrategy(Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase,
                                            Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead,
                                            CommitDescriptor sourceHeadCommit, CommitDescriptor mergeBaseCommit,
                                            Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById) {
        this.tokenElementsByUniformPathAtMergeBase = tokenElementsByUniformPathAtMergeBase;
        this.tokenElementsByUniformPathAtSourceHead = tokenElementsByUniformPathAtSourceHead;
        this.sourceHeadCommit = sourceHeadCommit;
        this.mergeBaseCommit = mergeBaseCommit;
        this.specItemTypeInfoById = specItemTypeInfoById;
    }

    public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, MelnevoIssueId specItemId,
                                                                       Set<SpecItemCodeReference> referencesAtSourceHead,
                                                                       Set<SpecItemCodeReference> referencesAtMergeBase,
                                                                       List<SpecItemReferenceDiff> referencesInChangedCode) {
        Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>();
        // With either side null no pairing is possible: an empty set comes back and the caller's
        // list is left untouched.
        if (referencesAtSourceHead == null || referencesAtMergeBase == null) {
            return specItemCodeReferenceIntersection;
        }
        // Every head reference meets every merge-base reference, so the work grows with the
        // product of the two set sizes. A head reference whose signature matches two merge-base
        // references is stored once in the set but can produce two diffs.
        for (SpecItemCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
            for (SpecItemCodeReference reqCodeReferenceAtMergeBase : referencesAtMergeBase) {
                if (!MergeRequestImpactedSpecItemsCalculatorUtils.isSignatureEqual(reqCodeReferenceAtSourceHead, reqCodeReferenceAtMergeBase)) {
                    continue;
                }
                // Both partners of a match go into one set, so the result mixes references from
                // both commits.
                specItemCodeReferenceIntersection.add(reqCodeReferenceAtMergeBase);
                specItemCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);
                // The change check looks only at the head reference, not at its merge-base
                // partner, so it is repeated for each merge-base reference that matches.
                if (determineIfReferenceIsChangedInSourceHead(uniformPath, reqCodeReferenceAtSourceHead)) {
                    referencesInChangedCode.add(new SpecItemReferenceDiff(
                            uniformPath,
                            specItemId,
                            reqCodeReferenceAtSourceHead.getCommentLineNumber(),
                            reqCodeReferenceAtMergeBase.getCommentLineNumber(),
                            sourceHeadCommit,
                            mergeBaseCommit,
                            reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
                            reqCodeReferenceAtMergeBase.getReferencedShallowEntity(),
                            reqCodeReferenceAtSourceHead.getTestImplementationUniformPath(),
                            SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.MODIFIED,
                            specItemTypeInfoById.get(specItemId)
                    ));
                }
            }
        }
        return specItemCodeReferenceIntersection;
    }

    /**
     * Determines if the entity referenced at the source head has changed compared to the merge base.
     * Returns false if the diff cannot be computed.
     */
    private boolean determineIfReferenceIsChangedInSourceHead(String uniformPath, SpecItemCodeReference reqCodeReferenceAtSourceHead) {
        SpecItemCodeReference.ReferencedShallowEntity specItemCodeEntityAtSourceHead = reqCodeReferenceAtSourceHead.getReferencedNonPreprocessedShallowEntity();
        TokenElementInfo oldElement = tokenElementsByUniformPathAtMergeBase.get(uniformPath);
        TokenElementInfo newElement = tokenElementsByUniformPathAtSourceHead.get(uniformPath);
        try {
            // The region comes from the non-preprocessed entity's offsets and lines, while the
            // diff built by the caller records the preprocessed entity.
            return DiffUtils.isChanged(new TextRegionLocation(
                    uniformPath,
                    specItemCodeEntityAtSourceHead.getStartOffset(),
                    specItemCodeEntityAtSourceHead.getEndOffset(),
                    specItemCodeEntityAtSourceHead.getStartLine(),
                    specItemCodeEntityAtSourceHead.getEndLine()
            ), oldElement, newElement);
        } catch (DiffUtils.DiffComputationException e) {
            // A failed diff counts as unchanged, so the pair stays in the intersection but no diff
            // is reported for it.
            LOGGER.error("Unable to determine if spec item reference entity changed: " + e.getMessage(), e);
            return false;
        }
    }

}
