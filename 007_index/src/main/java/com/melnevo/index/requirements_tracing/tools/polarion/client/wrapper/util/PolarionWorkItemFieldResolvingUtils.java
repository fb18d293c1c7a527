/*
 * Static helpers that turn Polarion work item fields into plain strings for spec items: assignee
 * ids, category names, description text, linked item ids per link role and custom field values.
 * They also resolve the document, document title, plans and module folder a work item belongs to.
 * Module and plan lookups go through a PolarionExternalElementCache; server errors there are
 * logged and the value dropped, while interruption propagates. The list of lists from
 * resolveLinkedWorkItems is positional, and getWorkItemParentIds relies on its role names list
 * being aligned with those positions.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.planning.Plan;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.Custom;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionExternalElementCache;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to map Polarion Fields and fields that reference other Polarion elements to their representing String values.
 */
public class PolarionWorkItemFieldResolvingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In a linked work item URI, the id follows this marker.
	 */
	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";

	/** used to separate the document Id from the {@link Module} ID */
	private static final String DOCUMENT_ID_SEPARATOR = "#";

	/**
	 * Start of a revision suffix in a linked work item id, which is cut off.
	 */
	private static final String REVISION_SEPARATOR = "%";

	/**
	 * In a module URI, the folder starts right after this prefix.
	 */
	private static final String MODULE_FOLDER_PREFIX = "{moduleFolder}";


	/**
	 * @param item the {@link WorkItem} which {@link com.polarion.alm.ws.client.types.projects.User}s are to be resolved
	 */
	public static List<String> resolveWorkItemAssignees(WorkItem item) {
		// A null or empty array gives an empty list. The values collected are user ids, not
		// display names.
		User[] assignees = item.getAssignee();
		List<String> usernames = new ArrayList<>();
		if (assignees != null && assignees.length > 0) {
			usernames.addAll(Arrays.stream(assignees).map(User::getId).collect(Collectors.toList()));
		}
		return usernames;
	}


	/**
	 * @param item the {@link WorkItem} which components are to be resolved
	 */
	public static List<String> resolveWorkItemComponents(WorkItem item) {
		// A null array gives an empty list; otherwise each category's name is collected.
		Category[] categories = item.getCategories();
		List<String> components = new ArrayList<>();
		if (categories != null) {
			components.addAll(Arrays.stream(categories).map(Category::getName).collect(Collectors.toList()));
		}
		return components;
	}


	/**
	 * @param item the {@link WorkItem} which descriptions are to be resolved
	 */
	public static String resolveWorkItemDescription(WorkItem item) {
		Text description = item.getDescription();
		// A missing description yields an empty string.
		String melnevoDescription = "";
		if (description != null) {
			melnevoDescription = description.getContent();
		}
		return melnevoDescription;
	}

	public static List<String> getWorkItemParentIds(List<String> includedLinkRoles,
													List<List<String>> includedWorkItems) {
		List<String> parentIds = new ArrayList<>();
		// Only the first "has parent" entry is used, and includedWorkItems must be aligned with
		// the role list. For example, roles ["has parent","relates to"] with items
		// [["A-1"],["A-2"]] give ["A-1"].
		int index = includedLinkRoles.indexOf("has parent");
		if (index != -1) {
			List<String> ids = includedWorkItems.get(index);
			if (ids != null && !ids.isEmpty()) {
				parentIds.addAll(ids);
			}
		}
		return parentIds;
	}


	/**
	 * @param item                       the {@link WorkItem} which liked work items and their {@link PolarionWorkItemLinkRole}s
	 *                                   are to be resolved
	 * @param includedWorkItemLinkRoles  {@link Collection} of {@link PolarionWorkItemLinkRole}s to be included in the resolution
	 */
	public static List<List<String>> resolveLinkedWorkItems(WorkItem item, Collection<PolarionWorkItemLinkRole> includedWorkItemLinkRoles) {
		List<List<String>> linkedSpecItems = new ArrayList<>();
		LinkedWorkItem[] linkedWorkItems = item.getLinkedWorkItems();
		LinkedWorkItem[] linkedWorkItemsDerived = item.getLinkedWorkItemsDerived();

		// Each role adds up to two lists: forward links if it has a name, and derived links if it
		// has an opposite name. Both are filtered by the role id. A role with both names therefore
		// occupies two consecutive positions in the result.
		for (PolarionWorkItemLinkRole workItemLinkRole : includedWorkItemLinkRoles) {
			if (workItemLinkRole.getName() != null) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItems));
			}
			if (workItemLinkRole.getOppositeName() != null) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItemsDerived));
			}
		}
		return linkedSpecItems;
	}

	private static List<String> getIncludedWorkItemIds(PolarionWorkItemLinkRole workItemLinkRole,
													   LinkedWorkItem[] linkedWorkItems) {
		// The returned empty list is immutable, so callers must not add to it.
		if (linkedWorkItems == null || linkedWorkItems.length == 0) {
			return Collections.emptyList();
		}

		List<String> result = new ArrayList<>();
		List<LinkedWorkItem> includedLinkedWorkItems =
				Arrays.stream(linkedWorkItems).filter(workItem ->
						workItem.getRole() != null && workItem.getRole().getId().equals(
								workItemLinkRole.getId())).collect(Collectors.toList());


		if (!includedLinkedWorkItems.isEmpty()) {
			for (LinkedWorkItem includedLinkedWorkItem : includedLinkedWorkItems) {
				String linkedWorkItemUri = includedLinkedWorkItem.getWorkItemURI();
				String linkedWorkItemIdFront = StringUtils.getLastPart(linkedWorkItemUri, WORK_ITEM_ID_SEPARATOR);
				// Everything from the first "%" on is dropped; for example, "A-7%1234" becomes
				// "A-7".
				int revIndex = linkedWorkItemIdFront.indexOf(REVISION_SEPARATOR);
				if (revIndex != -1) {
					linkedWorkItemIdFront = linkedWorkItemIdFront.substring(0, revIndex);
				}
				result.add(linkedWorkItemIdFront);
			}
		}

		return result;
	}


	/**
	 * @param item                           the {@link WorkItem} which custom fields are to be resolved
	 * @param customFieldsByFieldIdByWorkItemType {@link TwoDimHashMap} containing all custom fields of {@link WorkItem}s
	 */
	public static List<ExternalToolIssueCustomField> resolveWorkItemCustomFields(WorkItem item,
																		  TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFieldsByFieldIdByWorkItemType) {

		Custom[] workItemCustomFields = item.getCustomFields();
		Set<ExternalToolIssueCustomField> specItemCustomFields = new HashSet<>();

		// The item's type id selects the field definitions; an unknown type gives an empty list
		// even if the item carries custom fields.
		Collection<ExternalToolIssueCustomField> customFieldsForWorkItemType = customFieldsByFieldIdByWorkItemType.getValuesByFirstKey(
				item.getType().getId());
		if (customFieldsForWorkItemType == null) {
			return Collections.emptyList();
		}
		// Every field defined for the type is returned and first reset to "", so fields the item
		// leaves unset come back as "". The returned objects are the definitions held in the map,
		// so their values are overwritten by the next call for the same type.
		for (ExternalToolIssueCustomField customFieldForWorkItemType : customFieldsForWorkItemType) {
			specItemCustomFields.add(customFieldForWorkItemType);
			customFieldForWorkItemType.setValue("");
		}
		// An item without custom fields gets every defined field with the value "".
		if (workItemCustomFields == null) {
			return new ArrayList<>(specItemCustomFields);
		}
		for (Custom workItemCustomField : workItemCustomFields) {
			Object workItemCustomFieldValue = workItemCustomField.getValue();
			ExternalToolIssueCustomField customField =
					customFieldsByFieldIdByWorkItemType.getValue(item.getType().getId(),
							workItemCustomField.getKey());
			// A value whose key has no definition for this type is logged and left out of the
			// result.
			if (customField == null) {
				LOGGER.error("The definition of custom field " + workItemCustomField.getKey() + " not found in the " +
						"custom field schema for work items of type " + item.getType().getId() + " when trying to" +
						" resolve custom " +
						"fields of the work item " + item.getId());
			} else {
				// The mapped value may be null, which replaces the "" set earlier.
				String mappedCustomFieldValue = getMappedCustomFieldValue(customField, workItemCustomFieldValue);
				customField.setValue(mappedCustomFieldValue);
			}
		}
		return new ArrayList<>(specItemCustomFields);
	}

	@SuppressWarnings("java:S3655")
	/**
	 * @return The document this workItem is in if {@link Module#getId()} is not {@code null} and the caller was authorized to retrieve the <code>Module</code>.
	 */
	public static Optional<String> resolveDocumentId(WorkItem workItem,
													 PolarionExternalElementCache elementCache) throws InterruptedException {
		// Empty when the item has no module URI, the module lookup fails with a server error, or
		// the module id is null.
		return getReferencedModule(workItem, elementCache).map(Module::getId);
	}

	@SuppressWarnings("java:S3655")
	/**
	 * @return The document title of the document this work item is in if {@link Module#getTitle()} is not {@code null} and the caller was authorized to retrieve the title.
	 */
	public static Optional<String> resolveDocumentTitle(WorkItem workItem,
														PolarionExternalElementCache elementCache) throws InterruptedException {
		// Same lookup as resolveDocumentId but yields the module title, which is empty when the
		// title is null.
		return getReferencedModule(workItem, elementCache).map(Module::getTitle);
	}

	@SuppressWarnings("java:S3655")
	/**
	 * @return The plans this workItem contains
	 */
	public static List<String> resolvePlans(WorkItem workItem,
											PolarionExternalElementCache elementCache) throws InterruptedException {
		// Plans the cache cannot resolve, or that fail with a server error, are left out; the
		// remaining plans are reported by name.
		return getReferencedPlans(workItem, elementCache).stream().map(com.polarion.alm.ws.client.types.planning.Plan::getName).toList();
	}

	private static Optional<com.polarion.alm.ws.client.types.tracker.Module> getReferencedModule(WorkItem workItem,
																								 PolarionExternalElementCache elementCache) throws InterruptedException {
		String moduleUri = workItem.getModuleURI();
		if (moduleUri == null) {
			return Optional.empty();
		}
		// Only PolarionServerException is swallowed here; InterruptedException reaches the caller.
		try {
			return Optional.of(elementCache.getModuleByUri(moduleUri));
		} catch (PolarionServerException e) {
			LOGGER.error("Unable to retrieve module for Work Item: %s".formatted(workItem.getId()), e);
			return Optional.empty();
		}
	}

	private static List<com.polarion.alm.ws.client.types.planning.Plan> getReferencedPlans(WorkItem workItem,
																	PolarionExternalElementCache elementCache) throws InterruptedException {
		String[] plannedInURIs = workItem.getPlannedInURIs();
		if (plannedInURIs == null || plannedInURIs.length == 0) {
			return Collections.emptyList();
		}

		List<com.polarion.alm.ws.client.types.planning.Plan> result = new ArrayList<>(plannedInURIs.length);
		for (String planUri : plannedInURIs) {
			try {
				// One entry per plan URI that the cache resolves; an empty Optional adds nothing.
				elementCache.getPlanByUri(planUri).ifPresent(result::add);
			} catch (PolarionServerException e) {
				LOGGER.error("Unable to retrieve plan %s for Work Item: %s".formatted(planUri, workItem.getId()), e);
			}
		}

		return result;
	}
	/**
	 * Extracts the module folder, which follows the module folder prefix and precedes the document ID separator in
	 * the moduleUri.
	 * @param workItem The work item to process
	 * @return The moduleFolder of the moduleUri
	 */
	public static String resolveModuleFolderFromModuleUri(WorkItem workItem) {
		String moduleUri = workItem.getModuleURI();
		// The module URI must be non-null and contain "#" after the prefix, or substring throws.
		// indexOf finds the first "#", so a "#" before the prefix also breaks this.
		int endIndex = moduleUri.indexOf(DOCUMENT_ID_SEPARATOR);
		// The prefix is 14 characters long, so a URI without it starts the folder at index 13. For
		// example, "x{moduleFolder}Specs#Doc" has its start at 1 + 14 = 15 and "#" at 20, which
		// gives "Specs".
		int folderBeginIndex = moduleUri.indexOf(MODULE_FOLDER_PREFIX) + MODULE_FOLDER_PREFIX.length();
		return moduleUri.substring(folderBeginIndex, endIndex);
	}

	private static String getMappedCustomFieldValue(ExternalToolIssueCustomField customField,
													Object workItemCustomFieldValue) {
		String type = customField.getType();
		// A definition without a type, or a missing value, maps to null.
		if (type == null || workItemCustomFieldValue == null) {
			return null;
		}
		if (workItemCustomFieldValue instanceof EnumOptionId enumOptionId){
			return enumOptionId.getId();
		}
		if (workItemCustomFieldValue instanceof EnumOptionId[] enumOptionIds) {
			// Multi-value enums are joined with ", "; for example, ids "a" and "b" give "a, b".
			return Arrays.stream(enumOptionIds).map(EnumOptionId::getId).collect(Collectors.joining(", "));
		}
		// Calendar and Date values become epoch milliseconds as text.
		if (workItemCustomFieldValue instanceof Calendar calendar) {
			return String.valueOf(calendar.getTimeInMillis());
		}
		if (workItemCustomFieldValue instanceof Date date) {
			return String.valueOf(date.getTime());
		}
		if (workItemCustomFieldValue instanceof Text text) {
			return text.getContent();
		}
		if (workItemCustomFieldValue instanceof String string) {
			return string;
		}
		if (workItemCustomFieldValue instanceof Number number) {
			return number.toString();
		}
		if (workItemCustomFieldValue instanceof Boolean bool) {
			return bool.toString();
		}
		// Any other value type is logged and rendered with String.valueOf.
		LOGGER.warn("Unknown custom field type: " + workItemCustomFieldValue.getClass());
		return String.valueOf(workItemCustomFieldValue);
	}

}
