package com.melnevo.index.report;

import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * The {@link ExternalAnalysisImportInfoFingerprint}s of all import infos of one uniform path in a partition, grouped by
 * their import info type. Compared with the {@link CompactExternalAnalysisImportInfoFingerprintsForPath} stored for
 * the previous upload to tell which import infos of the path were added, changed or removed.
 */
@NullMarked
class ExternalAnalysisImportInfoFingerprintsForPath {

	private final String uniformPath;

	private final EnumMap<EExternalAnalysisImportInfoType, List<ExternalAnalysisImportInfoFingerprint>> fingerprintsByImportInfoType =
			new EnumMap<>(EExternalAnalysisImportInfoType.class);

	/** Constructor. All fingerprints must belong to the given uniform path. */
	ExternalAnalysisImportInfoFingerprintsForPath(String uniformPath,
			Collection<ExternalAnalysisImportInfoFingerprint> fingerprints) {
		this.uniformPath = uniformPath;
		for (ExternalAnalysisImportInfoFingerprint fingerprint : fingerprints) {
			if (!fingerprint.getUniformPath().equals(uniformPath)) {
				throw new IllegalArgumentException("Fingerprint of path '" + fingerprint.getUniformPath()
						+ "' does not belong to path '" + uniformPath + "'");
			}
			fingerprintsByImportInfoType.computeIfAbsent(fingerprint.getImportInfoType(), type -> new ArrayList<>())
					.add(fingerprint);
		}
	}

	/** Returns the uniform path of the import infos. */
	String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether one of the import infos is part of a partial report. */
	boolean containsPartialData() {
		return fingerprintsByImportInfoType.values().stream().flatMap(List::stream)
				.anyMatch(ExternalAnalysisImportInfoFingerprint::isPartOfPartialReport);
	}

	/** Returns the types of the import infos. */
	Set<EExternalAnalysisImportInfoType> getImportInfoTypes() {
		return fingerprintsByImportInfoType.keySet();
	}

	/** Returns the fingerprints of all import infos. */
	List<ExternalAnalysisImportInfoFingerprint> getImportInfoFingerprints() {
		return getImportInfoFingerprints(fingerprintsByImportInfoType.keySet());
	}

	/** Returns the fingerprints of the import infos of the given types. */
	List<ExternalAnalysisImportInfoFingerprint> getImportInfoFingerprints(Set<EExternalAnalysisImportInfoType> types) {
		List<ExternalAnalysisImportInfoFingerprint> result = new ArrayList<>();
		fingerprintsByImportInfoType.forEach((type, fingerprints) -> {
			if (types.contains(type)) {
				result.addAll(fingerprints);
			}
		});
		return result;
	}

	/**
	 * Returns the types of the import infos whose additional uniform paths (e.g. the files covered by a test) likely
	 * contain one of the paths in the given bloom filter of changed files. An import info whose filter cannot be
	 * compared with the given one (as it was built with other parameters) counts as overlapping.
	 */
	Set<EExternalAnalysisImportInfoType> getTypesWithChangedFilesOverlap(ByteArrayBloomFilter changedFilesBloomFilter) {
		Set<EExternalAnalysisImportInfoType> result = EnumSet.noneOf(EExternalAnalysisImportInfoType.class);
		fingerprintsByImportInfoType.forEach((type, fingerprints) -> {
			for (ExternalAnalysisImportInfoFingerprint fingerprint : fingerprints) {
				Optional<ByteArrayBloomFilter> pathsFilter = fingerprint.getAdditionalUniformPathsBloomFilter();
				if (pathsFilter.isPresent() && (!pathsFilter.get().isCompatibleWith(changedFilesBloomFilter)
						|| pathsFilter.get().likelyIntersectsWith(changedFilesBloomFilter))) {
					result.add(type);
					return;
				}
			}
		});
		return result;
	}

	/** Creates the compact form of these fingerprints, which is stored for the comparison with the next upload. */
	CompactExternalAnalysisImportInfoFingerprintsForPath createCompactFingerprintsForPath() {
		return new CompactExternalAnalysisImportInfoFingerprintsForPath(uniformPath, fingerprintsByImportInfoType);
	}
}
