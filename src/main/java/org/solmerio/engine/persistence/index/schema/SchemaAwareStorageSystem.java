package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviator;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Storage system that opens indexes by their class according to its {@link IndexSchema}: the store of an index is the
 * store named in the schema entry, set up with the options of the entry. Index classes are constructed with the store
 * as first constructor argument; further {@link SynchronizedCacheAccess} arguments get the cache of this storage
 * system, other further arguments are <code>null</code>.
 */
public class SchemaAwareStorageSystem extends DelegatingStorageSystemBase {

	/** The schema of the storage system. */
	protected final IndexSchema schema;

	/** The caches of the storage system. */
	protected final StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider;

	/** Constructor reading the schema from the storage system. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		this(storageSystem,
				IndexSchema.load(storageSystem, storageSystemCacheProvider.getCacheAccess(IndexSchemaCache.class)),
				storageSystemCacheProvider);
	}

	/** Constructor. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) {
		super(storageSystem);
		this.schema = schema;
		this.storageSystemCacheProvider = storageSystemCacheProvider;
	}

	/** Returns the schema of the storage system. */
	public IndexSchema getSchema() {
		return schema;
	}

	/** Returns whether the schema has an entry for the store. */
	public boolean hasIndex(String storeName) {
		return schema.getEntry(storeName) != null;
	}

	/** Returns whether the schema has an entry for the store of the index class. */
	public boolean hasIndex(Class<? extends IStorageIndex> indexClass) {
		return hasIndex(IStorageIndex.getIndexAnnotation(indexClass).name());
	}

	/** Opens the global index of the given class. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openIndex(indexClass);
	}

	/**
	 * Opens the project index of the given class. A <code>null</code> history access option opens the store
	 * without branch resolution.
	 */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(indexClass, IStorageIndex.getIndexAnnotation(indexClass).name(), historyAccessOption);
	}

	/**
	 * Opens the project index of the given class on its store wrapped by the decorator. A <code>null</code> history
	 * access option opens the store without branch resolution.
	 */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		return openIndex(indexClass, IStorageIndex.getIndexAnnotation(indexClass).name(), historyAccessOption,
				decorator);
	}

	/** Opens the instance of the project index class stored under the given name. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		T index = openIndex(indexClass, indexName, historyAccessOption);
		index.setName(indexName);
		return index;
	}

	/**
	 * Opens every instance of the project index class with a dynamic name that the schema holds, keyed by the prefix of
	 * its name (see {@link IProjectIndexWithDynamicName#getPrefixFromIndexName(String, String)}), e.g. the connector
	 * id. Instances are opened through {@link #openProjectIndex(Class, String, HistoryAccessOption)}.
	 */
	public <T extends IProjectIndexWithDynamicName> Map<String, T> openProjectIndexes(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		String baseName = IStorageIndex.getIndexAnnotation(indexClass).name();
		Map<String, T> indexes = new TreeMap<>();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry<?> entry = schema.getEntry(storeName);
			if (entry != null && entry.getIndexClass().equals(indexClass.getName())) {
				indexes.put(IProjectIndexWithDynamicName.getPrefixFromIndexName(storeName, baseName),
						openProjectIndex(indexClass, storeName, historyAccessOption));
			}
		}
		return indexes;
	}

	/** Opens the index of the given class on the store named in its {@link org.solmerio.engine.persistence.index.Index} annotation. */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass) throws StorageException {
		return openIndex(indexClass, IStorageIndex.getIndexAnnotation(indexClass).name(), null);
	}

	/** Opens the index of the given class on the named store, without history access. */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName) throws StorageException {
		return openIndex(indexClass, storeName, null, null, null);
	}

	/**
	 * Opens the index of the given class on the named store. A branched or historized store is accessed with the
	 * history access option; the decorator, if any, wraps the store before the index is created on it.
	 */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		return openIndex(indexClass, storeName, historyAccessOption, null, decorator);
	}

	/**
	 * Like {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}, but the store of a
	 * {@link EStorageOption#VIRTUAL} index is opened by the virtual store opener instead of this storage system.
	 */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			@Nullable HistoryAccessOption historyAccessOption,
			@Nullable FunctionWithException<String, IStore, StorageException> virtualStoreOpener,
			@Nullable IStoreDecorator decorator) throws StorageException {
		return createIndex(indexClass,
				IndexSchema.openStore(getEntryChecked(storeName, indexClass), storeName, this, true,
						historyAccessOption, virtualStoreOpener, decorator));
	}

	/** Opens the index of the given class on the named store with the history access option. */
	private <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(indexClass, storeName, historyAccessOption, null, null);
	}

	/**
	 * Opens the named store of the index class with the options of its schema entry (see
	 * {@link IndexSchema#openStoreChecked(Class, String, IStorageSystem, boolean, HistoryAccessOption,
	 * FunctionWithException, IStoreDecorator)}), abbreviating with the abbreviator of the given storage system if
	 * requested.
	 */
	public <T extends IStorageIndex> IStore openStoreChecked(String storeName, Class<T> indexClass,
			IStorageSystem storageSystem, boolean abbreviate, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		return schema.openStoreChecked(indexClass, storeName, storageSystem, abbreviate, historyAccessOption, null,
				null);
	}

	/** Opens the branching layer of the store of the index class named in its {@link org.solmerio.engine.persistence.index.Index} annotation. */
	public IBranchingLayer openBranchingLayer(Class<? extends IStorageIndex> indexClass) throws StorageException {
		return openBranchingLayer(IStorageIndex.getIndexAnnotation(indexClass).name(), indexClass);
	}

	/**
	 * Opens the branching layer of the named store: the raw store with the options of its schema entry that lie
	 * below the branching layer (encryption, compression, abbreviation support).
	 */
	public IBranchingLayer openBranchingLayer(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		SchemaEntry<?> entry = getEntryChecked(storeName, indexClass);
		return IBranchingLayer.create(IndexSchema.applyStoreOptions(entry, openStore(storeName), true, null, this, null),
				entry);
	}

	/** Returns the abbreviator of the strings of the stores of this storage system. */
	public IStorageAbbreviator getAbbreviator() throws StorageException {
		return new StorageAbbreviator(this);
	}

	/** Returns the schema entry of the store, failing if there is none. */
	private SchemaEntry<?> getEntryChecked(String storeName, Class<?> indexClass) throws StorageException {
		SchemaEntry<?> entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new StorageException("No store " + storeName + " for index " + indexClass.getName() + " in the schema");
		}
		return entry;
	}

	/** Constructs the index on the store with the first constructor taking the store as first argument. */
	private <T extends IStorageIndex> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		for (Constructor<?> constructor : indexClass.getConstructors()) {
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			if (parameterTypes.length == 0 || !parameterTypes[0].isAssignableFrom(IStore.class)) {
				continue;
			}
			Type[] genericParameterTypes = constructor.getGenericParameterTypes();
			Object[] arguments = new Object[parameterTypes.length];
			arguments[0] = store;
			for (int i = 1; i < arguments.length; i++) {
				if (parameterTypes[i] == SynchronizedCacheAccess.class
						&& genericParameterTypes[i] instanceof ParameterizedType parameterizedType
						&& parameterizedType.getActualTypeArguments()[0] instanceof Class<?> cacheClass) {
					arguments[i] = getCacheAccess(cacheClass);
				}
			}
			try {
				return indexClass.cast(constructor.newInstance(arguments));
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new StorageException("Could not create index " + indexClass.getName(), e);
			}
		}
		throw new StorageException("Index " + indexClass.getName() + " has no public constructor taking a store");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private SynchronizedCacheAccess<?> getCacheAccess(Class<?> cacheClass) {
		return storageSystemCacheProvider.getCacheAccess((Class) cacheClass);
	}
}
