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
 * Provides information about the external account credentials of all projects.
 * <p>
 * A credential is a complex object consisting of authentication data.
 */
@Path("api/projects/credentials")
public class ProjectExternalAccountsService extends ApiBase {

	/** Returns the names of all credentials in the given projects. */
	@Operation(summary = "Get project credentials", description = "Returns the names of credentials that are assigned to the given Melnevo projects.", tags = {
			"Project", "External Accounts" })
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_EXTERNAL_ACCOUNTS)
	public ExternalAccountsUsageInfo getProjectCredentials(@QueryParam("project") List<PublicProjectId> projects)
			throws StorageException {
		return getCredentialsUsageInfo(projects);
	}

	private ExternalAccountsUsageInfo getCredentialsUsageInfo(List<PublicProjectId> projects) throws StorageException {
		ExternalAccountsUsageInfo result = new ExternalAccountsUsageInfo();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		// The resolved list is read by position alongside the requested ids, so it must keep the
		// request order and size, with null for unknown projects.
		List<ProjectInfo> projectEntries = projectIndex.resolveProjects(projects);

		for (int i = 0; i < projects.size(); i++) {
			PublicProjectId project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);

			// Unknown projects and projects being deleted or reanalyzed are treated alike and only
			// set the flag; no configuration is read for them.
			if (projectEntry == null || (projectEntry.isDeletingOrReanalyzing())) {
				result.hadProjectsInReanalysisState = true;
				continue;
			}
			// The permission check comes after the state check, so a project that is both
			// unresolvable and hidden only reports the reanalysis flag.
			if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
				continue;
			}
			ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(
					projectIndex.resolveToInternalId(project), getIndexLayer());
			List<String> accountIdentifiers = extractAccountIdentifiers(projectConfig);
			for (String accountIdentifier : accountIdentifiers) {
				// A project appears under many credentials, but at most once per credential,
				// because identifiers were deduplicated per project.
				result.credentialToProjects.computeIfAbsent(accountIdentifier, x -> new ArrayList<>()).add(project);
			}
		}
		return result;
	}

	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		// A set collapses connectors sharing one account, so the project is not listed twice under
		// the same credential.
		Set<String> accountIdentifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}

	/** Contains information about the usage of external account credentials. */
	public static class ExternalAccountsUsageInfo {

		/** Whether a requested project was skipped because the requesting user has no VIEW permission on it. */
		@JsonProperty("projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/**
		 * Whether a requested project was skipped because it could not be resolved or is being deleted or
		 * reanalyzed.
		 */
		@JsonProperty("hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		/** Maps from a credential name to all projects in which this credential is used. */
		@JsonProperty("credentialToProjects")
		private final Map<String, List<PublicProjectId>> credentialToProjects = new HashMap<>();
	}

}
