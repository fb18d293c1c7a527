/*
 * Serves REST endpoints to list, create, update and delete external finding descriptions, each
 * requiring the EDIT_EXTERNAL_FINDINGS_SCHEMA global permission. The endpoints call helper methods
 * of ExternalFindingsSchemaServiceBase, and the overrides here implement the storage steps against
 * the global ExternalFindingsGroupDescriptionIndex. Every override works on descriptions of the
 * CUSTOM analysis tool only. After a create or an update, the CUSTOM message manager is rebuilt
 * from what is stored.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.versioning.PublicApi;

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
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for configuring external finding descriptions.
 */
@Path("api/external-findings/descriptions")
public class ExternalFindingsDescriptorService
		extends ExternalFindingsSchemaServiceBase<ExternalFindingsDescription> {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(
			summary = "Get external finding descriptions",
			description = "Retrieves all external finding descriptions available in the system",
			tags = "Findings"
	)
	public List<ExternalFindingsDescription> getExternalFindingsDescriptions() throws StorageException {
		// This delegates to the getAllElementsFromIndex override below, so only CUSTOM-tool
		// descriptions are listed.
		return getAllElementsFromIndex();
	}

	@DELETE
	@Path("{externalFindingDescriptionName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(
			summary = "Remove external finding description",
			description = "Removes the external finding description identified by the given name",
			responses = @ApiResponse(
					responseCode = "404",
					description = "External finding description with given name could not be found"),
			tags = "Findings"
	)
	public void deleteExternalFindingDescription(
			@Parameter(description = "Name of the finding description to remove") @PathParam("externalFindingDescriptionName") String descriptionName) throws StorageException {
		// The path value goes to the base class's getElementWithExistsCheck. The 404 documented
		// above covers a description that cannot be found.
		ExternalFindingsDescription description = getElementWithExistsCheck(descriptionName);
		// Removal runs through the deleteElement override, which uses only the found description's
		// type ID.
		deleteElement(description);
	}

	@PUT
	@Path("{externalFindingDescriptionTypeId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(
			summary = "Update external finding description",
			description = "Update the external finding description identified by the given name.",
			responses = {@ApiResponse(
					responseCode = "404",
					description = "External finding description with given name could not be found."),
					@ApiResponse(
							responseCode = "400",
							description = "No type ID for finding description provided."),
					@ApiResponse(
							responseCode = "400",
							description = "Inconsistent type IDs provided."),
					@ApiResponse(
							responseCode = "400",
							description = "The given analysis tool is not supported as an external tool for custom findings."
					)},
			tags = "Findings"
	)
	public void updateExternalFindingDescription(
			@Parameter(description = "ID of the finding description to update") @PathParam("externalFindingDescriptionTypeId") String descriptionTypeId,
			@RequestBody(required = true)
					ExternalFindingsDescription newDescription
	) throws StorageException {
		// The stored description is loaded first so that updateElement can compare its type ID
		// with the one in the request body.
		ExternalFindingsDescription oldDescription = getElementWithExistsCheck(descriptionTypeId);

		updateElement(oldDescription, newDescription);
		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// All CUSTOM descriptions are read back after the store, so the message manager is rebuilt
		// from the full current list rather than from the changed entry alone.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(EAnalysisTool.CUSTOM,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM)
		);
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(
			summary = "Create external finding description",
			description = "Create a new external finding description in the system.",
			responses = {@ApiResponse(
					responseCode = "400",
					description = "The provided external finding description is invalid."),
					@ApiResponse(
							responseCode = "400",
							description = "The given analysis tool is not supported as an external tool for custom findings."
					)
			},
			tags = "Findings"
	)
	public void createExternalFindingDescription(
			@RequestBody(required = true)
					ExternalFindingsDescription newDescription) throws StorageException {
		// createElement validates and stores the description; the message manager is then
		// refreshed from the stored list, the same as after an update.
		createElement(newDescription);
		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(EAnalysisTool.CUSTOM,
				storageIndex.getDescriptions(EAnalysisTool.CUSTOM)
		);

	}

	@Override
	protected void deleteElement(ExternalFindingsDescription elementToDelete) throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		// The description is deleted by its type ID within the CUSTOM tool; its other fields play
		// no part.
		storageIndex.deleteDescription(elementToDelete.getTypeId(), EAnalysisTool.CUSTOM);
	}

	@Override
	protected void updateElement(ExternalFindingsDescription oldElement, ExternalFindingsDescription newElement)
			throws StorageException {
		String typeId = newElement.getTypeId();
		// A null or empty type ID in the body gets its own 400 message before the consistency
		// check runs.
		if (null == typeId || StringUtils.isEmpty(typeId)) {
			throw new BadRequestException("No type ID for finding description provided.");
		}

		// For example, path ID "lint-1" loads the stored description "lint-1"; a body carrying
		// "lint-2" fails here with 400 and nothing is stored.
		if (!oldElement.getTypeId().equals(newElement.getTypeId())) {
			throw new BadRequestException("Inconsistent type IDs provided.");
		}

		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		try {
			// The single new description is written as a one-element list. An IOException becomes
			// a 500, while a StorageException from opening the index propagates unchanged.
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save external finding description.", e);
		}
	}

	@Override
	protected void createElement(ExternalFindingsDescription newElement) throws StorageException {
		// validateIdentifiers returns text only when the identifiers are invalid. That text is
		// appended to the 400 message and nothing is stored.
		Optional<String> errorMessage = newElement.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException(
					"The provided external finding description is invalid: " + errorMessage.get());
		}

		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		try {
			// The store works as in updateElement, with an IOException mapped to a 500 with a
			// shorter message.
			storageIndex.storeDescriptions(Collections.singletonList(newElement), EAnalysisTool.CUSTOM);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not save description", e);
		}
	}

	@Override
	protected ExternalFindingsDescription getElementFromIndex(String findingsDescriptorTypeId)
			throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		// The type ID is looked up within the CUSTOM tool, and the result is returned as the index
		// gives it, with no null check here.
		return storageIndex.getDescription(findingsDescriptorTypeId, EAnalysisTool.CUSTOM);
	}

	@Override
	protected List<ExternalFindingsDescription> getAllElementsFromIndex() throws StorageException {
		ExternalFindingsGroupDescriptionIndex storageIndex =
				openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		return storageIndex.getDescriptions(EAnalysisTool.CUSTOM);
	}

	@Override
	protected String getName(ExternalFindingsDescription externalFindingsDescription) {
		// This returns the description's display name, not its type ID.
		return externalFindingsDescription.getName();
	}
}
