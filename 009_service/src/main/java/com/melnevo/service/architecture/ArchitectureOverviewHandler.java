/*
 * Builds the entries of the architecture overview by merging the architectures already in the
 * assessment index with uploads still in progress. getArchitectureInfos takes the union of both
 * path sets, classifies every path with getPendingArchitectureChangeTypes, looks up its token
 * element and assessment, and turns each path into one ArchitectureOverviewInfo through
 * createArchitectureInfo. The token element list is read by the same position as the path list, so
 * each element has to line up with the path at that index.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Handles the retrieval of architecture overview information from the {@link ArchitectureAssessmentIndex}. */
public class ArchitectureOverviewHandler {

	/** Returns architecture info for all existing and pending architectures. */
	public static List<ArchitectureOverviewInfo> getArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex,
																	  Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress,
																	  BasicTokenElementIndex basicTokenElementIndex) throws StorageException {

		List<String> existingArchitectures = architectureAssessmentIndex.getAllAssessmentUniformPaths();
		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes =
				getPendingArchitectureChangeTypes(existingArchitectures, uploadsInProgress);
		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();

		// The union removes duplicates, so a path that exists and is also being uploaded yields
		// one entry. Copying it into a list fixes one order, which is then shared by the token
		// element lookup and the loop below.
		List<String> architecturePaths = new ArrayList<>(
				CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		// Element i is taken to belong to path i, so the loop depends on this list matching
		// architecturePaths in both order and length.
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getTokenElements(architecturePaths);
		for (int i = 0; i < architecturePaths.size(); i++) {
			ArchitectureOverviewInfo.EArchitecturePendingChangeType changeType = pendingChangeTypes.get(
					architecturePaths.get(i));
			// The assessment is passed on as is; createArchitectureInfo also handles a null
			// assessment and then falls back to its defaults.
			ArchitectureAssessmentInfo assessment = ArchitectureAssessmentUtils.getAssessmentInfo(
					architecturePaths.get(i), architectureAssessmentIndex);

			architectureInfos.add(
					createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i), changeType,
							assessment));
		}
		return architectureInfos;
	}

	/**
	 * Extracts all relevant data from the architecture assessment and formats it for end user consumption in the
	 * architecture overview tab.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
																   BasicTokenElementInfo architectureElement,
																   ArchitectureOverviewInfo.EArchitecturePendingChangeType changeType,
																   ArchitectureAssessmentInfo assessment) {
		// These defaults remain when there is no assessment: zero violations and orphans, no
		// finding creation, and -1 for each timestamp to mark it as unknown.
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;

		long creationTimestamp = -1;
		long modificationTimestamp = -1;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.getViolationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			if (creationModificationInfo != null) {
				// A missing date keeps the -1 default. For example, a creation date of 1700 with
				// no modification date gives 1700 and -1.
				creationTimestamp = Optional.ofNullable(creationModificationInfo.getCreationDate())
						.orElse(creationTimestamp);
				modificationTimestamp = Optional.ofNullable(creationModificationInfo.getModificationDate())
						.orElse(modificationTimestamp);
			}
		}

		// An architecture counts as part of the repository only if it has a token element and is
		// not pending deletion. A path that is being deleted therefore reports false even while
		// its element still exists.
		boolean isRepositoryArchitecture =
				changeType != ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE &&
						architectureElement != null;
		return new ArchitectureOverviewInfo(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
				findingCreation, creationTimestamp, modificationTimestamp);
	}

	/**
	 * Returns a map associating architecture uniform paths with their pending change types. The change types are
	 * determined based on the current state of the repository (c.f. existing architectures) and the list of uploads in
	 * progress. The returned map contains entries for all existing and all pending architectures.
	 */
	private static Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			List<String> existingArchitectures,
			Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploads) {

		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();
		// The uploads are split by upload type. A map key can carry only one type, so no path is
		// in both sets.
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE,
				Map.Entry::getKey));

		// Each path with a pending deletion is marked DELETE, whether or not it currently exists.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE);
		}

		// An ADD upload for a path that already exists is treated as a modification. For example,
		// with existing {a, b} and ADD uploads {b, c}, b becomes MODIFY and c stays ADD.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		addedPaths.removeAll(modifiedPaths);

		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.MODIFY);
		}

		// Whatever is left of the existing architectures has no pending change. Continuing the
		// example with a DELETE upload for a: a is DELETE, b is MODIFY, and no path is NONE.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture,
					ArchitectureOverviewInfo.EArchitecturePendingChangeType.NONE);
		}

		return pendingChangeTypes;
	}
}
