/*
 * Migrates SolmeRio unmodifiable collection wrappers stored in version 174 stores, turning each
 * wrapper class into its "Impl" form with one field that holds the wrapped collection. The static
 * doMigrate runs six passes, one per wrapper type, over one parsed entity pool. Each pass looks up
 * the wrapper class by name, rewrites the field sets of its instances, then rewrites the class
 * declaration. List wrappers whose wrapped list implements RandomAccess are then moved to a
 * field-less subclass. The nested migrators bind these steps to concrete stores, compression flags
 * and hidden-key rules, and the branched-store migrator calls doMigrate on each value it parses.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for {@link SerializedValueMigratorBase} that migrate serialized unmodifiable collection wrappers of the
 * SolmeRio Library to their "Impl" counterparts.
 *
 * <p>The old wrapper classes are reduced to a single field holding the wrapped collection, lose their super class and
 * are renamed by appending "Impl".
 */
@ThreadSafe
public abstract class MigrateVersion174UnmodifiableCollectionsBase extends SerializedValueMigratorBase {
	/**
	 * One version for every migrator below; the branched-store migrator passes it to its own base
	 * class instead of inheriting it.
	 */
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V174;

	private final String storeName;

	private final EStorageMigratorType type;

	/**
	 * Each concrete subclass fixes the main store name, whether stored values are compressed
	 * (forwarded to the base class) and whether the stores are global or per project.
	 */
	protected MigrateVersion174UnmodifiableCollectionsBase(String storeName, boolean compressed,
			EStorageMigratorType type) {
		super(compressed);
		this.storeName = storeName;
		this.type = type;
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return VERSION;
	}

	@Override
	public final String getStoreName() {
		return storeName;
	}

	@Override
	public final EStorageMigratorType getType() {
		return type;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Delegates to the static doMigrate so the branched-store migrator, which has a different
		// base class, runs exactly the same steps.
		doMigrate(entityPool);
	}

	/**
	 * Performs the migration on the given pool. Also used for branched stores, which are migrated branch-wise.
	 */
	public static void doMigrate(SerializedEntityPool entityPool) throws IOException {
		// A pass does nothing when its wrapper class is absent from the pool, so a value that
		// holds none of these types passes through unchanged.
		migrateUnmodifiableSortedMap(entityPool);
		migrateUnmodifiableSortedSet(entityPool);
		migrateUnmodifiableMap(entityPool);
		migrateUnmodifiableList(entityPool);
		migrateUnmodifiableSet(entityPool);
		migrateUnmodifiableCollection(entityPool);
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableCollection}
	 */
	private static void migrateUnmodifiableCollection(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableCollection", "c", "collection",
				"java.util.Collection");
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableList}
	 */
	private static void migrateUnmodifiableList(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableList", "l", "list", List.class.getName());
		// Must run after the call above, because it looks the class up under the name that
		// fixClassDeclaration has just given it, UnmodifiableListImpl.
		migrateUnmodifiableRandomAccessList(entityPool);
	}

	/**
	 * Reclassifies migrated list wrappers whose wrapped list class implements RandomAccess as
	 * UnmodifiableRandomAccessListImpl; e.g. a java.util.ArrayList-backed wrapper switches, while
	 * a java.util.LinkedList-backed one stays as it is.
	 */
	private static void migrateUnmodifiableRandomAccessList(SerializedEntityPool entityPool) throws IOException {
		SerializedClass unmodifiableListClass = entityPool
				.findClass("org.solmerio.lib.commons.collections.UnmodifiableListImpl");

		if (unmodifiableListClass == null) {
			return;
		}

		List<SerializedObject> unmodifiableListEntities = entityPool.getEntities(unmodifiableListClass);
		for (SerializedObject unmodifiableListEntity : unmodifiableListEntities) {
			// The single field "list" holds the handle of the wrapped list entity, as written by
			// replaceWithSingleField.
			SerializedObject underlyingList = entityPool.getEntity(
					(Integer) unmodifiableListEntity.getFieldValue("list"),
					SerializedObject.class);

			Class<?> underlyingListClass;
			try {
				// The serialized class name is resolved in the running JVM; a class that cannot be
				// loaded leaves that wrapper unchanged instead of failing the migration.
				underlyingListClass = Class.forName(underlyingList.getSerializedClass().getName());
			} catch (ClassNotFoundException e) {
				continue;
			}

			if (!RandomAccess.class.isAssignableFrom(underlyingListClass)) {
				continue;
			}

			// The new class declares no fields of its own and gets the list field from
			// UnmodifiableListImpl through the super class handle set next.
			SerializedClass randomAccessClass = entityPool.getOrCreateClass(
					"org.solmerio.lib.commons.collections.UnmodifiableRandomAccessListImpl", new SerializedFieldBase[0]);
			randomAccessClass.setSuperClassHandle(unmodifiableListClass.getHandle());
			// Adds an empty field set at index 1, behind the list field set at index 0, for the
			// field-less subclass level.
			unmodifiableListEntity.addFieldSet(new SerializedClassValues(0), 1);
			// The class handle is switched only after the extra field set exists, so the entity
			// never names the subclass without a set for it.
			unmodifiableListEntity.setClassHandle(randomAccessClass.getHandle());
		}
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableMap}
	 */
	private static void migrateUnmodifiableMap(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableMap", "map", "map", "java.util.Map");
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableSet}
	 */
	private static void migrateUnmodifiableSet(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableSet", "c", "set", Set.class.getName());
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableSortedMap}
	 */
	private static void migrateUnmodifiableSortedMap(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableSortedMap", "m", "sortedMap", "java.util.SortedMap");
	}

	/**
	 * see {@link org.solmerio.lib.commons.collections.UnmodifiableSortedSet}
	 */
	private static void migrateUnmodifiableSortedSet(SerializedEntityPool entityPool) throws IOException {
		migrateUnmodifiable(entityPool, "UnmodifiableSortedSet", "s", "sortedSet", "java.util.SortedSet");
	}

	/**
	 * Replaces the field sets of all instances of the given wrapper class by a single field holding the wrapped
	 * collection and adjusts the class declaration accordingly.
	 */
	private static void migrateUnmodifiable(SerializedEntityPool entityPool, String className,
			String oldFieldName, String newFieldName,
			String newFieldType) throws IOException {
		// Only the exact old class name is looked up; e.g. className "UnmodifiableSet" matches
		// org.solmerio.lib.commons.collections.UnmodifiableSet.
		SerializedClass collectionClass = entityPool.findClass("org.solmerio.lib.commons.collections." + className);
		if (collectionClass == null) {
			return;
		}

		List<SerializedObject> collections = entityPool.getEntities(collectionClass);

		// Instances are rewritten while the class still declares its old fields, because
		// replaceWithSingleField reads the value by the old field name.
		for (SerializedObject collection : collections) {
			replaceWithSingleField(collection, oldFieldName);
		}

		// Runs once per class after all instances, so the declaration and every instance's single
		// field set agree on one field.
		fixClassDeclaration(collectionClass, newFieldName, newFieldType);
	}

	private static void replaceWithSingleField(SerializedObject collection, String oldFieldName) throws IOException {
		// read value of the embedded collection
		Object collectionValue = collection.getFieldValue(oldFieldName);

		// The value was read before this call because removing the field sets discards it.
		removeAllFieldSets(collection);

		// The new field set has exactly one slot, index 0, matching the single field that
		// fixClassDeclaration declares; e.g. an UnmodifiableSet's "c" value becomes the value of
		// field "set".
		SerializedClassValues fieldSet = new SerializedClassValues(1);
		fieldSet.setValue(0, collectionValue);
		collection.addFieldSet(fieldSet, 0);
	}

	private static void removeAllFieldSets(SerializedObject object) {
		int fieldSetCount = object.getFieldSetCount();
		// Removes from the last index down so the indices still to be removed stay valid; with
		// three field sets it removes 2, then 1, then 0.
		for (int i = fieldSetCount - 1; i >= 0; i--) {
			object.removeFieldSet(i);
		}
	}

	private static void fixClassDeclaration(SerializedClass collectionClass, String newFieldName, String newFieldType) {
		// Iterates over a copy so that removing fields does not change the list being walked.
		new ArrayList<>(collectionClass.getFields()).forEach(field -> collectionClass.removeField(field.getName()));
		collectionClass.addField(
				new SerializedObjectField(newFieldName, SerializedObjectField.createJvmNotationFromPlainClassName(
						newFieldType)));
		// Handle 0 drops the super class link, so the renamed class no longer inherits fields from
		// its former parent.
		collectionClass.setSuperClassHandle(0);
		// E.g. org.solmerio.lib.commons.collections.UnmodifiableMap becomes
		// org.solmerio.lib.commons.collections.UnmodifiableMapImpl.
		collectionClass.setName(collectionClass.getName() + "Impl");
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsGlobalCompressedStores
			extends MigrateVersion174UnmodifiableCollectionsBase {

		/**
		 * The first name in iteration order is the main store; the rest are reported as additional
		 * stores migrated the same way.
		 */
		private static final SequencedSet<String> STORE_NAMES = new LinkedHashSet<>(Set.of(
				"slide-render-data",
				"project-notification-rules",
				"metric-notification-rules",
				"dashboard-templates",
				"analysis-profile-versions",
				"retrospectives"));

		public MigrateVersion174UnmodifiableCollectionsGlobalCompressedStores() {
			super(STORE_NAMES.getFirst(), true, EStorageMigratorType.GLOBAL);
		}

		@Override
		public Set<String> getAdditionalStoreNames() {
			// skip(1) drops the name already returned as the main store name; the result is an
			// unordered set.
			return STORE_NAMES.stream().skip(1).collect(Collectors.toSet());
		}
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsUserIndex
			extends MigrateVersion174UnmodifiableCollectionsBase {

		/**
		 * Keys starting with either prefix are hidden in addition to the keys the base class
		 * hides.
		 */
		private static final List<byte[]> HIDDEN_PREFIXES = List.of(
				StringUtils.stringToBytes("enabled-users$%$"),
				StringUtils.stringToBytes("last-change$%$")
		);

		public MigrateVersion174UnmodifiableCollectionsUserIndex() {
			super("users", true, EStorageMigratorType.GLOBAL);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			return super.isHiddenKey(key) || HIDDEN_PREFIXES.stream()
					.anyMatch(prefix -> ByteArrayUtils.isPrefix(prefix, key));
		}
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsGlobalUncompressedStores
			extends MigrateVersion174UnmodifiableCollectionsBase {

		public MigrateVersion174UnmodifiableCollectionsGlobalUncompressedStores() {
			super("quality-reports-index", false, EStorageMigratorType.GLOBAL);
		}
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsProjectCompressedUnbranchedStores
			extends MigrateVersion174UnmodifiableCollectionsBase {

		private final static SequencedSet<String> STORE_NAMES = new LinkedHashSet<>(Set.of(
				"voting-records",
				"tasks",
				"dot-net-program-versions",
				"pareto-list"));

		public MigrateVersion174UnmodifiableCollectionsProjectCompressedUnbranchedStores() {
			// Per-project stores; as in the global variant, the first name is the main store and
			// the others are additional.
			super(STORE_NAMES.getFirst(), true, EStorageMigratorType.PROJECT);
		}

		@Override
		public Set<String> getAdditionalStoreNames() {
			return STORE_NAMES.stream().skip(1).collect(Collectors.toSet());
		}
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsExternalAnalysisImportSessionIndex
			extends MigrateVersion174UnmodifiableCollectionsBase {

		private final static byte[] COMMIT_INDEX_PREFIX = StringUtils.stringToBytes("c$%$");
		private final static byte[] UNSCHEDULED_SESSION_INDEX_PREFIX = StringUtils.stringToBytes("u$%$");
		private final static byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes("v");
		private final static byte[] SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX = StringUtils.stringToBytes(
				"$%$s$%$");

		public MigrateVersion174UnmodifiableCollectionsExternalAnalysisImportSessionIndex() {
			super("external-analysis-session", true, EStorageMigratorType.PROJECT);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			// A key is hidden if the base class hides it or if it has any of the three key shapes
			// checked below.
			return super.isHiddenKey(key)
					|| isFromCommitIndex(key)
					|| isFromUnscheduledSessionsIndex(key)
					|| isSizeEntryInScatteredCollectionValueIndex(key);
		}

		private static boolean isFromCommitIndex(byte[] key) {
			return ByteArrayUtils.isPrefix(COMMIT_INDEX_PREFIX, key);
		}

		private static boolean isFromUnscheduledSessionsIndex(byte[] key) {
			return ByteArrayUtils.isPrefix(UNSCHEDULED_SESSION_INDEX_PREFIX, key);
		}

		private static boolean isSizeEntryInScatteredCollectionValueIndex(byte[] key) {
			// Needs both the leading "v" and the size infix anywhere in the key; a key that starts
			// with "v" but lacks the infix stays visible.
			return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key) && ByteArrayUtils.contains(
					SCATTERED_COLLECTION_INDEX_SIZE_STORE_INFIX, key);
		}
	}

	@ThreadSafe
	public static final class MigrateVersion174UnmodifiableCollectionsBranchedStores
			extends BranchBasedStoreBatchMigratorBase {

		/**
		 * These stores are migrated value by value through a different base class, yet each value
		 * still goes through doMigrate.
		 */
		private static final SequencedSet<String> STORE_NAMES = new LinkedHashSet<>(Set.of(
				"external-analysis-results",
				"element-review-uploads",
				"finding-blacklist-staging",
				"external-architecture-uploads"));

		public MigrateVersion174UnmodifiableCollectionsBranchedStores() {
			super(VERSION, true);
		}

		@Override
		protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
			try {
				// Each value is parsed into its own pool, migrated with the same steps as
				// unbranched stores, and serialized back from the pool's root entities.
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				doMigrate(entityPool);
				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				// An IOException from parsing, migration or serialization is wrapped, so callers
				// only see StorageException.
				throw new StorageException(e);
			}
		}

		@Override
		public String getStoreName() {
			// Main and additional store names follow the same first-and-rest split as the other
			// migrators.
			return STORE_NAMES.getFirst();
		}

		@Override
		public Set<String> getAdditionalStoreNames() {
			return STORE_NAMES.stream().skip(1).collect(Collectors.toSet());
		}
	}
}
