/*
 * Finds the spec item references that changed between the merge base and the source branch head
 * for a list of affected uniform paths, and adds the items reached through architecture mapping.
 * The constructor reads everything up front: issue references, token elements and spec item code
 * references for both commits, then type info for every spec item id seen at either commit.
 * calculateDelta then compares each path. Ids referenced at both commits go through two matching
 * strategies, and the references they cannot pair become ADDED or REMOVED. Ids seen at only one
 * commit contribute all their code references as ADDED or REMOVED.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.EntitySignatureComparingStrategy;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.MethodHistoryTraversalStrategy;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * This class takes the {@link MergeRequestImpactedSpecItemsCalculatorIndexes} abstraction which is
 * responsible of reading the relevant information and does the diff operations to discover the to be shown impacted
 * items. Spec items should be shown if their code references or issue references changed between the source and target
 * branch of the merge request.
 */
public class MergeRequestImpactedSpecItemsCalculator {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Source of every index, commit descriptor and storage system used here; it must already have
	 * its indexes open when passed in.
	 */
	private final MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper;
	/**
	 * Assigned once in initIssueReferences; a path with no references may have no key, so readers
	 * use getOrDefault.
	 */
	private Map<String, ArrayList<IssueReference>> issueReferencesAtMergeBase;
	private Map<String, ArrayList<IssueReference>> issueReferencesAtSourceHead;
	/**
	 * Code references per uniform path and spec item id, filled only by getSpecItemIds and only
	 * for paths that have issue references at that commit.
	 */
	private final TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtSourceHead = new TwoDimHashMap<>();
	private final TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtMergeBase = new TwoDimHashMap<>();
	/**
	 * Type info for ids seen at either commit, shared with both matching strategies and attached
	 * to every diff; an id absent here yields a null type info in its diffs.
	 */
	private final Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById = new HashMap<>();
	/**
	 * Token elements per path, handed to EntitySignatureComparingStrategy to compare entity
	 * signatures.
	 */
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead = new HashMap<>();
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase = new HashMap<>();
	private final List<String> affectedUniformPaths;

	/**
	 * All index reads happen here, so a StorageException from any of them aborts construction.
	 */
	public MergeRequestImpactedSpecItemsCalculator(MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper,
												   List<String> affectedUniformPaths) throws StorageException {
		this.indexHelper = indexHelper;
		this.affectedUniformPaths = affectedUniformPaths;
		init();
	}

	/**
	 * initSpecItems must run after initIssueReferences, because it reads both issue reference maps
	 * that step assigns.
	 */
	private void init() throws StorageException {
		LOGGER.trace("Affected uniform paths: {}", affectedUniformPaths);
		initIssueReferences();
		initTokenElements();
		initSpecItems();
	}

	private void initIssueReferences() throws StorageException {
		issueReferencesAtMergeBase = indexHelper.getIssueReferenceIndexAtMergeBase()
				.getIssueReferencesByPaths(affectedUniformPaths);
		issueReferencesAtSourceHead = indexHelper.getIssueReferenceIndexAtSourceHead()
				.getIssueReferencesByPaths(affectedUniformPaths);

		LOGGER.trace("Spec item references at merge base: {}", issueReferencesAtMergeBase);
		LOGGER.trace("Spec item references at source head: {}", issueReferencesAtSourceHead);
	}

	/**
	 * Pairs each path with its token element by position, so it relies on each returned list
	 * lining up with affectedUniformPaths; a shorter list makes get(i) throw
	 * IndexOutOfBoundsException.
	 */
	private void initTokenElements() throws StorageException {
		List<TokenElementInfo> tokenElementsAtSourceHead = indexHelper.getTokenElementIndexAtSourceHead()
				.getTokenElements(affectedUniformPaths);
		List<TokenElementInfo> tokenElementsAtMergeBase = indexHelper.getTokenElementIndexAtMergeBase()
				.getTokenElements(affectedUniformPaths);

		for (int i = 0; i < affectedUniformPaths.size(); i++) {
			tokenElementsByUniformPathAtSourceHead.put(
					affectedUniformPaths.get(i),
					tokenElementsAtSourceHead.get(i));
			tokenElementsByUniformPathAtMergeBase.put(
					affectedUniformPaths.get(i),
					tokenElementsAtMergeBase.get(i));
		}
	}

	/**
	 * Merges ids from both commits without duplicates, source head first: merge base [A, B] and
	 * source head [B, C] give [B, C, A]. Items the history index returns as null are dropped, so
	 * their ids get no type info.
	 */
	private void initSpecItems() throws StorageException {
		List<MelnevoIssueId> specItemIdsAtMergeBase = getSpecItemIds(
				issueReferencesAtMergeBase, reqCodeRefsByUniformPathAndItemIdAtMergeBase,
				"merge base", indexHelper.getSpecItemCodeReferenceIndexAtMergeBase()
		);
		List<MelnevoIssueId> specItemIdsAtSourceHead = getSpecItemIds(
				issueReferencesAtSourceHead, reqCodeRefsByUniformPathAndItemIdAtSourceHead,
				"source head", indexHelper.getSpecItemCodeReferenceIndexAtSourceHead()
		);

		List<@NonNull MelnevoIssueId> allSpecItemIds = Stream.of(specItemIdsAtSourceHead, specItemIdsAtMergeBase)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException if two returned items share an id.
		specItemTypeInfoById.putAll(indexHelper.getSpecItemHistoryIndex().getByIds(allSpecItemIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(
						MelnevoIssue::getId, SpecItem::getTypeInfo)));
		LOGGER.trace("Spec item type info: {}", specItemTypeInfoById);
	}

	/**
	 * Fills the given two-dimensional map as a side effect and returns the distinct spec item ids
	 * for one commit; code references are looked up only for the paths present as keys in
	 * issueReferences.
	 */
	private static List<MelnevoIssueId> getSpecItemIds(Map<String, ArrayList<IssueReference>> issueReferences,
														 TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemId,
														 String loggingName,
														 SpecItemCodeReferenceIndex specItemCodeReferenceIndex)
			throws StorageException {
		List<MelnevoIssueId> specItemIds =
				MergeRequestImpactedSpecItemsCalculatorUtils.getDistinctSpecItemIds(issueReferences);
		reqCodeRefsByUniformPathAndItemId.putAll(
				MergeRequestImpactedSpecItemsCalculatorUtils.buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
						specItemCodeReferenceIndex, specItemIds, issueReferences.keySet()));
		LOGGER.trace("Spec items at {}: {}", loggingName, specItemIds);
		LOGGER.trace("Spec item references at {}: {}", loggingName, reqCodeRefsByUniformPathAndItemId);
		return specItemIds;
	}

	/**
	 * Each call starts with empty lists, and the combined list holds all added diffs, then all
	 * removed diffs, then the ones the strategies report as references in changed code.
	 */
	public ImpactedSpecItemsDelta calculateDelta()
			throws StorageException {
		List<SpecItemReferenceDiff> addedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> removedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> referencesInChangedCode = new ArrayList<>();

		calculateReferencesDelta(addedReferences, removedReferences, referencesInChangedCode);
		List<ArchitectureComponentSpecItemDelta> architectureImpactedItems = calculateSpecItemsImpactedThroughArchitectureMapping();

		List<SpecItemReferenceDiff> referenceDiffs = Stream.of(addedReferences, removedReferences,
						referencesInChangedCode)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		return new ImpactedSpecItemsDelta(referenceDiffs, architectureImpactedItems);
	}

	/**
	 * Independent of affectedUniformPaths: the mapper works from the source head history option,
	 * both storage systems and the merge base info.
	 */
	private List<ArchitectureComponentSpecItemDelta> calculateSpecItemsImpactedThroughArchitectureMapping()
			throws StorageException {
		ArchitectureComponentSpecItemMapper mapper =
				new ArchitectureComponentSpecItemMapper(indexHelper.getHistoryAccessOptionAtSourceHead(),
						indexHelper.getProjectStorageSystem(), indexHelper.getGlobalStorageSystem(),
						indexHelper.getMergeBaseInfo());

		return mapper.computeArchitectureComponentSpecItemDelta();
	}

	/**
	 * For each path, splits spec item ids into those referenced at both commits and those
	 * referenced at only one, and appends a diff per code reference to the matching list.
	 */
	private void calculateReferencesDelta(List<SpecItemReferenceDiff> addedReferences,
										  List<SpecItemReferenceDiff> removedReferences,
										  List<SpecItemReferenceDiff> referencesInChangedCode)
			throws StorageException {
		for (String uniformPath : affectedUniformPaths) {
			Set<IssueReference> issueReferencesForPathAtMergeBase =
					new HashSet<>(issueReferencesAtMergeBase.getOrDefault(uniformPath,
							new ArrayList<>()));
			Set<IssueReference> issueReferencesForPathAtSourceHead =
					new HashSet<>(issueReferencesAtSourceHead.getOrDefault(uniformPath,
							new ArrayList<>()));

			// Ids referenced at both commits, for example merge base {A, B} and source head {B, C}
			// give {B}.
			Set<MelnevoIssueId> issueReferenceIdsIntersection =
					issueReferencesForPathAtSourceHead.stream()
							.map(IssueReference::getId)
							.collect(Collectors.toSet());
			issueReferenceIdsIntersection
					.retainAll(issueReferencesForPathAtMergeBase.stream()
							.map(IssueReference::getId)
							.collect(Collectors.toSet()));

			// Ids referenced at both commits are handed to the strategies, which decide per code
			// reference whether it is unchanged, moved or edited, rather than being reported
			// wholesale.
			splitAddedAndRemovedRefsFromRefsInModifiedCode(
					uniformPath, issueReferenceIdsIntersection, addedReferences, removedReferences,
					referencesInChangedCode
			);

			// Removes the shared ids so that the fill methods below see only ids unique to one
			// side; in the example A ends up removed and C added.
			issueReferencesForPathAtMergeBase.removeIf(
					issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));
			issueReferencesForPathAtSourceHead.removeIf(
					issueReference -> issueReferenceIdsIntersection.contains(issueReference.getId()));
			fillAddedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtSourceHead, addedReferences);
			fillRemovedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtMergeBase, removedReferences);
		}
	}

	/**
	 * Pairs the code references of each shared id. What neither strategy pairs is reported as
	 * added when it remains at the source head and as removed when it remains at the merge base.
	 */
	private void splitAddedAndRemovedRefsFromRefsInModifiedCode(String uniformPath,
																Set<MelnevoIssueId> issueReferenceIds,
																List<SpecItemReferenceDiff> addedReferences,
																List<SpecItemReferenceDiff> removedReferences,
																List<SpecItemReferenceDiff> referencesInChangedCode)
			throws StorageException {
		for (MelnevoIssueId issueReferenceId : issueReferenceIds) {
			// A missing map entry becomes an empty set, so an id with code references on only one
			// side yields only ADDED or only REMOVED diffs.
			Set<SpecItemCodeReference> referencesAtSourceHead =
					Objects.requireNonNullElse(reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValue(uniformPath,
							issueReferenceId), Collections.emptySet());
			Set<SpecItemCodeReference> referencesAtMergeBase =
					Objects.requireNonNullElse(reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValue(uniformPath,
							issueReferenceId), Collections.emptySet());

			// Both strategies are built anew for each id and receive the same type info map.
			Set<SpecItemCodeReference> referencesIntersection = determineSpecItemCodeReferenceIntersection(
					new EntitySignatureComparingStrategy(
							tokenElementsByUniformPathAtMergeBase, tokenElementsByUniformPathAtSourceHead,
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							specItemTypeInfoById),
					new MethodHistoryTraversalStrategy(
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							indexHelper.getAncestorsOfSource(), indexHelper.getProjectStorageSystem(),
							specItemTypeInfoById),
					uniformPath, issueReferenceId, referencesAtSourceHead, referencesAtMergeBase,
					referencesInChangedCode
			);

			// Drops the references paired by the second strategy; the first strategy's matches
			// were already removed inside determineSpecItemCodeReferenceIntersection.
			referencesAtSourceHead.removeIf(referencesIntersection::contains);
			referencesAtMergeBase.removeIf(referencesIntersection::contains);

			MelnevoIssueTypeInfo typeInfo = specItemTypeInfoById.get(issueReferenceId);
			// An ADDED diff carries the source head line number and entity and leaves the merge
			// base slots null; the REMOVED diffs below mirror this.
			addedReferences.addAll(referencesAtSourceHead.stream().map(ref -> new SpecItemReferenceDiff(
									uniformPath, issueReferenceId, ref.getCommentLineNumber(), null,
									indexHelper.getSourceBranchHead(),
									indexHelper.getMergeBase(),
									ref.getReferencedShallowEntity(), null,
									ref.getTestImplementationUniformPath(),
									SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.ADDED, typeInfo)).
							toList());
			removedReferences.addAll(referencesAtMergeBase.stream().map(ref -> new SpecItemReferenceDiff(
									uniformPath, issueReferenceId, null, ref.getCommentLineNumber(),
									indexHelper.getSourceBranchHead(),
									indexHelper.getMergeBase(),
									null, ref.getReferencedShallowEntity(),
									ref.getTestImplementationUniformPath(),
									SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.REMOVED, typeInfo)).
							toList());
		}
	}

	/**
	 * Runs in two stages and mutates both reference sets in place. References paired by the
	 * signature comparison are removed first, so the history traversal only sees what is left; the
	 * result is the union of both stages. Either strategy may also append to
	 * referencesInChangedCode.
	 */
	private static Set<SpecItemCodeReference> determineSpecItemCodeReferenceIntersection(
			EntitySignatureComparingStrategy entitySignatureComparingStrategy,
			MethodHistoryTraversalStrategy methodHistoryTraversalStrategy, String uniformPath,
			MelnevoIssueId specItemId, Set<SpecItemCodeReference> referencesAtSourceHead,
			Set<SpecItemCodeReference> referencesAtMergeBase,
			List<SpecItemReferenceDiff> referencesInChangedCode)
			throws StorageException {
		Set<SpecItemCodeReference> specItemCodeReferenceIntersection =
				new HashSet<>(entitySignatureComparingStrategy.
						getSpecItemReferenceIntersection(uniformPath, specItemId,
								referencesAtSourceHead, referencesAtMergeBase,
								referencesInChangedCode));
		referencesAtSourceHead.removeAll(specItemCodeReferenceIntersection);
		referencesAtMergeBase.removeAll(specItemCodeReferenceIntersection);

		specItemCodeReferenceIntersection.addAll(
				methodHistoryTraversalStrategy.getSpecItemReferenceIntersection(
						uniformPath, specItemId, referencesAtSourceHead,
						referencesAtMergeBase, referencesInChangedCode));

		return specItemCodeReferenceIntersection;
	}

	/**
	 * An id unique to the source head whose code references are missing is logged as a warning and
	 * skipped, whereas the removed side below treats a missing entry as an empty set without a
	 * warning.
	 */
	private void fillAddedReferencesForUniqueSpecItemIds(String uniformPath,
														 Set<IssueReference> issueReferencesForPathAtSourceHead,
														 List<SpecItemReferenceDiff> addedReferences) {
		for (IssueReference issueReference : issueReferencesForPathAtSourceHead) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValue(uniformPath, issueReference.getId());
			if (specItemCodeReferences == null) {
				LOGGER.warn("Missing expected code references in '{}' for issue reference '{}'", uniformPath,
						issueReference);
				continue;
			}

			addedReferences.addAll(
					specItemCodeReferences.stream().map(ref -> new SpecItemReferenceDiff(
									uniformPath, issueReference.getId(), ref.getCommentLineNumber(), null,
									indexHelper.getSourceBranchHead(),
									indexHelper.getMergeBase(),
									ref.getReferencedShallowEntity(),
									null, ref.getTestImplementationUniformPath(),
									SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.ADDED,
									specItemTypeInfoById.get(issueReference.getId())))
							.collect(Collectors.toList()));
		}
	}

	/**
	 * Turns every code reference of an id seen only at the merge base into a REMOVED diff.
	 */
	private void fillRemovedReferencesForUniqueSpecItemIds(String uniformPath,
														   Set<IssueReference> issueReferencesForPathAtMergeBase,
														   List<SpecItemReferenceDiff> removedReferences) {
		for (IssueReference issueReference : issueReferencesForPathAtMergeBase) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					Objects.requireNonNullElse(reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValue(uniformPath,
							issueReference.getId()), Collections.emptySet());

			removedReferences.addAll(
					specItemCodeReferences.stream().map(ref -> new SpecItemReferenceDiff(
									uniformPath, issueReference.getId(), null, ref.getCommentLineNumber(),
									indexHelper.getSourceBranchHead(),
									indexHelper.getMergeBase(),
									null, ref.getReferencedShallowEntity(),
									ref.getTestImplementationUniformPath(),
									SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.REMOVED,
									specItemTypeInfoById.get(issueReference.getId())))
							.collect(Collectors.toList()));
		}
	}
}
