package com.melnevo.index.report;

import static com.melnevo.core.config.MelnevoSystemProperties.TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST;
import static java.util.Objects.requireNonNull;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Object used to identify {@link ExternalAnalysisImportInfo}. Represents a subset of {@link ExternalAnalysisImportInfo}
 * fields.
 */
@IndexValueClass
@NullMarked
public class ExternalAnalysisImportInfoFingerprint implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The hash function used to fingerprint {@link ExternalAnalysisImportInfo} content.
	 */
	private static final HashFunction FINGERPRINT_HASH_FUNCTION = Hashing.murmur3_128();

	/**
	 * Used to suggest to users how to increase the number of allowed tests per test paths if this limit is exceeded
	 * during the indexing of TestWise or Sap Coverage reports.
	 */
	public static final String JVM_OPTION_SUGGESTION = "You may increase this maximum for better performance via the JVM"
			+ " option "
			+ TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getName() + " at the cost of slightly higher memory usage" +
			" and database size.";

	/**
	 * The false positive rate for all {@link ByteArrayBloomFilter}.
	 */
	private static final double BLOOM_FILTER_FALSE_POSITIVE_RATE = 0.01;

	/**
	 * Length of fingerprint to distinguish {@link ExternalAnalysisImportInfo}.
	 */
	public static final int FINGERPRINT_LENGTH = 16;

	/**
	 * The serial version UID.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	private String uniformPath;

	private EExternalAnalysisImportInfoType importInfoType;

	private ByteArrayWrapper fingerprint;

	private boolean isPartOfPartialReport;


	/**
	 * Bloom filter of the additional uniform paths, or {@code null} if there are none.
	 */
	private @Nullable ByteArrayBloomFilter additionalUniformPathsBloomFilter;


	@VisibleForTesting
	ExternalAnalysisImportInfoFingerprint(String uniformPath, EExternalAnalysisImportInfoType importInfoType,
										  ByteArrayWrapper fingerprint, boolean isPartOfPartialReport,
										  @Nullable ByteArrayBloomFilter additionalUniformPathsBloomFilter) {
		// Enforces the fixed 16-byte length that serialization depends on; a hash of any other
		// size is rejected with an IllegalArgumentException.
		Preconditions.checkArgument(fingerprint.getLength() == FINGERPRINT_LENGTH);
		this.uniformPath = uniformPath;
		this.importInfoType = importInfoType;
		this.fingerprint = fingerprint;
		this.isPartOfPartialReport = isPartOfPartialReport;
		this.additionalUniformPathsBloomFilter = additionalUniformPathsBloomFilter;
	}

	/**
	 * Returns the same as {@link ExternalAnalysisImportInfo#getUniformPath()}.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the same as {@link ExternalAnalysisImportInfo#getImportInfoType()}.
	 */
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return importInfoType;
	}

	/**
	 * Returns the hash of the serialized {@link ExternalAnalysisImportInfo}.
	 */
	public ByteArrayWrapper getFingerprint() {
		return fingerprint;
	}

	/**
	 * Returns the same as {@link ExternalAnalysisImportInfo#isPartOfPartialReport()}.
	 */
	public boolean isPartOfPartialReport() {
		return isPartOfPartialReport;
	}

	/**
	 * Returns the {@link ByteArrayBloomFilter} containing {@link ExternalAnalysisImportInfo#getAdditionalUniformPaths()}.
	 */
	public Optional<ByteArrayBloomFilter> getAdditionalUniformPathsBloomFilter() {
		return Optional.ofNullable(additionalUniformPathsBloomFilter);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ExternalAnalysisImportInfoFingerprint that) {
			// The bloom filter takes part in equality, so two fingerprints with equal hashes but
			// filters built from different path sets are not equal.
			return Objects.equals(uniformPath, that.uniformPath) && importInfoType == that.importInfoType
					&& Objects.equals(fingerprint, that.fingerprint)
					&& isPartOfPartialReport == that.isPartOfPartialReport
					&& Objects.equals(additionalUniformPathsBloomFilter, that.additionalUniformPathsBloomFilter);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, importInfoType, fingerprint, isPartOfPartialReport,
				additionalUniformPathsBloomFilter);
	}


	/**
	 * Specifies how objects of this class are serialized.
	 */
	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order here must match readObject exactly: path, type ordinal, the raw fingerprint
		// bytes without a length prefix, the partial-report flag, then the possibly null bloom
		// filter.
		out.writeUTF(uniformPath);
		out.writeInt(importInfoType.ordinal());
		// No length is written, so this relies on the constructor check that the fingerprint is
		// exactly FINGERPRINT_LENGTH bytes; readObject reads back that fixed count.
		out.write(fingerprint.getBytes());
		out.writeBoolean(isPartOfPartialReport);
		out.writeObject(additionalUniformPathsBloomFilter);
	}

	/**
	 * Deserializing functionality.
	 */
	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		uniformPath = in.readUTF();
		// The ordinal written by writeObject is used as an index into the current enum values, so
		// reordering or removing constants in EExternalAnalysisImportInfoType changes or breaks
		// how stored fingerprints are read back.
		importInfoType = EExternalAnalysisImportInfoType.values()[in.readInt()];
		// Murmur3 128-bit yields 128 / 8 = 16 bytes, which is why FINGERPRINT_LENGTH is 16 and a
		// fixed-size buffer suffices.
		byte[] fingerprintBytes = new byte[FINGERPRINT_LENGTH];
		in.readFully(fingerprintBytes);
		fingerprint = new ByteArrayWrapper(fingerprintBytes);
		isPartOfPartialReport = in.readBoolean();
		Object bloomFilter = in.readObject();
		// A null written for a missing filter is read back as null, keeping the Optional returned
		// by the getter empty.
		additionalUniformPathsBloomFilter = bloomFilter != null ? ((ByteArrayBloomFilter) bloomFilter) : null;

		// Every byte of the stream must be consumed here; leftover input means the stored layout
		// does not match the field order written by writeObject, and deserialization fails with an
		// IllegalStateException.
		Preconditions.checkState(in.available() == 0);
	}

	/**
	 * Converts the given {@link ExternalAnalysisImportInfo} to a {@link SerializedExternalAnalysisImportInfo}
	 * record.
	 */
	public static SerializedExternalAnalysisImportInfo serializeImportInfo(ExternalAnalysisImportInfo<?> importInfo)
			throws StorageException {
		Set<String> additionalUniformPaths = importInfo.getAdditionalUniformPaths();
		// Exceeding the expected maximum only logs a warning; the paths are still added, which
		// raises the bloom filter's actual false positive rate above one percent.
		if (additionalUniformPaths.size() > requireNonNull(TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getValue())) {
			LOGGER.warn(
					"Encountered {} with path {} that contains {} additional uniform paths which exceeds the currently " +
							"expected maximum amount {}. If this happens often the performance of the " +
							"AnalysisReportPersister may be affected negatively. {}",
					importInfo.getClass().getSimpleName(), importInfo.getUniformPath(),
					additionalUniformPaths.size(),
					TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getValue(),
					JVM_OPTION_SUGGESTION
			);
		}

		ByteArrayBloomFilter additionalUniformPathsBloomFilter = null;
		// An empty path set leaves the filter null, so equality, hashing and serialization all
		// treat "no additional paths" as an absent filter rather than an empty one.
		if (!additionalUniformPaths.isEmpty()) {
			additionalUniformPathsBloomFilter = createBloomFilterForPaths(additionalUniformPaths);
		}

		byte[] serializedImportInfo = StorageUtils.serialize(importInfo);
		// The fingerprint hashes the whole serialized import info, so any change to its serialized
		// content yields a different fingerprint even when path and type are unchanged.
		byte[] fingerprint = FINGERPRINT_HASH_FUNCTION.hashBytes(serializedImportInfo).asBytes();

		ExternalAnalysisImportInfoFingerprint importInfoFingerprint =
				new ExternalAnalysisImportInfoFingerprint(importInfo.getUniformPath(), importInfo.getImportInfoType(),
						new ByteArrayWrapper(fingerprint), importInfo.isPartOfPartialReport(),
						additionalUniformPathsBloomFilter);
		return new SerializedExternalAnalysisImportInfo(importInfoFingerprint, serializedImportInfo);
	}

	/**
	 * Creates a  {@link ByteArrayBloomFilter} for the given paths.
	 */
	public static ByteArrayBloomFilter createBloomFilterForPaths(Set<String> uniformPaths) {
		// The filter is always sized for the configured maximum, not the actual number of paths,
		// so filters built for different path sets share the same size and parameters.
		ByteArrayBloomFilter uniformPathsBloomFilter =
				ByteArrayBloomFilter.create(requireNonNull(TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getValue()),
						BLOOM_FILTER_FALSE_POSITIVE_RATE);

		for (String uniformPath : uniformPaths) {
			uniformPathsBloomFilter.add(StringUtils.stringToBytes(uniformPath));
		}
		return uniformPathsBloomFilter;
	}

	/**
	 * Represents a serialized {@link ExternalAnalysisImportInfo}.
	 *
	 * @param importInfoFingerprint The {@link ExternalAnalysisImportInfoFingerprint}.
	 * @param serializedImportInfo  The serialized object.
	 */
	public record SerializedExternalAnalysisImportInfo(
			ExternalAnalysisImportInfoFingerprint importInfoFingerprint, byte[] serializedImportInfo
	) {
	}

}
