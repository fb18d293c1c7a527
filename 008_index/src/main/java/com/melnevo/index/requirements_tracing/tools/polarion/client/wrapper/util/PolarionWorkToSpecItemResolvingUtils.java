package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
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
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Contains methods for transforming work items to spec items.
 */
public final class PolarionWorkToSpecItemResolvingUtils {

	/**
	 * The default type abbreviation for work items types which do not have one
	 * specified in the
	 * Polarion configuration.
	 */
	private static final String DEFAULT_TYPE_ABBREVIATION = "SI";

	/**
	 * Based on the previously imported data and the newly fetched results from Polarion,
	 * assemble the {@link SpecItem}s. The timestamp of the new work items is the time of creation, while the timestamp
	 * of work items that existed and were updated previously is the time of update.
	 *
	 * @param workItems
	 * 		only the work items that were updated since the last run as Pairs with the corresponding last project name.
	 * @param possibleStatuses
	 * 		a map of status ids to status labels.
	 * @param workItemBaseUrl
	 * 		the URL that the work item ID is appended to in order to build work item links.
	 * @param configuration
	 * 		the Polarion specific import configuration
	 * @param createdWorkItems
	 * 		all work items that were created since the last import as Work Items.
	 * @return a pair list of timestamps and pairs of spec items and their last project name.
	 *
	 * @throws InterruptedException
	 * 		if the calling thread is interrupted during document lookup.
	 */
	public static PairList<Long, Pair<SpecItem, String>> buildSpecItemsWithLastUpdatedTimestamp(
			PairList<WorkItem, String> workItems, Map<String, String> possibleStatuses, String workItemBaseUrl,
			PolarionImportConfiguration configuration, List<WorkItem> createdWorkItems,
			PolarionExternalElementCache elementCache)
			throws InterruptedException {
		PairList<Long, Pair<SpecItem, String>> specItems = new PairList<>();
		// Used as a lower bound for every timestamp below, so no spec item is placed before the
		// configured start of the import.
		long initialTimestamp = configuration.getInitialTimestamp().toEpochMilli();
		// add new issues with their creation timestamp
		for (WorkItem item : createdWorkItems) {
			SpecItem specItem = buildSpecItem(item, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl,
					configuration, elementCache);
			// we need to ensure that the timestamp of the latest state of
			// the issue is the timestamp that is used by TS.
			// When running the import for the first time the timestamp
			// used is the -initialTimestamp. However, if that value is
			// larger than the creationdate,
			// we would need to package the last state of the additional
			// fields into this timestamp.
			specItems.add(Math.max(specItem.getCreated(), initialTimestamp),
					new Pair<>(specItem, specItem.getAuthor()));
		}

		// add changed work items with their modification timestamp
		for (Pair<WorkItem, String> item : workItems) {
			SpecItem specItem = buildSpecItem(item.getFirst(), configuration.getConnectorId(), possibleStatuses,
					workItemBaseUrl, configuration, elementCache);

			// we need to ensure that the timestamp of the latest state of
			// the issue is the timestamp that is used by TS.
			// When running the import for the first time the timestamp
			// used is the -initialTimestamp. However, if that value is
			// larger than the creationdate,
			// we would need to package the last state of the additional
			// fields into this timestamp.
			specItems.add(Math.max(specItem.getUpdated(), initialTimestamp), new Pair<>(specItem, item.getSecond()));
		}

		return specItems;
	}

	/**
	 * @return one {@link SpecItem} mapped from a {@link WorkItem}.
	 *
	 * @param item
	 * 		that shall be converted.
	 * @param connectorId
	 * 		the specific connector name in Melnevo.
	 * @param possibleStatuses
	 * 		a map that defines to which title a status should be mapped.
	 * @param workItemBaseUrl
	 * 		the URL that the work item ID is appended to in order to build work item links.
	 * @param configuration
	 * 		Polarion specific import configurations.
	 *
	 * @throws InterruptedException
	 * 		if the calling thread is interrupted during document lookup.
	 */
	public static SpecItem buildSpecItem(WorkItem item, String connectorId, Map<String, String> possibleStatuses,
										 String workItemBaseUrl, PolarionImportConfiguration configuration,
										 PolarionExternalElementCache elementCache)
			throws InterruptedException {

		// Document and plan lookups go through the cache and may block, which is where the
		// InterruptedException comes from.
		PairList<String, String> additionalFields = resolveAdditionalFields(item,
				configuration.getPolarionDocumentLocation(),
				configuration.getServiceClient()
						.getCredentials()
						.url(),
				elementCache);

		// Must be derived from the same name list passed to the builder so names, values and types
		// stay aligned by index.
		List<String> additionalFieldTypes = getAdditionalFieldTypes(additionalFields.getFirstList());
		List<String> assignees = PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees(item);
		// The resolved roles must be iterated in the same order as
		// getIncludedPolarionWorkItemLinkRoles(), because the parent lookup and linkedSpecItems
		// match the lists to role names by position.
		List<List<String>> includedLinkedWorkItems = PolarionWorkItemFieldResolvingUtils.resolveLinkedWorkItems(item,
				configuration.getResolvedIncludedPolarionWorkItemLinkRoles().values());
		SpecItem.SpecItemBuilder builder = new SpecItem.SpecItemBuilder(
				new MelnevoIssueId(connectorId, item.getId()),
				item.getCreated().toGregorianCalendar().getTimeInMillis(),
				additionalFields.getFirstList(), additionalFields.getSecondList(), additionalFieldTypes,
				workItemBaseUrl + item.getId(),
				PolarionWorkItemFieldResolvingUtils.getWorkItemParentIds(configuration.getIncludedPolarionWorkItemLinkRoles(),
						includedLinkedWorkItems));

		// The first assignee is the main one and the rest are added below as additional assignees;
		// with no assignees the main assignee is null.
		builder = builder.assignee(assignees.stream().findFirst().orElse(null))
				.author(item.getAuthor().getId())
				.updated(item.getUpdated().toGregorianCalendar().getTimeInMillis())
				.description(PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription(item))
				.status(possibleStatuses.get(item.getStatus().getId()))
				.subject(item.getTitle())
				.typeInfo(new MelnevoIssueTypeInfo(
						configuration.getIncludedWorkItemTypeIdToName()
								.getOrDefault(item.getType().getId(), item.getType().getId()),
						configuration.getIncludedWorkItemTypeIdToAbbreviation()
								.getOrDefault(item.getType().getId(), DEFAULT_TYPE_ABBREVIATION)
				)).customFields(
						PolarionWorkItemFieldResolvingUtils.resolveWorkItemCustomFields(
								item, configuration.getCustomFieldConfiguration().getPolarionCustomFields()
				));

		// Only called when there is more than one assignee, so the sublist is never empty.
		if (assignees.size() > 1) {
			builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));
		}
		builder = builder.linkedSpecItems(configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems);
		return builder.build();
	}

	/**
	 * All of the following fields can be turned into additional fields: Components, Severity, Resolution, Document
	 * Title, Document ID, Document Link, Plan. If a field is null due to missing value e.g. no plan, then it is not
	 * turned into an additional field.
	 */
	private static PairList<String, String> resolveAdditionalFields(WorkItem item,
																	PolarionDocumentLocation documentLocation, String polarionUri,
																	PolarionExternalElementCache elementCache)
			throws InterruptedException {
		// The order of these calls fixes the order of the additional fields in the spec item.
		PairList<String, String> additionalFieldsAndValues = new PairList<>();
		resolveComponents(item, additionalFieldsAndValues);
		resolveSeverity(item, additionalFieldsAndValues);
		resolveResolution(item, additionalFieldsAndValues);
		resolveDocumentTitle(item, elementCache, additionalFieldsAndValues);
		resolveDocumentIdAndLink(item, documentLocation, polarionUri, elementCache, additionalFieldsAndValues);
		resolvePlans(item, elementCache, additionalFieldsAndValues);
		return additionalFieldsAndValues;
	}

	private static void resolveComponents(WorkItem item, PairList<String, String> additionalFieldsAndValues) {
		String components = PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents(item)
				.stream()
				.reduce((partialComponentList, next) -> partialComponentList + ", " + next)
				.orElse("");

		if (!components.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.COMPONENTS.getReadableName(),
					components);
		}
	}

	private static void resolveSeverity(WorkItem item, PairList<String, String> additionalFieldsAndValues) {
		// The resolved value is always added unless its string form is empty.
		String severity = EPolarionDefaultWorkItemSeverity.resolve(item.getSeverity()).toString();

		if (!severity.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.SEVERITY.getReadableName(),
					severity);
		}
	}

	private static void resolveResolution(WorkItem item, PairList<String, String> additionalFieldsAndValues) {
		String resolution = EPolarionDefaultWorkItemResolution.resolve(item.getResolution()).toString();

		if (!resolution.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.RESOLUTION.getReadableName(),
					resolution);
		}
	}

	private static void resolveDocumentTitle(WorkItem item, PolarionExternalElementCache elementCache,
											 PairList<String, String> additionalFieldsAndValues)
			throws InterruptedException {
		PolarionWorkItemFieldResolvingUtils.resolveDocumentTitle(item, elementCache)
				.ifPresent(title -> additionalFieldsAndValues.add(
						EPolarionAdditionalFieldName.DOCUMENT_TITLE.getReadableName(),
						title));
	}

	private static void resolveDocumentIdAndLink(WorkItem item, PolarionDocumentLocation documentLocation,
												 String polarionUri, PolarionExternalElementCache elementCache,
												 PairList<String, String> additionalFieldsAndValues)
			throws InterruptedException {
		Optional<String> documentId = PolarionWorkItemFieldResolvingUtils.resolveDocumentId(item, elementCache);
		if (documentId.isPresent()) {
			// The link is built only when a document id was found, which also means the module URI
			// is non-null for the folder lookup.
			String documentLink = buildLinkToPolarionWiki(polarionUri, documentLocation.getProjectId(),
					PolarionWorkItemFieldResolvingUtils.resolveModuleFolderFromModuleUri(item), documentId.get());
			additionalFieldsAndValues.add(
					EPolarionAdditionalFieldName.DOCUMENT_ID.getReadableName(), documentId.get());
			additionalFieldsAndValues.add(
					EPolarionAdditionalFieldName.DOCUMENT_LINK.getReadableName(), documentLink);
		}
	}

	private static void resolvePlans(WorkItem item, PolarionExternalElementCache elementCache,
									 PairList<String, String> additionalFieldsAndValues) throws InterruptedException {
		List<String> plans = PolarionWorkItemFieldResolvingUtils.resolvePlans(item, elementCache);
		if (!plans.isEmpty()) {
			// Plans are joined by "," without a space, unlike components, and the field is typed
			// as a string list in getAdditionalFieldTypes.
			String plannedIn = String.join(",", plans);
			additionalFieldsAndValues.add(
					EPolarionAdditionalFieldName.PLANNED_IN.getReadableName(), plannedIn);
		}
	}

	private static List<String> getAdditionalFieldTypes(List<String> additionalFieldNames) {
		List<String> additionalFieldTypes = new ArrayList<>(additionalFieldNames.size());
		for (String additionalField : additionalFieldNames) {
			String type = EKeyedObjectType.STRING.name();
			// Every field is a plain string except the planned-in field, which is stored as a
			// string list.
			if (EPolarionAdditionalFieldName.PLANNED_IN.getReadableName().equals(additionalField)) {
				type = EKeyedObjectType.STRING_LIST.name();
			}
			additionalFieldTypes.add(type);
		}
		return additionalFieldTypes;
	}

	/**
	 * Build a link to the document in the Polarion wiki that contains the project ID.
	 *
	 * @param polarionUri
	 * 		of the polarion instance as defined in the config.
	 * @param projectId
	 * 		of the project to import from as defined in the config.
	 * @param location
	 * 		of the module to be linked to.
	 * @param documentName
	 * 		of the module to be linked to.
	 */
	private static String buildLinkToPolarionWiki(String polarionUri, String projectId, String location,
												  String documentName) {
		return StringUtils.ensureEndsWith(polarionUri, "/") + "#/project/" + projectId + "/wiki/" +
				UrlUtils.encodePathSegment(location) + "/" + UrlUtils.encodePathSegment(documentName);
	}

	private PolarionWorkToSpecItemResolvingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
