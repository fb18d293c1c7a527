package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Static helpers for matching spec item code references between commits and grouping them by
 * uniform path and spec item id.
 */
public class MergeRequestImpactedSpecItemsCalculatorUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @param firstReference
	 *            a spec item code reference that is checked for being equal (not basically, but just having the same
	 *            signature) to secondReference.
	 * @param secondReference
	 *            a spec item code reference that is checked for being equal (not basically, but just having the same
	 *            signature) to firstReference.
	 * @return true if firstReference and secondReference have the same signature, meaning that concatenating their
	 *         non-preprocessed shallow entity's tokens yields the same strings.
	 */
	public static boolean isSignatureEqual(SpecItemCodeReference firstReference, SpecItemCodeReference secondReference) {
		ReferencedShallowEntity firstEntity = firstReference.getReferencedNonPreprocessedShallowEntity();
		ReferencedShallowEntity secondEntity = secondReference.getReferencedNonPreprocessedShallowEntity();

		// Token texts are joined with no separator, so the tokens "a","bc" and "ab","c" both give
		// "abc" and count as equal. An entity with no start tokens yields the empty string.
		String firstEntityStartTokensConcatenated = firstEntity.getStartTokenTexts().stream().reduce(
				String::concat).orElse("");
		String secondEntityStartTokensConcatenated = secondEntity.getStartTokenTexts().stream().reduce(
				String::concat).orElse("");

		return firstEntityStartTokensConcatenated.equals(secondEntityStartTokensConcatenated);
	}

	/**
	 * Builds a map from uniform path to mapping spec item id to spec item code references.
	 * 
	 * @param specItemCodeReferenceIndex
	 *            for getting spec item code references for given spec item ids.
	 * @param specItemIds
	 *            that are used as keys in the sub map of each uniformPath.
	 * @param uniformPaths
	 *            for which to look up spec item code references.
	 * @return for each uniform path a map from each spec item id to their code references.
	 */
	public static TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
			SpecItemCodeReferenceIndex specItemCodeReferenceIndex, List<MelnevoIssueId> specItemIds,
			Set<String> uniformPaths) throws StorageException {

		// The index returns one list per requested id, in request order, so entry i belongs to
		// specItemIds.get(i). A null entry means the index has no references for that id.
		List<ArrayList<SpecItemCodeReference>> codeReferencesForSpecItemIds = specItemCodeReferenceIndex
				.getSpecItemCodeReferences(CollectionUtils.map(specItemIds, MelnevoIssueId::getInternalId));
		TwoDimHashMap<String, MelnevoIssueId, Set<SpecItemCodeReference>> codeReferencesByUniformPathAndSpecItemId = new TwoDimHashMap<>();
		// Iterating by position keeps ids and result lists aligned; reordering either list would
		// pair references with the wrong spec item.
		for (int i = 0; i < specItemIds.size(); i++) {
			MelnevoIssueId specItemId = specItemIds.get(i);
			List<SpecItemCodeReference> codeReferencesForSpecItemId = codeReferencesForSpecItemIds.get(i);
			if (codeReferencesForSpecItemId == null) {
				LOGGER.info("Code references for spec item id {} missing.", specItemId);
				continue;
			}

			for (SpecItemCodeReference codeReference : codeReferencesForSpecItemId) {
				String uniformPath = codeReference.getUniformPath();
				// References outside the requested paths are dropped, so a path with no matching
				// reference never appears as a key in the result.
				if (!uniformPaths.contains(uniformPath)) {
					continue;
				}
				Set<SpecItemCodeReference> specItemCodeReferences = codeReferencesByUniformPathAndSpecItemId
						.getValue(uniformPath, specItemId);
				// A HashSet merges duplicate references for the same path and id, relying on the
				// equality of SpecItemCodeReference.
				if (specItemCodeReferences == null) {
					specItemCodeReferences = new HashSet<>();
				}
				specItemCodeReferences.add(codeReference);
				codeReferencesByUniformPathAndSpecItemId.putValue(uniformPath, specItemId, specItemCodeReferences);
			}
		}
		return codeReferencesByUniformPathAndSpecItemId;
	}

	/**
	 * @param issueReferences
	 *            must not be null, but can be empty
	 * @return distinct spec item ids of the given issueReferences
	 */
	public static List<MelnevoIssueId> getDistinctSpecItemIds(
			Map<String, ArrayList<IssueReference>> issueReferences) {
		// distinct() keeps first-seen order and uses the equality of MelnevoIssueId, so an id
		// referenced from several keys is listed once.
		return issueReferences.values().stream().flatMap(Collection::stream).map(IssueReference::getId).distinct()
				.collect(Collectors.toList());
	}
}
