/*
 * Maps a Radar entity type plus entity name to a numeric id held in a compressed global index.
 * Each method builds a string key from the enum constant and the name, then reads or writes a Long
 * through one value index that the constructor creates from the given store. Lookups turn an
 * absent entry into an empty Optional, and the whole content can be dumped as a map.
 */
package com.melnevo.index.issues.radar.cache;

import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** Stores the ids of Radar entities by entity type and name. */
@NullMarked
@Index(name = RadarEntityNameIdMappingIndex.INDEX_NAME, options = {
        EStorageOption.COMPRESSED}, valueClasses = {byte[].class})
public class RadarEntityNameIdMappingIndex implements IGlobalIndex {

    /** The name of the index. */
    public static final String INDEX_NAME = "rdr-entity-id-mapping";

    private final ValueIndex<Long> delegate;

    /** Constructor as required by the indexer architecture. */
    public RadarEntityNameIdMappingIndex(IStore store) {
        this.delegate = ValueIndex.forSerializable(store);
    }

    // formatted calls the enum's toString, which gives the constant name rather than its readable
    // name, so COMPONENT with "Core" yields "COMPONENT--Core".
    private static String buildItemKey(ERadarCachableEntityType itemType, String name) {
        return "%s--%s".formatted(itemType, name);
    }

    public Optional<Long> getEntityId(ERadarCachableEntityType entityType, String name) throws StorageException {
        // A null from the delegate becomes an empty Optional instead of reaching callers.
        return Optional.ofNullable(delegate.getValue(buildItemKey(entityType, name)));
    }

    /** Returns the index content. */
    public Map<String, Long> getIndexContents() throws StorageException {
        // Keys in the returned map are the composed strings such as "COMPONENT--Core", not bare
        // entity names.
        return delegate.getAllEntries().toMap();
    }

    public void storeId(ERadarCachableEntityType entityType, String entityName, long id) throws StorageException {
        // The primitive id is boxed to Long to match the delegate's value type.
        delegate.setValue(buildItemKey(entityType, entityName), id);
    }
}
