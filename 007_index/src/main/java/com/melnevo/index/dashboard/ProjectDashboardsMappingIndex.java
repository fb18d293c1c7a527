package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An index containing a mapping between projects and the dashboards that reference them. Its main purpose is to speed
 * up searching for all dashboards that reference a project. This is done by indexing all dashboards on each project
 * individually. E.g., for a "project-a" and "project-b" project, it will store keys "project-a#!#DASHBOARD-UUID" and
 * "project-b#!#DASHBOARD-UUID" for a dashboard that uses both projects.
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class ProjectDashboardsMappingIndex implements IGlobalIndex {

	// Configured with NO_ROLLBACK and without BACKUP, unlike the dashboard index.
	protected static final String INDEX_NAME = "dashboard-project-mappings";
	// Keys have the form project#!#uuid; a project ID containing the separator would make prefix
	// lookups ambiguous.
	private static final String KEY_SEPARATOR = "#!#";
	private final KeysOnlyIndex<String> delegateIndex;

	/** Constructor. */
	public ProjectDashboardsMappingIndex(IStore store) {
		this.delegateIndex = new KeysOnlyIndex(store);
	}

	/**
	 * Adds the new mappings for the dashboards to this index.
	 *
	 * @param dashboardNamesToProjects a {@code SetMap} where each dashboard ID is mapped to a set of
	 *                                 {@link PublicProjectId}s referenced in the dashboard
	 * @throws StorageException if an error occurs during the storage operation
	 */
	public void addProjectDashboardMappings(SetMap<UUID, PublicProjectId> dashboardNamesToProjects)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		// Collects all keys first so they are written in a single storeKeys call.
		for (Map.Entry<UUID, Set<PublicProjectId>> dashboardNameToProjects : dashboardNamesToProjects) {
			keys.addAll(getKeysForDashboardAndProjects(dashboardNameToProjects.getKey(),
					dashboardNameToProjects.getValue()));
		}
		this.delegateIndex.storeKeys(keys);
	}

	void addProjectDashboardMappings(UUID dashboardId, Set<PublicProjectId> projectsInDashboard)
			throws StorageException {
		List<String> keys = getKeysForDashboardAndProjects(dashboardId, projectsInDashboard);
		this.delegateIndex.storeKeys(keys);
	}

	/** Adds a single mapping between the given project and dashboard. */
	void addProjectDashboardMapping(PublicProjectId projectId, UUID dashboardId) throws StorageException {
		addProjectDashboardMappings(dashboardId, Collections.singleton(projectId));
	}

	/**
	 * @param projectId unique identifier of the project
	 * @return set of IDs of the Dashboards referencing the specified project
	 * @throws StorageException if an error occurs during the storage operation
	 */
	public Set<UUID> getDashboardsForProject(PublicProjectId projectId) throws StorageException {
		// The trailing separator in the prefix keeps "project-a" from also matching keys of
		// "project-ab".
		return this.delegateIndex.streamKeysStartingWith(projectId + KEY_SEPARATOR)
				.map(rawKey -> extractDashboardFromKey(rawKey, projectId))
				.collect(Collectors.toSet());
	}

	/** Extracts the value, the dashboard, from the provided key. */
	private static UUID extractDashboardFromKey(String key, PublicProjectId projectId) {
		// Strips the project and separator prefix; for example, "p#!#" has length 1 + 3 = 4, so
		// the UUID starts at index 4.
		return UUID.fromString(key.substring(projectId.toString().length() + KEY_SEPARATOR.length()));
	}

	/** Removes a dashboard to project mapping from the index. */
	void removeMappings(UUID dashboardId, Set<PublicProjectId> referencedProjects) throws StorageException {
		this.delegateIndex.removeKeys(getKeysForDashboardAndProjects(dashboardId, referencedProjects));
	}

	private static List<String> getKeysForDashboardAndProjects(UUID dashboardId, Set<PublicProjectId> projects) {
		return CollectionUtils.map(projects, project -> buildKey(project, dashboardId));
	}

	private static String buildKey(PublicProjectId projectId, UUID dashboardId) {
		return projectId + KEY_SEPARATOR + dashboardId;
	}

	/**
	 * Removes the mapping of a dashboard to all related project from the index.
	 *
	 * @param dashboardId the dashboard id to remove all mappings for
	 * @throws StorageException if an error occurs during the storage operation
	 */
	void removeMappingsForDashboard(UUID dashboardId) throws StorageException {
		// Lists every key in the index, so the cost grows with the total number of mappings, not
		// with this dashboard's.
		List<String> allKeys = this.delegateIndex.listKeys();
		// The suffix match works because a UUID string has a fixed length and always sits after
		// the last separator.
		this.delegateIndex.removeKeys(allKeys
				.stream()
				.filter(key -> key.endsWith(KEY_SEPARATOR + dashboardId))
				.collect(Collectors.toList()));
	}

	/** Used in tests to assert the index is being correctly maintained. */
	@VisibleForTesting
	public List<String> listKeys() throws StorageException {
		return this.delegateIndex.listKeys();
	}
}
