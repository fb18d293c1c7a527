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
 * Contains different configuration options to import from a polarion server.
 */
public class PolarionImportConfiguration {

	/** The maximum parallelism used for requests to the polarion server. */
	public static final int MAXIMUM_PARALLELISM = Integer
			.getInteger("com.melnevo.polarion.maximum_parallelism",
					Runtime.getRuntime().availableProcessors());

	/** The document to retrieve the work items from. */
	private final PolarionDocumentLocation polarionDocumentLocation;

	/** Polarion WebService client. */
	private final PolarionServiceClient serviceClient;

	/** The parent link role id. */
	public static final String POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID = "parent";

	/** A map from included work item type ID to their full name (as displayed by the polarion UI). */
	private final Map<String, String> includedWorkItemTypeIdToName;

	/** A map from included work-item type-IDs to their abbreviations. */
	private final Map<String, String> includedWorkItemTypeIdToAbbreviation;

	/** A {@link CustomFieldConfiguration} object for the polarion custom fields. */
	private final CustomFieldConfiguration customFieldConfiguration;

	/** The list of all polarion work-item link roles in the project. */
	private final List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles;

	/**
	 * A list of all polarion work-item link role names that are included in the import. These are the names of the
	 * parent role and its opposite, and all role (or opposite) names that are specified in the user's configuration.
	 */
	private final List<String> includedWorkItemLinkRoles;

	/**
	 * A map from included PolarionWorkItemLinkRole IDs to work-item link roles. The roles are either the role itself or
	 * its opposite, depending on whether only the role or its opposite was included in the user's configuration.
	 */
	private final Map<String, PolarionWorkItemLinkRole> resolvedIncludedWorkItemLinkRoles;

	/** The globally unique id of the connector in the analysis document. */
	private final String connectorId;

	/** The time from which onwards work items should be fetched from polarion. */
	private final Instant initialTimestamp;

	/** A pattern for custom work-item links. */
	private final Pattern workItemLinkPattern;

	/**
	 * The work-item cleanup strategy used for this import. This determines whether outdated work-items have to be
	 * cleaned.
	 */
	private final IWorkItemCleanupStrategy cleanupStrategy;

	/**
	 * Instantiates a new PolarionImportConfiguration.
	 *
	 * The included work-item link roles are resolved in the <code>resolveIncludedWorkItemLinkRoles</code> method.
	 */
	public PolarionImportConfiguration(PolarionDocumentLocation polarionDocumentLocation,
			PolarionServiceClient serviceClient, List<PolarionWorkItemType> workItemTypes,
			CustomFieldConfiguration customFieldConfiguration,
			List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles, List<String> includedWorkItemLinkRoles,
			String connectorId, Instant initialTimestamp, Pattern workItemLinkPattern,
			IWorkItemCleanupStrategy cleanupStrategy) {
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.serviceClient = serviceClient;

		// Despite the field names, these maps hold every type passed in; the caller decides which
		// types count as included.
		this.includedWorkItemTypeIdToName = buildIdToNameMap(workItemTypes);
		this.includedWorkItemTypeIdToAbbreviation = buildIdToAbbreviationMap(workItemTypes);

		this.customFieldConfiguration = customFieldConfiguration;
		this.polarionWorkItemLinkRoles = polarionWorkItemLinkRoles;
		this.connectorId = connectorId;
		this.initialTimestamp = initialTimestamp;
		this.workItemLinkPattern = workItemLinkPattern;
		this.cleanupStrategy = cleanupStrategy;

		this.includedWorkItemLinkRoles = new ArrayList<>();
		this.resolvedIncludedWorkItemLinkRoles = new LinkedHashMap<>();

		// Must run last, after polarionWorkItemLinkRoles and both output collections are assigned,
		// because it reads and fills them.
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

	/**
	 * The custom field ids are appended to the list returned by valuesAsList, so that list must be
	 * a fresh, mutable one on each call.
	 */
	public List<String> getAllFieldIdsToBeFetched() {
		List<String> fieldIds = EPolarionDefaultWorkItemField.valuesAsList();

		// Add the ids for custom fields.
		fieldIds.addAll(customFieldConfiguration.getResolvedCustomFieldIds());

		return fieldIds;
	}

	public Map<String, String> getIncludedWorkItemTypeIdToName() {
		return Collections.unmodifiableMap(includedWorkItemTypeIdToName);
	}

	public CustomFieldConfiguration getCustomFieldConfiguration() {
		return this.customFieldConfiguration;
	}

	/**
	 * Returns an ordered list of the included (or resolved) polarion work-item link roles. Each element in the returned
	 * list is either a link role name or the corresponding link role opposite name.
	 */
	public List<String> getIncludedPolarionWorkItemLinkRoles() {
		return Collections.unmodifiableList(includedWorkItemLinkRoles);
	}

	/**
	 * @return a map from link role ID to the included project link roles.
	 */
	public UnmodifiableMap<String, PolarionWorkItemLinkRole> getResolvedIncludedPolarionWorkItemLinkRoles() {
		return CollectionUtils.asUnmodifiable(resolvedIncludedWorkItemLinkRoles);
	}

	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * Establish a list of all included work item link roles and their corresponding opposites. A work item roles is
	 * included if it is defined in the provided included work-item link roles parameter or if it is the parent role. For
	 * each of these included link roles, as well as their opposites, a new {@link PolarionWorkItemLinkRole} is created
	 * and added to the Map from {@link PolarionWorkItemLinkRole} ID to {@link PolarionWorkItemLinkRole}. For the parent
	 * role, both the role and its opposite are added. In addition, the role name and the role opposite are added to a
	 * list of all the polarion work-item link roles.
	 */
	private void resolveIncludedWorkItemLinkRoles(List<String> includedWorkItemLinkRoles) {
		// The set is only used for lookups; iterating over the project's link roles keeps the order deterministic
		// (sorted by the polarion export order).
		Set<String> includedWorkItemLinkRolesSet = new HashSet<>(includedWorkItemLinkRoles);
		for (PolarionWorkItemLinkRole linkRole : this.polarionWorkItemLinkRoles) {

			// The parent role is kept as is, with both directions, whatever the user configured.
			// If the project has no parent role, nothing is added for it.
			if (linkRole.getId().equals(POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID)) {
				// always add the parent role
				this.resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(), linkRole);
				this.includedWorkItemLinkRoles.add(linkRole.getName());
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
			} else {
				String name = null;
				String oppositeName = null;
				// If the user specified the name of the role in their configuration
				if (includedWorkItemLinkRolesSet.contains(linkRole.getName())) {
					name = linkRole.getName();
					this.includedWorkItemLinkRoles.add(linkRole.getName());
				}
				// If the user specified the name of the opposite role in their configuration
				if (includedWorkItemLinkRolesSet.contains(linkRole.getOppositeName())) {
					oppositeName = linkRole.getOppositeName();
					this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
				}

				// Only the configured directions are kept; the missing direction stays null in the
				// new role object. For example, configuring only the opposite name gives a role
				// with a null name.
				if (name != null || oppositeName != null) {
					this.resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(),
							new PolarionWorkItemLinkRole(linkRole.getId(), name, oppositeName));
				}
			}
		}
	}

	public PolarionDocumentLocation getPolarionDocumentLocation() {
		return polarionDocumentLocation;
	}

	/**
	 * Unlike the id-to-name getter, this returns the internal map itself, so callers can change
	 * it.
	 */
	public Map<String, String> getIncludedWorkItemTypeIdToAbbreviation() {
		return includedWorkItemTypeIdToAbbreviation;
	}

	public Instant getInitialTimestamp() {
		return initialTimestamp;
	}

	public PolarionServiceClient getServiceClient() {
		return serviceClient;
	}

	public Pattern getWorkItemLinkPattern() { return workItemLinkPattern; }

	public IWorkItemCleanupStrategy getCleanupStrategy() { return cleanupStrategy; }

	/**
	 * Configuration object for custom fields.
	 */
	public static class CustomFieldConfiguration {

		/** Prefix of the internal id of a custom field. */
		private static final String CUSTOM_FIELD_ID_PREFIX = "customFields.";

		/**
		 * For each work-item type, maps from the id of a custom field to its tracker field information.
		 */
		private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields;

		/**
		 * The ids of the custom fields that are to be included in the import.
		 */
		private final List<String> includedCustomFieldIds;

		/**
		 * All fields that the importer is not interested in. The set consists of the ids of all custom fields and the
		 * names of all default fields except the updated and linked work items fields.
		 */
		private final Set<String> ignoredFields;

		/**
		 * Creates a new custom field configuration.
		 * @param polarionCustomFields   for each work-item type, maps from the id of a custom field to its tracker
		 *                               field information.
		 * @param includedCustomFieldIds the custom fields that are defined by the user (to be included in the import).
		 */
		public CustomFieldConfiguration(
				TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields,
				List<String> includedCustomFieldIds) {
			this.polarionCustomFields = polarionCustomFields;
			this.includedCustomFieldIds = includedCustomFieldIds;

			// Computed once at construction; later changes to polarionCustomFields are not
			// reflected in ignoredFields.
			this.ignoredFields = computeIgnoredFields(getPolarionCustomFieldIds());
		}

		/**
		 * Computes the ignored fields: all given custom field ids, plus all default fields except the updated and
		 * linked work items fields.
		 */
		private static Set<String> computeIgnoredFields(Set<String> allCustomFieldIds) {
			Set<String> ignoredFields = new HashSet<>(allCustomFieldIds);

			for (EPolarionDefaultWorkItemField defaultField : EPolarionDefaultWorkItemField.values()) {
				// UPDATED and LINKED_WORK_ITEMS stay out of the ignored set, so changes to these
				// two fields are still noticed.
				if ((defaultField != EPolarionDefaultWorkItemField.UPDATED)
						&& (defaultField != EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS)) {
					ignoredFields.add(defaultField.getPolarionFieldName());
				}
			}
			return ignoredFields;
		}

		/**
		 * @return the custom field IDs of all custom fields in all work item types.
		 */
		private Set<String> getPolarionCustomFieldIds() {
			// Ids are merged across all work item types; a field defined for several types appears
			// once.
			return polarionCustomFields.getValues().stream().map(ExternalToolIssueCustomField::getId)
					.collect(Collectors.toSet());
		}

		/**
		 * @return the internal IDs of the included custom fields that actually exist in the polarion instance
		 *         and are therefore resolved.
		 */
		List<String> getResolvedCustomFieldIds() {
			Set<String> polarionCustomFieldIds = getPolarionCustomFieldIds();

			// Configured ids that the server does not define are dropped without notice. The
			// prefix turns an id such as "risk" into "customFields.risk", the form used in field
			// lists sent to the server.
			return includedCustomFieldIds.stream().filter(polarionCustomFieldIds::contains)
					.map(id -> CUSTOM_FIELD_ID_PREFIX + id).collect(Collectors.toList());
		}

		/**
		 * @return the {@link #polarionCustomFields} field.
		 */
		public TwoDimHashMap<String, String, ExternalToolIssueCustomField> getPolarionCustomFields() {
			return polarionCustomFields;
		}

		/**
		 * @return the {@link #ignoredFields} field.
		 */
		public UnmodifiableSet<String> getIgnoredFields() {
			return CollectionUtils.asUnmodifiable(ignoredFields);
		}

	}

}
