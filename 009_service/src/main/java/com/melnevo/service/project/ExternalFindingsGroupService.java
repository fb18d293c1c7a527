/*
 * Serves the REST endpoints under api/external-findings/groups that list, create, update and
 * delete custom external analysis groups, each requiring the EDIT_EXTERNAL_FINDINGS_SCHEMA global
 * permission. The public endpoints hand work to overridden hooks of the list-service base class,
 * and those hooks open the global ExternalFindingsGroupDescriptionIndex and touch only groups
 * stored for EAnalysisTool.CUSTOM. Creation rejects a name already used by a configured or stored
 * group, then validates and stores the group. Update needs the path name and the body name to be
 * equal. Deletion removes the group from the index and then writes a new version of the profiles
 * from the profile history index with that group removed.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * REST service for managing external finding groups.
 */
@Path("api/external-findings/groups")
public class ExternalFindingsGroupService extends ExternalFindingsSchemaServiceBase<ExternalAnalysisGroup> {

	/**
	 * Returns all available group descriptions.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Get external analysis groups", description = "Retrieves all the available analysis groups in the system.", tags = "Findings")
	public List<ExternalAnalysisGroup> getExternalFindingsGroups() throws StorageException {
		// Delegates to the index lookup, so the result holds only groups stored under the CUSTOM
		// tool, not the built-in analysis groups.
		return getAllElementsFromIndex();
	}

	/**
	 * Removes the given finding group
	 */
	@DELETE
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Remove external analysis group", description = "Removes the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not"
					+ " be found") }, tags = "Findings")
	public void deleteExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName)
			throws StorageException {
		// The stored group, not the raw path string, goes to deleteElement, so the index delete
		// and the profile cleanup both use the name as stored.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		deleteElement(analysisGroup);
	}

	/**
	 * Update the given finding group.
	 */
	@PUT
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Update external analysis group", description = "Updates the external analysis group identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "External analysis group with given name could not"
					+ " be found"),
			@ApiResponse(responseCode = "400", description = "Inconsistent group name provided.") }, tags = "Findings")
	public void updateExternalAnalysisGroup(
			@Parameter(description = "Name of the external analysis group to remove") @PathParam("groupName") String groupName,
			@RequestBody(required = true) ExternalAnalysisGroup newValue) throws StorageException {
		// The stored group is fetched first so updateElement can compare its name with the body's;
		// a body naming another group is rejected rather than written under its own name.
		ExternalAnalysisGroup analysisGroup = getElementWithExistsCheck(groupName);
		updateElement(analysisGroup, newValue);
	}

	/**
	 * Create a new external finding group.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates a new external analysis group.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external analysis group provided.") }, tags = "Findings")
	public void createExternalAnalysisGroup(@RequestBody(required = true) ExternalAnalysisGroup newValue)
			throws StorageException {
		// createElement checks for a name clash before validation and storage, so nothing is
		// written for a duplicate name.
		createElement(newValue);
	}

	/**
	 * Deletes the external analysis group from the external finding group index
	 * and makes sure that this external analysis group is deleted from all
	 * existing analysis profiles.
	 */
	@Override
	protected void deleteElement(ExternalAnalysisGroup elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		String groupName = elementToDelete.getGroupName();
		// The index entry is removed before the profiles are rewritten; if rewriting a profile
		// then fails, the group is already gone from the index.
		storageIndex.deleteGroup(groupName, EAnalysisTool.CUSTOM);
		deleteGroupFromAnalysisProfiles(groupName);
	}

	@Override
	protected void updateElement(ExternalAnalysisGroup oldElement, ExternalAnalysisGroup newElement)
			throws StorageException {
		// Groups are keyed by name, so renaming through this endpoint is refused with a 400; the
		// comparison is exact and case-sensitive, so "Foo" against "foo" is rejected too.
		if (!oldElement.getGroupName().equals(newElement.getGroupName())) {
			throw new BadRequestException("Inconsistent group name in request.");
		}
		// No duplicate-name check runs here, because the group being replaced is expected to exist
		// already.
		validateAndStoreAnalysisGroup(newElement, openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class));
	}

	@Override
	protected void createElement(ExternalAnalysisGroup newElement) throws StorageException {
		ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		// The clash check runs before validation, so a taken name is reported even when the group
		// would also fail validation.
		checkGroupNotAlreadyExists(newElement, findingsGroupDescriptionIndex);
		validateAndStoreAnalysisGroup(newElement, findingsGroupDescriptionIndex);
	}

	private void validateAndStoreAnalysisGroup(ExternalAnalysisGroup newElement,
			ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex) throws StorageException {
		validateGroup(newElement);
		try {
			// storeGroups takes a list, so the single group is wrapped; an IOException while
			// writing becomes a 500 response.
			findingsGroupDescriptionIndex.storeGroups(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save finding group", e);
		}
	}

	private void checkGroupNotAlreadyExists(ExternalAnalysisGroup newElement,
			ExternalFindingsGroupDescriptionIndex findingsGroupDescriptionIndex) throws StorageException {
		ConfigurationTemplate configurationTemplate;
		try {
			// The template is built for every language and every analysis tool, so the name set
			// covers every group any configuration could define, not just those for one project's
			// languages.
			configurationTemplate = ConfigRegistry.getInstance()
					.createConfigurationTemplate(EnumSet.allOf(ELanguage.class), EnumSet.allOf(EAnalysisTool.class),
							getGlobalStorageSystem());
			// Names from configured groups and from stored custom groups are merged into one set;
			// contains then does an exact string match.
			Set<String> existingGroupNames = new HashSet<>();
			existingGroupNames
					.addAll(CollectionUtils.mapToSet(configurationTemplate.getAnalysisGroups(), AnalysisGroupDescriptor::getName));
			existingGroupNames.addAll(CollectionUtils
					.mapToSet(findingsGroupDescriptionIndex.getAllGroups(), ExternalAnalysisGroup::getGroupName));

			if (existingGroupNames.contains(newElement.getGroupName())) {
				// Thrown as the declared StorageException, so it leaves the method by the same
				// path as index failures.
				throw new StorageException(
						"There already exists an analysis group with the name '" + newElement.getGroupName() + "'");
			}
		} catch (ProjectConfigurationException e) {
			// A failure while building the configuration template becomes a 500 response, not a
			// 400.
			throw new InternalServerErrorException("Could not save finding group", e);
		}
	}

	@Override
	protected ExternalAnalysisGroup getElementFromIndex(String externalAnalysisGroupName) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		// Per the base class contract this yields null when no custom group has the name.
		return storageIndex.getGroup(externalAnalysisGroupName, EAnalysisTool.CUSTOM);
	}

	@Override
	protected List<ExternalAnalysisGroup> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		return storageIndex.getGroups(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalAnalysisGroup externalAnalysisGroup) {
		// The group name serves as the element's key for the base-class operations.
		return externalAnalysisGroup.getGroupName();
	}

	/** Validates identifiers and mapping regex. */
	private static void validateGroup(ExternalAnalysisGroup group) {
		// Identifier checks run before the regex check, so a group with both problems reports only
		// the identifier error.
		Optional<String> errorMessage = group.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException(
					"Error validating external analysis group " + group.getGroupName() + ": " + errorMessage.get());
		}
		try {
			// The pattern is compiled only to test its syntax and is then dropped; export later
			// compiles this mapping to filter descriptions. A mapping such as "[abc" throws
			// PatternSyntaxException and yields a 400 that quotes the regex.
			Pattern.compile(group.getMapping());
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Error validating external analysis group " + group.getGroupName()
					+ ": Invalid regex: \"" + group.getMapping() + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the given external analysis group from all existing analysis
	 * profiles.
	 */
	private void deleteGroupFromAnalysisProfiles(String groupName) throws StorageException {
		AnalysisProfileVersionedIndex versionIndex = openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		// Only the second list of the returned histories is walked; for each entry its current
		// profile is taken.
		List<AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory> profileHistories = versionIndex
				.getAllAnalysisProfileHistories().getSecondList();
		for (AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory historyEntry : profileHistories) {
			AnalysisProfile profile = historyEntry.getProfile();
			// removeGroupByName changes the profile in place, and the code then records a new
			// version for every profile in the list, with no check that the group was present. The
			// version is stamped with the current user and a fixed message.
			profile.removeGroupByName(groupName);
			AnalysisProfileUtils.addNewAnalysisProfileVersion(versionIndex, analysisProfileIndex, profile,
					getUser().toString(), "Profile updated by System(Delete group from all analysis profiles)");
		}
	}

}
