/*
 * Migrates the external analysis results store to V126 so that the commit info records which
 * result types its results contain. migrateValue runs per stored value: it returns the bytes
 * unchanged and caches the types found in the value's serialized class names under the value's
 * reference key. postProcessMigratedValues then finds the commit entry by its fixed key, gathers
 * reference keys for the migrated and deduplicated values, unions their cached types and replaces
 * the commit info with a V126 object. The cache is shared across calls, so a value's types count
 * only if migrateValue saw it before the batch is post-processed.
 */
package com.melnevo.index.migration.v126_commit_types;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.branching.LegacyBranchingLayer;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v126_commit_types.migrated.V126EExternalAnalysisResultType;
import com.melnevo.index.migration.v126_commit_types.migrated.V126ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates to V126, see {@link EStorageSystemVersion} for details.
 * <br> At this version, the external analysis store is migrated to contain the {@link V126EExternalAnalysisResultType} of the merged results.
 */
@ThreadSafe
public class MigrateVersion126CommitTypes extends BranchBasedStoreBatchMigratorBase {

    /**
     * Key of the commit-info entry in a batch, compared by content in findCommitKeyIndex because
     * byte arrays lack value equality.
     */
    private static final byte[] EXTERNAL_ANALYSIS_COMMIT_KEY =
            StringUtils.stringToBytes("#-#commit#-#");
    /**
     * The constructor registers the stored class names with this migrator; it is used only to read
     * the old commit info and to write its replacement.
     */
    private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();
    /**
     * Concurrent because the class is marked thread-safe. It maps reference keys to types across
     * all batches handled by this instance.
     */
    private final ConcurrentMap<ByteArrayWrapper, Set<V126EExternalAnalysisResultType>> cache =
            new ConcurrentHashMap<>();

    public MigrateVersion126CommitTypes() {
        super(EStorageSystemVersion.STORAGE_SYSTEM_V126, true);
        classNameMigrator.registerUnmigratedClass(
                "com.melnevo.index.external.ExternalAnalysisCommitInfo",
                V101ExternalAnalysisCommitInfo.class);
        classNameMigrator.registerMigratedClass(
                "com.melnevo.index.external.ExternalAnalysisCommitInfo",
                V126ExternalAnalysisCommitInfo.class);
        classNameMigrator.registerMigratedClass(
                "com.melnevo.index.external.status.EExternalAnalysisResultType",
                V126EExternalAnalysisResultType.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
                MigrateV42CommitDescriptor.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
                MigrateV42ParentedCommitDescriptor.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
                MigrateV42CommitAssociatedObjectBase.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta", V48KeyDelta.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
                V48StorageKey.class);
        classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
                V48ByteArrayWrapper.class);
    }

    /**
     * The value passes through unchanged; the only effect is the cache entry. Its key is computed
     * the same way postProcessMigratedValues computes keys, which lets the lookups match.
     */
    @Override
    protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
        cache.put(new ByteArrayWrapper(LegacyBranchingLayer.createReferenceKey(value)), extractTypes(value));
        return value;
    }

    @Override
    protected void postProcessMigratedValues(
            SupplierWithException<IStore, StorageException> branchedInputStore,
            PairList<byte[], byte[]> migratedValues,
            PairList<byte[], byte[]> deduplicatedMigratedValues) throws StorageException {
        // A batch without the commit key is left untouched, including any types already cached for
        // its values.
        int commitKeyIndex = findCommitKeyIndex(migratedValues);
        if (commitKeyIndex == -1) {
            // without the commit info there is nothing to do
            return;
        }

        // The cast assumes the entry deserializes to the V101 commit info registered in the
        // constructor.
        V101ExternalAnalysisCommitInfo commitInfo =
                (V101ExternalAnalysisCommitInfo) classNameMigrator.deserialize(migratedValues.getSecond(commitKeyIndex));
        Set<V126EExternalAnalysisResultType> types = EnumSet.noneOf(V126EExternalAnalysisResultType.class);
        List<ByteArrayWrapper> references = new ArrayList<>();
        // Plain values need their reference key derived from the bytes, as in migrateValue.
        // Deduplicated values already carry it.
        for (byte[] value : migratedValues.getSecondList()) {
            references.add(new ByteArrayWrapper(LegacyBranchingLayer.createReferenceKey(value)));
        }
        for (byte[] reference : deduplicatedMigratedValues.getSecondList()) {
            // deduplicated values are given as reference keys already
            references.add(new ByteArrayWrapper(reference));
        }
        // Unions the types of every referenced value. A value with types {X} and a deduplicated
        // reference with {Y} give {X, Y}, and a reference missing from the cache adds nothing.
        for (ByteArrayWrapper reference : references) {
            Set<V126EExternalAnalysisResultType> typesForRef = cache.get(reference);
            if (typesForRef != null) {
                types.addAll(typesForRef);
            }
        }
        // add types to the commit info
        migratedValues.setSecond(commitKeyIndex,
                classNameMigrator.serialize(new V126ExternalAnalysisCommitInfo(commitInfo, types)));
    }

    /**
     * Each serialized class name is looked up in RESULT_TO_TYPE_MAPPING, and unknown names are
     * ignored. A value with no known result classes yields an empty set, which is still cached.
     */
    private Set<V126EExternalAnalysisResultType> extractTypes(byte[] value) throws StorageException {
        Set<V126EExternalAnalysisResultType> types = EnumSet.noneOf(V126EExternalAnalysisResultType.class);
        List<SerializedClass> classEntities = getSerializedClasses(value);
        for (SerializedClass classEntity : classEntities) {
            V126EExternalAnalysisResultType type =
                    V126EExternalAnalysisResultType.RESULT_TO_TYPE_MAPPING.get(classEntity.getName());
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Parse failures surface as StorageException, which aborts migrateValue for that value.
     */
    private static List<SerializedClass> getSerializedClasses(byte[] value) throws StorageException {
        try {
            SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
            return entityPool.getClassEntities();
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1 when no key matches.
     */
    private int findCommitKeyIndex(PairList<byte[], byte[]> migratedValues) {
        for (int i = 0; i < migratedValues.size(); i++) {
            if (Arrays.equals(EXTERNAL_ANALYSIS_COMMIT_KEY, migratedValues.getFirst(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name of the store this migrator processes.
     */
    @Override
    public String getStoreName() {
        return "external-analysis-results";
    }

}
