/*
 * Adds a cross-annotation entry to the project-options store for storage version v195. migrate
 * first copies every input entry to the output unchanged. It then builds, in a fresh entity pool,
 * one CrossAnnotationProjectsOption object whose crossAnnotationPattern is the string ".*". That
 * object is serialized as the sole root, LZ4-compressed and written under the key
 * "<p>:cross-annotation-projects". Serialization failures are rethrown as StorageException.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion195AddCrossAnnotationToProjectOptions implements IBatchStorageMigrator {

	private static final String NEW_KEY = "cross-annotation-projects";

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// The copy runs first, so the new entry is written onto the full copy afterwards.
		StorageUtils.copyStore(input, output);

		// A new, empty pool holds only the class definition and the one object created below.
		SerializedEntityPool entityPool = new SerializedEntityPool();
		SerializedClass crossAnnotationProjectOptionsClass = entityPool.getOrCreateClass(
				"com.melnevo.core.options.CrossAnnotationProjectsOption",
				new SerializedFieldBase[] {
						new SerializedObjectField("crossAnnotationPattern", SerializedObjectField.STRING_TYPE) });

		// One field-values container with one slot, matching the single declared field.
		List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));

		SerializedObject schemaEntry = new SerializedObject(crossAnnotationProjectOptionsClass.getHandle(),
				classValuesList, entityPool);
		try {
			schemaEntry.setFieldValue("crossAnnotationPattern",
					new SerializedStringObject(".*", entityPool).getHandle());

			// The new object is the only root, so the stored value contains just this option and
			// its string.
			byte[] serializedEntities = SerializedEntitySerializer.serializeToBytes(List.of(schemaEntry));
			// With NEW_KEY substituted, the key bytes spell "<p>:cross-annotation-projects".
			byte[] key = StringUtils.stringToBytes("<p>:" + NEW_KEY);
			output.put(key, LZ4Utils.compress(serializedEntities));
		} catch (IOException e) {
			// IOException from building or serializing the value is wrapped, as the method may
			// throw only StorageException.
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		return "project-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V195;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
