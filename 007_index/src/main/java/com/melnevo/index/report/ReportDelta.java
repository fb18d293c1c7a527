package com.melnevo.index.report;

import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * The difference between two sets of external analysis results of the same partition.
 * <p>
 * We divide the result sets into two categories:
 * <ul>
 *     <li>Deleted import infos by import info type.
 * 	       We also report the uniform path of the file for which the import info was removed</li>
 *     <li>Added import infos. We report the uniform path and all import infos of added or modified files.
 *     Here an import infos was added or received a new fingerprint</li>
 * </ul>
 */
@NullMarked
class ReportDelta {

	/**
	 * Changed paths carry all or only changed types' fingerprints; deletions are keyed by type so
	 * a path can lose one type but keep others.
	 */
	final String partition;
	final PairList<String, List<ExternalAnalysisImportInfoFingerprint>> pathsAndAddedOrChangedImportInfoFingerprints =
			new PairList<>();
	final ListMap<EExternalAnalysisImportInfoType, String> deletedPathsByImportInfoType = new ListMap<>();

	/**
	 * All external analysis result types that are delivered with this report delta.
	 */
	final EnumSet<EExternalAnalysisResultType> analysisResultTypes =
			EnumSet.noneOf(EExternalAnalysisResultType.class);

	ReportDelta(String partition) {
		this.partition = partition;
	}

	/**
	 * Called at most once per path by the calculator, so paths are not repeated in the pair list.
	 */
	void reportAddedOrChangedImportInfoFingerprints(String uniformPath,
													List<ExternalAnalysisImportInfoFingerprint> importInfoFingerprints) {
		pathsAndAddedOrChangedImportInfoFingerprints.add(uniformPath, importInfoFingerprints);
	}

	/**
	 * A path with several removed types is recorded once under each type.
	 */
	void reportDeletion(EExternalAnalysisImportInfoType importInfoType, String uniformPath) {
		this.deletedPathsByImportInfoType.add(importInfoType, uniformPath);
	}

}
