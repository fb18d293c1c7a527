package com.melnevo.core.index;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.ParentedStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotReadCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Entry point for interacting with the {@link GlobalStorageSystem} and
 * {@link ProjectStorageSystem}s which are each layered on top of an
 * {@link IStorageSystem} and offer convenience methods to open storages based
 * on an identifier.
 */
public class IndexLayer {

	/**
	 * Name for the global partition of the index layer.
	 */
	public static final String GLOBAL_PARTITION = "__global__";

	/**
	 * The non-wrapped storage system provider that is used to retrieve raw data.
	 */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/**
	 * The storage directory of the underlying index layer, if available.
	 */
	private final File storageDirectory;

	/** Cache provider used to keep track of the cache providers used for the individual projects. */
	private final StorageCacheProvider storageCacheProvider;

	/**
	 * The global {@link IMessageBroker}, provided via {@link #getMessageBroker()}.
	 */
	private final IMessageBroker messageBroker;

	/**
	 * Internal cache, {@code null} if the cache is not initialized yet.
	 * {@link #openGlobalStorageSystem()} takes care of initializing the object.
	 */
	private GlobalStorageSystem globalStorageSystem;

	/** Constructor without a storage directory. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		// No storage directory, so getStorageDirectory returns an empty optional.
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker, File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/**
	 * Opens the project index based on an identifier that does not need to be resolved
	 * through the {@link ProjectIndex}. Intended to be used for resolving the mapping
	 * of identifier to project information, or any non-historized index.
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId)
			throws StorageException {
		// A null HistoryAccessOption is passed because a non-historized index has no history to
		// select.
		return openNonCommitResolvingProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/**
	 * Opens the project index based on an identifier that does not need to be resolved
	 * through the {@link ProjectIndex}. Intended to be used for resolving the mapping
	 * of identifier to project information, or any non-historized index.
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, ProjectInfo project)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(project.getInternalId()).openProjectIndex(indexClass, null);
	}

	/**
	 * Opens the {@link MetaIndex} for the given project.
	 */
	public MetaIndex openMetaIndex(IProjectId projectId) throws StorageException {
		return openNonHistorizedProjectIndex(MetaIndex.class, projectId);
	}

	/** Opens the global {@link MetaIndex}. */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/**
	 * Opens the {@link GlobalStorageSystem} for this {@link IndexLayer}, always
	 * returns the same instance.
	 */
	public synchronized GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		// Lazily created once under the instance lock; later calls, including those through
		// openGlobalIndex, share this instance.
		if (globalStorageSystem == null) {
			globalStorageSystem = new GlobalStorageSystem(openStorageSystem(GLOBAL_PARTITION),
					getStorageSystemCacheProvider(GLOBAL_PARTITION));
		}
		return globalStorageSystem;
	}

	/**
	 * Opens storage system for the given project WITHOUT applying any commit
	 * resolution / mapping policy. This should be used ONLY if special commit
	 * resolution logic is needed.
	 *
	 * NOTE: You need to close the storage system after usage
	 */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(IProjectId projectId)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(resolveToInternalProjectId(projectId));
	}

	/**
	 * Opens storage system for the given internal project ID WITHOUT applying any commit resolution / mapping policy.
	 * This should be used ONLY if special commit resolution logic is needed.
	 * <p>
	 * NOTE: You need to close the storage system after usage.
	 */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(InternalProjectId projectId)
			throws StorageException {
		// The public overload converts through resolveToInternalProjectId first, so this check
		// also rejects an identifier that resolved to null.
		CCSMAssert.isNotNull(projectId);
		try {
			return new ProjectStorageSystem(openStorageSystem(projectId.toString()),
					getStorageSystemCacheProvider(projectId.toString()));
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectId + "'."
					+ "Probably, the name of the project was misspelled or the project does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectId + "'", e);
		}
	}

	/**
	 * Opens the raw storage system from the underlying {@link IStorageSystemProvider}, combined with its parent
	 * storage system if the schema names one.
	 */
	private IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		// The schema is read from the raw system before any parent wrapping, because the schema
		// itself names the parent.
		IStorageSystem storageSystem = this.rawStorageSystemProvider.openStorageSystem(storageSystemName);

		SynchronizedCacheAccess<IndexSchemaCache> schemaCache = getStorageSystemCacheProvider(storageSystemName)
				.getCacheAccess(IndexSchemaCache.class);

		IndexSchema indexSchema = IndexSchema.load(storageSystem, schemaCache);
		Optional<String> parentStorageSystemName = indexSchema.getParentStorageSystemName();
		if (parentStorageSystemName.isEmpty()) {
			return storageSystem;
		}

		// The parent is opened directly from the raw provider, so a parent's own parent named in
		// its schema is not followed here.
		return new ParentedStorageSystem(storageSystem,
				this.rawStorageSystemProvider.openStorageSystem(parentStorageSystemName.get()), indexSchema);
	}

	/**
	 * Opens the given project storage system. No commit resolution,
	 * {@link HistoryAccessOption} handling or storage caches are used.
	 */
	public IStorageSystem openRawProjectStorageSystem(InternalProjectId internalProjectId) throws StorageException {
		return this.rawStorageSystemProvider.openStorageSystem(internalProjectId.toString());
	}

	/**
	 * Opens the global storage system without melnevo caches or commit resolution
	 *
	 * @see #openGlobalStorageSystem
	 */
	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return this.rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION);
	}

	/**
	 * Returns a cache provider for the given storage system.
	 * 
	 * @see StorageCacheProvider
	 */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		return this.storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/**
	 * Opens the {@link ProjectIndex} of the global index of the given
	 * {@link IndexLayer}.
	 */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/**
	 * Resolves the {@link ProjectInfo} for the given project ID.
	 */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);

		return openProjectIndex().resolveProject(projectId);
	}

	/**
	 * Utility method to lookup an internal project ID for a given public ID.
	 */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		return openProjectIndex().resolveToInternalId(projectId);
	}

	/**
	 * Utility method to lookup an internal project ID for a given {@link IProjectId} and return its primary public ID.
	 */
	public PublicProjectId resolveToPrimaryPublicProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		ProjectInfo projectInfo = openProjectIndex().resolveProject(projectId);
		return projectInfo.getPrimaryPublicId();
	}

	/**
	 * Gets the global index of the given type.
	 */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> clazz) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(clazz);
	}

	/**
	 * Opens the {@link BranchAnalysisStateIndex} for the given project. For maintenance projects, an in-memory index
	 * is returned.
	 */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(InternalProjectId projectId) throws StorageException {
		// Maintenance projects get a fresh in-memory store on every call, so state written to it
		// is neither persisted nor shared between calls.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return new BranchAnalysisStateIndex(new InMemoryStore());
		}
		return openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
	}

	/** @see #storageCacheProvider */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/**
	 * Returns the raw {@link IStorageSystemProvider} that is used to access the underlying indexes.
	 */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/**
	 * Opens a new {@link CommitResolvingStorageSystem} for the given project ID with
	 * the given cache configuration. If store caching is enabled, a
	 * {@link ReadCachingStorageSystem} is used as delegate of the commit resolving
	 * storage system.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		IStorageSystem storageSystem = openNonCommitResolvingProjectStorageSystem(projectId);
		// A size of zero or less, as in NO_CACHING, leaves the storage system unwrapped.
		if (cacheConfiguration.maximumStoreCacheSize() > 0) {
			storageSystem = new ReadCachingStorageSystem(storageSystem, cacheConfiguration.maximumStoreCacheSize());
		}

		// The project ID is resolved a second time here, so that caches are keyed by the internal
		// ID even when a public ID was passed in.
		return new CommitResolvingStorageSystem(storageSystem,
				getStorageSystemCacheProvider(resolveToInternalProjectId(projectId).toString()), new CommitResolver(),
				cacheConfiguration);
	}

	/**
	 * Opens a new {@link CommitResolvingStorageSystem} for the given project
	 * information without store caching.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo project) throws StorageException {
		return openProjectStorageSystem(project.getInternalId(), StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Opens a new {@link CommitResolvingStorageSystem} for the given project ID
	 * without store caching.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		return openProjectStorageSystem(projectId, StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Opens the given project index, ensures that the given
	 * {@link HistoryAccessOption} is used where relevant.
	 */
	public <T extends IProjectIndex> T openProjectIndex(ProjectInfo project, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {

		return openProjectStorageSystem(project).openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens the given project index that has a dynamic name, depending on the project.
	 * Ensures that the given {@link HistoryAccessOption} is used where relevant.
	 *
	 * @throws StorageException
	 *             if the given project identifier cannot be resolved.
	 */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
			String indexName, HistoryAccessOption historyAccessOption)
			throws StorageException {
		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		// Only reached if the project index returns null for an unknown ID rather than throwing;
		// it turns that into a StorageException naming the ID.
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}

		return openProjectStorageSystem(resolvedProjectId).openProjectIndex(indexClass, indexName,
				historyAccessOption);
	}

	/**
	 * Opens the given project index. Ensures that the given
	 * {@link HistoryAccessOption} is used where relevant.
	 * 
	 * @throws StorageException
	 *             if the given project identifier cannot be resolved.
	 */
	public <T extends IProjectIndex> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {

		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}

		return openProjectStorageSystem(resolvedProjectId).openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Provides access to the {@link IMessageBroker}
	 */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/**
	 * Persists the given index schema for the global partition by
	 * bypassing any commit resolution layer.
	 */
	public void saveGlobalIndexSchema(IndexSchema indexSchema) throws StorageException {
		SynchronizedCacheAccess<IndexSchemaCache> schemaCache = getStorageSystemCacheProvider(GLOBAL_PARTITION)
				.getCacheAccess(IndexSchemaCache.class);
		// Written straight to the raw provider, so a parented storage system or a decorator's
		// wrapping of reads does not apply; the schema cache is passed along so cached schemas can
		// follow the saved one.
		indexSchema.save(this.rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION), schemaCache);
	}

	/**
	 * Persists the given index schema for the project by
	 * bypassing any commit resolution layer.
	 */
	public void saveProjectIndexSchema(IProjectId projectId, IndexSchema indexSchema) throws StorageException {
		InternalProjectId internalProjectId = resolveToInternalProjectId(projectId);
		SynchronizedCacheAccess<IndexSchemaCache> schemaCache = getStorageSystemCacheProvider(
				internalProjectId.toString()).getCacheAccess(IndexSchemaCache.class);
		// The schema is saved to the project's own raw storage system, never to a parent it may
		// name.
		indexSchema.save(openRawProjectStorageSystem(internalProjectId), schemaCache);
	}

	/**
	 * Decorates this {@link IndexLayer} with the given
	 * {@link IStorageSystemProviderDecorator}.
	 */
	public IndexLayer decorate(IStorageSystemProviderDecorator decorator) {
		// The decorated layer shares the cache provider and message broker but starts without a
		// global storage system, so it opens its own through the decorated provider.
		return new IndexLayer(decorator.decorate(this.rawStorageSystemProvider), storageCacheProvider, messageBroker,
				storageDirectory);
	}

	/**
	 * Returns the storage directory for this {@link IndexLayer}
	 * Returns an empty optional, if this {@link IndexLayer} has no storage
	 * directory.
	 */
	public Optional<File> getStorageDirectory() {
		// Null when the constructor without a storage directory was used.
		return Optional.ofNullable(storageDirectory);
	}

	/**
	 * Opens a snapshot read view of the underlying index layer for the given project, if the underlying storage
	 * system provider supports snapshots. Also opens an {@link IndexLayer} that resolves the project's content from
	 * the snapshot view. Without snapshot support, the handle wraps this {@link IndexLayer}. Always close the returned
	 * handle using try-with-resources.
	 */
	public SnapshotReadHandle openSnapshotReadHandle(InternalProjectId projectId) throws StorageException {
		// Without snapshot support the handle holds no view and wraps this layer itself, so
		// closing it releases nothing and reads go to live data.
		Optional<ISnapshotReadCapability> capability = rawStorageSystemProvider
				.getCapability(ISnapshotReadCapability.class);
		if (capability.isEmpty()) {
			return new SnapshotReadHandle(null, this);
		}

		ISnapshotReadCapability.ISnapshotReadView view = capability.get().openSnapshotReadView(projectId.toString());
		// The view is closed here unless it was handed over to the returned handle.
		boolean handleCreated = false;
		try {
			IStorageSystemProvider routingProvider = new SnapshotRoutingStorageSystemProvider(view.getProvider(),
					rawStorageSystemProvider,
					resolveSnapshotRoutedNames(view, projectId));
			// The snapshot layer gets its own standalone cache provider, so schemas and other
			// cached data read from the snapshot never mix with the live layer's caches for the
			// same storage system names.
			IndexLayer snapshotLayer = new IndexLayer(routingProvider,
					StorageCacheRegistry.createStandaloneGlobalCacheProvider(),
					messageBroker, storageDirectory);
			handleCreated = true;
			return new SnapshotReadHandle(view, snapshotLayer);
		} finally {
			// Reached when building the routing provider or the snapshot layer throws, for example
			// while loading schemas from the view, so the view does not leak.
			if (!handleCreated) {
				view.close();
			}
		}
	}

	/**
	 * Determines which storage systems of the given project need to be routed through the snapshot view. Besides the
	 * project's own storage system, this also includes a parent storage system if a schema for that system could be
	 * found in the snapshot.
	 */
	private static Set<String> resolveSnapshotRoutedNames(ISnapshotReadCapability.ISnapshotReadView view,
			InternalProjectId projectId) throws StorageException {
		// Only names in this set are read from the snapshot; every other storage system, including
		// the global partition, still resolves against the live provider.
		Set<String> routedNames = new HashSet<>();
		routedNames.add(projectId.toString());

		Optional<String> parentName = loadSchemaFromSnapshot(view, projectId.toString())
				.flatMap(IndexSchema::getParentStorageSystemName);
		// The parent is routed only if the snapshot also holds its schema; otherwise the parent
		// keeps being read live while the project itself comes from the snapshot.
		if (parentName.isPresent() && loadSchemaFromSnapshot(view, parentName.get()).isPresent()) {
			routedNames.add(parentName.get());
		}
		return routedNames;
	}

	/** Loads the schema of the given storage system from the snapshot view, or empty if it cannot be found. */
	private static Optional<IndexSchema> loadSchemaFromSnapshot(ISnapshotReadCapability.ISnapshotReadView view,
			String storageSystemName) throws StorageException {
		// A missing schema is an expected outcome here and maps to empty; any other storage
		// failure still propagates to the caller.
		try {
			return Optional.of(IndexSchema.load(view.getProvider().openStorageSystem(storageSystemName),
					StorageCacheRegistry.createStandaloneCacheProvider().getCacheAccess(IndexSchemaCache.class)));
		} catch (SchemaNotFoundException e) {
			return Optional.empty();
		}
	}

	/**
	 * Handle for read access through an {@link IndexLayer}, that resolves all content of the project it is bound to
	 * from a read-only snapshot view of the underlying index layer. Only reads may use the resulting
	 * {@link IndexLayer}. It must be closed after usage.
	 */
	public static final class SnapshotReadHandle implements AutoCloseable {

		private final ISnapshotReadCapability.@Nullable ISnapshotReadView view;
		private final IndexLayer indexLayer;

		private SnapshotReadHandle(ISnapshotReadCapability.@Nullable ISnapshotReadView view, IndexLayer indexLayer) {
			this.view = view;
			this.indexLayer = indexLayer;
		}

		/** @see IndexLayer */
		public IndexLayer getIndexLayer() {
			return indexLayer;
		}

		/** Determines whether the {@link IndexLayer} reads from a real snapshot, or from the live index layer. */
		public boolean isSnapshot() {
			return view != null;
		}

		@Override
		public void close() {
			// Null only for a handle created without snapshot support, in which case this layer is
			// not released.
			if (view != null) {
				view.close();
			}
		}
	}

	/**
	 * {@link IStorageSystemProvider} that routes the given storage systems to a provider from a snapshot view,
	 * while all other storage systems are routed to the given live provider. This allows the unmodified
	 * {@link IndexLayer} implementation to transparently resolve project content from a point in time snapshot. Note,
	 * that removing storage systems is forbidden.
	 */
	private static final class SnapshotRoutingStorageSystemProvider implements IStorageSystemProvider {

		private final IStorageSystemProvider snapshotProvider;
		private final IStorageSystemProvider liveProvider;
		private final Set<String> snapshotStorageSystemNames;

		private SnapshotRoutingStorageSystemProvider(IStorageSystemProvider snapshotProvider,
				IStorageSystemProvider liveProvider, Set<String> snapshotStorageSystemNames) {
			this.snapshotProvider = snapshotProvider;
			this.liveProvider = liveProvider;
			this.snapshotStorageSystemNames = snapshotStorageSystemNames;
		}

		@Override
		public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
			if (snapshotStorageSystemNames.contains(storageSystemName)) {
				return snapshotProvider.openStorageSystem(storageSystemName);
			}
			return liveProvider.openStorageSystem(storageSystemName);
		}

		@Override
		public void removeStorageSystem(String partitionName) throws StorageException {
			// Removal would act on snapshot or live data behind the snapshot view, so every call
			// fails.
			throw new StorageException("Cannot remove a storage system through a snapshot read layer!");
		}

		/** Nothing to release here; the snapshot view is closed by its {@link SnapshotReadHandle}. */
		public void close() {}

		/**
		 * Reporting no snapshot capability means an IndexLayer built on this provider cannot open
		 * a nested snapshot handle; it falls back to itself.
		 */
		@Override
		public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
			// No capabilities are offered through the snapshot read layer.
			return Optional.empty();
		}
	}
}
