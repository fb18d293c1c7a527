package com.melnevo.index.report;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A compact representation of the import info fingerprints of a path. This class keeps just the
 * {@link ExternalAnalysisImportInfoFingerprint} as {@link ByteArrayWrapper} to save costly Object indirections when
 * being loaded into memory.
 */
@IndexValueClass
@NullMarked
class CompactExternalAnalysisImportInfoFingerprintsForPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniformPath;

	private EnumMap<EExternalAnalysisImportInfoType, Set<ByteArrayWrapper>> fingerprintsByImportInfoType = new EnumMap<>(
			EExternalAnalysisImportInfoType.class);

	CompactExternalAnalysisImportInfoFingerprintsForPath(String uniformPath,
														 EnumMap<EExternalAnalysisImportInfoType, List<ExternalAnalysisImportInfoFingerprint>> importInfosByType) {
		this.uniformPath = uniformPath;
		importInfosByType.forEach((importInfoType, importInfoFingerprints) -> {
			// Duplicate fingerprints collapse into one entry, so equality ignores how many times a
			// fingerprint repeated and in what order.
			Set<ByteArrayWrapper> fingerprints = HashSet.newHashSet(importInfoFingerprints.size());
			for (ExternalAnalysisImportInfoFingerprint importInfoFingerprint : importInfoFingerprints) {
				fingerprints.add(importInfoFingerprint.getFingerprint());
			}
			fingerprintsByImportInfoType.put(importInfoType, fingerprints);
		});
	}

	private CompactExternalAnalysisImportInfoFingerprintsForPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	String getUniformPath() {
		return uniformPath;
	}

	Map<EExternalAnalysisImportInfoType, Set<ByteArrayWrapper>> getFingerprintsByImportInfoType() {
		return fingerprintsByImportInfoType;
	}

	/**
	 * Compares the {@link #fingerprintsByImportInfoType} with the fingerprints of the previous compact import info
	 * fingerprints for path. Inserts all compact import info types in
	 * {@link ChangedTypesDelta#getAddedOrChangedTypes()} that were added or changed and all compact import info types
	 * in {@link ChangedTypesDelta#getRemovedTypes()} that were removed.
	 */
	ChangedTypesDelta getChangedTypes(CompactExternalAnalysisImportInfoFingerprintsForPath previousFingerprintForPath) {
		ChangedTypesDelta changedTypesDelta = new ChangedTypesDelta();
		// Looks at the union of types so that types present on only one side are still reported,
		// as added or as removed.
		for (EExternalAnalysisImportInfoType importInfoType : CollectionUtils.unionSet(
				fingerprintsByImportInfoType.keySet(),
				previousFingerprintForPath.fingerprintsByImportInfoType.keySet())) {
			changedTypesDelta.reportChange(importInfoType,
					previousFingerprintForPath.fingerprintsByImportInfoType.get(importInfoType),
					fingerprintsByImportInfoType.get(importInfoType));
		}
		return changedTypesDelta;
	}

	/**
	 * Creates compact import info fingerprints for the path by merging the fingerprints of a partial update into the
	 * current ones. Types contained in the partial update overwrite the current ones, all other types are simply
	 * copied.
	 */
	CompactExternalAnalysisImportInfoFingerprintsForPath mergeForPartialUpdate(
			CompactExternalAnalysisImportInfoFingerprintsForPath importInfoFingerprintsForPathFromPartialUpdate) {
		// Merging fingerprints from different paths would be meaningless, so the paths must match.
		Preconditions.checkState(uniformPath.equals(importInfoFingerprintsForPathFromPartialUpdate.uniformPath));
		CompactExternalAnalysisImportInfoFingerprintsForPath mergedFingerprintsForPath = new CompactExternalAnalysisImportInfoFingerprintsForPath(
				uniformPath);

		mergedFingerprintsForPath.fingerprintsByImportInfoType.putAll(fingerprintsByImportInfoType);
		// Applied after the current map, so types from the partial update replace the current sets
		// for the same type as a whole rather than being unioned with them.
		mergedFingerprintsForPath.fingerprintsByImportInfoType.putAll(
				importInfoFingerprintsForPathFromPartialUpdate.fingerprintsByImportInfoType);

		return mergedFingerprintsForPath;
	}

	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeUTF(uniformPath);
		out.writeInt(fingerprintsByImportInfoType.size());
		for (Map.Entry<EExternalAnalysisImportInfoType, Set<ByteArrayWrapper>> entry : fingerprintsByImportInfoType.entrySet()) {
			EExternalAnalysisImportInfoType importInfoType = entry.getKey();
			Set<ByteArrayWrapper> fingerprints = entry.getValue();
			// Stores the enum ordinal, so reordering or inserting constants in
			// EExternalAnalysisImportInfoType breaks decoding of stored data.
			out.writeInt(importInfoType.ordinal());
			out.writeInt(fingerprints.size());
			// Sorting makes the bytes written deterministic, so equal content always serializes
			// identically.
			for (ByteArrayWrapper fingerprint : CollectionUtils.sort(fingerprints)) {
				// Raw bytes are written with no length prefix, so readObject assumes each
				// fingerprint is exactly 16 bytes.
				out.write(fingerprint.getBytes());
			}
		}
	}

	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		uniformPath = in.readUTF();
		fingerprintsByImportInfoType = new EnumMap<>(EExternalAnalysisImportInfoType.class);
		int typeCount = in.readInt();
		while (typeCount-- > 0) {
			EExternalAnalysisImportInfoType importInfoType = EExternalAnalysisImportInfoType.values()[in.readInt()];
			int fingerprintCount = in.readInt();
			Set<ByteArrayWrapper> fingerprints = HashSet.newHashSet(fingerprintCount);
			while (fingerprintCount-- > 0) {
				// Must match the fixed fingerprint length written by writeObject.
				byte[] fingerprint = new byte[16];
				in.readFully(fingerprint);
				fingerprints.add(new ByteArrayWrapper(fingerprint));
			}
			fingerprintsByImportInfoType.put(importInfoType, fingerprints);
		}
		// Fails if bytes remain after the fields are read, which shows the stream does not match
		// this format.
		Preconditions.checkState(in.available() == 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof CompactExternalAnalysisImportInfoFingerprintsForPath other) {
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(fingerprintsByImportInfoType, other.fingerprintsByImportInfoType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, fingerprintsByImportInfoType);
	}

	/**
	 * Contains two attributes: The added or changed compact import info types since the last revision, and the removed
	 * import info types since the last revision.
	 */
	static class ChangedTypesDelta {

		private final EnumSet<EExternalAnalysisImportInfoType> addedOrChangedTypes = EnumSet
				.noneOf(EExternalAnalysisImportInfoType.class);

		private final EnumSet<EExternalAnalysisImportInfoType> removedTypes = EnumSet
				.noneOf(EExternalAnalysisImportInfoType.class);

		private void reportChange(EExternalAnalysisImportInfoType importInfoType,
								  @Nullable Set<ByteArrayWrapper> previousFingerprints,
								  @Nullable Set<ByteArrayWrapper> currentFingerprints) {
			// A type missing on both sides cannot happen, because the caller iterates the union of
			// keys.
			if (previousFingerprints == null) {
				Preconditions.checkState(currentFingerprints != null);
				addedOrChangedTypes.add(importInfoType);
			} else if (currentFingerprints == null) {
				removedTypes.add(importInfoType);
			} else if (!previousFingerprints.equals(currentFingerprints)) {
				addedOrChangedTypes.add(importInfoType);
			}
		}

		EnumSet<EExternalAnalysisImportInfoType> getAddedOrChangedTypes() {
			return addedOrChangedTypes;
		}

		EnumSet<EExternalAnalysisImportInfoType> getRemovedTypes() {
			return removedTypes;
		}

	}
}
