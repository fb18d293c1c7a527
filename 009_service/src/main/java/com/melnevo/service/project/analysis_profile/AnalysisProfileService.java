/*
 * REST resource under api/analysis-profiles that lists, reads, exports, creates, imports, updates,
 * validates and deletes analysis profiles. Each profile lives in two global indexes:
 * AnalysisProfileVersionedIndex holds its version history, which is the element type the base
 * class manages, and AnalysisProfileIndex holds the profile itself. Writes go through
 * AnalysisProfileUtils.addNewAnalysisProfileVersion, which is handed both indexes. Access uses
 * per-profile basic roles in the ANALYSIS_PROFILES scope: creating a profile makes the caller its
 * owner, and deleting it removes its role assignments. Import, update and validate declare no
 * permission and check it in code instead. Deletion is refused while any project still references
 * the profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroupDifference;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileHistoryVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicatorDifference;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.rules.RulesService;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for managing {@link AnalysisProfile}s and their versions.
 */
@Path("api/analysis-profiles")
public class AnalysisProfileService extends
		ElementListServiceBase<AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory> {

	/**
	 * Needs no declared permission because listElementNames already drops every profile the caller
	 * cannot view.
	 */
	@GET
	@Operation(summary = "Get all analysis profile names", description = "Retrieves the names of all analysis profiles " +
			"visible to the current user.", tags = "Analysis profiles")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis " +
			"profiles visible to current user.")
	public List<String> getAnalysisProfileNames() throws StorageException {
		return listElementNames();
	}

	/**
	 * Retrieves the analysis profile with the given name, if it exists.
	 *
	 * @throws NotFoundException
	 * 		if analysis profile with given name does not exist
	 */
	@GET
	@Path("{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile", description = "Retrieves the analysis profile identified by given name.", tags = "Analysis profiles", responses = @ApiResponse(responseCode = "404", description = "Analysis profile " +
			"with given name does not exist."))
	public AnalysisProfile getAnalysisProfile(@PathParam("analysisProfileName") String analysisProfile) throws StorageException {
		// getElementWithExistsCheck looks up the version history by name and produces the 404 for
		// unknown names. Only the profile carried by that history is returned, not its earlier
		// versions.
		return getElementWithExistsCheck(analysisProfile).getProfile();
	}

	@GET
	@Path("{analysisProfileName}/metadata")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile metadata", description = "Retrieves the analysis profile identified " +
			"by given name and returns its description, languages and tools.", tags = "Analysis profiles", responses =
			@ApiResponse(responseCode = "404",
					description = "Analysis profile with given name does not exist."))
	public AnalysisProfileMetadata getAnalysisProfileMetadata(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		// Uses the same existence-checked lookup as getAnalysisProfile. Only name, description,
		// languages and tools are copied into the smaller metadata object.
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName).getProfile();
		return new AnalysisProfileMetadata(analysisProfile.getName(), analysisProfile.getDescription(),
				analysisProfile.getLanguages(), analysisProfile.getTools());
	}

	@GET
	@Path("{analysisProfileName}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Exports the analysis profile", description = "Retrieves the analysis profile identified by " +
			"given name.", tags = "Analysis profiles")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Analysis profile " +
			"with given name does not exist.")
	public Response exportAnalysisProfile(@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName).getProfile();
		// The profile is serialized in the CURRENT_VERSION format. Only '+' and '#' are rewritten
		// in the download file name, so "C++" becomes "Cplusplus.tsanalysisprofile" and "C#"
		// becomes "Csharp.tsanalysisprofile". Every other character passes through unchanged.
		return ResponseUtils.toFileDownload(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION,
				analysisProfileName.replace("+", "plus").replace("#", "sharp")
						+ ".tsanalysisprofile");
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.DELETE,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Delete analysis profile", description = "Deletes the analysis profile identified by the given" +
			" name from the system", tags = "Analysis profiles", responses = {@ApiResponse(responseCode = "404",
			description = "Analysis profile identified by the given name does not exist."),
			@ApiResponse(responseCode = "400", description = "Can not delete analysis profile because existing " +
					"project(s) still reference the profile " +
					"(you might not be be able to see the project(s) due to lacking permissions).")})
	@Path("{analysisProfileName}")
	public void deleteAnalysisProfile(@Parameter(description = "Name of the analysis profile to delete")
									  @PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		// The order matters. The existence check (404) and the usage check (400) both run before
		// anything is removed, so a rejected delete leaves the history, the roles and the index
		// entry untouched.
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory profileVersionHistory =
				getElementWithExistsCheck(analysisProfileName);
		AnalysisProfile analysisProfile = profileVersionHistory.getProfile();
		checkAnalysisProfileUnused(analysisProfile.getName());
		// The base class removes the version history through deleteElement and the role
		// assignments through deletePermissions.
		deleteElementAndPermissions(profileVersionHistory);
		AnalysisProfileIndex analysisProfileVersionIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// The entry in the plain profile index is removed only if it is present, and only after
		// its history is already gone.
		if (analysisProfileVersionIndex.getProfile(analysisProfileName) != null) {
			analysisProfileVersionIndex.deleteAfterHistoryHasBeenDeleted(analysisProfileName);
		}
	}

	/**
	 * Creates the given {@link AnalysisProfile} and makes the current user its owner.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Create analysis profile", description = "Creates a new analysis profile.", tags = "Analysis " +
			"profiles", responses =
			@ApiResponse(responseCode = "400", description = "Provided analysis profile not consistent."))
	public void createAnalysisProfile(@RequestBody(required = true) AnalysisProfile newProfile) throws StorageException {
		// Validation includes tool checks and runs before either index is opened or written.
		validateAnalysisProfiles(List.of(newProfile), true);
		AnalysisProfileVersionedIndex analysisProfileVersionIndex = openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// Records the first version with the current user as author and a fixed comment, writing
		// both indexes in one call.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionIndex, analysisProfileIndex,
				newProfile, getUser().toString(), "Analysis Profile created");
		// Ownership is assigned only after the history has been stored, because it is read back
		// from the versioned index to get the element.
		createPermissions(analysisProfileVersionIndex.getAnalysisProfileVersionHistory(newProfile.getName()));
	}

	/**
	 * Validates the provided {@link AnalysisProfile}s. Returns null if no issues are found.
	 */
	private @Nullable AnalysisProfileValidationResult validateAnalysisProfiles(List<AnalysisProfile> analysisProfiles,
																			   boolean validateTools)
			throws StorageException {
		// Thin delegate over the global storage system. validateTools is passed through unchanged,
		// and a null result means no issues were found.
		return ProjectValidationUtils.validateAnalysisProfiles(analysisProfiles, serviceInfo.getGlobalStorageSystem(),
				validateTools);
	}

	@POST
	@Path("languages")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Create analysis profile for languages", description = "Creates a new analysis profile only " +
			"based on the given languages, " +
			"checks will fallback to default for each language.", tags = "Analysis profiles")
	public void createAnalysisProfileForLanguages(@QueryParam("name") String name,
												  @QueryParam("languages") Set<ELanguage> languages) throws StorageException {
		// The template covers only the requested languages and the MELNEVO tool. EnumSet.copyOf
		// throws IllegalArgumentException for an empty set that is not itself an EnumSet, so a
		// request without languages fails here before anything is stored.
		ConfigurationTemplate template =
				RulesService.createTemplate(EnumSet.copyOf(languages), EnumSet.of(EAnalysisTool.MELNEVO),
						getGlobalStorageSystem());
		AnalysisProfile newProfile = new AnalysisProfile(name, languages, EnumSet.of(EAnalysisTool.MELNEVO));
		// Fills the new profile's quality indicators from the template's defaults, so every check
		// starts from its default for its language.
		AnalysisProfileUtils.createQualityIndicators(newProfile, template);
		// Reuses the plain create path, so validation, storage and ownership behave exactly as for
		// POST. The create permission has already been enforced by this method's annotation.
		createAnalysisProfile(newProfile);
	}

	/**
	 * Imports an {@link AnalysisProfile}.
	 */
	@POST
	@Path("import")
	@Consumes("multipart/form-data")
	@RequiresNoPermission(description = "Requires Create Analysis Profiles or the permission to edit analysis profiles" +
			" when a profile with the same name already exists.")
	@Operation(summary = "Import analysis profile", description = "Imports an analysis profile.", tags = "Analysis " +
			"profiles")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Provided analysis " +
			"profile not consistent or could not be migrated.")
	public void importAnalysisProfile(
			@FormDataParam("analysis-profile")
			@Parameter(required = true, array =
			@ArraySchema(schema = @Schema(type = "string", format = "binary"))) List<FormDataBodyPart> profiles)
			throws StorageException, MigrationException {
		// Each uploaded part is handled on its own, in order. A failure on a later part leaves the
		// profiles stored from earlier parts in place.
		for (FormDataBodyPart data : profiles) {
			// The raw bytes of the form part are deserialized. Reading a profile that cannot be
			// migrated surfaces as the declared MigrationException.
			AnalysisProfile analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data.getEntityAs(byte[].class));
			String analysisProfileName = analysisProfile.getName();
			// Whether a history already exists under the deserialized name decides both the
			// permission needed and whether ownership is created.
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory existingAnalysisProfile =
					getElement(analysisProfileName);
			AnalysisProfileVersionedIndex analysisProfileVersionedIndex =
					openGlobalIndex(AnalysisProfileVersionedIndex.class);
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
			// A new name needs the global create permission, while an existing name needs EDIT on
			// that profile. This is why the annotation declares no permission.
			if (existingAnalysisProfile == null) {
				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
			} else {
				checkEditPermission(analysisProfileName);
			}
			// For an existing name the imported profile is appended as a new version rather than
			// replacing the history.
			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile, getUser().toString(), "Analysis Profile imported");
			// Only newly created profiles get the importer as owner. Existing profiles keep their
			// current role assignments.
			if (existingAnalysisProfile == null) {
				createPermissions(analysisProfileVersionedIndex.getAnalysisProfileVersionHistory(analysisProfileName));
			}
		}
	}

	/**
	 * Returns whether the current user has view permission for the profile with the given name.
	 */
	private boolean hasViewPermission(String analysisProfileName) {
		// Used as the filter in listElementNames to hide profiles the caller may not view.
		return getPermissions().hasBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
	}

	/**
	 * Check if the current user has edit permission for the profile with the given name.
	 */
	private void checkEditPermission(String analysisProfileName) {
		// Enforces EDIT in code for the endpoints whose annotations declare no permission: import
		// of an existing name, update, and validate.
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.EDIT);
	}

	@PUT
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@Operation(summary = "Update analysis profile", description = "Updates the analysis profile identified by the " +
			"given name with the value in the request body.", tags = "Analysis profiles")
	public void updateAnalysisProfile(@Parameter(description = "A comment similar to git commit messages associated " +
			"with the changes made in the analysis profile")
									  @QueryParam(value = "analysisProfileEditComment") String analysisProfileEditComment,
									  @RequestBody(required = true) AnalysisProfile newProfile) throws StorageException {
		// Validation runs before the permission check and before any index is opened. The edit
		// check uses the name inside the submitted body, which is also the key the new version is
		// stored under.
		validateAnalysisProfiles(List.of(newProfile), true);
		String analysisProfileName = newProfile.getName();
		checkEditPermission(analysisProfileName);
		GlobalStorageSystem globalStorageSystem = serviceInfo.getIndexLayer().openGlobalStorageSystem();
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex =
				globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		// The system version, which carries newly available checks into the stored profile, is
		// written before the user's version, so the user's edited profile ends up as the latest
		// entry.
		createNewCheckUpdateLogEntry(newProfile, analysisProfileName, analysisProfileVersionedIndex,
				analysisProfileIndex);
		// analysisProfileEditComment comes from an optional query parameter and is stored as
		// given, including null when it is absent.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
				newProfile, getUser().toString(), analysisProfileEditComment);
	}

	@POST
	@Path("validate")
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "Analysis profile " +
			"successfully validated without errors or warnings.")
	@Operation(summary = "Validate analysis profile", description = "Validates the analysis profile provided in the " +
			"request body.", tags = "Analysis profiles")
	public @Nullable AnalysisProfileValidationResult validateAnalysisProfile(@RequestBody(required = true) AnalysisProfile analysisProfile) throws StorageException {
		// Edit permission is checked before validating, so callers cannot probe profiles they may
		// not edit.
		checkEditPermission(analysisProfile.getName());
		try {
			// First pass validates the submitted profile alone, including its tools.
			validateAnalysisProfiles(List.of(analysisProfile), true);
			// The submitted profile is placed first, followed by every other profile used by
			// projects that reference it.
			List<AnalysisProfile> profilesToValidate = Stream.concat(Stream.of(analysisProfile),
					getProfilesFromCommonCodeScopes(analysisProfile).stream()).toList();
			// When no other profile shares a project with this one, only the single-profile pass
			// above applies, and null (HTTP 204) is returned.
			if (profilesToValidate.size() <= 1) {
				return null;
			}
			// Second pass validates all related profiles together without tool checks, catching
			// conflicts between profiles used in the same projects.
			AnalysisProfileValidationResult analysisProfileValidationResult =
					validateAnalysisProfiles(profilesToValidate, false);
			if (analysisProfileValidationResult == null) {
				return null;
			}
			return analysisProfileValidationResult;
		} catch (StorageException e) {
			// A storage failure during validation is reported as a validation result instead of an
			// error response.
			return AnalysisProfileValidationResult.from(e);
		}
	}

	/**
	 * Returns all {@link AnalysisProfile} from common code scopes.
	 * This includes profiles used by projects that share code and these projects, as well as profile usages are visible to the current user.
	 */
	private @NonNull Collection<AnalysisProfile> getProfilesFromCommonCodeScopes(AnalysisProfile newProfile)
			throws StorageException {
		// The usage info holds only projects visible to the caller. Null means no visible project
		// uses the profile, which yields an empty result.
		AnalysisProfileUsageInfoWithProjects usageInfoForProfile = getUsageInfoForProfile(newProfile.getName());
		if (usageInfoForProfile == null) {
			return new ArrayList<>();
		}
		// The keys are the IDs of the projects that reference the profile. Their configurations
		// are loaded to find the other profiles each of them uses.
		List<PublicProjectId> referencedProjects =
				new ArrayList<>(usageInfoForProfile.getCodeScopesByReferencedProjectIds().getKeys());
		List<ProjectConfiguration> projectConfigurations =
				ProjectConfigurationUtils.getProjectConfigurations(referencedProjects, getIndexLayer());
		// Keyed by profile name, so a profile shared by several projects appears once. For
		// example, if projects A and B both use "Java" and "Web" alongside this profile, the map
		// ends with exactly two entries.
		Map<String, AnalysisProfile> relatedProfilesFromCodeScopes = new HashMap<>();
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			// The profile under validation is excluded by name, so its stored copy is not mixed in
			// with the submitted one.
			List<String> relatedAnalysisProfileNames =
					projectConfiguration.getAnalysisProfileNames().stream()
							.filter(name -> !name.equals(newProfile.getName())).toList();
			List<AnalysisProfile> relatedAnalysisProfiles =
					getIndexLayer().openGlobalIndex(AnalysisProfileIndex.class).getProfiles(relatedAnalysisProfileNames,
							true);
			relatedAnalysisProfiles.forEach(profile -> relatedProfilesFromCodeScopes.put(profile.getName(), profile));
		}
		return relatedProfilesFromCodeScopes.values();
	}

	/**
	 * Adds newly available checks to the currently stored {@link AnalysisProfile} and stores the result as a new
	 * version created by the system.
	 */
	private static void createNewCheckUpdateLogEntry(AnalysisProfile newProfile, String analysisProfileName,
													 AnalysisProfileVersionedIndex analysisProfileVersionedIndex,
													 AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// The stored profile is compared with the submitted one. A name that has not been stored
		// yet has nothing to update, so the method returns.
		AnalysisProfile currentProfile = analysisProfileIndex.getProfile(analysisProfileName);
		if (currentProfile == null) {
			return;
		}
		AnalysisProfileHistoryVersionComparison difference =
				AnalysisProfileEditVersionComparison.getAnalysisProfileComparison(currentProfile, newProfile);
		// Walks every group difference of every quality-indicator difference and applies the added
		// checks to the matching group of the stored profile.
		for (QualityIndicatorDifference indicatorDifference : difference.profileDifference().qualityIndicatorDifference()) {
			for (AnalysisGroupDifference analysisGroupDifference : indicatorDifference.analysisGroupDifferences()) {
				String qualityIndicatorName = indicatorDifference.name();
				// For a renamed indicator the stored profile still uses the old name, so oldName
				// is used to find the group there.
				if (indicatorDifference.oldName() != null) {
					qualityIndicatorName = indicatorDifference.oldName();
				}
				AnalysisGroup currentGroup = AnalysisProfileUtils.getAnalysisGroupByName(currentProfile,
						qualityIndicatorName,
						analysisGroupDifference.name());
				// Each added check is a pair whose first element is passed as the option key and
				// whose second as its value.
				for (String[] addedCheck : analysisGroupDifference.addedChecks()) {
					currentGroup.setOptionValue(addedCheck[0], addedCheck[1]);
				}
			}
		}
		// The system version is written whenever a stored profile exists, even when the loops
		// above added no checks. It is authored by "[System]" rather than by the current user.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
				currentProfile, "[System]",
				"Profile updated by System (Newly available checks added)");
	}

	/**
	 * Returns the name of all analysis profiles to which the current user has view permission.
	 */
	private List<String> listElementNames() throws StorageException {
		// Names come from the plain profile index, not from the version histories, and are
		// filtered by view permission one by one.
		return openGlobalIndex(AnalysisProfileIndex.class).getAllProfiles().stream()
				.map(NamedConfigurableObjectBase::getName)
				.filter(this::hasViewPermission)
				.toList();
	}

	/**
	 * The profile name is the key under which histories are stored, read and removed by the
	 * element hooks below.
	 */
	private static String getElementKey(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory element) {
		return element.analysisProfileName();
	}

	/**
	 * Checks if is analysis profile is still used by any project. Throws an {@link BadRequestException} if that is the case.
	 */
	private void checkAnalysisProfileUnused(String analysisProfileName) throws StorageException {
		// Only usage visible to the caller is returned here. Usage the caller cannot see is
		// reported through the flag checked below.
		AnalysisProfileUsageInfoWithProjects usageInfo = getUsageInfoForProfile(analysisProfileName);
		if(usageInfo == null) {
			return;
		}

		// Visible referencing projects are named in the message as their IDs joined by commas.
		if (!usageInfo.getCodeScopesByReferencedProjectIds().isEmpty()) {
			throw new BadRequestException("Can not delete profile because the following projects still reference the" +
					" profile: " + StringUtils.concat(usageInfo.getCodeScopesByReferencedProjectIds().getKeys(), ","));
		}

		// Even with no visible references, deletion is refused when some referencing projects are
		// hidden from the caller by permissions.
		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException("Can not delete profile because there are projects referencing the profile," +
					" which you are not able to see because of your permissions. " +
					"Please contact your administrator to resolve this situation.");
		}
	}

	/**
	 * Returns the usage info for the {@link AnalysisProfile} with the given name.
	 * Returns null if no usage info is found for the profile.
	 */
	private @Nullable AnalysisProfileUsageInfoWithProjects getUsageInfoForProfile(String analysisProfileName) throws StorageException {
		// Builds the usage map for all profiles from the project index and the caller's
		// permissions, then picks the one requested. A name with no entry yields null.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile =
				AnalysisProfileInfoService.getProjectsByProfile(openGlobalIndex(ProjectIndex.class), getPermissions(),
						true, serviceInfo.getIndexLayer());
		return projectsByProfile.get(analysisProfileName);
	}

	@Override
	protected void createPermissions(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement) throws StorageException {
		// Makes the current user owner of the role instance named after the profile in the
		// ANALYSIS_PROFILES scope.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
				newElement.analysisProfileName());
	}

	@Override
	protected void deleteElement(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory elementToDelete) throws StorageException {
		// Removes only the version history. The entry in the plain profile index is removed
		// separately by deleteAnalysisProfile.
		getIndex().removeAnalysisProfileVersionHistory(getElementKey(elementToDelete));
	}

	@Override
	protected void deletePermissions(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory deletedElement) throws StorageException {
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.ANALYSIS_PROFILES,
				deletedElement.analysisProfileName());
	}

	@Override
	protected AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory getElement(String elementName) throws StorageException {
		return getIndex().getAnalysisProfileVersionHistory(elementName);
	}

	@Override
	protected void updateElement(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory oldElement,
								 AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement) throws StorageException {
		// Writes under the new element's key, exactly as createElement does, so an update replaces
		// the stored history for that name.
		getIndex().setAnalysisProfileVersionHistory(getElementKey(newElement), newElement);
	}

	@Override
	protected void createElement(AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory newElement) throws StorageException {
		getIndex().setAnalysisProfileVersionHistory(getElementKey(newElement), newElement);
	}

	private AnalysisProfileVersionedIndex getIndex() throws StorageException {
		// Opens the versioned index on every call rather than caching it, so each hook gets it
		// from the storage system afresh.
		return openGlobalIndex(AnalysisProfileVersionedIndex.class);
	}
}
