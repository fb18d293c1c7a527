/*
 * Imports the work items of one configured Polarion project location into the spec item index. The
 * public importWorkItems first fetches the location's modules and keeps those whose id fully
 * matches a configured document name regex. It then runs a periodic cleanup over those modules and
 * processes each module in turn. For each module, the updated work items are narrowed to those
 * linked from the module's home page and not yet seen by the latest-update cache, and are handed
 * to a history provider. Deletions and history results from all steps flow into the shared result
 * builder. Linked-item histories are generated once, after every module has been processed.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.collect.Sets;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionExternalElementCache;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionWorkItemHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used for importing all Polarion work items.
 */
public class PolarionWorkItemImporter extends PolarionWorkItemHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix for work item links, built in the constructor; appending a work item id gives that
	 * item's link. It is handed to the history provider.
	 */
	private final String workItemBaseUrl;

	private final PolarionDocumentLocation polarionDocumentLocation;

	private final PolarionExternalElementCache elementCache;

	/**
	 * Reference time for the cleanup interval check and the timestamp given to deletions found by
	 * the home-page filter.
	 */
	private final Instant currentImportStart;

	/**
	 * Shared sink filled by the cleanup, by the home-page filter and by the history provider
	 * created per import.
	 */
	private final IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder;

	public PolarionWorkItemImporter(PolarionImportConfiguration configuration, Instant currentImportStart,
									IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder) {
		super(configuration);
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		// For server URL U and project P this yields U + "#/project/P/workitem?id=".
		this.workItemBaseUrl =
				configuration.getServiceClient().getCredentials().url() + "#/project/" + polarionDocumentLocation.getProjectId() + "/workitem?id=";
		// One cache per importer, shared with the history provider so repeated module or plan
		// lookups within an import reuse it.
		this.elementCache = new PolarionExternalElementCache(configuration.getServiceClient());
		this.currentImportStart = currentImportStart;
		this.resultBuilder = resultBuilder;
	}

	/**
	 * Imports all Polarion work items matching the document configured for this instance.
	 */
	public void importWorkItems(SpecItemIndex specItemIndex,
								SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex, long lastScanTimestamp)
			throws PolarionServerException, StorageException, InterruptedException {
		try {
			Collection<Module> allModules =
					configuration.getServiceClient().getModules(polarionDocumentLocation.getProjectId(),
							polarionDocumentLocation.getLocation()).getWithException();
			List<Module> modules = extractMatchingModules(allModules);

			// Cleanup runs before the import and only over the modules matched above.
			performCleanupIfNecessary(specItemIndex, modules);

			importWorkItems(specItemIndex, specItemLatestRevisionCacheIndex, lastScanTimestamp, modules);

		} catch (PolarionServerException | InterruptedException e) {
			// Interruption is also rethrown as a PolarionServerException, so callers see both
			// failures under that type.
			throw new PolarionServerException("Failed to retrieve polarion work items", e);
		}

	}

	private void importWorkItems(SpecItemIndex specItemIndex,
								 SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex, long lastScanTimestamp,
								 List<Module> modules) throws InterruptedException, PolarionServerException, StorageException {
		// Fetched once and reused for every module and for the final linked-history step.
		Map<String, String> possibleStatuses =
				configuration.getServiceClient().getWorkItemStatuses(polarionDocumentLocation.getProjectId()).getWithException();

		PolarionWorkItemHistoryProvider itemHistoryProvider = new PolarionWorkItemHistoryProvider(specItemIndex,
				specItemLatestRevisionCacheIndex, configuration.getServiceClient(), workItemBaseUrl, configuration,
				elementCache, resultBuilder);
		Set<MelnevoIssueId> allUpdatedItemIds = new HashSet<>();
		Set<PolarionWorkItemHistoryProvider.LinkedWorkItemChange> linkedWorkItemChanges = new HashSet<>();
		// Per-module server failures are collected instead of aborting; this flag records whether
		// at least one module's items were retrieved.
		boolean anyModuleHadSuccess = false;
		PairList<Module, PolarionServerException> failedModules = new PairList<>();
		for (Module module : modules) {
			try {

				List<WorkItem> updatedWorkItems = getUpdatedWorkItems(specItemIndex, module, currentImportStart,
					lastScanTimestamp);
				// Set as soon as retrieval succeeds, so a later server failure in history creation
				// for the same module still counts that module as retrieved.
				anyModuleHadSuccess = true;
				// Ids are keyed by connector id plus work item id and gathered across all modules
				// for the linked-history step.
				allUpdatedItemIds.addAll(updatedWorkItems.stream()
					.map(workItem -> new MelnevoIssueId(configuration.getConnectorId(), workItem.getId()))
					.collect(Collectors.toSet()));
				linkedWorkItemChanges.addAll(
					itemHistoryProvider.createOrUpdateWorkItemHistories(updatedWorkItems, possibleStatuses));

			} catch (PolarionServerException e) {
				// Only server errors are caught; StorageException and InterruptedException leave
				// the loop and skip the remaining modules.
				failedModules.add(module, e);
			}
		}
		handleFailedModules(anyModuleHadSuccess, failedModules);

		// Runs after all modules, including when some failed but at least one succeeded.
		itemHistoryProvider.generateLinkedWorkItemHistory(possibleStatuses, allUpdatedItemIds, linkedWorkItemChanges);
	}

	/**
	 * @throws PolarionServerException if somehow every module import failed
	 */
	private static void handleFailedModules(boolean anyModuleHadSuccess,
											PairList<Module, PolarionServerException> failedModules) throws PolarionServerException {
		// No failures means nothing to log or throw.
		if (failedModules.isEmpty()) {
			return;
		}
		// Folds all collected exceptions into one with ExceptionUtils::withSuppressed. The list
		// was checked non-empty above, so orElseThrow has a value.
		PolarionServerException firstPolarionException =
				failedModules.getSecondList().stream().reduce(ExceptionUtils::withSuppressed).orElseThrow();
		// A partial failure is logged with the failing module ids and the import continues. For
		// example, if 1 of 3 modules fails, the failure is logged; if all 3 fail, it is thrown.
		if (anyModuleHadSuccess) {
			LOGGER.error(
					"Failed to retrieve polarion work items for modules: {}", failedModules.extractFirstList().stream().map(Module::getId).collect(
							Collectors.joining(", ")), firstPolarionException);
		} else {
			throw firstPolarionException;
		}
	}

	/**
	 * Performs a cleanup of all work items if we reached the corresponding interval since the last cleanup.
	 */
	private void performCleanupIfNecessary(SpecItemIndex specItemIndex,
										   List<Module> modules) throws PolarionServerException, StorageException {
		// The lambda supplies the ids of every work item currently in the matched modules. The
		// cleaner's map of deleted ids to a Long value is passed to the result builder.
		Map<MelnevoIssueId, Long> deletedIds =
				new WorkItemCleaner<>(specItemIndex, null, configuration.getConnectorId(),
						configuration.getCleanupStrategy()).performCleanupIfNecessary(currentImportStart, () -> {
					try {
						Set<String> ids = new HashSet<>();
						for (Module module : modules) {
							// Only the id and type fields are requested, since only ids are
							// collected here.
							fetchWorkItems(module, null,
									new String[]{EPolarionDefaultWorkItemField.ID.getPolarionFieldName(),
											EPolarionDefaultWorkItemField.TYPE.getPolarionFieldName()}).map(WorkItem::getId).forEach(ids::add);
						}
						return ids;
					} catch (PolarionServerException | InterruptedException e) {
						// Inside the supplier, interruption is also turned into a
						// PolarionServerException.
						throw new PolarionServerException("Failed to retrieve all polarion work items for deletion", e);
					}
				});
		resultBuilder.addDeletions(deletedIds);
	}

	/**
	 * Filters out the Polarion work items which were updated since the last polling and returns the
	 * collection of all Polarion work items contained in the Polarion document located at the provided path.
	 * Excludes work items located inside another module like the Recycle Bin or other inaccessible modules.
	 *
	 * @throws PolarionServerException if the retrieval failed
	 */
	private List<WorkItem> getUpdatedWorkItems(IssueIndexBase<SpecItem> specItemIndex, Module module,
											   Instant currentImportStart,
											   long lastScanTimestamp) throws StorageException,
			PolarionServerException, InterruptedException {
		String connectorId = configuration.getConnectorId();
		// The home-page filter runs before the latest-update cache filter. As a result, deletions
		// are recorded even for items that the cache would drop as already seen.
		List<WorkItem> workItems = retrieveUpdatedWorkItems(module, lastScanTimestamp).toList();
		workItems = filterAndDeleteItemsInRecycleBin(workItems, module, currentImportStart, specItemIndex);
		workItems = new PolarionLatestUpdateCacheSupport(specItemIndex, connectorId).determineWorkItemsUpdatedAfterLatestPolling(workItems);
		return workItems;
	}

	/**
	 * Removes items from the provided list of workItems which are located inside another module like the Recycle Bin.
	 * Marks the latter as "deleted" and returns the final list.
	 */
	private List<WorkItem> filterAndDeleteItemsInRecycleBin(List<WorkItem> workItems, Module module,
															Instant currentImportStart, IssueIndexBase<SpecItem> specItemIndex) throws StorageException {
		// A module without home page content is treated as empty text, so every updated item of
		// that module becomes a deletion candidate.
		String content = Optional.ofNullable(module.getHomePageContent()).map(Text::getContent).orElse("");
		// The configured pattern must define a named group "workItemId"; otherwise group() throws.
		Matcher matcher = configuration.getWorkItemLinkPattern().matcher(content);
		Set<String> foundIds = new HashSet<>();
		while (matcher.find()) {
			String workItemId = matcher.group("workItemId");
			if (!StringUtils.isEmpty(workItemId)) {
				foundIds.add(workItemId);
			}
		}
		List<WorkItem> foundItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItems = new ArrayList<>();
		// For example, if the home page links A-1 and A-2 and the updated items are A-1 and A-3,
		// A-1 is kept and A-3 becomes a deletion candidate.
		for (WorkItem workItem : workItems) {
			if (foundIds.contains(workItem.getId())) {
				foundItems.add(workItem);
			} else {
				deletedItems.add(new MelnevoIssueId(configuration.getConnectorId(), workItem.getId()));
			}
		}
		// Only candidates already present in the index are reported as deleted, stamped with the
		// import start in epoch millis.
		Set<MelnevoIssueId> existingDeletedItems = specItemIndex.getContainedKeys(deletedItems);
		resultBuilder.addDeletions(existingDeletedItems, currentImportStart.toEpochMilli());
		return foundItems;
	}

	/**
	 * Extracts the <code>Modules</code> from the <code>Collection</code> that are matching the provided spec.
	 */
	private List<Module> extractMatchingModules(Collection<Module> modules) {
		List<Module> matchingModules = new ArrayList<>();
		// Duplicate regexes are collapsed by the set. Distinct regexes each add their matches, so
		// a module matched by two patterns appears twice.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// The match ignores case, and matches() requires the whole module id to match.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			// Modules without an id are skipped.
			matchingModules.addAll(modules.stream().filter(module -> module.getId() != null).filter(module -> {
				Matcher matcher = documentNamePattern.matcher(module.getId());
				return matcher.matches();
			}).toList());
		}
		return matchingModules;
	}

}
