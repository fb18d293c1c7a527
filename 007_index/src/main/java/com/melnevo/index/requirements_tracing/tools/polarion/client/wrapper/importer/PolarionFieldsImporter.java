package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.concurrent.FutureWithException;

/**
 * Helper class for importing fields and preloading data from and to indexes related to fields like the
 * {@link PolarionWorkItemLinkRoleIndex}, {@link PolarionWorkItemTypeIndex} and defined custom fields.
 * 
 */
public class PolarionFieldsImporter {

	private final PolarionServiceClient polarionClient;
	private final String projectId;

	public PolarionFieldsImporter(String projectId, PolarionServiceClient polarionClient) {
		this.projectId = projectId;
		this.polarionClient = polarionClient;
	}

	/**
	 * Retrieves the custom fields for all included Polarion work item types from Polarion for
	 * export into Melnevo. Waits (blocking) for the custom fields of all work item types to be retrieved.
	 *
	 * @param includedWorkItemTypeIds a list of all work item type ids which should be included in the index
	 * @return a two dimensional map of all custom field types which are defined for all included work item types
	 * retrieved from Polarion for easy lookup by type ID and custom field ID
	 * @throws PolarionServerException in case the fields could not be retrieved
	 * @throws InterruptedException in case the thread was interrupted
	 */
	public @NonNull TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveCustomFieldDefinitions(
			List<String> includedWorkItemTypeIds) throws InterruptedException, PolarionServerException {
		// All requests are started first and only awaited afterwards, so the per-type lookups can
		// run in parallel instead of one after another.
		Map<String, FutureWithException<List<CustomFieldType>, PolarionServerException>> futures = new HashMap<>();
		for (String includedWorkItemType : includedWorkItemTypeIds) {
			futures.put(includedWorkItemType,
					polarionClient.getDefinedCustomFieldTypes(projectId, includedWorkItemType));
		}

		try {
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();

			for (Map.Entry<String, FutureWithException<List<CustomFieldType>, PolarionServerException>> entry : futures
					.entrySet()) {
				String includedWorkItemType = entry.getKey();
				// Blocks until this type's fields arrive; the first failing type aborts the whole
				// method, and results already gathered are dropped.
				List<CustomFieldType> customFieldTypes = entry.getValue().getWithException();

				for (CustomFieldType customField : customFieldTypes) {
					ExternalToolIssueCustomField externalToolIssueCustomField = new ExternalToolIssueCustomField(
							customField.getId(), customField.getName(), false,
							customField.getType().getLocalPart());
					// A field defined for several types is stored once per type, keyed by type ID
					// then field ID.
					allCustomFields.putValue(includedWorkItemType, customField.getId(), externalToolIssueCustomField);
				}
			}

			return allCustomFields;
		} catch (PolarionServerException e) {
			throw new PolarionServerException("Failed to retrieve polarion custom field definitions", e);
		}
	}

	/**
	 * Returns only the available types whose ID is in includedWorkItemTypes. The configured
	 * abbreviation overrides the one from Polarion, and a copy is made only when they differ, so
	 * stored types are never changed.
	 */
	public List<PolarionWorkItemType> retrieveIncludedPolarionWorkItemTypes(
			PolarionWorkItemTypeIndex polarionWorkItemTypeIndex,
			PairList<String, String> includedWorkItemTypes)
			throws PolarionServerException, StorageException, InterruptedException {
		Map<String, String> includedTypeIdToAbbreviation = includedWorkItemTypes.toMap();
		List<PolarionWorkItemType> workItemTypes = new ArrayList<>();

		List<PolarionWorkItemType> availableTypes = polarionWorkItemTypeIndex.getWorkItemTypes(projectId);
		// Null means nothing was stored yet for this project. Only then are types fetched from
		// Polarion and stored; an empty stored list is used as is.
		if (availableTypes == null) {
			availableTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
		}

		for (PolarionWorkItemType type : availableTypes) {
			if (!includedTypeIdToAbbreviation.containsKey(type.getId())) {
				continue;
			}

			String abbreviation = includedTypeIdToAbbreviation.get(type.getId());

			if (type.getAbbreviation().equals(abbreviation)) {
				workItemTypes.add(type);
				continue;
			}

			PolarionWorkItemType updatedType = new PolarionWorkItemType(
					type.getId(),
					type.getName(),
					includedTypeIdToAbbreviation.get(type.getId())
			);
			workItemTypes.add(updatedType);
		}

		return workItemTypes;
	}

	/**
	 * Loads the Polarion work item link roles from Polarion if they have not already been saved to the index yet
	 * or if the roles should be re-read regardless from Polarion and returns a list of all of them.
	 *
	 * @param index the index storing the relationship between each project from Polarion
	 *              and the already retrieved Polarion work item link roles
	 * @param purge whether the Polarion work item link roles should be re-read from Polarion
	 * @return a list of all Polarion work item link roles
	 * @throws PolarionServerException in case the Polarion link roles could not be retrieved
	 * @throws StorageException        in case the data could not be read from / written to the index
	 */
	public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(
			PolarionWorkItemLinkRoleIndex index, boolean purge)
			throws PolarionServerException, StorageException, InterruptedException {
		List<PolarionWorkItemLinkRole> workItemLinkRoles =
				index.getWorkItemLinkRoles(projectId);
		// Without purge, a cached list, even an empty one, is returned without contacting
		// Polarion.
		if (!purge && workItemLinkRoles != null) {
			return workItemLinkRoles;
		}

		workItemLinkRoles = new ArrayList<>();

		try {
			workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(projectId)
					.getWithException());
		} catch (PolarionServerException | InterruptedException e) {
			// An interrupt is also wrapped into PolarionServerException, so the thread's
			// interrupted status is not restored here.
			throw new PolarionServerException("Failed to retrieve polarion work item link roles", e);
		}

		// A copy is stored so later changes to the returned list do not affect what the index
		// holds.
		index.setWorkItemLinkRoles(projectId, new ArrayList<>(workItemLinkRoles));

		return workItemLinkRoles;
	}

	/**
	 * Loads the Polarion work item types from Polarion if they should be reloaded forcibly, otherwise returns the
	 * work item types already saved to the index.
	 *
	 * @param index the index storing the relationship between each project from Polarion
	 *              and the already retrieved Polarion work item types
	 * @param purge whether the Polarion work item types should be re-read from Polarion
	 * @return a list of all Polarion work item types
	 * @throws StorageException in case the data could not be read from / written to the index
	 */
	public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(
			PolarionWorkItemTypeIndex index, boolean purge)
			throws StorageException, PolarionServerException {
		// Without purge this can return null when the index has no entry for the project;
		// retrieveIncludedPolarionWorkItemTypes relies on that to decide whether to fetch.
		if (!purge) {
			// return workItemTypes from index
			return index.getWorkItemTypes(projectId);
		}

		try {
			// query polarions workItemTypes
			ArrayList<PolarionWorkItemType> workItemTypes =
					new ArrayList<>(
							polarionClient.getWorkItemTypes(projectId).getWithException());

			// always add the heading work item type
			workItemTypes.add(new PolarionWorkItemType("heading", "Heading", "H"));

			// store the retrieved workItemTypes into the index
			index.storeWorkItemTypes(projectId, workItemTypes);
			return workItemTypes;
		} catch (PolarionServerException | InterruptedException e) {
			throw new PolarionServerException("Failed to retrieve polarion work item types", e);
		}
	}

	public PolarionServiceClient getPolarionClient() {
		return polarionClient;
	}

}
