/*
 * Looks up one analysis group by name in the profile of every code scope of a project and returns
 * the matches keyed by scope name. For each scope the profile is taken from the global profile
 * index, falling back to the profile embedded in the scope. A scope whose profile lacks the group
 * maps to null, and the request fails with 404 only when no scope has the group.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for retrieving analysis groups from the analysis profiles of a project's code scopes.
 */
@Path("api/projects/{project}/configuration/analysis-groups")
public class AnalysisGroupService extends ApiBase {

	/**
	 * Fails with a server error as soon as a scope has neither a stored nor an embedded profile,
	 * so a partial map is never returned.
	 */
	@GET
	@Path("{groupName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get analysis group", description = "Returns a mapping from code scopes from the provided project "
			+ "to the analysis group from the analysis profile of the code scope identified by the group name.", responses = @ApiResponse(responseCode = "404", description = "Analysis group could not be found in any analysis profile."), tags = "Architecture")
	public Map<String, @Nullable AnalysisGroup> getAnalysisGroupPerCodeScope(
			@Parameter(description = "Name of the requested analysis group.") @PathParam("groupName") String groupName)
			throws StorageException {
		// The project configuration, including its code scopes, is read from the project's meta
		// index, while profiles come from the global index.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		Map<String, AnalysisGroup> groupsByCodeScope = new HashMap<>();

		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(codeScope.getProfile());
			if (analysisProfile == null) {
				analysisProfile = codeScope.getEmbeddedProfile();
			}
			if (analysisProfile == null) {
				throw new InternalServerErrorException("Could not find all analysis profiles of the given project.");
			}

			// The value is null when the scope's profile has no group of that name; HashMap
			// accepts null values, which matches the @Nullable value type of the result.
			groupsByCodeScope.put(codeScope.getName().name(),
					getGroupFromIndicators(analysisProfile.getQualityIndicators(), groupName));
		}

		// allMatch on an empty stream is true, so a project without code scopes also gets the 404.
		if (groupsByCodeScope.values().stream().allMatch(Objects::isNull)) {
			throw new NotFoundException("Requested group " + groupName
					+ " could not be found in any analysis profile configured in the code scopes for the project.");
		}
		return groupsByCodeScope;
	}

	/**
	 * Scans indicators and their groups in list order and returns the first group whose name
	 * equals groupName exactly, or null when none matches.
	 */
	private @Nullable AnalysisGroup getGroupFromIndicators(List<QualityIndicator> qualityIndicators, String groupName) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				if (groupName.equals(group.getName())) {
					return group;
				}
			}
		}
		return null;
	}
}
