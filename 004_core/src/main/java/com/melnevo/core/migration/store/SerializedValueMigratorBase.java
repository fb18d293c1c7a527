package com.melnevo.core.migration.store;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for migrators that patch serialized data.
 *
 * The migration can be performed on a single value at a time (in parallel), see
 * {@link #migrate(SerializedEntityPool)}.
 */
@ThreadSafe
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

    private final boolean compressed;
    /**
     * Per-thread buffer so concurrent migrations each collect their own extra entries from
     * addEntryToStore.
     */
    private final ConcurrentMap<Thread, PairList<byte[], byte[]>> migratedEntriesPerThread = new ConcurrentHashMap<>();

    /**
     * Constructs a new instance that serializes the results using
     * {@link SerializedEntitySerializer}.
     *
     * @param compressed determines whether or not the resulting values are compressed.
     */
    protected SerializedValueMigratorBase(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
        // Hidden keys pass through unchanged, never decompressed or parsed.
        if (isHiddenKey(key)) {
            return PairList.from(key, value);
        }

        try {
            PairList<byte[], byte[]> migratedEntries = new PairList<>();

            // Guards against reentrant migration on the same thread, which would overwrite the
            // buffer of the outer call.
            CCSMAssert.isFalse(migratedEntriesPerThread.containsKey(Thread.currentThread()),
                    () -> String.format("Expected \"%s\" to not contain a value for the current thread",
                            "migratedEntriesPerThread"));
            migratedEntriesPerThread.put(Thread.currentThread(), migratedEntries);

            if (compressed) {
                // Decompression precedes both the deletion check and the parsing, as they work on
                // raw bytes.
                value = LZ4Utils.decompress(value);
            }

            byte[] newValue = value;
            // Deletion markers are kept as they are, since they are no serialized entity to parse.
            if (!HistorizingStoreBase.isDeletionValue(value)) {
                // Byte-level migrateValue runs before parsing; object-level migrate runs after.
                SerializedEntityPool entityPool = SerializedEntityParser.parse(migrateValue(value));
                migrate(entityPool);
                newValue = serializeNewValue(entityPool);
            }

            if (compressed) {
                newValue = LZ4Utils.compress(newValue);
            }

            // The migrated main entry is appended after any entries added during migrate, so it
            // comes last in the result.
            migratedEntries.add(migrateKey(key), newValue);

            return migratedEntries;
        } catch (IOException | MigrationException e) {
            throw new StorageException(e);
        } finally {
            // Always cleared, also on failure, so the next call on this thread passes the
            // reentrancy check.
            migratedEntriesPerThread.remove(Thread.currentThread());
        }
    }

    /**
     * Returns true if the given key should not be migrated since it is a hidden key.
     */
    protected boolean isHiddenKey(byte[] key) {
        return false;
    }

    /**
     * Returns the serialized representation of the given entity pool.
     */
    private static byte[] serializeNewValue(SerializedEntityPool entityPool) throws StorageException {
        try {
            return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Translates the given key. The default implementation does nothing, clients can
     * override this if key translation is required.
     */
    protected byte[] migrateKey(byte[] key) {
        return key;
    }

    /**
     * Performs byte-wise (not object-wise!) migrations on the given value,
     * represented as a byte array. This byte-oriented translation is executed
     * <i>before</i> the SerializedObject is deserialized. This method can be
     * overridden.
     */
    protected byte[] migrateValue(byte[] value) throws StorageException {
        return value;
    }

    /**
     * Performs object-wise migrations on the given entity pool. This method must be
     * implemented.
     *
     * <b>Note:</b> Additional store entries created by overrides of this method can be
     * registered using {@link #addEntryToStore(String, SerializedEntityPool)}.
     */
    protected abstract void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException;

    /**
     * Renames the given class in the entity pool.
     */
    protected static void renameClass(String oldName, String newName, SerializedEntityPool entityPool) {
        entityPool.renameClass(oldName, newName);
    }

    /**
     * Sets the serialVersionUID of the given class.
     */
    protected static void setSerialVersionUID(String className, long serialVersionUID, SerializedEntityPool entityPool) {
        SerializedClass serializedClass = entityPool.findClass(className);
        // Silently does nothing when the class does not occur in the pool.
        if (serializedClass != null) {
            serializedClass.setSerialVersionUid(serialVersionUID);
        }
    }

    /**
     * Adds an entry to the store. Since the migration is performed in parallel,
     * this method ensures that the new entry is added to the correct store.
     *
     * <b>Note:</b> Bytes are compressed according to the configuration of this
     * migrator. Do not compress the bytes if you call this method.
     */
    protected void addEntryToStore(String key, SerializedEntityPool entityPool) throws StorageException {
        addEntryToStore(key, serializeNewValue(entityPool));
    }

    /**
     * Adds an entry to the store. Since the migration is performed in parallel,
     * this method ensures that the new entry is added to the correct store.
     */
    private void addEntryToStore(String key, byte[] serializedValue) {
        byte[] serializedKey = StringUtils.stringToBytes(key);

        // Compressed here to match the main value, so callers pass uncompressed bytes.
        if (compressed) {
            serializedValue = LZ4Utils.compress(serializedValue);
        }

        // Only valid while migrate runs on this thread; elsewhere there is no buffer and this
        // fails with a null pointer.
        migratedEntriesPerThread.get(Thread.currentThread()).add(serializedKey, serializedValue);
    }
}
