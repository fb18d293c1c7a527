package com.melnevo.core.index;

import com.google.common.base.Preconditions;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global index for projects.
 */
@Index(name = ProjectIndex.INDEX_NAME)
@IndexWithCache(ProjectIndex.ProjectInfoCache.class)
public class ProjectIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();
	/** The name of this index. */
	public static final String INDEX_NAME = "projects";

	/**
	 * Caches derived lookups over the projects index. Every write through this class invalidates
	 * it.
	 */
	private final SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess;

	private final ValueIndex<ProjectInfo> delegate;

	public ProjectIndex(IStore store, SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess) {
		this.delegate = ValueIndex.forSerializable(store);
		this.projectInfoCacheAccess = projectInfoCacheAccess;
	}

	/** Looks up the project registered for the given public id in the cache, or null if there is none. */
	private ProjectInfo findProjectForPublicId(final PublicProjectId projectId) throws StorageException {
		return projectInfoCacheAccess.getOrUpdate(
				projectInfoCache -> projectInfoCache.findProjectForId(projectId, this));
	}

	/**
	 * Adds the given project to the project registry. This needs to (and will) be called after first-time creation of a
	 * project to be able to use it.
	 *
	 * @param newInfo
	 *            the new information for the requested project.
	 * @throws StorageException
	 *             on failure reading or writing the index.
	 */
	public void setProject(ProjectInfo newInfo) throws StorageException {
		Preconditions.checkNotNull(newInfo);
		Preconditions.checkNotNull(newInfo.getInternalId());

		List<ProjectInfo> allProjectInfos = getAllProjectInfos();
		for (ProjectInfo existingProject : allProjectInfos) {
			// Skips the project's own stored entry, so updating a project is not treated as a
			// clash with itself.
			if (existingProject.getInternalId().equals(newInfo.getInternalId())) {
				continue;
			}

			Set<PublicProjectId> sharedProjectIds = CollectionUtils.intersectionSet(existingProject.getPublicIds(),
					newInfo.getPublicIds());
			if (!sharedProjectIds.isEmpty()) {
				throw new StorageException(
						"Cannot save project " + newInfo.getPrimaryPublicId() + " (" + newInfo.getInternalId() +
								"), as it uses the same public ID(s) as project " + existingProject.getPrimaryPublicId() +
								" (" + existingProject.getInternalId() + "). Shared public IDs: [" +
								StringUtils.concat(sharedProjectIds, ", ") + "]");
			}
		}

		// The check above and this write are not atomic. Two concurrent saves with the same public
		// id could both pass the check.
		delegate.setValue(newInfo.getInternalId().toString(), newInfo);
		// The cache is invalidated after the write, so the next lookup rebuilds from the new store
		// contents.
		projectInfoCacheAccess.invalidate("Project updated: " + newInfo.getInternalId());
	}

	/** Removes a project. Use with caution. */
	public void removeProject(InternalProjectId projectId) throws StorageException {
		delegate.removeValue(projectId.toString());
		projectInfoCacheAccess.invalidate("Project removed: " + projectId);
	}

	/**
	 * Removes all projects from this index. To summarize, it removes all the projects from the system
	 *
	 * @throws StorageException
	 *             on failure to remove all entries.
	 */
	public void removeAllProjects() throws StorageException {
		delegate.removeAllEntries();
		projectInfoCacheAccess.invalidate("all projects removed");
	}

	/** Resolves the given project IDs, failing if one of them cannot be resolved. */
	public List<ProjectInfo> resolveProjects(List<PublicProjectId> projectIds) throws StorageException {
		return CollectionUtils.mapWithException(projectIds, projectId -> resolveProject(projectId));
	}

	/** Returns the project for the given internal ID if project is registered, or an empty optional otherwise. */
	public Optional<ProjectInfo> getProjectWithoutPublicIdResolution(InternalProjectId internalProjectId)
			throws StorageException {
		// Reads the store directly, bypassing the cache. Projects marked as deleting are still
		// returned.
		return Optional.ofNullable(delegate.getValue(internalProjectId.toString()));
	}

	/**
	 * Resolve the given project public id, runs a cross project search to find the project with the given public id if
	 * {@link IProjectId#isInternal()} is false.
	 *
	 * @throws StorageException if the Id cannot be found.
	 */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		Optional<ProjectInfo> projectInfo = tryResolveProject(projectId);
		if (projectInfo.isPresent()) {
			return projectInfo.get();
		} else {
			throw new StorageException("Project " + projectId + " cannot be resolved");
		}
	}

	/** Resolves the given public id, @return {@link Optional#empty()} if the project ID is not registered. */
	public Optional<ProjectInfo> tryResolveProject(IProjectId projectId) throws StorageException {
		ProjectInfo projectInfo;
		// The maintenance project is answered from a constant before any lookup, because it is
		// never stored in this index.
		if (projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID)
				|| projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
			return Optional.of(SchedulingConstants.MAINTENANCE_PROJECT_INFO);
		} else if (projectId.isInternal()) {
			// Internal ids are the store keys themselves, so no cache lookup is needed.
			projectInfo = delegate.getValue(projectId.toString());
		} else {
			projectInfo = findProjectForPublicId((PublicProjectId) projectId);
		}
		return Optional.ofNullable(projectInfo);
	}

	/**
	 * Resolves a project ID to an internal project id.
	 *
	 * @throws StorageException if the project ID cannot be found.
	 */
	public InternalProjectId resolveToInternalId(IProjectId projectId) throws StorageException {
		Optional<InternalProjectId> internalProjectId = tryResolveToInternalId(projectId);
		if (internalProjectId.isPresent()) {
			return internalProjectId.get();
		} else {
			throw new StorageException("Project " + projectId + " cannot be resolved");
		}
	}

	/**
	 * Resolves a project ID to an internal project id. @return  {@link Optional#empty()} if the project ID is not
	 * registered.
	 */
	public Optional<InternalProjectId> tryResolveToInternalId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		if (projectId.isInternal()) {
			// Internal ids are returned without checking that the project exists, unlike
			// tryResolveProject.
			return Optional.of((InternalProjectId) projectId);
		}
		if (projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID)) {
			return Optional.of(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		}

		ProjectInfo project = findProjectForPublicId((PublicProjectId) projectId);
		if (project != null) {
			return Optional.of(project.getInternalId());
		}

		return Optional.empty();
	}

	/**
	 * @return the internal IDs of all related projects (parent and its children) for the given internal ID.
	 *
	 * Only the parent and its direct children are considered, not the whole project tree.
	 */
	public Set<InternalProjectId> getRelatedInternalProjectIds(InternalProjectId internalId) throws StorageException {
		// If the project has a parent, the result is that parent and all of its children,
		// including the project itself. For a project with no parent, it is the project and its
		// own children. Grandchildren are never included.
		Set<InternalProjectId> relatedProjectIds = new HashSet<>();
		Optional<ProjectInfo> projectInfo = getProjectWithoutPublicIdResolution(internalId);
		if (projectInfo.isEmpty()) {
			LOGGER.error("Requested related projects for non-existing project ID " + internalId +
					". Falling back to no related projects.");
			return relatedProjectIds;
		}

		Optional<InternalProjectId> parentProjectId = projectInfo.get().getParentProjectId();
		// A project without a parent acts as the root of its own group.
		InternalProjectId potentialParentProjectId = parentProjectId.orElse(projectInfo.get().getInternalId());
		relatedProjectIds.add(potentialParentProjectId);

		relatedProjectIds.addAll(getChildProjects(potentialParentProjectId));
		return relatedProjectIds;
	}

	/**
	 * This is a linear scan over all cached projects; it also includes children that are being
	 * deleted.
	 */
	private List<InternalProjectId> getChildProjects(InternalProjectId parentProjectId) throws StorageException {
		List<InternalProjectId> childProjectIds = new ArrayList<>();
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			if (projectInfo.getParentProjectId().isPresent() &&
					projectInfo.getParentProjectId().get().equals(parentProjectId)) {
				childProjectIds.add(projectInfo.getInternalId());
			}
		}

		return childProjectIds;
	}

	/** @returns a list of all projects managed by this index. */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		return projectInfoCacheAccess.getOrUpdate(projectInfoCache -> projectInfoCache.getAllProjectInfos(this));
	}

	/** Returns the internal IDs of all projects. */
	public List<InternalProjectId> getAllInternalProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(), ProjectInfo::getInternalId);
	}

	/** Returns the primary public IDs of all projects. */
	public List<PublicProjectId> getAllPrimaryPublicProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(), ProjectInfo::getPrimaryPublicId);
	}

	private PairList<String, ProjectInfo> getAllEntriesInternal() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the nice name of a project (or the ID of an unknown project). */
	public String findProjectName(IProjectId projectId) throws StorageException {
		Optional<ProjectInfo> projectInfo = tryResolveProject(projectId);
		// Falls back to the id's string form when the project is unknown or has no name.
		if (projectInfo.isPresent() && projectInfo.get().getName() != null) {
			return projectInfo.get().getName();
		}
		return projectId.toString();
	}

	/**
	 * @throws StorageException
	 * @returns public projects IDs matching the given patterns
	 */
	public Set<PublicProjectId> resolvePatterns(List<String> crossAnnotationProjects)
			throws StorageException {
		Set<PublicProjectId> matchingProjectIds = new HashSet<>();
		// Reads the store directly rather than the cache, so projects being deleted can also
		// match.
		List<ProjectInfo> allProjectInfos = getAllEntriesInternal().extractSecondList();

		List<Pattern> projectPatterns = CollectionUtils.map(crossAnnotationProjects,
				projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));
		for (Pattern projectIdPattern : projectPatterns) {
			matchingProjectIds.addAll(CollectionUtils
					.filterAndMap(allProjectInfos, projectInfo -> matchesPublicId(projectInfo, projectIdPattern),
							ProjectInfo::getPrimaryPublicId));
		}
		return matchingProjectIds;
	}

	private static boolean matchesPublicId(ProjectInfo projectInfo, Pattern publicIdPattern) {
		return projectInfo.getPublicIds().stream()
				.anyMatch(projectKey -> publicIdPattern.matcher(projectKey.toString()).matches());
	}

	/** Cache for {@link ProjectIndex}. */
	public static class ProjectInfoCache extends StorageCacheBase {
		/**
		 * Mapping from public ids to Projects. There may be multiple public ids mapped to the same Projects.
		 */
		private Map<IProjectId, ProjectInfo> projectInfosByPublicId = null;
		/** All projects, sorted. */
		private List<ProjectInfo> allProjectInfos = null;

		/** @see ProjectIndex#findProjectForPublicId(PublicProjectId) */
		private ProjectInfo findProjectForId(IProjectId projectId, ProjectIndex projectIndex)
				throws StorageException {
			ensureCacheIsValid(projectIndex);
			return projectInfosByPublicId.get(projectId);
		}

		/** @see ProjectIndex#getAllProjectInfos() */
		private List<ProjectInfo> getAllProjectInfos(ProjectIndex projectIndex) throws StorageException {
			ensureCacheIsValid(projectIndex);
			return allProjectInfos;
		}

		@Override
		public synchronized void invalidateThreadSafe() {
			// Resetting both fields to null forces ensureCacheIsValid to rebuild the whole cache
			// on the next read.
			projectInfosByPublicId = null;
			allProjectInfos = null;
		}

		/**
		 * Ensure that {@link #projectInfosByPublicId} and {@link #allProjectInfos} are not null.
		 */
		private void ensureCacheIsValid(ProjectIndex projectIndex) throws StorageException {
			// Both fields are filled together, and they are only cleared together. A null in
			// either one means the cache is rebuilt.
			if (projectInfosByPublicId != null && allProjectInfos != null) {
				return;
			}

			projectInfosByPublicId = new HashMap<>();
			// Loaded in sorted order, so getAllProjectInfos returns a stable ordering.
			allProjectInfos = CollectionUtils
					.sort(projectIndex.getAllEntriesInternal().extractSecondList());
			for (ProjectInfo project : allProjectInfos) {
				List<PublicProjectId> publicIds = project.getPublicIds();
				if (project.isDeleting()) {
					// Projects being deleted cannot be found by their public IDs.
					continue;
				}
				for (PublicProjectId publicId : publicIds) {
					// If two projects shared a public id, the later one in sorted order would win.
					// setProject prevents this for projects written through it.
					projectInfosByPublicId.put(publicId, project);
				}
			}
		}
	}
}
