package com.melnevo.index.repository.artifact_store;

import java.util.Arrays;
import java.util.Optional;

/**
 * Marks the scan kind. Supported types are full scan, incremental scan and partial scan types that search only for
 * some markers like added keys or keys modified in given date range.
 * <br/><br/>
 * <strong> Be aware that the markers are used to de-/serialize object in byte arrays. Changes might break compatibility.</strong>
 */
public enum EArtifactStoreScanType {
	/** Full scan finds all existing keys. */
	FULL_SCAN(0),
	/** Incremental scan searches for newly added artifacts. */
	INCREMENTAL_SCAN(1),
	/** Incremental additive scan searches only for added artifacts. */
	INCREMENTAL_ADDITIVE_SCAN(2),
	/** Time range scan searches only for artifacts which changed in the given date range. */
	TIME_RANGE_SCAN(3);

	/**
	 * Persisted value in stored byte arrays; it must stay stable when constants are reordered or
	 * added.
	 */
	private final int serializationId;


	EArtifactStoreScanType(int serializationId) {
		this.serializationId = serializationId;
	}

	/**
	 * Returns true, if it is an incremental scan.
	 */
	public boolean isIncremental() {
		// The additive scan counts as both incremental and partial.
		return this == INCREMENTAL_SCAN || this == INCREMENTAL_ADDITIVE_SCAN;
	}

	/**
	 * Returns true, if it is a partial scan.
	 */
	public boolean isPartialScan() {
		// Partial scans see only a subset of keys, so absent keys cannot be read as deleted.
		return this == INCREMENTAL_ADDITIVE_SCAN || this == TIME_RANGE_SCAN;
	}

	/**
	 * Returns the enum marker or an empty value, if unknown.
	 */
	public static Optional<EArtifactStoreScanType> fromSerializationId(int serializationId) {
		// Unknown ids give an empty result rather than an exception, so callers decide how to
		// treat data from unknown scan kinds.
		return Arrays.stream(EArtifactStoreScanType.values()).filter(value -> value.serializationId == serializationId)
				.findFirst();
	}

}
