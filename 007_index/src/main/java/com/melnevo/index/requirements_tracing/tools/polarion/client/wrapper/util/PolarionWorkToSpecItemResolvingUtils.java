/*
 * Turns raw Polarion work items into spec items. buildSpecItemsWithLastUpdatedTimestamp calls
 * buildSpecItem for each created work item and then for each other work item, so created items
 * come first in the result. buildSpecItem gathers the additional fields through the private
 * resolve helpers, which all append to one shared PairList in a fixed order. It then derives one
 * type per field name and passes names, values and types to the SpecItem builder as index-aligned
 * lists, along with assignees, status, type info, custom fields and link data.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionExternalElementCache;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionAdditionalFieldName;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemResolution;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemSeverity;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A utility class for constructing {@link SpecItem}s from raw information taken from a Polarion instance.
 */
public class PolarionWorkToSpecItemResolvingUtils {

	/**
	 * Abbreviation used in the type info when the configuration maps no abbreviation for the work
	 * item's type id.
	 */
	private static final String DEFAULT_TYPE_ABBREVIATION = "SI";

	/**
	 * This turns the given {@link WorkItem}s into {@link SpecItem}s and pairs them with a timestamp. Created work items
	 * use {@link SpecItem#getCreated()}, the other work items use {@link SpecItem#getUpdated()}; in both cases the
	 * timestamp is never earlier than the configured initial timestamp. Each spec item is additionally paired with a
	 * user name: the author for created work items, the given second value for the other work items.
	 */
	public static PairList<Long, Pair<SpecItem, String>> buildSpecItemsWithLastUpdatedTimestamp(
			PairList<WorkItem, String> workItems,
			Map<String, String> possibleStatuses, String workItemBaseUrl, PolarionImportConfiguration configuration,
			List<WorkItem> createdWorkItems, PolarionExternalElementCache elementCache)
			throws InterruptedException {
		PairList<Long, Pair<SpecItem, String>> specItems = new PairList<>();
		// Lower bound for every timestamp in the result; e.g. a work item created at 1000 ms with
		// an initial timestamp of 5000 ms is paired with 5000.
		long initialTimestamp = configuration.getInitialTimestamp().toEpochMilli();
		for (WorkItem item : createdWorkItems) {
			SpecItem specItem = buildSpecItem(item, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl,
					configuration, elementCache);
			specItems.add(Math.max(specItem.getCreated(), initialTimestamp),
					new Pair<>(specItem, specItem.getAuthor()));
		}

		// Both lists are converted independently, so a work item present in both yields two
		// entries, one keyed by creation time and one by update time.
		for (Pair<WorkItem, String> item : workItems) {
			SpecItem specItem = buildSpecItem(item.getFirst(), configuration.getConnectorId(), possibleStatuses,
					workItemBaseUrl, configuration, elementCache);
			specItems
					.add(Math.max(specItem.getUpdated(),
									initialTimestamp),
							new Pair<>(specItem,
									item.getSecond()));
		}
		return specItems;
	}

	/**
	 * The issue id combines the connector id with the work item id, and the web link is
	 * workItemBaseUrl with the work item id appended directly, so the base must already end with
	 * any needed separator. The status is looked up by status id in possibleStatuses, and an id
	 * missing from the map yields a null status.
	 */
	public static SpecItem buildSpecItem(WorkItem item, String connectorId, Map<String, String> possibleStatuses,
			String workItemBaseUrl, PolarionImportConfiguration configuration, PolarionExternalElementCache elementCache) throws InterruptedException {
		// Names, values and, below, types all come from this one PairList, so index i of each list
		// describes the same field.
		PairList<String, String> additionalFields = resolveAdditionalFields(item,
				configuration.getPolarionDocumentLocation(), configuration.getServiceClient().getCredentials().url(), elementCache);
		List<String> additionalFieldTypes = getAdditionalFieldTypes(
				additionalFields.getFirstList());
		List<String> assignees = PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees(item);
		// The resolved link roles select which linked work items are kept; this one result feeds
		// both the parent ids and linkedSpecItems below.
		List<List<String>> includedLinkedWorkItems = PolarionWorkItemFieldResolvingUtils.resolveLinkedWorkItems(item,
				configuration.getResolvedIncludedPolarionWorkItemLinkRoles().values());

		SpecItem.SpecItemBuilder builder = new SpecItem.SpecItemBuilder(new MelnevoIssueId(connectorId, item.getId()),
				item.getCreated().getTimeInMillis(),
				additionalFields.getFirstList(), additionalFields.getSecondList(),
				additionalFieldTypes, workItemBaseUrl + item.getId(),
				PolarionWorkItemFieldResolvingUtils
						.getWorkItemParentIds(configuration.getIncludedPolarionWorkItemLinkRoles(),
								includedLinkedWorkItems));

		// The type name falls back to the raw type id and the abbreviation to the default when the
		// type id is not configured.
		builder = builder
				.assignee(assignees.stream().findFirst().orElse(null))
				.author(item.getAuthor().getId())
				.updated(item.getUpdated().getTimeInMillis())
				.description(PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription(item))
				.status(possibleStatuses.get(item.getStatus().getId())).subject(item.getTitle()).typeInfo(
						new MelnevoIssueTypeInfo(
								configuration.getIncludedWorkItemTypeIdToName()
										.getOrDefault(item.getType().getId(), item.getType().getId()),
								configuration.getIncludedWorkItemTypeIdToAbbreviation()
										.getOrDefault(item.getType().getId(), DEFAULT_TYPE_ABBREVIATION)))
				.customFields(PolarionWorkItemFieldResolvingUtils.resolveWorkItemCustomFields(item,
						configuration.getCustomFieldConfiguration().getPolarionCustomFields()));

		// The first assignee became the main assignee above and the rest go here; e.g. [a, b, c]
		// gives assignee a and additional [b, c], while an empty list gives a null assignee and no
		// additional assignees.
		if (assignees.size() > 1) {
			builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));
		}

		builder = builder.linkedSpecItems(configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems);
		return builder.build();
	}

	/**
	 * Returns an ordered {@link PairList} of the additional field names and their values that might be present on the
	 * given {@link WorkItem}. A field is only present if it has a value.
	 */
	private static PairList<String, String> resolveAdditionalFields(WorkItem item,
			PolarionDocumentLocation documentLocation, String polarionUri, PolarionExternalElementCache elementCache) throws InterruptedException {
		// The call order fixes the field order: components, severity, resolution, document title,
		// document id and link, then plans. Each helper appends only when it has a non-empty
		// value.
		PairList<String, String> additionalFieldsAndValues = new PairList<>();
		resolveComponents(item, additionalFieldsAndValues);
		resolveSeverity(item, additionalFieldsAndValues);
		resolveResolution(item, additionalFieldsAndValues);
		resolveDocumentTitle(item, elementCache, additionalFieldsAndValues);
		resolveDocumentIdAndLink(item, documentLocation, polarionUri,
				elementCache, additionalFieldsAndValues);
		resolvePlans(item, elementCache, additionalFieldsAndValues);
		return additionalFieldsAndValues;
	}

	private static void resolveComponents(WorkItem item,
										  PairList<String, String> additionalFieldsAndValues) {
		// Joins component names with a comma and a space, e.g. [A, B] becomes "A, B"; no
		// components reduce to an empty string, which is skipped.
		String components = PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents(item).stream()
				.reduce((partialComponentList, next) -> partialComponentList + ", " + next).orElse("");
		if (!components.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.COMPONENTS.getReadableName(), components);
		}
	}

	private static void resolveSeverity(WorkItem item,
										PairList<String, String> additionalFieldsAndValues) {
		// A missing or unknown severity resolves to NONE, whose readable name is empty, so the
		// field is left out.
		String severity = EPolarionDefaultWorkItemSeverity.resolve(item.getSeverity()).toString();
		if (!severity.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.SEVERITY.getReadableName(), severity);
		}
	}

	private static void resolveResolution(WorkItem item,
										  PairList<String, String> additionalFieldsAndValues) {
		// As with severity, an absent or unrecognised resolution maps to NONE with an empty name
		// and is skipped.
		String resolution = EPolarionDefaultWorkItemResolution.resolve(item.getResolution()).toString();
		if (!resolution.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.RESOLUTION.getReadableName(), resolution);
		}
	}

	private static void resolveDocumentTitle(WorkItem item, PolarionExternalElementCache elementCache,
			PairList<String, String> additionalFieldsAndValues) throws InterruptedException {
		// The title lookup goes through the element cache and can be interrupted; no field is
		// added when the title is absent.
		PolarionWorkItemFieldResolvingUtils.resolveDocumentTitle(item, elementCache).ifPresent(
				title -> additionalFieldsAndValues.add(EPolarionAdditionalFieldName.DOCUMENT_TITLE.getReadableName(),
						title));
	}

	private static void resolveDocumentIdAndLink(WorkItem item,
			PolarionDocumentLocation documentLocation, String polarionUri,
			PolarionExternalElementCache elementCache, PairList<String, String> additionalFieldsAndValues)
			throws InterruptedException {
		// Document id and link are added together or not at all, id first, so they stay adjacent
		// in the field list.
		Optional<String> documentId = PolarionWorkItemFieldResolvingUtils.resolveDocumentId(item, elementCache);
		if (documentId.isPresent()) {
			// The link uses the configured project id but takes the folder from the work item's
			// module URI.
			String documentLink = buildLinkToPolarionWiki(polarionUri, documentLocation.getProjectId(),
					PolarionWorkItemFieldResolvingUtils.resolveModuleFolderFromModuleUri(item),
					documentId.get());
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.DOCUMENT_ID.getReadableName(),
					documentId.get());
			additionalFieldsAndValues
					.add(EPolarionAdditionalFieldName.DOCUMENT_LINK.getReadableName(), documentLink);
		}
	}

	private static void resolvePlans(WorkItem item, PolarionExternalElementCache elementCache,
			PairList<String, String> additionalFieldsAndValues) throws InterruptedException {
		List<String> plans = PolarionWorkItemFieldResolvingUtils.resolvePlans(item, elementCache);
		if (!plans.isEmpty()) {
			// Plans are joined with a bare comma, unlike components; this is the only field typed
			// as a string list in getAdditionalFieldTypes.
			String plannedIn = String.join(",", plans);
			additionalFieldsAndValues
					.add(EPolarionAdditionalFieldName.PLANNED_IN.getReadableName(), plannedIn);
		}
	}

	/**
	 * Returns one type name per field name, in the same order, so the result lines up with the
	 * names and values given to the builder; every field is STRING except Planned in.
	 */
	private static List<String> getAdditionalFieldTypes(List<String> additionalFieldNames) {
		List<String> additionalFieldTypes = new ArrayList<>(additionalFieldNames.size());
		for (String additionalField : additionalFieldNames) {
			String type = EKeyedObjectType.STRING.name();
			if (EPolarionAdditionalFieldName.PLANNED_IN.getReadableName().equals(additionalField)) {
				type = EKeyedObjectType.STRING_LIST.name();
			}
			additionalFieldTypes.add(type);
		}
		return additionalFieldTypes;
	}

	/**
	 * Builds a link of the form uri/#/project/projectId/wiki/location/documentName. A slash is
	 * added to the uri only if it is missing, and location and document name are path-segment
	 * encoded while the project id is inserted as is.
	 */
	private static String buildLinkToPolarionWiki(String polarionUri, String projectId, String location,
			String documentName) {
		return StringUtils.ensureEndsWith(polarionUri, "/") + "#/project/" + projectId + "/wiki/"
				+ UrlUtils.encodePathSegment(location) + "/" + UrlUtils.encodePathSegment(documentName);
	}

}
