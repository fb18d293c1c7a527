/*
 * Stores one list of compact per-path import info fingerprints for each partition key; the setter
 * writes a partition's whole list and the getter reads it back.
 */
package com.melnevo.index.report;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@Index(
		name = ExternalAnalysisImportInfoFingerprintsForPathIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED},
		valueClasses = CompactExternalAnalysisImportInfoFingerprintsForPath.class)
@NullMarked
public class ExternalAnalysisImportInfoFingerprintsForPathIndex implements IProjectIndex {

	protected static final String INDEX_NAME = "external-analysis-import-info-fingerprints-for-path";

	/** Maps each partition to the compact fingerprints of its paths. */
	private final SimpleCrudIndex<String, ArrayList<CompactExternalAnalysisImportInfoFingerprintsForPath>> fingerprintsPerPartitionIndex;

	public ExternalAnalysisImportInfoFingerprintsForPathIndex(IStore store) {
		// Keys use the string serializer and each list goes through Java serialization, so its
		// elements must be serializable.
		fingerprintsPerPartitionIndex = new SimpleCrudIndex<>(store, ISerializer.forString(),
				ISerializer.forSerializable());
	}

	void setFingerPrints(String partition,
						 ArrayList<CompactExternalAnalysisImportInfoFingerprintsForPath> fingerprints) throws StorageException {
		// The whole list is one value under the partition key, so callers pass all fingerprints of
		// that partition at once.
		fingerprintsPerPartitionIndex.put(partition, fingerprints);
	}

	List<CompactExternalAnalysisImportInfoFingerprintsForPath> getFingerPrints(String partition)
			throws StorageException {
		// A partition with no stored list yields a fresh empty list instead of an empty Optional.
		return fingerprintsPerPartitionIndex.get(partition).orElseGet(ArrayList::new);
	}
}
