/*
 * Cleans stored task tag lists by dropping entries whose string entity is missing or blank. For
 * each serialized Task instance in the pool, migrate follows the tags handle to the list object
 * and reads the ArrayList level of its field sets. It collects the integer handles of bad
 * elements, removes them from the post-field data and rewrites the stored count. The store name,
 * version and type tie the migrator to the project-level tasks store at version 132.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes missing or blank tags from the tag lists of tasks.
 */
@ThreadSafe
public class MigrateVersion132CleanEmptyTaskTags extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion132CleanEmptyTaskTags() {
		// Passes true to the base constructor, which the renaming migrators in this package hand
		// over as the store's compressed flag.
		super(true);
	}

	@Override
	public void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Pools that never serialized a Task have no instances to clean, so the pool is left
		// untouched.
		SerializedClass taskClass = entityPool.findClass("org.solmerio.engine.service.shared.data.Task");
		if (taskClass == null) {
			return;
		}
		for (SerializedObject currentTask : SerializedEntityUtils.findInstancesOf(taskClass, entityPool)) {
			Object tagsField = currentTask.getFieldValue("tags");
			if (tagsField == null) {
				continue;
			}
			// The tags field holds an integer handle into the pool, not the list itself; a handle
			// that resolves to nothing skips the task.
			SerializedObject tagListObject = entityPool.getEntity((int) tagsField, SerializedObject.class);
			if (tagListObject == null) {
				continue;
			}
			SerializedClass listClass = SerializationMigrationUtils.findClassInHierarchy(tagListObject,
					ArrayList.class);
			// The field set is chosen by the position of the ArrayList class within the object's
			// plain class hierarchy, so lists stored as ArrayList subclasses are read at the right
			// level.
			SerializedClassValues fieldSets = tagListObject
					.getFieldSet(tagListObject.getPlainClassHierarchy().indexOf(listClass));
			// Value 0 of that field set is read as the element count; an empty list needs no
			// cleaning.
			int numberOfTags = (int) fieldSets.getValue(0);
			if (numberOfTags == 0) {
				continue;
			}
			List<Object> postFieldData = fieldSets.getPostFieldData();

			// Handles are gathered first and removed afterwards, because removing from
			// postFieldData while iterating it would throw a ConcurrentModificationException.
			Set<Object> tagToDelete = new HashSet<>();
			for (Object data : postFieldData) {
				// Only Integer entries are treated as element handles; other post-field values are
				// kept as they are.
				if (!(data instanceof Integer)) {
					continue;
				}
				SerializedStringObject containedElement = entityPool.getEntity((int) data,
						SerializedStringObject.class);
				if (containedElement == null || StringUtils.isBlank(containedElement.getValue())) {
					tagToDelete.add(data);
				}
			}

			// removeAll drops every occurrence of a collected handle, so a blank tag referenced
			// twice disappears twice.
			postFieldData.removeAll(tagToDelete);
			fieldSets.setValue(0, postFieldData.size() - 1);
		}
	}

	@Override
	public String getStoreName() {
		return "tasks";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V132;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
