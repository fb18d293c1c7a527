package com.melnevo.service.servicenow;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The {@link ServiceNowExportProjectIdLookup} is a helper class that implements
 * a lookup from ServiceNow Export Project IDs to the projects that configure
 * them.
 *
 */
public class ServiceNowExportProjectIdLookup {

	/** Maps from ServiceNow export project IDs to the projects that configure them */
	private final ListMap<String, ProjectInfo> serviceNowExportProjectIdToConfiguringProjects;

	/** Use the factory methods instead. */
	private ServiceNowExportProjectIdLookup(
			ListMap<String, ProjectInfo> serviceNowExportProjectIdToConfiguringProjects) {
		// Keys are the configured export project IDs; one key can map to several projects that
		// configure the same ID.
		this.serviceNowExportProjectIdToConfiguringProjects = serviceNowExportProjectIdToConfiguringProjects;
	}

	/**
	 * Creates a lookup table with projects filtered to those visible for the
	 * provided {@link ServicePermissions}.
	 */
	public static ServiceNowExportProjectIdLookup createLookupForVisibleProjects(ServicePermissions permissions,
			FunctionWithException<ProjectInfo, ProjectStorageSystem, StorageException> storageSystemAccessor)
			throws StorageException {
		// Visibility filtering happens here, before any project settings are read.
		List<ProjectInfo> visibleProjects = permissions.getVisibleProjects(false, true);
		return createLookup(visibleProjects, storageSystemAccessor);
	}

	/** Create a lookup for all projects, even if they are not visible. */
	public static ServiceNowExportProjectIdLookup createLookupForAllProjects(ProjectIndex projectIndex,
			FunctionWithException<ProjectInfo, ProjectStorageSystem, StorageException> storageSystemAccessor)
			throws StorageException {
		return createLookup(projectIndex.getAllProjectInfos(), storageSystemAccessor);
	}

	/**
	 * Opens each project's option index; projects with export disabled or a blank export project
	 * ID are left out of the map.
	 */
	private static ServiceNowExportProjectIdLookup createLookup(List<ProjectInfo> projects,
			FunctionWithException<ProjectInfo, ProjectStorageSystem, StorageException> storageSystemAccessor)
			throws StorageException {
		ListMap<String, ProjectInfo> serviceNowExportProjectIdToConfiguringProjects = new ListMap<>();
		for (ProjectInfo projectInfo : projects) {
			ProjectStorageSystem projectStorageSystem = storageSystemAccessor.apply(projectInfo);
			ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class,
					null);
			ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(projectOptionIndex);
			if (!settings.isVulnerabilitiesExportEnabled() || settings.getServiceNowExportProjectId().isBlank()) {
				// Not enabled -> skip
				continue;
			}
			serviceNowExportProjectIdToConfiguringProjects.add(settings.getServiceNowExportProjectId(), projectInfo);
		}

		return new ServiceNowExportProjectIdLookup(serviceNowExportProjectIdToConfiguringProjects);
	}

	/**
	 * Returns a list of projects that configure this ServiceNow Export Project ID.
	 * The list may have multiple elements if the ID is configured for multiple projects.
	 */
	public List<PublicProjectId> getProjectsConfiguredWithId(String serviceNowExportProjectId) {
		// Returns an empty list for an unknown ID rather than failing.
		return serviceNowExportProjectIdToConfiguringProjects.getCollectionOrEmpty(serviceNowExportProjectId).stream()
				.map(ProjectInfo::getPrimaryPublicId).toList();
	}

	/**
	 * Throws {@link ServiceNowConfigurationException} if at least one configured
	 * ServiceNow Export Project ID does not point to an existing project in the given lookup.
	 */
	public List<PublicProjectId> validateAllIdsPointToExistingProject() throws ServiceNowConfigurationException {
		// Collects every unmatched ID before throwing so the message names all of them at once,
		// with the projects configuring each; otherwise it returns one matched public ID per
		// configured ID.
		List<String> errors = new ArrayList<>();
		List<PublicProjectId> validatedIds = new ArrayList<>();
		for (var idToConfiguringProjects : serviceNowExportProjectIdToConfiguringProjects.entrySet()) {
			String id = idToConfiguringProjects.getKey();
			List<ProjectInfo> configuringProjects = idToConfiguringProjects.getValue();

			PublicProjectId validatedId = findMatchingProjectId(id, configuringProjects).orElse(null);
			if (validatedId == null) {
				errors.add(
						String.format("'%s' (configured in %s)", id, StringUtils.join(getProjectsConfiguredWithId(id), ", ")));
				continue;
			}
			validatedIds.add(validatedId);
		}

		if (!errors.isEmpty()) {
			throw new ServiceNowConfigurationException(
					"The following ServiceNow Export Project IDs do not match any project ID: "
							+ String.join(", ", errors));
		}
		return validatedIds;
	}

	/**
	 * Returns the public project ID for the given projectId, if it is a valid
	 * project ID. If the project ID does not belong to a known project, or is a
	 * display name, this method results in {@link Optional#empty()}.
	 */
	public static Optional<PublicProjectId> tryValidateServiceNowExportProjectId(ProjectIndex projectIndex,
			String serviceNowExportProjectId) throws StorageException {
		// A display name or other non-public ID yields empty, even if it would resolve to a
		// project.
		IProjectId projectId = IProjectId.getInstance(serviceNowExportProjectId);
		if (!(projectId instanceof PublicProjectId)) {
			return Optional.empty();
		}

		if (!projectIndex.tryResolveProject(projectId).isEmpty()) {
			return Optional.of((PublicProjectId) projectId);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * The ID is valid if it equals a public ID of any project configuring it; the first match
	 * wins.
	 */
	private static Optional<PublicProjectId> findMatchingProjectId(String id, List<ProjectInfo> projects) {
		for (ProjectInfo project : projects) {
			PublicProjectId matchingProjectId = findMatchingProjectId(id, project).orElse(null);
			if (matchingProjectId != null) {
				return Optional.of(matchingProjectId);
			}
		}

		return Optional.empty();
	}

	private static Optional<PublicProjectId> findMatchingProjectId(String id, ProjectInfo project) {
		for (PublicProjectId projectId : project.getPublicIds()) {
			// Matching is by exact string equality with the public ID's text, case-sensitive.
			if (projectId.toString().equals(id)) {
				return Optional.of(projectId);
			}
		}
		return Optional.empty();
	}
}
