package org.solmerio.engine.persistence.index.schema;

import java.io.Serial;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The schema of a storage system: the {@link SchemaEntry} of each store by store name, and optionally the name of a
 * parent storage system whose stores the storage system reads through. The schema is stored in the {@link MetaIndex}
 * of the storage system.
 */
public class IndexSchema implements MetaIndex.IMetaIndexEntry {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The entries by store name. */
	private final TreeMap<String, SchemaEntry<?>> entries;

	/** The name of the parent storage system or <code>null</code>. */
	private final @Nullable String parentStorageSystemName;

	/** Constructor. */
	protected IndexSchema(Map<String, ? extends SchemaEntry<?>> entries, @Nullable String parentStorageSystemName) {
		this.entries = new TreeMap<>(entries);
		this.parentStorageSystemName = parentStorageSystemName;
	}

	/** Returns a builder for a new, empty schema. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns a builder starting with the entries and parent of this schema. */
	public Builder toBuilder() {
		Builder builder = new Builder();
		builder.entries.putAll(entries);
		builder.parentStorageSystemName = parentStorageSystemName;
		return builder;
	}

	/**
	 * Loads the schema of the storage system through the cache.
	 *
	 * @throws SchemaNotFoundException
	 *             if no schema has been saved in the storage system.
	 */
	public static IndexSchema load(IStorageSystem storageSystem, SynchronizedCacheAccess<IndexSchemaCache> schemaCache)
			throws StorageException {
		return schemaCache.getOrUpdate(cache -> cache.getOrLoadSchema(storageSystem));
	}

	/** Reads the schema from the meta store of the storage system. */
	/* package */ static IndexSchema loadUncached(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).getValue(IndexSchema.class);
		if (schema == null) {
			throw new SchemaNotFoundException("No index schema stored in the storage system");
		}
		return schema;
	}

	/** Saves this schema in the meta store of the storage system and invalidates the cached schema. */
	public void save(IStorageSystem storageSystem, SynchronizedCacheAccess<IndexSchemaCache> schemaCache)
			throws StorageException {
		new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).setValue(this, IndexSchema.class);
		schemaCache.invalidate("Index schema saved");
	}

	/** Returns the name of the parent storage system, if any. */
	public Optional<String> getParentStorageSystemName() {
		return Optional.ofNullable(parentStorageSystemName);
	}

	/** Returns the entry of the store or <code>null</code> if the schema has none. */
	public @Nullable SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores of the schema. */
	public UnmodifiableSet<String> getEntryNames() {
		return CollectionUtils.asUnmodifiable(entries.keySet());
	}

	/** Returns whether the schema has an entry for the store that uses the option. */
	public boolean isStoreUsingOption(String storeName, EStorageOption option) {
		SchemaEntry<?> entry = getEntry(storeName);
		return entry != null && entry.usesOption(option);
	}

	/**
	 * Opens the store of the schema entry with the given name from the storage system and applies the entry's options
	 * (see {@link #applyStoreOptions(SchemaEntry, IStore, boolean, HistoryAccessOption, IStorageSystem, IStoreDecorator)}),
	 * with the storage system also providing the abbreviator. A {@link EStorageOption#VIRTUAL} store is opened by the
	 * virtual store opener, if one is given.
	 *
	 * @throws StorageException
	 *             if the schema has no entry of that name or the entry belongs to another index class.
	 */
	public IStore openStoreChecked(Class<? extends IStorageIndex> indexClass, String storeName,
			IStorageSystem storageSystem, boolean abbreviate, @Nullable HistoryAccessOption historyAccessOption,
			@Nullable FunctionWithException<String, IStore, StorageException> virtualStoreOpener,
			@Nullable IStoreDecorator decorator) throws StorageException {
		SchemaEntry<?> entry = getEntry(storeName);
		if (entry == null) {
			throw new StorageException("No store " + storeName + " for index " + indexClass.getName() + " in the schema");
		}
		if (!entry.getIndexClass().equals(indexClass.getName())) {
			throw new StorageException("Store " + storeName + " belongs to index " + entry.getIndexClass() + ", not to "
					+ indexClass.getName());
		}
		return openStore(entry, storeName, storageSystem, abbreviate, historyAccessOption, virtualStoreOpener,
				decorator);
	}

	/**
	 * Opens the branching layer of the named store of the index class from the storage system: the store with the
	 * options of its schema entry that lie below the branching layer, abbreviating with the abbreviator of that storage
	 * system.
	 *
	 * @throws StorageException
	 *             if the schema has no entry of that name or the entry belongs to another index class.
	 */
	public IBranchingLayer openBranchingLayer(Class<? extends IStorageIndex> indexClass, String storeName,
			IStorageSystem storageSystem) throws StorageException {
		IStore store = openStoreChecked(indexClass, storeName, storageSystem, true, null, null, null);
		return IBranchingLayer.create(store, entries.get(storeName));
	}

	/** Opens the store of the entry and applies the entry's options, without checking the index class. */
	/* package */ static IStore openStore(SchemaEntry<?> entry, String storeName, IStorageSystem storageSystem,
			boolean abbreviate, @Nullable HistoryAccessOption historyAccessOption,
			@Nullable FunctionWithException<String, IStore, StorageException> virtualStoreOpener,
			@Nullable IStoreDecorator decorator) throws StorageException {
		IStore store;
		if (virtualStoreOpener != null && entry.usesOption(EStorageOption.VIRTUAL)) {
			store = virtualStoreOpener.apply(storeName);
		} else {
			store = storageSystem.openStore(storeName);
		}
		return applyStoreOptions(entry, store, abbreviate, historyAccessOption, storageSystem, decorator);
	}

	/**
	 * Wraps the raw store of a schema entry according to the entry's options, from the inside out:
	 * <ol>
	 * <li>{@link EStorageOption#ENCRYPTED}: an {@link EncryptingStore}, unless the store already decrypts, e.g. as it
	 * comes from an auto-encrypting storage system provider;</li>
	 * <li>{@link EStorageOption#COMPRESSED}: a {@link CompressingStore};</li>
	 * <li>for a branched or historized entry and a history access option: the branching layer's view at that access
	 * (a <code>null</code> option leaves the raw layout, e.g. to build a branching layer on top);</li>
	 * <li>the decorator, if any;</li>
	 * <li>{@link EStorageOption#ABBREVIATE_STRINGS}, if abbreviation is requested and a storage system is given: a
	 * {@link StoreWithAbbreviationSupport} with the {@link StorageAbbreviator} of that storage system.</li>
	 * </ol>
	 */
	public static IStore applyStoreOptions(SchemaEntry<?> entry, IStore store, boolean abbreviate,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStorageSystem abbreviationStorageSystem,
			@Nullable IStoreDecorator decorator) throws StorageException {
		IStore result = store;
		if (entry.usesOption(EStorageOption.ENCRYPTED) && result.getCapability(EncryptingStore.class).isEmpty()) {
			result = new EncryptingStore(result);
		}
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			result = new CompressingStore(result);
		}
		if (historyAccessOption != null && entry.isHistorized()) {
			result = historyAccessOption.createStore(result, entry);
		}
		if (decorator != null) {
			result = decorator.decorate(result);
		}
		if (abbreviate && abbreviationStorageSystem != null && entry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
			result = new StoreWithAbbreviationSupport(result, new StorageAbbreviator(abbreviationStorageSystem));
		}
		return result;
	}

	/**
	 * Index class for schema entries of stores that have no index class, e.g. stores that only exist during a
	 * migration.
	 */
	@Index(name = "(dummy)")
	public static class DummyIndex implements IStorageIndex {
		// only used as class reference
	}

	/** Builder of {@link IndexSchema}s. */
	public static class Builder {

		/** The entries by store name. */
		private final TreeMap<String, SchemaEntry<?>> entries = new TreeMap<>();

		/** The name of the parent storage system or <code>null</code>. */
		private @Nullable String parentStorageSystemName;

		private Builder() {
			// use IndexSchema.builder()
		}

		/** Returns the entry of the store or <code>null</code> if there is none yet. */
		public @Nullable SchemaEntry getEntry(String storeName) {
			return entries.get(storeName);
		}

		/** Adds the entry for the store, replacing a previous one. */
		public Builder updateWithSchemaEntry(String storeName, SchemaEntry<?> entry) {
			entries.put(storeName, entry);
			return this;
		}

		/** Adds the entry of the project index class under the name of its {@link Index} annotation. */
		public <T extends IProjectIndex> Builder updateProjectEntry(Class<T> indexClass) {
			Index annotation = IStorageIndex.getIndexAnnotation(indexClass);
			return updateWithSchemaEntry(annotation.name(), new SchemaEntry<>(indexClass, annotation));
		}

		/**
		 * Sets the project whose storage system is the parent of the storage system of the schema, or none for
		 * <code>null</code>. Project storage systems are named by the internal project id.
		 */
		public Builder setParentProjectId(@Nullable InternalProjectId parentProjectId) {
			parentStorageSystemName = parentProjectId == null ? null : parentProjectId.toString();
			return this;
		}

		/** Builds the schema. */
		public IndexSchema build() {
			return new IndexSchema(entries, parentStorageSystemName);
		}
	}
}
