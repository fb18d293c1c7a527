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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The items resulting from an artifact store query, together with the {@link EArtifactStoreScanType} of the scan
 * that produced them.
 */
public class ItemQueryResultData implements Iterable<ArtifactStoreItemData> {

    private static final String RESULTS_PROPERTY = "results";

    /**
     * The list of items returned by the query.
     */
    @JsonProperty(RESULTS_PROPERTY)
    public final List<ArtifactStoreItemData> results;

    public EArtifactStoreScanType getScanType() {
        return scanType;
    }

    /**
     * Defaults to INCREMENTAL_SCAN; the Jackson constructor never sets it and RESULTS_PROPERTY is
     * the only JSON property, so a JSON round trip always yields INCREMENTAL_SCAN whatever the
     * original scan type was.
     */
    private EArtifactStoreScanType scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;

    /**
     * Jackson ctor for de-serialization.
     */
    @JsonCreator
    private ItemQueryResultData(
            @JsonProperty(RESULTS_PROPERTY) Collection<ArtifactStoreItemData> results) {
        // Copies into a new ArrayList, so later changes to the caller's collection do not affect
        // this result and the list is mutable even when the input is not.
        this.results = new ArrayList<>(results);
    }

    /**
     * Creates an {@link ItemQueryResultData} instance with a given list of keys and scan type set to {@link EArtifactStoreScanType#INCREMENTAL_ADDITIVE_SCAN}.
     * @param addedKeys the list of artifact keys added between this and the previous scan
     * @return an {@link ItemQueryResultData} with the given keys and scan type of {@link EArtifactStoreScanType#INCREMENTAL_ADDITIVE_SCAN}
     */
    public static ItemQueryResultData forIncrementalAdditiveScanWithAddedKeys(List<ArtifactStoreItemData> addedKeys) {
        ItemQueryResultData itemData = new ItemQueryResultData(addedKeys);
        itemData.scanType = EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN;
        return itemData;
    }

    /**
     * Creates an {@link ItemQueryResultData} instance with a given list of keys and scan type set to {@link EArtifactStoreScanType#INCREMENTAL_SCAN}.
     * @param addedKeys the list of artifact keys added between this and the previous scan
     * @return an {@link ItemQueryResultData} with the given keys and scan type of {@link EArtifactStoreScanType#INCREMENTAL_SCAN}
     */
    public static ItemQueryResultData forIncrementalScanWithAddedKeys(List<ArtifactStoreItemData> addedKeys) {
        ItemQueryResultData itemData = new ItemQueryResultData(addedKeys);
        itemData.scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;
        return itemData;
    }

    /**
     * Creates an {@link ItemQueryResultData} instance for a given list of keys and scan type set to {@link EArtifactStoreScanType#FULL_SCAN}.
     * @param allKeys the list of all artifact keys
     * @return an {@link ItemQueryResultData} with the given keys and scan type of {@link EArtifactStoreScanType#FULL_SCAN}
     */
    public static ItemQueryResultData forFullScanWithAllKeys(List<ArtifactStoreItemData> allKeys) {
        ItemQueryResultData itemData = new ItemQueryResultData(allKeys);
        itemData.scanType = EArtifactStoreScanType.FULL_SCAN;
        return itemData;
    }

    public static ItemQueryResultData emptyResultData() {
        return new ItemQueryResultData(CollectionUtils.emptyList());
    }

    @Override
    public @NonNull Iterator<ArtifactStoreItemData> iterator() {
        return results.iterator();
    }

    @Override
    public void forEach(Consumer<? super ArtifactStoreItemData> action) {
        results.forEach(action);
    }

    @Override
    public Spliterator<ArtifactStoreItemData> spliterator() {
        return results.spliterator();
    }

    public Stream<ArtifactStoreItemData> stream() {
        return results.stream();
    }

    /**
     * @return A byte array containing a string pool serialized version of this object
     */
    public byte[] toByteArray() throws StorageException {
        StringPoolSerializer stringPoolSerializer = new StringPoolSerializer() {
            @Override
            protected void serializeData(DataOutputStream dos) throws IOException {
                // The scan type is written by ordinal while fromByteArray reads it through
                // fromSerializationId, so both must stay in step; reordering the enum constants
                // changes the stored bytes.
                dos.writeInt(scanType.ordinal());
                dos.writeInt(results.size());
                // The field order here (name, path, creation timestamp, content length) must match
                // the read order in fromByteArray exactly.
                for (ArtifactStoreItemData item : results) {
                    writeString(item.name, dos);
                    writeString(item.path, dos);
                    dos.writeLong(item.getCreationTimestamp());
                    dos.writeLong(item.getContentLength());
                }
            }
        };

        // Every string written by writeString is registered with the pool first, because the pool
        // is built before serializeData runs.
        for (ArtifactStoreItemData item : results) {
            stringPoolSerializer.addString(item.name);
            stringPoolSerializer.addString(item.path);
        }

        return stringPoolSerializer.serialize();
    }

    /**
     * Given the output of {@link #toByteArray()}, this decodes it.
     *
     * @return The deserialized {@link ItemQueryResultData}, or null if the given bytes are null
     */
    public static @Nullable ItemQueryResultData fromByteArray(byte @Nullable [] bytes) {
        if (bytes == null) {
            return null;
        }

        // A one-element array lets the anonymous deserializer hand its result back, since a local
        // variable captured by it must be effectively final.
        ItemQueryResultData[] data = {null};
        StringPoolDeserializer deserializer = new StringPoolDeserializer() {
            @Override
            protected void deserializeData(DataInputStream din) throws IOException {
                EArtifactStoreScanType scanType = EArtifactStoreScanType
                        .fromSerializationId(din.readInt())
                        .orElseThrow();
                int resultCount = din.readInt();
                ArrayList<ArtifactStoreItemData> results = new ArrayList<>(resultCount);
                for (int i = 0; i < resultCount; i++) {
                    String name = readString(din);
                    String path = readString(din);
                    long creationTimestamp = din.readLong();
                    // The constructor takes path before name, the reverse of the stored order; the
                    // content length is read inline after the timestamp to keep the stream order.
                    results.add(new ArtifactStoreItemData(path, name, creationTimestamp, din.readLong()));
                }
                data[0] = new ItemQueryResultData(results);
                data[0].scanType = scanType;
            }
        };

        deserializer.deserialize(bytes);
        return data[0];
    }
}
