package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the field set of the TrackedFinding class from all TrackedFinding
 * objects and converts these objects to instances of the super class of
 * TrackedFinding.
 */
@ThreadSafe
public class MigrateVersion180RemoveTrackedFinding extends SerializedValueMigratorBase {

	/** Prefix of index keys for which their values should be migrated (according to {@link #isKeyToMigrate(byte[])}. */
	private static final byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes(
			"v");

	/**
	 * Infix found index keys in entry/value indexes. We use it to identify entry/value indexes for collections of
	 * entities.
	 */
	private static final byte[] SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX = StringUtils.stringToBytes(
			"$%$e$%$");

	/** Constructor. */
	public MigrateVersion180RemoveTrackedFinding() {
		// The flag passed here configures the base migrator; its meaning is defined by
		// SerializedValueMigratorBase.
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V180;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isHiddenKey(byte[] key) {
		// Keys outside the targeted value indexes are hidden, so only entries under the "v" prefix
		// that contain the collection infix reach migrate.
		return super.isHiddenKey(key) || !isKeyToMigrate(key);
	}

	/**
	 * Checks if the given key is that of a relevant index/value pair.
	 */
	private static boolean isKeyToMigrate(byte[] key) {
		// Both conditions must hold: keys with the prefix but without the infix are skipped.
		return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key)
				&& ByteArrayUtils.contains(SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX, key);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass trackedFindingClass = entityPool.findClass("org.solmerio.engine.index.shared.TrackedFinding");
		// Pools that never stored a TrackedFinding have no such class and are left unchanged.
		if (trackedFindingClass == null) {
			return;
		}

		List<SerializedObject> trackedFindingEntities = entityPool.getEntities(trackedFindingClass);

		for (SerializedObject trackedFindingEntity : trackedFindingEntities) {

			// The last field set is taken to be TrackedFinding's own fields; the earlier ones
			// belong to its superclasses. An entity with one field set keeps none afterward.
			trackedFindingEntity.removeFieldSet(trackedFindingEntity.getFieldSetCount() - 1);

			// the remaining field sets belong to the super class, so the entity
			// is turned into an instance of the super class of TrackedFinding
			trackedFindingEntity.setClassHandle(trackedFindingClass.getSuperClassHandle());
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		// Only values in this store are rewritten; other stores keep their TrackedFinding entries.
		return "external-analysis-session";
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
