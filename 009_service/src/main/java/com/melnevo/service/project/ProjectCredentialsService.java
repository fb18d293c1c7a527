/*
 * Answers which external credentials a set of projects uses. It inverts each project's connector
 * "Account" option values into a map from account identifier to the list of projects using it. All
 * requested public ids are resolved in one ProjectIndex call. Unknown projects and projects being
 * deleted or reanalyzed are left out of the map and raise one flag, and projects the user may not
 * view are left out and raise another. The caller needs the complex permission to configure
 * external credentials.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to provide information about the external credentials assigned to a project.
 */
@Path("api/projects/credentials")
public class ProjectCredentialsService extends ApiBase {

	/**
	 * {@code GET /api/projects/credentials/?project=MDTN&project=MDTT} for determining which credentials are assigned to the given projects.
	 */
	@GET
	@Operation(summary = "Get project credentials", description = "Returns the names of credentials that are assigned to the given Melnevo projects.", tags = {
			"Project", "External Accounts" })
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_EXTERNAL_CREDENTIALS)
	public ExternalCredentialsUsageInfo getProjectCredentials(@QueryParam("project") List<PublicProjectId> projects)
			throws StorageException {
		return getCredentialsUsageInfo(projects);
	}

	/**
	 * The loop pairs projects.get(i) with projectEntries.get(i), so it relies on resolveProjects
	 * returning one entry per requested id in the same order. A project id repeated in the query
	 * is processed twice and listed twice under each of its accounts.
	 */
	private ExternalCredentialsUsageInfo getCredentialsUsageInfo(List<PublicProjectId> projects)
			throws StorageException {
		ExternalCredentialsUsageInfo result = new ExternalCredentialsUsageInfo();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<ProjectInfo> projectEntries = projectIndex.resolveProjects(projects);
		for (int i = 0; i < projects.size(); i++) {
			PublicProjectId project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);
			// A null entry, meaning the id did not resolve, raises the same flag as a project
			// being deleted or reanalyzed. This check comes before the permission check, so such a
			// project raises only this flag.
			if (projectEntry == null || projectEntry.isDeletingOrReanalyzing()) {
				result.hadProjectsInReanalysisState = true;
			} else if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
			} else {
				ProjectConfiguration projectConfig = ProjectUtils
						.retrieveProjectConfig(projectIndex.resolveToInternalId(project), getIndexLayer());

				// The identifiers are already deduplicated per project. Example: a project P whose
				// connectors have Account values x, x and y yields x→[P] and y→[P], not x→[P, P].
				for (String accountIdentifier : extractAccountIdentifiers(projectConfig)) {
					result.credentialToProjects.computeIfAbsent(accountIdentifier, x -> new ArrayList<>())
							.add(project);
				}
			}
		}
		return result;
	}

	/**
	 * Collects the distinct non-null "Account" option values of all connectors, and connectors
	 * without that option add nothing. Because a HashSet gathers them, the order of the returned
	 * list is unspecified.
	 */
	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		Set<String> accountIdentifiers = new HashSet<>();

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}

	/** Returns name of the credential mapped to the projects to which it is assigned to. */
	public static class ExternalCredentialsUsageInfo {

		/**
		 * True when at least one requested project was skipped because the user lacks VIEW
		 * permission on it.
		 */
		@JsonProperty("projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/**
		 * True when at least one requested project did not resolve or was being deleted or
		 * reanalyzed.
		 */
		@JsonProperty("hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		@JsonProperty("credentialToProjects")
		private final Map<String, List<PublicProjectId>> credentialToProjects;

		/**
		 * Both flags start false and the map starts empty, so an empty project list gives an empty
		 * map with both flags false.
		 */
		public ExternalCredentialsUsageInfo() {
			this.credentialToProjects = new HashMap<>();
		}
	}

}
