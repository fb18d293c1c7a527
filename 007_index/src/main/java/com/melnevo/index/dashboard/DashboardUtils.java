package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper for dashboard related stuff. */
public class DashboardUtils {

	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Extracts the projectIds from the given dashboard descriptor JSON.
	 *
	 * @param descriptor the dashboard descriptor as a {@link com.fasterxml.jackson.databind.JsonNode}
	 * @return the set of {@link PublicProjectId}s found in the dashboard descriptor
	 */
	public static Set<PublicProjectId> extractProjectIdsFromDashboard(JsonNode descriptor) {
		Set<PublicProjectId> projectIds = new HashSet<>();

		// Assumes the descriptor has a "widgets" array; a descriptor without it fails here.
		for (JsonNode widget : descriptor.get("widgets")) {
			// Iterate over all widgets of this dashboard
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					// the value of the "path" parameter is a JSON object which may contain the key "project"
					.flatMap(pathParameterValue -> convertToProjectId(pathParameterValue.get("project")))
					.ifPresent(projectIds::add);

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths").ifPresent(
					pathListParameterValue -> projectIds.addAll(
							extractProjectNamesFromPathList(pathListParameterValue)));

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project")
					.flatMap(DashboardUtils::convertToProjectId).ifPresent(projectIds::add);

			// widget.get returns null when the key is absent, which
			// extractProjectNamesFromPathList treats as empty.
			projectIds.addAll(extractProjectNamesFromPathList(widget.get("Stored Test Queries")));
		}
		return projectIds;
	}

	private static Set<PublicProjectId> extractProjectNamesFromPathList(JsonNode pathListParameterValue) {
		Set<PublicProjectId> projectIds = new HashSet<>();
		// Accepts null so callers can pass an absent JSON key straight in.
		if (pathListParameterValue == null) {
			return projectIds;
		}
		// The value of the "pathListParameterValue" is a list, each entry even looks like the entry of the "path" parameter
		for (JsonNode path : pathListParameterValue) {
			JsonUtils.getWithCapitalizedOrLowercaseKey(path, "project")
					.flatMap(DashboardUtils::convertToProjectId)
					.ifPresent(projectIds::add);
		}
		return projectIds;
	}

	private static Optional<PublicProjectId> convertToProjectId(JsonNode projectId) {
		// A null reference means the key was absent, while isNull means it was present with a JSON
		// null value.
		if (projectId == null) {
			return Optional.empty();
		} else if (projectId.isNull()) {
			// isNull() is used here because a JsonNode can be "missing" (= represents a JSON node that doesn't exists),
			// "null" (= "null" JSON node) or simply another type (like object, array, ...)
			return Optional.empty();
		}

		String projectIdAsText = projectId.asText();
		// An empty project text, for example "project": "", is ignored rather than turned into a
		// project ID.
		if (StringUtils.isEmpty(projectIdAsText)) {
			return Optional.empty();
		}

		return Optional.of(new PublicProjectId(projectIdAsText));
	}

	/**
	 * Stores the specified dashboard in the specified dashboard indices.
	 *
	 * @param descriptor               the new dashboard descriptor
	 * @param dashboardIndex           the dashboard index to add the descriptor to, see {@link DashboardIndex}
	 * @param projectDashboardsMapping the project-dashboard mapping index, see
	 *                                 {@link ProjectDashboardsMappingIndex}
	 * @param oldDashboard             the previous version of the dashboard, or {@code null} if there is none
	 * @throws StorageException if an error occurs during the storage operation
	 */
	public static synchronized void storeDashboardInIndexes(
			DashboardDescriptor descriptor, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardsMapping, DashboardDescriptor oldDashboard
	) throws StorageException {
		// Old mappings are removed first so projects no longer referenced lose their entry;
		// mappings shared by both versions are removed and then re-added.
		if (oldDashboard != null) {
			// delete old project dashboards mapping
			Set<PublicProjectId> projectsReferencedInOldDashboard = extractProjectIdsFromDashboard(
					oldDashboard.getDescriptor());

			projectDashboardsMapping.removeMappings(descriptor.getId(), projectsReferencedInOldDashboard);
		}
		// Store the dashboard before adding the new mappings, so a mapping never points to a
		// dashboard that was not written.
		dashboardIndex.storeDashboard(descriptor);

		// add new project dashboards mapping
		Set<PublicProjectId> projectsReferencedInNewDashboard = extractProjectIdsFromDashboard(descriptor.getDescriptor());

		// Synchronized static methods serialize all dashboard updates in this JVM, keeping the two
		// indexes consistent with each other.
		projectDashboardsMapping.addProjectDashboardMappings(descriptor.getId(), projectsReferencedInNewDashboard);
	}

	/**
	 * Removes a dashboard from the specified dashboard index and all its mappings from the specified project dashboard
	 * mapping index.
	 *
	 * @param dashboardId              the dashboard ID
	 * @param dashboardIndex           the dashboard index to remove the dashboard from
	 * @param projectDashboardsMapping the project dashboard mapping to remove the dashboard from
	 * @throws StorageException if an error occurs during the storage operation
	 */
	public static synchronized void removeDashboardFromIndexes(
			UUID dashboardId, DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMapping
	) throws StorageException {
		// The mapping index is cleaned by scanning all keys, so no old descriptor is needed here.
		dashboardIndex.removeDashboard(dashboardId);
		projectDashboardsMapping.removeMappingsForDashboard(dashboardId);
	}
}
