/*
 * Serves two REST reads that pair analysis profiles with the project code scopes using them. Both
 * endpoints rely on getProjectsByProfile, which walks every project in the project index, skips
 * deleting projects (and reanalyzing ones unless asked to keep them), reads each project's
 * configuration from its meta index and groups code scope names under the profile each scope uses.
 * Usage entries are created lazily, once per profile name, and shared across projects. Projects
 * the caller may not view are left out of the listing and only mark their profile's entry as
 * missing projects because of permissions.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * REST service offering general Analysis Profile related APIs.
 */
@Path("api/analysis-profiles")
public class AnalysisProfileInfoService extends ApiBase {

	/**
	 * Returns a list of AnalysisProfileUsageInfoWithProjects indicating the list of referenced projects for each
	 * analysis profile.
	 */
	@GET
	@Operation(summary = "Get analysis profile usage", description = "Returns a list of AnalysisProfileUsageInfoWithProjects indicating the list of referenced projects for each analysis profile")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis profiles visible to current user.")
	@Path("with-referenced-projects")
	public List<AnalysisProfileUsageInfoWithProjects> getAnalysisProfileUsageInfo() throws StorageException {
		// Passing false here drops projects that are currently being reanalyzed from the usage
		// list.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				getIndexLayer().openProjectIndex(), getPermissions(), /* exclude re-analyzing projects */ false,
				serviceInfo.getIndexLayer());
		List<AnalysisProfile> visibleAnalysisProfiles = PermissionFilterUtils
				.getVisibleAnalysisProfiles(getPermissions(), openGlobalIndex(AnalysisProfileIndex.class));

		List<AnalysisProfileUsageInfoWithProjects> result = new ArrayList<>();
		AnalysisProfileVersionedIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileVersionedIndex.class);
		// Iterating the visible profiles rather than the usage map means a profile used by
		// projects but not visible to the caller never reaches the result.
		for (AnalysisProfile analysisProfile : visibleAnalysisProfiles) {
			String profileName = analysisProfile.getName();
			if (projectsByProfile.containsKey(profileName)) {
				result.add(projectsByProfile.get(profileName));
			} else {
				// Profiles used by no project still get an empty usage entry built from their
				// version history; a profile without history is left out entirely.
				AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory analysisProfileVersionHistory = analysisProfileIndex
						.getAnalysisProfileVersionHistory(profileName);
				if (analysisProfileVersionHistory != null) {
					result.add(new AnalysisProfileUsageInfoWithProjects(profileName, new ListMap<>(),
							false, analysisProfileVersionHistory, analysisProfile.getLanguages()));
				}
			}
		}

		return result;
	}

	/**
	 * Returns an analysis profile annotated with the list of projects using the analysis profile.
	 */
	@GET
	@Operation(summary = "Get analysis profile with referencing projects", description = "Returns an analysis profile annotated with the list of projects using the profile")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	@Path("{analysisProfileName}/with-referenced-projects")
	public AnalysisProfileWithProjects getAnalysisProfileWithProjects(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		IndexLayer indexLayer = getIndexLayer();
		AnalysisProfile analysisProfile = indexLayer.openGlobalIndex(AnalysisProfileIndex.class)
				.getProfile(analysisProfileName);
		if (analysisProfile == null) {
			throw new NotFoundException("Profile '" + analysisProfileName + "' not found.");
		}
		// Unlike the list endpoint, this passes true, so projects being reanalyzed still count as
		// references.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				getIndexLayer().openProjectIndex(), getPermissions(),
				/* include re-analyzing projects */
				true, serviceInfo.getIndexLayer());
		String profileName = analysisProfile.getName();
		// Both defaults stand when no code scope uses the profile: an empty project map and no
		// permission flag.
		ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjects = new ListMap<>();
		boolean projectsMissingBecauseOfPermissions = false;
		if (projectsByProfile.containsKey(profileName)) {
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsByProfile
					.get(profileName);
			codeScopesByReferencedProjects = analysisProfileUsageInfoWithProjects.getCodeScopesByReferencedProjectIds();
			projectsMissingBecauseOfPermissions = analysisProfileUsageInfoWithProjects
					.areProjectsMissingBecauseOfPermissions();
		}

		return new AnalysisProfileWithProjects(analysisProfile, codeScopesByReferencedProjects,
				projectsMissingBecauseOfPermissions);
	}

	/**
	 * Returns a Map from profile names to the list of referenced projects.
	 * 
	 * @param includeReanalyzing
	 *            whether the projects being reanalyzed should be included in the result.
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
			ServicePermissions permissions, boolean includeReanalyzing, IndexLayer indexLayer)
			throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
		// The loop below pairs entries by position, so projectIds must stay index-aligned with
		// projectInfos.
		List<PublicProjectId> projectIds = CollectionUtils.map(projectInfos, ProjectInfo::getPrimaryPublicId);

		for (int i = 0; i < projectIds.size(); i++) {
			determineProfileInfoForProject(projectIds.get(i), projectInfos.get(i), projectsUsingProfile, permissions,
					includeReanalyzing, indexLayer);
		}
		return projectsUsingProfile;
	}

	/**
	 * Adds one project's code scopes into the shared map keyed by profile name, creating each
	 * profile's usage entry on first use and reusing it for later scopes and projects.
	 */
	private static void determineProfileInfoForProject(PublicProjectId projectId, ProjectInfo projectInfo,
			Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile, ServicePermissions permissions,
			boolean includeReanalyzing, IndexLayer indexLayer) throws StorageException {
		// Deleting projects are never counted, whatever includeReanalyzing says.
		if (projectInfo.isDeleting()) {
			return;
		}

		if (projectInfo.isReanalyzing() && !includeReanalyzing) {
			return;
		}

		// The profile assignment per code scope lives in the project's ProjectConfiguration,
		// stored in its meta index; a project without one contributes nothing.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			return;
		}

		// Both global indexes are opened once per project, outside the scope loop, and are only
		// used when a profile name is first seen.
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			// For example, a project with scopes A and B both using profile P creates P's entry on
			// scope A and reuses it on scope B, giving P mapped to that project with A and B.
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsUsingProfile
					.computeIfAbsent(projectConfiguration.getAnalysisProfileName(codeScope.getName()),
							analysisProfileName -> getAnalysisProfileUsageInfoWithProjects(analysisProfileVersionedIndex,
									analysisProfileIndex, analysisProfileName));

			// The view check runs per code scope, so a hidden project with several scopes sets the
			// flag repeatedly, but it only ever turns true and never records the project.
			if (!permissions.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.VIEW)) {
				analysisProfileUsageInfoWithProjects.setProjectsMissingBecauseOfPermissions(true);
			} else {
				// The primary public ID is recorded, matching the IDs getProjectsByProfile derives
				// from the same project infos.
				analysisProfileUsageInfoWithProjects.getCodeScopesByReferencedProjectIds()
						.add(projectInfo.getPrimaryPublicId(), codeScope.getName());
			}
		}

	}

	/**
	 * Builds a fresh, empty usage entry for a profile name; it never returns null, falling back to
	 * a default entry when history is missing or storage fails.
	 */
	@NonNull
	private static AnalysisProfileUsageInfoWithProjects getAnalysisProfileUsageInfoWithProjects(
			AnalysisProfileVersionedIndex analysisProfileVersionedIndex, AnalysisProfileIndex analysisProfileIndex,
			String analysisProfileName) {
		try {
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = analysisProfileVersionedIndex
					.getAnalysisProfileVersionHistory(analysisProfileName);
			// A profile name can come from a project configuration even when the versioned index
			// has no history for it, which leads to the fallback below.
			if (history != null) {
				AnalysisProfile profile = analysisProfileIndex.getProfile(analysisProfileName);
				UnmodifiableSet<ELanguage> languages = profile.getLanguages();
				// Last-edited time and version number both come from the latest version in the
				// history.
				return new AnalysisProfileUsageInfoWithProjects(analysisProfileName, new ListMap<>(),
						/* areProjectsMissingBecauseOfPermissions= */false,
						history.getLatestVersion().lastEdited(), history.getLatestVersion().versionNumber(), languages);
			}
		} catch (StorageException ignore) {
			// Fall back to the default usage info below
		}
		// The fallback uses the current time and version 0 and passes no languages, so such
		// entries carry no profile details.
		return new AnalysisProfileUsageInfoWithProjects(analysisProfileName, new ListMap<>(), false,
				DateTimeUtils.millisNow(), 0);
	}

}
