/*
 * Merges any number of report deltas into combined views: deleted paths tagged with their
 * partition and grouped by import info type, added or changed fingerprints grouped by uniform
 * path, and result types per partition. Callers add each delta through addReportDelta and then
 * read the merged state through the getters, which return the live internal collections rather
 * than copies. getPathsWithDeletions cross-checks the deletion and addition maps.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Class to aggregate all information from {@link ReportDelta}s.
 */
@NullMarked
class ReportDeltaSummary {

	/** The result types for each partition. */
	private final Map<String, EnumSet<EExternalAnalysisResultType>> analysisResultTypesByPartition = new HashMap<>();

	/**
	 * The contents of this map is the union of all
	 * {@link ReportDelta#deletedPathsByImportInfoType} of the added report deltas.
	 */
	private final EnumMap<EExternalAnalysisImportInfoType, List<PartitionAndPath>> deletedPartitionAndPathsByImportInfoType = new EnumMap<>(
			EExternalAnalysisImportInfoType.class);

	/**
	 * {@link ExternalAnalysisImportInfoFingerprint}s grouped by uniform path. The contents of this map is the union of
	 * all {@link ReportDelta#pathsAndAddedOrChangedImportInfoFingerprints} of the added report deltas.
	 */
	private final Map<String, List<ExternalAnalysisImportInfoFingerprint>> pathsWithAddedOrChangedImportInfos = new HashMap<>();

	/**
	 * Each deleted path is paired with the delta's partition, so equal paths from different
	 * partitions stay distinct entries. For each import info type, the first delta's list becomes
	 * the stored list and later deltas append to it.
	 */
	void addReportDelta(ReportDelta reportDelta) {
		for (EExternalAnalysisImportInfoType importInfoType : reportDelta.deletedPathsByImportInfoType.getKeys()) {
			List<String> deletedPathsForImportInfoType = reportDelta.deletedPathsByImportInfoType
					.getCollectionOrEmpty(importInfoType);
			List<PartitionAndPath> deletedPartitionAndPaths = CollectionUtils.map(deletedPathsForImportInfoType,
					deletedPath -> new PartitionAndPath(reportDelta.partition, deletedPath));
			deletedPartitionAndPathsByImportInfoType.compute(importInfoType,
					(type, existingDeletedPaths) -> {
						if (existingDeletedPaths == null) {
							return deletedPartitionAndPaths;
						}
						existingDeletedPaths.addAll(deletedPartitionAndPaths);
						return existingDeletedPaths;
					}
			);
		}
		// Fingerprints for the same uniform path from several deltas are concatenated in arrival
		// order without removing duplicates.
		reportDelta.pathsAndAddedOrChangedImportInfoFingerprints.forEach(
				(uniformPath, addedOrChangedFingerprints) -> pathsWithAddedOrChangedImportInfos.computeIfAbsent(
						uniformPath, key -> new ArrayList<>(addedOrChangedFingerprints.size())
				).addAll(addedOrChangedFingerprints)
		);
		// A later delta for an already seen partition replaces that partition's result types
		// instead of merging them. The delta's set is stored as given.
		analysisResultTypesByPartition.put(reportDelta.partition, reportDelta.analysisResultTypes);
	}

	Set<String> getPathsWithAddedOrChangedImportInfos() {
		return pathsWithAddedOrChangedImportInfos.keySet();
	}

	List<ExternalAnalysisImportInfoFingerprint> getAddedOrChangedImportInfos(String uniformPath) {
		// Yields null for a path that no added delta reported as added or changed.
		return pathsWithAddedOrChangedImportInfos.get(uniformPath);
	}

	Map<String, EnumSet<EExternalAnalysisResultType>> getAnalysisResultTypesByPartition() {
		return analysisResultTypesByPartition;
	}

	EnumMap<EExternalAnalysisImportInfoType, List<PartitionAndPath>> getDeletedPartitionAndPathsByImportInfoType() {
		return deletedPartitionAndPathsByImportInfoType;
	}

	/**
	 * Result types shared by several partitions appear once, because distinct drops repeats across
	 * the flattened sets.
	 */
	Stream<EExternalAnalysisResultType> getAllResultTypesStream() {
		return
				analysisResultTypesByPartition.values().stream()
						.flatMap(Collection::stream)
						.distinct();
	}

	/**
	 * Only the uniform path is compared, not the partition. Example: if path "a" is deleted in one
	 * partition but changed in another, "a" is left out of the result.
	 */
	Set<String> getPathsWithDeletions() {
		Set<String> pathsWithDeletions = new HashSet<>();
		deletedPartitionAndPathsByImportInfoType.forEach((type, partitionAndPaths) -> partitionAndPaths.forEach(partitionAndPath -> {
			if (!pathsWithAddedOrChangedImportInfos.containsKey(partitionAndPath.getUniformPath())) {
				pathsWithDeletions.add(partitionAndPath.getUniformPath());
			}
		}));
		return pathsWithDeletions;
	}
}
