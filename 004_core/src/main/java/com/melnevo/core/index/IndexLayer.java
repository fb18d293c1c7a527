package com.melnevo.core.index;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;

import java.io.File;
import java.util.Optional;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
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
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Entry point for all operations on the storage system. Provides access to global and project indices.
 */
public class IndexLayer {

	/**
	 * Name of the storage system that holds global indices and the global schema. Project storage
	 * systems are named by their internal project id instead, so this name must never equal one.
	 */
	public static final String GLOBAL_PARTITION = "__global__";

	/** The concrete store provider. */
	private final IStorageSystemProvider rawStorageSystemProvider;
	/**
	 * May be null when the three-argument constructor is used; getStorageDirectory wraps it in an
	 * Optional for that reason.
	 */
	private final File storageDirectory;
	private final StorageCacheProvider storageCacheProvider;
	private final IMessageBroker messageBroker;
	/**
	 * Created lazily on first use and then reused by every caller; access goes through the
	 * synchronized openGlobalStorageSystem.
	 */
	private GlobalStorageSystem globalStorageSystem;

	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider,
						 StorageCacheProvider storageCacheProvider, IMessageBroker messageBroker) {
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider,
						 StorageCacheProvider storageCacheProvider, IMessageBroker messageBroker,
						 File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/**
	 * Opens a non-historized project index.
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/**
	 * Opens a non-historized project index.
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass,
																	 ProjectInfo project)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(project.getInternalId())
				.openProjectIndex(indexClass, null);
	}

	/**
	 * Opens the meta index of a given project.
	 */
	public MetaIndex openMetaIndex(IProjectId projectId) throws StorageException {
		return openNonHistorizedProjectIndex(MetaIndex.class, projectId);
	}

	/**
	 * Opens the global meta index.
	 */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/**
	 * Synchronized so that concurrent first calls create a single GlobalStorageSystem instead of
	 * racing to assign the field.
	 */
	public synchronized GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		if (globalStorageSystem == null) {
			globalStorageSystem = new GlobalStorageSystem(
					openStorageSystem(GLOBAL_PARTITION),
					getStorageSystemCacheProvider(GLOBAL_PARTITION));
		}
		return globalStorageSystem;
	}

	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(IProjectId projectId)
			throws StorageException {
		// Public ids are resolved through the global ProjectIndex first, so an unknown id fails
		// here with a StorageException before any project storage is opened.
		return openNonCommitResolvingProjectStorageSystem(resolveToInternalProjectId(projectId));
	}

	/**
	 * Opens the project storage system for the given project.
	 */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(InternalProjectId projectId)
			throws StorageException {
		// Project storage systems are keyed by the internal id's string form, so a null id cannot
		// be opened.
		CCSMAssert.isNotNull(projectId);
		try {
			return new ProjectStorageSystem(openStorageSystem(projectId.toString()),
					getStorageSystemCacheProvider(projectId.toString()));
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + projectId + "'." +
							"Probably, the name of the project was misspelled or the project does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectId + "'", e);
		}
	}

	/**
	 * Loads the index schema through the per-system schema cache. If the schema names a parent
	 * storage system, the result is a ParentedStorageSystem over both; otherwise the raw system is
	 * returned unchanged.
	 */
	private IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		IStorageSystem storageSystem = rawStorageSystemProvider.openStorageSystem(storageSystemName);
		SynchronizedCacheAccess<IndexSchemaCache> schemaCache =
				getStorageSystemCacheProvider(storageSystemName).getCacheAccess(IndexSchemaCache.class);
		IndexSchema indexSchema = IndexSchema.load(storageSystem, schemaCache);
		Optional<String> parentStorageSystemName = indexSchema.getParentStorageSystemName();
		if (parentStorageSystemName.isEmpty()) {
			return storageSystem;
		}
		return new ParentedStorageSystem(
				storageSystem,
				rawStorageSystemProvider.openStorageSystem(parentStorageSystemName.get()),
				indexSchema);
	}

	/**
	 * Returns the provider's storage system directly, with no schema load and no parent wrapping.
	 * This lets a schema be saved before one exists.
	 */
	public IStorageSystem openRawProjectStorageSystem(InternalProjectId internalProjectId)
			throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(internalProjectId.toString());
	}

	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION);
	}

	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Converts an {@link IProjectId} to a {@link ProjectInfo} instance via the {@link ProjectIndex}. */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);

		ProjectIndex projects = openProjectIndex();
		return projects.resolveProject(projectId);
	}

	/** Converts an {@link IProjectId} to an {@link InternalProjectId} via the {@link ProjectIndex}. */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);

		ProjectIndex projects = openProjectIndex();
		return projects.resolveToInternalId(projectId);
	}

	public PublicProjectId resolveToPrimaryPublicProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		ProjectIndex projects = openProjectIndex();
		ProjectInfo projectInfo = projects.resolveProject(projectId);
		return projectInfo.getPrimaryPublicId();
	}

	/**
	 * Opens the global index of a given type.
	 */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> clazz) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(clazz);
	}

	/**
	 * The maintenance project has no persisted project storage system, so opening its index the
	 * normal way is avoided.
	 */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(InternalProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			// The maintenance project gets a throw-away in-memory index instead of a persisted one.
			return new BranchAnalysisStateIndex(new InMemoryStore());
		}
		return openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
	}

	/** @returns the {@link StorageCacheProvider}. */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** @returns the {@link IStorageSystemProvider}. */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/**
	 * Opens the {@link CommitResolvingStorageSystem} for a project, identified by an {@link IProjectId}. If the cache
	 * configuration allows a store cache, the underlying storage system is wrapped in a read cache.
	 *
	 * @param cacheConfiguration
	 *			  use {@link StorageCacheConfiguration#NO_CACHING} to disable caching.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId,
																 StorageCacheConfiguration cacheConfiguration) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		IStorageSystem storageSystem = openNonCommitResolvingProjectStorageSystem(projectId);
		// A maximum size of 0 or less means no read cache, which is what NO_CACHING is expected to
		// supply. The read cache wraps the project system before commit resolution is layered on
		// top.
		if (cacheConfiguration.maximumStoreCacheSize() > 0) {
			storageSystem = new ReadCachingStorageSystem(storageSystem, cacheConfiguration.maximumStoreCacheSize());
		}
		return new CommitResolvingStorageSystem(storageSystem,
				getStorageSystemCacheProvider(resolveToInternalProjectId(projectId).toString()),
				new CommitResolver(), cacheConfiguration);
	}

	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo project) throws StorageException {
		return openProjectStorageSystem(project.getInternalId(), StorageCacheConfiguration.NO_CACHING);
	}

	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		return openProjectStorageSystem(projectId, StorageCacheConfiguration.NO_CACHING);
	}

	/** Opens a project index for the given project. */
	public <T extends IProjectIndex> T openProjectIndex(ProjectInfo project, Class<T> indexClass,
														HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(project).openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the {@link IProjectIndexWithDynamicName} with the given name for a project. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
																	   String indexName, HistoryAccessOption historyAccessOption) throws StorageException {
		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		// resolveToInternalProjectId throws when a project is unknown, so this null check only
		// matters if that resolution returns null.
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}
		return openProjectStorageSystem(resolvedProjectId).openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Opens a project index. */
	public <T extends IProjectIndex> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
														HistoryAccessOption historyAccessOption) throws StorageException {
		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}
		return openProjectStorageSystem(resolvedProjectId).openProjectIndex(indexClass, historyAccessOption);
	}

	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/**
	 * Set {@link IndexSchema} to this global partition.
	 * Using this interface automatically updates the {@link IndexSchemaCache}.
	 * @throws StorageException on failure to save schema in the global index storage system.
	 */
	public void saveGlobalIndexSchema(IndexSchema indexSchema) throws StorageException {
		SynchronizedCacheAccess<IndexSchemaCache> schemaCache =
				getStorageSystemCacheProvider(GLOBAL_PARTITION).getCacheAccess(IndexSchemaCache.class);
		// The schema is written to the raw global system, with no parent wrapping, and the schema
		// cache is updated together with it.
		indexSchema.save(rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION), schemaCache);
	}

	/**
	 * Set {@link IndexSchema} for this project partition.
	 * Using this interface automatically updates the {@link IndexSchemaCache}.
	 * @throws StorageException on failure to save schema to the project's storage system.
	 */
	public void saveProjectIndexSchema(IProjectId projectId, IndexSchema indexSchema) throws StorageException {
		// Throws for an unknown project id, so no schema is ever written for an unresolved
		// project.
		InternalProjectId internalProjectId = resolveToInternalProjectId(projectId);
		SynchronizedCacheAccess<IndexSchemaCache> schemaCache =
				getStorageSystemCacheProvider(internalProjectId.toString())
						.getCacheAccess(IndexSchemaCache.class);
		indexSchema.save(openRawProjectStorageSystem(internalProjectId), schemaCache);
	}

	/**
	 * Create an new {@link IndexLayer} where all {@link IStorageSystem}s use the decorator.
	 * Persistent parents are not considered, all underlying storage systems use the decorator.
	 * {@link GlobalStorageSystem} is handled as well.
	 */
	public IndexLayer decorate(IStorageSystemProviderDecorator decorator) {
		// The storage directory is not carried over, so getStorageDirectory on the decorated layer
		// is always empty. The cache provider and message broker are shared with this layer.
		return new IndexLayer(decorator.decorate(rawStorageSystemProvider), storageCacheProvider, messageBroker);
	}

	public Optional<File> getStorageDirectory() {
		return Optional.ofNullable(storageDirectory);
	}
}
