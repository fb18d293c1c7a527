package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ArrayOfUser;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ArrayOfCategory;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ArrayOfCustom;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ArrayOfLinkedWorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Category;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Custom;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedWorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfSubterraURI;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;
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

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Contains methods for resolving data in work items from Polarion.
 */
public final class PolarionWorkItemFieldResolvingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_ID_SEPARATOR = "${WorkItem}";
	private static final String DOCUMENT_ID_SEPARATOR = "#";
	private static final String REVISION_SEPARATOR = "%";
	private static final String MODULE_FOLDER_PREFIX = "{moduleFolder}";

	/** Resolves the logins of work item assignees. */
	public static List<String> resolveWorkItemAssignees(WorkItem item) {
		return Optional.ofNullable(item.getAssignee()).map(ArrayOfUser::getUser).stream().flatMap(Collection::stream)
				.map(User::getId).toList();
	}

	/** Resolves the components assigned to the work item */
	public static List<String> resolveWorkItemComponents(WorkItem item) {
		ArrayOfCategory categoriesWrapper = item.getCategories();
		List<String> components = new ArrayList<>();
		if (categoriesWrapper != null) {
			components.addAll(categoriesWrapper.getCategory().stream().map(Category::getName)
					.collect(Collectors.toList()));
		}
		return components;
	}

	/** @return The work item description or an empty string if there is no description. */
	public static String resolveWorkItemDescription(WorkItem item) {
		Text description = item.getDescription();
		String melnevoDescription = "";
		if (description != null) {
			melnevoDescription = description.getContent();
		}
		return melnevoDescription;
	}

	/**
	 * Resolves the IDs of the parents for the work item.
	 *
	 * @param includedLinkRoles
	 * 		The included roles of outgoing links for this work item, computed in {@link
	 *        PolarionWorkItemFieldResolvingUtils#resolveLinkedWorkItems(WorkItem, Collection)}.
	 * @param includedWorkItems
	 * 		The included work items for the given roles, ordered analogous to and outputted from {@link
	 *        PolarionWorkItemFieldResolvingUtils#resolveLinkedWorkItems(WorkItem, Collection)}.
	 */
	public static List<String> getWorkItemParentIds(List<String> includedLinkRoles,
			List<List<String>> includedWorkItems) {
		List<String> parentIds = new ArrayList<>();
		// The index is looked up by the literal role name, so a parent list exists only when a
		// role named "has parent" is in includedLinkRoles; the lists must stay aligned by position
		// with includedWorkItems.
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
	 * Resolves the linked work items for the work item. Returns one list for every outgoing and every incoming
	 * include role, filled with the work item ids of the linked work items for all included roles and an empty
	 * list for the other ones. The lists are ordered in the order that the roles are provided. Requires a subset
	 * of the included incoming work items from the Link Roles definitions loaded at the initialization.
	 *
	 * @param includedWorkItemLinkRoles
	 * 		List of work item link roles whose definitions was loaded at the initialization.
	 */
	public static List<List<String>> resolveLinkedWorkItems(WorkItem item,
															Collection<PolarionWorkItemLinkRole> includedWorkItemLinkRoles) {
		List<List<String>> linkedSpecItems = new ArrayList<>();
		List<LinkedWorkItem> linkedWorkItems = unwrapLinkedWorkItems(item.getLinkedWorkItems());
		List<LinkedWorkItem> linkedWorkItemsDerived = unwrapLinkedWorkItems(item.getLinkedWorkItemsDerived());

		// Each role contributes up to two lists, outgoing first and then incoming, so the result
		// length is the count of non-null names plus non-null opposite names, and callers index
		// into it by that order.
		for (PolarionWorkItemLinkRole workItemLinkRole : includedWorkItemLinkRoles) {
			if (workItemLinkRole.getName() != null) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItems));
			}
			// Incoming links are read from the derived links; a role without an opposite name adds
			// no incoming list.
			if (workItemLinkRole.getOppositeName() != null) {
				linkedSpecItems.add(getIncludedWorkItemIds(workItemLinkRole, linkedWorkItemsDerived));
			}
		}
		return linkedSpecItems;
	}

	private static List<LinkedWorkItem> unwrapLinkedWorkItems(ArrayOfLinkedWorkItem wrapper) {
		if (wrapper == null) {
			return Collections.emptyList();
		}
		return wrapper.getLinkedWorkItem();
	}

	// Helper method to decide whether the role is included and extraction of WorkItemIds from LinkedWorkItems
	private static List<String> getIncludedWorkItemIds(PolarionWorkItemLinkRole workItemLinkRole,
													   List<LinkedWorkItem> linkedWorkItems) {
		// An empty input gives an immutable empty list, so callers must not add to the returned
		// lists.
		if (linkedWorkItems.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		// Links whose role is null are dropped; a role whose id is null would throw here.
		List<LinkedWorkItem> includedLinkedWorkItems = linkedWorkItems.stream()
				.filter(workItem -> workItem.getRole() != null && workItem.getRole().getId().equals(workItemLinkRole.getId()))
				.collect(Collectors.toList());

		if (!includedLinkedWorkItems.isEmpty()) {
			for (LinkedWorkItem includedLinkedWorkItem : includedLinkedWorkItems) {
				String linkedWorkItemUri = includedLinkedWorkItem.getWorkItemURI();
				// The id is the text after the last work item marker; for a URI ending in
				// "${WorkItem}ABC-12%345" the front is "ABC-12%345", and cutting at the revision
				// separator leaves "ABC-12".
				String linkedWorkItemIdFront = StringUtils.getLastPart(linkedWorkItemUri, WORK_ITEM_ID_SEPARATOR);
				int revIndex = linkedWorkItemIdFront.indexOf(REVISION_SEPARATOR);
				if (revIndex != -1) {
					linkedWorkItemIdFront = linkedWorkItemIdFront.substring(0, revIndex);
				}
				result.add(linkedWorkItemIdFront);
			}
		}
		return result;

	}

	/** @return the custom fields with their current values in Polarion. */
	public static List<ExternalToolIssueCustomField> resolveWorkItemCustomFields(WorkItem item,
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFieldsByFieldIdByWorkItemType) {


		// A set is used so each field definition appears once even if the same definition object
		// is stored under several keys.
		Set<ExternalToolIssueCustomField> specItemCustomFields = new HashSet<>();

		// get all defined custom fields for the work item type and convert them to fields with default values
		Collection<ExternalToolIssueCustomField> customFieldsForWorkItemType = customFieldsByFieldIdByWorkItemType
				.getValuesByFirstKey(item.getType().getId());
		if (customFieldsForWorkItemType == null) {
			return Collections.emptyList();

		}
		// The definitions are shared objects from the map and are mutated in place, so every
		// defined field is first reset to an empty value; otherwise a value from a previous work
		// item would leak into this one.
		for (ExternalToolIssueCustomField customFieldForWorkItemType : customFieldsForWorkItemType) {
			specItemCustomFields.add(customFieldForWorkItemType);
			customFieldForWorkItemType.setValue("");
		}

		// now overwrite the default values with the actual values of the work item
		ArrayOfCustom customFieldsWrapper = item.getCustomFields();
		if (customFieldsWrapper == null) {
			return new ArrayList<>(specItemCustomFields);

		}
		for (Custom workItemCustomField : customFieldsWrapper.getCustom()) {
			Object workItemCustomFieldValue = workItemCustomField.getValue();
			// The definition is looked up again in the same map, so the value set here lands on
			// the same object already added to the result set.
			ExternalToolIssueCustomField customField = customFieldsByFieldIdByWorkItemType.getValue(item.getType().getId(),
					workItemCustomField.getKey());
			// Keys without a definition are logged and skipped rather than failing the whole work
			// item.
			if (customField == null) {
				LOGGER.error("The definition of custom field " + workItemCustomField.getKey()
						+ " not found in the custom field schema for work items of type " + item.getType().getId()
						+ " when trying to resolve custom fields of the work item " + item.getId());
			} else {
				// The mapped value can be null when the definition has no type or Polarion sends
				// no value, which replaces the empty default with null.
				String mappedCustomFieldValue = getMappedCustomFieldValue(customField, workItemCustomFieldValue);
				customField.setValue(mappedCustomFieldValue);

			}
		}
		return new ArrayList<>(specItemCustomFields);
	}

	/**
	 * Consults Polarion service to retrieve the ID of the module a given work item belongs to. Returns
	 * {@link Optional#empty()} if the work item does not belong to a module or if a connection error occurs.
	 */
	public static Optional<String> resolveDocumentId(WorkItem workItem, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		return getReferencedModule(workItem, elementCache).map(Module::getId);
	}

	/**
	 * Consults Polarion service to retrieve the title of the module a given work item belongs to. Returns
	 * {@link Optional#empty()} if the work item does not belong to a module or if a connection error occurs.
	 */
	public static Optional<String> resolveDocumentTitle(WorkItem workItem, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		return getReferencedModule(workItem, elementCache).map(Module::getTitle);
	}

	/**
	 * Consults Polarion service to retrieve the plans the given work item is planned in.
	 *
	 * @throws InterruptedException
	 * 		if the calling thread is interrupted.
	 */
	public static List<String> resolvePlans(WorkItem workItem, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		return getReferencedPlans(workItem, elementCache).stream().map(Plan::getName).toList();
	}

	/**
	 * A server error is logged and treated like a work item without a module, so one failing
	 * lookup does not stop the import.
	 */
	private static Optional<Module> getReferencedModule(WorkItem workItem, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		String moduleUri = workItem.getModuleURI();
		if (moduleUri == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(elementCache.getModuleByUri(moduleUri));
		} catch (PolarionServerException e) {
			LOGGER.error("Unable to retrieve module for Work Item: %s".formatted(workItem.getId()),
					e);
		}
		return Optional.empty();
	}

	/**
	 * Consults Polarion service to retrieve the plans a given work item is planned in. Plans that cannot be
	 * retrieved due to a server error are skipped.
	 *
	 * @param workItem
	 * 		The {@link WorkItem} for which the linked plans shall be retrieved.
	 *
	 * @throws InterruptedException
	 * 		if the calling thread is interrupted while cache looks up the {@link Plan}s.
	 */
	private static List<Plan> getReferencedPlans(WorkItem workItem, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		ArrayOfSubterraURI plannedInWrapper = workItem.getPlannedInURIs();
		if (plannedInWrapper == null) {
			return Collections.emptyList();
		}
		List<String> plannedInURIs = plannedInWrapper.getSubterraURI();

		if (plannedInURIs.isEmpty()) {
			return Collections.emptyList();
		}
		List<Plan> result = new ArrayList<>(plannedInURIs.size());
		for (String planUri : plannedInURIs) {
			try {
				// Plans the cache does not return are skipped, so the result may be shorter than
				// the list of planned-in URIs.
				elementCache.getPlanByUri(planUri).ifPresent(result::add);
			} catch (PolarionServerException e) {
				LOGGER.error("Unable to retrieve plan %s for Work Item: %s".formatted(planUri, workItem.getId()),
						e);
			}
		}
		return result;
	}

	/**
	 * Resolves the module folder for a given {@link WorkItem} with a linked module. The folder is the part of the
	 * module URI between the {@code {moduleFolder}} prefix and the {@code #} separator.
	 *
	 * @param workItem
	 * 		to resolve the modulefolder from
	 */
	public static String resolveModuleFolderFromModuleUri(WorkItem workItem) {
		String moduleUri = workItem.getModuleURI();
		int endIndex = moduleUri.indexOf(DOCUMENT_ID_SEPARATOR);
		int folderBeginIndex = moduleUri.indexOf(MODULE_FOLDER_PREFIX) + MODULE_FOLDER_PREFIX.length();
		return moduleUri.substring(folderBeginIndex, endIndex);
	}

	/**
	 * Maps the provided value and type of a Polarion custom field which is contained in a {@link WorkItem} as
	 * {@link Custom} to the {@link ExternalToolIssueCustomField}. Sometimes other information are needed by the
	 * {@link ExternalToolIssueCustomField} when creating the field. Values can be mapped depending on their type
	 * and {@link ExternalToolIssueCustomField}.
	 *
	 * @param customField
	 * 		The Melnevo representation of the custom field, retrieved from the
	 * 		Polarion configuration.
	 */
	private static String getMappedCustomFieldValue(ExternalToolIssueCustomField customField, Object workItemCustomFieldValue) {
		String type = customField.getType();
		// Returns null, not an empty string, when the field type or the value is missing.
		if (type == null || workItemCustomFieldValue == null) {
			return null;
		}

		if (workItemCustomFieldValue instanceof EnumOptionId) {
			return ((EnumOptionId) workItemCustomFieldValue).getId();
		} else if (workItemCustomFieldValue instanceof List<?> list && !list.isEmpty()
				&& list.get(0) instanceof EnumOptionId) {
			return list.stream().map(e -> ((EnumOptionId) e).getId()).collect(Collectors.joining(", "));
		} else if (workItemCustomFieldValue instanceof EnumOptionId[]) {
			EnumOptionId[] enumOptionIds = (EnumOptionId[]) workItemCustomFieldValue;
			return Arrays.stream(enumOptionIds).map(EnumOptionId::getId).collect(Collectors.joining(", "));
		} else if (workItemCustomFieldValue instanceof XMLGregorianCalendar) {
			XMLGregorianCalendar calendar = (XMLGregorianCalendar) workItemCustomFieldValue;
			return String.valueOf(calendar.toGregorianCalendar().getTimeInMillis());
		} else if (workItemCustomFieldValue instanceof Calendar) {
			Calendar calendar = (Calendar) workItemCustomFieldValue;
			return String.valueOf(calendar.getTimeInMillis());
		} else if (workItemCustomFieldValue instanceof Date) {
			Date date = (Date) workItemCustomFieldValue;
			return String.valueOf(date.getTime());
		} else if (workItemCustomFieldValue instanceof Text) {
			return ((Text) workItemCustomFieldValue).getContent();
		} else if (workItemCustomFieldValue instanceof String) {
			return (String) workItemCustomFieldValue;
		} else if (workItemCustomFieldValue instanceof Number) {
			return workItemCustomFieldValue.toString();
		} else if (workItemCustomFieldValue instanceof Boolean) {
			return workItemCustomFieldValue.toString();
		} else {
			// Unknown types are still stored through their string form, so new Polarion value
			// types do not drop the field.
			LOGGER.warn("Unknown custom field type: " + workItemCustomFieldValue.getClass());
			return String.valueOf(workItemCustomFieldValue);
		}
	}

	private PolarionWorkItemFieldResolvingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
