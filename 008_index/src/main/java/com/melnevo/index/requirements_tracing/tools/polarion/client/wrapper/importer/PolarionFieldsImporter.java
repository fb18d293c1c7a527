/*
 * Loads a Polarion project's custom field definitions, work item types and link roles through the
 * service client, and keeps types and link roles in the given indexes. Work item types and link
 * roles are read from the index first and fetched from the server only when the index holds
 * nothing for the project or a purge is requested. retrieveIncludedPolarionWorkItemTypes relies on
 * retrieveAndStorePolarionWorkItemTypes with purge set for that fallback. Every method uses only
 * the project id and client fixed at construction.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.jspecify.annotations.NonNull;

/** Imports the field, work item type and link role definitions of a Polarion project. */
public class PolarionFieldsImporter {

	private final PolarionServiceClient polarionClient;

	private final String projectId;

	public PolarionFieldsImporter(String projectId, PolarionServiceClient polarionClient) {
		this.projectId = projectId;
		this.polarionClient = polarionClient;
	}

	/**
	 * Retrieve the custom field definitions as reported by the Polarion server. The result maps from work item type
	 * to custom field id to the custom field definition.
	 */
	public @NonNull TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveCustomFieldDefinitions(
			List<String> includedWorkItemTypeIds) throws InterruptedException, PolarionServerException {
		// Keyed by work item type id; a type listed twice overwrites its earlier future, whose
		// result is then never read.
		Map<String, FutureWithException<List<CustomFieldType>, PolarionServerException>> futures = new HashMap<>();

		// All requests are started before any result is awaited, so waiting happens only in the
		// loop below.
		for (String includedWorkItemType : includedWorkItemTypeIds) {
			futures.put(includedWorkItemType,
					polarionClient.getDefinedCustomFieldTypes(projectId, includedWorkItemType));
		}

		try {
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();
			for (Map.Entry<String, FutureWithException<List<CustomFieldType>, PolarionServerException>> entry : futures
					.entrySet()) {
				String includedWorkItemType = entry.getKey();
				// Blocks until the server answers for this type; a failure for any single type
				// aborts the whole call and no partial map is returned, while InterruptedException
				// propagates unwrapped.
				List<CustomFieldType> customFieldTypes = entry.getValue().getWithException();
				for (CustomFieldType customField : customFieldTypes) {
					ExternalToolIssueCustomField externalToolIssueCustomField = new ExternalToolIssueCustomField(
							customField.getId(), customField.getName(), false,
							customField.getType().getLocalPart());

					allCustomFields.putValue(includedWorkItemType, customField.getId(), externalToolIssueCustomField);
				}
			}
			return allCustomFields;
		} catch (PolarionServerException e) {
			throw new PolarionServerException("Failed to retrieve polarion custom field definitions", e);
		}
	}

	public List<PolarionWorkItemType> retrieveIncludedPolarionWorkItemTypes(
			PolarionWorkItemTypeIndex polarionWorkItemTypeIndex,
			PairList<String, String> includedWorkItemTypes) throws PolarionServerException, StorageException, InterruptedException {
		Map<String, String> includedTypeIdToAbbreviation = includedWorkItemTypes.toMap();

		List<PolarionWorkItemType> workItemTypes = new ArrayList<>();

		List<PolarionWorkItemType> availableTypes = polarionWorkItemTypeIndex.getWorkItemTypes(projectId);
		// Null means nothing has been stored for this project yet; fetching with purge set also
		// stores the types, including the added heading type.
		if (availableTypes == null) {
			availableTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
		}
		// Result order follows the available types, not the configured list, and configured ids
		// that are not available are dropped without error.
		for (PolarionWorkItemType type : availableTypes) {
			if (!includedTypeIdToAbbreviation.containsKey(type.getId())) {
				continue;
			}

			String abbreviation = includedTypeIdToAbbreviation.get(type.getId());
			// A type whose stored abbreviation differs from the configured one is returned as a
			// copy carrying the configured abbreviation; for example, a stored "requirement" with
			// "REQ" configured as "R" yields a copy with "R", and the index itself is left
			// unchanged.
			if (type.getAbbreviation().equals(abbreviation)) {
				workItemTypes.add(type);
			} else {
				PolarionWorkItemType updatedType = new PolarionWorkItemType(type.getId(), type.getName(),
						includedTypeIdToAbbreviation.get(type.getId()));
				workItemTypes.add(updatedType);
			}
		}

		return workItemTypes;
	}

	/** Retrieves and stores work item link roles for the project. */
	public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(
			PolarionWorkItemLinkRoleIndex index, boolean purge) throws PolarionServerException, StorageException, InterruptedException {
		List<PolarionWorkItemLinkRole> workItemLinkRoles = index.getWorkItemLinkRoles(projectId);
		// Purge forces a refetch even when the index already holds roles.
		if (purge || workItemLinkRoles == null) {
			workItemLinkRoles = new ArrayList<>();

			try {
				workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(projectId).getWithException());
			} catch (PolarionServerException | InterruptedException e) {
				// Interruption is reported as a PolarionServerException here, unlike
				// retrieveCustomFieldDefinitions.
				throw new PolarionServerException("Failed to retrieve polarion work item link roles", e);
			}

			// A copy is handed to the index so it does not share the list returned to the caller.
			index.setWorkItemLinkRoles(projectId, new ArrayList<>(workItemLinkRoles));
		}

		return workItemLinkRoles;
	}

	/**
	 * Returns the stored work-item types for the project or retrieves them from the polarion server. Note that if purge
	 * is disabled, nothing is retrieved from the server and the stored work-item types are returned as they are.
	 */
	public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(PolarionWorkItemTypeIndex index,
			boolean purge) throws StorageException, PolarionServerException {
		if (!purge) {
			// This may be null when nothing has been stored for the project yet.
			return index.getWorkItemTypes(projectId);
		}

		try {
			ArrayList<PolarionWorkItemType> workItemTypes = new ArrayList<>(
					polarionClient.getWorkItemTypes(projectId).getWithException());

			// The "Heading" type is always added to the retrieved types.
			workItemTypes.add(new PolarionWorkItemType("heading", "Heading", "H"));
			// The heading type is stored with the others, so later reads from the index also
			// contain it.
			index.storeWorkItemTypes(projectId, workItemTypes);

			return workItemTypes;
		} catch (PolarionServerException | InterruptedException e) {
			throw new PolarionServerException("Failed to retrieve polarion work item types", e);
		}
	}
}
