/*
 * Adds a lineBasedRegion object field to the serialized MethodTreeMapNodeBase class in the
 * slide-render-data store. It then points every object whose class hierarchy contains that class
 * at one newly created region object. migrate does nothing when the class is absent or already
 * declares the field, so a second run leaves the data as it is. Otherwise it declares the field,
 * builds the region through createDummyLineBasedRegion, and scans all serialized objects in the
 * pool. hasInClassHierarchy picks out the nodes, so instances of subclasses are included.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Updates the serialized data of the treemap by adding a new
 * {@link SerializedObjectField} {@link #LINE_BASED_REGION_FIELD_NAME} to all
 * {@code MethodTreeMapNodeBase} objects. The field is initialized with a shared
 * dummy region.
 */
@ThreadSafe
public class MigrateVersion209AddLineBasedRegionToMethodTreeMapNodes extends SerializedValueMigratorBase {

	private static final String METHOD_TREE_MAP_NODE_BASE_CLASS_NAME = "com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase";
	private static final String LINE_BASED_REGION_CLASS_NAME = "org.solmerio.lib.commons.region.LineBasedRegion";
	private static final String SIMPLE_REGION_CLASS_NAME = "org.solmerio.lib.commons.region.SimpleRegion";
	private static final String LINE_BASED_REGION_FIELD_NAME = "lineBasedRegion";

	public MigrateVersion209AddLineBasedRegionToMethodTreeMapNodes() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass methodTreeMapNodeBaseClass = entityPool.findClass(METHOD_TREE_MAP_NODE_BASE_CLASS_NAME);
		if (methodTreeMapNodeBaseClass == null) {
			// no treemap data stored yet.
			return;
		}

		// An existing field means this migration already ran; returning here keeps it from adding
		// a second field and a second region object.
		SerializedFieldBase lineBasedRegionField = methodTreeMapNodeBaseClass.getField(LINE_BASED_REGION_FIELD_NAME);
		if (lineBasedRegionField != null) {
			return;
		}

		// Only the class schema changes here, with the field type given in JVM notation of the
		// region class name; the loop below writes the value into each matching instance.
		methodTreeMapNodeBaseClass.addField(new SerializedObjectField(LINE_BASED_REGION_FIELD_NAME,
				SerializedObjectField.createJvmNotationFromPlainClassName(LINE_BASED_REGION_CLASS_NAME)));

		// One region object is created and its handle is shared: every matching node stores this
		// same handle, not a separate region of its own.
		int lineBasedRegionHandle = createDummyLineBasedRegion(entityPool);

		int methodTreeMapNodeBaseClassHandle = methodTreeMapNodeBaseClass.getHandle();
		// Walks every serialized object in the pool, not just nodes, so the work grows with the
		// whole store.
		for (SerializedObject methodTreeMapNodeObject : entityPool.getEntities(SerializedObject.class)) {
			if (hasInClassHierarchy(methodTreeMapNodeObject, methodTreeMapNodeBaseClassHandle)) {
				methodTreeMapNodeObject.setFieldValue(LINE_BASED_REGION_FIELD_NAME, lineBasedRegionHandle);
			}
		}

	}

	/**
	 * Returns true when any class in the object's plain class hierarchy has the given handle.
	 * Handles are compared rather than names, so a node whose class extends MethodTreeMapNodeBase
	 * matches too.
	 */
	private static boolean hasInClassHierarchy(SerializedObject methodTreeMapNodeObject, int methodTreeMapNodeBase)
			throws IOException {
		for (SerializedClass serializedClass : methodTreeMapNodeObject.getPlainClassHierarchy()) {
			if (serializedClass.getHandle() == methodTreeMapNodeBase) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a LineBasedRegion object and returns its handle. SimpleRegion is looked up or created
	 * with int fields end and start. LineBasedRegion, when absent, is created with no fields of
	 * its own and SimpleRegion as its superclass.
	 */
	private static int createDummyLineBasedRegion(SerializedEntityPool entityPool) {
		SerializedClass simpleRegionClass = entityPool.getOrCreateClass(SIMPLE_REGION_CLASS_NAME,
				new SerializedFieldBase[] { new SerializedIntField("end"), new SerializedIntField("start") });
		SerializedClass lineBasedRegionClass = entityPool.findClass(LINE_BASED_REGION_CLASS_NAME);
		if (lineBasedRegionClass == null) {
			lineBasedRegionClass = entityPool.getOrCreateClass(LINE_BASED_REGION_CLASS_NAME, new SerializedFieldBase[0]);
			lineBasedRegionClass.setSuperClassHandle(simpleRegionClass.getHandle());
		}

		// Values are given per class level, superclass first: the SimpleRegion level holds two
		// ints, both set to 1, and the LineBasedRegion level holds none.
		SerializedClassValues simpleRegionValues = new SerializedClassValues(2);
		simpleRegionValues.setValue(0, 1);
		simpleRegionValues.setValue(1, 1);

		SerializedClassValues lineBasedRegionValues = new SerializedClassValues(0);

		SerializedObject instance = new SerializedObject(lineBasedRegionClass.getHandle(),
				List.of(simpleRegionValues, lineBasedRegionValues), entityPool);
		return instance.getHandle();
	}

	@Override
	public String getStoreName() {
		// Names the store whose serialized values this migrator rewrites.
		return "slide-render-data";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V209;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
