/*
 * Bundles the settings that one Polarion import run reads, and derives from them the lookups the
 * import needs. The constructor builds two maps, keyed by type id, from the work item types. It
 * then filters the full list of link roles against the configured role names, which fills the list
 * of included names and the map of resolved roles. getAllFieldIdsToBeFetched joins the default
 * field names with those included custom fields that the nested CustomFieldConfiguration finds
 * defined in Polarion. CustomFieldConfiguration also works out the set of ignored fields once,
 * when it is built.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This class stores the configurations used for the different read-specifications import use cases (document and free
 * work item based imports).
 *
 */
public class PolarionImportConfiguration {

	/**
	 * Integer.getInteger falls back to the number of available processors when the system property
	 * is absent or cannot be decoded as an integer.
	 */
	public static final int MAXIMUM_PARALLELISM = Integer
			.getInteger("com.melnevo.polarion.maximum_parallelism", Runtime.getRuntime().availableProcessors());

	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient serviceClient;

	/** The id of the link role connecting a work item to its parent; always included. */
	public static final String POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID = "parent";

	/**
	 * If two work item types share an id, the later one in the constructor's list overwrites the
	 * earlier one, here and in the abbreviation map.
	 */
	private final Map<String, String> includedWorkItemTypeIdToName;
	private final Map<String, String> includedWorkItemTypeIdToAbbreviation;
	private final CustomFieldConfiguration customFieldConfiguration;
	private final List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles;

	/** The names and opposite names of all included link roles. */
	private final List<String> includedWorkItemLinkRoles;

	/** The included link roles by their id, reduced to the included (opposite) names. */
	private final Map<String, PolarionWorkItemLinkRole> resolvedIncludedWorkItemLinkRoles;

	private final String connectorId;
	private final Instant initialTimestamp;
	private final Pattern workItemLinkPattern;
	private final IWorkItemCleanupStrategy cleanupStrategy;

	public PolarionImportConfiguration(PolarionDocumentLocation polarionDocumentLocation,
		PolarionServiceClient serviceClient, List<PolarionWorkItemType> workItemTypes, CustomFieldConfiguration customFieldConfiguration,
		List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles, List<String> includedWorkItemLinkRoles,
		String connectorId, Instant initialTimestamp, Pattern workItemLinkPattern, IWorkItemCleanupStrategy cleanupStrategy) {
	this.polarionDocumentLocation = polarionDocumentLocation;
	this.serviceClient = serviceClient;
	// Both maps are built from the same list, so they have the same key set.
	this.includedWorkItemTypeIdToName = buildIdToNameMap(workItemTypes);
	this.includedWorkItemTypeIdToAbbreviation = buildIdToAbbreviationMap(workItemTypes);
	this.customFieldConfiguration = customFieldConfiguration;
	this.polarionWorkItemLinkRoles = polarionWorkItemLinkRoles;
	this.connectorId = connectorId;
	this.initialTimestamp = initialTimestamp;
	this.workItemLinkPattern = workItemLinkPattern;
	this.cleanupStrategy = cleanupStrategy;
	// Both collections start empty and are filled only by resolveIncludedWorkItemLinkRoles below.
	this.includedWorkItemLinkRoles = new ArrayList<>();
	this.resolvedIncludedWorkItemLinkRoles = new LinkedHashMap<>();

	// This call reads polarionWorkItemLinkRoles and the two collections, so it must run after all
	// three are assigned.
	resolveIncludedWorkItemLinkRoles(includedWorkItemLinkRoles);
}

	private static Map<String, String> buildIdToNameMap(List<PolarionWorkItemType> workItemTypes) {
		Map<String, String> includedWorkItemTypeIdToName = new HashMap<>();
		for (PolarionWorkItemType workItemType : workItemTypes) {
			includedWorkItemTypeIdToName.put(workItemType.getId(), workItemType.getName());
		}
		return includedWorkItemTypeIdToName;
	}

	private static Map<String, String> buildIdToAbbreviationMap(List<PolarionWorkItemType> workItemTypes) {
		Map<String, String> includedWorkItemTypeIdToAbbreviation = new HashMap<>();
		for (PolarionWorkItemType workItemType : workItemTypes) {
			includedWorkItemTypeIdToAbbreviation.put(workItemType.getId(), workItemType.getAbbreviation());
		}
		return includedWorkItemTypeIdToAbbreviation;
	}

	public String[] getAllFieldIdsToBeFetched() {
		// The resolved custom field ids are added in place to the list returned by valuesAsList,
		// so default fields come first in the resulting array.
		List<String> fieldIds = EPolarionDefaultWorkItemField.valuesAsList();
		fieldIds.addAll(customFieldConfiguration.getResolvedCustomFieldIds());

		return fieldIds.toArray(String[]::new);
	}

	public Map<String, String> getIncludedWorkItemTypeIdToName() {
		return Collections.unmodifiableMap(includedWorkItemTypeIdToName);
	}

	public CustomFieldConfiguration getCustomFieldConfiguration() {
		return customFieldConfiguration;
	}

	public List<String> getIncludedPolarionWorkItemLinkRoles() {
		return Collections.unmodifiableList(includedWorkItemLinkRoles);
	}

	public UnmodifiableMap<String, PolarionWorkItemLinkRole> getResolvedIncludedPolarionWorkItemLinkRoles() {
		return CollectionUtils.asUnmodifiable(resolvedIncludedWorkItemLinkRoles);
	}

	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * The parent role is taken as it is, with both names, whatever names are configured. Any other
	 * role is narrowed to the names that were asked for. Example: a role with id r, name A and
	 * opposite name B, with only B configured, resolves to (r, null, B), and only B is added to
	 * the name list.
	 */
	private void resolveIncludedWorkItemLinkRoles(List<String> includedWorkItemLinkRoles) {
		// The names are put in a set for lookups, so a name configured twice counts once.
		Set<String> includedWorkItemLinkRolesSet = new HashSet<>(includedWorkItemLinkRoles);
		for (PolarionWorkItemLinkRole linkRole : polarionWorkItemLinkRoles) {
			if (linkRole.getId().equals(POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID)) {
				resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(), linkRole);

				this.includedWorkItemLinkRoles.add(linkRole.getName());
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());

				continue;
			}

			String name = null;
			String oppositeName = null;

			if (includedWorkItemLinkRolesSet.contains(linkRole.getName())) {
				name = linkRole.getName();
				// A name shared by several roles is added once for each matching role, so the list
				// can hold duplicates.
				this.includedWorkItemLinkRoles.add(linkRole.getName());
			}
			if (includedWorkItemLinkRolesSet.contains(linkRole.getOppositeName())) {
				oppositeName = linkRole.getOppositeName();
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
			}

			// A role that matches neither name is left out of the resolved map.
			if (name == null && oppositeName == null) {
				continue;
			}

			// The LinkedHashMap keeps the order of polarionWorkItemLinkRoles; a later role with
			// the same id replaces the earlier entry.
			resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(), new PolarionWorkItemLinkRole(
					linkRole.getId(), name, oppositeName));
		}
	}

	public PolarionDocumentLocation getPolarionDocumentLocation() {
		return polarionDocumentLocation;
	}

	public Map<String, String> getIncludedWorkItemTypeIdToAbbreviation() {
		return includedWorkItemTypeIdToAbbreviation;
	}

	public Instant getInitialTimestamp() {
		return initialTimestamp;
	}

	public PolarionServiceClient getServiceClient() {
		return serviceClient;
	}

	public Pattern getWorkItemLinkPattern() {
		return workItemLinkPattern;
	}

	public IWorkItemCleanupStrategy getCleanupStrategy() {
		return cleanupStrategy;
	}

	/** Holds the custom fields defined in Polarion and the ones included in the import. */
	public static class CustomFieldConfiguration {

		/**
		 * Prepended to each resolved custom field id to form the field name passed in the fetch
		 * list.
		 */
		private static final String CUSTOM_FIELD_ID_PREFIX = "customFields.";

		/**
		 * Keyed first by work item type id and then by custom field id, the way
		 * retrieveCustomFieldDefinitions fills it.
		 */
		private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields;
		private final List<String> includedCustomFieldIds;
		private final Set<String> ignoredFields;

		public CustomFieldConfiguration(TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields,
				List<String> includedCustomFieldIds) {
			this.polarionCustomFields = polarionCustomFields;
			this.includedCustomFieldIds = includedCustomFieldIds;
			// Computed once, from the custom fields present at construction.
			this.ignoredFields = computeIgnoredFields(getPolarionCustomFieldIds());
		}

		/**
		 * All custom field ids plus all default fields except the updated timestamp and the linked work items.
		 */
		private static Set<String> computeIgnoredFields(Set<String> allCustomFieldIds) {
			// Seeding the set with the custom field ids means that an id equal to a default field
			// name ends up as a single entry.
			Set<String> ignoredFields = new HashSet<>(allCustomFieldIds);
			for (EPolarionDefaultWorkItemField defaultField : EPolarionDefaultWorkItemField.values()) {
				// UPDATED and LINKED_WORK_ITEMS are the only default fields left out of the
				// ignored set.
				if (defaultField != EPolarionDefaultWorkItemField.UPDATED
						&& defaultField != EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS) {
					ignoredFields.add(defaultField.getPolarionFieldName());
				}
			}
			return ignoredFields;
		}

		private Set<String> getPolarionCustomFieldIds() {
			// The ids are flattened across all work item types, so an id defined for several types
			// appears once.
			return polarionCustomFields.getValues().stream().map(ExternalToolIssueCustomField::getId)
					.collect(Collectors.toSet());
		}

		/** The included custom field ids that are defined in Polarion, with the custom field prefix. */
		List<String> getResolvedCustomFieldIds() {
			// Example: with included ids [risk, foo] and only risk defined in Polarion, the result
			// is [customFields.risk]. The order follows includedCustomFieldIds, and duplicates in
			// that list are kept.
			Set<String> polarionCustomFieldIds = getPolarionCustomFieldIds();
			return includedCustomFieldIds.stream().filter(polarionCustomFieldIds::contains)
					.map(id -> CUSTOM_FIELD_ID_PREFIX + id).collect(Collectors.toList());
		}

		public TwoDimHashMap<String, String, ExternalToolIssueCustomField> getPolarionCustomFields() {
			return polarionCustomFields;
		}

		public UnmodifiableSet<String> getIgnoredFields() {
			return CollectionUtils.asUnmodifiable(ignoredFields);
		}
	}
}
