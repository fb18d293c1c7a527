/*
 * Turns a project's findings on a set of branches into ServiceNow export items. export sorts the
 * branch names and has ServiceNowFindingsRetriever build one merged item per finding. It then runs
 * the filters in order, and transform builds each export item from the type description, external
 * properties, severity, exclusion label and a detail link. Retrieval and links use the primary
 * project ID held in the fields. Each exported item instead carries the export project ID passed
 * to export.
 */
package com.melnevo.service.servicenow.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.utils.MarkdownUtils;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.servicenow.EServiceNowItemType;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.findings.FindingTypeDescriptorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Exports the findings of a project for a given list of branches as {@link ServiceNowExportItem}s. Applies the given
 * {@linkplain IServiceNowFindingItemFilter filters} to the found findings to reduce the exported set.
 */
public class ServiceNowFindingsExporter {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ServerOptionIndex serverOptionIndex;
	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;
	private final IndexLayer indexLayer;

	public ServiceNowFindingsExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
									  PublicProjectId primaryPublicProjectId, IndexLayer indexLayer) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
		this.indexLayer = indexLayer;
	}

	/**
	 * In the branches, this exporter will find all the findings that match the filter criteria and returns them. The
	 * exported items are assigned to the {@code serviceNowExportProjectId}, while the finding links created by
	 * {@link #createLink(String, PublicProjectId, ServiceNowFindingItem)} are based on the primary project ID.
	 */
	public List<ServiceNowExportItem> export(List<String> branches, PublicProjectId serviceNowExportProjectId,
											 IServiceNowFindingItemFilter... filters) throws StorageException {
		// The retriever records the branches of each finding in the order given here. createLink
		// uses the first of them, so sorting makes the linked branch deterministic for a given
		// branch set.
		List<String> orderedBranches = CollectionUtils.sort(branches);
		LOGGER.debug("Branches included for project {}: {}", primaryPublicProjectId, orderedBranches);

		var retriever = new ServiceNowFindingsRetriever(projectStorageSystem, primaryPublicProjectId, indexLayer);
		List<ServiceNowFindingItem> findingItems = retriever.retrieve(orderedBranches);

		// Filters run one after another, each getting the previous one's output. With no filters
		// the retrieved items pass through unchanged.
		findingItems = applyFilters(findingItems, Arrays.asList(filters));

		List<ServiceNowExportItem> items = transform(findingItems, serviceNowExportProjectId);
		LOGGER.debug("Found {} relevant findings for project {}.", items.size(), primaryPublicProjectId);
		return items;
	}

	private static List<ServiceNowFindingItem> applyFilters(List<ServiceNowFindingItem> items,
															List<IServiceNowFindingItemFilter> filters) {
		// The copy means the first filter works on a new list rather than on the one returned by
		// the retriever.
		List<ServiceNowFindingItem> filteredItems = new ArrayList<>(items);
		for (IServiceNowFindingItemFilter filter : filters) {
			filteredItems = filter.apply(filteredItems);
		}
		return filteredItems;
	}

	private List<ServiceNowExportItem> transform(List<ServiceNowFindingItem> findingItems,
												 PublicProjectId serviceNowExportProjectId) throws StorageException {
		// Descriptions for all items are loaded up front, per code scope, so the loop below only
		// does map lookups.
		Map<CodeScopeName, Map<String, FindingTypeDescription>> findingTypeDescriptions =
				getFindingTypeDescriptions(findingItems);

		List<String> findingIds = findingItems.stream()
				.map(ServiceNowFindingItem::finding)
				.map(TrackedFinding::getId)
				.toList();
		// External properties are fetched in one batch for all finding IDs and looked up by ID in
		// the loop.
		ExternalPropertiesIndex index =
				(ExternalPropertiesIndex) projectStorageSystem.openProjectIndex(ExternalPropertiesIndex.class, null);
		Map<String, ExternalProperties> externalPropertiesById =
				index.getFindingGenericPropertiesAndDueDates(findingIds);

		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		List<ServiceNowExportItem> items = new ArrayList<>();
		for (ServiceNowFindingItem findingItem : findingItems) {
			TrackedFinding finding = findingItem.finding();
			String id = finding.getId();
			String typeId = finding.getTypeId();
			// Both map lookups find a key, because getFindingTypeDescriptions built the map from
			// the code scopes and type IDs of these same items.
			String description = findingTypeDescriptions.get(finding.getCodeScopeName()).get(typeId).getDescription();
			// The type description is converted from Markdown to plain text, and the link is built
			// against the primary project rather than the export project.
			ServiceNowExportItem exportItem =
					ServiceNowExportItem.from(serviceNowExportProjectId, EServiceNowItemType.FINDING, id, typeId,
							finding.getMessage(),
							MarkdownUtils.translateMarkdownToText(description), getSeverity(finding),
							externalPropertiesById.get(id), createLink(baseUrl, primaryPublicProjectId, findingItem),
							null, getExclusionState(findingItem.blacklistInfo()));
			items.add(exportItem);
		}
		return items;
	}

	private static String getSeverity(TrackedFinding finding) {
		ETrafficLightColor assessment = finding.getAssessment();
		// A finding without an assessment is reported with the display text of UNKNOWN instead of
		// failing on the null.
		if (assessment == null) {
			// to avoid possible NPE
			assessment = ETrafficLightColor.UNKNOWN;
		}
		return assessment.getDisplayText();
	}

	/**
	 * Items without exclusion info get a null exclusion state. All others get a formatted label.
	 */
	private static @Nullable String getExclusionState(@Nullable FindingBlacklistInfo blacklistInfo) {
		return Optional.ofNullable(blacklistInfo)
				.map(ServiceNowFindingsExporter::formatExclusionState)
				.orElse(null);
	}

	private static String formatExclusionState(FindingBlacklistInfo blacklistInfo) {
		// An unresolved approval state adds a "Pending " prefix. For example, an unresolved false
		// positive gives "Pending " followed by that type's readable name, while a resolved one
		// gives the readable name alone.
		boolean isPending = !blacklistInfo.getApprovalState().resolved();
		return (isPending ? "Pending " : "") + blacklistInfo.getType().getReadableName();
	}

	private static String createLink(String baseUrl, PublicProjectId publicProjectId, ServiceNowFindingItem item) {
		// Every item from the retriever has at least one branch, so getFirst has an element. The
		// link points at the latest commit on that branch, not at a fixed commit.
		String branch = item.discoveredOnBranches().getFirst();
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptor.latestOnBranch(branch);
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(baseUrl, publicProjectId, commit);
		return linkProvider.createFindingsDetailLink(item.finding().getId());
	}

	private Map<CodeScopeName, Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			Collection<ServiceNowFindingItem> items) throws StorageException {
		// Type IDs are grouped per code scope in sets, so a type shared by many findings is looked
		// up only once per scope.
		Map<CodeScopeName, Set<String>> findingTypeIdsByCodeScope = new HashMap<>();
		for (ServiceNowFindingItem item : items) {
			TrackedFinding finding = item.finding();
			CodeScopeName codeScope = finding.getCodeScopeName();
			String typeId = finding.getTypeId();
			Set<String> typeIdsForCodeScope = findingTypeIdsByCodeScope.computeIfAbsent(codeScope, ignored -> new HashSet<>());
			typeIdsForCodeScope.add(typeId);
		}
		FindingsSchemaIndex findingsSchemaIndex =
				(FindingsSchemaIndex) projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		// The description overrides come from the cache provider named "__global__". They are
		// handed to the null-safe description helper for every type ID.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess =
				indexLayer.getStorageCacheProvider().getCacheProvider("__global__").getCacheAccess(FindingsDescriptionOverrideCache.class);
		// The findings schema holds one description per type ID for all code scopes.
		Map<CodeScopeName, Map<String, FindingTypeDescription>> descriptionsByCodeScope = new HashMap<>();
		for (Map.Entry<CodeScopeName, Set<String>> entry : findingTypeIdsByCodeScope.entrySet()) {
			// Copying the set to a list fixes an order. The loop below pairs descriptions.get(i)
			// with typeIds.get(i), so it relies on the schema index returning one description per
			// requested ID, in the same order.
			List<String> typeIds = new ArrayList<>(entry.getValue());
			List<FindingTypeDescription> descriptions = findingsSchemaIndex.getFindingTypeDescriptions(typeIds);
			Map<String, FindingTypeDescription> descriptionsByTypeId = new HashMap<>();
			for (int i = 0; i < typeIds.size(); i++) {
				// Each type ID is stored with the result of the null-safe helper, which gets the
				// schema description and the override cache.
				descriptionsByTypeId.put(typeIds.get(i), FindingTypeDescriptorService
						.getFindingTypeDescriptionNullSafe(typeIds.get(i), descriptions.get(i), cacheAccess));
			}
			descriptionsByCodeScope.put(entry.getKey(), descriptionsByTypeId);
		}
		return descriptionsByCodeScope;
	}

}
