/*
 * Migrates the external-analysis-results store to version 214 as a branch-based batch migration.
 * For each commit, migrateValue rewrites only the value under the commit key. It strips the
 * FileDelta field and entities and adds a set-typed containedFilePaths field that holds a
 * provisional 0. After all of that commit's values are migrated, postProcessMigratedValues
 * reparses the migrated commit info. It lists the keys under the commit's partition prefix in the
 * branch reading store and stores the stripped paths as a serialized hash set in the new field.
 * Post-processing depends on the field added by the first step, so the two steps must run in that
 * order.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator that removes all {@code FileDelta} objects from commit info and replaces it with the information for all
 * contained paths. The contained paths of a commit are collected from the branch-specific input store of that commit
 * after its values have been migrated.
 */
@ThreadSafe
public class MigrateVersion214RemoveFileDelta extends BranchBasedStoreBatchMigratorBase {
	/**
	 * Matched with Arrays.equals against whole keys, so only an exact byte match is treated as the
	 * commit-info entry.
	 */
	private static final byte[] COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");
	private static final String COMMIT_INFO_CLASS_NAME = "com.melnevo.index.external.ExternalAnalysisCommitInfo";
	private static final String FILE_DELTA_CLASS_NAME = COMMIT_INFO_CLASS_NAME + "$FileDelta";
	private static final String CONTAINED_FILE_PATHS_FIELD_NAME = "containedFilePaths";
	private static final String FILE_DELTA_FIELD_NAME = "fileDelta";

	public MigrateVersion214RemoveFileDelta() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V214, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		// Every other key in the commit passes through unchanged.
		if (!Arrays.equals(COMMIT_KEY, key)) {
			return value;
		}

		SerializedEntityPool entityPool;
		try {
			entityPool = SerializedEntityParser.parse(value);
			SerializedClass commitInfoClass = entityPool.findClass(COMMIT_INFO_CLASS_NAME);
			migrateCommitInfo(entityPool, commitInfoClass);
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			// Parse and serialize failures surface as StorageException, the only checked type this
			// override may throw.
			throw new StorageException(e);
		}
	}

	private static void migrateCommitInfo(SerializedEntityPool entityPool, SerializedClass commitInfoClass)
			throws IOException {
		// Fetched once and reused by both loops, so the same objects lose fileDelta and gain
		// containedFilePaths.
		List<SerializedObject> commitInfoObjects = entityPool.getEntities(commitInfoClass);
		for (SerializedObject commitInfoObject : commitInfoObjects) {
			// Per-object values are removed while the class still defines the field they are
			// looked up by.
			commitInfoObject.removeFieldValue(FILE_DELTA_FIELD_NAME);
		}
		commitInfoClass.removeField(FILE_DELTA_FIELD_NAME);
		// With no field left referencing them, the FileDelta entities are deleted from the pool
		// entirely.
		entityPool.removeEntitiesOfType(FILE_DELTA_CLASS_NAME);

		commitInfoClass.addField(new SerializedObjectField(CONTAINED_FILE_PATHS_FIELD_NAME, SerializedObjectField.SET_TYPE));
		for (SerializedObject commitInfoObject : commitInfoObjects) {
			Pair<SerializedClassValues, Integer> fieldSetAndIndex =
					commitInfoObject.getFieldSetAndIndex(CONTAINED_FILE_PATHS_FIELD_NAME);
			// Writes a provisional 0 into the new slot; post-processing overwrites it with the
			// handle of the real path set.
			fieldSetAndIndex.getFirst().setValue(fieldSetAndIndex.getSecond(), 0);
		}
	}

	@Override
	protected void postProcessMigratedValues(SupplierWithException<IStore, StorageException> branchedInputStore,
											 PairList<byte[], byte[]> migratedValues,
											 PairList<byte[], byte[]> deduplicatedMigratedValues)
			throws StorageException {
		try {
		// Only the non-deduplicated list is searched, so a commit whose commit-info value came
		// from the migration cache, or which has no commit-info entry, returns here untouched.
		int commitInfoIndex = CollectionUtils.indexOfFirstMatch(migratedValues.getFirstList(), key -> Arrays.equals(key, COMMIT_KEY));
		if (commitInfoIndex < 0) {
			return;
		}

		SerializedEntityPool entityPool = SerializedEntityParser.parse(migratedValues.getSecond(commitInfoIndex));
		SerializedClass commitInfoClass = entityPool.findClass(COMMIT_INFO_CLASS_NAME);
		// Takes the first commit-info entity in the pool as the one to complete.
		SerializedObject commitInfoObject = entityPool.getEntities(commitInfoClass).getFirst();
		// The partition field holds an entity handle, not the string itself, so the string object
		// is fetched by that handle.
		String partition = entityPool.getEntity((Integer) commitInfoObject.getFieldValue("partition"),
				SerializedStringObject.class).getValue();
		// Example: partition "p1" gives prefix "p1##", and key "p1##src/A.java" becomes path
		// "src/A.java".
		String partitionPrefix = partition + "##";

		// The supplier creates the commit's branch reading store only here; the filter re-checks
		// the prefix on the decoded string before stripping it.
		HashSet<String> paths = StorageUtils.listKeysStartingWith(StringUtils.stringToBytes(partitionPrefix), branchedInputStore.get()).stream()
				.map(StringUtils::bytesToString)
				.filter(key -> key.startsWith(partitionPrefix))
				.map(key -> StringUtils.stripPrefix(key, partitionPrefix))
				.collect(Collectors.toCollection(HashSet::new));

		SerializedEntityBase serializedSet = SerializationMigrationUtils.createSerializedHashSet(paths, entityPool);
		Pair<SerializedClassValues, Integer> fieldSetAndIndex = commitInfoObject.getFieldSetAndIndex(CONTAINED_FILE_PATHS_FIELD_NAME);
		fieldSetAndIndex.getFirst().setValue(fieldSetAndIndex.getSecond(), serializedSet.getHandle());

		// Replaces the value at the same index, so the rewritten commit info is what the base
		// class later writes to the output store.
		migratedValues.setSecond(commitInfoIndex, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}
}
