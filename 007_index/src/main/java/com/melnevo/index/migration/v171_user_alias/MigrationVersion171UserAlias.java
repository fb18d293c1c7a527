/*
 * Rewrites the aliases field of each serialized User object found in a stored value from a list
 * into a LinkedHashSet, working on the parsed entity pool of that value. The abstract base does
 * the pool rewrite and reports store name, store type and version 171. The nested final classes
 * only choose the store name, and the users migrator also marks keys without the user prefix as
 * hidden.
 */
package com.melnevo.index.migration.v171_user_alias;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion174UnmodifiableCollectionsBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Version 171 remaps user aliases from a List<String> to a LinkedHashSet<String>
 */
@ThreadSafe
public abstract class MigrationVersion171UserAlias extends SerializedValueMigratorBase {

	/** The version this migrator applies to. */
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V171;
	/**
	 * Name of the User field that holds the handle of the aliases collection inside the entity
	 * pool.
	 */
	private static final String ALIASES_FIELD_NAME = "aliases";

	/**
	 * Store name and type are fixed per subclass and returned unchanged by the getters below.
	 */
	private final String storeName;
	private final EStorageMigratorType storeType;

	/** Constructor. */
	protected MigrationVersion171UserAlias(String storeName, EStorageMigratorType storeType, boolean compressed) {
		// The compressed flag is handed to the base class unchanged.
		super(compressed);
		this.storeName = storeName;
		this.storeType = storeType;
	}

	@Override
	protected final void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// A value whose pool has no User class is left as it was, since there is nothing to
		// rewrite.
		SerializedClass userClass = entityPool.findClass("com.melnevo.core.user.User");
		if (userClass == null) {
			return;
		}

		// The user entities are looked up before the pool-wide step below runs.
		List<SerializedObject> userEntities = entityPool.getEntities(userClass);

		// This pool-wide step runs once, before any alias list is turned back into Java objects in
		// the loop.
		MigrateVersion174UnmodifiableCollectionsBase.doMigrate(entityPool);

		for (SerializedObject userEntity : userEntities) {
			// The field stores a handle into the pool, not the list itself, so it is cast to int
			// and resolved next.
			int aliasesHandle = (int) userEntity.getFieldValue(ALIASES_FIELD_NAME);
			// Resolves the handle to the serialized list object living in the same pool.
			SerializedObject serializedAliasesList =
					(SerializedObject) entityPool.getEntity(aliasesHandle, SerializedObject.class);

			// deserialize
			@SuppressWarnings("unchecked")
			List<String> deserializeAliasesList = (List<String>) StorageUtils
					.deserialize(SerializedEntitySerializer.serializeToBytes(List.of(serializedAliasesList)));
			// Copying into a LinkedHashSet keeps first-seen order and drops repeats, e.g. ["ann",
			// "bo", "ann"] becomes {"ann", "bo"}.
			LinkedHashSet<String> deserializedAliasesSet = new LinkedHashSet<>(deserializeAliasesList);

			// set aliases with new value
			SerializedEntityPool temporaryPool = SerializedEntityParser.parse(StorageUtils.serialize(deserializedAliasesSet));
			// getOnlyElement throws unless the freshly serialized set yields exactly one root
			// entity.
			SerializedEntityBase serilizedAliasesSet = Iterables.getOnlyElement(temporaryPool.getRootEntities());
			// The set lives in a temporary pool, so it is copied into the user's pool to get a
			// handle that is valid there.
			serilizedAliasesSet = SerializationMigrationUtils.copy(temporaryPool, serilizedAliasesSet, entityPool);
			// The field now points at the copied set's handle.
			userEntity.setFieldValue(ALIASES_FIELD_NAME, serilizedAliasesSet.getHandle());
		}
	}

	@Override
	public String getStoreName() {
		return this.storeName;
	}

	@Override
	public EStorageMigratorType getType() {
		return this.storeType;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	/**
	 * Migrates the index of global users
	 */
	@ThreadSafe
	public static final class MigrateVersion171UserIndex extends MigrationVersion171UserAlias {

		/** Key prefix for user repository */
		private static final byte[] USER_KEY_PREFIX = StringUtils.stringToBytes("users$%$");

		/** Constructor */
		public MigrateVersion171UserIndex() {
			// Migrates the compressed global users store.
			super("users", EStorageMigratorType.GLOBAL, true);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			// A key is hidden if the base class hides it or if it lacks the prefix "users$%$".
			return super.isHiddenKey(key) || !isUserKey(key);
		}

		/** Returns <code>true</code> if the given key is a user key. */
		private static boolean isUserKey(byte[] key) {
			// Only the leading bytes of the key are compared against the prefix.
			return ByteArrayUtils.isPrefix(USER_KEY_PREFIX, key);
		}
	}

	/**
	 * The class in this stores wraps a {@link com.melnevo.core.user.User} object and must therefore be migrated.
	 */
	@ThreadSafe
	public static final class MigrateVersion171SlideRenderDataIndex extends MigrationVersion171UserAlias {

		/** Constructor */
		public MigrateVersion171SlideRenderDataIndex() {
			// No key filter is added here, so only the base class decides which keys are hidden.
			super("slide-render-data", EStorageMigratorType.GLOBAL, true);
		}
	}

	/**
	 * The class in this stores wraps a {@link com.melnevo.core.user.User} object and must therefore be migrated.
	 */
	@ThreadSafe
	public static final class MigrateVersion171ProjectNotificationRuleIndex extends MigrationVersion171UserAlias {

		/** Constructor */
		public MigrateVersion171ProjectNotificationRuleIndex() {
			// Same as the other wrappers, only the store name differs.
			super("project-notification-rules", EStorageMigratorType.GLOBAL, true);
		}
	}

	/**
	 * The class in this stores wraps a {@link com.melnevo.core.user.User} object and must therefore be migrated.
	 */
	@ThreadSafe
	public static final class MigrateVersion171MetricNotificationRuleIndex extends MigrationVersion171UserAlias {

		/** Constructor */
		public MigrateVersion171MetricNotificationRuleIndex() {
			// Same as the other wrappers, only the store name differs.
			super("metric-notification-rules", EStorageMigratorType.GLOBAL, true);
		}
	}
}
