/*
 * Reports the analysis tools available in three scopes: all tools for the given languages, the
 * tools configured in a project's embedded analysis profiles, and the tools configured in one
 * named global profile. The project and profile endpoints share one filtering helper that also
 * checks availability and language support. The global endpoint only removes Melnevo from the
 * language-based set. Each endpoint has its own permission rule: none for the global list, project
 * VIEW for a project, and profile VIEW for a named profile.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Lists analysis tools globally, per project, or per analysis profile, always without Melnevo
 * itself.
 */
@Path("api/configuration-tools")
public class ConfigurationToolsService extends ApiBase {

	/**
	 * Has no sub-path, so it answers at the service root. The language query parameter may be
	 * repeated to pass several languages.
	 */
	@GET
	@Operation(summary = "Get analysis tools",
			description = "Retrieves the available tools based on the languages provided. Melnevo itself is not returned as a tool.",
			tags = "System")
	@RequiresNoPermission(description = "No specific permissions required to retrieve the available tools")
	public Set<EAnalysisTool> getAnalysisTools(@QueryParam("language")
			@Parameter(description = "Languages to retrieve possible tools for", required = true)
			Set<ELanguage> languages) {
		// The remove below needs the returned set to be modifiable.
		Set<EAnalysisTool> tools = EAnalysisTool.getAllToolsFor(languages);
		// Melnevo is excluded because it is the platform itself, not a selectable external tool.
		tools.remove(EAnalysisTool.MELNEVO);
		return tools;
	}

	/**
	 * Needs VIEW permission on the project named in the path.
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get analysis tools",
			description = "Returns the available analysis tools for a specific project. " +
					"Melnevo itself is not returned as a tool.",
			tags = { "Project", "Analysis profiles" })
	public Set<EAnalysisTool> getAnalysisToolsForProject(@PathParam("project") PublicProjectId projectId,
														 @QueryParam("language")
														 @Parameter(description =
																 "Languages to retrieve the project's tools for",
																 required = true)
														 Set<ELanguage> languages) throws StorageException {

		// A project can hold several embedded profiles, and a tool from any one of them counts.
		List<AnalysisProfile> analysisProfiles = AnalysisProfileUtils
				.getEmbeddedAnalysisProfiles(getProjectStorageSystem(projectId));

		// Unlike the global endpoint, this result also drops tools that are not available.
		return getToolsFromAnalysisProfiles(analysisProfiles, languages);
	}

	/**
	 * The permission check uses the analysisProfileName path parameter as the entity whose VIEW
	 * permission is required.
	 */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis tools",
			description = "Returns the available analysis tools for a specific analysis profile. " +
					"Melnevo itself is not returned as a tool.",
			tags = "Analysis profiles")
	public Set<EAnalysisTool> getAnalysisToolsForAnalysisProfile(
			@PathParam("analysisProfileName") String analysisProfileName,
			@QueryParam("language")
			@Parameter(description = "Languages to retrieve the analysis profile's tools for", required = true)
			Set<ELanguage> languages) throws StorageException {
		// Named profiles are read from the global index, not from a project.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
		// Wrapping the single profile in a list lets it reuse the multi-profile helper.
		return getToolsFromAnalysisProfiles(List.of(analysisProfile), languages);
	}

	/**
	 * Keeps tools that are configured in any of the profiles, are not Melnevo, and are available
	 * and support at least one requested language.
	 */
	private static Set<EAnalysisTool> getToolsFromAnalysisProfiles(List<AnalysisProfile> analysisProfiles,
																   Set<ELanguage> languages) {
		// Takes the union of tools configured across all given profiles.
		Set<EAnalysisTool> tools = AnalysisProfileUtils.getConfiguredTools(analysisProfiles);
		// For example, if the profiles configure Melnevo and one available tool that supports
		// Java, and the languages are {JAVA}, only that one tool remains. The collected set has no
		// defined order.
		return tools.stream().filter(
				analysisTool -> analysisTool != EAnalysisTool.MELNEVO &&
						analysisTool.isAvailableAndSupportsOneOf(languages)).collect(Collectors.toSet());
	}
}
