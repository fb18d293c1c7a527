/*
 * Rebuilds a project options store by copying every input entry to the output, deleting the old
 * overview key and writing one new entry under the default portfolio entry key. The new value is
 * assembled by hand as a serialized object graph in a single entity pool. Class descriptors for
 * the quality goal enum, the entry class and UUID are registered first. Then one entry object gets
 * its fields set by handle, and the result is serialized and LZ4-compressed. A random UUID is
 * generated per run, so migrating the same input twice yields different entry ids.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * StorageMigrator for V203 portfolio overview entries.
 */
@ThreadSafe
public class MigrateVersion203AddDefaultPortfolioEntry implements IBatchStorageMigrator {

	private static final String OLD_KEY = "<p>:portfolio.overview";
	private static final String NEW_KEY = "<p>:portfolio.entry/Default";

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Copy all entries and replace the old overview entry by a serialized default portfolio entry.
		StorageUtils.copyStore(input, output);

		// The removal must follow the copy, otherwise the copy would write the old overview entry
		// back into the output.
		output.remove(StringUtils.stringToBytes(OLD_KEY));

		// All classes, strings, enum literals and the UUID object live in this one pool, and the
		// handles used as field values refer into it. That is why the UUID helper receives the
		// same pool instead of creating its own.
		SerializedEntityPool entityPool = new SerializedEntityPool();
		SerializedClass qualityGoalEnumClass =
				SerializedClass.createSimpleEnum(entityPool, "com.melnevo.index.portfolio.EQualityGoal");
		// Field names declared here must match the names passed to setFieldValue below.
		SerializedClass portfolioEntryClass = entityPool.getOrCreateClass(
				"com.melnevo.service.portfolio.PortfolioEntryOption",
				new SerializedObjectField("branch", SerializedObjectField.STRING_TYPE),
				new SerializedObjectField("path", SerializedObjectField.STRING_TYPE),
				new SerializedObjectField("thresholdConfiguration", SerializedObjectField.STRING_TYPE),
				new SerializedObjectField("coverageSources", SerializedObjectField.LIST_TYPE),
				new SerializedObjectField("entryId", SerializedObjectField.createJvmNotationFromPlainClassName(
						"java.util.UUID")),
				new SerializedObjectField("qualityGoal", SerializedObjectField
						.createJvmNotationFromPlainClassName(
								"com.melnevo.index.portfolio.EQualityGoal")));

		List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));
		SerializedObject entry = new SerializedObject(portfolioEntryClass.getHandle(), classValuesList, entityPool);

		try {
			entry.setFieldValue("branch", new SerializedStringObject("", entityPool).getHandle());
			entry.setFieldValue("path", new SerializedStringObject("/", entityPool).getHandle());
			entry.setFieldValue("thresholdConfiguration",
					new SerializedStringObject("Project Default", entityPool).getHandle());
			entry.setFieldValue("coverageSources", 0);
			entry.setFieldValue("entryId", createSerializedUuid(entityPool).getHandle());
			// The enum literal references the enum class registered above by its handle, so that
			// class must be created first.
			entry.setFieldValue("qualityGoal",
					new SerializedEnumLiteral(entityPool, qualityGoalEnumClass.getHandle(), "NOT_SET").getHandle());

			// The stored value is the compressed form of this byte array, so readers of the new
			// key must LZ4-decompress it before deserializing.
			byte[] serializedEntities = SerializedEntitySerializer.serializeToBytes(List.of(entry));
			byte[] key = StringUtils.stringToBytes(NEW_KEY);
			output.put(key, LZ4Utils.compress(serializedEntities));

		} catch (IOException e) {
			// Wrapping keeps StorageException as the only checked exception that migrate declares,
			// whether the IOException came from setting fields or from serialization.
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		return "project-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V203;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Builds a serialized java.util.UUID from a fresh random value, stored as its two 64-bit
	 * halves in long fields. getOrCreateClass lets the UUID class descriptor be registered in the
	 * shared pool.
	 */
	private static SerializedObject createSerializedUuid(SerializedEntityPool pool) throws IOException {
		UUID uuid = UUID.randomUUID();
		SerializedClass uuidClass = pool.getOrCreateClass(UUID.class.getName(), new SerializedLongField("mostSigBits"),
				new SerializedLongField("leastSigBits"));
		uuidClass.setSerialVersionUid(-4856846361193249489L);
		List<SerializedClassValues> values = Collections.singletonList(new SerializedClassValues(1));
		SerializedObject uuidObject = new SerializedObject(uuidClass.getHandle(), values, pool);
		uuidObject.setFieldValue("mostSigBits", uuid.getMostSignificantBits());
		uuidObject.setFieldValue("leastSigBits", uuid.getLeastSignificantBits());
		return uuidObject;
	}
}
