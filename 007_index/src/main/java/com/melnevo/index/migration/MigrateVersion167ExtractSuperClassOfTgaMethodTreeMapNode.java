/*
 * Rewrites the stored objects of one serialized class so that their methodName and region values
 * move into a new intermediate superclass, then rewrites the class metadata to match. migrate
 * looks up the class in the entity pool and rewrites every entity of it with migrateEntity. Only
 * after that does it call migrateClass, which inserts the intermediate class between the class and
 * its former superclass, drops the two fields and renames the class. If the pool holds no class
 * under the old name, nothing changes.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Extracts the general parts from TGA method treemaps into a new superclass.
 */
@ThreadSafe
public class MigrateVersion167ExtractSuperClassOfTgaMethodTreeMapNode extends SerializedValueMigratorBase {

	private static final String OLD_CLASS_NAME = "com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode";
	private static final String NEW_CLASS_NAME = "com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode";
	/**
	 * migrateClass declares this class's fields in the order methodName, then region.
	 * migrateEntity fills value slots 0 and 1 in that same order.
	 */
	private static final String NEW_INTERMEDIATE_CLASS_NAME = "com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase";

	public MigrateVersion167ExtractSuperClassOfTgaMethodTreeMapNode() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass oldClass = entityPool.findClass(OLD_CLASS_NAME);
		if (oldClass == null) {
			return;
		}

		// Entities are rewritten while the old class still declares region and methodName, because
		// migrateEntity finds both by field name; migrateClass removes them afterwards.
		List<SerializedObject> entities = entityPool.getEntities(oldClass);
		for (SerializedObject entity : entities) {
			migrateEntity(entity);
		}

		migrateClass(entityPool, oldClass);
	}

	/**
	 * Creates the new intermediate class and restructures the inheritance.
	 */
	private void migrateClass(SerializedEntityPool entityPool, SerializedClass oldClass) {
		SerializedClass intermediateClass = entityPool.getOrCreateClass(NEW_INTERMEDIATE_CLASS_NAME,
				new SerializedFieldBase[]{
						new SerializedObjectField("methodName", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("region", SerializedObjectField.createJvmNotationFromPlainClassName(
								"org.solmerio.lib.commons.region.OffsetBasedRegion"))
				});
		// The intermediate class must take the old superclass handle before the old class is
		// repointed. With the two lines swapped, the intermediate class would receive its own
		// handle as its superclass.
		intermediateClass.setSuperClassHandle(oldClass.getSuperClassHandle());
		oldClass.setSuperClassHandle(intermediateClass.getHandle());
		oldClass.removeField("region");
		oldClass.removeField("methodName");
		// The rename runs last and looks the class up by its old name, which the earlier steps
		// leave unchanged.
		entityPool.renameClass(OLD_CLASS_NAME, NEW_CLASS_NAME);
	}

	/**
	 * Moves the values for the region and the methodName to the new intermediate field set.
	 */
	private void migrateEntity(SerializedObject entity) throws IOException {
		Pair<SerializedClassValues, Integer> region = entity.getFieldSetAndIndex("region");
		Pair<SerializedClassValues, Integer> methodName = entity.getFieldSetAndIndex("methodName");

		// Both values are read from the field set at index 1, at the positions the two name
		// lookups above report.
		SerializedClassValues oldFieldSet = entity.getFieldSet(1);
		// There are two slots, one for each field of the intermediate class: slot 0 holds
		// methodName and slot 1 holds region.
		SerializedClassValues intermediateFieldSet = new SerializedClassValues(2);
		intermediateFieldSet.setValue(0, oldFieldSet.getValue(methodName.getSecond()));
		intermediateFieldSet.setValue(1, oldFieldSet.getValue(region.getSecond()));

		// Both values are copied out above before either is removed from the old field set.
		oldFieldSet.removeValue(region.getSecond());
		oldFieldSet.removeValue(methodName.getSecond());

		entity.addFieldSet(intermediateFieldSet, 1);
	}

	@Override
	public String getStoreName() {
		return "slide-render-data";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V167;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
