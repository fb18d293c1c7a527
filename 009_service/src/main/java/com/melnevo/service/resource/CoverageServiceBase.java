/*
 * Merges line coverage for one file across coverage partitions, as a base for coverage services.
 * loadAndMergeCoverageData opens the line coverage index at the requested history point, reads one
 * coverage entry per partition and combines the included entries into a single result.
 * isPathIgnoredForCoverage lets subclasses skip paths that are not code paths.
 */
package com.melnevo.service.resource;

import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.service.base.ApiBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Common functionality for coverage control services */
public abstract class CoverageServiceBase extends ApiBase {

	/** Check if the given path should be ignored for coverage */
	protected static boolean isPathIgnoredForCoverage(UniformPath uniformPath) {
		return !uniformPath.isCodePath();
	}

	/** Loads and merges the coverage for the current project. */
	protected LineCoverageInfo loadAndMergeCoverageData(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCoverage) throws StorageException {
		LineCoverageIndex index = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// An empty partition list means that all partitions known to the index are queried.
		if (partitions.isEmpty()) {
			partitions = index.getPartitions();
		}
		
		List<LineCoverageInfo> coverageInfos = index.getAllCoverageForFile(partitions, uniformPath);

		// determine partitions that have coverage for the given path
		List<String> partitionsWithCoverage = new ArrayList<>();
		// Relies on the index returning a list aligned by position with partitions, with null
		// where a partition has no coverage for the file.
		for (int i = 0; i < partitions.size(); i++) {
			if (coverageInfos.get(i) != null) {
				partitionsWithCoverage.add(partitions.get(i));
			}
		}

		// Null, not an empty result, signals that no partition covers the file. If entries exist
		// but all are method-accurate and excluded, an empty merged result is returned instead.
		if (partitionsWithCoverage.isEmpty()) {
			return null;
		}

		LineCoverageInfo result = new LineCoverageInfo(false);
		for (LineCoverageInfo coverageInfo : coverageInfos) {
			if (coverageInfo != null && shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
				result.addAll(coverageInfo);
				// The merged result is method-accurate if any included entry is. For example, one
				// plain entry and one method-accurate entry, with the include flag set, give a
				// method-accurate result.
				result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
			}
		}

		return result;
	}

	/**
	 * Method-accurate coverage is kept only when the caller asks for it, and coverage that is not
	 * method-accurate is always kept.
	 */
	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}
}
