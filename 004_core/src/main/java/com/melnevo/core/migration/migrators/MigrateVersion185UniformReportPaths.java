/*
 * Turns the single reportUniformPath string on stored ExternalAnalysisImportInfo objects into a
 * reportUniformPaths set. migrate looks up the base class by name, declares the set-typed field on
 * it, and rewrites the instances of the base class. It then rewrites the instances of each class
 * whose superclass chain leads to the base class, and finally drops the old field. Only store keys
 * that start with "v" and contain a fixed infix reach the migration; isHiddenKey hides every other
 * key.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates {@code ExternalAnalysisImportInfo} and its subclasses by replacing
 * the single {@code reportUniformPath} field with the set field
 * {@code reportUniformPaths}.
 */
@ThreadSafe
public class MigrateVersion185UniformReportPaths extends SerializedValueMigratorBase {

	private static final String EXTERNAL_ANALYSIS_IMPORT_INFO_CLASS = "com.melnevo.index.external.input.info.ExternalAnalysisImportInfo";
	private static final String OLD_FIELD_NAME = "reportUniformPath";
	private static final String NEW_FIELD_NAME = "reportUniformPaths";
	/**
	 * Together with the infix below, this decides which keys isKeyToMigrate accepts: the key must
	 * start with this prefix and contain the infix anywhere.
	 */
	private static final byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes("v");
	private static final byte[] SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX = StringUtils.stringToBytes("$%$e$%$");

	/** Constructor */
	public MigrateVersion185UniformReportPaths() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V185;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "external-analysis-session";
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// A key is hidden when the base class hides it or when it fails isKeyToMigrate, so only
		// keys that pass both checks stay visible.
		return super.isHiddenKey(key) || !isKeyToMigrate(key);
	}

	private static boolean isKeyToMigrate(byte[] key) {
		return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key)
				&& ByteArrayUtils.contains(SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX, key);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass baseClass = entityPool.findClass(EXTERNAL_ANALYSIS_IMPORT_INFO_CLASS);
		// If no entity in this pool has the class, there is nothing to convert and the pool is
		// left unchanged.
		if (baseClass == null) {
			return;
		}
		SerializedClassFieldMigrator serializedClassFieldMigrator = new SerializedClassFieldMigrator(entityPool);

		// The new field is declared only on the base class. The old field is removed last because
		// migrateClass must still read its value from every instance first.
		baseClass.addField(new SerializedObjectField(NEW_FIELD_NAME, SerializedObjectField.SET_TYPE));
		migrateClass(baseClass, entityPool);

		// Finds subclasses at any depth through isSubclassOf. The base class is excluded there
		// because its instances were already migrated above.
		List<SerializedClass> subclassesToMigrate = entityPool.getClassEntities().stream()
				.filter(clazz -> isSubclassOf(clazz, baseClass, entityPool))
				.toList();

		for (SerializedClass clazz : subclassesToMigrate) {
			migrateClass(clazz, entityPool);
		}

		serializedClassFieldMigrator.removeField(baseClass.getName(), OLD_FIELD_NAME);
	}

	/**
	 * Each instance gets a new serialized HashSet. An Integer field value is treated as a handle
	 * to a string entity: for example, a handle that resolves to "a/b.xml" yields the set
	 * {"a/b.xml"}. A missing or non-Integer value, or a handle that resolves to null, yields an
	 * empty set.
	 */
	private static void migrateClass(SerializedClass serializedClass, SerializedEntityPool entityPool)
			throws IOException {
		// Replace the single report path of each instance by a set containing it
		for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
			Object reportUniformPathHandle = entity.getFieldValue(OLD_FIELD_NAME);
			HashSet<String> reportUniformPaths = new HashSet<>();
			if (reportUniformPathHandle instanceof Integer castedReportUniformPathHandle) {
				@Nullable SerializedStringObject serializedReportUniformPath =
						entityPool.getEntity(castedReportUniformPathHandle, SerializedStringObject.class);
				if (serializedReportUniformPath != null) {
					String reportUniformPath = serializedReportUniformPath.getValue();
					reportUniformPaths.add(reportUniformPath);
				}
			}
			SerializedEntityBase newHashSetObject = SerializationMigrationUtils
					.createSerializedHashSet(reportUniformPaths, entityPool);
			// The field stores the handle of the new set entity rather than the set itself, just
			// as the old field stored a handle to its string.
			entity.setFieldValue(NEW_FIELD_NAME, newHashSetObject.getHandle());
			entity.removeFieldValue(OLD_FIELD_NAME);
		}
	}

	/**
	 * Walks up from clazz by superclass handles. It returns true on reaching baseClass, and false
	 * on a handle of 0, a null lookup or an IOException. For example, with C extends B extends
	 * base, C leads to B and B leads to base, so the result is true.
	 */
	private static boolean isSubclassOf(SerializedClass clazz, SerializedClass baseClass,
			SerializedEntityPool entityPool) {
		if (clazz == baseClass) {
			return false; // Itself doesn't count as a subclass
		}

		SerializedClass current = clazz;
		while (current != null) {
			int superClassHandle = current.getSuperClassHandle();
			if (superClassHandle == 0) { // Root class has no superclass
				break;
			}
			try {
				current = entityPool.getEntity(superClassHandle, SerializedClass.class);
				// Classes are compared by identity, so this relies on getEntity returning the same
				// SerializedClass instance that findClass returned for the base class.
				if (current == baseClass) {
					return true;
				}
			} catch (IOException e) {
				// Superclass not found, break the loop
				return false;
			}
		}

		return false;
	}
}
