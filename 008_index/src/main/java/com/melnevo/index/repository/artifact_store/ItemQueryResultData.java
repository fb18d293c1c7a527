package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Data Object for results for item-query.  {@link ItemQueryResultData} can be transformed into an byte-Array {@link
 * #toByteArray()} and then unpacked {@link #fromByteArray(byte[])}. It can hold the {@link EArtifactStoreScanType}
 * of the scan that produced it. Per default it is handled as incremental scan.
 */
public class ItemQueryResultData implements Iterable<ArtifactStoreItemData> {

	/**
	 * Json property for the results.
	 */
	private final static String RESULTS_PROPERTY = "results";

	/**
	 * Search results.
	 */
	@JsonProperty(RESULTS_PROPERTY)
	public final List<ArtifactStoreItemData> results;

	/**
	 * The type of the scan that produced this result. Defaults to an incremental scan.
	 */
	private EArtifactStoreScanType scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;

	/**
	 * Creates a new instance of {@link ItemQueryResultData}.
	 */
	@JsonCreator
	private ItemQueryResultData(
			@JsonProperty(RESULTS_PROPERTY) Collection<ArtifactStoreItemData> results) {
		// Copies the given collection, so later changes by the caller do not affect the results.
		this.results = new ArrayList<>(results);
	}

	/**
	 * Creates a new instance of {@link ItemQueryResultData} with scan type {@link
	 * EArtifactStoreScanType#INCREMENTAL_ADDITIVE_SCAN}.
	 */
	public static ItemQueryResultData forIncrementalAdditiveScanWithAddedKeys(
			List<ArtifactStoreItemData> addedKeys) {

		// Additive scans report only added keys; consumers check isPartialScan before treating
		// missing keys as removed.
		return withResultsAndScanType(
				addedKeys,
				EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN
		);
	}

	/**
	 * Creates a new instance of {@link ItemQueryResultData} with scan type {@link
	 * EArtifactStoreScanType#INCREMENTAL_SCAN}.
	 */
	public static ItemQueryResultData forIncrementalScanWithAddedKeys(
			List<ArtifactStoreItemData> addedKeys) {

		return withResultsAndScanType(addedKeys, EArtifactStoreScanType.INCREMENTAL_SCAN);
	}

	/**
	 * Creates a new instance of {@link ItemQueryResultData} with scan type {@link EArtifactStoreScanType#FULL_SCAN}.
	 */
	public static ItemQueryResultData forFullScanWithAllKeys(List<ArtifactStoreItemData> allKeys) {

		// Only full scans carry every key, so only their results can show deletions.
		return withResultsAndScanType(
				allKeys,
				EArtifactStoreScanType.FULL_SCAN
		);
	}

	/**
	 * Creates a new instance of {@link ItemQueryResultData} with scan type {@link
	 * EArtifactStoreScanType#TIME_RANGE_SCAN}.
	 */
	public static ItemQueryResultData forTimeRangeScanWithDateKeys(List<ArtifactStoreItemData> dateKeys) {

		return withResultsAndScanType(
				dateKeys,
				EArtifactStoreScanType.TIME_RANGE_SCAN
		);
	}

	/**
	 * Sets the scan type after construction because the constructor also serves JSON creation,
	 * which leaves the incremental default.
	 */
	public static ItemQueryResultData withResultsAndScanType(List<ArtifactStoreItemData> results,
															 EArtifactStoreScanType scanType) {

		ItemQueryResultData itemData = new ItemQueryResultData(results);
		itemData.scanType = scanType;
		return itemData;
	}

	/**
	 * Wraps around {@link #results}
	 *
	 * @see List#iterator()
	 */
	@Override
	public @NonNull Iterator<ArtifactStoreItemData> iterator() {
		return results.iterator();
	}

	/**
	 * Wraps around {@link #results}
	 *
	 * @see List#forEach(Consumer)
	 */
	@Override
	public void forEach(final Consumer<? super ArtifactStoreItemData> action) {
		results.forEach(action);
	}

	/**
	 * Wraps around {@link #results}
	 *
	 * @see List#spliterator()
	 */
	@Override
	public Spliterator<ArtifactStoreItemData> spliterator() {
		return results.spliterator();
	}

	/**
	 * Wraps around {@link #results}
	 *
	 * @see #results
	 */
	public Stream<ArtifactStoreItemData> stream() {
		return results.stream();
	}

	/**
	 * Returns the results as a byte-Array.
	 */
	public byte[] toByteArray() throws StorageException {

		// The body written here and the string pool filled below must cover the same strings, or
		// writeString cannot refer to them.
		StringPoolSerializer stringPoolSerializer = new StringPoolSerializer() {

			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				// Field order here (scan type, count, then name, path, creation timestamp, content
				// length per item) must match fromByteArray exactly.
				dos.writeInt(scanType.ordinal());
				dos.writeInt(results.size());
				for (ArtifactStoreItemData item : results) {
					writeString(item.name, dos);
					writeString(item.path, dos);
					dos.writeLong(item.getCreationTimestamp());
					dos.writeLong(item.getContentLength());
				}
			}
		};

		// Registers every name and path before serialize runs serializeData, which refers to the
		// pooled strings.
		for (ArtifactStoreItemData item : results) {
			stringPoolSerializer.addString(item.name);
			stringPoolSerializer.addString(item.path);
		}

		return stringPoolSerializer.serialize();
	}


	/**
	 * Returns an instance of {@link ItemQueryResultData} unpacked from a byte-Array.
	 */
	public static @Nullable ItemQueryResultData fromByteArray(byte @Nullable [] bytes) {
		if (bytes == null) {
			return null;
		}

		// Single-element array so the anonymous deserializer can hand its result back out.
		ItemQueryResultData[] data = {null};

		StringPoolDeserializer deserializer = new StringPoolDeserializer() {

			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				// An id not known to EArtifactStoreScanType throws NoSuchElementException instead
				// of guessing a scan type.
				EArtifactStoreScanType scanType = EArtifactStoreScanType.fromSerializationId(din.readInt()).orElseThrow();
				int resultCount = din.readInt();
				ArrayList<ArtifactStoreItemData> results = new ArrayList<>(resultCount);
				for (int i = 0; i < resultCount; i++) {
					String name = readString(din);
					String path = readString(din);
					long creationTimestamp = din.readLong();
					// Read order is name then path, but the constructor takes path first; the
					// content length is the last long read.
					results.add(new ArtifactStoreItemData(path, name, creationTimestamp, din.readLong()));
				}
				data[0] = new ItemQueryResultData(results);
				data[0].scanType = scanType;
			}


		};

		deserializer.deserialize(bytes);
		// Stays null only if deserializeData was never run.
		return data[0];
	}

	public EArtifactStoreScanType getScanType() {
		return scanType;
	}

}
